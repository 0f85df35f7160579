// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: the vanilla biome keys, plus the biome registry
// every level of this stand-in uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    private static final MappedRegistry<Biome> REGISTRY = new MappedRegistry<>(Registries.BIOME);

    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8f, 0.4f);
    public static final ResourceKey<Biome> SUNFLOWER_PLAINS = register("sunflower_plains", 0.8f, 0.4f);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0f, 0f);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7f, 0.8f);
    public static final ResourceKey<Biome> BIRCH_FOREST = register("birch_forest", 0.6f, 0.6f);
    public static final ResourceKey<Biome> DARK_FOREST = register("dark_forest", 0.7f, 0.8f);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25f, 0.8f);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0f, 0.5f);
    public static final ResourceKey<Biome> SNOWY_TAIGA = register("snowy_taiga", -0.5f, 0.4f);
    public static final ResourceKey<Biome> JUNGLE = register("jungle", 0.95f, 0.9f);
    public static final ResourceKey<Biome> SWAMP = register("swamp", 0.8f, 0.9f);
    public static final ResourceKey<Biome> MANGROVE_SWAMP = register("mangrove_swamp", 0.8f, 0.9f);
    public static final ResourceKey<Biome> RIVER = register("river", 0.5f, 0.5f);
    public static final ResourceKey<Biome> BEACH = register("beach", 0.8f, 0.4f);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.5f, 0.5f);
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean", 0.5f, 0.5f);
    public static final ResourceKey<Biome> FROZEN_OCEAN = register("frozen_ocean", 0f, 0.5f);
    public static final ResourceKey<Biome> SAVANNA = register("savanna", 2.0f, 0f);
    public static final ResourceKey<Biome> BADLANDS = register("badlands", 2.0f, 0f);
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = register("mushroom_fields", 0.9f, 1.0f);
    public static final ResourceKey<Biome> CHERRY_GROVE = register("cherry_grove", 0.5f, 0.8f);
    public static final ResourceKey<Biome> MEADOW = register("meadow", 0.5f, 0.8f);
    public static final ResourceKey<Biome> WINDSWEPT_HILLS = register("windswept_hills", 0.2f, 0.3f);
    public static final ResourceKey<Biome> ICE_SPIKES = register("ice_spikes", 0f, 0.5f);
    public static final ResourceKey<Biome> THE_VOID = register("the_void", 0.5f, 0.5f);

    private Biomes() {}

    /**
     * Unlike the game's Biomes, which only creates keys and leaves biome data to registries loaded
     * from data packs, each key here is registered at class load into one static registry with a
     * Biome holding only temperature and downfall, and only the keys listed above exist.
     */
    private static ResourceKey<Biome> register(String id, float temperature, float downfall) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(id));
        REGISTRY.registerValue(key, new Biome(temperature, downfall));
        return key;
    }

    /** Stand-in: the biome registry shared by every level (also reachable through Level.registryAccess()). */
    public static Registry<Biome> registry() { return REGISTRY; }

    /** Stand-in: the registered holder of a biome key. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) { return REGISTRY.getOrThrow(key); }
}
