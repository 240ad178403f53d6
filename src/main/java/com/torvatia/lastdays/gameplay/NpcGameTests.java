/*
 * Game tests for the lastdays human NPCs. Each test method saves a copy of the world's game rules
 * and applies the LOCAL preset of LastDaysRules. It then drives NPCs, merchant menus or
 * NpcSpawning directly and checks each expectation through require. A finally block in each test
 * discards the NPCs it created and restores the saved rules; the spawning test also restores the
 * changed blocks, tile data and NpcTerritories. The helpers item and player build the stacks and
 * fake customers the tests share. Each test calls m_177412_ on the helper only after every check
 * has passed.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NpcGameTests {
    /**
     * Turns a false condition into an IllegalStateException carrying the message, which fails the
     * running test; a true value returns with no effect.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Looks the id up in LDItems.ITEMS_BY_NAME and builds a stack of count, so the id must be a
     * registered item name.
     */
    private static ItemStack item(String id, int count) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get(), count);
    }

    /**
     * Each call makes a FakePlayer with a fresh random UUID, so two calls give two distinct
     * customers that share one name. The player is centred on the block at pos. Its LastDays
     * player data, when that capability is present, starts at karma 0 and zero spawn grace ticks,
     * so karma and spawning checks begin from a known baseline.
     */
    private static FakePlayer player(
            ServerLevel world,
            BlockPos pos
    ) {
        FakePlayer player = new FakePlayer(
                world,
                new GameProfile(
                        UUID.randomUUID(),
                        "NpcCustomer"
                )
        );
        player.m_143403_(GameType.SURVIVAL);
        player.m_6034_(pos.m_123341_() + 0.5,
                pos.m_123342_(),
                pos.m_123343_() + 0.5);
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            data.setKarma(0);
            data.setSpawnGraceTicks(0);
        });
        return player;
    }

    /**
     * Builds one NPC of each of the four kinds and checks outfit and health, ammunition, faction
     * targeting, firing until empty and refilling, persistence of ammo and pockets, refusal to
     * fire on a player with karma -30, and how the NPCS rule interacts with m_21557_.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_npcs")
    public static void gearCombatSaveAndRulePause(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // The m_46202_ copy is restored in finally, so rule changes made here do not leak into
        // later tests.
        GameRules previous = rules.m_46202_();
        List<HumanNpc> mobs = new ArrayList<>();
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            // NPC_WORLD_LIMIT is set to 0 after the preset is applied, so the preset's own value
            // for it does not hold during this test.
            rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(0, world.m_7654_());
            BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
            // Rewrites a 6 by 6 area at relative x and z 1 to 6, with one state at y 1 and another
            // at y 2 to 4, each placed with flag 3; pos at relative (2,2,2) lies inside it.
            for (int x = 1; x <= 6; x++) {
                for (int z = 1; z <= 6; z++) {
                    world.m_7731_(helper.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50069_.m_49966_(), 3);
                    for (int y = 2; y <= 4; y++) {
                        world.m_7731_(helper.m_177449_(new BlockPos(x, y, z)), Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
            // List order matters, because indexes 0 to 3 are read back below as survivor, bandit,
            // trader and military.
            for (EntityType<HumanNpc> type : List.of(
                    LDEntityTypes.NPC_SURVIVOR.get(),
                    LDEntityTypes.NPC_BANDIT.get(),
                    LDEntityTypes.NPC_TRADER.get(),
                    LDEntityTypes.NPC_MILITARY.get())) {
                HumanNpc npc = type.m_20615_(world);
                npc.m_7678_(pos.m_123341_() + 0.5,
                        pos.m_123342_(),
                        pos.m_123343_() + 0.5,
                        0F,
                        0F);
                npc.initializeGear();
                mobs.add(npc);
                // After initializeGear, each NPC must report 30 from m_21223_ and have non-empty
                // CHEST and FEET slots.
                require(npc.m_21223_() == 30F
                                && !npc.m_6844_(EquipmentSlot.CHEST).m_41619_()
                                && !npc.m_6844_(EquipmentSlot.FEET).m_41619_(),
                        "NPC has no outfit or wrong initial health");
            }
            HumanNpc survivor = mobs.get(0);
            HumanNpc bandit = mobs.get(1);
            HumanNpc trader = mobs.get(2);
            HumanNpc military = mobs.get(3);
            // banditCapacity must be read before any shot, since every later ammo check compares
            // against it. The trader must start with an empty main-hand stack.
            int banditCapacity = bandit.ammunition();
            require(banditCapacity > 0
                            && military.ammunition() > 0
                            && trader.m_21205_().m_41619_(),
                    "Loadouts lack real ammunition");
            // Targeting is checked per direction, not assumed to be symmetric: bandit and survivor
            // target each other, military does not target survivor, and survivor does not target
            // trader.
            require(bandit.m_6779_(survivor)
                            && survivor.m_6779_(bandit)
                            && !military.m_6779_(survivor)
                            && !survivor.m_6779_(trader),
                    "Human faction targeting is wrong");
            // The helper's mock player is placed three blocks along x from the NPC column to serve
            // as the target.
            Player target = helper.m_246554_();
            target.m_6034_(pos.m_123341_() + 3.5,
                    pos.m_123342_(),
                    pos.m_123343_() + 0.5);
            // The first shot must succeed and cost exactly one round; with a capacity of 8, the
            // count would drop to 7.
            require(bandit.fireAt(target)
                            && bandit.ammunition() == banditCapacity - 1,
                    "NPC shot did not spend one round");
            // Fires capacity minus one more rounds, each of which must succeed, so the count lands
            // exactly on zero.
            for (int shot = 0; shot < banditCapacity - 1; shot++) {
                require(bandit.fireAt(target),
                        "NPC stopped before magazine empty");
            }
            // At zero ammunition, fireAt must return false rather than fire.
            require(bandit.ammunition() == 0
                            && !bandit.fireAt(target),
                    "Empty weapon fired");
            // Ticks the bandit 40 times with m_21557_ set to true around the loop; afterwards it
            // must be back at full capacity and able to spend one round. The failure message logs
            // ammo, position, target liveness and m_142582_ to help diagnose this step.
            bandit.m_21557_(true);
            for (int tick = 0; tick < 40; tick++) {
                bandit.m_8119_();
            }
            bandit.m_21557_(false);
            require(bandit.ammunition() == banditCapacity
                            && bandit.fireAt(target)
                            && bandit.ammunition() == banditCapacity - 1,
                    "Spare magazine reload failed: ammo="
                            + bandit.ammunition()
                            + " pos=" + bandit.m_20182_()
                            + " targetAlive=" + target.m_6084_()
                            + " sight=" + bandit.m_142582_(target));
            // At health 0 the bandit must refuse to fire and must keep capacity minus one. Health
            // is set back to 20 before the later checks.
            target.m_21153_(0F);
            require(!bandit.fireAt(target)
                            && bandit.ammunition()
                            == banditCapacity - 1,
                    "NPC spent ammunition on a dead target");
            target.m_21153_(20F);
            // Round-trips the bandit through NBT into a fresh entity and then calls initializeGear
            // on it. The loaded NPC must keep capacity minus one, an equal main-hand stack, and a
            // count of 4 in slot 0 of m_35311_, so initializeGear must not replace saved gear.
            CompoundTag saved = bandit.m_20240_(new CompoundTag());
            HumanNpc loaded = LDEntityTypes.NPC_BANDIT.get().m_20615_(world);
            loaded.m_20258_(saved);
            loaded.initializeGear();
            require(loaded.ammunition() == banditCapacity - 1
                            && ItemStack.m_41728_(loaded.m_21205_(),
                            bandit.m_21205_())
                            && loaded.m_35311_().m_8020_(0).m_41613_()
                            == 4,
                    "Saved NPC was re-equipped or lost owned pockets");
            // friend at karma -30 must count as allied to the bandit, so fireAt returns false and
            // no round is spent.
            FakePlayer friend = player(world, pos);
            friend.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setKarma(-30));
            require(!bandit.fireAt(friend)
                            && bandit.ammunition() == banditCapacity - 1,
                    "NPC fired at allied player");
            // The trader gets m_21557_(true) before the NPCS rule is switched off. With the rule
            // off, every NPC must report m_21525_ after one tick and the bandit must not fire.
            // Switching the rule back on must clear this on the bandit only, leaving the trader's
            // own setting in place.
            trader.m_21557_(true);
            rules.m_46170_(LastDaysRules.NPCS).m_46246_(false, world.m_7654_());
            mobs.forEach(HumanNpc::m_8119_);
            require(mobs.stream().allMatch(Mob::m_21525_)
                            && !bandit.fireAt(target),
                    "Disabled NPC kept acting");
            rules.m_46170_(LastDaysRules.NPCS).m_46246_(true, world.m_7654_());
            mobs.forEach(HumanNpc::m_8119_);
            require(!bandit.m_21525_() && trader.m_21525_(),
                    "NPC toggle removed admin NoAI");
        } finally {
            // Runs even when a require throws, so the four NPCs are discarded and the rules
            // restored in every outcome.
            mobs.forEach(Entity::m_146870_);
            rules.m_46176_(previous, world.m_7654_());
        }
        helper.m_177412_();
    }

    /**
     * Checks merchant behaviour: faction access for a neutral customer, one active customer per
     * trader, and the stock and payment limits of offer 0. It also checks karma revocation on an
     * already open menu, stock persistence across save and load, scheduled restock through
     * NpcRestockAt, a one-time karma loss for killing an innocent NPC, and the TRADING rule.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_npcs")
    public static void nativeMerchantStockAndPermissionRevocation(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        HumanNpc trader = LDEntityTypes.NPC_TRADER.get().m_20615_(world);
        HumanNpc bandit = LDEntityTypes.NPC_BANDIT.get().m_20615_(world);
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
            // customer starts at karma 0 from player, which the trader must accept and the bandit
            // must refuse.
            FakePlayer customer = player(world, pos);
            trader.m_7678_(pos.m_123341_() + 1.5,
                    pos.m_123342_(),
                    pos.m_123343_() + 0.5,
                    0F,
                    0F);
            trader.initializeGear();
            bandit.m_20219_(trader.m_20182_());
            bandit.initializeGear();
            require(trader.canTrade(customer) && !bandit.canTrade(customer),
                    "Neutral customer has wrong faction access");
            // Once m_7189_ sets customer on the trader, a second FakePlayer must get FAIL from
            // m_6071_, m_7962_ must still return customer, and a new menu for the second player
            // must fail m_6875_.
            trader.m_7189_(customer);
            NpcMerchantMenu menu = new NpcMerchantMenu(
                    1,
                    customer.m_150109_(),
                    trader
            );
            FakePlayer other = player(world, pos);
            require(trader.m_6071_(other, InteractionHand.MAIN_HAND)
                            == InteractionResult.FAIL
                            && trader.m_7962_() == customer
                            && !new NpcMerchantMenu(
                            2,
                            other.m_150109_(),
                            trader
                    ).m_6875_(other),
                    "Second customer stole active merchant session");
            // Puts 24 misc_money in slot 0, selects offer 0 and calls m_6199_ with null; then
            // eight m_7648_ calls on slot 2 must each return a non-empty stack.
            menu.m_38853_(0).m_5852_(
                    item("misc_money", 24)
            );
            menu.m_40063_(0);
            menu.m_6199_(null);
            for (int trade = 0; trade < 8; trade++) {
                require(!menu.m_7648_(customer, 2).m_41619_(),
                        "Native stock trade failed");
            }
            // After eight trades the payment slot must be empty, offer 0 must report 8 from
            // m_45371_, and a ninth m_7648_ must return empty. If each trade costs the same, 24
            // coins over 8 trades means 3 per trade.
            require(menu.m_38853_(0)
                            .m_7993_()
                            .m_41619_()
                            && trader.m_6616_().get(0).m_45371_() == 8
                            && menu.m_7648_(customer, 2).m_41619_(),
                    "Native trade duplicated payment or exceeded stock");
            // The customer must hold exactly 8 med_bandage, matching the eight trades.
            require(customer.m_150109_().m_18947_(
                            LDItems.ITEMS_BY_NAME
                                    .get("med_bandage")
                                    .get()
                    ) == 8,
                    "Wrong result quantity");
            // Loads 2 coins and selects offer 1, then drops the customer's karma to -30 while this
            // same menu stays open.
            menu.m_38853_(0).m_5852_(
                    item("misc_money", 2)
            );
            menu.m_40063_(1);
            menu.m_6199_(null);
            customer.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setKarma(-30));
            // Without reopening, the menu must now fail m_6875_, and m_7648_ must return empty.
            require(!menu.m_6875_(customer)
                            && menu.m_7648_(customer, 2).m_41619_(),
                    "Stale menu bypassed karma gate");
            // A PICKUP click on slot 2 is tried as well; afterwards the 2 coins must still be in
            // slot 0 and offer 1 must still report 0 from m_45371_.
            menu.m_150399_(2, 0, ClickType.PICKUP, customer);
            require(menu.m_38853_(0)
                            .m_7993_()
                            .m_41613_() == 2
                            && trader.m_6616_()
                            .get(1)
                            .m_45371_() == 0,
                    "Revoked customer consumed stock");
            // The same -30 karma that shuts the trader out must make the bandit's canTrade true.
            require(bandit.canTrade(customer),
                    "Negative karma did not unlock bandit exchange");
            // Offer 0 is exhausted at this point, so a reloaded trader must still report m_45380_
            // for it even after initializeGear.
            CompoundTag saved = trader.m_20240_(
                    new CompoundTag()
            );
            HumanNpc loaded = LDEntityTypes.NPC_TRADER.get().m_20615_(world);
            loaded.m_20258_(saved);
            loaded.initializeGear();
            require(loaded.m_6616_()
                            .get(0)
                            .m_45380_(),
                    "Restart refreshed exhausted merchant stock");
            // Writing 0 into NpcRestockAt and loading it again makes the restock already due, so a
            // single m_8119_ tick must clear the exhausted state of offer 0.
            CompoundTag restock = loaded.m_20240_(new CompoundTag());
            restock.m_128356_("NpcRestockAt", 0L);
            loaded.m_20258_(restock);
            loaded.m_8119_();
            require(!loaded.m_6616_()
                            .get(0)
                            .m_45380_(),
                    "Scheduled restock never restored finite stock");
            // Killing a fresh survivor with damage from other must move other from karma 0 to -25.
            // Firing ReputationEvents.death again for the same NPC must leave it at -25, so the
            // penalty is charged once.
            HumanNpc innocent = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(world);
            require(innocent.m_6469_(innocent.m_269291_().m_269075_(other), 100F), "Innocent NPC could not be killed");
            require(other.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.karma() == -25).orElse(false),
                    "Innocent NPC murder did not reduce karma");
            ReputationEvents.death(new LivingDeathEvent(innocent, innocent.m_269291_().m_269075_(other)));
            require(other.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.karma() == -25).orElse(false),
                    "Repeated NPC death charged karma twice");
            innocent.m_146870_();
            // With the customer cleared and TRADING off, canTrade must be false even for the
            // bandit that accepted -30 karma; m_6877_ then closes the menu for customer.
            trader.m_7189_(null);
            rules.m_46170_(LastDaysRules.TRADING).m_46246_(false, world.m_7654_());
            require(!bandit.canTrade(customer),
                    "Disabled trading still allowed exchange");
            menu.m_6877_(customer);
        } finally {
            trader.m_146870_();
            bandit.m_146870_();
            rules.m_46176_(previous, world.m_7654_());
        }
        helper.m_177412_();
    }

    /**
     * Checks NpcSpawning.spawnAt around a storage block. An unmarked container must not attract an
     * NPC, while a marked one must attract exactly one within the local limit. The test also
     * checks that a kill gives experience but no karma, that a cleared site and a zero world limit
     * block spawning, that an open row to the anchor blocks it, and that a far target leaves the
     * m_8482_ count unchanged.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_npcs")
    public static void generatedSupplySpawnCapsAndNaturalReputation(
            GameTestHelper helper
    ) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        // feet is the spawn spot at relative (2,2,2); anchor stands 30 blocks toward negative x
        // from it, and supply is one block toward positive x.
        BlockPos feet = helper.m_177449_(new BlockPos(2, 2, 2));
        BlockPos pos = feet.m_7918_(-30, 0, 0);
        FakePlayer anchor = player(world, pos);
        BlockPos supply = feet.m_7918_(1, 0, 0);
        // wall sits 10 blocks along x from the anchor and one up, on the row between anchor and
        // feet; placing or removing it is what the sight check later depends on.
        BlockPos wall = pos.m_7918_(10, 1, 0);
        // blocks records the original state of each changed cell for finally. ids holds the UUIDs
        // of every entity present before the test, so only new NPCs and item entities get removed.
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        Set<UUID> ids = new HashSet<>();
        for (Entity entity : world.m_8583_()) {
            ids.add(entity.m_20148_());
        }
        // oldTile holds the saved data of any block entity already at supply, and oldTerritories
        // the saved NpcTerritories tag; finally restores both.
        CompoundTag oldTile = null;
        NpcTerritories territories = NpcTerritories.get(world);
        CompoundTag oldTerritories = territories.m_7176_(new CompoundTag());
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.LOCAL);
            // Called for feet and supply before any block there is read or changed.
            world.m_46865_(feet);
            world.m_46865_(supply);
            BlockEntity originalTile = world.m_7702_(supply);
            if (originalTile != null) {
                oldTile = originalTile.m_187480_();
            }
            // Rewrites a 32 by 3 strip from the anchor onward, at x offsets 0 to 31 and y 0 to 2,
            // recording each old state. Offset 30 is feet's column and offset 31 is supply's
            // column.
            for (int x = 0; x <= 31; x++) {
                for (int y = 0; y <= 2; y++) {
                    BlockPos cell = pos.m_7918_(x, y, 0);
                    blocks.put(cell, world.m_8055_(cell));
                    world.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
                }
            }
            // The cell below feet is recorded first so finally can put it back.
            blocks.put(feet.m_7495_(), world.m_8055_(feet.m_7495_()));
            world.m_7731_(feet.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            world.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            world.m_7731_(
                    supply,
                    LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get().m_49966_(),
                    3
            );
            StorageBlockEntity storage = (StorageBlockEntity) world.m_7702_(supply);
            // A freshly placed chest that has not yet been marked must not let spawnAt succeed.
            require(
                    !NpcSpawning.spawnAt(
                            world, supply, feet, anchor,
                            HumanNpc.Kind.BANDIT
                    ),
                    "Personal container attracted natural NPC"
            );
            // Marking the chest with the food_market id is the change that lets the next spawnAt
            // succeed.
            storage.markWorldContainer(ResourceLocation.parse("lastdays:storage/food_market"));
            // local counts living HumanNpcs within 80 of the anchor's box. NPC_LOCAL_LIMIT of
            // local + 1 leaves room for exactly one more; for example, 2 existing NPCs give a
            // limit of 3.
            int local = world.m_6443_(
                    HumanNpc.class,
                    anchor.m_20191_().m_82400_(80.0),
                    LivingEntity::m_6084_
            ).size();
            rules.m_46170_(LastDaysRules.NPC_LOCAL_LIMIT).m_151489_(local + 1, world.m_7654_());
            require(
                    NpcSpawning.spawnAt(
                            world, supply, feet, anchor,
                            HumanNpc.Kind.BANDIT
                    ),
                    "Hidden generated supply did not attract NPC"
            );
            // made holds the HumanNpcs within 3 of feet whose UUIDs are new. Exactly one must
            // exist, and a second spawnAt, even for TRADER, must fail; the message logs m_143340_
            // for feet.
            List<HumanNpc> made = world.m_6443_(
                    HumanNpc.class,
                    new AABB(feet).m_82400_(3.0),
                    npcCandidate -> !ids.contains(
                            npcCandidate.m_20148_()
                    )
            );
            boolean again = NpcSpawning.spawnAt(
                    world, supply, feet, anchor,
                    HumanNpc.Kind.TRADER
            );
            require(
                    made.size() == 1 && !again,
                    "Supply/local cap allowed duplicate NPC: visible="
                            + made.size() + " again=" + again
                            + " feet=" + feet
                            + " ticking="
                            + world.m_143340_(feet)
            );
            HumanNpc npc = made.get(0);
            // Killing the spawned bandit must give the anchor reputation experience 8 while karma
            // stays 0, unlike the innocent kill in the merchant test.
            require(npc.m_6469_(npc.m_269291_().m_269075_(anchor), 100F), "Natural bandit could not be killed");
            require(anchor.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.reputation().experience() == 8 && data.karma() == 0).orElse(false),
                    "Natural hostile NPC reward or karma wrong");
            npc.m_146870_();
            // Right after the kill and discard, the same site must refuse to spawn again.
            require(
                    !NpcSpawning.spawnAt(
                            world, supply, feet, anchor,
                            HumanNpc.Kind.BANDIT
                    ),
                    "Cleared site immediately respawned after death"
            );
            // Territories go back to their saved state and the local limit rises to 64. The wall
            // is still in place, as it was when spawning last succeeded, so this refusal is tied
            // to NPC_WORLD_LIMIT being 0.
            territories.restore(oldTerritories);
            rules.m_46170_(LastDaysRules.NPC_LOCAL_LIMIT).m_151489_(64, world.m_7654_());
            rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(0, world.m_7654_());
            require(
                    !NpcSpawning.spawnAt(
                            world, supply, feet, anchor,
                            HumanNpc.Kind.TRADER
                    ),
                    "Disabled world population cap ignored"
            );
            rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(64, world.m_7654_());
            // The world limit returns to 64 and the wall is removed, opening the row between
            // anchor and feet; spawnAt must refuse here.
            world.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            require(
                    !NpcSpawning.spawnAt(
                            world, supply, feet, anchor,
                            HumanNpc.Kind.TRADER
                    ),
                    "Human NPC appeared in direct sight"
            );
            // Records m_8482_ before moving the anchor to a far position and calling spawnAt
            // there; the call must fail and leave the count unchanged.
            int loaded = world.m_7726_().m_8482_();
            BlockPos far = new BlockPos(1000000, 100, 1000000);
            anchor.m_146884_(Vec3.m_82539_(far));
            require(
                    !NpcSpawning.spawnAt(
                            world, far, far.m_7918_(30, 0, 0),
                            anchor, HumanNpc.Kind.TRADER
                    )
                            && loaded == world.m_7726_().m_8482_(),
                    "NPC spawning loaded remote chunks"
            );
        } finally {
            // Removes only new HumanNpcs and ItemEntities within 8 of feet, leaving entities that
            // existed before the test.
            for (Entity entity : world.m_45976_(
                    Entity.class,
                    new AABB(feet).m_82400_(8.0)
            )) {
                if (!ids.contains(entity.m_20148_())
                        && (entity instanceof HumanNpc
                        || entity instanceof ItemEntity)) {
                    entity.m_146870_();
                }
            }
            // Puts back every recorded block state. The saved tile data is then reapplied only if
            // it exists and a block entity is present at supply, after which territories and rules
            // are restored.
            blocks.forEach((cell, state) ->
                    world.m_7731_(cell, state, 3)
            );
            if (oldTile != null
                    && world.m_7702_(supply) != null) {
                world.m_7702_(supply).m_142466_(oldTile);
            }
            territories.restore(oldTerritories);
            rules.m_46176_(previous, world.m_7654_());
        }
        helper.m_177412_();
    }
}
