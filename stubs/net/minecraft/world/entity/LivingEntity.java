// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: attribute values, health, damage (fall damage
// through hurtServer, which isInvulnerableTo can refuse), hands, swing, jump, and the per-tick movement (aiStep ->
// travel: gravity, friction, block collision).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    /** Movement input of this tick: strafe (left +), up, forward. */
    public float xxa, yya, zza;
    protected boolean jumping;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    private float health = 20.0f;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Attributes keep their default values (nothing here modifies them). */
    public double getAttributeValue(Attribute attribute) {
        return attribute.defaultValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0f, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
    }

    /** Takes the damage unless invulnerable to it (or already dead); dying is not modelled. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || health <= 0 || amount <= 0) return false;
        setHealth(health - amount);
        return true;
    }

    /** As the game's: each block fallen beyond the 3 safe ones costs one health point, on the server. */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = Mth.ceil((fallDistance - 3.0) * multiplier);
        return damage > 0 && level() instanceof ServerLevel level && hurtServer(level, source, damage);
    }

    /** Leaves the ground upwards. */
    public void jumpFromGround() {
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public void swing(InteractionHand hand) {
        swing(hand, SwingAnimation.DEFAULT, false);
    }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    @Override
    public void tick() {
        super.tick();
        if (swinging && ++swingTime >= SwingAnimation.DEFAULT.duration()) {
            swinging = false;
            swingTime = 0;
        }
        aiStep();
    }

    public void aiStep() {
        travel(new Vec3(xxa, yya, zza));
    }

    /** Speed of input-driven motion per tick. */
    protected float getSpeed() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                * (isSprinting() ? 1.3f : 1.0f);
    }

    /** Adds the input turned by the yaw, moves, then applies drag and gravity. */
    public void travel(Vec3 input) {
        float speed = onGround() || isNoGravity() ? getSpeed() : getSpeed() * 0.2f;
        setDeltaMovement(getDeltaMovement().add(inputToWorld(input, speed)));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        double friction = onGround() ? 0.546 : 0.91;
        double y = isNoGravity() ? m.y * 0.98 : (m.y - 0.08) * 0.98;
        setDeltaMovement(m.x * friction, y, m.z * friction);
    }

    /** The input (x strafe, z forward) rotated by the yaw into a world vector of length up to speed. */
    protected Vec3 inputToWorld(Vec3 input, float speed) {
        double len = input.lengthSqr();
        if (len < 1e-7) return Vec3.ZERO;
        Vec3 v = (len > 1 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        return new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin);
    }
}
