// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: how an item display shows its item.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum ItemDisplayContext implements StringRepresentable {
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND,
    HEAD, GUI, GROUND, FIXED, ON_SHELF;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The context with this serialized name, or NONE. */
    public static ItemDisplayContext byName(String name) {
        for (ItemDisplayContext c : values()) if (c.getSerializedName().equals(name)) return c;
        return NONE;
    }
}
