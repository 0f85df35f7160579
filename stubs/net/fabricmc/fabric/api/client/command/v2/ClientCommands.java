// Stand-in for Fabric API's ClientCommands: builders for client-side command trees, and the client dispatcher.
// Host side: rebuild(context) when the player joins, then execute(command) from ClientPacketListener.sendCommand
// before anything goes to the server: a command whose first word is a client root literal runs here (a syntax
// error is shown in red in the chat) and true is returned; otherwise false and the caller sends it to the server.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class ClientCommands {
    private static @Nullable CommandDispatcher<FabricClientCommandSource> active;

    private ClientCommands() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Host: a fresh client dispatcher, filled by firing ClientCommandRegistrationCallback (on join). */
    public static CommandDispatcher<FabricClientCommandSource> rebuild(CommandBuildContext context) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, context);
        active = dispatcher;
        return dispatcher;
    }

    /**
     * Host: runs the command (without its leading '/') client-side if its first word is a client root literal.
     * Returns false when the command is not a client command and must go to the server.
     */
    public static boolean execute(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = active;
        if (dispatcher == null) return false;
        int space = command.indexOf(' ');
        String root = space < 0 ? command : command.substring(0, space);
        if (dispatcher.getRoot().getChild(root) == null) return false;
        FabricClientCommandSource source = new Source(Minecraft.getInstance());
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // As Fabric does: a crashing client command is logged and reported, the game goes on.
            System.err.println("Error while executing client-side command '" + command + "'");
            e.printStackTrace();
            source.sendError(Component.literal(String.valueOf(e.getMessage())));
        }
        return true;
    }

    /** The source of a command typed by the local player. */
    private record Source(Minecraft client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(Component message) {
            LocalPlayer player = client.player;
            if (player != null) player.sendSystemMessage(message);
        }

        @Override
        public void sendError(Component message) {
            sendFeedback(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }

        @Override
        public Minecraft getClient() {
            return client;
        }

        @Override
        public LocalPlayer getPlayer() {
            return client.player;
        }
    }
}
