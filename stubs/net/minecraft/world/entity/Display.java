// Stand-in for Minecraft's net.minecraft.world.entity.Display: block/item/text display entities with
// their transformation, billboard, brightness override and content, saved to NBT under vanilla keys.
package net.minecraft.world.entity;

import java.util.Locale;

import com.mojang.math.Transformation;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Settings live in plain fields here, whereas Minecraft's Display keeps them in synchronized
 * entity data that is sent to tracking clients.
 */
public abstract class Display extends Entity {
    private Transformation transformation = Transformation.IDENTITY;
    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private Brightness brightnessOverride;
    private int transformationInterpolationDuration;
    /**
     * Teleport duration, view range, shadow radius, shadow strength and glow colour have no
     * setters in this stub, unlike Minecraft's, so only loading NBT changes them.
     */
    private int teleportDuration;
    private float viewRange = 1.0f;
    private float shadowRadius;
    private float shadowStrength = 1.0f;
    private int glowColorOverride = -1;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }


    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setTransformationInterpolationDuration(int ticks) {
        transformationInterpolationDuration = ticks;
    }

    public BillboardConstraints getBillboardConstraints() {
        return billboard;
    }

    public void setBillboardConstraints(BillboardConstraints billboard) {
        this.billboard = billboard;
    }

    public Brightness getBrightnessOverride() {
        return brightnessOverride;
    }

    public void setBrightnessOverride(Brightness brightness) {
        brightnessOverride = brightness;
    }

    /** What the renderer would draw now; the transformation is sampled at an interpolation progress. */
    public RenderState renderState() {
        Transformation now = transformation;
        int brightness = brightnessOverride == null ? -1 : brightnessOverride.pack();
        // The interpolator ignores progress and returns the current transformation, while
        // Minecraft's client blends from the previous transformation over the interpolation
        // duration.
        return new RenderState(progress -> now, billboard, brightness, glowColorOverride);
    }

    /**
     * Minecraft's RenderState also carries shadow radius and shadow strength interpolators, which
     * this one lacks.
     */
    public record RenderState(GenericInterpolator<Transformation> transformation,
            BillboardConstraints billboardConstraints, int brightnessOverride, int glowColorOverride) {
    }

    @FunctionalInterface
    public interface GenericInterpolator<T> {
        T get(float progress);
    }

    public enum BillboardConstraints implements StringRepresentable {
        FIXED, VERTICAL, HORIZONTAL, CENTER;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        static BillboardConstraints byName(String name) {
            for (BillboardConstraints b : values()) if (b.getSerializedName().equals(name)) return b;
            return FIXED;
        }
    }

    /**
     * No width or height is written, though Minecraft's Display saves both for its culling box.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        Vector3fc tr = transformation.translation();
        t.put("translation", floats(tr.x(), tr.y(), tr.z()));
        Quaternionfc l = transformation.leftRotation();
        t.put("left_rotation", floats(l.x(), l.y(), l.z(), l.w()));
        Vector3fc s = transformation.scale();
        t.put("scale", floats(s.x(), s.y(), s.z()));
        Quaternionfc r = transformation.rightRotation();
        t.put("right_rotation", floats(r.x(), r.y(), r.z(), r.w()));
        tag.put("transformation", t);
        tag.putString("billboard", billboard.getSerializedName());
        if (brightnessOverride != null) {
            CompoundTag b = new CompoundTag();
            b.putInt("block", brightnessOverride.block());
            b.putInt("sky", brightnessOverride.sky());
            tag.put("brightness", b);
        }
        tag.putInt("interpolation_duration", transformationInterpolationDuration);
        tag.putInt("teleport_duration", teleportDuration);
        tag.putFloat("view_range", viewRange);
        tag.putFloat("shadow_radius", shadowRadius);
        tag.putFloat("shadow_strength", shadowStrength);
        tag.putInt("glow_color_override", glowColorOverride);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tag.getCompound("transformation").ifPresent(t -> {
            ListTag tr = t.getListOrEmpty("translation");
            ListTag l = t.getListOrEmpty("left_rotation");
            ListTag s = t.getListOrEmpty("scale");
            ListTag r = t.getListOrEmpty("right_rotation");
            transformation = new Transformation(
                    new Vector3f(tr.getFloatOr(0, 0), tr.getFloatOr(1, 0), tr.getFloatOr(2, 0)),
                    new Quaternionf(l.getFloatOr(0, 0), l.getFloatOr(1, 0), l.getFloatOr(2, 0), l.getFloatOr(3, 1)),
                    new Vector3f(s.getFloatOr(0, 1), s.getFloatOr(1, 1), s.getFloatOr(2, 1)),
                    new Quaternionf(r.getFloatOr(0, 0), r.getFloatOr(1, 0), r.getFloatOr(2, 0), r.getFloatOr(3, 1)));
        });
        billboard = BillboardConstraints.byName(tag.getStringOr("billboard", "fixed"));
        brightnessOverride = tag.getCompound("brightness")
                .map(b -> new Brightness(b.getIntOr("block", 0), b.getIntOr("sky", 0))).orElse(null);
        transformationInterpolationDuration = tag.getIntOr("interpolation_duration", 0);
        teleportDuration = tag.getIntOr("teleport_duration", 0);
        viewRange = tag.getFloatOr("view_range", 1.0f);
        shadowRadius = tag.getFloatOr("shadow_radius", 0);
        shadowStrength = tag.getFloatOr("shadow_strength", 1.0f);
        glowColorOverride = tag.getIntOr("glow_color_override", -1);
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() {
            return blockState;
        }

        public void setBlockState(BlockState state) {
            blockState = state;
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", NbtUtils.writeBlockState(blockState));
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            tag.getCompound("block_state").ifPresent(b -> blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, b));
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public void setItemStack(ItemStack stack) {
            itemStack = stack;
        }

        public ItemDisplayContext getItemTransform() {
            return itemTransform;
        }

        public void setItemTransform(ItemDisplayContext context) {
            itemTransform = context;
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            if (!itemStack.isEmpty()) tag.put("item", itemStack.save());
            tag.putString("item_display", itemTransform.getSerializedName());
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            itemStack = tag.getCompound("item").map(ItemStack::load).orElse(ItemStack.EMPTY);
            itemTransform = ItemDisplayContext.byName(tag.getStringOr("item_display", "none"));
        }
    }

    public static class TextDisplay extends Display {
        public static final byte FLAG_SHADOW = 1;
        public static final byte FLAG_SEE_THROUGH = 2;
        public static final byte FLAG_USE_DEFAULT_BACKGROUND = 4;
        public static final byte FLAG_ALIGN_LEFT = 8;
        public static final byte FLAG_ALIGN_RIGHT = 16;
        public static final int INITIAL_BACKGROUND = 0x40000000;

        private Component text = Component.literal("");
        private int lineWidth = 200;
        private int backgroundColor = INITIAL_BACKGROUND;
        private byte textOpacity = -1;
        private byte flags;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public Component getText() {
            return text;
        }

        public void setText(Component text) {
            this.text = text;
        }

        public int getLineWidth() {
            return lineWidth;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(int color) {
            backgroundColor = color;
        }

        public byte getFlags() {
            return flags;
        }

        public void setFlags(byte flags) {
            this.flags = flags;
        }

        public static Align getAlign(byte flags) {
            if ((flags & FLAG_ALIGN_LEFT) != 0) return Align.LEFT;
            return (flags & FLAG_ALIGN_RIGHT) != 0 ? Align.RIGHT : Align.CENTER;
        }

        public enum Align implements StringRepresentable {
            CENTER, LEFT, RIGHT;

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("text", componentToTag(text));
            tag.putInt("line_width", lineWidth);
            tag.putInt("background", backgroundColor);
            tag.putByte("text_opacity", textOpacity);
            tag.putBoolean("shadow", (flags & FLAG_SHADOW) != 0);
            tag.putBoolean("see_through", (flags & FLAG_SEE_THROUGH) != 0);
            tag.putBoolean("default_background", (flags & FLAG_USE_DEFAULT_BACKGROUND) != 0);
            tag.putString("alignment", getAlign(flags).getSerializedName());
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            text = tag.contains("text") ? componentFromTag(tag.get("text")) : Component.literal("");
            lineWidth = tag.getIntOr("line_width", 200);
            backgroundColor = tag.getIntOr("background", INITIAL_BACKGROUND);
            textOpacity = tag.getByteOr("text_opacity", (byte) -1);
            int f = 0;
            if (tag.getBooleanOr("shadow", false)) f |= FLAG_SHADOW;
            if (tag.getBooleanOr("see_through", false)) f |= FLAG_SEE_THROUGH;
            if (tag.getBooleanOr("default_background", false)) f |= FLAG_USE_DEFAULT_BACKGROUND;
            String align = tag.getStringOr("alignment", "center");
            if (align.equals("left")) f |= FLAG_ALIGN_LEFT;
            if (align.equals("right")) f |= FLAG_ALIGN_RIGHT;
            flags = (byte) f;
        }
    }
}
