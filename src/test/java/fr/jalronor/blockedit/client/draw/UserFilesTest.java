/*
 * Puts user files into a temporary run folder: Lua brush and mask scripts, a heightmap PNG, a path
 * profile and client properties. It then plays a session that uses them and also saves an
 * analysis, a view, an annotation, a profile copy and changed settings. The test checks the placed
 * blocks and the written files, then starts a second Game.play on the same run to see the saved
 * state read back. A second test checks that stored view and annotation entries that cannot be
 * read stay unchanged on disk when new ones are added.
 */
package fr.jalronor.blockedit.client.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** E5: Lua brush and mask scripts, a heightmap, a profile, an analysis, a view, an annotation, the config files; read back. */
class UserFilesTest {

    @Test
    void userFilesAreUsedWrittenAndReadBack() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path files = run.resolve("blockedit");
        Files.createDirectories(files.resolve("scripts"));
        Files.createDirectories(files.resolve("heightmaps"));
        Files.createDirectories(files.resolve("profiles"));
        Files.createDirectories(run.resolve("config"));
        // An even x + z returns gold and an odd one diamond. At 19, -61, 3 the sum is 22, so gold
        // is expected; at 20, -61, 3 it is 23, so diamond.
        Files.writeString(files.resolve("scripts/damier.lua"),
                "if (x + z) % 2 == 0 then return \"minecraft:gold_block\" end\nreturn \"minecraft:diamond_block\"\n");
        // The mask passes only blocks that are not air and have air right above, that is, top
        // surfaces.
        Files.writeString(files.resolve("scripts/dessus.lua"), "return not isAir(x, y, z) and isAir(x, y + 1, z)\n");
        BufferedImage ramp = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        // Grey rises by 0x20 per column, with rows identical: column 0 is black, column 2 is
        // 0x404040 and column 7 is 0xE0E0E0, all fully opaque.
        for (int i = 0; i < 64; i++) ramp.setRGB(i % 8, i / 8, 0xFF000000 | 0x202020 * (i % 8));
        ImageIO.write(ramp, "png", files.resolve("heightmaps/rampe.png").toFile());
        // Three cells, gold, diamond, gold; the duplicated profile is later compared byte for byte
        // with this text.
        String route = "3 1 1 0\n0 0 minecraft:gold_block\n1 0 minecraft:diamond_block\n2 0 minecraft:gold_block\n";
        Files.writeString(files.resolve("profiles/route.profile"), route);
        Files.writeString(run.resolve("config/blockedit-client.properties"), "brush-mode=SCRIPT\nbrush-script=damier.lua\n"
                + "brush-radius=1\nmask.0=SCRIPT;false;dessus.lua\nbrush-elevation-profile=IMAGE\nbrush-heightmap=rampe.png\n"
                + "path-mode=PROFILE\npath-profile=route\npath-curve=LINE\n");
        String[] actions = SchematicsTest.cat(SchematicsTest.BUILD, "/be analyse", "tp 20.5 -60 0.5", "look 20 -61 4", "key 229");
        for (int i = 0; i < 30; i++) actions = SchematicsTest.cat(actions, "wheel 100 300 -1"); // Selection window's end
        String out = Game.play(run, List.of(), SchematicsTest.cat(actions, "click 140 272",        // analysis .csv
                "click 430 3", "click 440 21",                                                     // Views > save
                "click 11 69", "drag 320 250 321 250", "release", "tick 10",                        // script brush
                "tp 40.5 -60 0.5", "look 40 -61 4", "click 11 129", "click 250 250", "click 400 250", "key 40", // profile path
                "click 100 120",                                                                   // Duplicate
                "tp 60.5 -60 0.5", "look 60 -61 4", "click 11 89", "frame", "drag 320 200 321 200", "tick 10", "release", "tick 10",
                "click 11 349", "click 60 156", "type Porte", "click 320 200", "key 41",              // annotation
                "/be config", "click 360 37", "click 440 96", "key 76", "key 76", "key 76", "key 42", "key 42", "key 42",
                "type 50", "click 440 156", "key 76", "key 76", "key 76", "key 42", "key 42", "key 42", "type 200",
                "click 230 340", "key 41", "block 19 -61 3", "block 20 -61 3", "block 20 -62 3", "block 40 -60 1",
                "block 40 -60 2"));
        // With the top-surface mask, only the surface layer changes, so the dirt at 20, -62, 3
        // below the painted block stays.
        assertTrue(out.contains("Script · 9 blocks") && out.contains("19, -61, 3 = minecraft:gold_block")
                && out.contains("20, -61, 3 = minecraft:diamond_block") && out.contains("20, -62, 3 = minecraft:dirt"), out);
        assertTrue(out.contains("Profile route · 9 blocks") && out.contains("40, -60, 1 = minecraft:gold_block")
                && out.contains("40, -60, 2 = minecraft:diamond_block"), out);
        assertTrue(out.contains("\"rampe.png\"") && out.contains("[chat] §7[BlockEdit] Elevation · "), out);
        // Duplicate writes a copy named with the " copie" suffix and the same content.
        assertEquals(route, Files.readString(files.resolve("profiles/route copie.profile")));
        try (Stream<Path> csv = Files.list(files.resolve("analyses"))) {
            List<String> lines = Files.readAllLines(csv.findFirst().orElseThrow());
            assertEquals("Bloc;Identifiant;Nombre;Pourcentage;Stacks;Shulkers", lines.getFirst());
            // 11 stairs is the 12 cells of the 3×2×2 build minus the stone at (1, 1, 0); three
            // lines are the header, the stairs and the stone.
            assertTrue(lines.get(1).startsWith("Oak Stairs;minecraft:oak_stairs;11;") && lines.size() == 3, lines.toString());
        }
        assertTrue(Files.readString(files.resolve("annotations/solo-world.json")).contains("\"text\":\"Porte\""));
        String config = Files.readString(run.resolve("config/blockedit-client.properties"));
        // reach and the history size typed in the config window go to different files.
        // path-profile now names the copy.
        assertTrue(config.contains("reach=200") && config.contains("brush-heightmap=rampe.png")
                && config.contains("path-profile=route copie"), config);
        assertTrue(Files.readString(run.resolve("config/blockedit-solo.properties")).contains("history-size=50"));

