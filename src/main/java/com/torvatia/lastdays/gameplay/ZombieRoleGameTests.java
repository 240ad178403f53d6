/*
 * Runs three game tests for the optional Zombie role, each wrapped in
 * GameTestEntityChunks.runRegion: conversion of a human at the end of infection, the role's
 * abilities, faction ties, feeding and PvP rules, and a death while the mode is paused. Each body
 * follows the same order: record the UUIDs of entities already in the level and copy the game
 * rules, change rules and player state, check results with require, then in finally remove only
 * entities whose UUID was not recorded and restore the copied rules.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.network.SyncLocalStatsPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** Executable acceptance tests for the optional Zombie role. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ZombieRoleGameTests {
    /**
     * Turns a failed check into an IllegalStateException carrying the message, so one false
     * condition ends the test at that point and its finally block still runs the cleanup.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Reads the mod's capability data, throwing instead of returning a default so that a player
     * without role data fails the test rather than checking an empty object.
     */
    private static LastDaysPlayerData data(Player player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing role data"));
    }

    /**
     * Each call uses a fresh random UUID, so two fake players never share an identity; that keeps
     * party membership, meal records and clone sources apart.
     */
    private static FakePlayer player(GameTestHelper helper, String name) {
        FakePlayer player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        player.m_143403_(GameType.SURVIVAL);
        player.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(2, 2, 2))));
        return player;
    }

    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 240, m_177043_ = "lastdays_zombie_role")
    public static void terminalConversionSingleDropRestrictionsAndLifeCopy(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper,
                helper.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> conversion(helper));
    }

    /**
     * Checks the complete conversion of an infected human into the role, then the limits placed on
     * the new zombie and how the role survives a clone, a respawn, a save reload and the network
     * sync.
     */
    private static void conversion(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules snapshot = rules.m_46202_();
        FakePlayer player = player(helper, "RoleConvert");
        FakePlayer friend = player(helper, "RoleCompanion");
        LastDaysPlayerData state = data(player);
        // Entities present before the test are recorded so that the drop count below sees only
        // items spilled by this conversion, and cleanup removes nothing the test did not create.
        var dropBaseline = new HashSet<UUID>();
        for (Entity entity : level.m_8583_()) {
            dropBaseline.add(entity.m_20148_());
        }
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            rules.m_46170_(
                    GameRules.f_46133_).m_46246_(true, level.m_7654_());
            rules.m_46170_(
                    LastDaysRules.VIRUS_MINUTES).m_151489_(10, level.m_7654_());
            // A two-member party with a departing transport is set up first, so the conversion can
            // be checked for removing only the converted player and leaving the companion's flight
            // alone.
            StoryGroups parties = StoryGroups.get(player);
            require(parties.create(player) && parties.join(friend,
                    parties.group(player).code()), "Could not prepare conversion party");
            StoryProgress progress = parties.group(player).progress;
            BlockPos start = player.m_20183_();
            progress.preparedLanding(start,
                    start.m_7918_(0, 0, 20), level.m_46472_().m_135782_().toString());
            progress.callRescue(30, 0);
            // The defence call is kept from before conversion, because the player's own story must
            // end with a different call and must later fail to claim the old flight.
            var previousCall = progress.defence().call();
            UUID groupTransport = UUID.randomUUID();
            progress.setTransport(groupTransport);
            progress.transportDeparting();
            // Five stacks are placed in separate places before conversion (inventory slot 0, extra
            // slot 0, menu slot 1 and the carried stack); the counts 5, 2, 3 and 2 checked later
            // must each come back exactly once.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 5));
            player.m_6672_(InteractionHand.MAIN_HAND);
            state.setExtraStack(0, new ItemStack(LDItems.ITEMS_BY_NAME.get(
                    "hoodie_black").get(), 2));
            player.f_36095_.m_38853_(1).m_5852_(new ItemStack(Items.f_42415_, 3));
            player.f_36096_.m_142503_(new ItemStack(Items.f_42417_, 2));
            state.setKarma(75);
            state.reputation().addExperience(300);
            // With VIRUS_MINUTES at 10, full infection is 10 × 60 × 20 = 12000 ticks, so 11999 is
            // one tick short; the single Infection.update call below is expected to finish it and
            // trigger conversion.
            state.setInfectionTicks(11_999);
            state.setBleeding(3);
            state.setFractured(true);
            Infection.update(player, state);
            // Conversion must leave the player alive with full energy (12000) and clear karma,
            // experience, fracture, bleeding and infection left over from the human life.
            require(player.m_6084_() && state.zombieRole()
                    && state.zombieEnergy() == 12000
                    && state.karma() == 0 && state.reputation().experience() == 0
                    && !state.fractured() && state.bleeding() == 0
                    && state.infectionTicks() == 0,
                    "Critical conversion did not end human life");
            require(StoryGroups.get(player).group(player) == null
                    && StoryGroups.get(friend).group(friend) != null
                    && StoryGroups.get(friend).group(friend).members.size() == 1,
                    "Conversion stranded the rescue party or erased companion progress");
            // The converted player's own story is expected back at stage 4 with no transport and a
            // new defence call, while the party's progress keeps stage 8 and the original
            // transport UUID.
            require(state.story().stage() == 4
                    && state.story().transport() == null
                    && !previousCall.equals(state.story().defence().call())
                    && progress.stage() == 8
                    && groupTransport.equals(progress.transport()),
                    "Airborne conversion retained group flight or changed the companion flight");
            var dropped = new ArrayList<ItemEntity>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ItemEntity item && !dropBaseline.contains(item.m_20148_())) {
                    dropped.add(item);
                }
            }
            int spoiledFood = 0;
            int costume = 0;
            int diamonds = 0;
            int craft = 0;
            for (var item : dropped) {
                // Every spilled stack must carry the LastDaysDeathBatch tag; one untagged item
                // fails the test, whatever its count.
                require(item.m_32055_().m_41783_() != null
                        && item.m_32055_().m_41783_().m_128403_(
                        "LastDaysDeathBatch"),
                        "Role belongings missing death expiry");
                // Items are matched by registry path only, so a stack is counted whichever
                // namespace it comes from.
                String id = ForgeRegistries.ITEMS.getKey(
                        item.m_32055_().m_41720_()).m_135815_();
                if (id.equals("apple")) {
                    spoiledFood += item.m_32055_().m_41613_();
                }
                if (id.equals("hoodie_black")) {
                    costume += item.m_32055_().m_41613_();
                }
                if (id.equals("diamond")) {
                    diamonds += item.m_32055_().m_41613_();
                }
                if (id.equals("gold_ingot")) {
                    craft += item.m_32055_().m_41613_();
                }
            }
            // Exact counts catch both loss and duplication: 5, 2, 3 and 2 equal the stack sizes
            // placed before conversion.
            require(spoiledFood == 5 && costume == 2 && diamonds == 3
                    && craft == 2, "Role conversion lost or duplicated inventory/craft/cursor/equipment");
            require(!player.m_6117_() && player.m_150109_().m_7983_()
                    && state.getExtraStack(0).m_41619_()
                    && player.f_36096_.m_142621_().m_41619_(),
                    "Human gear remained usable");
            // A second turn on an already converted player must return false, so conversion can
            // never run twice on the same data.
            require(!ZombieRole.turn(player, state), "Role conversion repeated");
            // Only the first spilled item is offered; dropped is known to be non-empty here
            // because the counts above all passed.
            EntityItemPickupEvent pickup = new EntityItemPickupEvent(player, dropped.get(0));
            ZombieRole.pickup(pickup);
            require(pickup.isCanceled(), "Zombie recovered its human belongings");
            HumanNpc trader = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
            trader.m_146884_(player.m_20182_());
            trader.initializeGear();
            require(!trader.canTrade(player) && !StoryService.enabled(player),
                    "Zombie retained trade or story access");
            trader.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get()));
            state.setBleeding(1);
            // Bleeding is set to 1 first so the bandage has something to treat; the refusal must
            // then come from the role, not from a lack of need.
            require(!MedicineActions.start(player, player, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Zombie used human medicine");
            player.m_150109_().m_6211_();
            state.setBleeding(0);
            // A death flag of false in the clone event makes this a plain copy, so role and energy
            // 12000 must carry over.
            FakePlayer copy = player(helper, "RoleDimension");
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(
                    new PlayerEvent.Clone(copy, player, false));
            require(data(copy).zombieRole()
                    && data(copy).zombieEnergy() == 12000,
                    "Dimension clone lost role");
            FakePlayer respawn = player(helper, "RoleRespawn");
            // Cloning with the death flag true must start a new human life: no role, no experience
            // and an empty extra slot, even though the source still has the role.
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(
                    new PlayerEvent.Clone(respawn, copy, true));
            require(!data(respawn).zombieRole()
                    && data(respawn).reputation().experience() == 0
                    && data(respawn).getExtraStack(0).m_41619_(),
                    "Zombie death did not start new human life");
            // The respawned player must not be treated as owner of the party flight, even when
            // given the old call and transport UUID.
            require(!StoryService.ownsTransport(respawn, previousCall, groupTransport),
                    "New human life claimed the old group flight");
            var loaded = new LastDaysPlayerData();
            // A save-then-load round trip stands in for a reconnect; the role and its 12000 energy
            // must survive serialisation.
            loaded.load(state.save());
            require(loaded.zombieRole()
                    && loaded.zombieEnergy() == 12000,
                    "Reconnect lost role");
            // The save is stripped of both role keys and marked DataVersion 14; it is loaded into
            // the same object that already holds the role, so load must reset the flag rather than
            // keep the earlier value.
            var legacy = state.save();
            legacy.m_128473_("ZombieRole");
            legacy.m_128473_("ZombieEnergy");
            legacy.m_128405_("DataVersion", 14);
            loaded.load(legacy);
            require(!loaded.zombieRole(), "Old save invented zombie role");
            // The packet is encoded and decoded through one buffer and compared with equals, so
            // any timer field dropped or reordered fails the check; finally releases the buffer
            // even when the check throws.
            var buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                var status = new SyncLocalStatsPacket(0, 0, 0, 0, false, 0,
                        0, 0, 0, 0, true, 11000,
                        100, 300);
                SyncLocalStatsPacket.encode(status, buffer);
                require(status.equals(SyncLocalStatsPacket.decode(buffer)),
                        "Role packet lost timers");
            } finally {
                buffer.release();
            }
        } finally {
            // The companion is removed from the party first, then every entity created during the
            // test, and last the rule copy is written back, so later tests start from the earlier
            // rules.
            StoryGroups.get(friend).leave(friend, false);
            var cleanup = new ArrayList<Entity>();
            for (Entity entity : level.m_8583_()) {
                if (!dropBaseline.contains(entity.m_20148_())) {
                    cleanup.add(entity);
                }
            }
            cleanup.forEach(Entity::m_146870_);
            rules.m_46176_(snapshot, level.m_7654_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 240, m_177043_ = "lastdays_zombie_hunt")
    public static void abilitiesFactionFeedingPauseAndPvp(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper,
                helper.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> hunt(helper));
    }

    /**
     * Checks the role's abilities, how infected and vanilla zombies treat it, feeding from kills,
     * PvP gating, the saved clock when the role rule is toggled, and starvation damage.
     */
    private static void hunt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules snapshot = rules.m_46202_();
        // The server-wide flag read into pvp is set to true below and restored in finally, so the
        // mod's own PVP rule is what decides the player-versus-player checks.
        boolean pvp = level.m_7654_().m_129799_();
        FakePlayer zombie = player(helper, "RoleHunt");
        LastDaysPlayerData state = data(zombie);
        var entityBaseline = new HashSet<UUID>();
        for (Entity entity : level.m_8583_()) {
            entityBaseline.add(entity.m_20148_());
        }
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            level.m_7654_().m_129997_(true);
            require(ZombieRole.turn(zombie, state), "Role unavailable");
            // Stacks placed after turning stand in for a resumed session; the next update must
            // clear the carried stack and menu slot 1.
            zombie.f_36096_.m_142503_(new ItemStack(Items.f_42416_, 3));
            zombie.f_36095_.m_38853_(1).m_5852_(new ItemStack(Items.f_42415_, 2));
            ZombieRole.update(zombie, state);
            require(zombie.f_36096_.m_142621_().m_41619_()
                    && zombie.f_36095_.m_38853_(1).m_7993_().m_41619_(),
                    "Resumed role retained cursor/craft possessions");
            zombie.m_6853_(true);
            // Pounce must succeed once, set a 160-tick cooldown and give a squared speed above 0.8
            // (speed above about 0.89), then refuse while that cooldown runs.
            require(ZombieRole.ability(zombie, 0)
                    && state.pounceCooldown() == 160
                    && zombie.m_20184_().m_82556_() > 0.8
                    && !ZombieRole.ability(zombie, 0),
                    "Pounce validation or cooldown failed");
            // Roar sets a 400-tick cooldown and then refuses; ability index 2 is also expected to
            // be refused.
            require(ZombieRole.ability(zombie, 1)
                    && state.roarCooldown() == 400
                    && !ZombieRole.ability(zombie, 1)
                    && !ZombieRole.ability(zombie, 2),
                    "Roar validation failed");
            HumanNpc bandit = LDEntityTypes.NPC_BANDIT.get().m_20615_(level);
            bandit.m_21557_(true);
            bandit.m_146884_(zombie.m_20182_().m_82520_(2, 0, 0));
            level.m_7967_(bandit);
            InfectedEntity ally = LDEntityTypes.INFECTED.get().m_20615_(level);
            ally.m_21557_(true);
            ally.m_146884_(zombie.m_20182_().m_82520_(0, 0, 2));
            level.m_7967_(ally);
            // The cooldown is cleared so a third roar can run with a bandit and an infected placed
            // 2 blocks away; the infected must end up targeting the bandit.
            state.setRoarCooldown(0);
            require(ZombieRole.ability(zombie, 1)
                    && ally.m_5448_() == bandit,
                    "Roar failed to find bandit or rally infected allies");
            bandit.m_146870_();
            ally.m_146870_();
            var infected = LDEntityTypes.INFECTED.get().m_20615_(level);
            require(FactionRelations.of(zombie) == FactionRelations.Faction.INFECTED
                    && !infected.m_6779_(zombie), "Infected allies attacked role");
            infected.m_146870_();
            Zombie vanilla = EntityType.f_20501_.m_20615_(level);
            // Even after being given the player as a target directly, the vanilla zombie must drop
            // it.
            vanilla.m_6710_(zombie);
            require(vanilla.m_5448_() == null, "Vanilla zombie targeted an infected player");
            // Damage from a vanilla zombie to the role player counts as ally damage and must be
            // cancelled.
            var friendlyFire = new LivingAttackEvent(zombie, level.m_269111_().m_269333_(vanilla), 4);
            ZombieRole.allyDamage(friendlyFire);
            require(friendlyFire.isCanceled(), "Infected ally damage was allowed");
            vanilla.m_146870_();
            HumanNpc survivor = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level);
            survivor.m_146884_(zombie.m_20182_().m_82520_(1, 0, 0));
            survivor.initializeGear();
            require(survivor.m_6779_(zombie), "Human NPC ignored zombie player");
            float humanHealth = survivor.m_21223_();
            zombie.m_5706_(survivor);
            require(survivor.m_21223_() < humanHealth,
                    "Unarmed zombie claws caused no damage");
            survivor.f_19802_ = 0;
            survivor.getPersistentData().m_128379_("LastDaysRankNatural", true);
            // Energy 1000 and health 10 before a lethal hit: afterwards 7000 and 14 are expected,
            // so one kill adds 6000 energy and 4 health while experience and karma stay at 0.
            state.setZombieEnergy(1000);
            zombie.m_21153_(10.0F);
            survivor.m_6469_(level.m_269111_().m_269075_(zombie), 10_000);
            require(state.zombieEnergy() == 7000
                    && zombie.m_21223_() == 14.0F
                    && state.reputation().experience() == 0
                    && state.karma() == 0,
                    "Hunt did not feed role or granted human rank");
            // Firing the death event again for the same victim must not add the 6000 a second
            // time.
            ZombieRole.meal(new LivingDeathEvent(survivor,
                    level.m_269111_().m_269075_(zombie)));
            require(state.zombieEnergy() == 7000,
                    "Same kill fed twice");
            survivor.m_146870_();
            Player victim = helper.m_246554_();
            victim.m_146884_(zombie.m_20182_());
            victim.f_19802_ = 0;
            humanHealth = victim.m_21223_();
            // At this point the mod's PVP rule has not been enabled, so even 10000 damage must
            // leave the player's health unchanged.
            victim.m_6469_(level.m_269111_().m_269075_(zombie), 10_000);
            require(victim.m_21223_() == humanHealth,
                    "Zombie bypassed disabled PvP");
            rules.m_46170_(LastDaysRules.PVP)
                    .m_46246_(true, level.m_7654_());
            // With VIRUS_CHANCE at 100 the bite infects every time, so a 1-damage hit must set
            // infection to exactly 1 tick.
            rules.m_46170_(
                    LastDaysRules.VIRUS_CHANCE).m_151489_(100, level.m_7654_());
            victim.m_6469_(level.m_269111_().m_269075_(zombie), 1);
            require(data(victim).infectionTicks() == 1,
                    "Zombie player bite did not infect human");
            victim.f_19802_ = 0;
            victim.m_6469_(level.m_269111_().m_269075_(zombie), 10_000);
            // Energy 7000 plus 6000 from this kill would be 13000, so the expected 12000 means
            // gains stop at that maximum.
            require(victim.m_21224_()
                    && state.zombieEnergy() == 12000,
                    "Enabled PvP hunt did not feed: dead=" + victim.m_21224_()
                    + " health=" + victim.m_21223_() + " energy=" + state.zombieEnergy());
            // Killing the same player again must not restore energy.
            state.setZombieEnergy(1_000);
            // A second player given the dead victim's UUID: meals are recognised by UUID, so
            // killing it must leave energy at 1000.
            Player sameCorpse = helper.m_246554_();
            sameCorpse.m_20084_(victim.m_20148_());
            sameCorpse.m_146884_(zombie.m_20182_());
            sameCorpse.m_6469_(level.m_269111_().m_269075_(zombie), 10_000);
            require(sameCorpse.m_21224_()
                    && state.zombieEnergy() == 1_000,
                    "Repeated player farming restored energy");
            var afterReload = new LastDaysPlayerData();
            afterReload.load(state.save());
            // The meal record is part of saved data; after reload, marking the same victim must
            // return false.
            require(!afterReload.markZombieMeal(victim.m_20148_()),
                    "Reload lost protection against repeat player feeding");
            int energy = state.zombieEnergy();
            int pounce = state.pounceCooldown();
            rules.m_46170_(
                    LastDaysRules.ZOMBIE_PLAYERS).m_46246_(false, level.m_7654_());
            ZombieRole.update(zombie, state);
            // With ZOMBIE_PLAYERS off, an update must freeze energy and cooldown, refuse pounce
            // and remove the claw modifier from the attribute.
            require(state.zombieEnergy() == energy
                    && state.pounceCooldown() == pounce
                    && !ZombieRole.ability(zombie, 0)
                    && zombie.m_21051_(Attributes.f_22281_).m_22122_().stream()
                    .noneMatch(modifier -> modifier.m_22214_().equals(
                            "Last Days zombie claws")),
                    "Disabled role kept abilities or ticked hunger");
            rules.m_46170_(
                    LastDaysRules.ZOMBIE_PLAYERS).m_46246_(true, level.m_7654_());
            ZombieRole.update(zombie, state);
            // Turning the rule back on resumes from the saved values, and one update takes exactly
            // one step off both energy and pounce cooldown.
            require(state.zombieEnergy() == energy - 1
                    && state.pounceCooldown() == pounce - 1,
                    "Role failed to resume saved clock");
            Player starving = helper.m_246554_();
            // A separate player with the role and energy 0 must lose health on a single update.
            data(starving).setZombieRole(true);
            data(starving).setZombieEnergy(0);
            starving.m_21153_(10.0F);
            starving.f_19802_ = 0;
            humanHealth = starving.m_21223_();
            ZombieRole.update(starving, data(starving));
            require(starving.m_21223_() < humanHealth,
                    "Starved zombie had no consequence");
        } finally {
            var cleanup = new ArrayList<Entity>();
            for (Entity entity : level.m_8583_()) {
                if (!entityBaseline.contains(entity.m_20148_())) {
                    cleanup.add(entity);
                }
            }
            cleanup.forEach(Entity::m_146870_);
            rules.m_46176_(snapshot, level.m_7654_());
            // The server-wide flag is restored after the rule copy, undoing both changes made at
            // the start.
            level.m_7654_().m_129997_(pvp);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 240, m_177043_ = "lastdays_zombie_death")
    public static void pausedDeathKeepInventoryStillDropsAndStartsHuman(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper,
                helper.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> death(helper));
    }

    /**
     * Checks that a zombie dying while the mode is paused still drops its gear and respawns as a
     * human.
     */
    private static void death(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules snapshot = rules.m_46202_();
        Player player = helper.m_246554_();
        player.m_146884_(Vec3.m_82539_(helper.m_177449_(new BlockPos(2, 2, 2))));
        var state = data(player);
        var entityBaseline = new HashSet<UUID>();
        for (Entity entity : level.m_8583_()) {
            entityBaseline.add(entity.m_20148_());
        }
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            rules.m_46170_(
                    GameRules.f_46133_).m_46246_(true, level.m_7654_());
            // The vanilla rule enabled above and both mode rules switched off here make the
            // hardest case: a drop must still happen even though the mode is inactive.
            rules.m_46170_(
                    LastDaysRules.ZOMBIE_PLAYERS).m_46246_(false, level.m_7654_());
            rules.m_46170_(
                    LastDaysRules.ENABLED).m_46246_(false, level.m_7654_());
            state.setZombieRole(true);
            state.setZombieEnergy(1_000);
            state.setExtraStack(0, new ItemStack(LDItems.ITEMS_BY_NAME.get(
                    "hoodie_black").get()));
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 4));
            // Damage of Float.MAX_VALUE makes the death certain, so the check below depends only
            // on the handling of belongings.
            player.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
            require(player.m_21224_() && player.m_150109_().m_7983_()
                    && state.getExtraStack(0).m_41619_(),
                    "Paused zombie carried gear through keepInventory death");
            int diamonds = 0;
            int boots = 0;
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ItemEntity item
                        && !entityBaseline.contains(item.m_20148_())) {
                    String id = ForgeRegistries.ITEMS.getKey(
                            item.m_32055_().m_41720_()).m_135815_();
                    if (id.equals("diamond")) {
                        diamonds += item.m_32055_().m_41613_();
                    }
                    if (id.equals("hoodie_black")) {
                        boots += item.m_32055_().m_41613_();
                    }
                }
            }
            // Four and one equal the stacks placed in inventory slot 0 and extra slot 0, so both
            // loss and duplication are caught.
            require(diamonds == 4 && boots == 1,
                    "Zombie death belongings lost or duplicated");
            Player copy = helper.m_246554_();
            // Cloning with the death flag true must clear role, energy and extra slot even though
            // the mode rules are off.
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(
                    new PlayerEvent.Clone(copy, player, true));
            require(!data(copy).zombieRole()
                    && data(copy).zombieEnergy() == 0
                    && data(copy).getExtraStack(0).m_41619_(),
                    "Mode-off zombie death retained old role");
        } finally {
            var cleanup = new ArrayList<Entity>();
            for (Entity entity : level.m_8583_()) {
                if (!entityBaseline.contains(entity.m_20148_())) {
                    cleanup.add(entity);
                }
            }
            cleanup.forEach(Entity::m_146870_);
            rules.m_46176_(snapshot, level.m_7654_());
        }
        helper.m_177412_();
    }
}
