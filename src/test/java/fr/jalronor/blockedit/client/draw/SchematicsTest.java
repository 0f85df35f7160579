/*
 * Checks schematic files and blueprints by driving the game with Game.play. Test inputs are
 * written with a small hand-made gzip NBT writer: nbt opens the stream, tag writes a named entry,
 * payload writes the value, and both call each other to nest lists and compounds. The shared BUILD
 * actions make a 3×2×2 selection that is saved, exported, reloaded and pasted. The placed blocks
 * and written files are then compared with the build. cat joins BUILD with each test's own actions
 * and is also used by UserFilesTest.
 */
package fr.jalronor.blockedit.client.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** E1 schematics (/be schem, File menu exports) and E2 blueprints (BlueprintsWindow). */
class SchematicsTest {
    /**
     * The state that /be set writes is reported with every property, so the expectation also lists
     * shape and waterlogged, which the command never set.
     */
    private static final String STAIRS = "minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]";
    /** 3×2×2 at 0 -60 0: stairs, stone at (1, 1, 0); a stone under 2 -59 1 to stand on for pos2. */
    static final String[] BUILD = {"setblock 2 -60 1 minecraft:stone", "tp 0 -60 0", "/be pos1", "tp 2 -59 1",
        "/be pos2", "/be set minecraft:oak_stairs[facing=east,half=top]", "setblock 1 -59 0 minecraft:stone"};

