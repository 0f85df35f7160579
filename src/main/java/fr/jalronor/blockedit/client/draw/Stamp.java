package fr.jalronor.blockedit.client.draw;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Motif de blocs polychrome : les états d'une zone de taille donnée.
 *
 * @param name   libellé du motif
 * @param size   taille de la zone
 * @param states états des blocs, X majeur puis Y puis Z, {@code null} = vide
 */
public record Stamp(String name, Vec3i size, @Nullable BlockState[] states) {

    /** Indice d'un bloc de la zone de taille {@code s}. */
    public static int index(Vec3i s, int x, int y, int z) {
        // X-major layout. Coordinates must lie within s; nothing checks them. Example: size (2, 3,
        // 4) and (1, 2, 3) give (1·3 + 2)·4 + 3 = 23, the last cell.
        return (x * s.getY() + y) * s.getZ() + z;
    }

    /** État du bloc à (x, y, z) ; {@code null} = vide. */
    public @Nullable BlockState get(int x, int y, int z) {
        return states[index(size, x, y, z)];
    }
}
