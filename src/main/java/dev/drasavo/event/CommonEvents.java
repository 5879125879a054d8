/*
 * Detects on the server when a player tastes food, then records the taste and notifies the client.
 * Finishing a use of a food or drink item records at once. Right-clicking a block or interacting
 * with an entity only queues a pending observation. `onServerTick` re-checks each queued
 * observation for up to six ticks, using food level, saturation and block or entity changes
 * against a snapshot taken at the click. Left-clicks are remembered for two ticks so that hitting
 * or breaking a block is not mistaken for eating it. The static lists and maps are keyed by player
 * UUID and are cleared on logout and on clone.
 */
package dev.drasavo.event;

import com.mojang.logging.LogUtils;

import dev.drasavo.DrasaVo;
import dev.drasavo.data.DescriptionMode;
import dev.drasavo.data.PersonalTasteEvent;
import dev.drasavo.data.PlayerCustomEntries;
import dev.drasavo.data.TasteEntry;
import dev.drasavo.data.TasteEntryManager;
import dev.drasavo.data.TasteHistory;
import dev.drasavo.network.TasteNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Registered on the game event bus, so every handler here runs for game events and shares the
 * static collections below.
 */
@EventBusSubscriber(modid = "drasavo", bus = EventBusSubscriber.Bus.GAME)
public final class CommonEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pending observations are checked once per server tick, so an undecided entry is discarded on
     * its sixth check.
     */
    private static final int PLACED_FOOD_OBSERVATION_TICKS = 6;
    /**
     * Holds at most one entry per player, dimension, position and hand, because a new click
     * replaces a matching entry before it is added.
     */
    private static final List<PendingBlockTaste> PENDING_BLOCK_TASTES = new ArrayList<>();
    /**
     * Holds at most one entry per player, dimension and entity id, since both entity interaction
     * events may fire for one click.
     */
    private static final List<PendingEntityTaste> PENDING_ENTITY_TASTES = new ArrayList<>();
    /**
     * Tick at which each player last recorded each item, used by `recordTaste` to drop repeated
     * signals that arrive within two ticks.
     */
    private static final Map<TasteKey, Integer> LAST_RECORDED_TASTES = new HashMap<>();
    /**
     * Only the latest left-click per player is kept, so an earlier attack on another block stops
     * counting once a new one happens.
     */
    private static final Map<UUID, RecentBlockAttack> RECENT_BLOCK_ATTACKS = new HashMap<>();

    /**
     * These paths are excluded only in the `minecraft` namespace and only for drink-animation
     * items without food properties. For example, `minecraft:milk_bucket` is rejected while
     * `othermod:milk_bucket` is accepted.
     */
    private static final Set<String> NON_CULINARY_DRINKS = Set.of(
            "potion", "splash_potion", "lingering_potion", "milk_bucket", "ominous_bottle");

    /**
     * Matched as whole underscore-separated tokens of a block path by `containsPathToken`, not as
     * plain substrings.
     */
    private static final Set<String> PLACED_FOOD_MARKERS = Set.of(
            "cake", "pie", "tart", "pizza", "feast", "meal", "dish", "platter", "serving",
            "roast", "stew", "soup", "pudding", "paella", "fondue");

    /**
     * Compared against lowercased block state property names; a change in any such property's
     * value reads as a serving being taken.
     */
    private static final Set<String> SERVING_STATE_MARKERS = Set.of(
            "bite", "bites", "serving", "servings", "portion", "portions", "slice", "slices", "helping", "helpings");

    private CommonEvents() {
    }

    @SubscribeEvent
    public static void onFoodFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!isTasteableConsumedItem(player, event.getItem())) {
            return;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(event.getItem().getItem());
        if (itemId != null) {
            recordTaste(player, itemId);
        }
    }

    /**
     * Runs at lowest priority so that cancellation and use-block denials set by other handlers are
     * visible here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlacedFoodUsed(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // If the block use was cancelled or denied, nothing can be eaten, so no observation is
        // queued.
        if (player.isSpectator() || event.isCanceled() || event.getUseBlock() == TriState.FALSE) {
            return;
        }

        // A left-click on this same position within the last two ticks means the player is hitting
        // the block, not eating from it.
        if (wasRecentlyAttacked(player, event.getPos())) {
            return;
        }

        BlockState state = event.getLevel().getBlockState(event.getPos());
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (blockId == null) {
            return;
        }

        // A configured entry for the block wins. Otherwise the block's item form is used only in
        // personal mode when it looks like food, or when the player has an effective custom entry
        // for that item. Anything else yields null and no observation.
        ResourceLocation itemId = TasteEntryManager.findForBlock(blockId).map(TasteEntry::itemId).orElseGet(() -> {
            ItemStack represented = new ItemStack(state.getBlock().asItem());
            // Blocks with no item form give an empty stack, so they can only be tasted through a
            // configured block entry.
            if (represented.isEmpty()) {
                return null;
            }
            ResourceLocation candidate = BuiltInRegistries.ITEM.getKey(represented.getItem());
            boolean personalFood = TasteHistory.getMode(player) == DescriptionMode.PERSONAL
                    && isPotentialPlacedFood(player, blockId, represented);
            return personalFood || PlayerCustomEntries.findEffective(player, candidate).isPresent() ? candidate : null;
        });
        if (itemId == null) {
            return;
        }

        // Food level and saturation are snapshotted here so that `observe` can later detect a gain
        // caused by this click.
        FoodData food = player.getFoodData();
        PendingBlockTaste pending = new PendingBlockTaste(player.getServer(), player.getUUID(),
                player.level().dimension().location(), event.getPos().immutable(), state,
                food.getFoodLevel(), food.getSaturationLevel(), itemId,
                event.getHand(), player.getItemInHand(event.getHand()).isEmpty());
        // Removing a matching entry first restarts the six-tick window on repeated clicks instead
        // of stacking duplicate observations.
        PENDING_BLOCK_TASTES.removeIf(existing -> existing.sameInteraction(pending));
        PENDING_BLOCK_TASTES.add(pending);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockAttacked(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ResourceLocation dimensionId = player.level().dimension().location();
        BlockPos pos = event.getPos().immutable();
        RECENT_BLOCK_ATTACKS.put(player.getUUID(), new RecentBlockAttack(dimensionId, pos, player.tickCount));
        PENDING_BLOCK_TASTES.removeIf(value -> value.matches(player.getUUID(), dimensionId, pos));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityFoodUsed(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isSpectator() || event.isCanceled()) {
            return;
        }
        observeEntityInteraction(player, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityFoodUsedPrecisely(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isSpectator() || event.isCanceled()) {
            return;
        }
        observeEntityInteraction(player, event.getTarget());
    }

    /**
     * Personal mode accepts any entity that represents an item. Other modes need a food or
     * culinary drink, or an effective custom entry for the item.
     */
    private static void observeEntityInteraction(ServerPlayer player, Entity target) {
        ItemStack represented = representedStack(target);
        if (represented.isEmpty()) {
            return;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(represented.getItem());
        if (itemId == null || (TasteHistory.getMode(player) != DescriptionMode.PERSONAL
                && !isTasteableConsumedItem(player, represented)
                && PlayerCustomEntries.findEffective(player, itemId).isEmpty())) {
            return;
        }
        FoodData food = player.getFoodData();
        PendingEntityTaste pending = new PendingEntityTaste(player.getServer(), player.getUUID(),
                player.level().dimension().location(), target.getId(), represented.copy(),
                food.getFoodLevel(), food.getSaturationLevel(), itemId);
        PENDING_ENTITY_TASTES.removeIf(existing -> existing.sameInteraction(pending));
        PENDING_ENTITY_TASTES.add(pending);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Iterator<PendingBlockTaste> iterator = PENDING_BLOCK_TASTES.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().observe()) {
                iterator.remove();
            }
        }
        Iterator<PendingEntityTaste> entityIterator = PENDING_ENTITY_TASTES.iterator();
        while (entityIterator.hasNext()) {
            if (entityIterator.next().observe()) {
                entityIterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        TasteHistory.copyPersistedData(event.getOriginal(), event.getEntity());
        UUID playerId = event.getEntity().getUUID();
        PENDING_BLOCK_TASTES.removeIf(value -> value.playerId.equals(playerId));
        PENDING_ENTITY_TASTES.removeIf(value -> value.playerId.equals(playerId));
        LAST_RECORDED_TASTES.keySet().removeIf(value -> value.playerId().equals(playerId));
        RECENT_BLOCK_ATTACKS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PlayerCustomEntries.clear(player);
        TasteNetwork.clearPending(player);
        UUID playerId = player.getUUID();
        PENDING_BLOCK_TASTES.removeIf(value -> value.playerId.equals(playerId));
        PENDING_ENTITY_TASTES.removeIf(value -> value.playerId.equals(playerId));
        LAST_RECORDED_TASTES.keySet().removeIf(value -> value.playerId().equals(playerId));
        RECENT_BLOCK_ATTACKS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        TasteNetwork.sendModeState(player);

        if (TasteHistory.hasReceivedStarterJournal(player)) {
            return;
        }

        ItemStack journal = new ItemStack(DrasaVo.JOURNAL.get());
        // A player who already carries a journal is only marked as having received one; no second
        // copy is given.
        if (player.getInventory().contains(journal)) {
            TasteHistory.markStarterJournalReceived(player);
            return;
        }

        // If the inventory cannot take the whole stack, the remainder is dropped at the player
        // with no pickup delay. If the drop yields no entity, the method returns before marking
        // the flag, so the grant is tried again at the next login.
        boolean stored = player.getInventory().add(journal);
        if (!stored && !journal.isEmpty()) {
            ItemEntity dropped = player.drop(journal, false);
            if (dropped == null) {
                return;
            }
            dropped.setNoPickUpDelay();
        }

        TasteHistory.markStarterJournalReceived(player);
        player.displayClientMessage(Component.translatable("drasavo.starter_journal.received"), true);
    }

    private static void recordTaste(ServerPlayer player, ResourceLocation itemId) {
        // `put` always stores the current tick, even for ignored signals. For example, signals at
        // ticks 100, 102 and 104 record only at 100: the signal at 102 is within two ticks of 100,
        // and 104 is within two ticks of the stored 102.
        TasteKey key = new TasteKey(player.getUUID(), itemId);
        Integer lastTick = LAST_RECORDED_TASTES.put(key, player.tickCount);
        if (lastTick != null && player.tickCount - lastTick <= 2) {
            LOGGER.debug("Ignored duplicate taste signal {} for {}", itemId, player.getGameProfile().getName());
            return;
        }

        // Personal mode records and sends every taste. Other modes only show a popup the first
        // time an item with an effective custom entry is tasted.
        if (TasteHistory.getMode(player) == DescriptionMode.PERSONAL) {
            PersonalTasteEvent event = TasteHistory.recordPersonalTaste(player, itemId);
            TasteNetwork.sendPersonalTaste(player, TasteHistory.personalScope(player), event);
            return;
        }

        PlayerCustomEntries.findEffective(player, itemId).ifPresent(entry -> {
            if (TasteHistory.markFirstTaste(player, itemId)) {
                TasteNetwork.sendTastePopup(player, entry);
            }
        });
    }

    private static boolean isTasteableConsumedItem(ServerPlayer player, ItemStack stack) {
        // Food properties are checked first, so any edible item passes. Non-food items pass only
        // with the drink animation and only if they are not excluded vanilla drinks.
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.getFoodProperties(player) != null) {
            return true;
        }
        if (stack.getUseAnimation() != UseAnim.DRINK) {
            return false;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return itemId != null && (!itemId.getNamespace().equals("minecraft")
                || !NON_CULINARY_DRINKS.contains(itemId.getPath()));
    }

    private static boolean isPotentialPlacedFood(ServerPlayer player, ResourceLocation blockId, ItemStack represented) {
        // Anything edible or culinary-drinkable as an item counts. Otherwise the block path alone
        // decides, through the marker tokens.
        if (isTasteableConsumedItem(player, represented)) {
            return true;
        }

        String path = blockId.getPath().toLowerCase();
        return PLACED_FOOD_MARKERS.stream().anyMatch(marker -> containsPathToken(path, marker));
    }

    /**
     * Using the marker "pie": `pie`, `pie_block`, `apple_pie` and `big_pie_slice` match, while
     * `pierogi` and `magpie` do not.
     */
    private static boolean containsPathToken(String path, String marker) {
        return path.equals(marker)
                || path.startsWith(marker + "_")
                || path.endsWith("_" + marker)
                || path.contains("_" + marker + "_");
    }

    /**
     * Attack time and current time both use the player's own `tickCount`. An attack at tick 50
     * blocks clicks on that position through tick 52.
     */
    private static boolean wasRecentlyAttacked(ServerPlayer player, BlockPos pos) {
        RecentBlockAttack attack = RECENT_BLOCK_ATTACKS.get(player.getUUID());
        return attack != null && attack.blocks(player.level().dimension().location(), pos, player.tickCount);
    }

    /**
     * A block swap never counts as a serving change here. Only a changed value of a marked
     * property on the same block does, such as a cake's `bites` going from 0 to 1.
     */
    private static boolean hasServingStateChange(BlockState before, BlockState current) {
        if (before.getBlock() != current.getBlock()) {
            return false;
        }
        return before.getValues().entrySet().stream().anyMatch(entry ->
                SERVING_STATE_MARKERS.contains(entry.getKey().getName().toLowerCase())
                        && !entry.getValue().equals(current.getValues().get(entry.getKey())));
    }

    private static ItemStack representedStack(Entity entity) {
        // Returns copies, so the stored snapshot cannot change when the entity's own stack is
        // changed later.
        if (entity instanceof ItemEntity itemEntity) {
            return itemEntity.getItem().copy();
        }
        ItemStack result = entity.getPickResult();
        return result == null ? ItemStack.EMPTY : result.copy();
    }

    /**
     * Key for the duplicate-signal map: the same item eaten by different players never collides.
     */
    private record TasteKey(UUID playerId, ResourceLocation itemId) {
    }

    private record RecentBlockAttack(ResourceLocation dimensionId, BlockPos pos, int tick) {
        /**
         * True only for the same dimension and position within two ticks of the attack.
         */
        private boolean blocks(ResourceLocation currentDimension, BlockPos currentPos, int currentTick) {
            return dimensionId.equals(currentDimension) && pos.equals(currentPos) && currentTick - tick <= 2;
        }
    }

    /**
     * Snapshot of one right-click on a block, re-checked every tick until it is confirmed,
     * rejected or times out.
     */
    private static final class PendingBlockTaste {
        private final MinecraftServer server;
        private final UUID playerId;
        private final ResourceLocation dimensionId;
        private final BlockPos pos;
        private final BlockState beforeState;
        private final int beforeFood;
        private final float beforeSaturation;
        private final ResourceLocation itemId;
        private final InteractionHand hand;
        private final boolean emptyHandAtStart;
        private int ticksRemaining = PLACED_FOOD_OBSERVATION_TICKS;
        /**
         * Sticky across ticks, so a nutrition gain seen before the block changes still supports a
         * confirmation on a later tick.
         */
        private boolean nutritionChanged;

        private PendingBlockTaste(MinecraftServer server, UUID playerId, ResourceLocation dimensionId, BlockPos pos,
                BlockState beforeState, int beforeFood, float beforeSaturation, ResourceLocation itemId, InteractionHand hand, boolean emptyHandAtStart) {
            this.server = server;
            this.playerId = playerId;
            this.dimensionId = dimensionId;
            this.pos = pos;
            this.beforeState = beforeState;
            this.beforeFood = beforeFood;
            this.beforeSaturation = beforeSaturation;
            this.itemId = itemId;
            this.hand = hand;
            this.emptyHandAtStart = emptyHandAtStart;
        }

        /**
         * The hand is part of identity here, unlike `matches`, which attacks use to clear entries
         * for both hands.
         */
        private boolean sameInteraction(PendingBlockTaste other) {
            return playerId.equals(other.playerId) && dimensionId.equals(other.dimensionId)
                    && pos.equals(other.pos) && hand == other.hand;
        }

        private boolean matches(UUID otherPlayerId, ResourceLocation otherDimensionId, BlockPos otherPos) {
            return playerId.equals(otherPlayerId) && dimensionId.equals(otherDimensionId) && pos.equals(otherPos);
        }

        /**
         * Returns true when the entry should be removed from the pending list.
         */
        private boolean observe() {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // A player who went offline or changed dimension can no longer be compared against
            // this position, so the entry is dropped.
            if (player == null || !player.level().dimension().location().equals(dimensionId)) {
                return true;
            }

            FoodData food = player.getFoodData();
            // The 0.001 margin keeps float noise in saturation from reading as a gain.
            nutritionChanged |= food.getFoodLevel() > beforeFood
                    || food.getSaturationLevel() > beforeSaturation + 0.001F;
            BlockState currentState = player.level().getBlockState(pos);
            boolean stateChanged = !currentState.equals(beforeState);
            boolean sameBlock = currentState.getBlock() == beforeState.getBlock();
            boolean blockRemoved = currentState.isAir();
            boolean servingStateChanged = hasServingStateChange(beforeState, currentState);
            boolean recentlyAttacked = wasRecentlyAttacked(player, pos);
            // A food level of 20 at the start is treated as full hunger, where no nutrition can be
            // gained and the serving-state rule must decide.
            boolean confirmed = PlacedFoodTasteGuard.confirmsTaste(nutritionChanged, beforeFood >= 20, emptyHandAtStart,
                    stateChanged, sameBlock, blockRemoved, servingStateChanged, recentlyAttacked);
            if (confirmed) {
                recordTaste(player, itemId);
                LOGGER.debug("Confirmed placed-food taste {} for {} at {} (stateChanged={}, servingStateChanged={}, removed={}, nutritionChanged={})",
                        itemId, player.getGameProfile().getName(), pos, stateChanged, servingStateChanged,
                        blockRemoved, nutritionChanged);
                return true;
            }
            // An attack, or the block being replaced by a different non-air block, ends the
            // observation early without recording.
            if (recentlyAttacked || (stateChanged && !sameBlock && !blockRemoved)) {
                LOGGER.debug("Rejected non-food block change {} for {} at {} (attacked={}, replaced={})",
                        itemId, player.getGameProfile().getName(), pos, recentlyAttacked,
                        stateChanged && !sameBlock && !blockRemoved);
                return true;
            }

            // Decremented only on ticks that neither confirm nor reject, so six undecided checks
            // discard the entry.
            ticksRemaining--;
            if (ticksRemaining <= 0) {
                LOGGER.debug("Ignored placed-food interaction {} for {} at {} (stateChanged={}, nutritionChanged={})",
                        itemId, player.getGameProfile().getName(), pos, stateChanged, nutritionChanged);
                return true;
            }
            return false;
        }
    }

    /**
     * Entity counterpart of `PendingBlockTaste`, comparing the entity's represented stack instead
     * of a block state.
     */
    private static final class PendingEntityTaste {
        private final MinecraftServer server;
        private final UUID playerId;
        private final ResourceLocation dimensionId;
        private final int entityId;
        private final ItemStack beforeStack;
        private final int beforeFood;
        private final float beforeSaturation;
        private final ResourceLocation itemId;
        private int ticksRemaining = PLACED_FOOD_OBSERVATION_TICKS;

        private PendingEntityTaste(MinecraftServer server, UUID playerId, ResourceLocation dimensionId,
                int entityId, ItemStack beforeStack, int beforeFood, float beforeSaturation, ResourceLocation itemId) {
            this.server = server;
            this.playerId = playerId;
            this.dimensionId = dimensionId;
            this.entityId = entityId;
            this.beforeStack = beforeStack;
            this.beforeFood = beforeFood;
            this.beforeSaturation = beforeSaturation;
            this.itemId = itemId;
        }

        private boolean sameInteraction(PendingEntityTaste other) {
            return playerId.equals(other.playerId) && dimensionId.equals(other.dimensionId)
                    && entityId == other.entityId;
        }

        private boolean observe() {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null || !player.level().dimension().location().equals(dimensionId)) {
                return true;
            }
            FoodData food = player.getFoodData();
            // Recomputed each tick against the fixed snapshot rather than latched, so a gain
            // counts only if it is still present when checked.
            boolean nutritionChanged = food.getFoodLevel() > beforeFood
                    || food.getSaturationLevel() > beforeSaturation + 0.001F;
            Entity target = player.level().getEntity(entityId);
            // A missing or dead entity is treated as an empty stack, which counts as the serving
            // changing.
            ItemStack now = target == null || !target.isAlive() ? ItemStack.EMPTY : representedStack(target);
            // The serving counts as changed if the stack is gone, differs in item or components,
            // or has a smaller count.
            boolean servingChanged = now.isEmpty() || !ItemStack.isSameItemSameComponents(beforeStack, now)
                    || now.getCount() < beforeStack.getCount();
            // For entities, a nutrition gain alone confirms the taste. At full hunger, any serving
            // change confirms it, whatever the player held.
            if (nutritionChanged || (beforeFood >= 20 && servingChanged)) {
                recordTaste(player, itemId);
                LOGGER.debug("Confirmed entity-food taste {} for {} (entity={}, nutritionChanged={}, servingChanged={})",
                        itemId, player.getGameProfile().getName(), entityId, nutritionChanged, servingChanged);
                return true;
            }
            // The counter is decremented before the test, so the entry is removed on its sixth
            // undecided check.
            if (--ticksRemaining <= 0) {
                LOGGER.debug("Ignored entity-food interaction {} for {} (entity={})",
                        itemId, player.getGameProfile().getName(), entityId);
                return true;
            }
            return false;
        }
    }
}
