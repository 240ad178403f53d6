/*
 * Routes vanilla inventory insertion and stack return into the survivor pocket model whenever the
 * player uses pockets, the extra-inventory menu type is registered and the player has the data
 * capability. Otherwise add falls back to vanilla Inventory.add, and returnStack reports false so
 * the caller keeps its own path. On the client both methods empty the stack and report success
 * without changing any slots. On the server, SurvivorInventory.insert takes what fits and shrinks
 * the passed stack.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDMenuTypes;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Redirects vanilla inventory insertion paths through the survivor pocket model. */
public final class NativeInventoryInsertion {
	private NativeInventoryInsertion() {
	}

	private static boolean shared(Inventory inventory) {
		Player player = inventory.player;
		return player != null && SurvivorInventory.usesPockets(player)
				&& LDMenuTypes.EXTRA_INVENTORY.isPresent()
				&& player.getCapability(LastDaysCapabilities.PLAYER_DATA).isPresent();
	}

	public static boolean add(Inventory inventory, int requestedSlot, ItemStack stack) {
		if (!shared(inventory))
			return inventory.add(requestedSlot, stack);
		if (stack.isEmpty())
			return false;
		// Only the server places items. The client zeroes the stack so its own copy does not hold
		// a leftover.
		if (inventory.player.level().isClientSide) {
			stack.setCount(0);
			return true;
		}
		SurvivorInventory.insert(inventory.player, stack);
		// Returns true only when the whole stack fit. Any remainder stays in the caller's stack.
		return stack.isEmpty();
	}

	public static boolean returnStack(Inventory inventory, ItemStack stack, boolean sendPackets) {
		if (!shared(inventory))
			return false;
		Player player = inventory.player;
		if (player.level().isClientSide) {
			stack.setCount(0);
			return true;
		}
		// Whatever does not fit in the pockets is dropped at the player.
		SurvivorInventory.insert(player, stack);
		if (!stack.isEmpty())
			player.drop(stack, false);
		// Both the player's inventory menu and the open menu are broadcast, because the open menu
		// may be a different container that also shows the pockets.
		if (sendPackets) {
			player.inventoryMenu.broadcastChanges();
			player.containerMenu.broadcastChanges();
		}
		return true;
	}
}
