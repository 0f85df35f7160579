package fr.jalronor.blockedit.client.ops;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Opérations de terrain en colonnes sur la sélection : autoshade, gravité, neige,
 * biomes. Les calculs se font côté client sur les données du monde chargé.
 */
public final class TerrainOperations {

    /**
     * The array is cached here because values() returns a new array on each call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /** Longueur (en blocs) du rayon le long duquel les blocs pleins projettent de l'ombre. */
    private static final int SHADOW_RANGE = 48;

    private TerrainOperations() {}

    /**
     * Ombrage : éclaire chaque bloc exposé selon l'orientation de sa face la mieux
     * tournée vers le soleil ({@code azimuth} degrés dans le plan horizontal,
     * {@code elevation} degrés au-dessus de l'horizon) et la projection des surplombs.
     * Un ciel diffus éclaire toujours — jamais de noir franc.
     */
    public static void autoshade(List<BlockState> shades, int azimuth, int elevation) {
        HistoryLog.label("Autoshade · " + shades.size() + " teintes");
        var blocks = EditorOperations.selected();
        if (blocks == null) return;
        EditorOperations.send(autoshade(Minecraft.getInstance().level, blocks, shades, azimuth, elevation));
    }

    /** Calcul pur : une teinte de {@code shades} par bloc exposé, sans rien envoyer. */
    public static Map<BlockPos, BlockState> autoshade(
            ClientLevel level, LongCollection blocks, List<BlockState> shades, int azimuth, int elevation) {
        double az = Math.toRadians(azimuth);
        double el = Math.toRadians(elevation);
        // This is a unit vector toward the sun. With azimuth 0 and elevation 0 it is (0,0,1),
        // which is +Z (south). Azimuth 90 gives (-1,0,0), and elevation 90 gives straight up.
        Vec3 sun = new Vec3(-Math.sin(az) * Math.cos(el), Math.sin(el), Math.cos(az) * Math.cos(el));
        Map<BlockPos, BlockState> changes = new HashMap<>();
        for (LongIterator it = blocks.iterator(); it.hasNext();) {
            long p = it.next();
            BlockPos pos = BlockPos.of(p);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // La face exposée la mieux orientée vers le soleil.
            double light = -1;
            Direction lit = null;
            for (Direction d : DIRECTIONS) {
                // A face counts as exposed only when its neighbour is air.
                if (!level.getBlockState(pos.relative(d)).isAir()) continue;
                double dot = Math.max(0, d.getStepX() * sun.x + d.getStepY() * sun.y + d.getStepZ() * sun.z);
                if (dot > light) { light = dot; lit = d; }
            }
            if (lit == null) continue; // enfouis : rien à shader
            // Shadow is tested only for faces that receive direct light.
            if (light > 0 && shadowed(level, pos, lit, sun)) light *= 0.35;
            // Light 1 stays 1, and light 0 becomes 0.15. With 5 shades, full sun picks index 0 and
            // an unlit face picks round(0.85×4)=3.
            light = 0.15 + 0.85 * light; // ciel diffus : même nocturne, on voit le relief
            // Clair = premier état de la palette, sombre = dernier.
            int step = (int) Math.round((1.0 - light) * (shades.size() - 1));
            // Shades must not be empty: with size 0, clamp gets min 0 above max -1 and throws.
            BlockState shade = shades.get(Math.clamp(step, 0, shades.size() - 1));
            if (level.getBlockState(pos) != shade) changes.put(pos, shade);
        }
        return changes;
    }

