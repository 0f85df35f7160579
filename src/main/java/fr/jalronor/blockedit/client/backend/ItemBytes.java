/*
 * Turns an ItemStack into compressed NBT bytes and back, using ItemStack.CODEC with the registries
 * of the loaded level. Both directions need a loaded level. Any failure gives an empty result
 * instead of an exception: an empty stack, a codec error or an IO error. Encoding then returns a
 * zero-length array and decoding returns ItemStack.EMPTY.
 */
package fr.jalronor.blockedit.client.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Stack-to-bytes conversion through {@code ItemStack.CODEC} and compressed
 * NBT, tagged with the current data version.
 */
public final class ItemBytes {
    private ItemBytes() {}

    public static byte[] encode(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        // A zero-length array stands for "nothing", and decode maps it straight back to EMPTY.
        if (stack.isEmpty() || mc.level == null) return new byte[0];
        Tag tag = ItemStack.CODEC.encodeStart(mc.level.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack)
                .result().orElse(null);
        // A codec failure yields null here, which fails the instanceof test.
        if (!(tag instanceof CompoundTag compound)) return new byte[0];
        // Stamps the current data version next to the stack fields; decode does not read it.
        compound.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            NbtIo.writeCompressed(compound, out);
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    /** The decoded stack, or empty when the bytes do not resolve. */
    public static ItemStack decode(byte[] data) {
        Minecraft mc = Minecraft.getInstance();
        if (data.length == 0 || mc.level == null) return ItemStack.EMPTY;
        try {
            // unlimitedHeap puts no size cap on what the compressed data may expand to.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());
            return ItemStack.CODEC.parse(mc.level.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag)
                    .result().orElse(ItemStack.EMPTY);
        } catch (IOException e) {
            return ItemStack.EMPTY;
        }
    }
}
