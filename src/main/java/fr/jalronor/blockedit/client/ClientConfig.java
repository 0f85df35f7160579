/*
 * Persists client settings in a properties file in the Fabric config directory. load reads each
 * key into static fields or module loaders, substituting a default for any missing key, and save
 * writes the same keys back from current values. Numeric settings are clamped on load, and enum
 * settings are stored by constant name. Several modules read and write their own keys given the
 * shared Properties object. On a first run without the file, only the editor palette is
 * initialized, with empty properties.
 */
package fr.jalronor.blockedit.client;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.capability.CapabilityState;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.context.ContextSettings;
import fr.jalronor.blockedit.client.context.GradientSelection;
import fr.jalronor.blockedit.client.display.DisplayOptions;
import fr.jalronor.blockedit.client.draw.ImageImport;
import fr.jalronor.blockedit.client.draw.ObjImport;
import fr.jalronor.blockedit.client.editor.EditorBlocks;
import fr.jalronor.blockedit.client.editor.EditorCamera;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.editor.EditorSettings;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.editor.EditorWindows;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ghost.GpuGhosts;
import fr.jalronor.blockedit.client.ops.EditorOperations;
import fr.jalronor.blockedit.client.selection.SelectionOps;
import fr.jalronor.blockedit.client.selection.WorldEditLink;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.world.WorldRules;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Réglages clients conservés entre les sessions (fichier .properties dans le dossier de
 * config). Chaque module charge et enregistre ses propres valeurs via cette classe.
 */
public final class ClientConfig {

	/**
	 * Resolved once when the class initializes; load and save use the same path.
	 */
	private static final Path FILE =
			FabricLoader.getInstance().getConfigDir().resolve("blockedit-client.properties");

	private ClientConfig() {
	}

