/*
 * Writes the block states of the current selection, or of any Stamp, to the schematics folder as a
 * Sponge .schem, a vanilla structure .nbt or a .csv, building the NBT tags directly. export
 * captures the selection into a Stamp, and exportStamp resolves the file name, asks for overwrite
 * confirmation and dispatches on Format to schem, structure or csv. The static name and format
 * fields hold the current choices, while pendingOverwrite and pendingSince carry the two-step
 * overwrite confirmation from one call to the next. importToClipboard goes the other way, loading
 * through Schematics and handing the states to the clipboard.
 */
package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Export de la sélection (ou d'un Stamp) en .schem (Sponge v3, gzip),
 * .nbt (structure vanilla, gzip) ou .csv dans blockedit/schematics/.
 *
 * Les tags sont construits à la main.
 */
public final class SchematicExport {
	/** Plafond d'export : 16 millions de cellules. */
	private static final long VOLUME_MAX = 16_000_000L;
	/**
	 * Window in milliseconds in which a repeated export of the same existing file goes ahead.
	 */
	private static final long CONFIRM_MS = 4000;

	/** Nom du prochain fichier d'export. */
	public static String name = "selection";
	/** Format d'export courant. */
	public static Format format = Format.SCHEM;

	/**
	 * File awaiting a second export request, and the time that request was first refused.
	 */
	private static @Nullable Path pendingOverwrite;
	private static long pendingSince;

	private SchematicExport() {
	}

	/** Assainit une saisie pour en faire un nom de fichier sûr. */
	public static String safeName(String raw) {
		// Everything except letters, digits, space, dot, underscore and hyphen becomes an
		// underscore, and leading dots are stripped. For example, "../a b" becomes ".._a b" and
		// then "_a b"; empty input or all dots falls back to "selection".
		String s = raw.trim().replaceAll("[^\\p{L}\\p{N} ._-]", "_");
		while (s.startsWith(".")) s = s.substring(1);
		return s.isEmpty() ? "selection" : s;
	}

	/** Formats d'export. */
	public enum Format {
		SCHEM(".schem"), NBT(".nbt"), CSV(".csv");

		public final String extension;

		Format(String extension) {
			this.extension = extension;
		}
	}

	/** Confirmation d'écrasement (redemander dans les 4 s pour forcer). */
	static boolean confirmOverwrite(Path file) {
		long now = System.currentTimeMillis();
		// A missing file goes straight through. For an existing file, the first request, a request
		// for a different file, or one made 4000 ms or more later is recorded and refused; a
		// repeat for the same file within the window proceeds.
		if (Files.exists(file) && (!file.equals(pendingOverwrite) || now - pendingSince >= CONFIRM_MS)) {
			pendingOverwrite = file;
			pendingSince = now;
			ToolSlot.overlay("§e" + file.getFileName() + " existe déjà : recommencer pour l'écraser");
			return false;
		}
		// Clearing the pending file makes a later export to it ask again.
		pendingOverwrite = null;
		return true;
	}

	/** Capture la sélection en Stamp (positions chargées et dans la sélection uniquement). */
	static @Nullable Stamp captureSelection() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !Selection.isComplete()) {
			ToolSlot.overlay("§cSélection incomplète (pos1 et pos2 requis).");
			return null;
		}

		Vec3i s = Selection.size();
		// The product is computed as a long so three int sides cannot overflow before the check,
		// e.g. 300×300×300 = 27 000 000 is rejected.
		long volume = (long) s.getX() * s.getY() * s.getZ();
		if (volume > VOLUME_MAX) {
			ToolSlot.overlay("§cSélection trop grande pour l'export.");
			return null;
		}

		BlockPos min = Selection.min();
		// The volume is at most 16 000 000 here, so the int cast keeps its value.
		BlockState[] states = new BlockState[(int) volume];
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int x = 0; x < s.getX(); x++) {
			for (int y = 0; y < s.getY(); y++) {
				for (int z = 0; z < s.getZ(); z++) {
					p.setWithOffset(min, x, y, z);
					// Positions outside the selection shape or in unloaded chunks stay null; schem
					// writes them as air, while structure and csv skip them.
					if (Selection.contains(p) && mc.level.isLoaded(p)) {
						states[Stamp.index(s, x, y, z)] = mc.level.getBlockState(p);
					}
				}
			}
		}

		return new Stamp("selection", s, states);
	}

	/** Capture la sélection et l'écrit en fichier sous le nom courant. */
	public static boolean export(Format format) {
		Stamp stamp = captureSelection();
		return stamp != null && exportStamp(stamp, name, format);
	}

	/**
	 * Écrit un Stamp en fichier nommé ; rafraîchit la liste des schémas.
	 */
	public static boolean exportStamp(Stamp stamp, String fileName, Format format) {
		Path file = Schematics.folder().resolve(safeName(fileName) + format.extension);
		// The first request on an existing file only shows a warning and returns false.
		if (!confirmOverwrite(file)) return false;

		try {
			Files.createDirectories(file.getParent());
			switch (format) {
				case SCHEM -> NbtIo.writeCompressed(schem(stamp, null), file);
				case NBT -> NbtIo.writeCompressed(structure(stamp), file);
				case CSV -> Files.writeString(file, csv(stamp));
			}
		} catch (IOException e) {
			ToolSlot.overlay("§cExport impossible : " + e.getMessage());
			return false;
		}

		// A forced listing makes the new file appear in the schematics list at once.
		Schematics.list(true);
		Vec3i s = stamp.size();
		ToolSlot.overlay("§aExporté : §f" + file.getFileName() + " §7(" + s.getX() + "×" + s.getY() + "×" + s.getZ() + ")");
		return true;
	}

	private static int dataVersion() {
		return SharedConstants.getCurrentVersion().dataVersion().version();
	}

	/** Sponge v3 : {"Schematic":{Version, DataVersion, W/H/L, Offset, Blocks:{Palette, Data}}}. */
	static CompoundTag schem(Stamp stamp, @Nullable CompoundTag metadata) {
		Vec3i s = stamp.size();
		// The insertion-ordered map gives IDs 0, 1, 2… in order of first appearance; keys are
		// serialized state strings.
		Object2IntLinkedOpenHashMap<String> palette = new Object2IntLinkedOpenHashMap<>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		BlockState air = Blocks.AIR.defaultBlockState();

		// y outermost, then z, then x, giving index x + z*W + y*W*L, which Schematics.schem
		// decodes the same way.
		for (int y = 0; y < s.getY(); y++) {
			for (int z = 0; z < s.getZ(); z++) {
				for (int x = 0; x < s.getX(); x++) {
					BlockState st = stamp.get(x, y, z); // case vide écrite comme de l'air
					// Empty cells are written as air, so the data holds exactly W*H*L entries.
					int id = palette.computeIfAbsent(BlockStateParser.serialize(st == null ? air : st), k -> palette.size());
					// Seven bits per byte, with the high bit set on every byte except the last.
					// For example, 300 is written as 0xAC then 0x02: the low bits 0x2C with 0x80
					// added, then 300 >>> 7 = 2.
					while ((id & ~0x7F) != 0) { // varint des IDs de palette
						data.write((id & 0x7F) | 0x80);
						id >>>= 7;
					}
					data.write(id);
				}
			}
		}

		CompoundTag paletteTag = new CompoundTag();
		palette.forEach((k, v) -> paletteTag.putInt(k, v));

		CompoundTag blocks = new CompoundTag();
		blocks.put("Palette", paletteTag);
		blocks.putByteArray("Data", data.toByteArray());

		CompoundTag schem = new CompoundTag();
		schem.putInt("Version", 3);
		schem.putInt("DataVersion", dataVersion());
		// Sides are stored as shorts; the reader masks them with 0xFFFF to treat them as unsigned.
		schem.putShort("Width", (short) s.getX());
		schem.putShort("Height", (short) s.getY());
		schem.putShort("Length", (short) s.getZ());
		schem.put("Offset", new IntArrayTag(new int[]{0, 0, 0}));
		if (metadata != null) schem.put("Metadata", metadata);
		schem.put("Blocks", blocks);

		CompoundTag root = new CompoundTag();
		root.put("Schematic", schem);
		return root;
	}

	/** Structure vanilla : {DataVersion, size, palette:[...], blocks:[{pos,state}], entities}. */
	private static CompoundTag structure(Stamp stamp) {
		Vec3i s = stamp.size();
		// Keyed by BlockState, with indices assigned in order of first appearance.
		Object2IntLinkedOpenHashMap<BlockState> palette = new Object2IntLinkedOpenHashMap<>();
		ListTag blocks = new ListTag();

		for (int x = 0; x < s.getX(); x++) {
			for (int y = 0; y < s.getY(); y++) {
				for (int z = 0; z < s.getZ(); z++) {
					BlockState st = stamp.get(x, y, z);
					// Empty cells get no entry, so they are absent from the structure rather than
					// air.
					if (st == null) continue;

					CompoundTag b = new CompoundTag();
					b.put("pos", ints(x, y, z));
					b.putInt("state", palette.computeIfAbsent(st, k -> palette.size()));
					blocks.add(b);
				}
			}
		}

		ListTag paletteTag = new ListTag();
		// The key order equals the index order, so each state's position in the list matches its
		// "state" value.
		palette.keySet().forEach(state -> paletteTag.add(NbtUtils.writeBlockState(state)));

		CompoundTag root = new CompoundTag();
		root.putInt("DataVersion", dataVersion());
		root.put("size", ints(s.getX(), s.getY(), s.getZ()));
		root.put("palette", paletteTag);
		root.put("blocks", blocks);
		root.put("entities", new ListTag());
		return root;
	}

	private static ListTag ints(int x, int y, int z) {
		ListTag list = new ListTag();
		list.add(IntTag.valueOf(x));
		list.add(IntTag.valueOf(y));
		list.add(IntTag.valueOf(z));
		return list;
	}

	/** CSV lisible : une ligne x,y,z,bloc par cellule non vide. */
	private static String csv(Stamp stamp) {
		Vec3i s = stamp.size();
		StringBuilder sb = new StringBuilder("x,y,z,bloc\n");
		for (int y = 0; y < s.getY(); y++) {
			for (int z = 0; z < s.getZ(); z++) {
				for (int x = 0; x < s.getX(); x++) {
					BlockState st = stamp.get(x, y, z);
					if (st != null) {
						// The state string is quoted because serialized states contain commas
						// between properties.
						sb.append(x).append(',').append(y).append(',').append(z)
								.append(",\"").append(BlockStateParser.serialize(st)).append("\"\n");
					}
				}
			}
		}
		return sb.toString();
	}

	/** Charge un .schem/.nbt dans le presse-papiers. */
	public static boolean importToClipboard(String file) {
		// Null means the file is missing, unreadable or invalid; names prefixed "blueprint:" read
		// from the blueprints folder.
		Stamp stamp = Schematics.load(file);
		if (stamp == null) {
			ToolSlot.overlay("§cFichier illisible : " + file);
			return false;
		}

		// The clipboard receives the loaded size and cell array.
		Clipboard.set(stamp.size(), stamp.states());
		Vec3i s = stamp.size();
		ToolSlot.overlay("§aImporté : §f" + stamp.name() + " §7(" + s.getX() + "×" + s.getY() + "×" + s.getZ() + ")");
		return true;
	}
}
