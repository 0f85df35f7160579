/*
 * Registers the client-side /be command tree and its //stack, //move and //distr aliases with
 * Brigadier through Fabric's client command event, and turns each parsed command into calls on the
 * selection, clipboard, placement, terrain, shape and editor helpers. init hooks register onto the
 * event, and register builds the tree. The stack, move and directionArgument builders are reused
 * so that /be stack and //stack, and /be move and //move, accept the same arguments. Free-text
 * directions go through direction and parseDirection, which add French and English words into a
 * unit vector or fall back to the look direction. Settings reach other tools through their static
 * fields, such as ShapeTool sizes, ObjImport.height and SchematicExport.name.
 */
package fr.jalronor.blockedit.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.draw.ObjImport;
import fr.jalronor.blockedit.client.draw.SchematicExport;
import fr.jalronor.blockedit.client.draw.Schematics;
import fr.jalronor.blockedit.client.draw.ShapeTool;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.editor.EditorScreen;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.editor.EditorWindows;
import fr.jalronor.blockedit.client.gui.ConfigScreen;
import fr.jalronor.blockedit.client.ops.EditorOperations;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.ops.TerrainOperations;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.selection.SelectionOps;
import fr.jalronor.blockedit.client.tools.StackTool;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockPredicateArgument;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;

/**
 * Commandes client /be, enregistrées côté client seulement.
 */
public final class BlockEditCommands {
    private BlockEditCommands() {}

    /**
     * Adds register as a listener on Fabric's client command registration event, so the tree is
     * built whenever that event fires rather than here.
     */
    public static void init() {
        ClientCommandRegistrationCallback.EVENT.register(BlockEditCommands::register);
    }

