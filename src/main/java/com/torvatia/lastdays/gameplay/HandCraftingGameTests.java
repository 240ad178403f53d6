/*
 * Game tests for a hand-crafting menu that is reached from a personal inventory menu holding worn
 * clothing storage. The first test opens the personal menu and switches to the hand menu. It
 * crafts with materials pulled from a garment, checks that a 3x3 recipe is refused, switches back,
 * and counts where every item ended up. The second test checks the button's wire encoding and the
 * refusals for each player state that must not open the menu. Both tests build a fresh fake
 * survival player and release it in a finally block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SurvivalCraftingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class HandCraftingGameTests {

    /**
     * Every check in both tests goes through here, so the first false condition ends the test with
     * its message as the failure reason.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    private static FakePlayer actor(GameTestHelper h) {
        // A random UUID gives each test its own profile, so player data from one run does not
        // carry into another.
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "HandCrafter"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    private static void open(FakePlayer p) {
        p.m_5893_(new SimpleMenuProvider((i, inv, pl) -> new ExtraInventoryMenu(i, inv), Component.m_237113_("Inventory")));
    }

    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_hand_craft_lifecycle")
    public static void inventoryButtonOpensRealTwoByTwoCraftAndBackReturnsLiveContents(GameTestHelper h) {
        FakePlayer p = actor(h);
        try {
            // This picks the registered clothing item with the most storage slots. orElseThrow
            // fails the test if no item is an InventoryClothingItem.
            Item item = LDItems.ITEMS_BY_NAME.values().stream()
                    .map(java.util.function.Supplier::get)
                    .filter(InventoryClothingItem.class::isInstance)
                    .max(Comparator.comparingInt(candidate -> ((InventoryClothingItem) candidate).storageSlots()))
                    .orElseThrow();
            InventoryClothingItem clothing = (InventoryClothingItem) item;
            ItemStack garment = new ItemStack(item);
            // Eight units go into garment slot 0. Two later extractions of four each use all of
            // them.
            new ItemStackInventory(garment, clothing.storageSlots()).m_6836_(0, new ItemStack(Items.f_42647_, 8));
            // If the capability is absent, the garment is never equipped, and the later extraction
            // checks fail.
            p.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data ->
                    data.setExtraStack(
                            EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment));
            open(p);
            ExtraInventoryMenu original = (ExtraInventoryMenu) p.f_36096_;
            // These two units live only in the personal menu's carrier contents, so they track
            // whether the cache survives both transitions.
            original.receiveFromContainer(new ItemStack(Items.f_42590_, 2));

            // Button -1 on the personal inventory opens hand crafting
            require(original.m_6366_(p, ExtraInventoryMenu.HAND_CRAFT_BUTTON)
                    && p.f_36096_ instanceof SurvivalCraftingMenu, "Personal button did not open hand crafting");
            SurvivalCraftingMenu hand = (SurvivalCraftingMenu) p.f_36096_;
            // Five slots are the result slot 0 plus the four grid slots 1 to 4 filled below.
            require(hand.handCraft() && hand.m_6635_() == 2 && hand.m_6656_() == 2
                    && hand.m_6653_() == 5 && hand.externalSlots() == 5,
                    "Hand craft exposed a workstation grid");
            // The second clause expects the original menu to refuse new items once the hand menu
            // has replaced it.
            require(hand.personalInventory().countAvailable(Items.f_42590_) == 2
                    && !original.receiveFromContainer(new ItemStack(Items.f_42415_)),
                    "Opening hand craft lost live cache or retained closed writer");
            require(hand.personalInventory().extractMatching(new ItemStack(Items.f_42647_), 4).m_41613_() == 4,
                    "Hand craft lost owned materials");
            // One unit per grid slot fills the whole 2x2 matrix for the craft that is read from
            // slot 0.
            for (int i = 1; i <= 4; i++) hand.m_38853_(i).m_5852_(new ItemStack(Items.f_42647_));

            require(hand.m_38853_(0).m_7993_().m_150930_(Items.f_41960_)
                    && !hand.m_7648_(p, 0).m_41619_(), "Native 2x2 table craft failed");
            // The recipe is looked up by id, and orElseThrow fails the test if the level has no
            // such recipe.
            Recipe<?> chest = h.m_177100_().m_7465_().m_44043_(ResourceLocation.parse("minecraft:chest")).orElseThrow();
            require(!hand.m_6032_((CraftingRecipe) chest), "Hand craft accepted a 3x3 recipe");
            // The remaining four units are placed in the grid so that the switch back has leftover
            // input to return.
            require(hand.personalInventory().extractMatching(new ItemStack(Items.f_42647_), 4).m_41613_() == 4,
                    "Missing remainder for back transition");
            for (int i = 1; i <= 4; i++) hand.m_38853_(i).m_5852_(new ItemStack(Items.f_42647_));
            require(!hand.m_6032_((CraftingRecipe) chest), "Filled 2x2 matrix bypassed 3x3 chest dimensions");

            // Button 1 on the hand crafting menu goes back to the personal inventory
            require(hand.m_6366_(p, 1)
                    && p.f_36096_.getClass() == ExtraInventoryMenu.class, "Back did not return personal menu");
            // This call is made on the hand menu after it has already been replaced, so any items
            // it returns must not be counted twice.
            hand.m_6877_(p);
            ExtraInventoryMenu restored = (ExtraInventoryMenu) p.f_36096_;
            // Expected totals: the four units left in the grid, the one crafted result, and the
            // two cached units. Any other count means an item was lost or duplicated.
            require(restored.countAvailable(Items.f_42647_) == 4
                    && restored.countAvailable(Items.f_41960_) == 1
                    && restored.countAvailable(Items.f_42590_) == 2,
                    "Back lost or duplicated input, output or cached carrier contents");
            require(hand.m_7648_(p, 0).m_41619_(), "Closed hand menu remained writable");
            // Inventory indexes 6 to 35 must stay empty. Only the indexes below 6 may receive
            // anything.
            for (int i = 6; i < 36; i++) require(p.m_150109_().m_8020_(i).m_41619_(), "Hand crafting wrote hidden inventory");
            h.m_177412_();
        } finally {
            // This runs in finally, so the fake player is handled even when a check throws.
            p.m_6915_();
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_hand_craft_guards")
    public static void openingRequiresActiveLivingSurvivorEmptyCursorAndPreservesButtonWire(GameTestHelper h) {
        FakePlayer p = actor(h);
        try {
            // The packet is written to a Netty buffer and read back, checking that button id -1
            // survives the round trip. The buffer is released in the inner finally.
            FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
            try {
                new ServerboundContainerButtonClickPacket(3, -1).m_5779_(bytes);
                require(new ServerboundContainerButtonClickPacket(bytes)
                        .m_133938_() == -1,
                        "Hand action did not survive native signed-byte wire");
            } finally {
                bytes.release();
            }

            // This menu is constructed but never opened for the player, so it must refuse the
            // button.
            ExtraInventoryMenu inactive = new ExtraInventoryMenu(4, p.m_150109_());
            require(!inactive.m_6366_(p, ExtraInventoryMenu.HAND_CRAFT_BUTTON),
                    "Inactive personal menu opened hand craft");
            open(p);
            ExtraInventoryMenu menu = (ExtraInventoryMenu) p.f_36096_;
            // A stack is set through m_142503_. The button must then be refused and the player's
            // menu left unchanged.
            menu.m_142503_(new ItemStack(Items.f_42410_));
            require(!menu.m_6366_(p, ExtraInventoryMenu.HAND_CRAFT_BUTTON)
                    && p.f_36096_ == menu, "Non-empty cursor opened hand craft");
            // The stack is moved back into the menu and then cleared, so each later guard is the
            // only failing condition in its check.
            menu.receiveFromContainer(menu.m_142621_());
            menu.m_142503_(ItemStack.f_41583_);
            p.m_143403_(GameType.CREATIVE);
            require(!menu.m_6366_(p, ExtraInventoryMenu.HAND_CRAFT_BUTTON),
                    "Creative personal inventory replaced native crafting");
            p.m_143403_(GameType.SPECTATOR);
            require(!menu.m_6366_(p, ExtraInventoryMenu.HAND_CRAFT_BUTTON),
                    "Spectator opened hand craft");
            // The player returns to survival before the zombie case, so only the role flag
            // differs.
            p.m_143403_(GameType.SURVIVAL);
            p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .ifPresent(data -> data.setZombieRole(true));
            require(!menu.m_6366_(p, ExtraInventoryMenu.HAND_CRAFT_BUTTON),
                    "Zombie opened hand craft");
            // The role is cleared again, so the final case tests only m_21153_(0.0F).
            p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .ifPresent(data -> data.setZombieRole(false));
            p.m_21153_(0.0F);
            require(!menu.m_6366_(p, ExtraInventoryMenu.HAND_CRAFT_BUTTON),
                    "Dead player opened hand craft");
            h.m_177412_();
        } finally {
            p.m_6915_();
        }
    }
}
