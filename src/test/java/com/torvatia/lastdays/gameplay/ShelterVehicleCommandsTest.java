/*
 * Drives the shelter abandon and vehicle lock subcommands through the host's command runner and
 * checks both the reply lines and the stored state. shelter builds a seeded house on a stone floor
 * and claims it with a first upgrade, turning the enabled game rule on only for that call and
 * restoring it after. car spawns a claimed vehicle a given number of blocks east of its owner.
 * Each test uses its own distant coordinates and player names, so shelters and cars from different
 * tests do not meet.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.world.structure.ShelterHousePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import example.HostStart;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

class ShelterVehicleCommandsTest {
    /**
     * The single reply the lock command gives in every refused case of lockRefusals: a malformed
     * id, an id that names no car, another player's car, or a car too far off.
     */
    private static final String NO_CAR = "Нужна ваша машина рядом.";

    private static HostStart start() throws Exception { return HostStart.boot(); }

    // Joined on a floor beside the spot, then put at the spot (inside a house once it is built).
    private static ServerPlayer player(String name, BlockPos at) throws Exception {
        // Joining ten blocks west keeps the join spot off the house footprint; the player is then
        // moved to the centre of the at cell.
        ServerPlayer player = TestPlayers.join(name, at.m_123341_() - 10, at.m_123343_());
        player.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return player;
    }

    // A generated abandoned house on a stone floor, claimed as a shelter by the owner's first upgrade.
    private static BlockPos shelter(ServerPlayer owner, BlockPos base) throws Exception {
        ServerLevel level = owner.m_284548_();
        // Same 7 by 6 floor and seed 7 as in SharedStorageTest, so the house and its box sit at
        // the same offsets from base.
        for (int x = 0; x <= 6; x++) for (int z = 0; z <= 5; z++) level.m_7731_(base.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
        assertTrue(new ShelterHousePiece().place(new StructurePlacer(level, base), RandomSource.m_216335_(7L)));
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NpcCatalog.item("item_crowbar")));
        int slot = 1;
        for (ShelterUpgrades.Material material : ShelterUpgrades.stage(0).materials())
            owner.m_150109_().m_6836_(slot++, material.ingredient().m_43908_()[0].m_255036_(material.count()));
        BlockPos anchor = base.m_7918_(1, 1, 4);
        // Upgrades need the mode on (a preset sets it); the rule is put back afterwards.
        GameRules.BooleanValue mode = LastDaysRules.rules(level).m_46170_(LastDaysRules.ENABLED);
        // The current value is kept so the finally block can put it back.
        boolean was = mode.m_46223_();
        mode.m_46246_(true, level.m_7654_());
        try {
            assertTrue(ShelterService.improve(owner, anchor));
            start().run("tick 0");
        } finally {
            // Restored even if the upgrade fails, so the enabled rule does not carry into other
            // tests.
            mode.m_46246_(was, level.m_7654_());
        }
        return anchor;
    }

    private static String abandon(BlockPos pos) {
        // Starts with a space because callers prefix it with "as <name>"; the coordinates are the
        // block's integer x, y and z.
        return " /lastdays shelter abandon " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " confirm";
    }

    @Test
    void ownerAbandonsShelter() throws Exception {
        BlockPos base = new BlockPos(400, 64, 400);
        ServerPlayer owner = player("Settler", base.m_7918_(2, 1, 3));
        BlockPos anchor = shelter(owner, base);
        CampData data = CampData.get(owner.m_284548_());
        // The first upgrade leaves the shelter at stage 1.
        assertEquals(1, data.shelter(owner.m_284548_(), anchor).stage());
        // A confirmed abandon by the owner answers with exactly one line naming the player.
        assertEquals(List.of("[Settler] Дом освобождён. Материалы улучшений не возвращаются."), start().run("as Settler" + abandon(anchor)));
        // The shelter record is gone and the owner no longer has a camp.
        assertNull(data.shelter(owner.m_284548_(), anchor));
        assertFalse(data.hasCamp(owner.m_20148_()));
    }

    @Test
    void abandonRefusals() throws Exception {
        HostStart start = start();
        BlockPos base = new BlockPos(-400, 64, 400);
        ServerPlayer owner = player("Homesteader", base.m_7918_(2, 1, 3));
        BlockPos anchor = shelter(owner, base);
        player("Squatter", base.m_7918_(2, 1, 3));
        // Pointing one block above the anchor gives no reply at all, and so does a confirmed
        // abandon by a player who is not the owner.
        assertEquals(List.of(), start.run("as Homesteader" + abandon(anchor.m_7494_())));
        assertEquals(List.of(), start.run("as Squatter" + abandon(anchor)));
        StorageBlockEntity box = (StorageBlockEntity) owner.m_284548_().m_7702_(anchor);
        // An item left in the box makes the abandon refuse with a message asking to empty it
        // first.
        box.inventory().m_6836_(0, new ItemStack(Items.f_42416_));
        assertEquals(List.of("[Homesteader] Сначала заберите всё из ящика убежища."), start.run("as Homesteader" + abandon(anchor)));
        box.inventory().m_6836_(0, ItemStack.f_41583_);
        // This run omits the confirm word and its reply is not checked.
        start.run("as Homesteader /lastdays shelter abandon " + anchor.m_123341_() + " " + anchor.m_123342_() + " " + anchor.m_123343_());
        // Puts the owner 7.5 blocks west of base, outside the house's x range of 0 to 6; the
        // confirmed abandon from there gets no reply and the shelter record stays.
        owner.m_6034_(base.m_123341_() - 7.5, 64, base.m_123343_() + 3.5);
        assertEquals(List.of(), start.run("as Homesteader" + abandon(anchor)));
        assertNotNull(CampData.get(owner.m_284548_()).shelter(owner.m_284548_(), anchor));
    }

    // The door stage accepts a spot that already holds the mod's iron door, also one in exactly the planned state.
    @Test
    void doorStageKeepsPlannedDoor() throws Exception {
        BlockPos base = new BlockPos(400, 64, -400);
        ServerPlayer owner = player("DoorFitter", base.m_7918_(2, 1, 3));
        BlockPos anchor = shelter(owner, base);
        ServerLevel level = owner.m_284548_();
        // The plot supplies the door position and the facing the door stage expects.
        ShelterPlot plot = ((StorageBlockEntity) level.m_7702_(anchor)).shelterPlot();
        GameRules.BooleanValue mode = LastDaysRules.rules(level).m_46170_(LastDaysRules.ENABLED);
        boolean was = mode.m_46223_();
        mode.m_46246_(true, level.m_7654_());
        try {
            // Stages 1 and 2 are applied on top of the stage 0 claim, so a pass per stage ends at
            // stage 3.
            for (int stage = 1; stage <= 2; stage++) {
                int slot = 1;
                for (ShelterUpgrades.Material material : ShelterUpgrades.stage(stage).materials())
                    owner.m_150109_().m_6836_(slot++, material.ingredient().m_43908_()[0].m_255036_(material.count()));
                // The iron door state faces plot.front(); only the half differs between the two
                // placed blocks.
                BlockState door = LDBlocks.BLOCKS_BY_NAME.get("block_iron_door").get().m_49966_().m_61124_(DoorBlock.f_52726_, plot.front());
                // Only before stage 2 is the door placed ahead of time, lower half at plot.door()
                // and upper half one block above, and improve must still succeed.
                if (stage == 2) for (DoubleBlockHalf half : DoubleBlockHalf.values())
                    level.m_7731_(half == DoubleBlockHalf.LOWER ? plot.door() : plot.door().m_7494_(), door.m_61124_(DoorBlock.f_52730_, half), 2);
                assertTrue(ShelterService.improve(owner, anchor), "stage " + stage);
            }
        } finally {
            mode.m_46246_(was, level.m_7654_());
        }
        assertEquals(3, CampData.get(level).shelter(level, anchor).stage());
    }

    // A vehicle the owner claimed, parked on a block dx east of the owner.
    private static UtilityVehicleEntity car(ServerPlayer owner, int dx) {
        ServerLevel level = owner.m_284548_();
        BlockPos spot = owner.m_20183_().m_7918_(dx, 0, 0);
        // Stone under the spot gives the car a block to stand on.
        level.m_7731_(spot.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        UtilityVehicleEntity car = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(level);
        car.m_6034_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        level.m_7967_(car);
        // Claimed after it is added to the level, by the given owner.
        car.claim(owner);
        return car;
    }

    @Test
    void ownerTogglesVehicleLock() throws Exception {
        ServerPlayer owner = TestPlayers.join("CarOwner", 600, 0);
        UtilityVehicleEntity car = car(owner, 2);
        // A freshly claimed car starts locked.
        assertTrue(car.locked());
        // Each lock run flips the state; the reply names the new state and carries a clickable
        // label for the opposite action.
        assertEquals(List.of("[CarOwner] Замок открыт для других игроков. [Закрыть замок]"), start().run("as CarOwner /lastdays vehicle lock " + car.m_20148_()));
        assertFalse(car.locked());
        assertEquals(List.of("[CarOwner] Замок закрыт. [Открыть замок]"), start().run("as CarOwner /lastdays vehicle lock " + car.m_20148_()));
        assertTrue(car.locked());
    }

    @Test
    void lockRefusals() throws Exception {
        HostStart start = start();
        ServerPlayer owner = TestPlayers.join("Parker", -600, 0);
        UtilityVehicleEntity car = car(owner, 2);
        TestPlayers.join("Thief", -600, 1);
        // The three refusals are a string that is not a UUID, the owner's own UUID (a player, not
        // a car), and the right car id sent by another player; the id doubles as the assertion
        // message.
        for (String[] line : new String[][] {{"Parker", "not-a-uuid"}, {"Parker", owner.m_20148_().toString()}, {"Thief", car.m_20148_().toString()}})
            assertEquals(List.of("[" + line[0] + "] " + NO_CAR), start.run("as " + line[0] + " /lastdays vehicle lock " + line[1]), line[1]);
        // The owner's own car 7 blocks east is refused with the same reply, while the one 2 blocks
        // east works for the owner in ownerTogglesVehicleLock.
        UtilityVehicleEntity far = car(owner, 7);
        assertEquals(List.of("[Parker] " + NO_CAR), start.run("as Parker /lastdays vehicle lock " + far.m_20148_()));
        // Neither car's lock changed after the refused runs.
        assertTrue(far.locked());
        assertTrue(car.locked());
    }
}
