package fr.jalronor.blockedit.client.brush;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jalronor.blockedit.client.context.BlockColors;
import fr.jalronor.blockedit.client.editor.EditorBlocks;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;

/**
 * Scripts Lua pilotant les brosses et les conditions de masque.
 *
 * <p>Deux modes : un script de bloc est rappelé pour chaque position peinte
 * (variables {@code x}, {@code y}, {@code z}, {@code block}, {@code dx}…) et
 * rend l'état à poser, un script de masque répond oui/non (variables
 * {@code x}, {@code y}, {@code z}, {@code block}).
 *
 * <p>L'interpréteur est durci : la librairie {@code debug} disparaît, ainsi
 * que {@code dofile}, {@code loadfile}, {@code package} et {@code require},
 * et un hook d'exécution coupe tout script qui dépasse 250 ms pour un appel.
 * Un script trop profond est arrêté, l'éditeur ne s'écroule pas.
 */
public final class Scripts {
    /** Budget d'un appel individuel. Le tracé peut en compter des milliers. */
    private static final long CALL_MS = 250;
    /**
     * A cached script is reused for this long before its file's modification time is read again,
     * so an edited file is picked up within about a second.
     */
    private static final long CHECK_MS = 1_000;

    /**
     * Keys built once and reused, so painting many positions creates no new Lua strings for the
     * variable names.
     */
    private static final LuaValue X = LuaValue.valueOf("x"), Y = LuaValue.valueOf("y"), Z = LuaValue.valueOf("z");
    private static final LuaValue BLOCK = LuaValue.valueOf("block");
    private static final LuaValue DX = LuaValue.valueOf("dx"), DY = LuaValue.valueOf("dy"), DZ = LuaValue.valueOf("dz");
    private static final LuaValue CX = LuaValue.valueOf("cx"), CY = LuaValue.valueOf("cy"), CZ = LuaValue.valueOf("cz");
    private static final LuaValue RADIUS = LuaValue.valueOf("radius");

    /**
     * Block id string per Block, matched by reference; reload() does not clear it.
     */
    private static final Reference2ObjectOpenHashMap<Block, LuaValue> IDS = new Reference2ObjectOpenHashMap<>();
    /**
     * Nearest block id per packed RGB, or NIL when there is none. Kept for the life of the class.
     */
    private static final Int2ObjectOpenHashMap<LuaValue> COLORS = new Int2ObjectOpenHashMap<>();

    private static final String[] EXAMPLES = {
            "bruit_pierre.lua", "rayures.lua", "degrade_couleur.lua", "masque_dessus.lua"
    };

    /**
     * One compiled script. Globals and chunk are null only when reading or compiling failed. A
     * runtime failure also sets error, which keeps the script skipped until its file's
     * modification time changes and a new Script replaces it.
     */
    private static final class Script {
        final long modified;
        long checked = System.currentTimeMillis();
        final @Nullable Globals globals;
        final @Nullable LuaValue chunk;
        @Nullable String error;

        Script(long modified, @Nullable Globals g, @Nullable LuaValue chunk, @Nullable String error) {
            this.modified = modified;
            this.globals = g;
            this.chunk = chunk;
            this.error = error;
        }
    }

    private static final Map<String, Script> CACHE = new HashMap<>();
    /**
     * A text that fails to parse is not stored, because computeIfAbsent records no mapping for a
     * null result, so it is parsed again on each call.
     */
    private static final Map<String, @Nullable BlockState> PARSED = new HashMap<>();

    private static List<String> names = List.of();
    /**
     * Time of the last directory listing, used to serve names for 2 s.
     */
    private static long listed;
    /** Incrémenté quand un script est rechargé ou recompilé. */
    private static int version;

    /** Niveau de l'appel en cours, lu par les fonctions exposées au script. */
    private static @Nullable ClientLevel level;
    /**
     * Reseeded on every call from position and seed, so the same position and seed always replay
     * the same math.random sequence.
     */
    private static final Random random = new Random();

    /** Date limite de l'appel en cours, relue par le hook d'exécution. */
    private static long deadline;

