// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static registries.
// Loading this class also loads Blocks (which loads Items if present) so the registries are filled before use.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, Identifier.withDefaultNamespace("air"));
    public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID, Identifier.withDefaultNamespace("empty"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE);
    /**
     * Has no default id in this stub, whereas Minecraft's entity-type registry is defaulted to
     * pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);

    static {
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {}

    public static List<Registry<?>> all() { return List.of(BLOCK, ITEM, FLUID, BLOCK_ENTITY_TYPE, ENTITY_TYPE); }
}
