// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: a serialisation format that can see registries.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/**
 * Only stores the lookup for callers to read; the game's class also resolves registry holders for
 * codecs, which this stub lacks.
 */
public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        super(delegate);
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public HolderLookup.Provider lookup() { return lookup; }
    public DynamicOps<T> delegate() { return delegate; }
}