    /** Un bloc plein entre la face et le soleil projette de l'ombre (lancer de rayon). */
    private static boolean shadowed(ClientLevel level, BlockPos pos, Direction face, Vec3 sun) {
        // The ray starts 0.51 past the centre, just outside the face, so it does not begin inside
        // its own block.
        Vec3 start = Vec3.atCenterOf(pos).add(face.getStepX() * 0.51, face.getStepY() * 0.51, face.getStepZ() * 0.51);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The ray is sampled every half block, giving 95 samples over SHADOW_RANGE.
        for (double t = 0.5; t < SHADOW_RANGE; t += 0.5) {
            cursor.set(start.x + sun.x * t, start.y + sun.y * t, start.z + sun.z * t);
            // Unloaded cells are treated as transparent.
            if (cursor.equals(pos) || !level.isLoaded(cursor)) continue;
            if (level.isOutsideBuildHeight(cursor)) return false; // ciel ouvert
            if (!level.getBlockState(cursor).isAir()) return true;
        }
        return false;
    }

    /**
     * Gravité par colonnes. {@code all} compacte chaque colonne vers le bas : tous les
     * blocs non vides tombent. Sinon seuls les blocs gravitaires (sable, gravier)
     * chutent dans les poches d'air contiguës laissées dessous.
     */
    public static void gravity(boolean all) {
        HistoryLog.label(all ? "Gravité · tous" : "Gravité · sable/gravier");
        var blocks = EditorOperations.selected();
        if (blocks == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        Map<BlockPos, BlockState> changes = new HashMap<>();
        columns(blocks).forEach((column, ys) -> {
            int x = BlockPos.getX(column), z = BlockPos.getZ(column);
            // After sorting, index 0 is the lowest selected cell. The ys may have gaps where cells
            // are unselected.
            ys.sort(null);
            int n = ys.size();
            BlockState[] states = new BlockState[n];
            for (int i = 0; i < n; i++) {
                states[i] = level.getBlockState(new BlockPos(x, ys.getInt(i), z));
            }
            // The original states are kept so that only changed cells are sent.
            BlockState[] result = states.clone();
            BlockState air = Blocks.AIR.defaultBlockState();
            if (all) {
                // Compaction works on indices, not heights, so blocks fall across unselected gaps
                // into the next selected cell.
                int k = 0;
                for (BlockState s : states) if (!s.isAir()) result[k++] = s;
                while (k < n) result[k++] = air;
            } else {
                // Du bas vers le haut : chaque gravitaire tombe tant que la cellule dessous
                // est libre et contiguë.
                for (int i = 0; i < n; i++) {
                    if (!(result[i].getBlock() instanceof FallingBlock)) continue;
                    int j = i;
                    // The fall stops at any height gap or at a cell that FallingBlock.isFree
                    // rejects.
                    while (j > 0 && ys.getInt(j - 1) == ys.getInt(j) - 1
                            && FallingBlock.isFree(result[j - 1])) j--;
                    if (j != i) {
                        result[j] = result[i];
                        result[i] = air;
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                if (result[i] != states[i]) {
                    changes.put(new BlockPos(x, ys.getInt(i), z), result[i]);
                }
            }
        });
        EditorOperations.send(changes);
    }

    /**
     * Neige par colonnes : une couche est posée sur la cime de chaque colonne, plus
     * épaisse là où la cime est sous l'altitude moyenne du voisinage 5×5 (les creux
     * retiennent plus). {@code base} épaissit ou amincit la couche (en 8es de bloc).
     * Placement vérifié avec {@code canSurvive}.
     */
    public static void snow(int base) {
        HistoryLog.label("Neige · " + base);
        var blocks = EditorOperations.selected();
        if (blocks == null) return;
        EditorOperations.send(snow(Minecraft.getInstance().level, blocks, base));
    }

    /** Calcul pur : renvoie les changements sans les envoyer. */
    public static Map<BlockPos, BlockState> snow(ClientLevel level, LongCollection blocks, int base) {
        // Cime par colonne : on descend depuis le haut en sautant air et neige jusqu'au
        // premier bloc ; il ne compte que si son dessus est libre (air ou neige).
        // Une colonne sans cime exposée dans la sélection reste sans neige.
        Long2IntOpenHashMap ground = new Long2IntOpenHashMap();
        columns(blocks).forEach((column, ys) -> {
            int x = BlockPos.getX(column), z = BlockPos.getZ(column);
            ys.sort(null);
            for (int i = ys.size() - 1; i >= 0; i--) {
                BlockPos pos = new BlockPos(x, ys.getInt(i), z);
                BlockState state = level.getBlockState(pos);
                // Existing snow layers are skipped, so the new layer replaces them.
                if (state.isAir() || state.is(Blocks.SNOW)) continue;
                BlockState above = level.getBlockState(pos.above());
                // A top covered by a non-air, non-snow block gets no entry, but the search still
                // stops.
                if (above.isAir() || above.is(Blocks.SNOW)) ground.put(column, pos.getY());
                break; // premier bloc plein trouvé : on s'arrête
            }
        });
        Map<BlockPos, BlockState> changes = new HashMap<>();
        for (var e : ground.long2IntEntrySet()) {
            int x = BlockPos.getX(e.getLongKey()), z = BlockPos.getZ(e.getLongKey()), y = e.getIntValue();
            double sum = 0;
            int count = 0;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Columns are keyed with y 0, the same as columns(). The neighbourhood
                    // includes the column itself, so count is never 0.
                    long n = BlockPos.asLong(x + dx, 0, z + dz);
                    if (ground.containsKey(n)) { sum += ground.get(n); count++; }
                }
            }
            // 1 à 8 couches ; un creux (moyenne > y) accumule plus.
            int layers = Math.clamp(base + Math.round((float) Math.max(0, sum / count - y) * 8f), 1, 8);
            BlockPos pos = new BlockPos(x, y + 1, z);
            BlockState snow = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers);
            if (!snow.canSurvive(level, pos)) continue; // la neige ne tient pas ici
            if (level.getBlockState(pos) != snow) changes.put(pos, snow);
        }
        return changes;
    }