        // Read back at the next start: the solo limits, the view, the annotation, the client settings.
        String back = Game.play(run, List.of(), "/be", "key 229", "click 430 3", "frame", "key 41", "click 11 349", "frame",
                "click 11 129", "frame");
        // history 50 at this second start shows that the solo file written by the first run was
        // read.
        assertTrue(back.contains("BlockEdit: solo (max 1000000 blocks, history 50)"), back);
        String[] frames = back.split("> frame");
        assertTrue(frames[1].contains("\"View 1\"") && frames[2].contains("1 annotation(s) here")
                && frames[3].contains("\"route copie\"") && frames[3].contains("3 × 1 · 3 blocks"), back);
    }

    @Test
    void unreadableViewsAndAnnotationsAreNotSavedOver() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path views = Files.createDirectories(run.resolve("blockedit/views")).resolve("solo-world.json");
        Path notes = Files.createDirectories(run.resolve("blockedit/annotations")).resolve("solo-world.json");
        // The second view has only a name, and the annotation below has an unlisted type, so
        // neither stored entry can be read as a full record.
        String storedViews = "[{\"name\":\"tour\",\"dimension\":\"minecraft:overworld\",\"x\":1,\"y\":2,\"z\":3,"
                + "\"yaw\":0,\"pitch\":0},{\"name\":\"cassée\"}]";
        String storedNotes = "[{\"type\":\"FUTURE\",\"dimension\":\"minecraft:overworld\",\"color\":1,\"size\":1,\"points\":[[0,0,0]]}]";
        Files.writeString(views, storedViews);
        Files.writeString(notes, storedNotes);
        String out = Game.play(run, List.of(), "tp 0.5 -60 0.5", "look 0 -61 4", "key 229",
                "click 466 3", "click 475 333", "click 415 161", "type base", "key 40", "frame",   // Views: save "base"
                "click 11 349", "click 60 156", "type Porte", "click 320 200", "frame", "key 41"); // annotation
        assertTrue(out.contains("\"base\"") && out.contains("1 annotation(s) here"), out);
        assertEquals(storedViews, Files.readString(views));
        // Both files must stay exactly as written, even though a view and an annotation were added
        // during the run.
        assertEquals(storedNotes, Files.readString(notes));
    }
}
