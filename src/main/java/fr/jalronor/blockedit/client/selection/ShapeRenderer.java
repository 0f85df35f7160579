/*
 * Draws the current selection shape each frame as translucent quads. init hooks submit into the
 * level render event. submit rebuilds the cached vertex list only when the selection's shape
 * version differs from the one last built, then shifts the cached coordinates by the selection
 * minimum minus the camera position. build walks every cell of the shape and emits a quad for each
 * side whose neighbour cell is not in the shape. The coordinates are stored relative to the
 * selection minimum, so camera movement never forces a rebuild.
 */
package fr.jalronor.blockedit.client.selection;

import fr.jalronor.blockedit.client.display.DisplayOptions;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Renders the selection's exact shape: inflated face quads for every cell's exposed faces. */
public final class ShapeRenderer {

   private static final Direction[] DIRECTIONS = Direction.values();

   /**
    * The top byte 0x50 is the alpha, so faces are drawn partly transparent.
    */
   private static final int COLOR = 0x50FFD040;
   /**
    * The cap is checked once per cell, so a cell started just under it can still add up to six
    * more faces.
    */
   private static final int MAX_FACES = 400_000;
   /**
    * Pushes each face outward so it sits slightly outside the block surface rather than on it.
    */
   private static final float EPS = 0.004f;

   /**
    * Flat x, y, z triples, relative to Selection.min(); four consecutive vertices make one quad.
    */
   private static final FloatArrayList vertices = new FloatArrayList();
   /**
    * Starts at -1 so the first submit triggers a build.
    */
   private static int builtVersion = -1;

   private ShapeRenderer() {
   }

   public static void init() {
      LevelRenderEvents.COLLECT_SUBMITS.register(ShapeRenderer::submit);
   }

   private static void submit(LevelRenderContext context) {
      LongSet shape = Selection.shape();
      if (shape == null || !DisplayOptions.showSelection) {
         return;
      }
      if (builtVersion != Selection.shapeVersion()) {
         build(shape);
      }
      if (vertices.isEmpty()) {
         return;
      }

      // Example: min (100, 64, -20) and camera (100.5, 70.2, -18.0) give an offset of (-0.5, -6.2,
      // -2.0).
      Vec3 cam = context.levelState().cameraRenderState.pos;
      BlockPos origin = Selection.min();
      float ox = (float) (origin.getX() - cam.x);
      float oy = (float) (origin.getY() - cam.y);
      float oz = (float) (origin.getZ() - cam.z);
      // The backing array can be longer than the list, so count bounds the loop rather than
      // verts.length.
      float[] verts = vertices.elements();
      int count = vertices.size();

      context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.debugQuads(),
            (pose, buffer) -> {
               for (int i = 0; i < count; i += 3) {
                  buffer.addVertex(pose, verts[i] + ox, verts[i + 1] + oy, verts[i + 2] + oz).setColor(COLOR);
               }
            });
   }

   private static void build(LongSet shape) {
      // The version is recorded before building, so a capped build is not retried until the shape
      // changes.
      builtVersion = Selection.shapeVersion();
      vertices.clear();
      BlockPos origin = Selection.min();
      int faces = 0;

      for (LongIterator it = shape.iterator(); it.hasNext() && faces < MAX_FACES; ) {
         long pos = it.nextLong();
         int x = BlockPos.getX(pos);
         int y = BlockPos.getY(pos);
         int z = BlockPos.getZ(pos);

         for (Direction d : DIRECTIONS) {
            // Sides shared by two cells of the shape are skipped, leaving only the outer surface.
            if (!shape.contains(BlockPos.asLong(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()))) {
               face(x - origin.getX(), y - origin.getY(), z - origin.getZ(), d);
               faces++;
            }
         }
      }
   }

   private static void face(int x, int y, int z, Direction d) {
      // Example: a cell at relative (2, 0, 1) spans x 1.996 to 3.004.
      float x0 = x - EPS, y0 = y - EPS, z0 = z - EPS;
      float x1 = x + 1 + EPS, y1 = y + 1 + EPS, z1 = z + 1 + EPS;
      switch (d) {
         case DOWN -> quad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
         case UP -> quad(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
         case NORTH -> quad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
         case SOUTH -> quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
         case WEST -> quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
         case EAST -> quad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
      }
   }

   private static void quad(float... v) {
      // Appends the 12 floats, four vertices, at the end of the list.
      vertices.addElements(vertices.size(), v);
   }
}
