// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where a block item would
// place its block: the clicked block itself if it can be replaced, else the block next to the clicked face.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this(player.level(), player, hand, itemStack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack,
            BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced(this);
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }

    /** The axis direction the look vector is closest to (up or down included). */
    public Direction getNearestLookingDirection() {
        return getNearestLookingDirections()[0];
    }

    /** All six directions, nearest to the look vector first. */
    public Direction[] getNearestLookingDirections() {
        Player player = getPlayer();
        Vec3 look = player == null ? new Vec3(0, -1, 0) : player.getLookAngle();
        Direction[] all = Direction.values().clone();
        Arrays.sort(all, Comparator.comparingDouble(
                d -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        if (!replaceClicked) {
            Direction clicked = getClickedFace();
            int i = Arrays.asList(all).indexOf(clicked.getOpposite());
            for (; i > 0; i--) all[i] = all[i - 1];
            all[0] = clicked.getOpposite();
        }
        return all;
    }
}
