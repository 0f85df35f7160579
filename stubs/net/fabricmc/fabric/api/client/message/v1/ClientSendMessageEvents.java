// Stand-in for Fabric API's ClientSendMessageEvents: COMMAND is fired with each command (no leading '/')
// the client sends to the server, i.e. after client-side commands declined it.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {
    }

    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class,
        listeners -> command -> {
            for (Command l : listeners) l.onSendCommand(command);
        });

    @FunctionalInterface
    public interface Command {
        void onSendCommand(String command);
    }
}
