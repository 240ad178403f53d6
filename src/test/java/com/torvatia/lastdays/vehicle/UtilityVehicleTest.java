/*
 * Tests the utility vehicle with the LastDaysRules.ENABLED mode on. It covers refuelling from a
 * canister, taking the first driver as owner, and a timed body repair that spends materials only
 * when done and stops if the player steps away. It also covers the cargo menu, whose buttons
 * refuel, repair and mount. car() spawns a vehicle on a stone yard beside the player and
 * canister() makes a fuel can. click() puts an item in the player's hand, uses the vehicle, and
 * returns the lines printed on the next console tick.
 */
package com.torvatia.lastdays.vehicle;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.VehicleSupplyItem;
import com.torvatia.lastdays.menu.VehicleCargoMenu;
import com.torvatia.lastdays.registry.LDEntityTypes;
import example.HostStart;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class UtilityVehicleTest {
    /**
     * The line printed when a service stops. The repair test expects it after moving the mechanic
     * away.
     */
    private static final String STOPPED = "Обслуживание прервано. Материалы не потрачены.";

    // A new vehicle (condition 30, empty tank, no owner) three blocks east of the player, on a stone yard.
    private static UtilityVehicleEntity car(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos at = player.m_20183_();
        // An 8 by 7 stone yard one block below the player, covering the vehicle's spot 3 blocks
        // east.
        for (int dx = -1; dx <= 6; dx++) for (int dz = -3; dz <= 3; dz++) level.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);
        UtilityVehicleEntity car = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(level);
        car.m_6034_(at.m_123341_() + 3.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(car);
        return car;
    }

    private static ItemStack canister(int fuel) {
        ItemStack can = item("vehicle_fuel_canister");
        VehicleSupplyItem.fuel(can, fuel);
        return can;
    }

    private static List<String> click(ServerPlayer player, UtilityVehicleEntity car, ItemStack held) throws Exception {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        // A tick before the use flushes earlier output, so the returned lines belong to this click
        // alone.
        TestPlayers.start().run("tick 0");
        car.m_6096_(player, InteractionHand.MAIN_HAND);
        return TestPlayers.start().run("tick 0");
    }

    @Test
    void canisterFuelsTheVehicleWhichThenTakesItsFirstDriverAsOwner() throws Exception {
        HostStart start = TestPlayers.start();
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            ServerPlayer driver = TestPlayers.join("Driver", 1000, 0);
            UtilityVehicleEntity car = car(driver);
            // An empty-hand click on a vehicle with an empty tank prints only the inspection text
            // and seats nobody.
            assertEquals(List.of("[Driver] " + car.inspection()), click(driver, car, ItemStack.f_41583_));
            assertNull(driver.m_20202_(), "an empty vehicle took a driver");
            ItemStack can = canister(2000);
            assertEquals(List.of("[Driver] Заправка · 4 сек. Не отходите и не меняйте предмет."), click(driver, car, can));
            // Refuelling takes 4 seconds, and 81 ticks cover that at 20 ticks per second with one
            // to spare.
            assertTrue(start.run("tick 81").contains("[Driver] Готово: Заправка."));
            assertEquals(2000, car.fuel());
            assertEquals(0, VehicleSupplyItem.fuel(can));
            // Finishing the refuel makes the driver the owner and locks the vehicle. A later
            // empty-hand click then seats the driver.
            assertEquals(driver.m_20148_(), car.owner());
            assertTrue(car.locked());
            click(driver, car, ItemStack.f_41583_);
            assertSame(car, driver.m_20202_());
            car.forceExit(driver);
            car.m_146870_();
        }
    }

    @Test
    void repairSpendsItsMaterialsOnlyWhenItFinishes() throws Exception {
        HostStart start = TestPlayers.start();
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            ServerPlayer mechanic = TestPlayers.join("Mechanic", 1020, 0);
            UtilityVehicleEntity car = car(mechanic);
            Item metal = NpcCatalog.item("material_weapon_metal");
            assertTrue(click(mechanic, car, item("vehicle_repair_kit")).get(0).endsWith("кузов должен быть повреждён."), "a repair started without materials");
            mechanic.m_150109_().m_6836_(1, new ItemStack(metal, 2));
            mechanic.m_150109_().m_6836_(2, new ItemStack(Items.f_42416_));
            mechanic.m_150109_().m_6836_(3, new ItemStack(metal, 2));
            // Metal in slots 1 and 3 plus one other item in slot 2 are enough to start the repair.
            assertEquals(List.of("[Mechanic] Ремонт кузова · 10 сек. Не отходите и не меняйте предмет."), click(mechanic, car, item("vehicle_repair_kit")));
            mechanic.m_6034_(mechanic.m_20185_() - 2, 64, mechanic.m_20189_());
            // Stepping two blocks west stops the repair on the next tick. Condition stays at 30
            // and all four metal remain.
            assertTrue(start.run("tick 1").contains("[Mechanic] " + STOPPED));
            assertEquals(30, car.condition());
            assertEquals(4, SurvivorInventory.count(mechanic, metal));
            mechanic.m_6034_(mechanic.m_20185_() + 2, 64, mechanic.m_20189_());
            // Clicking again with the same held kit restarts the repair, and 201 ticks cover its
            // 10 seconds at 20 ticks per second. On completion the condition goes from 30 to 55
            // and two metal plus the other item are used.
            click(mechanic, car, mechanic.m_21205_());
            assertTrue(start.run("tick 201").contains("[Mechanic] Готово: Ремонт кузова."));
            assertEquals(55, car.condition());
            assertEquals(2, SurvivorInventory.count(mechanic, metal));
            assertEquals(0, SurvivorInventory.count(mechanic, Items.f_42416_));
            // An empty canister is refused.
            assertEquals(List.of("[Mechanic] Канистра пуста или бак уже полон."), click(mechanic, car, canister(0)));
            car.m_146870_();
        }
    }

    @Test
    void cargoMenuStoresItemsServicesTheVehicleAndIsClosedToStrangers() throws Exception {
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            ServerPlayer owner = TestPlayers.join("Trucker", 1040, 0), stranger = TestPlayers.join("Hitcher", 1040, 1);
            UtilityVehicleEntity car = car(owner);
            car.claim(owner);
            owner.m_20260_(true);
            stranger.m_20260_(true);
            click(stranger, car, ItemStack.f_41583_);
            // The stranger's click leaves the player's own inventory menu open, so a claimed
            // vehicle opens nothing for others.
            assertSame(stranger.f_36095_, stranger.f_36096_, "a stranger opened a locked vehicle");
            click(owner, car, ItemStack.f_41583_);
            VehicleCargoMenu menu = (VehicleCargoMenu) owner.f_36096_;
            // The owner's cargo menu is also not valid for the stranger.
            assertFalse(menu.m_6875_(stranger));
            owner.m_150109_().m_6836_(1, item("item_rag"));
            int slot = 0;
            while (menu.m_38853_(slot).f_40218_ != owner.m_150109_() || menu.m_38853_(slot).m_150661_() != 1) slot++;
            menu.m_150399_(slot, 0, ClickType.QUICK_MOVE, owner);
            assertEquals(1, car.cargo().m_18947_(item("item_rag").m_41720_()));
            // Menu buttons are 201 to pour fuel, 202 to repair and 203 to mount. With no canister
            // carried, 201 fails.
            assertFalse(menu.m_6366_(owner, 201), "fuel was poured from nothing");
            ItemStack can = canister(1500);
            owner.m_150109_().m_6836_(2, can);
            owner.m_150109_().m_6836_(3, item("vehicle_repair_kit"));
            // Both services finish inside the button call, with no ticks between. The can's 1500
            // fuel goes into the tank and the condition becomes 80.
            assertTrue(menu.m_6366_(owner, 201) && menu.m_6366_(owner, 202));
            assertEquals(1500, car.fuel());
            assertEquals(0, VehicleSupplyItem.fuel(can));
            assertEquals(80, car.condition());
            // Mounting through button 203 seats the owner and returns it to its inventory menu.
            assertTrue(menu.m_6366_(owner, 203));
            assertSame(car, owner.m_20202_());
            assertSame(owner.f_36095_, owner.f_36096_);
            owner.m_20260_(false);
            stranger.m_20260_(false);
            car.forceExit(owner);
            car.m_146870_();
        }
    }
}
