// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, rotation, motion with block
// collision, name/flags, removal, and NBT save/load (id, Pos, Motion, Rotation, UUID, CustomName...).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    public boolean noPhysics;
    private boolean onGround;
    public boolean horizontalCollision;
    public double fallDistance;
    public int tickCount;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean sprinting;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public ProblemReporter.PathElement problemPath() {
        return () -> "entity " + getType() + " " + uuid;
    }

    // ----- position and rotation -----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Moves without interpolation: the previous position and rotation become the new ones. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0f, -90.0f, 90.0f);
    }

    public void setYHeadRot(float yHeadRot) {
    }

    /** Turns by mouse deltas (degrees x 0.15), as the game does for the camera. */
    public void turn(double dy, double dx) {
        setXRot(xRot + (float) dx * 0.15f);
        setYRot(yRot + (float) dy * 0.15f);
    }

    public float getEyeHeight() {
        return type.eyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, position.x);
        double y = Mth.lerp(partialTick, yo, position.y) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, position.z);
        return new Vec3(x, y, z);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0f ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0f ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    /** Unit look vector: yaw 0 looks south (+z), yaw 90 west (-x), pitch 90 straight down. */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** What the eye looks at within the distance: a real raycast through the level's blocks. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    // ----- motion -----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    protected AABB makeBoundingBox() {
        double w = type.width() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + type.height(),
                position.z + w);
    }

    /**
     * Moves by the vector; unless noPhysics, each axis (y, then x, then z) stops at the first solid
     * block its box would enter.
     */
    public void move(MoverType moverType, Vec3 movement) {
        // The mover type is ignored here, and the entity never steps up onto low ledges. The game
        // uses the mover type for pushes by pistons and shulkers, and it climbs small steps.
        if (noPhysics || level == null || type.width() == 0) {
            setPos(position.add(movement));
            return;
        }
        AABB box = bb;
        double dy = clipAxis(box, Direction.Axis.Y, movement.y);
        box = box.move(0, dy, 0);
        double dx = clipAxis(box, Direction.Axis.X, movement.x);
        box = box.move(dx, 0, 0);
        double dz = clipAxis(box, Direction.Axis.Z, movement.z);
        horizontalCollision = dx != movement.x || dz != movement.z;
        onGround = movement.y < 0 && dy != movement.y;
        setPos(position.x + dx, position.y + dy, position.z + dz);
        checkFallDamage(dy, onGround);
        if (dx != movement.x) deltaMovement = new Vec3(0, deltaMovement.y, deltaMovement.z);
        if (dy != movement.y) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        if (dz != movement.z) deltaMovement = new Vec3(deltaMovement.x, deltaMovement.y, 0);
    }

    /** As the game's: falling adds up; landing hands the fall to the block under the feet. */
    public void checkFallDamage(double dy, boolean onGround) {
        if (onGround && fallDistance > 0) {
            BlockPos on = BlockPos.containing(position.x, position.y - 0.2, position.z);
            level.getBlockState(on).getBlock().fallOn(level, level.getBlockState(on), on, this, fallDistance);
        }
        fallDistance = onGround ? 0 : Math.max(0, fallDistance - dy);
    }

    /** Damage from a fall (none for a plain entity). */
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** The part of distance d along the axis the box can travel before touching a solid block. */
    private double clipAxis(AABB box, Direction.Axis axis, double d) {
        if (d == 0) return 0;
        AABB swept = box.expandTowards(axis == Direction.Axis.X ? d : 0, axis == Direction.Axis.Y ? d : 0,
                axis == Direction.Axis.Z ? d : 0);
        int x0 = Mth.floor(swept.minX), x1 = Mth.floor(swept.maxX - 1e-7);
        int y0 = Mth.floor(swept.minY), y1 = Mth.floor(swept.maxY - 1e-7);
        int z0 = Mth.floor(swept.minZ), z1 = Mth.floor(swept.maxZ - 1e-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (!isSolid(level.getBlockState(pos.set(x, y, z)))) continue;
                    AABB block = new AABB(x, y, z, x + 1, y + 1, z + 1);
                    d = switch (axis) {
                        case X -> overlaps(box.minY, box.maxY, y, y + 1) && overlaps(box.minZ, box.maxZ, z, z + 1)
                                ? clip(box.minX, box.maxX, block.minX, block.maxX, d) : d;
                        case Y -> overlaps(box.minX, box.maxX, x, x + 1) && overlaps(box.minZ, box.maxZ, z, z + 1)
                                ? clip(box.minY, box.maxY, block.minY, block.maxY, d) : d;
                        case Z -> overlaps(box.minX, box.maxX, x, x + 1) && overlaps(box.minY, box.maxY, y, y + 1)
                                ? clip(box.minZ, box.maxZ, block.minZ, block.maxZ, d) : d;
                    };
                }
            }
        }
        return d;
    }

    private static boolean overlaps(double min, double max, double bMin, double bMax) {
        return max > bMin + 1e-7 && min < bMax - 1e-7;
    }

    private static double clip(double min, double max, double bMin, double bMax, double d) {
        if (d > 0 && max <= bMin + 1e-7) return Math.min(d, bMin - max);
        if (d < 0 && min >= bMax - 1e-7) return Math.max(d, bMax - min);
        return d;
    }

    /**
     * Any block that is not air, holds no fluid and cannot be replaced counts as a full cube here,
     * so waterlogged blocks let the box through. The game collides against each state's own
     * collision shape, so slabs, fences and open doors block differently there.
     */
    private static boolean isSolid(BlockState state) {
        return !state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced();
    }

    /**
     * Only counts the tick and stores the old position and rotation. The game's tick also runs the
     * base tick work, such as fire, fluids and portals.
     */
    public void tick() {
        tickCount++;
        setOldPosAndRot();
    }

    // ----- flags -----

    public boolean isPassenger() {
        return false;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return removed || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    /**
     * Gives just the name. The game also applies team formatting and adds a hover event.
     */
    public Component getDisplayName() {
        return getName();
    }

    /** The item a middle-click on this entity gives (none by default). */
    public net.minecraft.world.item.ItemStack getPickResult() {
        return null;
    }

    // ----- removal -----

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /**
     * Only marks the entity removed and drops the reason. The game keeps the reason for later
     * queries, detaches riders and tells the level.
     */
    public void remove(RemovalReason reason) {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    // ----- saving -----

    /** Saves with the type id; false for a removed entity or one that is never saved (players). */
    public boolean save(ValueOutput output) {
        if (removed || !type.canSerialize()) return false;
        write(output, saveToTag());
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        CompoundTag tag = saveToTag();
        tag.remove("id");
        write(output, tag);
    }

    /**
     * Only a TagValueInput is read, and any other input leaves the entity unchanged. The game
     * reads from any ValueInput.
     */
    public void load(ValueInput input) {
        if (input instanceof TagValueInput tags) loadFromTag(tags.tag());
    }

    /**
     * Writes only into a TagValueOutput, and any other output gets nothing. The game writes to any
     * ValueOutput.
     */
    private static void write(ValueOutput output, CompoundTag tag) {
        if (output instanceof TagValueOutput tags) {
            for (String key : tag.keySet()) tags.putTag(key, tag.get(key));
        }
    }

    /** The whole entity as NBT, with its type id. */
    public CompoundTag saveToTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        tag.put("Pos", doubles(position.x, position.y, position.z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putIntArray("UUID", uuidToIntArray(uuid));
        if (customName != null) tag.put("CustomName", componentToTag(customName));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (invisible) tag.putBoolean("Invisible", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads saveToTag's form; keys that are absent keep their current values. */
    public void loadFromTag(CompoundTag tag) {
        ListTag pos = tag.getListOrEmpty("Pos");
        if (pos.size() == 3) setPos(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0));
        ListTag motion = tag.getListOrEmpty("Motion");
        if (motion.size() == 3)
            deltaMovement = new Vec3(motion.getDoubleOr(0, 0), motion.getDoubleOr(1, 0), motion.getDoubleOr(2, 0));
        ListTag rotation = tag.getListOrEmpty("Rotation");
        if (rotation.size() == 2) {
            setYRot(rotation.getFloatOr(0, 0));
            setXRot(rotation.getFloatOr(1, 0));
        }
        setOldPosAndRot();
        onGround = tag.getBooleanOr("OnGround", false);
        invulnerable = tag.getBooleanOr("Invulnerable", false);
        tag.getIntArray("UUID").filter(a -> a.length == 4).ifPresent(a -> uuid = uuidFromIntArray(a));
        customName = tag.contains("CustomName") ? componentFromTag(tag.get("CustomName")) : null;
        customNameVisible = tag.getBooleanOr("CustomNameVisible", false);
        invisible = tag.getBooleanOr("Invisible", false);
        noGravity = tag.getBooleanOr("NoGravity", false);
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** A text as NBT: a plain string, or {text, color:"#rrggbb"} when it is coloured. */
    public static Tag componentToTag(Component c) {
        var color = c.getStyle().getColor();
        if (color == null) return StringTag.valueOf(c.getString());
        CompoundTag tag = new CompoundTag();
        tag.putString("text", c.getString());
        tag.putString("color", String.format("#%06x", color.getValue() & 0xFFFFFF));
        return tag;
    }

    public static Component componentFromTag(Tag tag) {
        if (tag instanceof CompoundTag c) {
            String color = c.getStringOr("color", "");
            var text = Component.literal(c.getStringOr("text", ""));
            return color.startsWith("#") ? text.withColor(Integer.parseInt(color.substring(1), 16)) : text;
        }
        return Component.literal(tag instanceof StringTag s ? s.value() : String.valueOf(tag));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + ", " + uuid + ", " + position + "]";
    }
}
