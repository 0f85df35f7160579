package fr.jalronor.blockedit.client.entity;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.editor.EditorBlocks;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Le crayon : sélection, création et édition des Display Entities et des Markers du monde.
 *
 * <p>Les boîtes sont fabriquées à partir du contenu (cf. {@link DisplaySpec#box()}). Créer,
 * dupliquer, éditer et supprimer passent par le backend, donc par l'historique.
 */
public final class DisplayTool {
    /** Portée de sélection/survol, depuis le joueur. */
    private static final double PICK_RANGE = 96.0;
    /** L'état local ne se relit sur l'entité qu'après ce délai : on n'écrase pas sa propre saisie. */
    private static final long LOCAL_MS = 600;

    /**
     * ARGB stroke colours. BOX is translucent (alpha 0x80), MARKER is 0xC0, and the other two are
     * opaque.
     */
    private static final int BOX = 0x8060D0FF;
    private static final int SELECTED = 0xFF60D0FF;
    private static final int HOVER = 0xFFFFFFFF;
    private static final int MARKER = 0xC0FFA030;

    /** De quoi est fait un display neuf. */
    public static DisplaySpec.Kind createKind = DisplaySpec.Kind.BLOCK;
    /**
     * When null, the editor's active block is used.
     */
    public static @Nullable BlockState createBlock;
    public static ItemStack createItem = ItemStack.EMPTY;
    /** Verrou de proportions du redimensionnement. */
    public static boolean scaleLocked;

    /**
     * Either a Display or a Marker id.
     */
    private static @Nullable UUID selected;
    /** L'état local du display sélectionné. */
    private static @Nullable DisplaySpec spec;
    private static @Nullable UUID hovered;
    /**
     * 0 lets the next spec() reread straight away.
     */
    private static long editedAt;
    /** Le groupe d'annulation en cours : un geste se défait en un seul ctrl+Z. */
    private static int group;
    /** Prochain groupe d'annulation, en ids négatifs. */
    private static int nextGroup = -1;

    /** Les Markers du monde, scannés par le backend. */
    private static List<MarkerInfo> markers = List.of();
    private static long markersRequestedAt;

    private DisplayTool() {}

    public static boolean hasSelection() {
        return spec() != null;
    }

    public static @Nullable DisplaySpec spec() {
        if (selected == null) {
            return null;
        }
        // Within LOCAL_MS of an edit, the local state is returned untouched.
        if (System.currentTimeMillis() - editedAt > LOCAL_MS) {
            Display e = entity(selected);
            // On ne doute qu'une fois la réponse du backend arrivée : avant, le marker n'y est
            // peut-être juste pas encore.
            MarkerInfo m = e == null ? marker(selected) : null;
            if (e != null) {
                spec = DisplaySpec.read(e);
            } else if (m != null) {
                // A marker is reread only from a scan requested after the last edit. An older scan
                // would undo that edit.
                if (markersRequestedAt > editedAt) {
                    spec = DisplaySpec.marker(m);
                }
            } else if (markersRequestedAt > editedAt + LOCAL_MS) {
                deselect(); // disparu du monde
            }
        }
        return spec;
    }

    /** Le display chargé côté client, s'il existe. */
    private static @Nullable Display entity(UUID id) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getEntity(id) instanceof Display d ? d : null;
    }

    private static @Nullable MarkerInfo marker(UUID id) {
        for (MarkerInfo m : markers) {
            if (m.id().equals(id)) {
                return m;
            }
        }
        return null;
    }

    public static void select(UUID id) {
        Display e = entity(id);
        MarkerInfo m = e == null ? marker(id) : null;
        selected = id;
        spec = e != null ? DisplaySpec.read(e) : m != null ? DisplaySpec.marker(m) : null;
        // If nothing is found yet, spec stays null and editedAt is set to now. spec() then waits
        // for a scan before giving up. If something is found, 0 forces a reread on the next call.
        editedAt = spec == null ? System.currentTimeMillis() : 0;
        // Cible neuve : le prochain scan doit passer outre son cadencement.
        scanRequestedAt = 0;
    }

    /**
     * Les Markers ne sont sur aucune liste client, ils ne se voient qu'au backend : on les lui
     * demande, au plus une fois par {@link #SCAN_MS}.
     */
    private static final long SCAN_MS = 500;

    private static long scanRequestedAt;
    private static boolean scanning;

    private static void scan() {
        LocalPlayer player = Minecraft.getInstance().player;
        long now = System.currentTimeMillis();
        // The scanning flag keeps at most one request in flight, whatever scanRequestedAt says.
        if (player == null || scanning || now - scanRequestedAt < SCAN_MS) {
            return;
        }
        scanning = true;
        scanRequestedAt = now;
        Backends.get().scanMarkers(player.position(), PICK_RANGE, l -> {
            markers = l;
            // This is stamped with the request time, not the arrival time, so spec() can tell
            // whether the scan started after an edit.
            markersRequestedAt = now;
            scanning = false;
        });
    }

    /** Le type du display sélectionné, ou null. */
    public static DisplaySpec.@Nullable Kind selectedKind() {
        DisplaySpec s = spec();
        return s == null ? null : s.kind;
    }

    public static void deselect() {
        selected = null;
        spec = null;
    }

    /** Le clic : sélectionne le display visé, sinon en pose un neuf là où l'on vise. */
    public static void click(@Nullable BlockHitResult hit, Vec3 eye, Vec3 dir) {
        UUID picked = pick(eye, dir, hit);
        if (picked != null) {
            select(picked);
            return;
        }
        if (hit == null) {
            deselect(); // clic dans le vide
            return;
        }
        // Devant la face visée, pas dedans.
        BlockPos at = hit.getBlockPos().relative(hit.getDirection());
        // Example: hitting the top face of (0, 64, 0) gives a center of (0.5, 65.5, 0.5).
        create(new DisplaySpec(createKind, Vec3.atCenterOf(at)));
    }

    public static void hover(@Nullable BlockHitResult hit, @Nullable Vec3 eye, @Nullable Vec3 dir) {
        hovered = eye == null || dir == null ? null : pick(eye, dir, hit);
    }

    /** Le display le plus proche sous le rayon : juste devant un bloc, il l'emporte dessus. */
    private static @Nullable UUID pick(Vec3 eye, Vec3 dir, @Nullable BlockHitResult hit) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        Vec3 end = eye.add(dir.scale(PICK_RANGE));
        // L'entité n'est retenue que si elle est devant le bloc visé, ou si l'on vise dans le vide.
        double limit = hit == null ? Double.MAX_VALUE : hit.getLocation().distanceTo(eye) + 0.5;
        UUID best = null;
        for (Display d : level.getEntitiesOfClass(Display.class, new AABB(eye, eye).inflate(PICK_RANGE))) {
            var p = box(d).clip(eye, end);
            if (p.isEmpty()) {
                continue;
            }
            double dist = p.get().distanceTo(eye);
            if (dist < limit) {
                limit = dist;
                best = d.getUUID();
            }
        }
        // Markers share the same limit with a strict <, so on a tie the display found first is
        // kept.
        for (MarkerInfo m : markers) {
            var p = markerBox(m).clip(eye, end);
            if (p.isEmpty()) {
                continue;
            }
            double dist = p.get().distanceTo(eye);
            if (dist < limit) {
                limit = dist;
                best = m.id();
            }
        }
        return best;
    }

    /** Le sélectionné suit l'état local de l'éditeur. */
    private static AABB box(Display d) {
        // The selection's box follows edits not yet echoed back by the entity.
        return d.getUUID().equals(selected) && spec != null ? spec.box() : DisplaySpec.read(d).box();
    }

    private static AABB markerBox(MarkerInfo m) {
        return m.id().equals(selected) && spec != null ? spec.box() : DisplaySpec.marker(m).box();
    }

    public static @Nullable AABB selectedBox() {
        DisplaySpec s = spec();
        return s == null ? null : s.box();
    }

    // --- Création ---

    /** Le contenu du display neuf vient des réglages de création, sinon du bloc actif et de la main. */
    private static void create(DisplaySpec s) {
        if (s.kind == DisplaySpec.Kind.MARKER) {
            s.text = ""; // le nom de départ d'un display ne vaut rien pour un marker
        }
        BlockState active = createBlock != null ? createBlock : EditorBlocks.active();
        // With air, the STONE default from DisplaySpec is kept.
        if (!active.isAir()) { // l'air ne se pose pas
            s.block = active;
        }
        // Sinon l'item en main, un seul exemplaire.
        LocalPlayer player = Minecraft.getInstance().player;
        ItemStack hand = !createItem.isEmpty() ? createItem
                : player == null ? ItemStack.EMPTY : player.getMainHandItem();
        // With no item in hand or in the settings, the item form of the chosen block is used.
        s.item = !hand.isEmpty() ? hand.copyWithCount(1) : new ItemStack(s.block.getBlock().asItem());
        spawn(s, "Display : créer");
    }

    private static void spawn(DisplaySpec s, String label) {
        HistoryLog.label(label);
        // The new entity becomes the selection once the backend returns its id.
        Backends.get().spawnDisplay(s, DisplayTool::select);
    }

    public static void duplicate() {
        DisplaySpec s = spec();
        if (s == null) {
            return;
        }
        DisplaySpec copy = s.copy();
        // One block along +X, so the copy does not cover the original.
        copy.center = s.center.add(1, 0, 0);
        spawn(copy, "Display : dupliquer");
    }

    public static void delete() {
        if (selected == null) {
            return;
        }
        HistoryLog.label("Display : supprimer");
        Backends.get().removeEntity(selected);
        deselect();
    }

    // --- Édition : un groupe d'annulation par geste ---

    public static void beginGesture() {
        // Every edit until endGesture shares this id.
        group = nextGroup--;
    }

    public static void endGesture() {
        group = 0;
    }

    /**
     * L'unité : appliquer à l'état local, puis envoyer l'état complet au backend.
     */
    public static void edit(String label, Consumer<DisplaySpec> change) {
        DisplaySpec s = spec();
        if (s == null || selected == null) {
            return;
        }
        change.accept(s);
        // For LOCAL_MS, spec() will not overwrite this state with the entity's older values.
        editedAt = System.currentTimeMillis();
        HistoryLog.label(label);
        Backends.get().updateDisplay(selected, s, group);
    }

    /**
     * Comme {@link #edit}, dans le groupe d'annulation donné.
     */
    public static void editMerged(String label, int fieldGroup, Consumer<DisplaySpec> change) {
        int saved = group;
        group = fieldGroup;
        edit(label, change);
        // Restores the gesture group, so a field group does not leak into later edits.
        group = saved;
    }

    /** Un nouveau groupe d'annulation. */
    public static int newGroup() {
        return nextGroup--;
    }

    /** Translation monde. */
    public static void move(double dx, double dy, double dz) {
        edit("Display : déplacer", s -> s.center = s.center.add(dx, dy, dz));
    }

    /**
     * Rotation autour d'un axe monde, appliquée avant la rotation courante ; le sens est inversé
     * autour de Y.
     */
    public static void rotate(Direction.Axis axis, double radians) {
        float a = (float) radians;
        Quaternionf q = switch (axis) {
            case X -> new Quaternionf().rotationX(a);
            // Y is negated; X and Z keep the sign given.
            case Y -> new Quaternionf().rotationY(-a);
            case Z -> new Quaternionf().rotationZ(a);
        };
        // q.mul stores the product in q itself. q is created fresh for each call, so the lambda
        // must run only once.
        edit("Display : tourner", s -> s.rotation = q.mul(s.rotation));
    }

    /** Ajoute {@code delta} à l'échelle sur un axe. */
    public static void resize(Direction.Axis axis, double delta) {
        DisplaySpec s = spec();
        if (s != null) {
            // Goes through setScale so the clamp and the proportion lock apply. The ordinals X, Y
            // and Z map to components 0, 1 and 2.
            setScale(axis, s.scale.get(axis.ordinal()) + delta);
        }
    }

    /** Molette : grossit/rétrécit l'objet, par groupes d'une seconde. */
    private static final long SCROLL_GROUP_MS = 1000;

    private static int scrollGroup;
    private static long scrollAt;

    public static boolean scroll(double amount) {
        if (spec() == null || amount == 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        // scrollAt moves on every tick, so a scroll with no pause over 1 s stays in one undo
        // group.
        if (now - scrollAt > SCROLL_GROUP_MS) {
            scrollGroup = newGroup();
        }
        scrollAt = now;
        // Down is 1/1.1, so one step up and one step down cancel out unless a bound was hit. Each
        // axis is clamped on its own, so proportions drift once one axis reaches 0.0625 or 64.
        float factor = amount > 0 ? 1.1f : 1 / 1.1f;
        editMerged("Display : échelle", scrollGroup, s -> {
            for (int i = 0; i < 3; i++) {
                s.scale.setComponent(i, Math.clamp(s.scale.get(i) * factor, 0.0625f, 64f));
            }
        });
        return true;
    }

    /** Avec le verrou de proportions, les trois axes suivent le même rapport. */
    public static void setScale(Direction.Axis axis, double value) {
        edit("Display : échelle", s -> {
            int i = axis.ordinal();
            float old = s.scale.get(i);
            float next = (float) Math.clamp(value, 0.0625, 64.0);
            // old > 0 avoids dividing by zero. Example: locked, with a scale of (1, 2, 1), setting
            // Y to 4 gives a ratio of 2 and a scale of (2, 4, 2). The clamp after that can break
            // the ratio.
            if (scaleLocked && old > 0) {
                float ratio = next / old;
                s.scale.mul(ratio);
                for (int k = 0; k < 3; k++) {
                    s.scale.setComponent(k, Math.clamp(s.scale.get(k), 0.0625f, 64f));
                }
            } else {
                s.scale.setComponent(i, next);
            }
        });
    }

    /** Les raccourcis du crayon : suppr et échap - le reste reste aux touches de l'éditeur. */
    public static boolean key(boolean delete, boolean escape) {
        // Returns true only when the key was consumed.
        if (selected == null) {
            return false;
        }
        if (delete) {
            delete();
        } else if (escape) {
            deselect();
        } else {
            return false;
        }
        return true;
    }

    /** Boîtes des displays et des markers, sélection et survol. */
    public static void renderWorld() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Called every frame; scan() throttles itself.
        scan();
        for (MarkerInfo m : markers) {
            if (m.id().equals(selected)) {
                continue; // dessiné plus bas comme sélection
            }
            Gizmos.cuboid(markerBox(m),
                    GizmoStyle.stroke(m.id().equals(hovered) ? HOVER : MARKER, 2f))
                    .setAlwaysOnTop();
        }
        for (Entity e : mc.level.getEntitiesOfClass(Display.class,
                mc.player.getBoundingBox().inflate(PICK_RANGE))) {
            if (e.getUUID().equals(selected)) {
                continue; // dessiné plus bas comme sélection
            }
            Gizmos.cuboid(box((Display) e),
                    GizmoStyle.stroke(e.getUUID().equals(hovered) ? HOVER : BOX, 1.5f))
                    .setAlwaysOnTop();
        }
        // Drawn last, with a thicker stroke, over the skipped regular box.
        AABB box = selectedBox();
        if (box != null) {
            Gizmos.cuboid(box, GizmoStyle.stroke(SELECTED, 2.5f)).setAlwaysOnTop();
        }
    }
}
