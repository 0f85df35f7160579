/*
 * Keeps the local selection and WorldEdit's selection in step in both directions. On each client
 * tick, a change in the local selection version pushes the two corners through the backend unless
 * the selection is a shape. Every fifth tick the backend is asked to poll, and received applies
 * its answer. sentVersion is shared by both paths, so corners adopted from received are not sent
 * back. command watches outgoing /sel commands and switches to the matching selection tool.
 */
package fr.jalronor.blockedit.client.selection;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.util.Locale;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** Synchronise la sélection locale avec celle de WorldEdit. */
public final class WorldEditLink {

   /** À false, aucun message du canal n'est envoyé. */
   public static boolean enabled = true;

   /**
    * Last selection version pushed or adopted.
    */
   private static int sentVersion;
   /**
    * Counts ticks only while enabled with a player present, and paces the polling.
    */
   private static int ticks;

   private WorldEditLink() {
   }

   public static void init() {
      ClientTickEvents.END_CLIENT_TICK.register(WorldEditLink::tick);
      ClientSendMessageEvents.COMMAND.register(WorldEditLink::command);
   }

   /** Suit les commandes /sel pour choisir l'outil de sélection correspondant. */
   private static void command(String command) {
      // Example: "/sel  Poly" becomes ["/sel", "poly"], which picks the polygon tool.
      String[] words = command.trim().toLowerCase(Locale.ROOT).split("\\s+");
      if (words.length < 2 || !words[0].equals("/sel")) {
         return;
      }
      String id;
      EditorTools.Tool editor;
      switch (words[1]) {
         case "cuboid", "extend" -> {
            id = "selection";
            editor = EditorTools.Tool.BOX;
         }
         case "poly", "polygon", "polygonal" -> {
            id = "polygon";
            editor = EditorTools.Tool.POLYGON;
         }
         case "convex", "hull", "polyhedron" -> {
            id = "convex";
            editor = EditorTools.Tool.CONVEX;
         }
         default -> {
            return;
         }
      }
      // An id with no matching tool selects nothing; the editor tool is then set only if a
      // selection tool is now active.
      ToolSlot.TOOLS.stream().filter(t -> t.id().equals(id)).findFirst().ifPresent(ToolSlot::select);
      if (EditorTools.isSelectionTool()) {
         EditorTools.tool = editor;
      }
   }

   private static void tick(Minecraft mc) {
      if (!enabled || mc.player == null) {
         return;
      }
      if (Selection.version() != sentVersion) {
         sentVersion = Selection.version();
         // Seule une sélection cuboïde est envoyée.
         if (!Selection.isShaped()) {
            Backends.get().pushSelection(Selection.pos1(), Selection.pos2());
         }
      }
      // Polls every fifth counted tick.
      if (++ticks % 5 == 0) {
         Backends.get().pollSelection();
      }
   }

   /** Sélection reçue de WorldEdit. */
   public static void received(@Nullable BlockPos pos1, @Nullable BlockPos pos2) {
      if (!enabled) {
         return;
      }
      // Adopte les coins reçus s'ils diffèrent, ou si la sélection locale est une forme.
      if (Selection.isShaped() || !Objects.equals(pos1, Selection.pos1()) || !Objects.equals(pos2, Selection.pos2())) {
         Selection.setCorners(pos1, pos2);
      }
      // Records the version reached after adopting, so the next tick sees no change and does not
      // push these corners back.
      sentVersion = Selection.version();
   }
}
