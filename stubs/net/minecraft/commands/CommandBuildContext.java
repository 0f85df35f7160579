// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: the registries that command arguments parse against.
package net.minecraft.commands;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider registries) { return simple(registries, FeatureFlagSet.ALL); }

    /**
     * The flags are ignored in this stub; Minecraft filters looked-up elements by the enabled
     * features.
     */
    static CommandBuildContext simple(HolderLookup.Provider registries, FeatureFlagSet flags) {
        return new CommandBuildContext() {
            @Override public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return registries.lookup(key);
            }
        };
    }
}
