package fr.jalronor.blockedit.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.backend.Backends;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

import org.jspecify.annotations.Nullable;

/**
 * Alias courts côté client des commandes WorldEdit (`//c` pour `//copy`…), avec repli sur
 * la commande `be` correspondante quand WorldEdit est absent du serveur.
 */
public final class ChatAliases {

	/**
	 * fallback is the `be` command used when the server lacks the WorldEdit command. Null means
	 * WorldEdit only.
	 */
	private record Alias(String name, String target, @Nullable String fallback) {
	}

	private static final Alias[] ALIASES = {
			new Alias("c", "copy", "be copy"),
			new Alias("v", "paste", "be paste"),
			new Alias("m", "move", null),       // pas de version be : toujours WorldEdit
			new Alias("s", "set", "be set"),
			new Alias("ss", "stack", null),
			new Alias("r", "replace", "be replace"),
			new Alias("f", "flip", "be flip"),
			new Alias("ff", "fill", null),
			new Alias("fr", "fillr", null),
			new Alias("rr", "rotate", "be rotate"),
			// z/y : historique BlockEdit si la voie client est active, sinon celui de WorldEdit.
			new Alias("z", "undo", "be undo"),
			new Alias("y", "redo", "be redo"),
			new Alias("undo", "undo", "be undo"),
			new Alias("redo", "redo", "be redo"),
			new Alias("1", "pos1", "be pos1"),
			new Alias("2", "pos2", "be pos2"),
	};

	private ChatAliases() {
	}

	public static void init() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> register(dispatcher));
	}

	private static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
		for (Alias a : ALIASES) {
			// The literal is "/" + name, so the player types `//c`. The greedy `args` node passes
			// the rest of the line through untouched.
			dispatcher.register(
					ClientCommands.literal("/" + a.name)
							.executes(ctx -> forward(ctx, a, ""))
							.then(ClientCommands.argument("args", StringArgumentType.greedyString())
									.executes(ctx -> forward(ctx, a, StringArgumentType.getString(ctx, "args")))));
		}
	}

	private static int forward(CommandContext<FabricClientCommandSource> ctx, Alias alias, String args) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (connection == null) return 0;

		String command = "/" + alias.target;
		// move and stack skip the presence check below and are always sent as WorldEdit commands.
		// fill and fillr also have no fallback, but they are checked and report an error when
		// absent.
		boolean ours = alias.fallback == null && (alias.target.equals("move") || alias.target.equals("stack"));
		// `/z /y` : préférer le côté client si la voie client est active
		if ((alias.target.equals("undo") || alias.target.equals("redo")) && Backends.get().isEnabled()) {
			// Only a leading count of up to three digits is forwarded and other arguments are
			// dropped. For example, `//z 5 x` sends `be undo 5`, and `//z abc` sends `be undo`.
			String count = args.split(" ")[0];
			connection.sendCommand(alias.fallback + (count.matches("\\d{1,3}") ? " " + count : ""));
			return 1;
		}
		// The server's command tree is looked up by node name, which is the target with one
		// leading slash, e.g. `/copy` for `//copy`.
		if (!ours && connection.getCommands().getRoot().getChild(command) == null) {
			if (alias.fallback == null) {
				ctx.getSource().sendError(Lang.lit("//" + alias.target + " : WorldEdit absent sur ce serveur."));
				return 0;
			}
			command = alias.fallback;
		}

		// Arguments are appended verbatim after a single space.
		String line = args.isEmpty() ? command : command + " " + args;
		// `//undo` is named like its target: sendCommand would run this alias again, so it goes to the server.
		if (command.equals("/" + alias.name)) connection.send(new ServerboundChatCommandPacket(line));
		else connection.sendCommand(line);
		return 1;
	}
}
