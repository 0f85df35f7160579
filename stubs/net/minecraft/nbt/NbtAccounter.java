// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: a byte budget and depth limit for reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;

    public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }

    public void accountBytes(long bytes) {
        // Adds before checking, so usage stays raised after throwing, whereas Minecraft checks
        // first and leaves usage unchanged.
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
    void checkDepth(int depth) {
        if (depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }
}
