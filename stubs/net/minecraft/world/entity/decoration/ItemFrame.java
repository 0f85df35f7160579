// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: a frame hanging in a block
// against the face it looks out of, holding an item with a rotation (0-7); "Fixed" frames cannot be broken.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private BlockPos pos = BlockPos.ZERO;
    private Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    /**
     * Only saved and loaded here; in the game a fixed frame also refuses damage and does not let
     * players take or rotate its item.
     */
    private boolean fixed;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityTypes.ITEM_FRAME, level);
        this.pos = pos.immutable();
        setDirection(direction);
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    /** Faces the direction and hangs flat against the block behind it. */
    protected void setDirection(Direction direction) {
        this.direction = direction;
        if (direction.getAxis().isHorizontal()) {
            setXRot(0);
            setYRot(direction.get2DDataValue() * 90);
        } else {
            setXRot(-90 * direction.getAxisDirection().getStep());
            setYRot(0);
        }
        double offset = 0.46875;
        setPos(pos.getX() + 0.5 - direction.getStepX() * offset, pos.getY() + 0.5 - direction.getStepY() * offset,
                pos.getZ() + 0.5 - direction.getStepZ() * offset);
        setOldPosAndRot();
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        setItem(stack, true);
    }

    public void setItem(ItemStack stack, boolean updateNeighbours) {
        // The updateNeighbours flag is ignored here; the game's frame then updates comparator
        // output around its block.
        item = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        if (item.isEmpty()) rotation = 0;
    }

    @Override
    public ItemStack getPickResult() {
        return item.isEmpty() ? new ItemStack(Items.ITEM_FRAME) : item.copy();
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = Math.floorMod(rotation, 8);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putIntArray("block_pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
        tag.putByte("Facing", (byte) direction.get3DDataValue());
        if (!item.isEmpty()) tag.put("Item", item.save());
        tag.putByte("ItemRotation", (byte) rotation);
        tag.putFloat("ItemDropChance", 1.0f);
        tag.putBoolean("Fixed", fixed);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tag.getIntArray("block_pos").filter(p -> p.length == 3).ifPresent(p -> pos = new BlockPos(p[0], p[1], p[2]));
        setDirection(Direction.from3DDataValue(tag.getByteOr("Facing", (byte) direction.get3DDataValue())));
        item = tag.getCompound("Item").map(ItemStack::load).orElse(ItemStack.EMPTY);
        rotation = tag.getByteOr("ItemRotation", (byte) 0);
        fixed = tag.getBooleanOr("Fixed", false);
    }
}
