/*
 * Client side of sharing over custom payloads. Lists arrive per kind on SHARED_LIST and replace
 * both the cached list and the delete permission. list asks the server once per kind, and refresh
 * asks again. upload splits data into chunks tagged with a transfer id. download registers a
 * pending Download keyed "kind:id"; SHARED_DATA chunks are appended to it until the last one, then
 * the callback gets the bytes. Every cache is cleared on disconnect, so a new server starts empty.
 */
package fr.jalronor.blockedit.client.share;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.network.Payloads;
import fr.jalronor.blockedit.network.RawPayload;
import fr.jalronor.blockedit.protocol.Messages;
import fr.jalronor.blockedit.protocol.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client du partage : listes reçues du serveur ;
 *  éléments envoyés et téléchargés par morceaux. */
public final class Shared {

   /**
    * Keyed by kind, like CAN_DELETE.
    */
   private static final Map<String, List<Messages.SharedEntry>> LISTS = new HashMap<>();
   private static final Map<String, Boolean> CAN_DELETE = new HashMap<>();
   /**
    * Time of the last request per kind; its presence alone stops list from asking again.
    */
   private static final Map<String, Long> REQUESTED = new HashMap<>();
   /**
    * Pending downloads keyed "kind:id"; a second download of the same key replaces the first.
    */
   private static final Map<String, Download> DOWNLOADS = new HashMap<>();
   /**
    * Gives each upload its own id, carried by every chunk of it.
    */
   private static int nextTransfer;

   private Shared() {
   }

   public static void init() {
      ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
         LISTS.clear();
         CAN_DELETE.clear();
         REQUESTED.clear();
         DOWNLOADS.clear();
      });

      // A list that fails to decode is logged and dropped, leaving the cached one in place.
      ClientPlayNetworking.registerGlobalReceiver(Payloads.SHARED_LIST, (payload, ctx) -> {
         try {
            Messages.SharedList msg = Messages.SharedList.decode(((RawPayload) payload).data());
            LISTS.put(msg.kind(), msg.entries());
            CAN_DELETE.put(msg.kind(), msg.canDelete());
         } catch (ProtocolException e) {
            BlockEdit.LOGGER.warn("Liste partagée invalide : {}", e.getMessage());
         }
      });

      ClientPlayNetworking.registerGlobalReceiver(Payloads.SHARED_DATA, (payload, ctx) -> {
         try {
            Messages.SharedData msg = Messages.SharedData.decode(((RawPayload) payload).data());
            String key = msg.kind() + ":" + msg.id();
            Download d = DOWNLOADS.get(key);
            // Data for a download that was never requested, or has already finished, is ignored.
            if (d == null) {
               return;
            }
            // Chunks are appended in arrival order.
            d.data.writeBytes(msg.chunk());
            if (msg.last()) {
               // The entry is removed before the callback runs, so a download started from inside
               // the callback is kept.
               DOWNLOADS.remove(key);
               d.done().accept(d.data.toByteArray());
            }
         } catch (ProtocolException e) {
            BlockEdit.LOGGER.warn("Élément partagé invalide : {}", e.getMessage());
         }
      });
   }

   /** Partage disponible : backend distant et activé. */
   public static boolean available() {
      return Backends.get().isRemote() && Backends.get().isEnabled();
   }

   /** Liste connue (demandée au serveur à la
    *  première consultation). */
   public static List<Messages.SharedEntry> list(String kind) {
      if (!available()) {
         return List.of();
      }
      // Until the reply arrives this returns an empty list.
      if (!REQUESTED.containsKey(kind)) {
         refresh(kind);
      }
      return LISTS.getOrDefault(kind, List.of());
   }

   public static void refresh(String kind) {
      if (!available()) {
         return;
      }
      REQUESTED.put(kind, System.currentTimeMillis());
      send(Payloads.SHARE_LIST, new Messages.ShareRef(kind, "").encode());
   }

   public static boolean canDelete(String kind) {
      return CAN_DELETE.getOrDefault(kind, false);
   }

   public static void upload(String kind, String name, String info, byte[] data) {
      if (!available()) {
         return;
      }
      // The limit is 8 MiB (8 × 1024 × 1024 bytes).
      if (data.length > 8_388_608) {
         ToolSlot.overlay("§cTrop gros pour être partagé.");
         return;
      }

      int id = nextTransfer++;
      // Découpé en morceaux, chacun avec le nom et la
      // description (jusqu'à 3 octets par caractère).
      int chunk = 31488 - name.length() * 3 - info.length() * 3;
      // The off == 0 test sends one chunk even for empty data; 70000 bytes at 31398 per chunk go
      // out at offsets 0, 31398 and 62796, and only the third is flagged last.
      for (int off = 0; off == 0 || off < data.length; off += chunk) {
         byte[] part = Arrays.copyOfRange(data, off, Math.min(data.length, off + chunk));
         send(Payloads.SHARE_UPLOAD, new Messages.ShareUpload(id, kind, name, info, off + chunk >= data.length, part).encode());
      }
   }

   public static void download(String kind, String id, Consumer<byte[]> done) {
      if (!available()) {
         return;
      }
      // Registered before the request is sent, so the reply always finds its entry.
      DOWNLOADS.put(kind + ":" + id, new Download(new ByteArrayOutputStream(), done));
      send(Payloads.SHARE_DOWNLOAD, new Messages.ShareRef(kind, id).encode());
   }

   public static void delete(String kind, String id) {
      // Sends only if the last list received for this kind allowed deletion.
      if (available() && canDelete(kind)) {
         send(Payloads.SHARE_DELETE, new Messages.ShareRef(kind, id).encode());
      }
   }

   private static void send(CustomPacketPayload.Type<RawPayload> type, byte[] data) {
      ClientPlayNetworking.send(new RawPayload(type, data));
   }

   private record Download(ByteArrayOutputStream data, Consumer<byte[]> done) {
   }
}
