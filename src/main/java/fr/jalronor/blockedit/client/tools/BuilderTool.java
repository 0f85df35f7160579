package fr.jalronor.blockedit.client.tools;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A brush/selection mode, bindable to a slot. */
public interface BuilderTool {
    String id();

    Component name();

    ItemStack icon();

    /** Called when the slot bound to this tool is selected. */
    default void onSelect() {}

    /** Called when leaving the tool (another slot is selected). */
    default void onDeselect() {}

    /** @return true if the click was consumed. */
    default boolean onLeftClick() {
        return false;
    }

    /**
     * Like onLeftClick, returns true when the click was consumed; the default consumes nothing.
     */
    default boolean onRightClick() {
        return false;
    }

    /** Scroll while the slot is active. @return true if consumed. */
    default boolean onScroll(double amount) {
        return false;
    }

    /** Looking-direction rotation. */
    default void onRotate() {}

    /** Looking-direction mirror. */
    default void onFlip() {}

    /**
     * Called every tick; ExtrudeTool uses it to refresh its face cache before a click arrives.
     */
    default void tick() {}

    default void render() {}
}
