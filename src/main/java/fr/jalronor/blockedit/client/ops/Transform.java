package fr.jalronor.blockedit.client.ops;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Transformation rigide 3D (rotations et miroirs) définie par une matrice dont les
 * neuf composantes valent -1, 0 ou 1, et qui mappe chaque vecteur-unité : X, Y et Z.
 *
 * Les rotations autour des trois axes et les miroirs se composent librement.
 */
public record Transform(int xx, int xy, int xz, int yx, int yy, int yz, int zx, int zy, int zz) {

    public static final Transform IDENTITY = new Transform(1, 0, 0, 0, 1, 0, 0, 0, 1);

    /** Décomposition en rotation autour de Y, miroir X et flip Y, pour les transformations qui la permettent. */
    private record Legacy(int rotation, boolean mirrorX, boolean flipY) {}

    /**
     * Keyed by value, since records compare all nine components. Only transforms that decompose
     * are stored, so there are at most 16 entries: 4 rotations × X mirror × Y flip.
     */
    private static final Map<Transform, Legacy> LEGACY = new ConcurrentHashMap<>();

    /**
     * Transformation formée des miroirs X et Z, du flip Y, puis de {@code rotation}
     * quarts de tour autour de Y.
     */
    public static Transform of(int rotation, boolean mirrorX, boolean mirrorZ, boolean flipY) {
        // Mirrors and the flip are set first and the quarter turns come after them.
        // apply(BlockState) replays this same order.
        Transform t = new Transform(mirrorX ? -1 : 1, 0, 0, 0, flipY ? -1 : 1, 0, 0, 0, mirrorZ ? -1 : 1);
        // Masking keeps the count in 0..3 for any int: −1 & 3 = 3, which is one quarter turn the
        // other way.
        for (int i = 0; i < (rotation & 3); i++) t = t.rotated();
        return t;
    }

    public boolean isIdentity() { return equals(IDENTITY); }

    /** Pivote d'un quart de tour autour de Y. */
    public Transform rotated() { return rotated(Direction.Axis.Y); }

    /** Pivote d'un quart de tour autour de l'axe donné. */
    public Transform rotated(Direction.Axis axis) {
        return switch (axis) {
            // Row x becomes minus row z and row z becomes row x, applied after this transform. On
            // the identity, (1,0,0) ends at (0,0,1) and (0,0,1) at (−1,0,0).
            case Y -> new Transform(-zx, -zy, -zz, yx, yy, yz, xx, xy, xz);
            case X -> new Transform(xx, xy, xz, -zx, -zy, -zz, yx, yy, yz);
            case Z -> new Transform(-yx, -yy, -yz, xx, xy, xz, zx, zy, zz);
        };
    }

    /** Composée : la transformation « {@code this} puis {@code next} ». */
    public Transform then(Transform next) {
        int[][] a = rows(), b = next.rows(), c = new int[3][3];
        // c = next × this, so a vector is multiplied by this first, then by next.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) for (int k = 0; k < 3; k++) c[i][j] += b[i][k] * a[k][j];
        return new Transform(c[0][0], c[0][1], c[0][2], c[1][0], c[1][1], c[1][2], c[2][0], c[2][1], c[2][2]);
    }

    private int[][] rows() { return new int[][] { {xx, xy, xz}, {yx, yy, yz}, {zx, zy, zz} }; }

    /** Miroir le long de l'axe donné. */
    public Transform flipped(Direction.Axis axis) {
        return switch (axis) {
            case Y -> new Transform(xx, xy, xz, -yx, -yy, -yz, zx, zy, zz);
            case X -> new Transform(-xx, -xy, -xz, yx, yy, yz, zx, zy, zz);
            case Z -> new Transform(xx, xy, xz, yx, yy, yz, -zx, -zy, -zz);
        };
    }

    /** Taille transposée : chaque dimension devient celle qui occupe sa rangée. */
    public Vec3i size(Vec3i size) {
        // Example: a quarter turn about Y has rows (0,0,−1), (0,1,0), (1,0,0), so size (3,5,7)
        // becomes (7,5,3). Signs are ignored, so a mirror keeps the size.
        return new Vec3i(pick(xx, xy, xz, size), pick(yx, yy, yz, size), pick(zx, zy, zz, size));
    }

    private static int pick(int rowX, int rowY, int rowZ, Vec3i size) {
        // Expects one non-zero entry per row; the first non-zero one decides.
        return rowX != 0 ? size.getX() : rowY != 0 ? size.getY() : size.getZ();
    }

    /** Position, dans le monde cible, du bloc placé à {@code (x,y,z)} d'une zone de taille {@code size}. */
    public BlockPos apply(int x, int y, int z, Vec3i size) {
        // Coordonnées doublées : exactes aussi bien au centre d'un bloc qu'à son arête.
        int cx = 2 * x - size.getX() + 1, cy = 2 * y - size.getY() + 1, cz = 2 * z - size.getZ() + 1;
        // For a signed permutation the numerator is even and in 0..2·(out−1). Under the quarter
        // turn about Y with depth 7, z = 0 gives cz = −6 and x = (6 + 7 − 1)/2 = 6, while z = 6
        // gives 0.
        Vec3i out = size(size);
        return new BlockPos(
                (xx * cx + xy * cy + xz * cz + out.getX() - 1) / 2,
                (yx * cx + yy * cy + yz * cz + out.getY() - 1) / 2,
                (zx * cx + zy * cy + zz * cz + out.getZ() - 1) / 2);
    }

    /**
     * Ramène le vecteur {@code v} du monde cible dans le monde source : c'est
     * l'inverse de la transformation.
     */
    public Vec3 toSource(Vec3 v) {
        // Transposée (= inverse pour une rotation/miroir).
        return new Vec3(
                xx * v.x + yx * v.y + zx * v.z,
                xy * v.x + yy * v.y + zy * v.z,
                xz * v.x + yz * v.y + zz * v.z);
    }

