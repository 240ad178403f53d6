/*
 * Runs two in-game tests of the rescue event. The first drives a live wounded NPC through consent
 * checks, medicine use, interruption, rule toggling and two medics treating at once, until the
 * rescue is settled and rewarded. The second expires a rescue whose patient is not in the level
 * and checks the patient's deferred death when it is later loaded. Each test copies the game rules
 * and saved event data, puts a fresh WorldEvents object into the level's data storage under
 * "lastdays_world_events", and checks each step with require. It restores what it changed in a
 * finally block before reporting success, and repeated save/load round trips make later checks run
 * on persisted state.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class RescueGameTests {
    /**
     * Throws IllegalStateException with the message when the condition is false, which makes the
     * running game test fail with that text.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_rescue")
    public static void npcInteractionTreatmentRaceSaveAndReward(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        // The copy is written back into the live rules in finally, so the rule changes below never
        // outlive the test.
        GameRules originalRules = rules.m_46202_();
        // The level's current event data is saved to a tag here and reloaded in finally, because
        // the fresh object installed next replaces it.
        CompoundTag originalEvents = WorldEvents.get(level).m_7176_(new CompoundTag());
        // Game time is pushed forward later to get past medicine use delays, so the starting time
        // is kept for rewinding.
        long originalTime = level.m_46467_(); ServerLevelData originalLevel = (ServerLevelData) level.m_6106_();
        // With a fresh events object, the rescue started below is the only battle, which is why
        // battles().get(0) can be used.
        WorldEvents events = new WorldEvents(); level.m_8895_().m_164855_("lastdays_world_events", events);
        BlockPos center = helper.m_177449_(new BlockPos(5, 2, 5));
        BlockPos originalSpawn = level.m_220360_();
        float originalSpawnAngle = level.m_220361_();
        // These collections feed the cleanup in finally: spawned participants to discard, plus the
        // previous block states and block entity data to put back.
        ArrayList<HumanNpc> actors = new ArrayList<>(); HashMap<BlockPos, BlockState> blocks = new HashMap<>(); HashMap<BlockPos, CompoundTag> blockEntities = new HashMap<>();
        FakePlayer medic = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RescueMedic")); FakePlayer other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "RescueOther"));
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            rules.m_46170_(LastDaysRules.EVENT_FIGHTERS).m_151489_(1, level.m_7654_());
            rules.m_46170_(LastDaysRules.EVENT_WARNING).m_151489_(10, level.m_7654_());
            rules.m_46170_(LastDaysRules.NPC_LOCAL_LIMIT).m_151489_(64, level.m_7654_());
            rules.m_46170_(LastDaysRules.NPC_WORLD_LIMIT).m_151489_(2048, level.m_7654_());
            // Moves the world spawn 1000 blocks away on x and z; the old spawn position and angle
            // are restored in finally.
            level.m_8733_(center.m_7918_(1000, 0, 1000), 0.0F);
            // Clear the arena over a stone floor, remembering what was there for restoration
            for (int x = -4; x <= 4; ++x) for (int z = -4; z <= 4; ++z) for (int y = -1; y <= 2; ++y) {
                // The loops cover 9 x 9 x 4 = 324 positions, and each previous state is recorded
                // before it is overwritten.
                BlockPos position = center.m_7918_(x, y, z); blocks.put(position, level.m_8055_(position));
                BlockEntity entity = level.m_7702_(position); if (entity != null) blockEntities.put(position, entity.m_187480_());
                // Flag 3 sends the change to neighbours and clients; only the layer at y = -1
                // becomes stone.
                level.m_7731_(position, y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            level.m_7731_(center, LDBlocks.BLOCKS_BY_NAME.get("block_fridge").get().m_49966_(), 3);
            ((com.torvatia.lastdays.block.entity.StorageBlockEntity) level.m_7702_(center)).markWorldContainer();

            // The two positions, two blocks either side of center, are passed to startRescue; a
            // false result means no patient was created.
            require(events.startRescue(level, center, List.of(center.m_7918_(-2, 0, 0), center.m_7918_(2, 0, 0))), "Rescue failed to create patient");
            WorldEvents.Battle battle = events.battles().get(0); for (UUID id : battle.participants()) actors.add((HumanNpc) level.m_8791_(id));
            HumanNpc patient = (HumanNpc) level.m_8791_(battle.carrier());
            require(patient.rescueWounded() && patient.m_21223_() == 6.0F, "Patient lacks saved wound");
            patient.m_8119_(); require(patient.m_21525_(), "Wounded patient kept fighting or walking");
            // The patient reloads its own saved data and the events go through an NBT round trip,
            // so every later check sees reloaded state.
            patient.m_20258_(patient.m_20240_(new CompoundTag())); events = WorldEvents.load(events.m_7176_(new CompoundTag()));
            level.m_8895_().m_164855_("lastdays_world_events", events); events.advance(level, 200);
            medic.m_143403_(GameType.SURVIVAL); other.m_143403_(GameType.SURVIVAL); medic.m_6034_(patient.m_20185_(), patient.m_20186_(), patient.m_20189_() + 2.0);
            // Karma 0 and no spawn grace give the medic a neutral standing for the consent check.
            other.m_146884_(medic.m_20182_()); medic.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> { data.setKarma(0); data.setSpawnGraceTicks(0); });
            // At karma -30 the second player must be refused, which the first
            // MedicineActions.start check expects.
            other.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setKarma(-30));

            ItemStack bandage = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 2);
            medic.m_21008_(InteractionHand.MAIN_HAND, bandage); other.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(bandage.m_41720_(), 2));
            require(!MedicineActions.start(other, patient, InteractionHand.MAIN_HAND, "med_bandage"), "Hostile group gained patient consent");
            // Uses the entity's own interaction handler, which must consume the action and leave
            // the medic using the bandage.
            require(patient.m_6071_(medic, InteractionHand.MAIN_HAND).m_19077_() && medic.m_6117_(), "Native NPC interaction did not start medicine");
            // Completing before the use duration has passed must change nothing: the stack stays
            // at 2 and the patient stays wounded.
            MedicineActions.complete(medic, bandage, "med_bandage"); require(bandage.m_41613_() == 2 && patient.rescueWounded(), "Treatment completed before delay");
            // Generic damage to the patient must be accepted and must also end the medic's item
            // use.
            require(patient.m_6469_(patient.m_269291_().m_269264_(), 1.0F) && !medic.m_6117_(), "Patient damage failed to interrupt native treatment");
            // Even with game time past the use duration, completion after an interruption must not
            // take a bandage.
            originalLevel.m_6253_(originalTime + bandage.m_41779_()); MedicineActions.complete(medic, bandage, "med_bandage");
            require(bandage.m_41613_() == 2, "Interrupted patient consumed medicine");

            other.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> data.setKarma(0));
            require(MedicineActions.start(medic, patient, InteractionHand.MAIN_HAND, "med_bandage") && MedicineActions.start(other, patient, InteractionHand.MAIN_HAND, "med_bandage"), "Two legitimate medics could not start");
            // Turning rescues off and ticking both medics must drop both treatments, as checked on
            // the next line.
            rules.m_46170_(LastDaysRules.RESCUES).m_46246_(false, level.m_7654_()); MedicineActions.tick(medic); MedicineActions.tick(other);
            require(!medic.m_6117_() && !other.m_6117_(), "Disabled rescue retained treatment"); rules.m_46170_(LastDaysRules.RESCUES).m_46246_(true, level.m_7654_());
            require(MedicineActions.start(medic, patient, InteractionHand.MAIN_HAND, "med_bandage") && MedicineActions.start(other, patient, InteractionHand.MAIN_HAND, "med_bandage"), "Treatment did not restart");
            originalLevel.m_6253_(level.m_46467_() + bandage.m_41779_());
            // Both medics finish in the same tick, the second using the stack in its own main
            // hand.
            MedicineActions.complete(medic, bandage, "med_bandage"); MedicineActions.complete(other, other.m_21205_(), "med_bandage");
            // Only one treatment takes effect: the medic's stack goes 2 to 1, the other stays at
            // 2, and the patient heals once from 6 to 17 health.
            require(bandage.m_41613_() == 1 && other.m_21205_().m_41613_() == 2 && !patient.rescueWounded() && patient.m_21223_() == 17.0F, "Concurrent rescue duplicated effect or consumption");
            // The reward expected is karma 0 to 10 and 25 reputation experience for the medic.
            require(medic.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.karma() == 10 && data.reputation().experience() == 25).orElse(false), "Successful aid did not reward current life");
            require(events.battles().get(0).outcome() == WorldEvents.Outcome.SURVIVORS && events.delivery(HumanNpc.Kind.TRADER) == 1, "Medical success did not settle rescue");
            events = WorldEvents.load(events.m_7176_(new CompoundTag())); level.m_8895_().m_164855_("lastdays_world_events", events);
            patient.m_20258_(patient.m_20240_(new CompoundTag())); patient.m_8119_();
            // After another reload the rescued NPC must have its AI again, must not be rescued a
            // second time, and the trader delivery count must stay at 1.
            require(!patient.m_21525_() && !WorldEvents.rescue(patient, medic) && events.delivery(HumanNpc.Kind.TRADER) == 1, "Reload repeated reward or kept rescued NPC frozen");
        } finally {
            // Treatments are interrupted before the spawned participants are discarded.
            MedicineActions.interrupt(medic); MedicineActions.interrupt(other); actors.forEach(HumanNpc::m_146870_);
            blocks.forEach((position, state) -> level.m_7731_(position, state, 3));
            // Saved block entity data is loaded into whatever block entity exists at the position
            // after the block is restored.
            blockEntities.forEach((position, tag) -> { BlockEntity entity = level.m_7702_(position); if (entity != null) entity.m_142466_(tag); });
            originalLevel.m_6253_(originalTime); level.m_8733_(originalSpawn, originalSpawnAngle); rules.m_46176_(originalRules, level.m_7654_());
            level.m_8895_().m_164855_("lastdays_world_events", WorldEvents.load(originalEvents));
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_rescue")
    public static void unloadedExpiryPauseAndDeferredDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_(); GameRules rules = LastDaysRules.rules(level); GameRules originalRules = rules.m_46202_();
        CompoundTag originalEvents = WorldEvents.get(level).m_7176_(new CompoundTag());
        // The NPC is created but never added to the level, so the saved rescue below points at a
        // patient the level cannot find.
        HumanNpc patient = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level); BlockPos center = helper.m_177449_(new BlockPos(5, 2, 5));
        // Item entities already in the level are recorded so cleanup removes only drops from this
        // test.
        java.util.HashSet<UUID> preexistingItems = new java.util.HashSet<>(); for (net.minecraft.world.entity.Entity entity : level.m_8583_()) if (entity instanceof net.minecraft.world.entity.item.ItemEntity) preexistingItems.add(entity.m_20148_());
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            level.m_8895_().m_164855_("lastdays_world_events", new WorldEvents());
            patient.m_146884_(net.minecraft.world.phys.Vec3.m_82539_(center)); patient.initializeGear(); patient.setRescueWounded(true); patient.m_21153_(6.0F);
            // Links the patient to battle id 91, the id given to the saved battle below.
            patient.getPersistentData().m_128356_("LastDaysSupplyBattle", 91L);
            // Saved event state with an active rescue whose patient is not in the level
            CompoundTag tag = new CompoundTag(); tag.m_128356_("NextId", 92L); CompoundTag battle = new CompoundTag();
            battle.m_128356_("Id", 91L); battle.m_128365_("Center", net.minecraft.nbt.NbtUtils.m_129224_(center)); battle.m_128359_("Kind", "RESCUE"); battle.m_128359_("Phase", "ACTIVE"); battle.m_128359_("Outcome", "NONE"); battle.m_128356_("Deadline", 100L); battle.m_128362_("Carrier", patient.m_20148_());
            net.minecraft.nbt.ListTag members = new net.minecraft.nbt.ListTag(); CompoundTag member = new CompoundTag(); member.m_128362_("Id", patient.m_20148_()); member.m_128379_("Alive", true); members.add(member); battle.m_128365_("Members", members);
            net.minecraft.nbt.ListTag battles = new net.minecraft.nbt.ListTag(); battles.add(battle); tag.m_128365_("Battles", battles); WorldEvents events = WorldEvents.load(tag); level.m_8895_().m_164855_("lastdays_world_events", events);
            // Loaded chunk count is taken before expiry so the check below can show that expiry
            // loaded no chunks.
            int before = level.m_7726_().m_8482_();
            // While rescues are off, 1200 ticks must leave the saved battle ACTIVE.
            rules.m_46170_(LastDaysRules.RESCUES).m_46246_(false, level.m_7654_()); events.advance(level, 1200); require(events.battles().get(0).phase() == WorldEvents.Phase.ACTIVE, "Disabled rescue expired its patient");
            rules.m_46170_(LastDaysRules.RESCUES).m_46246_(true, level.m_7654_()); events.advance(level, 1200);
            // With rescues on, the battle must end ABORTED with no trader delivery, exactly one
            // ExpiredPatients entry (list type 10, compound tags) and no extra loaded chunks.
            require(events.battles().get(0).outcome() == WorldEvents.Outcome.ABORTED && events.delivery(HumanNpc.Kind.TRADER) == 0 && events.m_7176_(new CompoundTag()).m_128437_("ExpiredPatients", 10).size() == 1 && level.m_7726_().m_8482_() == before, "Unloaded rescue expired incorrectly or forced chunk loads");
            events = WorldEvents.load(events.m_7176_(new CompoundTag())); level.m_8895_().m_164855_("lastdays_world_events", events);
            // Reloading the patient stands in for it being loaded again; with TRAUMA off, the tick
            // must keep it alive.
            patient.m_20258_(patient.m_20240_(new CompoundTag())); rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(false, level.m_7654_()); patient.m_8119_();
            // Once TRAUMA is on, the next tick must kill the patient and clear its expiry receipt.
            require(patient.m_6084_(), "Deferred death ignored disabled medicine"); rules.m_46170_(LastDaysRules.TRAUMA).m_46246_(true, level.m_7654_()); patient.m_8119_();
            require(!patient.m_6084_() && events.m_7176_(new CompoundTag()).m_128437_("ExpiredPatients", 10).isEmpty(), "Expired patient returned alive or retained receipt");
            // Items near center are counted after the death, and one more tick must not add any.
            int loot = level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(center).m_82400_(4.0)).size(); patient.m_8119_();
            require(level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(center).m_82400_(4.0)).size() == loot, "Deferred patient death duplicated loot");
        } finally {
            // Only item entities whose UUID was not recorded before the test are removed.
            patient.m_146870_(); for (net.minecraft.world.entity.item.ItemEntity item : level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(center).m_82400_(4.0))) if (!preexistingItems.contains(item.m_20148_())) item.m_146870_();
            // Only the rules and event data are restored, because this test changes no blocks,
            // spawn or game time.
            rules.m_46176_(originalRules, level.m_7654_()); level.m_8895_().m_164855_("lastdays_world_events", WorldEvents.load(originalEvents));
        }
        helper.m_177412_();
    }
}