	public static void load() {
		// When the file is absent, every other setting keeps its in-code default.
		if (!Files.exists(FILE)) {
			// Première exécution : valeurs par défaut de la palette de l'éditeur.
			EditorPalette.load(new Properties());
			return;
		}
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(FILE)) {
			p.load(r);
			// setReach clamps to 8–1024, so a stored 5000 becomes 1024; a missing key reuses the
			// current reach.
			CapabilityState.setReach(Integer.parseInt(p.getProperty("reach", "" + CapabilityState.reach())));
			GhostSet.setMaxBlocks(Integer.parseInt(p.getProperty("ghost-max-blocks", "" + GhostSet.maxBlocks())));
			GhostSet.setEnabled(Boolean.parseBoolean(p.getProperty("ghost-enabled", "true")));
			GpuGhosts.setEnabled(Boolean.parseBoolean(p.getProperty("ghost-gpu-v2", "true")));
			Capabilities.setTypeReplace(Boolean.parseBoolean(p.getProperty("type-replace", "false")));
			ContextSettings.nightVision = Boolean.parseBoolean(p.getProperty("night-vision", "false"));
			// A stored 0 becomes 1 and a stored 15 becomes 10.
			ContextSettings.flySpeed = Math.clamp(Integer.parseInt(p.getProperty("fly-speed", "1")), 1, 10);
			ContextSettings.noInertia = Boolean.parseBoolean(p.getProperty("fly-no-inertia", "false"));
			ContextSettings.cameraFly = Boolean.parseBoolean(p.getProperty("fly-camera", "false"));
			// The picker components default to their current values, so a missing key leaves them
			// unchanged.
			ContextSettings.pickerHue = Float.parseFloat(p.getProperty("picker-hue", "" + ContextSettings.pickerHue));
			ContextSettings.pickerSat = Float.parseFloat(p.getProperty("picker-saturation", "" + ContextSettings.pickerSat));
			ContextSettings.pickerVal = Float.parseFloat(p.getProperty("picker-value", "" + ContextSettings.pickerVal));
			EditorWindows.load(p);
			// valueOf is case-sensitive; an unknown tool name throws and stops loading at this
			// point.
			EditorTools.tool = EditorTools.Tool.valueOf(p.getProperty("editor-tool", "BOX"));
			EditorTools.brushRadius = Math.clamp(Integer.parseInt(p.getProperty("editor-brush-radius", "2")), 0, 16);
			// When editor-wand-match is absent, the boolean editor-wand-any key chooses the
			// default: true maps to NON_AIR, false or missing to SAME.
			EditorTools.wandMatch = EditorTools.WandMatch.valueOf(
					p.getProperty("editor-wand-match",
							Boolean.parseBoolean(p.getProperty("editor-wand-any", "false")) ? "NON_AIR" : "SAME"));
			EditorTools.wandDiagonal = Boolean.parseBoolean(p.getProperty("editor-wand-diagonal", "false"));
			// The raw value is passed, which is null when the key is absent.
			EditorBlocks.load(p.getProperty("editor-active-block"));
			EditorPalette.load(p);
			EditorSettings.load(p);
			WorldEditLink.enabled = Boolean.parseBoolean(p.getProperty("worldedit-sync", "true"));
			SelectionOps.amount = Math.clamp(Integer.parseInt(p.getProperty("selection-amount", "1")), 1, 32);
			EditorCamera.pivotMode = EditorCamera.Pivot.valueOf(p.getProperty("editor-orbit-pivot", "CURSOR"));
			WorldRules.invulnerable = Boolean.parseBoolean(p.getProperty("world-invulnerable", "false"));
			WorldRules.noHunger = Boolean.parseBoolean(p.getProperty("world-no-hunger", "false"));
			WorldRules.noTrample = Boolean.parseBoolean(p.getProperty("world-no-trample", "false"));
			DisplayOptions.load(p);
			ObjImport.load(p);
			ImageImport.load(p);
			try {
				// Unlike the other enum keys, an unknown unit name falls back to BLOCKS instead of
				// aborting the rest of the load.
				EditorOperations.analysisUnit = EditorOperations.Unit.valueOf(p.getProperty("analysis-unit", "BLOCKS"));
			} catch (IllegalArgumentException unknownUnit) {
				EditorOperations.analysisUnit = EditorOperations.Unit.BLOCKS;
			}
			ToolSlot.undoKeyMigrated = Boolean.parseBoolean(p.getProperty("undo-key-migrated", "false"));
			// Missing gradient endpoints are passed as null; the step count defaults to 9.
			GradientSelection.load(p.getProperty("gradient-from"), p.getProperty("gradient-to"),
					Integer.parseInt(p.getProperty("gradient-steps", "9")));
		} catch (IOException | IllegalArgumentException e) {
			// Also catches NumberFormatException and unknown enum names, since both extend
			// IllegalArgumentException. Settings applied before the failing key remain, and later
			// ones keep their current values.
			BlockEdit.LOGGER.warn("Config client illisible : {}", e.getMessage());
		}
	}

	/**
	 * Builds a fresh Properties from current values, so any key not written here or by the module
	 * savers, such as editor-wand-any, is dropped from the file on each save.
	 */
	public static void save() {
		Properties p = new Properties();
		p.setProperty("reach", "" + CapabilityState.reach());
		p.setProperty("ghost-max-blocks", "" + GhostSet.maxBlocks());
		p.setProperty("ghost-enabled", "" + GhostSet.enabled());
		p.setProperty("ghost-gpu-v2", "" + GpuGhosts.enabled());
		p.setProperty("type-replace", "" + Capabilities.typeReplace());
		p.setProperty("night-vision", "" + ContextSettings.nightVision);
		p.setProperty("fly-speed", "" + ContextSettings.flySpeed);
		p.setProperty("fly-no-inertia", "" + ContextSettings.noInertia);
		p.setProperty("fly-camera", "" + ContextSettings.cameraFly);
		p.setProperty("picker-hue", "" + ContextSettings.pickerHue);
		p.setProperty("picker-saturation", "" + ContextSettings.pickerSat);
		p.setProperty("picker-value", "" + ContextSettings.pickerVal);
		// The gradient endpoints are written only when set, so a later load receives null for
		// them.
		if (GradientSelection.fromId() != null) p.setProperty("gradient-from", GradientSelection.fromId());
		if (GradientSelection.toId() != null) p.setProperty("gradient-to", GradientSelection.toId());
		p.setProperty("gradient-steps", "" + GradientSelection.steps());
		EditorWindows.save(p);
		p.setProperty("editor-tool", EditorTools.tool.name());
		p.setProperty("editor-brush-radius", "" + EditorTools.brushRadius);
		p.setProperty("editor-wand-match", EditorTools.wandMatch.name());
		p.setProperty("editor-wand-diagonal", "" + EditorTools.wandDiagonal);
		p.setProperty("editor-active-block", EditorBlocks.save());
		EditorPalette.save(p);
		EditorSettings.save(p);
		p.setProperty("worldedit-sync", "" + WorldEditLink.enabled);
		p.setProperty("selection-amount", "" + SelectionOps.amount);
		p.setProperty("editor-orbit-pivot", EditorCamera.pivotMode.name());
		p.setProperty("world-invulnerable", "" + WorldRules.invulnerable);
		p.setProperty("world-no-hunger", "" + WorldRules.noHunger);
		p.setProperty("world-no-trample", "" + WorldRules.noTrample);
		DisplayOptions.save(p);
		ObjImport.save(p);
		ImageImport.save(p);
		p.setProperty("analysis-unit", EditorOperations.analysisUnit.name());
		p.setProperty("undo-key-migrated", "" + ToolSlot.undoKeyMigrated);
		// Overwrites the whole file; store also writes the header comment and a timestamp line.
		try (Writer w = Files.newBufferedWriter(FILE)) {
			p.store(w, "BlockEdit - réglages client");
		} catch (IOException e) {
			// A failure is only logged, and the settings stay in memory for the session.
			BlockEdit.LOGGER.warn("Config client non enregistrée : {}", e.getMessage());
		}
	}
}
