package fr.jalronor.blockedit.client.capabilities;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.capability.CapabilityState;
import fr.jalronor.blockedit.capability.CopiedBlock;
import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.backend.StateStrings;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.tools.Symmetry;
import fr.jalronor.blockedit.mixin.BlockItemInvoker;
import fr.jalronor.blockedit.protocol.BufferBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Gestion cliente des capacités : bascule, icônes, et actions de pose/casse associées
 * (bricolage, remplacement, angel, bulldozer, actions à distance).
 */
public final class Capabilities {

	// ----- Angel ----- (pose dans le vide devant le joueur) ------------------------------------
	private static final double ANGEL_DISTANCE = 3.0;
	private static final int ANGEL_COLOR = 0xFFFFFFFF;

	// ----- Bulldozer ----- (casse continue) ---------------------------------------------------
	private static final int BULLDOZER_COOLDOWN = 10;

	private Capabilities() {
	}

	public static void init() {
		ClientConfig.load();
		// Le joueur local devient propriétaire de l'état des capacités à la connexion.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> CapabilityState.setOwner(client.player.getUUID()));
	}

	private static final Map<Capability, ItemStack> ICONS = new EnumMap<>(Capability.class);

	/** Item représentatif affiché sur le bouton d'une capacité. */
	public static ItemStack icon(Capability c) {
		// Icons are created once per capability and then reused. The switch covers every enum
		// constant.
		return ICONS.computeIfAbsent(c, k -> new ItemStack(switch (k) {
			case INFINITE_REACH -> Items.SPYGLASS;
			case FAST_PLACE -> Items.SUGAR;
			case ANGEL -> Items.FEATHER;
			case BULLDOZER -> Items.DIAMOND_PICKAXE;
			case REPLACE -> Items.BRUSH;
			case FORCE_PLACE -> Items.ANVIL;
			case NO_UPDATES -> Items.BARRIER;
			case TINKER -> Items.DEBUG_STICK;
			case NO_CLIP -> Items.ENDER_EYE;
			case FREEZE_GRAVITY -> Items.SAND;
		}));
	}

	// ----- Lecture (délègue à CapabilityState) --------------------------------------------------

	public static boolean has(Capability c) {
		// Reads as off whenever the backend is disabled, even if the capability is set.
		return CapabilityState.has(c) && Backends.get().isEnabled();
	}

