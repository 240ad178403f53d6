/*
 * Game tests for the survival layer: one checks that cauldron water can be collected only while
 * levels remain and needs purifying, and the other walks through rule presets, world protection,
 * thirst, trauma treatment, saving and loading player data, death and portal cloning, container
 * loot refresh and the rule sync packet. Both mutate global game rules and capture a copy first,
 * restoring it in a finally block so a failed require cannot leak settings into later tests. Each
 * scenario builds its own fake players through the helper, so capability data starts fresh per
 * player.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.network.SyncWorldRulesPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Dynamic;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, each test's template name is used as written instead of being
 * prefixed by the class name, and the holder registers the tests under the lastdays namespace.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("lastdays")
public final class SurvivalGameTests {
    /**
     * Throwing here aborts the running test, and the game test framework reports the message as
     * the failure reason.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * A random UUID gives every call a distinct fake player, so players created in one test never
     * share an identity. Each is positioned at relative block (2, 2, 2) after m_177449_ converts
     * it for this test's structure.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.m_177100_(),
            new GameProfile(UUID.randomUUID(), "SurvivalTest"));
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
        p.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        p.m_150110_().f_35937_ = false;
        return p;
    }

    /**
     * Fails fast with an exception if the player capability was not attached, rather than letting
     * a test run against missing data.
     */
    private static LastDaysPlayerData data(FakePlayer p) {
        return p.getCapability(LastDaysCapabilities.PLAYER_DATA)
            .orElseThrow(() -> new IllegalStateException("Missing capability"));
    }

    /**
     * The test places a one-level cauldron, lets two players race for the last level, and then
     * checks that drinking and refilling keep the water clean and finite.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_cauldron_water")
    public static void apartmentWaterIsFiniteAndNeedsBoiling(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // The copy taken here is handed back in the finally block, so the COOP preset applied
        // below does not outlive the test.
        GameRules previous = rules.m_46202_();
        BlockPos pos = h.m_177449_(new BlockPos(3, 1, 3));
        // The block state is saved before the cauldron overwrites it, and the finally block puts
        // it back.
        BlockState old = world.m_8055_(pos);
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            world.m_7731_(pos, Blocks.f_152476_.m_49966_().m_61124_(
                LayeredCauldronBlock.f_153514_, 1), 3);
            FakePlayer first = player(h);
            FakePlayer second = player(h);
            // Both flasks are copies of one stack and are tagged WaterEmpty, so both start able to
            // collect water.
            ItemStack a = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("drink_flask").get());
            ItemStack b = a.m_41777_();
            a.m_41784_().m_128379_("WaterEmpty", true);
            b.m_41784_().m_128379_("WaterEmpty", true);
            first.m_21008_(InteractionHand.MAIN_HAND, a);
            second.m_21008_(InteractionHand.MAIN_HAND, b);
            BlockHitResult hit = new BlockHitResult(
                Vec3.m_82512_(pos), Direction.UP, pos, false);
            RefillableWaterItem item = (RefillableWaterItem) a.m_41720_();

            // The first player takes the only level, so the cauldron must turn into
            // Blocks.f_50256_ and the flask must hold clean water.
            require(world.m_8055_(pos).m_60664_(world, first, InteractionHand.MAIN_HAND, hit).m_19077_(),
                "Protected apartment water could not be collected");
            require(world.m_8055_(pos).m_60713_(Blocks.f_50256_)
                && RefillableWaterItem.filled(a) && !RefillableWaterItem.dirty(a),
                "Cauldron did not provide finite clean water");
            // No level is left for the second player, so the interaction must PASS and flask b
            // must stay empty; anything else would duplicate water.
            require(world.m_8055_(pos).m_60664_(world, second, InteractionHand.MAIN_HAND, hit)
                    == InteractionResult.PASS && !RefillableWaterItem.filled(b),
                "Second player duplicated the last water level");

            // The cauldron is reset to three levels while flask a is still full, so the
            // interaction must not take a level from it.
            world.m_7731_(pos, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3), 3);
            world.m_8055_(pos).m_60664_(world, first, InteractionHand.MAIN_HAND, hit);
            require(world.m_8055_(pos).m_61143_(LayeredCauldronBlock.f_153514_) == 3,
                "Full flask consumed another water level");

            // Drinking the clean flask at thirst 6000 must bring thirst down to exactly 1000
            // without adding the f_19612_ effect.
            data(first).setThirst(6000);
            item.m_5922_(a, world, first);
            require(data(first).thirst() == 1000 && !first.m_21023_(MobEffects.f_19612_),
                "Clean cauldron water failed hydration or caused illness");
            // Once the flask has been emptied, a refill draws one level, so the cauldron goes from
            // 3 to 2, and the water taken must still be clean.
            world.m_8055_(pos).m_60664_(world, first, InteractionHand.MAIN_HAND, hit);
            require(world.m_8055_(pos).m_61143_(LayeredCauldronBlock.f_153514_) == 2,
                "Refill did not reduce a partially filled cauldron by one level");
            require(!RefillableWaterItem.dirty(a), "Second clean refill became dirty");
            data(first).setThirst(6000);
            item.m_5922_(a, world, first);
            require(data(first).thirst() == 1000,
                "Purified apartment water did not fully hydrate");
            // This call is reached only after every require has passed.
            h.m_177412_();
        } finally {
            world.m_7731_(pos, old, 3);
            rules.m_46176_(previous, world.m_7654_());
        }
    }

    /**
     * A single long scenario shares one set of rules across all its steps, so each step depends on
     * the presets and rule toggles made before it.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_survival")
    public static void worldRulesSurvivalAndDeath(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        GameRules rules = server.m_129783_().m_46469_();
        GameRules previous = rules.m_46202_();
        try {
            // The SERVER preset must enable the mod, forbid destruction and building, and set
            // LOOT_MINUTES to 45.
            LastDaysRules.apply(server, LastDaysRules.Preset.SERVER);
            require(LastDaysRules.enabled(h.m_177100_()) && !LastDaysRules.destruction(h.m_177100_()),
                "Server preset not protected");
            require(!LastDaysRules.building(h.m_177100_())
                && rules.m_46215_(LastDaysRules.LOOT_MINUTES) == 45,
                "Server settings incorrect");
            // The rules are rebuilt from their serialized tag through NbtOps, which checks that
            // the custom booleans survive a save and load.
            GameRules savedRules = new GameRules(new Dynamic(NbtOps.f_128958_, rules.m_46163_()));
            require(savedRules.m_46207_(LastDaysRules.ENABLED)
                && !savedRules.m_46207_(LastDaysRules.DESTRUCTION),
                "Rules failed NBT persistence");

            FakePlayer a = player(h);
            LastDaysPlayerData d = data(a);
            BlockPos pos = h.m_177449_(new BlockPos(2, 1, 2));
            // Under the SERVER preset, WorldProtection must cancel a break event for a stone-like
            // block state at the test position.
            BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(
                h.m_177100_(), pos, Blocks.f_50069_.m_49966_(), a);
            WorldProtection.breakBlock(breaking);
            require(breaking.isCanceled(), "Protected block break allowed");

            // Player b is attacked by player a through a player damage source, and with PVP off
            // the handler must cancel the attack.
            rules.m_46170_(LastDaysRules.PVP).m_46246_(false, server);
            FakePlayer b = player(h);
            LivingAttackEvent attack = new LivingAttackEvent(b,
                a.m_269291_().m_269075_(a), 3.0F);
            WorldProtection.pvp(attack);
            require(attack.isCanceled(), "Disabled PvP allowed damage");

            // Starting from 0, twenty advances must add 4 thirst. Twenty more while sprinting add
            // 8 (from 4 to 12), so sprinting doubles the rate. Once THIRST is off, thirst must
            // stay at 12.
            d.setThirst(0);
            for (int i = 0; i < 20; i++) SurvivalEvents.advance(a, d);
            require(d.thirst() == 4, "Thirst rate incorrect");
            a.m_6858_(true);
            for (int i = 0; i < 20; i++) SurvivalEvents.advance(a, d);
            require(d.thirst() == 12, "Sprinting did not increase thirst");
            rules.m_46170_(LastDaysRules.THIRST).m_46246_(false, server);
            for (int i = 0; i < 20; i++) SurvivalEvents.advance(a, d);
            require(d.thirst() == 12, "Disabled thirst still advanced");

            // A thirst of 12000 must be stored as 10000, the maximum.
            d.setThirst(12000);
            require(d.thirst() == 10000, "Thirst exceeds maximum");
            d.setKarma(42);
            d.setBleeding(2);
            d.setFractured(true);
            // The two-item stack carries a Serial tag, so the checks below catch both lost stack
            // NBT and a changed count.
            ItemStack equipment = new ItemStack(Items.f_42415_, 2);
            equipment.m_41784_().m_128359_("Serial", "original");
            d.setExtraStack(0, equipment);
            // A fresh data object loaded from d.save() must carry over bleeding 2, the fracture,
            // karma 42 and the extra stack's tag.
            LastDaysPlayerData restored = new LastDaysPlayerData();
            restored.load(d.save());
            require(restored.bleeding() == 2 && restored.fractured() && restored.karma() == 42,
                "Life state did not persist");
            require(restored.getExtraStack(0).m_41783_().m_128461_("Serial").equals("original"),
                "Equipment NBT lost");

            // A tag holding only the thirst and karma ints stands for older saves, and loading it
            // must keep both values while bleeding defaults to 0.
            CompoundTag legacy = new CompoundTag();
            legacy.m_128405_("thirst", 234);
            legacy.m_128405_("karma", -17);
            LastDaysPlayerData migrated = new LastDaysPlayerData();
            migrated.load(legacy);
            require(migrated.thirst() == 234 && migrated.karma() == -17
                && migrated.bleeding() == 0, "Legacy data migration failed");

            // The drop handler must turn extra slot 0 into exactly one entity holding both items
            // and empty the slot, so the equipment moves rather than being copied.
            ArrayList<ItemEntity> drops = new ArrayList<>();
            SurvivalEvents.drops(new LivingDropsEvent(a, a.m_269291_().m_269264_(),
                drops, 0, false));
            require(drops.size() == 1 && drops.get(0).m_32055_().m_41613_() == 2
                && d.getExtraStack(0).m_41619_(), "Equipment drops lost or duplicated");
            // For a death clone (wasDeath true), the new player must start with zero karma, thirst
            // and bleeding, no fracture and an empty slot, even though a had karma 42.
            FakePlayer next = player(h);
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(next, a, true));
            require(data(next).karma() == 0 && data(next).thirst() == 0
                && data(next).bleeding() == 0 && !data(next).fractured()
                && data(next).getExtraStack(0).m_41619_(), "Death failed to reset life");

            // With rule f_46133_ on, the drop handler must add nothing. The death clone must then
            // carry the two-item stack to the new player while karma still resets from 31 to 0.
            rules.m_46170_(GameRules.f_46133_).m_46246_(true, server);
            FakePlayer keepOriginal = player(h);
            LastDaysPlayerData keepData = data(keepOriginal);
            keepData.setExtraStack(0, equipment.m_41777_());
            keepData.setKarma(31);
            ArrayList<ItemEntity> kept = new ArrayList<>();
            SurvivalEvents.drops(new LivingDropsEvent(keepOriginal,
                keepOriginal.m_269291_().m_269264_(), kept, 0, false));
            FakePlayer keeper = player(h);
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(keeper, keepOriginal, true));
            require(kept.isEmpty() && data(keeper).getExtraStack(0).m_41613_() == 2
                && data(keeper).karma() == 0, "keepInventory inconsistent");

            // A clone with wasDeath false must copy thirst 100 and bleeding 1 unchanged.
            FakePlayer dimensionOriginal = player(h);
            LastDaysPlayerData dimensionData = data(dimensionOriginal);
            dimensionData.setThirst(100);
            dimensionData.setBleeding(1);
            FakePlayer portal = player(h);
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(new PlayerEvent.Clone(portal, dimensionOriginal, false));
            require(data(portal).thirst() == 100 && data(portal).bleeding() == 1,
                "Non-death clone reset life");

            // The LOCAL preset allows destruction and building and sets LOOT_MINUTES to 0, so the
            // same break that was cancelled earlier must now go through.
            LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
            require(LastDaysRules.destruction(h.m_177100_())
                && LastDaysRules.building(h.m_177100_())
                && rules.m_46215_(LastDaysRules.LOOT_MINUTES) == 0,
                "Local preset incorrect");
            BlockEvent.BreakEvent allowed = new BlockEvent.BreakEvent(
                h.m_177100_(), pos, Blocks.f_50069_.m_49966_(), a);
            WorldProtection.breakBlock(allowed);
            require(!allowed.isCanceled(), "Local destruction blocked");

            // The first bandage use drops bleeding from 2 to 0 and the stack from 2 to 1. The
            // second use, with nothing left to treat, must not consume another bandage.
            FakePlayer patient = player(h);
            LastDaysPlayerData injuries = data(patient);
            injuries.setBleeding(2);
            ItemStack bandage = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 2);
            TraumaMedicine.finish(patient, bandage, "med_bandage");
            require(injuries.bleeding() == 0 && bandage.m_41613_() == 1,
                "Bandage did not stop bleeding exactly once");
            TraumaMedicine.finish(patient, bandage, "med_bandage");
            require(bandage.m_41613_() == 1, "Unnecessary treatment consumed bandage");

            // The f_19597_ effect is applied before morphine so the test can show that morphine
            // leaves it in place. Morphine must set 1200 pain relief ticks and use up its stack
            // while the fracture stays.
            injuries.setFractured(true);
            patient.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_, 200, 1));
            ItemStack morphine = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("med_morphine").get());
            TraumaMedicine.finish(patient, morphine, "med_morphine");
            require(injuries.fractured() && injuries.painReliefTicks() == 1200
                && morphine.m_41619_(), "Morphine healed fracture or did not relieve pain");
            require(patient.m_21023_(MobEffects.f_19597_),
                "Morphine removed unrelated slowness");
            // Only the splint clears the fracture, and it uses up its one-item stack.
            ItemStack splint = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("med_splint").get());
            TraumaMedicine.finish(patient, splint, "med_splint");
            require(!injuries.fractured() && splint.m_41619_(), "Splint did not treat fracture");

            // The old persistent-data flag must turn into bleeding 1 on the next advance and be
            // removed, so it cannot convert again.
            patient.getPersistentData().m_128379_("LastDaysBleeding", true);
            SurvivalEvents.advance(patient, injuries);
            require(injuries.bleeding() == 1
                && !patient.getPersistentData().m_128441_("LastDaysBleeding"),
                "Legacy bleeding migration failed");
            // With TRAUMA off, one advance must clear the bleeding of 1 set above. The fracture
            // was already healed by the splint.
            rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, server);
            SurvivalEvents.advance(patient, injuries);
            require(injuries.bleeding() == 0 && !injuries.fractured(),
                "Disabled trauma remained active");

            // A new flask without the WaterEmpty tag holds water, so drinking at 6000 brings
            // thirst to 1000, empties the flask and keeps its count at 1.
            ItemStack water = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("drink_flask").get());
            RefillableWaterItem waterItem = (RefillableWaterItem) water.m_41720_();
            injuries.setThirst(6000);
            waterItem.m_5922_(water, h.m_177100_(), patient);
            require(injuries.thirst() == 1000 && !RefillableWaterItem.filled(water)
                && water.m_41613_() == 1, "Drinking lost flask or failed hydration");
            // Drinking from the now empty flask must leave thirst at 1000.
            waterItem.m_5922_(water, h.m_177100_(), patient);
            require(injuries.thirst() == 1000, "Empty flask hydrated twice");
            // The first fill returns true and the second returns false because the flask is
            // already full. Source water starts dirty, and clean must both return true and clear
            // the dirty flag.
            require(RefillableWaterItem.fill(water) && !RefillableWaterItem.fill(water),
                "Refilling overwrote full flask");
            require(RefillableWaterItem.dirty(water), "Source water started clean");
            require(RefillableWaterItem.clean(water) && !RefillableWaterItem.dirty(water),
                "Boiling failed to clean water");

            LastDaysRules.apply(server, LastDaysRules.Preset.SERVER);
            // LOOT_MINUTES is overridden to 1 after the SERVER preset has set 45, so a short wait
            // is enough to make the container eligible.
            rules.m_46170_(LastDaysRules.LOOT_MINUTES).m_151489_(1, server);
            // The time read here is pushed 4000 forward and put back in the inner finally,
            // whatever happens to the storage checks.
            long storageClock = h.m_177100_().m_46467_();
            ((ServerLevelData) h.m_177100_().m_6106_()).m_6253_(storageClock + 4000L);
            try {
                // The fridge placed through StructurePlacer must come out as a StorageBlockEntity
                // already marked as a world container.
                BlockPos cabinetPos = h.m_177449_(new BlockPos(4, 1, 4));
                new StructurePlacer(h.m_177100_(), cabinetPos).set(0, 0, 0,
                    LDBlocks.BLOCKS_BY_NAME.get("block_fridge").get().m_49966_());
                StorageBlockEntity cabinet = (StorageBlockEntity)
                    h.m_177100_().m_7702_(cabinetPos);
                require(cabinet != null && cabinet.isWorldContainer(),
                    "World generation failed to mark map container");
                // EmptiedAt is set 3000 and LastNearbyAt 300 behind the current time. Each later
                // step reloads this tag, so every check starts from the same emptied and eligible
                // state.
                CompoundTag refreshTag = cabinet.m_187482_();
                refreshTag.m_128379_("LootGenerated", true);
                refreshTag.m_128356_("EmptiedAt", h.m_177100_().m_46467_() - 3000L);
                refreshTag.m_128356_("LastNearbyAt", h.m_177100_().m_46467_() - 300L);
                cabinet.m_142466_(refreshTag);
                // The tick runs between m_5856_ and m_5785_ calls with the patient, and lootCycle
                // must stay 0 there, which means an open container is never refreshed.
                cabinet.inventory().m_5856_(patient);
                cabinet.tickRefresh(h.m_177100_());
                require(cabinet.lootCycle() == 0L, "Open container refreshed");
                // Once the container is closed and reloaded, one tick must raise lootCycle to 1.
                cabinet.inventory().m_5785_(patient);
                cabinet.m_142466_(refreshTag);
                cabinet.tickRefresh(h.m_177100_());
                require(cabinet.lootCycle() == 1L, "Eligible server container did not refresh");
                // Reloading from the tag saved after the refresh must keep lootCycle at 1, so a
                // reload cannot trigger a second refresh.
                CompoundTag afterRefresh = cabinet.m_187482_();
                cabinet.m_142466_(afterRefresh);
                cabinet.tickRefresh(h.m_177100_());
                require(cabinet.lootCycle() == 1L, "Reload duplicated loot cycle");
                // A player item in slot 0 must block the refresh and stay in place.
                cabinet.m_142466_(refreshTag);
                cabinet.inventory().m_6836_(0, new ItemStack(Items.f_42415_));
                cabinet.tickRefresh(h.m_177100_());
                require(cabinet.lootCycle() == 0L
                    && cabinet.inventory().m_8020_(0).m_150930_(Items.f_42415_),
                    "Player item overwritten");
                // setLootGenerated must clear the world-container mark, and storage without that
                // mark is never refreshed.
                cabinet.m_142466_(refreshTag);
                cabinet.setLootGenerated();
                cabinet.tickRefresh(h.m_177100_());
                require(cabinet.lootCycle() == 0L && !cabinet.isWorldContainer(),
                    "Player placed storage refreshed");
                // A copy of the tag with the WorldContainer key removed stands for unknown old
                // storage, which must not become renewable.
                CompoundTag unknown = refreshTag.m_6426_();
                unknown.m_128473_("WorldContainer");
                cabinet.m_142466_(unknown);
                cabinet.tickRefresh(h.m_177100_());
                require(cabinet.lootCycle() == 0L, "Unknown legacy storage became renewable");
                // Under LOCAL, with LOOT_MINUTES at 0, the same eligible tag must not refresh.
                LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
                cabinet.m_142466_(refreshTag);
                cabinet.tickRefresh(h.m_177100_());
                require(cabinet.lootCycle() == 0L, "Local loot refreshed");
            } finally {
                ((ServerLevelData) h.m_177100_().m_6106_()).m_6253_(storageClock);
            }

            // Five booleans are encoded and decoded, and the result must compare equal to the
            // original. The buffer is released in finally so a failed check does not leak it.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                SyncWorldRulesPacket packet = new SyncWorldRulesPacket(
                    true, false, false, true, false);
                SyncWorldRulesPacket.encode(packet, buffer);
                require(packet.equals(SyncWorldRulesPacket.decode(buffer)),
                    "Rule packet lost fields");
            } finally {
                buffer.release();
            }
        } finally {
            // The captured rules are restored before success is reported, and also when a require
            // throws.
            rules.m_46176_(previous, server);
        }
        h.m_177412_();
    }
}
