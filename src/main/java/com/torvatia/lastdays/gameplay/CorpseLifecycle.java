/*
 * Turns the death of a player or human NPC into a corpse entity that holds their items. At death,
 * death() stores per-entity snapshots of the standard equipment, the extra clothing slots and the
 * appearance in three weak maps. Later, during the drops event, capture() uses those snapshots to
 * pull matching stacks out of the dropped items, spawns the corpse, and leaves only what did not
 * fit as ground drops. drops() also turns loot saved in an entity's persistent data into timed
 * drops. Its timers use the DeathLoot tag keys.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.CorpseEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class CorpseLifecycle {

    /**
     * Keys are weak, so an entry goes away once its entity is no longer referenced. capture
     * removes all three entries only after a corpse has been spawned.
     */
    private static final WeakHashMap<LivingEntity, Map<EquipmentSlot, ItemStack>> VISUALS = new WeakHashMap<>();
    /**
     * Inner keys are extra-slot indices, and capture writes each one to the corpse inventory slot
     * with the same index.
     */
    private static final WeakHashMap<LivingEntity, Map<Integer, ItemStack>> CLOTHES = new WeakHashMap<>();
    private static final WeakHashMap<LivingEntity, CompoundTag> APPEARANCES = new WeakHashMap<>();

    private CorpseLifecycle() {
    }

    /**
     * Runs at lowest priority, so the snapshot is taken after listeners of higher priority have
     * handled the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(final LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Skips when the level's f_46443_ flag is set, and skips corpses themselves, so a dying
        // corpse never produces another snapshot.
        if (dead.m_9236_().f_46443_ || dead instanceof CorpseEntity) {
            return;
        }
        if (!(dead instanceof Player) && !(dead instanceof HumanNpc)) {
            return;
        }

        EnumMap<EquipmentSlot, ItemStack> visual = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            visual.put(slot, dead.m_6844_(slot).m_41777_());
        }

        // Insertion order is kept, so capture fills clothing slots in index order.
        LinkedHashMap<Integer, ItemStack> clothes = new LinkedHashMap<>();
        dead.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            for (int i = 0; i < EquipmentSlotCatalog.slotCount(); i++) {
                clothes.put(i, data.getExtraStack(i).m_41777_());
            }
        });
        // For an NPC, indices 0 to 9 overwrite any capability entry with the same index, so the
        // NPC's own extra equipment wins.
        if (dead instanceof HumanNpc npc) {
            for (int i = 0; i < 10; i++) {
                clothes.put(i, npc.extraEquipment(i).m_41777_());
            }
        }

        // A second death of the same entity before capture simply replaces all three snapshots.
        CLOTHES.put(dead, clothes);
        VISUALS.put(dead, visual);
        APPEARANCES.put(dead, CorpseAppearance.snapshot(dead));
    }

    /**
     * Snapshots the player's extra equipment slots for a later corpse capture.
     */
    public static void collectPlayerEquipment(final LivingEntity player, final LastDaysPlayerData data) {
        // Replaces any clothing snapshot already stored for this entity, including one taken in
        // death.
        LinkedHashMap<Integer, ItemStack> clothes = new LinkedHashMap<>();
        for (int i = 0; i < EquipmentSlotCatalog.slotCount(); i++) {
            clothes.put(i, data.getExtraStack(i).m_41777_());
        }
        CLOTHES.put(player, clothes);
    }

    /**
     * Returns false without touching drops when the entity is not a player or human NPC, when
     * m_21224_ is false, when the level is not a ServerLevel, or when the life rule is off. All
     * item work happens on copies, so a failure at any later step also leaves drops as they were.
     */
    public static boolean capture(final LivingEntity dead, final Collection<ItemEntity> drops) {
        if ((!(dead instanceof Player) && !(dead instanceof HumanNpc))
                || !dead.m_21224_() || !(dead.m_9236_() instanceof ServerLevel world)
                || !LastDaysRules.lifeActive(world)) {
            return false;
        }

        CorpseEntity corpse = LDEntityTypes.CORPSE.get().m_20615_(world);
        if (corpse == null) {
            return false;
        }
        // Without a snapshot from death, the visuals map is empty and a fresh appearance snapshot
        // is taken on the spot.
        corpse.initialize(dead, VISUALS.getOrDefault(dead, Map.of()),
                APPEARANCES.getOrDefault(dead, CorpseAppearance.snapshot(dead)));

        LinkedHashMap<ItemEntity, ItemStack> overflow = new LinkedHashMap<>();
        LinkedHashMap<ItemEntity, ItemStack> remaining = new LinkedHashMap<>();
        for (ItemEntity drop : drops) {
            // Marker tags are stripped from the copy, and an emptied tag is dropped, so the
            // exact-match pass in take can pair a drop with a snapshot stack that never carried
            // markers.
            ItemStack stack = drop.m_32055_().m_41777_();
            if (stack.m_41782_()) {
                stack.m_41783_().m_128473_(DeathLoot.BATCH);
                stack.m_41783_().m_128473_(DeathLoot.EXPIRES);
                if (stack.m_41783_().m_128456_()) {
                    stack.m_41751_(null);
                }
            }
            remaining.put(drop, stack);
        }

        // Clothing goes to the slot matching its index, and standard equipment goes to
        // fixedExtraSlotCount() plus the slot ordinal, so ordinal 0 lands exactly at
        // fixedExtraSlotCount(). Each piece is taken out of remaining, so no item is counted
        // twice.
        corpse.fixedEquipment();
        CLOTHES.getOrDefault(dead, Map.of()).forEach((slot, item) ->
                corpse.inventory().m_6836_(slot, take(remaining, item)));

        VISUALS.getOrDefault(dead, Map.of()).forEach((slot, item) ->
                corpse.inventory().m_6836_(corpse.fixedExtraSlotCount() + slot.ordinal(), take(remaining, item)));

        // Leftover drops fill only empty general slots from fixedEquipmentSize() onward. Each
        // placement is capped at the stack's maximum size, so a 100-count stack with a maximum of
        // 64 uses two slots.
        for (Map.Entry<ItemEntity, ItemStack> entry : remaining.entrySet()) {
            ItemStack stack = entry.getValue();
            for (int slot = corpse.fixedEquipmentSize();
                    slot < corpse.inventory().m_6643_() && !stack.m_41619_(); slot++) {
                if (corpse.inventory().m_8020_(slot).m_41619_()) {
                    corpse.inventory().m_6836_(slot, stack.m_41620_(Math.min(
                            stack.m_41613_(), stack.m_41741_())));
                }
            }
            // The overflow copy is rebuilt from the untouched drop stack with the leftover count,
            // so any marker tags stay on items that still fall to the ground.
            if (!stack.m_41619_()) {
                ItemStack original = entry.getKey().m_32055_().m_41777_();
                original.m_41764_(stack.m_41613_());
                overflow.put(entry.getKey(), original);
            }
        }

        // If the corpse fails to join the world, the snapshots are kept and drops stay unchanged.
        if (!world.m_7967_(corpse)) {
            return false;
        }
        corpse.finishCapture();
        // Drop entities are reused for the overflow by giving each one its leftover stack.
        drops.clear();
        overflow.forEach((drop, item) -> {
            drop.m_32045_(item);
            drops.add(drop);
        });
        VISUALS.remove(dead);
        APPEARANCES.remove(dead);
        CLOTHES.remove(dead);
        return true;
    }

    /**
     * Takes up to the wanted count from the first remaining stack that matches exactly. If none
     * matches, a second pass accepts any stack of the same item regardless of tags. Splitting the
     * stack inside remaining lowers its count, so the taken amount is never dropped again.
     */
    private static ItemStack take(final Map<ItemEntity, ItemStack> remaining, final ItemStack wanted) {
        if (wanted.m_41619_()) {
            return ItemStack.f_41583_;
        }
        for (ItemStack stack : remaining.values()) {
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, wanted)) {
                return stack.m_41620_(Math.min(wanted.m_41613_(), stack.m_41613_()));
            }
        }
        for (ItemStack stack : remaining.values()) {
            if (!stack.m_41619_() && stack.m_150930_(wanted.m_41720_())) {
                return stack.m_41620_(Math.min(wanted.m_41613_(), stack.m_41613_()));
            }
        }
        return ItemStack.f_41583_;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(final LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead instanceof HumanNpc || dead instanceof InfectedEntity) {
            if (dead.m_9236_().f_46443_) {
                return;
            }
            if (dead.getPersistentData().m_128441_("LastDaysCorpseLoot")) {
                // Entries of the stored list are read as compound tags, and each non-empty stack
                // becomes a drop at the entity's position.
                for (Tag item : dead.getPersistentData().m_128437_("LastDaysCorpseLoot", 10)) {
                    ItemStack stack = ItemStack.m_41712_((CompoundTag) item);
                    if (!stack.m_41619_()) {
                        ItemEntity drop = new ItemEntity(dead.m_9236_(), dead.m_20185_(), dead.m_20186_(), dead.m_20189_(), stack);
                        long expiry = dead.getPersistentData().m_128454_("LastDaysCorpseExpiresAt");
                        long now = dead.m_9236_().m_7654_().m_129783_().m_46467_();
                        // An expiry of 0 or less means no timer, so the stack drops plain. A past
                        // expiry skips the stack entirely. Otherwise the stack gets its own random
                        // batch and the stored expiry, and its lifespan is the remaining ticks,
                        // capped at 1728000.
                        if (expiry > 0L) {
                            if (expiry <= now) {
                                continue;
                            }
                            stack.m_41784_().m_128362_(DeathLoot.BATCH, UUID.randomUUID());
                            stack.m_41784_().m_128356_(DeathLoot.EXPIRES, expiry);
                            drop.lifespan = (int) Math.min(1728000L, expiry - now);
                        }
                        event.getDrops().add(drop);
                    }
                }
                // The list is removed after use, so the same loot cannot drop a second time.
                dead.getPersistentData().m_128473_("LastDaysCorpseLoot");
            }
            // Cancelling only when capture succeeded and left no overflow means nothing drops on
            // the ground; any overflow still drops normally.
            if (dead instanceof HumanNpc && capture(dead, event.getDrops()) && event.getDrops().isEmpty()) {
                event.setCanceled(true);
            }
        }
    }
}
