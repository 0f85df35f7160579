// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: a block's properties and every
// combination of their values, built once so each combination is one canonical BlockState.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final Block owner;
    private final List<Property<?>> properties;           // sorted by name
    private final Map<String, Property<?>> byName = new LinkedHashMap<>();
    private final IdentityHashMap<Property<?>, Integer> slot = new IdentityHashMap<>();
    private final int[] stride;
    private final List<BlockState> states;

    private StateDefinition(Block owner, List<Property<?>> props) {
        this.owner = owner;
        List<Property<?>> sorted = new ArrayList<>(props);
        sorted.sort(Comparator.comparing(Property::getName));
        this.properties = List.copyOf(sorted);
        stride = new int[properties.size()];
        int total = 1;
        for (int i = properties.size() - 1; i >= 0; i--) {
            Property<?> p = properties.get(i);
            byName.put(p.getName(), p);
            slot.put(p, i);
            stride[i] = total;
            total *= p.getPossibleValues().size();
        }
        List<BlockState> list = new ArrayList<>(total);
        for (int idx = 0; idx < total; idx++) {
            Comparable<?>[] values = new Comparable<?>[properties.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = properties.get(i).getPossibleValues().get(idx / stride[i] % properties.get(i).getPossibleValues().size());
            list.add(new BlockState(owner, this, idx, values));
        }
        states = List.copyOf(list);
    }

    public BlockState any() { return states.get(0); }
    public List<Property<?>> getProperties() { return properties; }
    public Property<?> getProperty(String name) { return byName.get(name); }

    int slot(Property<?> p) { Integer i = slot.get(p); return i == null ? -1 : i; }

    /** The canonical state that differs from {@code index} only in slot {@code s}, which takes value number {@code v}. */
    BlockState with(int index, int s, int v) {
        int size = properties.get(s).getPossibleValues().size();
        int cur = index / stride[s] % size;
        return states.get(index + (v - cur) * stride[s]);
    }

    public static final class Builder<O, S> {
        private final Block owner;
        private final List<Property<?>> props = new ArrayList<>();

        public Builder(Block owner) { this.owner = owner; }
        /**
         * Only duplicate names are rejected here; Minecraft's builder also checks the characters
         * of the name and throws for a property with one value or fewer.
         */
        public Builder<O, S> add(Property<?>... ps) {
            for (Property<?> p : ps) {
                for (Property<?> q : props)
                    if (q.getName().equals(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName());
                props.add(p);
            }
            return this;
        }
        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, props); }
    }
}
