// Stand-in for Fabric API's LevelRenderEvents: hooks into the level render of each frame. The host fires
// them all with renderFrame(context, outlinedBlock).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public final class LevelRenderEvents {
    private LevelRenderEvents() {
    }

    /** After the level state was extracted for the frame. */
    public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(EndExtraction.class,
        listeners -> context -> {
            for (EndExtraction l : listeners) l.endExtraction(context);
        });

    /** Before the outline of the targeted block is drawn; any listener returning false hides it. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = EventFactory.createArrayBacked(
        BeforeBlockOutline.class,
        listeners -> (context, outline) -> {
            for (BeforeBlockOutline l : listeners) {
                if (!l.beforeBlockOutline(context, outline)) return false;
            }
            return true;
        });

    /** While the frame's geometry is collected. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class,
        listeners -> context -> {
            for (CollectSubmits l : listeners) l.collectSubmits(context);
        });

    /** After the main level pass was drawn. */
    public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class,
        listeners -> context -> {
            for (EndMain l : listeners) l.endMain(context);
        });

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(LevelRenderContext context, BlockHitResult outline);
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }

    /**
     * Host: fires the events of one frame in render order. outlined is the targeted block (null if none);
     * returns whether its outline should be drawn.
     */
    public static boolean renderFrame(LevelRenderContext context, @Nullable BlockHitResult outlined) {
        END_EXTRACTION.invoker().endExtraction(context);
        boolean outline = outlined != null && BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(context, outlined);
        COLLECT_SUBMITS.invoker().collectSubmits(context);
        END_MAIN.invoker().endMain(context);
        return outline;
    }
}
