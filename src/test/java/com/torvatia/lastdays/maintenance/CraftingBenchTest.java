/*
 * Checks the crafting table as a bench for crafting and repair. bench() opens the crafting menu
 * for a fresh player, lay() resets every grid cell and reads the result slot, and owner() finds
 * the online player whose open menu is the one given. Gear condition runs up to 10000 in these
 * tests, and a repair kit adds 2500. Each test takes the product by quick-moving the result slot,
 * then checks the grid and the inventory.
 */
package com.torvatia.lastdays.maintenance;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.JourneyProgress;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CraftingBenchTest {
    // Right-clicks a crafting table in front of the player with an empty hand and returns the menu it opens.
    private static AbstractContainerMenu bench(String name, int x) throws Exception {
        ServerPlayer player = TestPlayers.join(name, x, 0);
        BlockPos table = new BlockPos(x, 64, 1);
        player.m_284548_().m_7731_(table, Blocks.f_50091_.m_49966_(), 3);
        player.f_8941_.m_7179_(player, player.m_284548_(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(table), Direction.NORTH, table, false));
        assertTrue(player.f_36096_ instanceof CraftingMenu);
        return player.f_36096_;
    }

    // Lays stacks into the 3x3 grid (menu slots 1-9, row by row; null leaves a cell empty) and returns the result slot.
    private static ItemStack lay(AbstractContainerMenu menu, ItemStack... grid) {
        // Every cell is set on each call, so nothing from the previous recipe carries into the
        // next.
        for (int cell = 0; cell < 9; cell++) menu.m_38853_(1 + cell).m_5852_(cell < grid.length && grid[cell] != null ? grid[cell] : ItemStack.f_41583_);
        return menu.m_38853_(0).m_7993_();
    }

    private static ItemStack stick() { return new ItemStack(Items.f_42398_); }

    private static ItemStack worn(String id, int condition) {
        ItemStack gear = item(id);
        GearCondition.setAll(gear, condition);
        return gear;
    }

    private static ServerPlayer owner(AbstractContainerMenu menu) throws Exception {
        return TestPlayers.start().server().m_6846_().m_11314_().stream().filter(p -> p.f_36096_ == menu).findFirst().orElseThrow();
    }

    @Test
    void splintIsCraftedFromSticksAndARagAndTakenIntoTheInventory() throws Exception {
        AbstractContainerMenu menu = bench("Crafter", 380);
        // Stick, rag and stick across the top row make a splint.
        assertTrue(lay(menu, stick(), item("item_rag"), stick()).m_150930_(item("med_splint").m_41720_()));
        // Quick-moving slot 0 takes the splint into the inventory and uses up the ingredients.
        menu.m_150399_(0, 0, ClickType.QUICK_MOVE, owner(menu));
        assertEquals(1, owner(menu).m_150109_().m_18947_(item("med_splint").m_41720_()));
        assertTrue(menu.m_38853_(1).m_7993_().m_41619_() && menu.m_38853_(2).m_7993_().m_41619_() && menu.m_38853_(0).m_7993_().m_41619_());
    }

    @Test
    void repairKitRestoresAQuarterOfAWornRifle() throws Exception {
        AbstractContainerMenu menu = bench("Armourer", 400);
        ServerPlayer player = owner(menu);
        ItemStack result = lay(menu, worn("weapon_ak74m", 4000), item("kit_weapon_repair"));
        // 4000 plus a quarter of 10000 gives 6500.
        assertEquals(6500, GearCondition.condition(result));
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            // Taking the result with the mode enabled records the REPAIR_GEAR step of the journey.
            menu.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
            assertTrue(JourneyProgress.done(player, JourneyProgress.Step.REPAIR_GEAR), "the repair was not recorded in the journey");
        }
        assertTrue(menu.m_38853_(1).m_7993_().m_41619_() && menu.m_38853_(2).m_7993_().m_41619_(), "the rifle or the kit stayed in the grid");
        // The repaired rifle lands in inventory slot 0 with the condition the result showed.
        assertEquals(6500, GearCondition.condition(player.m_150109_().m_8020_(0)));
    }

    @Test
    void repairNeedsOneMatchingKitAndGearThatCanBeRepaired() throws Exception {
        AbstractContainerMenu menu = bench("Tinker", 410);
        ItemStack weaponKit = item("kit_weapon_repair"), clothingKit = item("kit_clothing_repair");
        // Every case below expects an empty result except the t-shirt, which the clothing kit
        // mends from 1000 to 3500.
        assertTrue(lay(menu, worn("weapon_ak74m", 4000), clothingKit).m_41619_(), "a clothing kit fixed a rifle");
        assertEquals(3500, GearCondition.condition(lay(menu, worn("t_shirt_gray", 1000), clothingKit)));
        assertTrue(lay(menu, worn("weapon_ak74m", 4000), weaponKit, weaponKit).m_41619_(), "two kits were accepted");
        assertTrue(lay(menu, worn("weapon_ak74m", 10000), weaponKit).m_41619_(), "a rifle in full condition was repaired");
        assertTrue(lay(menu, worn("weapon_ak74m", 0), weaponKit).m_41619_(), "a broken rifle was repaired at the bench");
        ItemStack reloading = worn("weapon_ak74m", 4000);
        // Setting Action to reload_empty puts the rifle mid-reload.
        WeaponMagazineState.edit(reloading).m_128359_("Action", "reload_empty");
        assertTrue(lay(menu, reloading, weaponKit).m_41619_(), "a rifle was repaired mid-reload");
        assertTrue(lay(menu, worn("weapon_ak74m", 4000), weaponKit, stick()).m_41619_(), "a stray item was accepted");
    }
}
