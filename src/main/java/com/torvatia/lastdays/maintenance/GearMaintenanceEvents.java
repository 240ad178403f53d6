/*
 * Hooks gear condition into Forge server events. It rolls a starting condition on mob equipment
 * and drops. It wears clothing in the player's extra equipment slots when they take qualifying
 * damage. Once a second it runs zero-amount wear on the inventory and extra slots, emptying broken
 * extra-slot items and resyncing the client when they change. Any maintenance in progress is
 * cancelled on death, logout and dimension change. Each handler that changes condition returns
 * early on the client, either by a level check or by requiring a ServerPlayer, so condition
 * changes happen only on the server and are then pushed to clients.
 */
package com.torvatia.lastdays.maintenance;

import com.torvatia.lastdays.entity.CorpseEntity;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class GearMaintenanceEvents {
    /** Corpses and corpse-looking infected carry visual copies of gear, which are left unstamped. */
    private static boolean visualCopies(Mob mob) {
        // Infected count only when their corpse-appearance tag is non-empty.
        return mob instanceof CorpseEntity
                || mob instanceof InfectedEntity infected && !infected.corpseAppearance().m_128456_();
    }

    @SubscribeEvent
    public static void spawned(EntityJoinLevelEvent event) {
        // Checks every equipment slot, so armor and held items are stamped in the same pass.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Mob mob && !visualCopies(mob)) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                GearCondition.stampFound(mob.m_6844_(slot), mob.m_217043_());
            }
        }
    }
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity() instanceof Mob mob && !visualCopies(mob)) {
            // Drops are stamped as well, which covers items that were not in equipment slots when
            // the mob joined the level.
            for (ItemEntity drop : event.getDrops()) GearCondition.stampFound(drop.m_32055_(), mob.m_217043_());
        }
    }
    @SubscribeEvent
    public static void damage(LivingDamageEvent event) {
        if (event.getAmount() <= 0f || event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof Player player) || player.m_150110_().f_35934_) return;
        // Damage with no causing entity is ignored unless its source is in one of the two listed
        // damage type tags.
        if (event.getSource().m_7639_() == null && !event.getSource().m_269533_(DamageTypeTags.f_268745_) && !event.getSource().m_269533_(DamageTypeTags.f_268415_)) return;
        // Rounds up with a floor of 1, so any hit wears clothing; for example, 2.5 damage at 4 per
        // damage gives 10, and 0.1 damage at 1 per damage gives 1.
        int amount = Math.max(1, (int) Math.ceil(event.getAmount() * GearCondition.RULES.getAsJsonObject("simple").get("clothingWearPerDamage").getAsInt()));
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            for (int slot = 0; slot < EquipmentSlotCatalog.slotCount(); slot++) {
                ItemStack stack = data.getExtraStack(slot);
                // Weapons held in extra slots are skipped; only clothing is worn by hits.
                if (!stack.m_41619_() && !GearCondition.weapon(stack) && GearCondition.supports(stack)) {
                    SimpleGear.wear(stack, amount, player);
                    // Wear may leave the stack empty, so the slot is set to the shared empty stack
                    // to clear the broken item.
                    if (stack.m_41619_()) data.setExtraStack(slot, ItemStack.f_41583_);
                }
            }
        });
        // Sent unconditionally after a qualifying hit, because every worn item's condition has
        // changed.
        if (player instanceof ServerPlayer server) LastDaysNetwork.syncAllLocal(server);
    }
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once every 20 ticks, at the end of the tick, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            SimpleGear.wear(player.m_150109_().m_8020_(slot), 0, player);
        }
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            boolean changed = false;
            for (int slot = 0; slot < EquipmentSlotCatalog.slotCount(); slot++) {
                ItemStack stack = data.getExtraStack(slot);
                if (!GearCondition.supports(stack) || stack.m_41619_()) continue;
                // Read before wear runs, so that converting a stack without the simple-gear flag
                // still triggers a client resync.
                boolean oldFormat = !stack.m_41782_() || !stack.m_41783_().m_128471_("LastDaysSimpleGear");
                SimpleGear.wear(stack, 0, player);
                // Unchanged modern-format items do not trigger a sync, which keeps the
                // once-per-second network traffic to slots that actually changed.
                changed |= oldFormat || stack.m_41619_();
                if (stack.m_41619_()) data.setExtraStack(slot, ItemStack.f_41583_);
            }
            if (changed) LastDaysNetwork.syncAllLocal(player);
        });
    }
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Cancelling here, as on logout and dimension change, keeps an unfinished maintenance
        // action from continuing after the player has left the situation it started in.
        if (event.getEntity() instanceof Player player) GearMaintenanceItem.interrupt(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        GearMaintenanceItem.interrupt(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        GearMaintenanceItem.interrupt(event.getEntity());
    }
}