    /** Sens résultant du sens {@code d} dans le monde cible. */
    public Direction apply(Direction d) {
        // Steps are −1, 0 or 1 and the matrix permutes axes, so the product is an exact unit
        // vector.
        int x = d.getStepX(), y = d.getStepY(), z = d.getStepZ();
        return Direction.getApproximateNearest(
                xx * x + xy * y + xz * z,
                yx * x + yy * y + yz * z,
                zx * x + zy * y + zz * z);
    }

    /** État du bloc tel qu'il sera dans le monde cible. */
    public BlockState apply(BlockState state) {
        // Les vieilles transformations (rotation, miroirs) ont leur équivalent exact dans
        // l'API, qu'on utilise pour ne pas réinventer les propriétés une à une.
        Legacy legacy = legacy();
        if (legacy != null) {
            // Same order as of(): mirror and flip before the quarter turns. A Z mirror never shows
            // up here because legacy() finds it as an X mirror plus a half turn.
            if (legacy.mirrorX) state = state.mirror(Mirror.FRONT_BACK);
            if (legacy.flipY) state = flipVertical(state);
            state = switch (legacy.rotation) {
                case 1 -> state.rotate(Rotation.CLOCKWISE_90);
                case 2 -> state.rotate(Rotation.CLOCKWISE_180);
                case 3 -> state.rotate(Rotation.COUNTERCLOCKWISE_90);
                default -> state;
            };
            return state;
        }

        // Inclinaison quelconque : on réoriente chaque propriété directionnelle.
        return reorient(state);
    }

    /** La décomposition historique de la transformation, si elle existe (Y inchangé). */
    private @Nullable Legacy legacy() {
        if (yy == 0) return null; // Y quitte l'axe vertical : pas de décomposition
        // Only mirrorZ = false is tried, since 4 rotations × X mirror already reach all eight X/Z
        // arrangements. A matrix outside them throws and is not cached.
        return LEGACY.computeIfAbsent(this, t -> {
            for (int r = 0; r < 4; r++) for (boolean mx : new boolean[] {false, true}) {
                if (of(r, mx, false, t.yy < 0).equals(t)) return new Legacy(r, mx, t.yy < 0);
            }
            throw new IllegalStateException("Transformation invalide : " + t);
        });
    }

    private BlockState reorient(BlockState state) {
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Object value = state.getValue(property);
            // An axis goes through its positive direction and the sign is dropped, so a mirror
            // never changes an axis.
            Object next = value instanceof Direction d ? apply(d)
                    : value instanceof Direction.Axis a ? apply(Direction.fromAxisAndDirection(a, Direction.AxisDirection.POSITIVE)).getAxis()
                    : null;
            // A value the property can't hold, such as UP on a horizontal facing, leaves the
            // property unchanged.
            if (next != null && property.getPossibleValues().contains(next)) {
                result = setRaw(result, property, next);
            }
        }
        // Les faces qui se tournent vers un autre côté se rallument ailleurs.
        for (Map.Entry<Direction, BooleanProperty> side : PipeBlock.PROPERTY_BY_DIRECTION.entrySet()) {
            if (!state.hasProperty(side.getValue())) continue;
            BooleanProperty target = PipeBlock.PROPERTY_BY_DIRECTION.get(apply(side.getKey()));
            // Reads the original state, not result, so a side already written by an earlier entry
            // isn't carried over a second time.
            if (result.hasProperty(target)) result = result.setValue(target, (Boolean) state.getValue(side.getValue()));
        }
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState setRaw(BlockState state, Property property, Object value) {
        // Raw types, because the wildcard of Property<?> can't otherwise be matched to the value.
        return state.setValue(property, (Comparable) value);
    }

    /** Renversement de haut en bas (escalier, dalle, dressoir…). */
    private static BlockState flipVertical(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HALF)) {
            state = state.setValue(BlockStateProperties.HALF,
                    state.getValue(BlockStateProperties.HALF) == Half.TOP ? Half.BOTTOM : Half.TOP);
        }
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            SlabType t = state.getValue(BlockStateProperties.SLAB_TYPE);
            // A double slab fills both halves and stays as it is.
            if (t != SlabType.DOUBLE) state = state.setValue(BlockStateProperties.SLAB_TYPE,
                    t == SlabType.TOP ? SlabType.BOTTOM : SlabType.TOP);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            Direction d = state.getValue(BlockStateProperties.FACING);
            // Only a vertical facing is reversed; horizontal ones are unaffected by a Y flip.
            if (d.getAxis() == Direction.Axis.Y) state = state.setValue(BlockStateProperties.FACING, d.getOpposite());
        }
        if (state.hasProperty(BlockStateProperties.UP) && state.hasProperty(BlockStateProperties.DOWN)) {
            boolean up = state.getValue(BlockStateProperties.UP);
            state = state.setValue(BlockStateProperties.UP, state.getValue(BlockStateProperties.DOWN))
                    .setValue(BlockStateProperties.DOWN, up);
        }
        return state;
    }

    /** Description lisible, pour l'aperçu. */
    public String describe() {
        // Empty, so nothing is appended to the preview.
        if (isIdentity()) return "";
        Legacy legacy = legacy();
        if (legacy == null) {
            return " rot 3D (haut → " + apply(Direction.UP).getSerializedName() + ")";
        }
        StringBuilder sb = new StringBuilder();
        if (legacy.rotation != 0) sb.append(" rot ").append(legacy.rotation * 90).append("°");
        if (legacy.mirrorX) sb.append(" miroir");
        if (legacy.flipY) sb.append(" flipY");
        return sb.toString();
    }
}
