// Stand-in for the few WorldEdit server commands a test host needs: //pos1, //pos2, //set <block>,
// //undo [n], //redo [n]. They act on the player's LocalSession like WorldEdit's own: the selection is the
// session's cuboid selector and //set records an EditSession in the session history. The host registers
// them into its server dispatcher when the "worldedit" mod is marked loaded.
package com.sk89q.worldedit.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extension.platform.permission.ActorSelectorLimits;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldEditCommands {
    private WorldEditCommands() {
    }

    /** player gives the command's player; reply shows a line to it. */
    public static <S> void register(CommandDispatcher<S> dispatcher, Function<S, ServerPlayer> player,
                                    BiConsumer<S, String> reply) {
        // None of these commands checks a permission before it runs, and //pos1 and //pos2 take no
        // coordinate argument; WorldEdit requires a worldedit permission for each command and also
        // lets the corners be given as coordinates.
        dispatcher.register(LiteralArgumentBuilder.<S>literal("/pos1").executes(ctx -> corner(ctx, player, reply, true)));
        dispatcher.register(LiteralArgumentBuilder.<S>literal("/pos2").executes(ctx -> corner(ctx, player, reply, false)));
        dispatcher.register(LiteralArgumentBuilder.<S>literal("/set")
            .then(RequiredArgumentBuilder.<S, String>argument("pattern", StringArgumentType.greedyString())
                .executes(ctx -> set(ctx, player, reply))));
        for (boolean undo : new boolean[] {true, false}) {
            String name = undo ? "/undo" : "/redo";
            dispatcher.register(LiteralArgumentBuilder.<S>literal(name)
                .executes(ctx -> history(ctx, player, reply, undo, 1))
                .then(RequiredArgumentBuilder.<S, Integer>argument("times", IntegerArgumentType.integer(1))
                    .executes(ctx -> history(ctx, player, reply, undo, IntegerArgumentType.getInteger(ctx, "times")))));
        }
    }

    private static <S> int corner(CommandContext<S> ctx, Function<S, ServerPlayer> player, BiConsumer<S, String> reply,
                                  boolean primary) {
        Player actor = FabricAdapter.get().fromNativePlayer(player.apply(ctx.getSource()));
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(actor);
        BlockPos at = actor.getPlayer().blockPosition();
        BlockVector3 pos = BlockVector3.at(at.getX(), at.getY(), at.getZ());
        var selector = session.getRegionSelector(actor.getWorld());
        ActorSelectorLimits limits = ActorSelectorLimits.forActor(actor);
        boolean changed = primary ? selector.selectPrimary(pos, limits) : selector.selectSecondary(pos, limits);
        reply.accept(ctx.getSource(), (changed ? "" : "Position already set. ") + (primary ? "First" : "Second")
            + " position set to (" + pos.x() + ", " + pos.y() + ", " + pos.z() + ").");
        return 1;
    }

    private static <S> int set(CommandContext<S> ctx, Function<S, ServerPlayer> player, BiConsumer<S, String> reply)
        throws CommandSyntaxException {
        // Only one block state is read here, with Minecraft's own block-state parser, whereas
        // WorldEdit's //set takes a full pattern, such as a weighted list of several blocks.
        BlockState state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
            StringArgumentType.getString(ctx, "pattern").trim(), false).blockState();
        Player actor = FabricAdapter.get().fromNativePlayer(player.apply(ctx.getSource()));
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(actor);
        World world = actor.getWorld();
        Region region;
        try {
            region = session.getRegionSelector(world).getRegion();
        } catch (IncompleteRegionException e) {
            reply.accept(ctx.getSource(), e.getMessage());
            return 0;
        }
        EditSession edit = WorldEdit.getInstance().newEditSession(world);
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        for (int x = min.x(); x <= max.x(); x++) {
            for (int y = min.y(); y <= max.y(); y++) {
                for (int z = min.z(); z <= max.z(); z++) edit.setBlock(BlockVector3.at(x, y, z), state);
            }
        }
        session.remember(edit);
        reply.accept(ctx.getSource(), "Operation completed (" + edit.size() + " blocks affected).");
        return edit.size();
    }

    private static <S> int history(CommandContext<S> ctx, Function<S, ServerPlayer> player, BiConsumer<S, String> reply,
                                   boolean undo, int times) {
        Player actor = FabricAdapter.get().fromNativePlayer(player.apply(ctx.getSource()));
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(actor);
        int done = 0;
        while (done < times && (undo ? session.undo(null, actor) : session.redo(null, actor)) != null) done++;
        reply.accept(ctx.getSource(), done == 0 ? (undo ? "Nothing left to undo." : "Nothing left to redo.")
            : (undo ? "Undid " : "Redid ") + done + " available edits.");
        return done;
    }
}
