// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: block state <-> {Name, Properties} compound.
package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /** The state named by the tag; unknown blocks give air, unknown properties/values are skipped. */
    public static BlockState readBlockState(HolderLookup<Block> blocks, CompoundTag tag) {
        Optional<String> name = tag.getString("Name");
        Identifier id = name.map(Identifier::tryParse).orElse(null);
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends net.minecraft.core.Holder<Block>> h = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (h.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = h.get().value();
        BlockState s = block.defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String k : props.keySet()) {
            Property<?> p = block.getStateDefinition().getProperty(k);
            if (p != null) s = set(s, p, props.getStringOr(k, ""));
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState s, Property<T> p, String v) {
        // An unreadable value leaves the state unchanged and no message is given; Minecraft logs a
        // warning in this case.
        return p.getValue(v).map(val -> s.setValue(p, val)).orElse(s);
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag t = new CompoundTag();
        t.putString("Name", state.getBlock().builtInRegistryHolder().key().identifier().toString());
        if (!state.getProperties().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Property<?> p : state.getProperties()) props.putString(p.getName(), name(state, p));
            t.put("Properties", props);
        }
        return t;
    }

    private static <T extends Comparable<T>> String name(BlockState s, Property<T> p) { return p.getName(s.getValue(p)); }
}
