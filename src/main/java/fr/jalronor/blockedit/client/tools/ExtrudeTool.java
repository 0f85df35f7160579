package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.ops.Operations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Extrudes the targeted face: left pulls back, right pushes forward. */
public final class ExtrudeTool implements BuilderTool {
	/** Maximum number of blocks in one extruded face. */
	private static final int LIMIT = 4096;
	private static final int PREVIEW = 0x6040FF80;

	/**
	 * The cache is keyed on the hit block and face. A null cachedPos forces a rescan on the next
	 * face() call.
	 */
	private BlockPos cachedPos;
	private Direction cachedFace;
	private List<BlockPos> cachedFaceBlocks = List.of();

	@Override
	public String id() {
		return "extrude";
	}

	@Override
	public Component name() {
		return Lang.lit("Extrude");
	}

	@Override
	public ItemStack icon() {
		return new ItemStack(Items.STICKY_PISTON);
	}

	@Override
	public boolean onLeftClick() {
		var blocks = face();
		if (!blocks.isEmpty()) {
			HistoryLog.label("Extruder (retrait)");
			// Pulling back clears the surface to air; the blocks behind are not shifted.
			Operations.setAll(blocks, Blocks.AIR.defaultBlockState());
		}
		cachedPos = null; // the shape changed: recompute
		return true;
	}

	@Override
	public boolean onRightClick() {
		var blocks = face();
		if (blocks.isEmpty()) {
			return true;
		}
		var level = Minecraft.getInstance().level;
		Map<BlockPos, BlockState> out = new LinkedHashMap<>();
		for (var pos : blocks) {
			// the surface slides one block further, keeping its material
			out.put(pos.relative(cachedFace), level.getBlockState(pos));
		}
		HistoryLog.label("Extruder");
		Operations.setStates(out);
		cachedPos = null;
		return true;
	}

	@Override
	public void tick() {
		face(); // keeps the cache up to date before a click
	}

	/** Cached so ticks and renders do not rescan the face each frame. */
	private List<BlockPos> face() {
		var hit = ToolSlot.targetHit();
		if (hit == null) {
			cachedPos = null;
			cachedFaceBlocks = List.of();
			return cachedFaceBlocks;
		}
		if (hit.getBlockPos().equals(cachedPos) && hit.getDirection() == cachedFace) {
			return cachedFaceBlocks;
		}
		cachedPos = hit.getBlockPos();
		cachedFace = hit.getDirection();
		cachedFaceBlocks = compute(cachedPos, cachedFace);
		return cachedFaceBlocks;
	}

	/** The connected same-state surface whose blocks have a free space in front of the face. */
	private static List<BlockPos> compute(BlockPos start, Direction face) {
		var level = Minecraft.getInstance().level;
		var state = level.getBlockState(start);
		List<BlockPos> result = new ArrayList<>();
		// Only faces that can be pushed forward.
		if (state.isAir() || !level.getBlockState(start.relative(face)).canBeReplaced()) {
			return result;
		}
		var around = Direction.values();
		Set<BlockPos> seen = new HashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		queue.add(start);
		seen.add(start);
		// Breadth-first flood fill capped at LIMIT, so a large surface can come back partial.
		while (!queue.isEmpty() && result.size() < LIMIT) {
			var pos = queue.poll();
			result.add(pos);
			for (var direction : around) {
				// Skips both directions along the face normal.
				if (direction.getAxis() == face.getAxis()) {
					continue; // only the surface, not the volume behind
				}
				var next = pos.relative(direction);
				// seen is marked before the other tests, so each position is checked once.
				// Unloaded positions stop the fill. The != requires the exact same state,
				// properties included.
				if (!seen.add(next) || !level.isLoaded(next) || level.getBlockState(next) != state) {
					continue;
				}
				// A block whose face is covered is not part of the surface.
				if (level.getBlockState(next.relative(face)).canBeReplaced()) {
					queue.add(next);
				}
			}
		}
		return result;
	}

	@Override
	public void render() {
		if (cachedPos == null || cachedFaceBlocks.isEmpty()) {
			return;
		}
		// The preview draws at most 1024 slabs, although clicks act on up to LIMIT blocks.
		int max = Math.min(cachedFaceBlocks.size(), 1024);
		for (int i = 0; i < max; i++) {
			Gizmos.cuboid(faceSlab(cachedFaceBlocks.get(i), cachedFace), GizmoStyle.fill(PREVIEW));
		}
	}

	/** A thin slab against the given face. */
	private static AABB faceSlab(BlockPos pos, Direction face) {
		var box = new AABB(pos);
		// A 0.02-block slab laid just outside the face, so the preview sits on the surface rather
		// than inside the block.
		double e = 0.02;
		return switch (face) {
			case UP -> new AABB(box.minX, box.maxY, box.minZ, box.maxX, box.maxY + e, box.maxZ);
			case DOWN -> new AABB(box.minX, box.minY - e, box.minZ, box.maxX, box.minY, box.maxZ);
			case NORTH -> new AABB(box.minX, box.minY, box.minZ - e, box.maxX, box.maxY, box.minZ);
			case SOUTH -> new AABB(box.minX, box.minY, box.maxZ, box.maxX, box.maxY, box.maxZ + e);
			case WEST -> new AABB(box.minX - e, box.minY, box.minZ, box.minX, box.maxY, box.maxZ);
			case EAST -> new AABB(box.maxX, box.minY, box.minZ, box.maxX + e, box.maxY, box.maxZ);
		};
	}
}
