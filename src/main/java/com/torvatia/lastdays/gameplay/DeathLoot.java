/*
 * Gives dropped death items an expiry measured on one world clock, kept as two tags on each stack.
 * configure stamps a random batch id and an absolute expiry tick. joined recomputes lifespan after
 * loading, or discards the item if its time has run out, and queues it for tick. tick checks up to
 * 64 queued items per level per tick and discards expired ones. expiring stops the normal lifespan
 * end while time remains, and pickup strips the markers from every inventory stack in the picked
 * batch.
 */
package com.torvatia.lastdays.gameplay;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class DeathLoot {
    /**
     * Tag key holding the batch UUID. Stacks from different batches have different tags, so they
     * do not merge.
     */
    public static final String BATCH = "LastDaysDeathBatch";
    /**
     * Tag key holding the absolute game tick at which the item expires.
     */
    public static final String EXPIRES = "LastDaysDeathExpires";

    /**
     * One queue per server level. Weak keys let an unloaded level's state be collected.
     */
    private static final WeakHashMap<ServerLevel, State> TRACKED = new WeakHashMap<>();

    /**
     * Reads the time of the level returned by m_129783_, whatever level the item is in, so every
     * expiry is measured on that single clock.
     */
    private static long now(final ItemEntity entity) {
        return entity.m_9236_().m_7654_().m_129783_().m_46467_();
    }

    private DeathLoot() {
    }

    public static void configure(final Collection<ItemEntity> drops, final int minutes) {
        for (ItemEntity entity : drops) {
            // Minutes are clamped to 1 to 1440 and multiplied by 1200 ticks. For example, 0 gives
            // 1200, 30 gives 36000, and 2000 gives 1728000, the same cap used elsewhere in this
            // class. Each entity gets its own random batch.
            entity.lifespan = Math.max(1, Math.min(1440, minutes)) * 1200;
            entity.m_32055_().m_41784_().m_128362_(BATCH, UUID.randomUUID());
            entity.m_32055_().m_41784_().m_128356_(EXPIRES, now(entity) + entity.lifespan);
        }
    }

    private static final class State {
        final ArrayDeque<WeakReference<ItemEntity>> queue = new ArrayDeque<>();
        /**
         * Guards against queueing the same entity twice when it joins more than once.
         */
        final WeakHashMap<ItemEntity, Boolean> seen = new WeakHashMap<>();
    }

    @SubscribeEvent
    public static void joined(final EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel world && event.getEntity() instanceof ItemEntity item
                && item.m_32055_().m_41783_() != null && item.m_32055_().m_41783_().m_128403_(BATCH)) {
            long remaining = item.m_32055_().m_41783_().m_128454_(EXPIRES) - now(item);
            // Expired loot is discarded and its join is cancelled, so it never shows up in the
            // world again.
            if (remaining <= 0L) {
                item.m_146870_();
                event.setCanceled(true);
                return;
            }
            // A negative age is reset so the lifespan below is measured from zero.
            if (item.m_32059_() < 0) {
                CompoundTag tag = new CompoundTag();
                item.m_7380_(tag);
                tag.m_128376_("Age", (short) 0);
                item.m_7378_(tag);
            }
            // Lifespan is the current age plus the remaining ticks, capped at 1728000. With age
            // 100 and 600 ticks left, this gives 700, so the item runs out 600 ticks from now.
            item.lifespan = item.m_32059_() + (int) Math.min(1728000L, remaining);
            State state = TRACKED.computeIfAbsent(world, unused -> new State());
            if (state.seen.put(item, true) == null) {
                state.queue.add(new WeakReference<>(item));
            }
        }
    }

    @SubscribeEvent
    public static void levelTick(final TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel world) {
            tick(world);
        }
    }

    public static void tick(final ServerLevel world) {
        State state = TRACKED.get(world);
        if (state == null) {
            return;
        }
        // The count is fixed before the loop, so re-queued items are not checked twice in one
        // tick. With 200 tracked items, a full pass takes 4 ticks.
        int checks = Math.min(64, state.queue.size());
        for (int i = 0; i < checks; i++) {
            WeakReference<ItemEntity> ref = state.queue.remove();
            ItemEntity item = ref.get();
            // Unexpired items go back to the tail of the queue. Removed items, items in another
            // level and items whose markers are gone leave the queue and the seen map, so a later
            // join can queue them again.
            if (item != null && !item.m_213877_() && item.m_9236_() == world
                    && item.m_32055_().m_41783_() != null
                    && item.m_32055_().m_41783_().m_128403_(BATCH)) {
                if (now(item) >= item.m_32055_().m_41783_().m_128454_(EXPIRES)) {
                    item.m_146870_();
                    state.seen.remove(item);
                } else {
                    state.queue.add(ref);
                }
            } else if (item != null) {
                state.seen.remove(item);
            }
        }
    }

    @SubscribeEvent
    public static void expiring(final ItemExpireEvent event) {
        ItemEntity item = event.getEntity();
        CompoundTag tag = item.m_32055_().m_41783_();
        if (!item.m_9236_().f_46443_ && tag != null && tag.m_128403_(BATCH)) {
            long remaining = tag.m_128454_(EXPIRES) - now(item);
            // Cancelling while time remains, and adding the remaining ticks capped at 1728000,
            // keeps the item alive until its absolute expiry.
            if (remaining > 0L) {
                event.setCanceled(true);
                event.setExtraLife((int) Math.min(1728000L, remaining));
            }
        }
    }

    @SubscribeEvent
    public static void pickup(final PlayerEvent.ItemPickupEvent event) {
        ItemStack picked = event.getStack();
        if (event.getEntity().m_9236_().f_46443_ || picked.m_41783_() == null
                || !picked.m_41783_().m_128403_(BATCH)) {
            return;
        }

        UUID batch = picked.m_41783_().m_128342_(BATCH);
        Inventory inventory = event.getEntity().m_150109_();
        // Every stack in this list carrying the picked batch is cleaned, not just the picked one,
        // because the whole batch came from one dropped entity.
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41783_() != null && stack.m_41783_().m_128403_(BATCH)
                    && stack.m_41783_().m_128342_(BATCH).equals(batch)) {
                ItemStack clean = stack.m_41777_();
                clean.m_41783_().m_128473_(BATCH);
                clean.m_41783_().m_128473_(EXPIRES);
                if (clean.m_41783_().m_128456_()) {
                    clean.m_41751_(null);
                }
                // The slot is emptied before the cleaned copy is added back, so the copy can merge
                // with other unmarked stacks. Anything that does not fit is handed to m_36176_
                // instead.
                inventory.m_6836_(slot, ItemStack.f_41583_);
                if (!inventory.m_36054_(clean)) {
                    event.getEntity().m_36176_(clean, false);
                }
            }
        }
        inventory.m_6596_();
    }
}