    /**
     * Applique un biome aux cellules 4×4×4 contenant la sélection (granularité des
     * biomes de Minecraft).
     */
    public static void setBiome(String biome) {
        HistoryLog.label("Biome · " + biome.replace("minecraft:", ""));
        var blocks = EditorOperations.selected();
        if (blocks == null) return;
        var cells = new LongOpenHashSet();
        for (LongIterator it = blocks.iterator(); it.hasNext();) {
            long p = it.next();
            // The arithmetic shift floors toward negative infinity, so x=-1 maps to cell -1, which
            // covers -4..-1.
            cells.add(BlockPos.asLong(BlockPos.getX(p) >> 2, BlockPos.getY(p) >> 2, BlockPos.getZ(p) >> 2));
        }
        Backends.get().setBiome(cells, biome);
    }

    private static List<String> biomes = List.of();
    private static ClientLevel biomesLevel;

    /** Biomes du registre du monde courant, triés — vide sans monde. */
    public static List<String> biomes() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return List.of();
        // The list is rebuilt only when the level instance changes.
        if (level != biomesLevel) {
            biomes = level.registryAccess().lookupOrThrow(Registries.BIOME).listElementIds()
                .map(k -> k.identifier().toString()).sorted().toList();
            biomesLevel = level;
        }
        return biomes;
    }

    /** Regroupe une liste de positions en colonnes (x,z) → ordonnées y. */
    private static Long2ObjectOpenHashMap<IntArrayList> columns(LongCollection blocks) {
        Long2ObjectOpenHashMap<IntArrayList> columns = new Long2ObjectOpenHashMap<>();
        for (LongIterator it = blocks.iterator(); it.hasNext();) {
            long p = it.next();
            IntArrayList ys = columns.computeIfAbsent(
                BlockPos.asLong(BlockPos.getX(p), 0, BlockPos.getZ(p)), k -> new IntArrayList());
            ys.add(BlockPos.getY(p));
        }
        return columns;
    }
}
