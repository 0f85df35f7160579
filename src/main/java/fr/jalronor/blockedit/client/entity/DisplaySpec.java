package fr.jalronor.blockedit.client.entity;

import com.mojang.math.Transformation;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.backend.ItemBytes;
import fr.jalronor.blockedit.protocol.Messages;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Tout l'état connu d'un Display, lu sur l'entité et réécrit sur l'entité.
 */
public final class DisplaySpec {
    public enum Kind {
        BLOCK("Bloc"),
        ITEM("Item"),
        TEXT("Texte"),
        /** Pas un display : une entité Marker, connue par le backend. */
        MARKER("Marker");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /**
     * Packed ARGB, the format getBackgroundColor returns: alpha 0x40 over black.
     */
    public static final int DEFAULT_BACKGROUND = 0x40000000;

    public Kind kind;
    /** Point d'ancrage du crayon : l'entité est posée là. */
    public Vec3 center;
    public Quaternionf rotation = new Quaternionf();
    public Vector3f scale = new Vector3f(1, 1, 1);
    public Quaternionf rightRotation = new Quaternionf();
    public Display.BillboardConstraints billboard = Display.BillboardConstraints.FIXED;
    /** Luminosité forcée 0-15 sur les deux canaux, -1 pour celle de la position. */
    public int brightness = -1;

    // Blocs
    public BlockState block = Blocks.STONE.defaultBlockState();
    // Items
    public ItemStack item = ItemStack.EMPTY;
    public ItemDisplayContext itemContext = ItemDisplayContext.NONE;
    // Textes
    public String text = "Texte";
    /**
     * RGB with no alpha byte; read falls back to this same value when the text style has no
     * colour.
     */
    public int textColor = 0xFFFFFF;
    public int background = DEFAULT_BACKGROUND;
    /** Modes TextDisplay.FLAG_* (ombre, transparent, défaut). */
    public byte textFlags;

    public int lineWidth = 200;

    /** Données du Marker ; son nom est rangé dans {@link #text}. */
    public String markerData = "";

    public DisplaySpec(Kind kind, Vec3 center) {
        this.kind = kind;
        this.center = center;
    }

    /**
     * The quaternions, the scale vector and the item are mutable and edits change them in place,
     * so the copy gets its own instances. Vec3, BlockState and String are immutable and can be
     * shared.
     */
    public DisplaySpec copy() {
        DisplaySpec c = new DisplaySpec(kind, center);
        c.rotation = new Quaternionf(rotation);
        c.scale = new Vector3f(scale);
        c.rightRotation = new Quaternionf(rightRotation);
        c.billboard = billboard;
        c.brightness = brightness;
        c.block = block;
        c.item = item.copy();
        c.itemContext = itemContext;
        c.text = text;
        c.textColor = textColor;
        c.background = background;
        c.textFlags = textFlags;
        c.lineWidth = lineWidth;
        c.markerData = markerData;
        return c;
    }

    /**
     * Any display that is neither a block nor an item counts as TEXT. MARKER is never returned.
     */
    public static Kind kindOf(Display e) {
        return e instanceof Display.BlockDisplay ? Kind.BLOCK
                : e instanceof Display.ItemDisplay ? Kind.ITEM : Kind.TEXT;
    }

    /** Le display tel qu'il est, côté client. */
    public static DisplaySpec read(Display e) {
        Display.RenderState state = e.renderState();
        // With no render state, this falls back to identity. Sampling at 1 takes the target of any
        // running interpolation.
        Transformation t = state == null ? Transformation.IDENTITY : state.transformation().get(1f);
        DisplaySpec s = new DisplaySpec(kindOf(e), Vec3.ZERO);
        s.rotation = new Quaternionf(t.leftRotation());
        s.scale = new Vector3f(t.scale());
        s.rightRotation = new Quaternionf(t.rightRotation());
        // Le bloc n'est pas posé au nœud mais décalé par sa translation (cf. applyTo) :
        // on remet l'ancrage du crayon là où l'outil le cherche.
        Vector3f origin = new Vector3f(t.translation()).add(s.localCenter());
        s.center = e.position().add(origin.x, origin.y, origin.z);
        s.billboard = e.getBillboardConstraints();
        Brightness b = e.getBrightnessOverride();
        // Only the block channel is read. applyTo writes the same value to both channels.
        s.brightness = b == null ? -1 : b.block();

        switch (e) {
            case Display.BlockDisplay d -> s.block = d.getBlockState();
            case Display.ItemDisplay d -> {
                s.item = d.getItemStack().copy();
                s.itemContext = d.getItemTransform();
            }
            case Display.TextDisplay d -> {
                // Les retours à la ligne sont édités sous forme de "\n" littéral.
                s.text = d.getText().getString().replace("\n", "\\n");
                TextColor color = d.getText().getStyle().getColor();
                s.textColor = color == null ? 0xFFFFFF : color.getValue();
                s.background = d.getBackgroundColor();
                s.textFlags = d.getFlags();
                s.lineWidth = d.getLineWidth();
            }
            default -> {}
        }
        return s;
    }

    /**
     * Le bloc est décalé de -0,5 dans son repère : sinon il tourne autour d'un coin. Le décalage
     * est tourné par l'axe droit, mis à l'échelle, puis tourné par l'axe normal. Le même décalage
     * est reporté sur le centre lu sur l'entité (cf. {@link #read}), l'ancrage du crayon.
     */
    private Vector3f localCenter() {
        if (kind != Kind.BLOCK) {
            return new Vector3f();
        }
        // Example: with no right rotation and a scale of (2, 1, 1), this gives (1, 0.5, 0.5)
        // before the left rotation. Other kinds get zero, so their anchor is the entity position.
        Vector3f c = new Vector3f(0.5f).rotate(rightRotation).mul(scale);
        return c.rotate(rotation);
    }

