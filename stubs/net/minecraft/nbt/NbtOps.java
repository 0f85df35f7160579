// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: the NBT serialisation format (empty value = EndTag).
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public String toString() { return "NBT"; }
}