    @Test
    void spongeAndStructureFilesReadWrittenAndReadBackEqual() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path dir = Files.createDirectories(run.resolve("blockedit/schematics"));
        // Sponge v2, 2×1×2, x then z: gold, log / log, gold.
        nbt(dir.resolve("v2.schem"), Map.of("Version", 2, "Width", (short) 2, "Height", (short) 1, "Length", (short) 2,
                "Palette", Map.of("minecraft:gold_block", 0, "minecraft:oak_log[axis=x]", 1), "BlockData", new byte[] {0, 1, 1, 0}));
        // Vanilla structure 1×2×1: diamond under a structure void (kept empty).
        nbt(dir.resolve("s.nbt"), Map.of("size", List.of(1, 2, 1), "entities", List.of(),
                "palette", List.of(Map.of("Name", "minecraft:diamond_block"), Map.of("Name", "minecraft:structure_void")),
                "blocks", List.of(Map.of("pos", List.of(0, 0, 0), "state", 0), Map.of("pos", List.of(0, 1, 0), "state", 1))));
        // Plain text, not gzip; loading it must report Unreadable file, just like the missing
        // nope.schem.
        Files.writeString(dir.resolve("bad.schem"), "not gzip");
        // Saving round twice checks the refusal to overwrite. The selection is then exported
        // through the File menu, and each file is loaded and pasted at its own spot 10 blocks
        // apart.
        String out = Game.play(run, List.of(), cat(BUILD,
                "/be schem save round", "/be schem save round", "key 229", "click 10 3", "click 20 73", "click 10 3",
                "click 20 86", "key 41",
                "/be schem load v2.schem", "tp 20 -60 18", "look 20 -61 20", "/be paste", "key 40",
                "/be schem load s.nbt", "tp 30 -60 28", "look 30 -61 30", "/be paste", "key 40",
                "/be schem load round.schem", "tp 40 -60 38", "look 40 -61 40", "/be paste", "key 40",
                "/be schem load round.nbt", "tp 50 -60 48", "look 50 -61 50", "/be paste", "key 40",
                "/be schem load bad.schem", "/be schem load nope.schem",
                "block 19 -60 18", "block 20 -60 18", "block 19 -60 19", "block 20 -60 19", "block 30 -60 29",
                "block 30 -59 29", "block 40 -59 38", "block 41 -59 39", "block 39 -60 38", "block 50 -59 48", "block 49 -60 48"));
        assertTrue(out.contains("Exported: §fround.schem §7(3×2×2)") && out.contains("round.schem already exists"), out);
        // BlockData is indexed with x first, then z. Indices 0 to 3 are (0,0) gold, (1,0) log,
        // (0,1) log and (1,1) gold, which land at x 19 to 20 and z 18 to 19.
        assertTrue(out.contains("19, -60, 18 = minecraft:gold_block\n") && out.contains("20, -60, 18 = minecraft:oak_log[axis=x]")
                && out.contains("19, -60, 19 = minecraft:oak_log[axis=x]") && out.contains("20, -60, 19 = minecraft:gold_block"), out);
        assertTrue(out.contains("30, -60, 29 = minecraft:diamond_block") && out.contains("30, -59, 29 = minecraft:air"), out);
        // The build has stone at (1, 1, 0), so stone at 40, -59, 38 puts the origin of the pasted
        // round.schem at 39, -60, 38, where the stairs are checked. The same holds for round.nbt
        // at 49, -60, 48.
        assertTrue(out.contains("40, -59, 38 = minecraft:stone") && out.contains("41, -59, 39 = " + STAIRS)
                && out.contains("39, -60, 38 = " + STAIRS) && out.contains("50, -59, 48 = minecraft:stone")
                && out.contains("49, -60, 48 = " + STAIRS), out);
        assertTrue(out.contains("Unreadable file: bad.schem") && out.contains("Unreadable file: nope.schem"), out);
        List<String> csv = Files.readAllLines(dir.resolve("round.csv"));
        // 13 lines is one more than the 12 cells of the 3×2×2 selection; each cell is a line of
        // x,y,z and the quoted state.
        assertEquals(13, csv.size(), csv.toString());
        assertTrue(csv.contains("1,1,0,\"minecraft:stone\"") && csv.contains("2,0,1,\"" + STAIRS + "\""), csv.toString());
    }

    @Test
    void blueprintsSavedWithThumbnailListedSearchedPastedAndDeleted() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // File > Blueprints…; the name, category and tags fields, Save; then the search field.
        String out = Game.play(run, List.of(), cat(BUILD, "key 229", "click 10 3", "click 20 112",
                "click 240 237", "type maison", "click 240 254", "type Test", "click 350 254", "type pierre, or",
                "click 280 271", "click 240 237", "type tour", "click 280 271", "click 240 41", "type zzz", "frame",
                "key 42", "key 42", "key 42", "type mais", "frame", "tp 10 -60 10", "click 250 95", "key 40",
                "frame", "click 410 201", "click 410 201", "frame"));
        Path dir = run.resolve("blockedit/blueprints/Test");
        assertTrue(out.contains("Blueprint saved: §fmaison") && out.contains("Blueprint saved: §ftour"), out);
        byte[] png = Files.readAllBytes(dir.resolve("tour.png"));
        // png[1] is part of the PNG signature, and bytes 19 and 23 are the low bytes of the IHDR
        // width and height, both expected to be 128.
        assertTrue(png[1] == 'P' && png[19] == (byte) 128 && png[23] == (byte) 128 && Files.size(dir.resolve("tour.schem")) > 0);
        // After splitting, frames[n] holds the output that follows the n-th frame action.
        String[] frames = out.split("> frame");
        // Searching zzz lists nothing, and typing mais keeps maison but not tour; the third frame
        // shows the size and the tags.
        assertTrue(frames[1].contains("No blueprints") && frames[2].contains("\"maison\"") && !frames[2].contains("\"tour\"")
                && frames[3].contains("3×2×2 · pierre, or"), out);
        assertTrue(out.contains("Imported: §fmaison §7(3×2×2)") && out.contains("Paste: 12 block(s)"), out);
        assertTrue(out.contains("Blueprint deleted: §fmaison") && frames[4].contains("No blueprints"), out);
        assertFalse(Files.exists(dir.resolve("maison.schem")) || Files.exists(dir.resolve("maison.png")));
    }

    static String[] cat(String[] first, String... rest) {
        String[] all = new String[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    /** A gzip NBT file written by hand (short, int, byte[], string, list of int/compound, compound). */
    static void nbt(Path file, Map<String, Object> root) throws IOException {
        // The whole file is gzip-compressed and holds one root compound with an empty name.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            tag(out, "", root);
        }
    }

    /**
     * Each named tag is a type id byte, then the name as a 2-byte length plus modified UTF-8
     * (writeUTF), then the payload.
     */
    private static void tag(DataOutputStream out, String name, Object value) throws IOException {
        out.writeByte(id(value));
        out.writeUTF(name);
        payload(out, value);
    }

    /**
     * NBT type ids: 2 short, 3 int, 7 byte array, 8 string, 9 list, 10 compound. Any other value
     * also gets 10, and payload then throws for it.
     */
    private static int id(Object value) {
        return value instanceof Short ? 2 : value instanceof Integer ? 3 : value instanceof byte[] ? 7
                : value instanceof String ? 8 : value instanceof List ? 9 : 10;
    }

    private static void payload(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case byte[] b -> { out.writeInt(b.length); out.write(b); }
            case String s -> out.writeUTF(s);
            case List<?> l -> {
                // The element type of a list comes from its first element, so the code takes every
                // element to share that type. An empty list is written with type 0 and length 0.
                out.writeByte(l.isEmpty() ? 0 : id(l.getFirst()));
                out.writeInt(l.size());
                for (Object e : l) payload(out, e);
            }
            case Map<?, ?> m -> {
                for (var e : m.entrySet()) tag(out, (String) e.getKey(), e.getValue());
                // The end byte closes the compound after its entries.
                out.writeByte(0);
            }
            default -> throw new IllegalArgumentException(value.toString());
        }
    }
}