    private static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext context) {
        // Each literal below becomes a subcommand of /be. Putting executes on nodes at several
        // depths makes trailing arguments optional: /be undo alone calls undo() with no count,
        // while /be undo 5 passes 5. The bare /be prints the backend status followed by the
        // current selection description.
        dispatcher.register(ClientCommands.literal("be")
            .executes(ctx -> feedback(ctx, "BlockEdit : " + Backends.get().status()
                + " — sélection : " + Selection.describe()))
            .then(ClientCommands.literal("pos1").executes(ctx -> {
                // Uses the player's own block position when the command runs, not the block being
                // looked at; the reply shows the updated selection.
                Selection.setPos1(ctx.getSource().getPlayer().blockPosition());
                return feedback(ctx, "pos1 : " + Selection.describe());
            }))
            .then(ClientCommands.literal("pos2").executes(ctx -> {
                Selection.setPos2(ctx.getSource().getPlayer().blockPosition());
                return feedback(ctx, "pos2 : " + Selection.describe());
            }))
            .then(ClientCommands.literal("clear").executes(ctx -> {
                Selection.clear();
                return feedback(ctx, "Sélection vidée.");
            }))
            .then(ClientCommands.literal("set").then(ClientCommands
                .argument("block", BlockStateArgument.block(context)).executes(ctx -> {
                    // Returns 1 whatever fill does, and sends no feedback from here.
                    Operations.fill(ctx.getArgument("block", BlockInput.class).getState());
                    return 1;
                })))
            .then(ClientCommands.literal("replace").then(ClientCommands
                .argument("mask", BlockPredicateArgument.blockPredicate(context))
                .then(ClientCommands.argument("block", BlockStateArgument.block(context)).executes(ctx -> {
                    // The mask is parsed as a vanilla block predicate and the replacement as a
                    // vanilla block state. Both use the build context handed to register, which
                    // gives them access to the block registry.
                    Operations.replace(ctx.getArgument("mask", BlockPredicateArgument.Result.class),
                        ctx.getArgument("block", BlockInput.class).getState());
                    return 1;
                }))))
            .then(ClientCommands.literal("copy").executes(ctx -> run(Clipboard::copy)))
            .then(ClientCommands.literal("cut").executes(ctx -> run(Clipboard::cut)))
            .then(ClientCommands.literal("paste").executes(ctx -> run(Placement::start)))
            .then(ClientCommands.literal("config")
                .executes(ctx -> run(() -> ToolSlot.openScreen(new ConfigScreen(null)))))
            .then(ClientCommands.literal("perf").executes(ctx -> feedback(ctx, Perf.report())))
            .then(ClientCommands.literal("undo")
                .executes(ctx -> run(() -> Backends.get().undo()))
                .then(ClientCommands.argument("nombre", IntegerArgumentType.integer(1, 1000))
                    .executes(ctx -> run(() -> Backends.get().undo(
                        IntegerArgumentType.getInteger(ctx, "nombre"))))))
            .then(ClientCommands.literal("redo")
                .executes(ctx -> run(() -> Backends.get().redo()))
                .then(ClientCommands.argument("nombre", IntegerArgumentType.integer(1, 1000))
                    .executes(ctx -> run(() -> Backends.get().redo(
                        IntegerArgumentType.getInteger(ctx, "nombre"))))))
            .then(stack(ClientCommands.literal("stack")))
            .then(move(ClientCommands.literal("move")))
            .then(ClientCommands.literal("analyse").executes(BlockEditCommands::analyse))
            .then(ClientCommands.literal("material").then(ClientCommands
                .argument("source", BlockStateArgument.block(context))
                .then(ClientCommands.argument("cible", BlockStateArgument.block(context))
                .executes(ctx -> run(() -> EditorOperations.changeMaterial(
                    ctx.getArgument("source", BlockInput.class).getState(),
                    ctx.getArgument("cible", BlockInput.class).getState()))))))
            .then(ClientCommands.literal("hollow").executes(ctx -> run(() -> EditorOperations.hollow(1)))
                .then(ClientCommands.argument("épaisseur", IntegerArgumentType.integer(1, 16))
                    .executes(ctx -> run(() -> EditorOperations.hollow(
                        IntegerArgumentType.getInteger(ctx, "épaisseur"))))))
            .then(ClientCommands.literal("fill").executes(ctx -> run(EditorOperations::fillGaps)))
            .then(ClientCommands.literal("drain").executes(ctx -> run(EditorOperations::drain)))
            .then(ClientCommands.literal("waterlog").executes(ctx -> run(EditorOperations::waterlog)))
            .then(ClientCommands.literal("update").executes(ctx -> run(EditorOperations::triggerUpdates)))
            .then(ClientCommands.literal("smooth").executes(ctx -> run(() -> EditorOperations.smooth(1)))
                .then(ClientCommands.argument("force", IntegerArgumentType.integer(1, 8))
                    .executes(ctx -> run(() -> EditorOperations.smooth(
                        IntegerArgumentType.getInteger(ctx, "force"))))))
            .then(ClientCommands.literal("autoshade").executes(ctx -> run(() -> TerrainOperations.autoshade(
                List.copyOf(EditorPalette.current().blocks),
                Brush.sunAzimuth, Brush.sunElevation))))
            .then(ClientCommands.literal("snow").executes(ctx -> run(() ->
                TerrainOperations.snow(Brush.snowLayers)))
                .then(ClientCommands.argument("couches", IntegerArgumentType.integer(1, 8))
                    .executes(ctx -> run(() -> TerrainOperations.snow(
                        IntegerArgumentType.getInteger(ctx, "couches"))))))
            .then(ClientCommands.literal("biome").then(ClientCommands
                .argument("biome", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> {
                    // Keeps any biome name that contains the typed text anywhere, not only as a
                    // prefix. Because the argument is greedy, it takes the rest of the input, and
                    // the value is trimmed before setBiome sees it.
                    for (String b : TerrainOperations.biomes())
                        if (b.contains(builder.getRemainingLowerCase())) builder.suggest(b);
                    return builder.buildFuture();
                })
                .executes(ctx -> run(() -> TerrainOperations.setBiome(
                    StringArgumentType.getString(ctx, "biome").trim())))))
            .then(ClientCommands.literal("gravity").executes(ctx -> run(() -> TerrainOperations.gravity(true)))
                .then(ClientCommands.literal("tous")
                    .executes(ctx -> run(() -> TerrainOperations.gravity(true))))
                .then(ClientCommands.literal("sable")
                    .executes(ctx -> run(() -> TerrainOperations.gravity(false)))))
            .then(ClientCommands.literal("rotate").executes(ctx -> rotate(ctx, 90))
                .then(ClientCommands.argument("angle", IntegerArgumentType.integer(-270, 270))
                    .executes(ctx -> rotate(ctx, IntegerArgumentType.getInteger(ctx, "angle")))))
            .then(ClientCommands.literal("flip").executes(ctx -> flip(ctx, null))
                .then(ClientCommands.argument("axe", StringArgumentType.word())
                    .suggests((ctx, b) -> b.suggest("x").suggest("y").suggest("z").buildFuture())
                    .executes(ctx -> flip(ctx, StringArgumentType.getString(ctx, "axe")))))
            .then(ClientCommands.literal("schem")
                .then(ClientCommands.literal("save").then(ClientCommands
                    .argument("nom", StringArgumentType.greedyString()).executes(ctx -> {
                        // The name is handed over through the static field, so it is assigned
                        // before export is called.
                        SchematicExport.name = StringArgumentType.getString(ctx, "nom");
                        return run(() -> SchematicExport.export(SchematicExport.Format.SCHEM));
                    })))
                .then(ClientCommands.literal("load").then(ClientCommands
                    .argument("nom", StringArgumentType.greedyString())
                    .suggests((ctx, builder) -> {
                        // Filters the listed schematic files by a case-insensitive substring match
                        // on the text typed so far.
                        for (String f : Schematics.list(false))
                            if (f.toLowerCase(Locale.ROOT).contains(builder.getRemainingLowerCase()))
                                builder.suggest(f);
                        return builder.buildFuture();
                    })
                    .executes(ctx -> {
                        // The paste hint is sent only when the import reports success; the command
                        // returns 1 either way.
                        if (SchematicExport.importToClipboard(
                            StringArgumentType.getString(ctx, "nom").trim()))
                            feedback(ctx, "Chargé dans le presse-papier : /be paste (ou //v) pour le placer.");
                        return 1;
                    }))))
            .then(ClientCommands.literal("obj").then(ClientCommands
                .argument("hauteur", IntegerArgumentType.integer(1, 1024))
                .then(ClientCommands.argument("fichier", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> {
                    for (String f : ObjImport.list(false))
                        if (f.toLowerCase(Locale.ROOT).contains(builder.getRemainingLowerCase()))
                            builder.suggest(f);
                    return builder.buildFuture();
                })
                .executes(ctx -> {
                    // The height goes through the static field before start is called. The file
                    // name is trimmed because the greedy argument keeps trailing spaces.
                    ObjImport.height = IntegerArgumentType.getInteger(ctx, "hauteur");
                    // The source is captured in a local variable so that the completion callback
                    // passed to start sends its message through it rather than through ctx.
                    var source = ctx.getSource();
                    ObjImport.start(StringArgumentType.getString(ctx, "fichier").trim(),
                        () -> source.sendFeedback(Lang.lit("Chargé dans le presse-papier : /be paste (ou //v) pour le placer.")));
                    return 1;
                }))))
            .then(ClientCommands.literal("model").then(ClientCommands
                .argument("hauteur", IntegerArgumentType.integer(1, 1024))
                .then(ClientCommands.argument("fichier", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> {
                    for (String f : ObjImport.list(false))
                        if (f.toLowerCase(Locale.ROOT).contains(builder.getRemainingLowerCase()))
                            builder.suggest(f);
                    return builder.buildFuture();
                })
                .executes(ctx -> {
                    // Same handler as /be obj, registered under a second name with identical
                    // arguments and suggestions.
                    ObjImport.height = IntegerArgumentType.getInteger(ctx, "hauteur");
                    var source = ctx.getSource();
                    ObjImport.start(StringArgumentType.getString(ctx, "fichier").trim(),
                        () -> source.sendFeedback(Lang.lit("Chargé dans le presse-papier : /be paste (ou //v) pour le placer.")));
                    return 1;
                }))))
            .then(ClientCommands.literal("shape").then(RequiredArgumentBuilder
                .<FabricClientCommandSource, String>argument("forme", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // Suggests the normalized names from shapeName, which shape() accepts
                    // alongside the enum constant names.
                    for (var kind : ShapeTool.Kind.values()) builder.suggest(shapeName(kind));
                    return builder.buildFuture();
                })
                .executes(ctx -> shape(ctx, StringArgumentType.getString(ctx, "forme"), -1, -1))
                .then(RequiredArgumentBuilder
                    .<FabricClientCommandSource, Integer>argument("taille", IntegerArgumentType.integer(1, 384))
                    .executes(ctx -> shape(ctx, StringArgumentType.getString(ctx, "forme"),
                        IntegerArgumentType.getInteger(ctx, "taille"), -1))
                    .then(ClientCommands
                        .argument("creux", IntegerArgumentType.integer(0, 384))
                        .executes(ctx -> shape(ctx, StringArgumentType.getString(ctx, "forme"),
                            IntegerArgumentType.getInteger(ctx, "taille"),
                            IntegerArgumentType.getInteger(ctx, "creux"))))))));
        // Alias //stack, //move et //distr.
        dispatcher.register(stack(ClientCommands.literal("/stack")));
        dispatcher.register(move(ClientCommands.literal("/move")));
        dispatcher.register(ClientCommands.literal("/distr").executes(BlockEditCommands::analyse));
        // This second "be" literal is added next to the first. Brigadier merges children into an
        // existing root node of the same name, so expand, contract, shift, invert, smoothsel and
        // nonair end up under the same /be.
        dispatcher.register(selectionCommands());
    }

    /** Sous-commandes de sélection, sous /be. */
    private static LiteralArgumentBuilder<FabricClientCommandSource> selectionCommands() {
        // Selection-only subcommands. expand and contract take 1 to 256. shift takes -1000 to
        // 1000, where a negative count moves against the given direction and 0 leaves the
        // selection in place.
        return ClientCommands.literal("be")
            .then(ClientCommands.literal("expand").then(ClientCommands
                .argument("n", IntegerArgumentType.integer(1, 256)).executes(ctx -> run(
                    () -> SelectionOps.expand(IntegerArgumentType.getInteger(ctx, "n"))))))
            .then(ClientCommands.literal("contract").then(ClientCommands
                .argument("n", IntegerArgumentType.integer(1, 256)).executes(ctx -> run(
                    () -> SelectionOps.shrink(IntegerArgumentType.getInteger(ctx, "n"))))))
            .then(ClientCommands.literal("shift").then(RequiredArgumentBuilder
                .<FabricClientCommandSource, Integer>argument("n", IntegerArgumentType.integer(-1000, 1000))
                .executes(ctx -> shift(ctx, IntegerArgumentType.getInteger(ctx, "n"), null))
                .then(directionArgument()
                    .executes(ctx -> shift(ctx, IntegerArgumentType.getInteger(ctx, "n"),
                        StringArgumentType.getString(ctx, "direction"))))))
            .then(ClientCommands.literal("invert").executes(ctx -> run(SelectionOps::invert)))
            .then(ClientCommands.literal("smoothsel").executes(ctx -> run(SelectionOps::smooth)))
            .then(ClientCommands.literal("nonair").executes(ctx -> run(SelectionOps::nonAir)));
    }

    /** Arguments communs de /be stack et //stack : combien, et vers où. */
    private static LiteralArgumentBuilder<FabricClientCommandSource> stack(
        LiteralArgumentBuilder<FabricClientCommandSource> node
    ) {
        // With no arguments this makes one copy toward the look direction; the count can be 1 to
        // 1000.
        return node.executes(ctx -> stack(ctx, 1, null))
            .then(RequiredArgumentBuilder
                .<FabricClientCommandSource, Integer>argument("nombre", IntegerArgumentType.integer(1, 1000))
                .executes(ctx -> stack(ctx, IntegerArgumentType.getInteger(ctx, "nombre"), null))
                .then(directionArgument()
                    .executes(ctx -> stack(ctx, IntegerArgumentType.getInteger(ctx, "nombre"),
                        StringArgumentType.getString(ctx, "direction")))));
    }

    /** Direction en texte LIBRE :
     * "nord", "sud-est-haut", "haut nord", "regard". */
    private static RequiredArgumentBuilder<FabricClientCommandSource, String> directionArgument() {
        // A greedy string has to be the last argument. Suggestions are only prefix matches from a
        // fixed list, and the text is parsed freely by parseDirection, so forms that are never
        // suggested, such as "ne" or "north up", are also accepted.
        return ClientCommands.argument("direction", StringArgumentType.greedyString())
            .suggests((ctx, builder) -> {
                for (String d : new String[]{"nord", "sud", "est", "ouest", "haut", "bas",
                    "nord-est-haut", "sud-ouest-bas", "regard"})
                    if (d.startsWith(builder.getRemainingLowerCase())) builder.suggest(d);
                return builder.buildFuture();
            });
    }

    /** Direction donnée en texte, ou dans le sens du regard si absente. */
    private static @Nullable Vec3i direction(CommandContext<FabricClientCommandSource> ctx, @Nullable String direction) {
        // A missing direction means the player's look direction; otherwise the text is parsed.
        var dir = direction == null ? StackTool.lookDirection() : parseDirection(direction);
        // A null result tells the caller to abort with 0; the error quotes the text that could not
        // be read.
        if (dir == null) ctx.getSource().sendError(Lang.lit(
            "Direction inconnue : " + direction + " (ex. nord, est, haut, nord-est-haut, sud-ouest-bas, regard)"));
        return dir;
    }

    /** Arguments communs de /be move et //move : distance et direction. */
    private static LiteralArgumentBuilder<FabricClientCommandSource> move(
        LiteralArgumentBuilder<FabricClientCommandSource> node
    ) {
        // With no arguments this moves one block toward the look direction; the distance can be 1
        // to 10000.
        return node.executes(ctx -> move(ctx, 1, null))
            .then(RequiredArgumentBuilder
                .<FabricClientCommandSource, Integer>argument("blocs",
                    IntegerArgumentType.integer(1, 10000))
                .executes(ctx -> move(ctx, IntegerArgumentType.getInteger(ctx, "blocs"), null))
                .then(directionArgument()
                    .executes(ctx -> move(ctx, IntegerArgumentType.getInteger(ctx, "blocs"),
                        StringArgumentType.getString(ctx, "direction")))));
    }

    private static int move(
        CommandContext<FabricClientCommandSource> ctx, int distance, @Nullable String direction
    ) {
        var dir = direction(ctx, direction);
        if (dir == null) return 0;
        // The unit direction is scaled by the distance. For example, "sud-est" (1,0,1) with 5
        // blocks gives an offset of (5,0,5).
        var offset = new net.minecraft.core.BlockPos(
            dir.getX() * distance, dir.getY() * distance, dir.getZ() * distance);
        // The copy uses the identity transform, so the blocks keep their orientation and only move
        // by the offset.
        if (Operations.copy(offset, Transform.IDENTITY, true, 1, Vec3i.ZERO)) {
            // La sélection suit le bloc : le prochain //move partira du déplacé.
            Selection.transform(Selection.min().offset(offset), Transform.IDENTITY);
            feedback(ctx, "Move : " + distance + " bloc(s) vers " + StackTool.describe(dir));
        }
        // Returns 1 even when the copy reports failure; the feedback message is sent only on
        // success.
        return 1;
    }

    /** //shift : déplace la sélection elle-même, sans toucher au monde. */
    private static int shift(
        CommandContext<FabricClientCommandSource> ctx, int distance, @Nullable String direction
    ) {
        // Without a complete selection there is nothing to shift, so the command stops before any
        // direction is parsed.
        if (!Selection.isComplete()) {
            ctx.getSource().sendError(Lang.lit("Aucune sélection."));
            return 0;
        }
        var dir = direction(ctx, direction);
        if (dir == null) return 0;
        // Each non-zero component becomes one move along its positive axis, scaled by the
        // distance. For example, "sud-ouest" (-1,0,1) with 3 moves east by -3, which is west, and
        // south by 3. Components equal to 0 are skipped.
        if (dir.getX() != 0) Selection.move(Direction.EAST, dir.getX() * distance);
        if (dir.getY() != 0) Selection.move(Direction.UP, dir.getY() * distance);
        if (dir.getZ() != 0) Selection.move(Direction.SOUTH, dir.getZ() * distance);
        return feedback(ctx, "Sélection : " + Selection.describe());
    }

    /** Rapport //distr : tous les types présents, air exclu. */
    private static int analyse(CommandContext<FabricClientCommandSource> ctx) {
        // analyze must run first, because analysis() and analysisTotal() read the results it
        // produces.
        EditorOperations.analyze();
        var counts = EditorOperations.analysis();
        long total = EditorOperations.analysisTotal();
        // A total of 0 returns early, which also keeps the percentage below from dividing by zero.
        if (total == 0) return feedback(ctx, "Analyse : aucun bloc (air exclu).");
        feedback(ctx, "Analyse : " + total + " bloc(s), " + counts.size() + " type(s)");
        for (var count : counts) {
            // One line per block type. For example, 250 blocks out of 1000 formats as "   250
            // 25.0 %  " followed by the block name. Counts wider than 6 digits push the columns to
            // the right.
            feedback(ctx, String.format(Locale.ROOT, " %6d  %5.1f %%  %s",
                count.count(), count.count() * 100.0 / total, count.block().getName().getString()));
        }
        return 1;
    }

    /** /be rotate : tourne le presse-papier en placement, par multiples de 90 seulement. */
    private static int rotate(CommandContext<FabricClientCommandSource> ctx, int angle) {
        // Any angle in the -270 to 270 range that is not a multiple of 90, such as 45, is rejected
        // here before the placement is touched.
        if (angle % 90 != 0) {
            ctx.getSource().sendError(Lang.lit("Angle : multiple de 90 (90, 180, 270, -90)."));
            return 0;
        }
        // A placement is started from the clipboard if none is active. If it still isn't active
        // after that, for example because start could not begin one, the command returns 0.
        if (!Placement.isActive()) Placement.start();
        if (!Placement.isActive()) return 0;
        // Negative angles are turned into the same number of quarter turns in rotate()'s
        // direction. For example, -90 gives floorMod(-1,4)=3 turns, 180 gives 2, and -270 gives 1.
        for (int i = 0; i < Math.floorMod(angle / 90, 4); i++) Placement.rotate();
        return 1;
    }

    /** /be flip : symétrie miroir du presse-papier en placement, selon l'axe donné
     * ou, sans axe, selon le miroir par défaut du placement. */
    private static int flip(CommandContext<FabricClientCommandSource> ctx, @Nullable String axis) {
        // Axis.byName gives null for anything other than x, y or z. The name is lower-cased first,
        // so "X" is also accepted.
        var a = axis == null ? null : net.minecraft.core.Direction.Axis.byName(axis.toLowerCase(Locale.ROOT));
        // Only a given but unreadable axis is an error; a null axis selects the default flip.
        if (axis != null && a == null) {
            ctx.getSource().sendError(Lang.lit("Axe : x, y ou z."));
            return 0;
        }
        // Same start-then-check sequence as rotate: the command returns 0 if no placement can be
        // made active.
        if (!Placement.isActive()) Placement.start();
        if (!Placement.isActive()) return 0;
        if (a == null) Placement.flip(); else Placement.flip(a);
        return 1;
    }

    /** Nom de forme utilisé par /be shape : minuscules, sans accents. */
    private static String shapeName(ShapeTool.Kind kind) {
        // Splitting characters into base letters and combining marks (NFD) and then removing the
        // marks strips accents. For example, a label "Cône" would become "cone".
        return java.text.Normalizer.normalize(kind.label, java.text.Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** /be shape : choisit forme, taille et creux, place la forme au-dessus du
     * joueur et ouvre l'éditeur sur l'outil de forme. */
    private static int shape(
        CommandContext<FabricClientCommandSource> ctx, String name, int size, int hollow
    ) {
        // Both user input and candidate names are lower-cased so the match ignores case. A size or
        // hollow value of -1 means the argument was left out, and the current ShapeTool value is
        // kept.
        String key = name.toLowerCase(Locale.ROOT);
        ShapeTool.Kind kind = null;
        for (var k : ShapeTool.Kind.values()) {
            // The loop has no break, so if two kinds matched the same key, the last one in enum
            // order would win.
            if (shapeName(k).equals(key) || k.name().toLowerCase(Locale.ROOT).equals(key)) kind = k;
        }
        if (kind == null) {
            ctx.getSource().sendError(Lang.lit("Forme inconnue : " + name));
            return 0;
        }
        // Checked after the name so that an unknown shape is reported even where the backend is
        // disabled. Nothing in ShapeTool is changed unless this check passes.
        if (!Backends.get().isEnabled()) {
            ctx.getSource().sendError(Lang.lit("BlockEdit n'est pas actif ici."));
            return 0;
        }
        ShapeTool.kind = kind;
        // A single size is applied to all three axes, so /be shape only makes shapes with equal
        // dimensions; per-axis sizes set elsewhere are overwritten.
        if (size > 0) ShapeTool.sizeX = ShapeTool.sizeY = ShapeTool.sizeZ = size;
        if (hollow >= 0) ShapeTool.hollow = hollow;
        // Forme placée au-dessus du joueur, relevée de la moitié de sa hauteur.
        int half = ShapeTool.sizeY / 2;
        ShapeTool.placeAt(ctx.getSource().getPlayer().blockPosition().above(half));
        // The shape tool window is selected before the editor screen opens, so the screen opens on
        // that tool.
        EditorWindows.openTool(EditorTools.Tool.SHAPE);
        ToolSlot.openScreen(new EditorScreen());
        return feedback(ctx, "Forme : " + kind.label + " " + ShapeTool.sizeX
            + " — Entrée = appliquer, Échap = annuler.");
    }

    private static int stack(CommandContext<FabricClientCommandSource> ctx, int copies, @Nullable String direction) {
        var dir = direction(ctx, direction);
        if (dir == null) return 0;
        // Returns 1 even when StackTool.stack reports failure; only a successful stack sends
        // feedback.
        if (StackTool.stack(dir, copies))
            feedback(ctx, "Stack : " + copies + " copie(s) vers " + StackTool.describe(dir));
        return 1;
    }

    /** Mots directionnels acceptés, FR et EN, radicaux et longs. */
    private static final Map<String, Vec3i> DIRECTION_WORDS = Map.ofEntries(
        Map.entry("nord", new Vec3i(0, 0, -1)), Map.entry("north", new Vec3i(0, 0, -1)),
        Map.entry("n", new Vec3i(0, 0, -1)),
        Map.entry("sud", new Vec3i(0, 0, 1)), Map.entry("south", new Vec3i(0, 0, 1)),
        Map.entry("s", new Vec3i(0, 0, 1)),
        Map.entry("est", new Vec3i(1, 0, 0)), Map.entry("east", new Vec3i(1, 0, 0)),
        Map.entry("e", new Vec3i(1, 0, 0)),
        Map.entry("ouest", new Vec3i(-1, 0, 0)), Map.entry("west", new Vec3i(-1, 0, 0)),
        Map.entry("o", new Vec3i(-1, 0, 0)), Map.entry("w", new Vec3i(-1, 0, 0)),
        Map.entry("haut", new Vec3i(0, 1, 0)), Map.entry("up", new Vec3i(0, 1, 0)),
        Map.entry("u", new Vec3i(0, 1, 0)), Map.entry("h", new Vec3i(0, 1, 0)),
        Map.entry("bas", new Vec3i(0, -1, 0)), Map.entry("down", new Vec3i(0, -1, 0)),
        Map.entry("d", new Vec3i(0, -1, 0)), Map.entry("b", new Vec3i(0, -1, 0)));

    /**
     * Whole words tried as prefixes when a hyphen-separated part is not itself a key of
     * DIRECTION_WORDS. Single-letter keys are left out here, so glued text matches whole words
     * first and letters only as a last resort.
     */
    private static final String[] LONG_WORDS = {
        "north", "south", "east", "west", "nord", "sud", "ouest", "est", "haut", "bas", "up", "down"
    };

    /**
     * Comprend une direction dite en texte libre :
     * "nord", "sud-est-haut", "haut nord", "regard".
     * Les mots se cumulent ; chaque composante doit rester entre -1 et 1, et le total non nul.
     */
    static @Nullable Vec3i parseDirection(String text) {
        // Components are added across all words and checked only at the end. In DIRECTION_WORDS
        // north is -z, east is +x and up is +y.
        int x = 0;
        int y = 0;
        int z = 0;
        boolean any = false;
        // Tokens are separated by runs of whitespace, "+", ",", "_" or "/". The hyphen is handled
        // later, so "nord-est" stays one token here.
        for (String token : text.toLowerCase(Locale.ROOT).trim().split("[\\s+,_/]+")) {
            // Skips a token made of "-" followed only by letters, such as "-s". This also skips
            // "-nord", so a text made only of such tokens ends with any false and returns null.
            if (token.isEmpty() || (token.startsWith("-")
                && token.length() > 1 && token.substring(1).chars().allMatch(Character::isLetter)))
                continue; // drapeaux du type -s ignorés, et bruit
            // Each hyphen-separated part adds its own vector. For example, "sud-est-haut" adds
            // (0,0,1), (1,0,0) and (0,1,0) to give (1,1,1). Empty parts from doubled hyphens are
            // ignored.
            for (String part : token.split("-")) {
                if (part.isEmpty()) continue;
                // "regard" or "me" adds the current look direction, so it can be combined with
                // other words; the final range check still applies to the sum.
                if (part.equals("regard") || part.equals("me")) {
                    var look = StackTool.lookDirection();
                    x += look.getX();
                    y += look.getY();
                    z += look.getZ();
                    any = true;
                    continue;
                }
                var single = DIRECTION_WORDS.get(part);
                if (single != null) {
                    x += single.getX();
                    y += single.getY();
                    z += single.getZ();
                    any = true;
                    continue;
                }
                // Mots directionnels collés : "nordest", "northup".
                String rest = part;
                // Peels one word at a time off the front of the part. For example, "nordest" gives
                // "nord" then "est", summing to (1,0,-1).
                while (!rest.isEmpty()) {
                    String word = null;
                    for (String w : LONG_WORDS) {
                        if (rest.startsWith(w)) { word = w; break; }
                    }
                    // If no long word matches and three or fewer characters remain, the first
                    // character is tried as a one-letter key. For example, "neu" becomes n, e and
                    // u, summing to (1,1,-1).
                    if (word == null && rest.length() <= 3) word = rest.substring(0, 1);
                    // An unrecognised piece makes the whole text invalid at once. For example,
                    // "nordxyz" reads "nord", then tries "x", which is not a key.
                    if (word == null || !DIRECTION_WORDS.containsKey(word)) return null;
                    var v = DIRECTION_WORDS.get(word);
                    x += v.getX();
                    y += v.getY();
                    z += v.getZ();
                    any = true;
                    // The loop always ends, because each pass removes at least one character.
                    rest = rest.substring(word.length());
                }
            }
        }
        // Rejects text with no direction word, a component pushed past ±1 such as "nord nord"
        // (z=-2), and words that cancel out such as "nord sud" (0,0,0).
        if (!any || Math.abs(x) > 1 || Math.abs(y) > 1 || Math.abs(z) > 1 || (x == 0 && y == 0 && z == 0))
            return null;
        return new Vec3i(x, y, z);
    }

    /**
     * Runs the action at once on the calling thread and reports 1, whether or not the action did
     * anything.
     */
    private static int run(Runnable action) {
        action.run();
        return 1;
    }

    /**
     * Returns 1 so that a handler can end with "return feedback(...)".
     */
    private static int feedback(CommandContext<FabricClientCommandSource> ctx, String message) {
        ctx.getSource().sendFeedback(Lang.lit(message));
        return 1;
    }
}
