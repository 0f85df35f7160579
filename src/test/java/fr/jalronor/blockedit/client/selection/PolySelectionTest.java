package fr.jalronor.blockedit.client.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.client.selection.PolySelection.Kind;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The rules the polygon and convex tools (C2) rest on: corners become a prism or a hull, capped in size. */
class PolySelectionTest {

    private static void shape(Kind kind, int[]... corners) {
        PolySelection.first(kind, new BlockPos(corners[0][0], corners[0][1], corners[0][2]));
        for (int i = 1; i < corners.length; i++) {
            PolySelection.add(kind, new BlockPos(corners[i][0], corners[i][1], corners[i][2]));
        }
    }

    @Test
    void polygonIsAnEvenOddPrismAndConvexIsTheHullUpToTheCap() throws Exception {
        new Minecraft(Files.createTempDirectory("blockedit-run").toFile()); // overlays of a refused shape go nowhere
        // An L-shaped polygon: the notch stays out (even-odd), the prism spans the corners' heights.
        shape(Kind.POLYGON, new int[] {0, 0, 0}, new int[] {4, 0, 0}, new int[] {4, 0, 1}, new int[] {1, 0, 1},
                new int[] {1, 2, 4}, new int[] {0, 0, 4});
        assertTrue(Selection.contains(0, 2, 3) && Selection.contains(4, 1, 1) && Selection.contains(3, 0, 0));
        assertFalse(Selection.contains(3, 0, 3) || Selection.contains(2, 1, 2) || Selection.contains(0, 3, 0));
        assertEquals(3 * 16, Selection.shape().size());
        // A tetrahedron: its corners and inside are in, the far side of the slanted face is out.
        shape(Kind.CONVEX, new int[] {0, 0, 0}, new int[] {6, 0, 0}, new int[] {0, 6, 0}, new int[] {0, 0, 6});
        assertEquals(4, PolySelection.corners().size());
        assertTrue(Selection.contains(6, 0, 0) && Selection.contains(0, 0, 6) && Selection.contains(1, 1, 1)
                && Selection.contains(2, 2, 2));
        assertFalse(Selection.contains(3, 3, 3) || Selection.contains(4, 2, 1));
        // A corner that would make the shape larger than 2,000,000 blocks is refused; the shape stays.
        shape(Kind.POLYGON, new int[] {0, 0, 0}, new int[] {3000, 0, 0});
        PolySelection.add(Kind.POLYGON, new BlockPos(0, 0, 3000));
        assertEquals(2, PolySelection.corners().size());
        assertEquals(3001, Selection.shape().size());
    }
}