	/** Bascule d'une capacité ; les capacités partagées exigent la permission en multijoueur. */
	public static void toggle(Capability c) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Ownership is reclaimed before toggling, so the change is recorded for the current
		// player.
		if (player != null) CapabilityState.setOwner(player.getUUID());
		// On a remote backend, shared capabilities need world-change permission. Non-shared ones
		// toggle freely.
		if (c.shared() && Backends.get().isRemote() && !Backends.get().canChangeWorld()) {
			overlay("§cPermission blockedit.world requise.");
			return;
		}
		// When the backend handles the toggle, the local state is left untouched here, with no
		// sync and no overlay.
		if (Backends.get().toggleShared(c)) return; // bascule prise en charge par le backend
		CapabilityState.toggle(c);
		sync();
		overlay((CapabilityState.has(c) ? "§a" : "§7") + c.displayName() + " : " + (CapabilityState.has(c) ? "ON" : "OFF"));
	}

	/** Applique à {@code c} un état imposé de l'extérieur, avec overlay si l'état change. */
	public static void setShared(Capability c, boolean on) {
		// Does nothing if the state is already set, so repeated identical pushes show no overlay.
		if (CapabilityState.has(c) == on) return;
		CapabilityState.set(c, on);
		overlay((on ? "§a" : "§7") + c.displayName() + " : " + (on ? "ON" : "OFF"));
	}

	public static void scrollReach(double amount) {
		// The step is 8 below 128 and 32 from 128 up. From 120, scrolling up gives 128 and then
		// 160. From 128, scrolling down drops straight to 96.
		int step = CapabilityState.reach() < 128 ? 8 : 32;
		CapabilityState.setReach(CapabilityState.reach() + (amount > 0 ? step : -step));
		ClientConfig.save();
		sync();
	}

	/** Envoie au backend les capacités actives et la portée. */
	public static void sync() {
		Backends.get().sendCapabilities(CapabilityState.active(), CapabilityState.reach());
	}

	// ----- Placement / copie -----

	/**
	 * Clic droit : bricolage, remplacement, angel puis pose à distance, dans cet ordre.
	 * {@code true} = action gérée.
	 */
	public static boolean onUse() {
		// The order is significant because the first handler to return true takes the click.
		// Tinker only acts when the main hand holds no block, while replace and angel need one.
		return tinker() || replace() || angel() || remotePlace();
	}

	// ----- Bricolage (modifs « debug stick » isolées) -----

	/** Propriété sélectionnée par type de bloc (non persistée : repart de la première à chaque session). */
	private static final Map<Block, Property<?>> tinkerProperty = new HashMap<>();

	private static boolean tinker() {
		if (!has(Capability.TINKER)) return false;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || player.getMainHandItem().getItem() instanceof BlockItem) return false;
		if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return false;
		BlockPos pos = hit.getBlockPos();
		BlockState state = mc.level.getBlockState(pos);
		List<Property<?>> properties = new ArrayList<>(state.getProperties());
		if (properties.isEmpty()) {
			overlay("§7Bricolage : aucune propriété");
			return true;
		}
		Property<?> property = tinkerProperty.get(state.getBlock());
		// A property never chosen, or left over from another state, gives -1 and falls back to the
		// first one.
		int index = properties.indexOf(property);
		if (index < 0) {
			index = 0;
			property = properties.getFirst();
		}
		if (player.isShiftKeyDown()) {
			// Shift only moves the selection, wrapping at the end (with 3 properties, index 2 goes
			// to 0). The block is not changed.
			property = properties.get((index + 1) % properties.size());
			tinkerProperty.put(state.getBlock(), property);
			overlay("§eBricolage : propriété §f" + property.getName() + " §7= " + valueName(state, property));
		} else {
			// Each tinker edit gets its own group and is sent without neighbour updates.
			place(pos, cycle(state, property), Backends.newGroup(), false); // sans mise à jour des blocs voisins
			overlay("§eBricolage : §f" + property.getName() + " §7= §f" + valueName(cycle(state, property), property));
		}
		player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
		return true;
	}

	private static <T extends Comparable<T>> BlockState cycle(BlockState state, Property<T> property) {
		// The values are copied into a list so they can be indexed. The last value wraps to the
		// first.
		List<T> values = List.copyOf(property.getPossibleValues());
		return state.setValue(property, values.get((values.indexOf(state.getValue(property)) + 1) % values.size()));
	}

	private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}

	private static boolean replace() {
		if (!has(Capability.REPLACE)) return false;
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || !(player.getMainHandItem().getItem() instanceof BlockItem)) return false;
		var r = replacement();
		// The click is consumed even when nothing would change. While REPLACE is on and a block is
		// held, angel and remote placement are never reached.
		if (r == null) return true; // rien à remplacer : le clic est tout de même absorbé
		placeHeld(r.pos, r.state);
		player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
		return true;
	}

	private record Replacement(BlockPos pos, BlockState state) {
	}

	/**
	 * Remplacement : le bloc visé devient le bloc tenu en main. {@code null} si la capacité est off,
	 * si la main ne tient pas de bloc, si aucun bloc n'est visé ou si la cible resterait inchangée.
	 */
	private static @Nullable Replacement replacement() {
		if (!has(Capability.REPLACE)) return null;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
		ItemStack stack = player.getMainHandItem();
		if (!(stack.getItem() instanceof BlockItem item)) return null;
		// An immutable copy, so the position can be stored in the record and hashed for the ghost
		// preview.
		BlockPos pos = hit.getBlockPos().immutable();
		BlockState target = mc.level.getBlockState(pos);
		// A copied block state takes precedence over type conversion and normal placement.
		BlockState state = CopiedBlock.of(stack);
		if (state == null && typeReplace) state = ShapeVariants.convert(target, item.getBlock()); // conserve la forme de la cible
		if (state == null) {
			BlockPlaceContext ctx = new BlockPlaceContext(mc.level, player, InteractionHand.MAIN_HAND, stack, hit) {
				{
					// Places into the targeted block's position instead of the adjacent face.
					replaceClicked = true; // pose à la place du bloc visé
				}
			};
			state = item.getBlock().getStateForPlacement(ctx);
		}
		// Block states are shared instances, so identity comparison detects an unchanged target
		// and avoids a no-op placement and preview.
		return state == null || state == target ? null : new Replacement(pos, state);
	}

	private static boolean typeReplace;

	/** État persistant du mode (par défaut : désactivé). */
	public static boolean typeReplace() {
		return typeReplace;
	}

	public static void setTypeReplace(boolean value) {
		typeReplace = value;
	}

	/** Commute le mode et sauvegarde la configuration. */
	public static void toggleTypeReplace() {
		typeReplace = !typeReplace;
		ClientConfig.save();
	}

	private static boolean angel() {
		BlockPos pos = angelTarget();
		if (pos == null) return false;
		LocalPlayer player = Minecraft.getInstance().player;
		// angelTarget returned non-null, so the player exists and holds a BlockItem, which the
		// cast at 256 relies on.
		ItemStack stack = player.getMainHandItem();
		BlockPlaceContext ctx = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
				new BlockHitResult(Vec3.atCenterOf(pos), player.getDirection().getOpposite(), pos, false));
		BlockState state = CopiedBlock.of(stack);
		if (state == null) {
			state = ((BlockItem) stack.getItem()).getBlock().getStateForPlacement(ctx);
		}
		if (state == null) return false;
		placeHeld(pos, state);
		player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
		return true;
	}

	// ----- Actions à distance -----

	/** Bloc visé (backend distant actif) s'il est hors de la portée serveur ou si
	 * les mises à jour sont désactivées, null sinon. */
	private static @Nullable BlockHitResult remoteTarget() {
		if (!Backends.get().isRemote() || !Backends.get().isEnabled()) return null;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
		// Within server reach and with updates enabled, the target is left to vanilla handling.
		if (!beyondServerReach(player, hit.getBlockPos()) && !has(Capability.NO_UPDATES)) return null;
		return hit;
	}

	/** Cible pour « Poser malgré collision » : bloc visé où la pose normale est possible
	 * mais où l'état de placement est refusé. */
	private static @Nullable BlockHitResult forcedTarget() {
		if (!Backends.get().isRemote() || !has(Capability.FORCE_PLACE)) return null;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
		if (!(player.getMainHandItem().getItem() instanceof BlockItem item)
				|| CopiedBlock.of(player.getMainHandItem()) != null) return null;
		BlockPlaceContext ctx = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, player.getMainHandItem(), hit);
		// Targets only spots where placement is allowed but the item yields no state, such as a
		// collision refusal.
		return ctx.canPlace() && ((BlockItemInvoker) item).blockedit$placementState(ctx) == null ? hit : null;
	}

	private static boolean beyondServerReach(LocalPlayer player, BlockPos pos) {
		double range = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
		// Squared distance from the eye to the nearest point of the block box. With a range of
		// 4.5, anything at 20.25 or more counts as out of reach.
		return new AABB(pos).distanceToSqr(player.getEyePosition()) >= range * range;
	}

	private static boolean remotePlace() {
		BlockHitResult hit = remoteTarget();
		if (hit == null) hit = forcedTarget();
		if (hit == null) return false;
		LocalPlayer player = Minecraft.getInstance().player;
		ItemStack stack = player.getMainHandItem();
		boolean far = beyondServerReach(player, hit.getBlockPos());
		// Without a block in hand, the click is consumed only when the target is out of reach.
		if (!(stack.getItem() instanceof BlockItem item)) return far; // pas de bloc en main : absorbé seulement hors de portée
		BlockPlaceContext ctx = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit);
		BlockState copied = CopiedBlock.of(stack);
		// Priority order: an unplaceable context gives nothing, a copied state is used as is, and
		// otherwise the item's placement state is used.
		BlockState state = !ctx.canPlace() ? null
				: copied != null ? copied
				: ((BlockItemInvoker) item).blockedit$placementState(ctx);
		if (state == null && copied == null && ctx.canPlace() && has(Capability.FORCE_PLACE))
			// état refusé : nouvel essai en forçant le placement
			state = CapabilityState.forcing(() -> ((BlockItemInvoker) item).blockedit$placementState(ctx));
		// This can be the block next to the hit one, unlike the hit position.
		BlockPos pos = ctx.getClickedPos();
		// The survival check is skipped for copied states and under FORCE_PLACE.
		if (state == null || (copied == null && !has(Capability.FORCE_PLACE) && !state.canSurvive(player.level(), pos)))
			// pose refusée : clic absorbé sans envoi
			return true;
		placeHeld(pos, state);
		player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
		return true;
	}

	/** Casse à distance le bloc visé (remplacé par son éventuel fluide). */
	private static boolean remoteBreak(boolean start) {
		BlockHitResult hit = remoteTarget();
		if (hit == null) return false;
		// Held-attack continuations are consumed so vanilla mining does not progress on the remote
		// target.
		if (!start) return true; // continuation : absorbée
		Minecraft mc = Minecraft.getInstance();
		BlockPos pos = hit.getBlockPos().immutable();
		Symmetry.onBroken(pos, mc.level.getBlockState(pos));
		// Leaves the fluid behind: a waterlogged block becomes water, anything else becomes air.
		place(pos, mc.level.getFluidState(pos).createLegacyBlock(), Backends.newGroup());
		mc.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
		return true;
	}

	// ----- Bulldozer (casse en continu le bloc vise) ------------------------------------------

	/** Début de casse : bulldozer si actif, sinon casse à distance. {@code true} = géré. */
	public static boolean onAttackStart() {
		if (!has(Capability.BULLDOZER)) return remoteBreak(true);
		// One group per attack press, shared by every block broken while held. Clearing allows
		// previously broken positions to be hit again.
		bulldozerGroup = Backends.newGroup();
		bulldozed.clear();
		return bulldoze();
	}

	/** Continuation de maintien : même routing. */
	public static boolean onAttackContinue() {
		return has(Capability.BULLDOZER) ? bulldoze() : remoteBreak(false);
	}

	private static final Map<BlockPos, Long> bulldozed = new HashMap<>();
	private static int bulldozerGroup;

	/**
	 * Bulldozer : casse le bloc visé si son cooldown est passé. {@code true} si
	 * l'action est gérée (pas de casse vanilla).
	 */
	private static boolean bulldoze() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return false;
		BlockPos pos = hit.getBlockPos().immutable();
		long now = mc.level.getGameTime();
		// An entry stamped at tick 100 blocks its position through tick 110 and is dropped at 111.
		bulldozed.values()
				.removeIf(t -> now - t > BULLDOZER_COOLDOWN);
		// Returning true even when skipping keeps vanilla breaking from running.
		if (bulldozed.containsKey(pos)) return true;
		if (mc.level.getBlockState(pos)
				.isAir()) return true;
		bulldozed.put(pos, now);
		// Symmetry receives the state read before the break is sent.
		Symmetry.onBroken(pos, mc.level.getBlockState(pos));
		place(pos, Blocks.AIR.defaultBlockState(), bulldozerGroup);
		mc.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
		return true;
	}

	// ----- Envoi -----

	private static void place(BlockPos pos, BlockState state, int group) {
		// Neighbour updates follow the NO_UPDATES capability.
		place(pos, state, group, !has(Capability.NO_UPDATES));
	}

	/** Pose « de la main » : pose le bloc puis joint les données d'entité de bloc de l'objet tenu. */
	private static void placeHeld(BlockPos pos, BlockState state) {
		// Every held placement is its own group.
		place(pos, state, Backends.newGroup());
		Symmetry.onPlaced(pos, state);
		String content = heldBlockEntity(pos, state);
		if (content != null) Backends.get().setBlockEntity(pos.getX(), pos.getY(), pos.getZ(), content);
	}

	/**
	 * Données d'entité de bloc à joindre à une pose de la main : {@code null} si le bloc n'a pas d'entité,
	 * si l'objet ne change rien au défaut ou en cas d'erreur, sinon le NBT complet de l'entité.
	 */
	private static @Nullable String heldBlockEntity(BlockPos pos, BlockState state) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || !(state.getBlock() instanceof EntityBlock block)) return null;
		ItemStack stack = player.getMainHandItem();
		BlockEntity blockEntity = block.newBlockEntity(pos, state);
		if (blockEntity == null) return null;
		RegistryAccess registries = player.level().registryAccess();
		try {
			// Snapshot of a fresh entity, compared below to detect whether the item changed
			// anything.
			CompoundTag before = blockEntity.saveWithoutMetadata(registries);
			// données d'entité de l'objet, réservées aux opérateurs pour certains types
			TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
			if (data != null && data.type() == blockEntity.getType()
					&& (!data.type().onlyOpCanSetNbt() || player.canUseGameMasterBlocks())) {
				data.loadInto(blockEntity, registries);
			}
			blockEntity.applyComponentsFromItemStack(stack);
			CompoundTag after = blockEntity.saveWithoutMetadata(registries);
			return after.equals(before) ? null : after.toString(); // identique au défaut : rien à joindre
		} catch (RuntimeException e) {
			return null; // entité illisible : rien à joindre
		}
	}

	/** Poses internes : {@code neighbors = false} les soustrait à la mise à jour de blocs standard. */
	private static void place(BlockPos pos, BlockState state, int group, boolean neighbors) {
		var buffer = new BufferBuilder();
		buffer.set(pos.getX(), pos.getY(), pos.getZ(), StateStrings.of(state));
		// The history label is set before sending, so it names this buffer.
		HistoryLog.label(state.isAir() ? "Casser" : "Poser · " + state.getBlock().getName().getString());
		Backends.get().sendBuffer(buffer, neighbors, group);
	}

	private static void overlay(String message) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) {
			player.sendOverlayMessage(Lang.lit(message));
		}
	}

	// ----- Rendu : cible angel et aperçu du remplacement -----

	public static void render() {
		BlockPos pos = angelTarget();
		if (pos != null) {
			Gizmos.cuboid(pos, 0f, GizmoStyle.stroke(ANGEL_COLOR, 1.5f));
		}
		var r = replacement();
		// The preview is hidden while a screen is open. The hash key changes whenever the position
		// or state does.
		if (r != null && Minecraft.getInstance().gui.screen() == null) {
			GhostRenderer.show("replace", Objects.hash(r.pos, r.state), BlockPos.ZERO, () -> {
				var set = new GhostSet();
				set.add(r.pos, r.state);
				return set;
			}, true);
		}
	}

	/** Position dans le vide devant le joueur (quand il ne vise rien et tient un bloc), si elle est libre. */
	private static @Nullable BlockPos angelTarget() {
		if (!has(Capability.ANGEL)) return null;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null || mc.level == null) return null;
		// Only when nothing is targeted. A null hit result also disables it.
		if (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.MISS) return null;

		if (!(player.getMainHandItem().getItem() instanceof BlockItem)) {
			return null;
		}
		// A point 3 blocks along the look vector from the eye, rounded down to its block.
		BlockPos pos = BlockPos.containing(player.getEyePosition()
				.add(player.getLookAngle()
						.scale(ANGEL_DISTANCE)));
		// The block must be replaceable, such as air, and inside build height.
		return mc.level.getBlockState(pos)
				.canBeReplaced() && !mc.level.isOutsideBuildHeight(pos) ? pos : null;
	}
}
