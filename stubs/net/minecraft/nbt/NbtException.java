// Stand-in for Minecraft's net.minecraft.nbt.NbtException: an NBT read limit was exceeded.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) { super(message); }
}
