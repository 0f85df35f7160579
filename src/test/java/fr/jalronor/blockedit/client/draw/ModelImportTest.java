/*
 * Writes one model file per format into a temporary run folder, has the game import each one
 * through Game.play, and pastes some of them. It then checks the reported sizes, the block counts,
 * the colours of the pasted blocks and the error messages. box supplies the triangle corners that
 * the OBJ, STL and glTF writers all share. gltf builds the JSON used by both the .gltf and the
 * .glb file. The config file is written before Game.play, so the run starts with
 * obj-source=COLORS.
 */
package fr.jalronor.blockedit.client.draw;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** E3: /be obj|model on .obj + .mtl, binary and ASCII .stl, .gltf with a WebP texture, .glb with vertex colours. */
class ModelImportTest {
    /** 16×16 green (30, 160, 40), lossy, made with cwebp -q 90. */
    static final String GREEN_WEBP = "UklGRj4AAABXRUJQVlA4IDIAAADQAQCdASoQABAAAMASJaACdLoB+AADsAD+7/3D/27P67P67P+7b/+Rx/I4/kcf/KBAAA==";

    @Test
    void modelsOfEachFormatBecomeBlocksInTheirColours() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path dir = Files.createDirectories(run.resolve("blockedit/models"));
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/blockedit-client.properties"), "obj-source=COLORS\n");
        // A lapis box under a gold box, each with its .mtl colour (a UTF-8 file name).
        StringBuilder obj = new StringBuilder("mtllib matériaux.mtl\n");
        // Each box gives 36 corners, 72 vertices in all, so the OBJ face indices written below run
        // from 1 to 72.
        float[][] low = box(0, 0, 0, 2, 1, 2), high = box(0, 1, 0, 2, 2, 2);
        for (float[] v : low) obj.append("v ").append(v[0]).append(' ').append(v[1]).append(' ').append(v[2]).append('\n');
        for (float[] v : high) obj.append("v ").append(v[0]).append(' ').append(v[1]).append(' ').append(v[2]).append('\n');
        // Face i uses vertices 3i+1 to 3i+3, since OBJ indices start at 1. usemtl lapis comes
        // before face 0 and usemtl or before face 12, so the 12 faces of the low box take lapis
        // and the 12 faces of the high box take or.
        for (int i = 0; i < 24; i++) obj.append(i == 0 ? "usemtl lapis\n" : i == 12 ? "usemtl or\n" : "")
                .append("f ").append(3 * i + 1).append(' ').append(3 * i + 2).append(' ').append(3 * i + 3).append('\n');
        Files.writeString(dir.resolve("two.obj"), obj);
        Files.writeString(dir.resolve("matériaux.mtl"), "newmtl lapis\nKd 0.29 0.5 1\nnewmtl or\nKd 0.98 0.933 0.302\n");
        // The same 1×2×1 box as binary and as ASCII STL.
        float[][] tall = box(0, 0, 0, 1, 2, 1);
        // Binary STL layout: an 80-byte header left zero, a little-endian triangle count, then 50
        // bytes per triangle (12 floats for the normal and three corners, plus a 2-byte
        // attribute), so 84 + 12 × 50 = 684 bytes.
        ByteBuffer stl = ByteBuffer.allocate(84 + 12 * 50).order(ByteOrder.LITTLE_ENDIAN).position(80).putInt(12);
        StringBuilder ascii = new StringBuilder("solid box\n");
        for (int t = 0; t < 12; t++) {
            stl.putFloat(0).putFloat(0).putFloat(0);
            ascii.append("facet normal 0 0 0\nouter loop\n");
            for (float[] v : List.of(tall[3 * t], tall[3 * t + 1], tall[3 * t + 2])) {
                stl.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
                ascii.append("vertex ").append(v[0]).append(' ').append(v[1]).append(' ').append(v[2]).append('\n');
            }
            stl.putShort((short) 0);
            ascii.append("endloop\nendfacet\n");
        }
        Files.write(dir.resolve("bin.stl"), stl.array());
        Files.writeString(dir.resolve("ascii.stl"), ascii.append("endsolid box\n"));
        // A 2×1×2 box: .gltf with an EXT_texture_webp texture (buffer as a data URI), .glb with yellow COLOR_0.
        float[][] flat = box(0, 0, 0, 2, 1, 2);
        // Each buffer holds the 36 positions first (36 × 12 = 432 bytes), then one attribute. That
        // is two UV floats per corner (288 bytes) or four colour floats per corner (576 bytes),
        // matching the attributeLength values passed to gltf.
        ByteBuffer tex = ByteBuffer.allocate(36 * 20).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer col = ByteBuffer.allocate(36 * 28).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] v : flat) tex.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
        for (float[] v : flat) col.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
        // Every UV is the texture centre, so the whole mesh samples one point of the green image.
        for (int i = 0; i < 36; i++) tex.putFloat(0.5f).putFloat(0.5f);
        for (int i = 0; i < 36; i++) col.putFloat(0.955f).putFloat(0.855f).putFloat(0.074f).putFloat(1);
        Files.write(dir.resolve("green.webp"), Base64.getDecoder().decode(GREEN_WEBP));
        // The vertex buffer is embedded in the JSON as a base64 data URI, but the image is named
        // by a relative path, so green.webp must sit beside tex.gltf.
        Files.writeString(dir.resolve("tex.gltf"), gltf("\"uri\": \"data:application/octet-stream;base64,"
                + Base64.getEncoder().encodeToString(tex.array()) + "\",", "TEXCOORD_0", "VEC2", 288,
                "{\"pbrMetallicRoughness\": {\"baseColorTexture\": {\"index\": 0}}}], \"extensionsUsed\": [\"EXT_texture_webp\"],"
                + " \"textures\": [{\"extensions\": {\"EXT_texture_webp\": {\"source\": 0}}}], \"images\": [{\"uri\": \"green.webp\"}]"));
        // With no uri, buffer 0 is the GLB binary chunk; the materials argument "{}]" closes the
        // array after one empty material.
        byte[] json = gltf("", "COLOR_0", "VEC4", 576, "{}]").getBytes(StandardCharsets.UTF_8);
        // GLB chunks are 4-byte aligned, so the JSON length is rounded up: 1001 becomes 1004, and
        // 1004 stays 1004.
        int jsonLength = (json.length + 3) & ~3;
        // The 28 bytes are the 12-byte file header (magic, version 2, total length) plus the
        // 8-byte headers of the JSON and binary chunks.
        ByteBuffer glb = ByteBuffer.allocate(28 + jsonLength + col.capacity()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x46546C67).putInt(2).putInt(28 + jsonLength + col.capacity()).putInt(jsonLength).putInt(0x4E4F534A).put(json);
        while (glb.position() < 20 + jsonLength) glb.put((byte) ' ');
        Files.write(dir.resolve("col.glb"), glb.putInt(col.capacity()).putInt(0x004E4942).put(col.array()).array());
        // All three vertices lie at y 0, which is what the expected "Flat model" failure rests on.
        Files.writeString(dir.resolve("plat.obj"), "v 0 0 0\nv 1 0 0\nv 0 0 1\nf 1 2 3\n");
        Files.writeString(dir.resolve("notes.txt"), "not a model");

        String out = Game.play(run, List.of(),
                "/be obj 4 two.obj", "tick 30", "tp 0 -60 -2", "look 0 -61 0", "/be paste", "key 40",
                "/be obj 4 bin.stl", "tick 10", "/be model 4 ascii.stl", "tick 10",
                "/be obj 4 tex.gltf", "tick 10", "tp 30 -60 -2", "look 30 -61 0", "/be paste", "key 40",
                "/be model 4 col.glb", "tick 10", "tp 50 -60 -2", "look 50 -61 0", "/be paste", "key 40",
                "/be obj 4 plat.obj", "tick 10", "/be obj 4 missing.obj", "/be obj 4 notes.txt", "tick 10",
                "block -2 -60 -3", "block -2 -57 -3", "block 30 -60 -1", "block 50 -60 -1");
        assertTrue(out.contains("3D model: §ftwo.obj §7(4×4×4, 60 blocks") && out.contains("-2, -60, -3 = minecraft:lapis_block")
                && out.contains("-2, -57, -3 = minecraft:gold_block"), out);
        assertTrue(out.contains("3D model: §fbin.stl §7(2×4×2, 16 blocks") && out.contains("3D model: §fascii.stl §7(2×4×2, 16 blocks"), out);
        assertTrue(out.contains("3D model: §ftex.gltf §7(8×4×8, 184 blocks") && out.contains("30, -60, -1 = minecraft:emerald_block"), out);
        assertTrue(out.contains("3D model: §fcol.glb §7(8×4×8, 184 blocks") && out.contains("50, -60, -1 = minecraft:gold_block"), out);
        assertTrue(out.contains("3D model import failed: Flat model") && out.contains("File not found: missing.obj")
                && out.contains("3D model import failed: No faces"), out);
    }

    /** The 12 outward triangles of a box, as 36 corners. */
    static float[][] box(float x0, float y0, float z0, float x1, float y1, float z1) {
        // The bits of each corner index pick its coordinates: bit 4 chooses x1 over x0, bit 2
        // chooses y1, and bit 1 chooses z1. Each run of three entries is one triangle, two per
        // face.
        int[] f = {0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1, 2, 3, 7, 2, 7, 6, 0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3};
        float[][] c = new float[36][];
        for (int i = 0; i < 36; i++) {
            // For example, f[i] = 5 (binary 101) gives (x1, y0, z1), and f[i] = 7 gives (x1, y1,
            // z1).
            c[i] = new float[] {(f[i] & 4) == 0 ? x0 : x1, (f[i] & 2) == 0 ? y0 : y1, (f[i] & 1) == 0 ? z0 : z1};
        }
        return c;
    }

    /** One mesh of 36 corners: positions then one attribute in buffer 0, material 0. */
    private static String gltf(String uri, String attribute, String type, int attributeLength, String materials) {
        // Accessor 0 reads 36 VEC3 floats (componentType 5126 is FLOAT in glTF) from the first 432
        // bytes; accessor 1 reads the attribute from the rest. The buffer byteLength is the sum of
        // the two. The materials text is inserted as is, so it must close the materials array
        // itself, optionally followed by more top-level keys, before the last brace closes the
        // root.
        return "{\"asset\": {\"version\": \"2.0\"}, \"scene\": 0, \"scenes\": [{\"nodes\": [0]}], \"nodes\": [{\"mesh\": 0}],"
                + " \"buffers\": [{" + uri + " \"byteLength\": " + (432 + attributeLength) + "}],"
                + " \"bufferViews\": [{\"buffer\": 0, \"byteLength\": 432}, {\"buffer\": 0, \"byteOffset\": 432, \"byteLength\": "
                + attributeLength + "}], \"accessors\": [{\"bufferView\": 0, \"componentType\": 5126, \"count\": 36, \"type\": \"VEC3\"},"
                + " {\"bufferView\": 1, \"componentType\": 5126, \"count\": 36, \"type\": \"" + type + "\"}],"
                + " \"meshes\": [{\"primitives\": [{\"attributes\": {\"POSITION\": 0, \"" + attribute + "\": 1}, \"material\": 0}]}],"
                + " \"materials\": [" + materials + "}";
    }
}