    private Scripts() {
    }

    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("blockedit").resolve("scripts");
    }

    public static int version() {
        return version;
    }

    /** Noms des scripts, triés ; crée le dossier et les exemples au besoin. */
    public static List<String> list(boolean force) {
        long now = System.currentTimeMillis();
        // Rescans at most every 2 s unless forced.
        if (!force && now - listed < 2_000) {
            return names;
        }
        listed = now;
        Path dir = folder();
        try {
            // Examples are copied only when the folder is absent. Deleting one later does not
            // bring it back.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                for (String name : EXAMPLES) {
                    try (InputStream in = Scripts.class.getResourceAsStream("/assets/blockedit/scripts/" + name)) {
                        if (in != null) {
                            Files.copy(in, dir.resolve(name));
                        }
                    }
                }
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Keeps names ending in .lua in any case, sorted without regard to case.
                names = files.map(p -> p.getFileName().toString())
                        .filter(n -> n.toLowerCase().endsWith(".lua"))
                        .sorted(String.CASE_INSENSITIVE_ORDER).toList();
            }
        } catch (IOException e) {
            // listed was already updated, so a failed scan is not retried for 2 s unless forced.
            names = List.of();
        }
        return names;
    }

    /** Message d'erreur du script, {@code null} s'il est sain. */
    public static synchronized @Nullable String error(String name) {
        Script s = load(name);
        // null from load means an empty name or a file whose modification time can't be read.
        return s == null ? "Fichier introuvable" : s.error;
    }

    public static synchronized void reload() {
        CACHE.clear();
        // The version bump changes ToolMask.hash() even when no rule changed.
        version++;
        list(true);
    }

    /** Compile le script, ou le rend depuis le cache tant qu'il n'a pas changé. */
    private static @Nullable Script load(String name) {
        if (name.isEmpty()) {
            // The default script of a SCRIPT rule is "", which ends here without touching the
            // disk.
            return null;
        }
        Script cached = CACHE.get(name);
        long now = System.currentTimeMillis();
        // Within CHECK_MS the file is not looked at, even if it changed or was deleted.
        if (cached != null && now - cached.checked < CHECK_MS) {
            return cached;
        }
        Path file = folder().resolve(name);
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            // A vanished file yields null and leaves its old entry in CACHE.
            return null;
        }
        // Same modification time: only the check time moves. A runtime error stays set.
        if (cached != null && cached.modified == modified) {
            cached.checked = now;
            return cached;
        }
        // Bumped on every compile, successful or not.
        version++;
        Script script;
        try {
            // Each script gets its own Globals. Variables a chunk sets survive between its calls,
            // but never reach another script.
            Globals g = globals();
            // The "@" prefix makes Lua error messages name the file.
            script = new Script(modified, g, g.load(Files.readString(file), "@" + name), null);
        } catch (IOException | LuaError e) {
            script = new Script(modified, null, null, message(e));
        }
        CACHE.put(name, script);
        return script;
    }

    /**
     * État retourné par un script de bloc, ou {@code null} pour ne pas peindre.
     */
    static synchronized @Nullable BlockState block(String name, ClientLevel lvl, BlockPos pos, BlockState old,
                                                    BlockPos center, int radius, long seed) {
        Script s = load(name);
        if (s == null || s.chunk == null || s.globals == null || s.error != null) {
            return null;
        }
        Globals g = s.globals;
        // Offsets from the brush centre, e.g. pos (10, 64, 5) and centre (8, 60, 5) give dx = 2,
        // dy = 4, dz = 0.
        g.rawset(DX, LuaValue.valueOf(pos.getX() - center.getX()));
        g.rawset(DY, LuaValue.valueOf(pos.getY() - center.getY()));
        g.rawset(DZ, LuaValue.valueOf(pos.getZ() - center.getZ()));
        g.rawset(CX, LuaValue.valueOf(center.getX()));
        g.rawset(CY, LuaValue.valueOf(center.getY()));
        g.rawset(CZ, LuaValue.valueOf(center.getZ()));
        g.rawset(RADIUS, LuaValue.valueOf(radius));
        LuaValue r = call(s, lvl, pos, old, seed);
        // Only a string result is parsed as a block state. Nil, booleans, tables or rejected text
        // mean the block is left alone.
        return r != null && r.isstring() ? parse(r.tojstring()) : null;
    }

    static synchronized boolean test(String name, ClientLevel lvl, BlockPos pos, BlockState state) {
        Script s = load(name);
        if (s == null || s.chunk == null || s.globals == null || s.error != null) {
            return false;
        }
        // Seed 0, so a mask script's random sequence depends on position alone. Any Lua truthy
        // result passes. Errors count as a fail.
        LuaValue r = call(s, lvl, pos, state, 0);
        return r != null && r.toboolean();
    }

    private static @Nullable LuaValue call(Script s, ClientLevel lvl, BlockPos pos, BlockState state, long seed) {
        Globals g = s.globals;
        // Read by getBlock, biome and the other exposed functions. It is cleared in finally, so
        // outside a call they see no level.
        level = lvl;
        g.rawset(X, LuaValue.valueOf(pos.getX()));
        g.rawset(Y, LuaValue.valueOf(pos.getY()));
        g.rawset(Z, LuaValue.valueOf(pos.getZ()));
        // Only the block id is exposed, not the state's properties.
        g.rawset(BLOCK, IDS.computeIfAbsent(state.getBlock(), b -> LuaValue.valueOf(id(state))));
        // mix spreads the bits, so neighbouring positions get unrelated sequences.
        random.setSeed(HashCommon.mix(pos.asLong() ^ seed));
        // Armed before the chunk runs. The hook installed in globals() compares against it.
        deadline = System.currentTimeMillis() + CALL_MS;
        try {
            return s.chunk.call();
        } catch (LuaError | StackOverflowError e) {
            // Le script fautif est marqué en erreur et n'est plus rappelé
            // tant que son fichier n'a pas changé.
            s.error = message(e);
            overlay("§cScript : " + s.error);
            return null;
        } finally {
            level = null;
        }
    }

    private static void overlay(String text) {
        // Queued on the client thread, because this code may run elsewhere.
        Minecraft.getInstance().execute(() -> ToolSlot.overlay(text));
    }

    private static String message(Throwable e) {
        // Les scripts récursifs butent sur la taille de la pile bien avant
        // la fin du budget de temps : le message dit de quoi il s'agit.
        String m = e instanceof StackOverflowError ? "récursion trop profonde" : e.getMessage();
        if (m == null) {
            m = e.getClass().getSimpleName();
        }
        // On ne garde que la première ligne du message.
        return m.lines().findFirst().orElse(m);
    }

    private static @Nullable BlockState parse(String text) {
        return PARSED.computeIfAbsent(text, t -> {
            try {
                // Text the parser rejects becomes null, meaning no block.
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, t, false).blockState();
            } catch (CommandSyntaxException e) {
                return null;
            }
        });
    }

    private static String id(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /** Interpréteur durci (voir la JavaDoc de la classe) et ses fonctions exposées. */
    private static Globals globals() {
        Globals g = new Globals();
        g.load(new JseBaseLib());
        g.load(new PackageLib());
        g.load(new Bit32Lib());
        g.load(new TableLib());
        g.load(new StringLib());
        g.load(new JseMathLib());
        g.load(new DebugLib());
        // These two installs let g.load compile source text.
        LoadState.install(g);
        LuaC.install(g);

        // Le garde-temps, armé dans `call` : vérifié toutes les 10000 instructions.
        LuaValue debug = g.get("debug");
        debug.get("sethook").invoke(LuaValue.varargsOf(new LuaValue[]{fn(args -> {
            if (System.currentTimeMillis() > deadline) {
                // A LuaError thrown here is caught in call and marks the script as failed.
                throw new LuaError("script trop long (> " + CALL_MS + " ms)");
            }
            return LuaValue.NONE;
        }), LuaValue.valueOf(""), LuaValue.valueOf(10_000)}));

        // Retire l'accès aux fichiers, aux modules et à la librairie debug.
        for (String unsafe : new String[]{"debug", "package", "require", "dofile", "loadfile"}) {
            // Setting these globals to nil hides the functions from the script.
            g.set(unsafe, LuaValue.NIL);
        }

        // math.random tire dans le générateur semé par position à chaque appel.
        g.get("math").set("random", fn(args -> {
            // No argument returns a double in [0, 1). One argument m returns 1..m. Two return
            // lo..hi.
            if (args.narg() == 0) {
                return LuaValue.valueOf(random.nextDouble());
            }
            int lo = args.narg() >= 2 ? args.checkint(1) : 1;
            int hi = args.narg() >= 2 ? args.checkint(2) : args.checkint(1);
            if (hi < lo) {
                throw new LuaError("math.random : intervalle vide");
            }
            // The span is computed in long so hi - lo + 1 can't overflow int. E.g. random(3, 5)
            // gives 3 + floor(u × 3), one of 3, 4 or 5.
            return LuaValue.valueOf(lo + (int) (random.nextDouble() * ((long) hi - lo + 1)));
        }));

        g.set("print", fn(args -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= args.narg(); i++) {
                // Arguments are joined with single spaces.
                sb.append(i > 1 ? " " : "").append(args.arg(i).tojstring());
            }
            // Affiché depuis le thread du client.
            overlay("§7[script] §f" + sb);
            return LuaValue.NONE;
        }));

        // Outside a call, or in an unloaded chunk, these read air.
        g.set("getBlock", fn(args -> LuaValue.valueOf(id(at(args)))));
        g.set("getState", fn(args -> LuaValue.valueOf(BlockStateParser.serialize(at(args)))));
        g.set("isAir", fn(args -> LuaValue.valueOf(at(args).isAir())));
        g.set("isSolid", fn(args -> LuaValue.valueOf(Brush.solid(at(args)))));
        g.set("biome", fn(args -> {
            ClientLevel l = level;
            BlockPos p = new BlockPos(args.checkint(1), args.checkint(2), args.checkint(3));
            // Without a level the biome is "".
            return LuaValue.valueOf(l == null ? "" : l.getBiome(p).unwrapKey()
                    .map(k -> k.identifier().toString()).orElse(""));
        }));
        g.set("noise", fn(args -> {
            // Default scale 8. The floor of 1e-4 also replaces zero or negative scales, so the
            // division below stays finite.
            double scale = Math.max(1e-4, args.optdouble(4, 8.0));
            // An absent or nil fifth argument uses Brush.noiseSeed.
            long seed = args.isnil(5) ? Brush.noiseSeed : args.checklong(5);
            return LuaValue.valueOf(Noise.sample(
                    args.checkdouble(1) / scale, args.checkdouble(2) / scale, args.checkdouble(3) / scale, seed));
        }));
        g.set("color", fn(args -> {
            // Packed as 0xRRGGBB, e.g. (255, 128, 0) gives 0xFF8000.
            int rgb = channel(args, 1) << 16 | channel(args, 2) << 8 | channel(args, 3);
            return COLORS.computeIfAbsent(rgb, c -> {
                List<BlockColors.Entry> best = BlockColors.closest(c, 1);
                return best.isEmpty() ? LuaValue.NIL
                        : LuaValue.valueOf(BuiltInRegistries.BLOCK.getKey(best.getFirst().block()).toString());
            });
        }));
        g.set("active", fn(args -> LuaValue.valueOf(BlockStateParser.serialize(EditorBlocks.active()))));
        g.set("palette", fn(args -> {
            LuaTable t = new LuaTable();
            List<BlockState> blocks = EditorPalette.current().blocks;
            for (int i = 0; i < blocks.size(); i++) {
                // Lua tables are 1-based, so palette()[1] is blocks.get(0).
                t.set(i + 1, BlockStateParser.serialize(blocks.get(i)));
            }
            return t;
        }));
        return g;
    }

    /** Composante de couleur saturée à 0..255 (les scripts passent des nombres quelconques). */
    private static int channel(Varargs args, int i) {
        // Rounded, then clamped, e.g. 300.4 gives 255 and -3 gives 0.
        return Math.clamp((int) Math.round(args.checkdouble(i)), 0, 255);
    }

    private static BlockState at(Varargs args) {
        ClientLevel l = level;
        BlockPos p = new BlockPos(args.checkint(1), args.checkint(2), args.checkint(3));
        return l == null || !l.isLoaded(p) ? Brush.AIR : l.getBlockState(p);
    }

    /**
     * Wraps a Java lambda as a Lua function taking any number of arguments.
     */
    private static VarArgFunction fn(Function<Varargs, Varargs> body) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return body.apply(args);
            }
        };
    }

}
