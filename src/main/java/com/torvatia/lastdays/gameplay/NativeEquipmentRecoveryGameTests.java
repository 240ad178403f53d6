/*
 * Game tests that put a fake survival player through real vanilla armor use and offhand handling.
 * Each test then opens the mod's personal or storage menu and clicks slots the way a client would.
 * They check that equipped items stay visible and can be taken out. The equipment slots must add
 * no storage space, the binding curse must still hold, and scrolling must not shift, delete or
 * duplicate item stacks. Helpers find a visible slot by item, and each test sets containerMenu
 * itself before clicking and closes it afterwards.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NativeEquipmentRecoveryGameTests {
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	private static FakePlayer player(GameTestHelper h) {
		FakePlayer p = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "EquipmentView"));
		p.setGameMode(GameType.SURVIVAL);
		return p;
	}

	/**
	 * Returns the first menu slot whose stack is the item, so a test fails loudly if an item is
	 * hidden from the menu.
	 */
	private static int find(AbstractContainerMenu menu, Item item) {
		for (Slot slot : menu.slots)
			if (slot.getItem().is(item))
				return slot.index;
		throw new IllegalStateException("Missing visible " + item);
	}

	/**
	 * Equips through the item's own use action, as a right click would, and puts back whatever
	 * stack that action returns.
	 */
	private static void equip(FakePlayer p, Item item) {
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
		InteractionResultHolder<ItemStack> result = item.use(p.level(), p, InteractionHand.MAIN_HAND);
		require(result.getResult().consumesAction(), "Native armor use failed");
		p.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
	}

	@GameTest(template = "weapon_test_empty", timeoutTicks = 100, batch = "lastdays_native_equipment_access")
	public static void actualArmorUseAndOffhandCanBeRecoveredThroughTheSharedMenuWithoutExtraCapacity(GameTestHelper h) {
		FakePlayer p = player(h);
		equip(p, Items.IRON_BOOTS);
		equip(p, Items.IRON_LEGGINGS);
		equip(p, Items.IRON_CHESTPLATE);
		equip(p, Items.IRON_HELMET);
		ItemStack held = new ItemStack(Items.SHIELD);
		held.getOrCreateTag().putString("Serial", "offhand");
		p.setItemInHand(InteractionHand.OFF_HAND, held.copy());
		// The menu is assigned by hand because clicks act on the player's current containerMenu
		// and carried stack.
		ExtraInventoryMenu menu = new ExtraInventoryMenu(91, p.getInventory());
		p.containerMenu = menu;
		require(menu.hasRecoveryItems(), "Native equipped items were hidden");
		for (Item item : new Item[] {Items.IRON_BOOTS, Items.IRON_LEGGINGS, Items.IRON_CHESTPLATE,
				Items.IRON_HELMET, Items.SHIELD}) {
			int slot = find(menu, item);
			// Stone must be refused, which shows the equipment slot can only be emptied and gives
			// no extra capacity.
			require(!menu.getSlot(slot).mayPlace(new ItemStack(Items.STONE)), "Native equipment view added writable capacity");
			menu.clicked(slot, 0, ClickType.PICKUP, p);
			require(menu.getCarried().is(item), "Could not recover native equipment");
			// Looks for the first empty belt slot, meaning container slots 0 to 5. The five items
			// land in slots 0 to 4 in loop order, so the shield ends in slot 4.
			int belt = -1;
			for (Slot target : menu.slots)
				if (target.container == p.getInventory() && target.getContainerSlot() < 6 && target.getItem().isEmpty()) {
					belt = target.index;
					break;
				}
			require(belt >= 0, "Missing visible belt");
			menu.clicked(belt, 0, ClickType.PICKUP, p);
		}
		// The offhand shield carries a custom tag, so an exact match in slot 4 proves it moved
		// with its tag intact.
		require(!menu.hasRecoveryItems() && ItemStack.matches(held, p.getInventory().getItem(4)), "Offhand tag changed or source not emptied");
		p.closeContainer();
		// Slots 5 to 40 include the armor slots 36 to 39 and the offhand slot 40, so all of them
		// must be empty.
		for (int i = 5; i <= 40; i++)
			require(p.getInventory().getItem(i).isEmpty(), "Recovery left inaccessible native item " + i);
		h.succeed();
	}

	@GameTest(template = "weapon_test_empty", timeoutTicks = 100, batch = "lastdays_native_equipment_curse")
	public static void bindingCurseBlocksNativeArmorRemovalByClickShiftAndThrowButNotOffhand(GameTestHelper h) {
		FakePlayer p = player(h);
		ItemStack helmet = new ItemStack(Items.IRON_HELMET);
		helmet.enchant(Enchantments.BINDING_CURSE, 1);
		p.getInventory().setItem(39, helmet.copy());
		ItemStack shield = new ItemStack(Items.SHIELD);
		shield.enchant(Enchantments.BINDING_CURSE, 1);
		p.setItemInHand(InteractionHand.OFF_HAND, shield.copy());
		SimpleContainer box = new SimpleContainer(9);
		// Nine box slots give quick move a target outside the player's inventory.
		StorageBlockMenu menu = new StorageBlockMenu(92, p.getInventory(), box, null);
		p.containerMenu = menu;
		int head = find(menu, Items.IRON_HELMET);
		require(!menu.getSlot(head).mayPickup(p), "Binding armor slot can be taken");
		// A pickup, a shift-click and a throw are tried in turn. After all three, the helmet must
		// still be in armor slot 39, nothing may be carried and the box must be empty.
		menu.clicked(head, 0, ClickType.PICKUP, p);
		menu.clicked(head, 0, ClickType.QUICK_MOVE, p);
		menu.clicked(head, 1, ClickType.THROW, p);
		require(ItemStack.matches(helmet, p.getInventory().getItem(39)) && menu.getCarried().isEmpty() && box.isEmpty(),
				"Binding armor was removed");
		// The offhand is not an armor slot, so the cursed shield must quick-move into box slot 0.
		menu.quickMoveStack(p, find(menu, Items.SHIELD));
		require(ItemStack.matches(shield, box.getItem(0)) && p.getOffhandItem().isEmpty(), "Binding curse incorrectly locked offhand item");
		p.closeContainer();
		ExtraInventoryMenu personal = new ExtraInventoryMenu(93, p.getInventory());
		p.containerMenu = personal;
		// The personal menu has its own quick-move path, so the curse is checked there as well.
		personal.quickMoveStack(p, find(personal, Items.IRON_HELMET));
		require(ItemStack.matches(helmet, p.getInventory().getItem(39)), "Personal quick move bypassed curse");
		p.closeContainer();
		h.succeed();
	}

	@GameTest(template = "weapon_test_empty", timeoutTicks = 100, batch = "lastdays_native_offhand_swap")
	public static void offhandSwapAndOldRecoveryDoNotShiftDeleteOrDuplicateEquippedItems(GameTestHelper h) {
		FakePlayer p = player(h);
		ItemStack old = new ItemStack(Items.EMERALD, 3);
		old.getOrCreateTag().putString("Serial", "old");
		// Slot 35 holds a tagged stack outside the equipment area. Recovering it must not shift
		// the helmet in slot 39.
		p.getInventory().setItem(35, old.copy());
		ItemStack helmet = new ItemStack(Items.IRON_HELMET);
		helmet.getOrCreateTag().putString("Serial", "head");
		p.getInventory().setItem(39, helmet.copy());
		SimpleContainer box = new SimpleContainer(9);
		box.setItem(0, new ItemStack(Items.APPLE, 2));
		StorageBlockMenu menu = new StorageBlockMenu(94, p.getInventory(), box, null);
		p.containerMenu = menu;
		// Button 40 in a swap click means the offhand, so box slot 0 and the offhand trade places
		// and the box is left empty.
		menu.clicked(0, 40, ClickType.SWAP, p);
		require(p.getOffhandItem().is(Items.APPLE) && p.getOffhandItem().getCount() == 2 && box.isEmpty(), "Native offhand swap failed");
		// This test expects button id storageMaxScrollRows() to scroll far enough that the emerald
		// becomes visible, and button 0 later to scroll back to the equipment rows.
		require(menu.clickMenuButton(p, menu.storageMaxScrollRows()), "Cannot reach old items");
		menu.clicked(find(menu, Items.EMERALD), 0, ClickType.PICKUP, p);
		// Menu slot 0 is box slot 0, which the swap emptied, so the emeralds are placed there.
		menu.clicked(0, 0, ClickType.PICKUP, p);
		require(ItemStack.matches(old, box.getItem(0)) && ItemStack.matches(helmet, p.getInventory().getItem(39))
				&& p.getOffhandItem().getCount() == 2, "Old recovery shifted/deleted native equipment");
		require(menu.clickMenuButton(p, 0), "Cannot return to equipment");
		menu.quickMoveStack(p, find(menu, Items.IRON_HELMET));
		menu.quickMoveStack(p, find(menu, Items.APPLE));
		// Box slot 0 is taken by the emeralds, so quick move puts the helmet in slot 1 and the
		// apples in slot 2. A count of 2 shows the apples were not duplicated.
		require(ItemStack.matches(helmet, box.getItem(1)) && box.getItem(2).is(Items.APPLE) && box.getItem(2).getCount() == 2
				&& !menu.hasRecoveryItems(), "Native equipment recovery lost or duplicated ownership");
		p.closeContainer();
		h.succeed();
	}
}
