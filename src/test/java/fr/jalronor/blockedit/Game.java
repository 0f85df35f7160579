package fr.jalronor.blockedit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: the README's start (the launcher) in a fresh JVM on host actions; returns what it printed. */
public final class Game {
    private Game() {
    }

    /** A single-player game in a new run folder. */
    public static String play(String... actions) throws IOException, InterruptedException {
        return play(Files.createTempDirectory("blockedit-run"), List.of(), actions);
    }

    /** The game in the given run folder, with launcher options such as --worldedit or --multiplayer. */
    public static String play(Path run, List<String> options, String... actions) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.Launcher", "--run", run.toString()));
        command.addAll(options);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", actions) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("the game did not end well:\n" + out);
        }
        return out;
    }

    /** Fails unless the output holds each line. */
    public static void has(String out, String... lines) {
        for (String line : lines) org.junit.jupiter.api.Assertions.assertTrue(out.contains(line), "missing: " + line + "\n" + out);
    }

    /** Fails unless the output holds the lines in this order. */
    public static void hasInOrder(String out, String... lines) {
        int from = 0;
        for (String line : lines) {
            int at = out.indexOf(line, from);
            org.junit.jupiter.api.Assertions.assertTrue(at >= 0, "missing (in this order): " + line + "\n" + out);
            from = at + line.length();
        }
    }
}
