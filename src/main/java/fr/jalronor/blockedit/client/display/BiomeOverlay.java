package fr.jalronor.blockedit.client.display;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The biome-overlay display option: a translucent colour grid over the terrain
 * within {@value #RADIUS} blocks of the player, one colour per biome.
 *
 * <p>The grid is resampled when the level changes, once a second, or when the
 * player has moved more than a few blocks from where it was built (the surface
 * is read from the heightmap); between builds the cached quads are submitted
 * as-is.
 */
public final class BiomeOverlay {
    /** The surface within this many blocks of the player is covered. */
    private static final int RADIUS = 48;
    /** Translucent: the grid must not hide the terrain it describes. */
    private static final int ALPHA = 0x60000000;

    /**
     * Even with the player standing still, the grid is resampled at least this often, so chunks
     * that load later get covered.
     */
    private static final long REBUILD_MS = 1000L;
    /**
     * The legend keeps at most this many biomes; the HUD may show fewer when the names do not fit
     * the screen width.
     */
    private static final int LEGEND_MAX = 8;

    /** Flat xyz triples, four vertices per quad. */
    private static final FloatArrayList vertices = new FloatArrayList();
    /**
     * One ARGB colour per quad, so its size is the quad count, and vertices holds twelve floats
     * per entry.
     */
    private static final IntArrayList colors = new IntArrayList();
    /**
     * Biome path and column count, most frequent first, rebuilt with the grid.
     */
    private static final List<Map.Entry<String, Integer>> legend = new ArrayList<>();
    /** The grid's centre; the vertices are local to it for float precision. */
    private static BlockPos origin = BlockPos.ZERO;
    private static long builtAt;
    private static @Nullable ClientLevel builtLevel;

    private BiomeOverlay() {
    }

    /** Wires the grid into world rendering and the legend onto the HUD. */
    public static void init() {
        LevelRenderEvents.COLLECT_SUBMITS.register(BiomeOverlay::submit);
        // After chat like KeyPresses.
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("blockedit", "biome_legend"),
                (graphics, delta) -> extractLegend(graphics));
    }

    /** Adds the grid to the world-geometry pass, rebuilding it first if stale. */
    private static void submit(LevelRenderContext context) {
        if (!DisplayOptions.showBiomes) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        BlockPos at = mc.player.blockPosition();
        long now = System.currentTimeMillis();
        // builtLevel starts null, so the first frame always builds. RADIUS / 6 is 8, so eight
        // blocks of Manhattan walk trigger a rebuild.
        if (mc.level != builtLevel || now - builtAt > REBUILD_MS
                || at.distManhattan(origin) > RADIUS / 6) {
            build(mc.level, mc.player, now);
        }
        if (colors.isEmpty()) {
            return;
        }
        // Capture the arrays and the quad count: the lambda runs later,
        // during extraction.
        Vec3 cam = context.levelState().cameraRenderState.pos;
        // The difference is taken in double and only then narrowed, so the float offset stays
        // small near the camera.
        float ox = (float) (origin.getX() - cam.x);
        float oy = (float) (origin.getY() - cam.y);
        float oz = (float) (origin.getZ() - cam.z);
        // These are backing arrays and may be longer than the used part; quads bounds the reads to
        // 12 * quads floats.
        float[] v = vertices.elements();
        int[] c = colors.elements();
        int quads = colors.size();
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.debugQuads(), (pose, buffer) -> {
            int i = 0;
            for (int q = 0; q < quads; q++) {
                // Three floats per vertex and four vertices per quad, matching the layout written
                // in build.
                for (int k = 0; k < 4; k++, i += 3) {
                    buffer.addVertex(pose, v[i] + ox, v[i + 1] + oy, v[i + 2] + oz)
                            .setColor(c[q]);
                }
            }
        });
    }

    /** Samples the surface grid and rebuilds the quads and the legend. */
    private static void build(ClientLevel level, LocalPlayer player, long now) {
        builtLevel = level;
        builtAt = now;
        origin = player.blockPosition();
        vertices.clear();
        colors.clear();
        Object2IntLinkedOpenHashMap<String> counts = new Object2IntLinkedOpenHashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // At most 97 × 97 = 9409 columns: RADIUS on each side plus the centre.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                // Unloaded chunks have no heightmap; drawing there would guess.
                if (level.hasChunk(x >> 4, z >> 4)) {
                    // The heightmap gives the first free y above the top motion-blocking block, so
                    // the biome is read at top - 1.
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    // A column whose height equals the minimum y has no blocks and gets no quad.
                    if (top > level.getMinY()) {
                        String biome = level.getBiome(pos.set(x, top - 1, z)).unwrapKey()
                                .map(k -> k.identifier().getPath()).orElse("?");
                        counts.addTo(biome, 1);
                        float x0 = dx;
                        float z0 = dz;
                        // The small lift keeps the quad from sitting exactly on the block face and
                        // flickering against it.
                        float y = top - origin.getY() + 0.02F;
                        vertices.addElements(vertices.size(), new float[]{
                                x0, y, z0, x0, y, z0 + 1, x0 + 1, y, z0 + 1, x0 + 1, y, z0});
                        colors.add(color(biome));
                    }
                }
            }
        }

        legend.clear();
        // Descending by count. The linked map keeps first-seen order, so ties keep it. Subtraction
        // cannot overflow with counts up to 9409.
        counts.object2IntEntrySet().stream()
                .sorted((a, b) -> b.getIntValue() - a.getIntValue())
                .limit(LEGEND_MAX)
                .forEach(e -> legend.add(Map.entry(e.getKey(), e.getIntValue())));
    }

    /**
     * A stable colour per biome: saturated hues spread by golden-ratio steps on
     * the hashcode, so neighbours stay distinguishable.
     */
    static int color(String biome) {
        // The product may wrap. floorMod still gives 0..359 for a negative result, where % would
        // not.
        float hue = Math.floorMod(biome.hashCode() * 0x9E3779B1, 360) / 360f;
        // & binds tighter than |, so the hue's RGB is masked first and then the fixed alpha is
        // added.
        return ALPHA | Mth.hsvToRgb(hue, 0.75f, 0.95f) & 0x00FFFFFF;
    }

    /**
     * The legend: most present biomes first, one colour swatch each. Centred
     * and sitting above the key-press row, so both read as one stack.
     */
    private static void extractLegend(GuiGraphicsExtractor graphics) {
        if (!DisplayOptions.showBiomes || legend.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // Size the legend to the width of the screen, less a margin.
        int max = graphics.guiWidth() - 20;
        int total = 0;
        int shown = 0;
        for (var e : legend) {
            // A 9 px swatch and 3 px gap precede each name; an 8 px separator precedes every entry
            // but the first.
            int w = 12 + font.width(e.getKey()) + (shown > 0 ? 8 : 0);
            if (total + w > max) {
                break;
            }
            total += w;
            shown++;
        }
        // Centred on the entries that fit, not on the whole legend.
        int x = (graphics.guiWidth() - total) / 2;
        // Like KeyPresses: directly beneath the tool slots (19 px with the vanilla
        // hotbar hidden), so the stack of HUD rows never drifts apart.
        int y = KeyPresses.rowY(graphics) + 2 - (DisplayOptions.showKeys ? 17 : 0);
        graphics.fill(x - 4, y - 3, x + total + 4, y + 12, 0x90000000);
        for (int i = 0; i < shown; i++) {
            String name = legend.get(i).getKey();
            // The overlay colour is translucent; the swatch forces full alpha so it reads against
            // the dark panel.
            graphics.fill(x, y, x + 9, y + 9, 0xFF000000 | color(name));
            graphics.text(font, name, x + 12, y + 1, 0xFFFFFFFF);
            x += 12 + font.width(name) + 8;
        }
    }
}
