/*
 * Gives players a zombie role that is stored as a flag in their capability data. turn() switches a
 * living human into the role, and update() runs at the end of each server-side player tick to keep
 * the role's state in order. Event handlers cancel pickup, item use, most interactions, block
 * breaking and sleeping while the role is active, and stop INFECTED-faction mobs from targeting or
 * hurting a zombie player. Energy is the shared resource: turn sets it to 12,000, each update tick
 * drains one, a pounce costs 100, a roar costs 200 and a qualifying kill adds 6,000. Possessions
 * are taken away and dropped as configured loot on turning, on death, and whenever any turn up
 * during an update.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.WeaponActionManager;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class ZombieRole {
    /**
     * Fixed ids let modifiers() find a modifier it has already applied and remove it by id. The
     * two ids differ only in their last digit.
     */
    private static final UUID DAMAGE = UUID.fromString("a06f576b-5e5f-40e8-9901-807d113e4291");
    private static final UUID SPEED = UUID.fromString("a06f576b-5e5f-40e8-9901-807d113e4292");

    private ZombieRole() {
    }

    /**
     * Reads only the stored flag and gives false when the player has no capability. The
     * ally-protection handlers use this, so they apply even when the rules switch the role off.
     */
    public static boolean isZombie(Player player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(LastDaysPlayerData::zombieRole).orElse(false);
    }

    /**
     * True only when the flag is set, the mod is enabled for the level, the ZOMBIE_PLAYERS rule is
     * on, and both m_7500_ and m_5833_ are false. The restriction handlers and update() gate on
     * this.
     */
    public static boolean active(Player player) {
        return isZombie(player)
                && LastDaysRules.enabled(player.m_9236_())
                && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.ZOMBIE_PLAYERS)
                && !player.m_7500_() && !player.m_5833_();
    }

    /**
     * Returns false and changes nothing when any guard fails, and that includes a player who is
     * already a zombie, so a repeated call does nothing. The guards repeat the rule and mode
     * checks from active() and also require Infection.enabled.
     */
    public static boolean turn(Player player, LastDaysPlayerData data) {
        if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_7500_() || player.m_5833_()
                || data.zombieRole() || !Infection.enabled(player)
                || !LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.ZOMBIE_PLAYERS)) {
            return false;
        }
        // FakePlayer instances skip m_6915_; every other server player gets it.
        if (player instanceof ServerPlayer server && !(server instanceof FakePlayer)) {
            server.m_6915_();
        }
        player.m_5810_();
        player.m_8127_();
        if (player instanceof ServerPlayer server) {
            StoryGroups.get(server).leave(server, true);
        }
        MedicineActions.cancel(player);
        WeaponActionManager.clear(player);
        // Runs while data still holds the extra equipment stacks, because dropPossessions reads
        // and then clears them.
        dropPossessions(player, data);
        data.resetLife(0, true, false);
        data.setZombieRole(true);
        // At one point per update tick, 12,000 lasts 12,000 ticks (ten minutes at 20 ticks a
        // second) before the starvation damage in update() starts.
        data.setZombieEnergy(12_000);
        player.m_20095_();
        player.getPersistentData().m_128473_("LastDaysBleeding");
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(10);
        player.m_36324_().m_38717_(0.0F);
        Infection.cure(player, data);
        modifiers(player, true);
        // The second sentence depends on the m_5466_ flag: one branch warns that in hardcore death
        // ends the game, the other says death starts a new human life.
        player.m_5661_(Component.m_237113_(
                "Вы обратились. Охотьтесь на людей. G — прыжок, V — крик. "
                        + (player.m_9236_().m_6106_().m_5466_()
                        ? "Хардкор: гибель завершит игру."
                        : "После гибели начнётся новая человеческая жизнь.")), false);
        // Sends the changed role, energy and health state to the client in one sync.
        if (player instanceof ServerPlayer server) LastDaysNetwork.syncAllLocal(server);
        return true;
    }

    /**
     * Copies each non-empty stack from the inventory, the data's equipment slots, crafting grid
     * slots 1-4 and the carried stack, and empties each source. It then spawns one ItemEntity per
     * copy, 0.2 above the player, passing the player's UUID to m_32052_. An empty list spawns
     * nothing.
     */
    private static void dropPossessions(Player player, LastDaysPlayerData data) {
        List<ItemStack> drops = new ArrayList<>();
        var inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_()) {
                drops.add(stack.m_41777_());
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
        }
        for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
            // Equipment stacks are copied one by one but cleared together by clearEquipment()
            // after the loop.
            if (!data.getExtraStack(slot).m_41619_()) drops.add(data.getExtraStack(slot).m_41777_());
        }
        data.clearEquipment();
        // Crafting grid slots 1-4; slot 0 is the crafting result.
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack stack = player.f_36095_.m_38853_(slot).m_7993_();
            if (!stack.m_41619_()) {
                drops.add(stack.m_41777_());
                player.f_36095_.m_38853_(slot).m_5852_(ItemStack.f_41583_);
            }
        }
        // The result slot is emptied but not dropped; dropping it would add an item on top of the
        // grid ingredients already dropped.
        player.f_36095_.m_38853_(0).m_5852_(ItemStack.f_41583_);
        ItemStack carried = player.f_36096_.m_142621_();
        if (!carried.m_41619_()) {
            drops.add(carried.m_41777_());
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        List<ItemEntity> entities = new ArrayList<>();
        for (ItemStack stack : drops) {
            ItemEntity drop = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_() + 0.2,
                    player.m_20189_(), stack);
            drop.m_32060_();
            drop.m_32052_(player.m_20148_());
            entities.add(drop);
        }
        // The DEATH_LOOT_MINUTES rule is clamped to 1-1,440 minutes, which is at most one day,
        // before DeathLoot configures every entity.
        DeathLoot.configure(entities, LastDaysRules.bounded(player.m_9236_(),
                LastDaysRules.DEATH_LOOT_MINUTES, 1, 1_440));
        // Entities are spawned only after every source slot has been emptied.
        entities.forEach(player.m_9236_()::m_7967_);
        inventory.m_6596_();
        player.f_36095_.m_38946_();
    }

    /**
     * Idempotent, so it is safe to call every tick. Enabling adds each modifier only when its id
     * is absent: +4 added to damage, and speed multiplied by 1.15 (a total of 0.2 becomes 0.23).
     * Disabling removes by id. A missing attribute instance is skipped.
     */
    private static void modifiers(Player player, boolean enabled) {
        var damage = player.m_21051_(Attributes.f_22281_);
        var speed = player.m_21051_(Attributes.f_22279_);
        if (damage != null) {
            if (!enabled) damage.m_22120_(DAMAGE);
            else if (damage.m_22111_(DAMAGE) == null) {
                damage.m_22118_(new AttributeModifier(DAMAGE, "Last Days zombie claws",
                        4, AttributeModifier.Operation.ADDITION));
            }
        }
        if (speed != null) {
            if (!enabled) speed.m_22120_(SPEED);
            else if (speed.m_22111_(SPEED) == null) {
                speed.m_22118_(new AttributeModifier(SPEED, "Last Days zombie speed",
                        0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    public static void update(Player player, LastDaysPlayerData data) {
        // Liveness is part of the check, so a dead zombie or one the rules switched off loses its
        // bonuses on the next call.
        boolean enabled = active(player) && player.m_6084_();
        modifiers(player, enabled);
        // Returning here also skips the energy and cooldown countdowns, so they freeze while the
        // role is inactive.
        if (!enabled) return;

        // m_5810_ is called only when m_6117_ is true.
        if (player.m_6117_()) player.m_5810_();
        if (player instanceof ServerPlayer server && !(server instanceof FakePlayer)
                && player.f_36096_ != player.f_36095_) server.m_6915_();

        // Scans the hands, inventory, equipment, carried stack and grid slots 1-4, and each loop
        // stops at the first non-empty stack. One find triggers a full drop, so items gained in
        // any of these places are ejected on the next update.
        boolean possessions = !player.m_21205_().m_41619_()
                || !player.m_21206_().m_41619_();
        for (int i = 0; !possessions && i < player.m_150109_().m_6643_(); i++) {
            possessions = !player.m_150109_().m_8020_(i).m_41619_();
        }
        for (int i = 0; !possessions && i < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; i++) {
            possessions = !data.getExtraStack(i).m_41619_();
        }
        if (!possessions) possessions = !player.f_36096_.m_142621_().m_41619_();
        for (int slot = 1; !possessions && slot <= 4; slot++) {
            possessions = !player.f_36095_.m_38853_(slot).m_7993_().m_41619_();
        }
        if (possessions) dropPossessions(player, data);

        // Cooldowns count down once per tick; no lower bound is applied in this method.
        data.setZombieEnergy(data.zombieEnergy() - 1);
        data.setPounceCooldown(data.pounceCooldown() - 1);
        data.setRoarCooldown(data.roarCooldown() - 1);
        player.m_36324_().m_38705_(10);
        player.m_36324_().m_38717_(0.0F);
        player.m_20301_(player.m_6062_());
        // At exactly zero energy the player takes 1 damage whenever f_19797_ is a multiple of 100,
        // which is once every five seconds at 20 ticks a second.
        if (data.zombieEnergy() == 0 && player.f_19797_ % 100 == 0) {
            player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
        }
        // Stats are synced on every 20th tick instead of every tick.
        if (player instanceof ServerPlayer server && player.f_19797_ % 20 == 0) {
            LastDaysNetwork.syncLocalStats(server);
        }
    }

    /**
     * Action 0 is the pounce and 1 is the roar; any other value returns false. True means the
     * ability ran, its cost was paid and stats were synced.
     */
    public static boolean ability(ServerPlayer player, int action) {
        if (!active(player) || !player.m_6084_() || player.m_20159_()
                || action < 0 || action > 1) return false;
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
        if (data == null) return false;
        if (action == 0) {
            // Needs a cooldown of 0 or less, m_20096_ true and at least 100 energy.
            if (data.pounceCooldown() > 0 || !player.m_20096_() || data.zombieEnergy() < 100) return false;
            // The vertical part of the look vector is zeroed. Looking almost straight up or down
            // leaves a squared length under 0.01, and the pounce is refused.
            Vec3 direction = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
            if (direction.m_82556_() < 0.01) return false;
            // The horizontal direction is normalised and scaled to 0.9, then 0.35 is added upward.
            // Looking along +X gives a velocity of (0.9, 0.35, 0).
            player.m_20256_(direction.m_82541_().m_82490_(0.9).m_82520_(0, 0.35, 0));
            player.f_19864_ = true;
            // 160 ticks is eight seconds at 20 ticks a second.
            data.setPounceCooldown(160);
            data.setZombieEnergy(data.zombieEnergy() - 100);
        } else {
            if (data.roarCooldown() > 0 || data.zombieEnergy() < 200) return false;
            ServerLevel level = player.m_284548_();
            // Searches 48 blocks around the player for living SURVIVORS, MILITARY or BANDITS
            // members. Players count only if the PVP rule and m_129799_ are true, both mode checks
            // are false and SpawnSafety does not protect them.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(48), candidate -> candidate.m_6084_()
                            && candidate != player
                            && (FactionRelations.of(candidate) == FactionRelations.Faction.SURVIVORS
                            || FactionRelations.of(candidate) == FactionRelations.Faction.MILITARY
                            || FactionRelations.of(candidate) == FactionRelations.Faction.BANDITS)
                            && (!(candidate instanceof Player p)
                            || LastDaysRules.rules(level).m_46207_(LastDaysRules.PVP)
                            && level.m_7654_().m_129799_()
                            && !p.m_7500_() && !p.m_5833_() && !SpawnSafety.protectedPlayer(p)));
            // The nearest candidate by squared distance, or null when the list is empty.
            LivingEntity target = targets.stream()
                    .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
            if (target != null) {
                player.m_5661_(Component.m_237113_(
                        "Запах человека: " + target.m_146903_() + ", " + target.m_146904_() + ", "
                                + target.m_146907_()), true);
                // Mobs are searched within only 32 blocks, so a target found 40 blocks away is
                // reported but only infected within 32 blocks are pointed at it. Each is given the
                // target only if m_6779_ accepts it.
                for (InfectedEntity zombie : level.m_45976_(InfectedEntity.class,
                        player.m_20191_().m_82400_(32))) {
                    if (zombie.m_6779_(target)) zombie.m_6710_(target);
                }
            } else {
                player.m_5661_(Component.m_237113_(
                        "Поблизости людей не слышно."), true);
            }
            // The sound, cooldown and energy cost apply even when no human was found.
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12598_,
                    SoundSource.HOSTILE, 1.5F, 0.6F);
            // 400 ticks is twenty seconds.
            data.setRoarCooldown(400);
            data.setZombieEnergy(data.zombieEnergy() - 200);
        }
        LastDaysNetwork.syncLocalStats(player);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only when f_46443_ is false.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
            event.player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .ifPresent(data -> update(event.player, data));
        }
    }

    /**
     * HIGH priority makes this run before normal-priority death listeners. It checks isZombie
     * instead of active, so possessions drop even when the rules switch the role off.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) return;
        if (!isZombie(player)) return;
        post(player);
    }

    /**
     * Mirrors the first clean-up steps of turn(); if the player has no capability, nothing is
     * dropped.
     */
    private static void post(Player player) {
        player.m_5810_();
        MedicineActions.cancel(player);
        WeaponActionManager.clear(player);
        player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .ifPresent(holder -> dropPossessions(player, holder));
    }

    @SubscribeEvent
    public static void allyTarget(LivingChangeTargetEvent event) {
        // Clears only the new target an INFECTED mob picks. Other factions may still target the
        // zombie player.
        if (event.getNewTarget() instanceof Player player && isZombie(player)
                && FactionRelations.of(event.getEntity()) == FactionRelations.Faction.INFECTED) {
            event.setNewTarget(null);
        }
    }

    /**
     * HIGHEST priority cancels the attack before other listeners see it. A source with no living
     * entity falls through and is not cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void allyDamage(LivingAttackEvent event) {
        if (event.getEntity() instanceof Player player && isZombie(player)
                && event.getSource().m_7639_() instanceof LivingEntity attacker
                && FactionRelations.of(attacker) == FactionRelations.Faction.INFECTED) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void pickup(EntityItemPickupEvent event) {
        // With update() dropping anything carried, this keeps an active zombie's inventory empty.
        if (active(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void use(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof Player player && active(player)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent event) {
        // Events that cannot be cancelled pass untouched. Event kinds other than the four listed
        // below are never cancelled.
        if (!active(event.getEntity()) || !event.isCancelable()) return;
        // A right click on a DoorBlock whose m_278711_().f_278463_() is true is let through.
        if (event instanceof PlayerInteractEvent.RightClickBlock rightClick
                && rightClick.getLevel().m_8055_(rightClick.getPos()).m_60734_() instanceof DoorBlock door
                && door.m_278711_().f_278463_()) {
            return;
        }
        if (event instanceof PlayerInteractEvent.EntityInteract
                || event instanceof PlayerInteractEvent.EntityInteractSpecific
                || event instanceof PlayerInteractEvent.RightClickItem
                || event instanceof PlayerInteractEvent.RightClickBlock) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (active(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (!active(event.getEntity())) return;
        // Cancels when the main hand holds anything, or when the target is living but not hostile
        // by FactionRelations. An empty-handed hit on a non-living target goes ahead.
        if (!event.getEntity().m_21205_().m_41619_()
                || event.getTarget() instanceof LivingEntity target
                && !FactionRelations.hostile(event.getEntity(), target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void sleep(PlayerSleepInBedEvent event) {
        if (active(event.getEntity())) {
            // Sets the event result to OTHER_PROBLEM, which refuses the bed.
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        }
    }

    /**
     * LOWEST priority runs after the HIGH death handler and the other death listeners. Credit
     * needs a living, active zombie killer that is hostile to the victim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void meal(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)
                || !active(player) || !player.m_6084_()
                || !FactionRelations.hostile(player, event.getEntity())) return;
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
        if (data == null) return;
        if (event.getEntity() instanceof Player human) {
            // Player victims need the PVP rule, and markZombieMeal must return true for their
            // UUID; otherwise no reward is given.
            if (!LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.PVP)
                    || !data.markZombieMeal(human.m_20148_())) return;
        } else if (!(event.getEntity() instanceof HumanNpc)
                || !event.getEntity().getPersistentData().m_128471_("LastDaysRankNatural")) {
            return;
        }
        // This tag on the victim stops the same entity from being credited twice.
        if (event.getEntity().getPersistentData().m_128471_("LastDaysZombieMeal")) return;
        event.getEntity().getPersistentData().m_128379_("LastDaysZombieMeal", true);
        // 6,000 energy is half the amount set by turn(). m_5634_ is then called with 4, and the
        // change is synced.
        data.setZombieEnergy(data.zombieEnergy() + 6_000);
        player.m_5634_(4);
        if (player instanceof ServerPlayer server) LastDaysNetwork.syncLocalStats(server);
    }
}