    /** Un marqueur, vu comme un display : boîte sélectionnable, déplaçable. */
    public static DisplaySpec marker(MarkerInfo info) {
        DisplaySpec s = new DisplaySpec(Kind.MARKER, info.pos());
        s.text = info.name();
        s.markerData = info.data();
        return s;
    }

    /** Repose le display sur l'entité ; une autre entité ne reçoit que son nom. */
    public void applyTo(Entity entity) {
        entity.setPos(center.x, center.y, center.z);
        if (entity instanceof Display e) {
            // La rotation passe entièrement par la transformation.
            e.setYRot(0f);
            e.setXRot(0f);
            // Pas d'interpolation : la nouvelle transformation s'applique aussitôt.
            e.setTransformationInterpolationDuration(0);
            // Le décalage est porté par la translation (voir localCenter).
            e.setTransformation(new Transformation(
                    localCenter().negate(), new Quaternionf(rotation), new Vector3f(scale), new Quaternionf(rightRotation)
            ));
            e.setBillboardConstraints(billboard);
            // A negative value clears the override. Otherwise the same level is used for block and
            // sky light.
            e.setBrightnessOverride(brightness < 0 ? null : new Brightness(brightness, brightness));
            switch (e) {
                case Display.BlockDisplay d -> d.setBlockState(block);
                case Display.ItemDisplay d -> {
                    d.setItemStack(item.copy());
                    d.setItemTransform(itemContext);
                }
                case Display.TextDisplay d -> {
                    // The literal "\n" from editing becomes a real line break again.
                    d.setText(Lang.lit(text.replace("\\n", "\n")).withColor(textColor));
                    d.setLineWidth(lineWidth);
                    d.setBackgroundColor(background);
                    d.setFlags(textFlags);
                }
                default -> {}
            }
        } else {
            // Un Marker n'a que son libellé.
            entity.setCustomName(text.isBlank() ? null : Lang.lit(text));
        }
    }

    public Messages.DisplayData toData() {
        // The same translation as applyTo. Since kind is sent as its ordinal, reordering Kind
        // changes the transmitted values.
        Vector3f t = localCenter().negate();
        return new Messages.DisplayData(kind.ordinal(), center.x, center.y, center.z,
                new float[]{t.x, t.y, t.z},
                new float[]{rotation.x, rotation.y, rotation.z, rotation.w},
                new float[]{scale.x, scale.y, scale.z},
                new float[]{rightRotation.x, rightRotation.y, rightRotation.z, rightRotation.w},
                billboard.name(), brightness,
                BlockStateParser.serialize(block), ItemBytes.encode(item), itemContext.getSerializedName(),
                text, textColor, background, textFlags & 0xFF, lineWidth);
    }

    /**
     * True if any bit of the mask is set.
     */
    public boolean flag(byte bit) {
        return (textFlags & bit) != 0;
    }

    public void setFlag(byte bit, boolean on) {
        textFlags = (byte) (on ? textFlags | bit : textFlags & ~bit);
    }

    /**
     * Boîte sélectionnable, estimée d'après le contenu : un texte selon sa longueur,
     * {@code lineWidth} et son nombre de lignes ; un bloc ou un item, le cube unité transformé.
     */
    public AABB box() {
        Vec3 c = center;
        if (kind == Kind.MARKER) {
            // Un point : un petit cube suffit.
            return new AABB(c.x - 0.25, c.y - 0.25, c.z - 0.25, c.x + 0.25, c.y + 0.25, c.z + 0.25);
        }
        float hx;
        float hy;
        float hz;
        if (kind == Kind.TEXT) {
            // The regex matches the two-character sequence backslash-n. The limit of -1 keeps
            // trailing empties, so "a\n" counts as 2 lines and empty text as 1.
            int lines = text.split("\\\\n", -1).length;
            // Example: "Hello" gives 5 × 6 = 30 px, which stays within 8 and lineWidth 200. Then
            // 30 × 0.025 / 2 × 1 + 0.05 = 0.425.
            hx = 0.025f * Math.min(lineWidth, Math.max(8, text.length() * 6)) / 2f * Math.abs(scale.x) + 0.05f;
            hy = 0.25f * lines / 2f * Math.abs(scale.y) + 0.05f;
            hz = 0.05f;
            // Le texte s'affiche au-dessus de son point d'ancrage : la boîte est remontée d'autant.
            c = c.add(0, hy, 0);
        } else {
            // Boîte alignée monde des huit coins du cube transformé : l'axe droit d'abord,
            // puis l'échelle, puis l'axe normal.
            float k = 0.5f;
            Vector3f ext = new Vector3f();
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i pick the sign on x, y and z. i = 0 gives (-k, -k, -k) and i
                // = 7 gives (k, k, k).
                Vector3f corner = new Vector3f((i & 1) == 0 ? -k : k, (i & 2) == 0 ? -k : k, (i & 4) == 0 ? -k : k)
                        .rotate(rightRotation).mul(scale).rotate(rotation);
                // ext keeps the largest absolute coordinate per axis. That is the half-extent of a
                // box centred on center, which is the middle of the block.
                ext.max(corner.absolute());
            }
            // Replié à plat (une échelle à zéro), on garde une épaisseur minimale
            // pour que l'objet reste attrapable.
            hx = Math.max(ext.x, 0.05f);
            hy = Math.max(ext.y, 0.05f);
            hz = Math.max(ext.z, 0.05f);
        }
        return new AABB(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
    }
}
