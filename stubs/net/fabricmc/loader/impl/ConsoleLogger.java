// Stand-in for Fabric Loader's Mixin logger adapter: prints Mixin's log lines on the console (debug only with -Dmixin.debug.verbose=true).
package net.fabricmc.loader.impl;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

public class ConsoleLogger extends LoggerAdapterAbstract {
    private static final boolean VERBOSE = Boolean.getBoolean("mixin.debug.verbose");

    public ConsoleLogger(String id) {
        super(id);
    }

    @Override
    public String getType() {
        return "Console";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        FormattedMessage m = new FormattedMessage(message, params);
        print(level, m.getMessage(), m.hasThrowable() ? m.getThrowable() : null);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        print(level, message, t);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }

    private void print(Level level, String message, Throwable t) {
        if (level.compareTo(Level.INFO) > 0 && !VERBOSE) return; // DEBUG and TRACE come after INFO
        var out = level.compareTo(Level.WARN) <= 0 ? System.err : System.out;
        out.println("[" + getId() + "/" + level + "] " + message);
        if (t != null) t.printStackTrace(out);
    }
}
