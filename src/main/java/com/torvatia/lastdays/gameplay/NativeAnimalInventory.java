/*
 * Swaps a vanilla horse or mule inventory menu the player has open for the Survival animal menu,
 * but only when the layout is one it can map. The container size must be 2 plus a multiple of 3,
 * up to 17 (for example 17 = 2 + 5 × 3), followed by exactly 36 player slots, with the first slots
 * in container order. Exactly one living animal within 8 blocks must own that container. The new
 * screen sends the animal's entity id and the container size to the client.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SurvivalHorseMenu;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraftforge.network.NetworkHooks;

/** Converts a server-opened vanilla horse or mule screen into the unified Survival animal menu. */
public final class NativeAnimalInventory {
	private NativeAnimalInventory() {
	}

	public static void open(ServerPlayer player, HorseInventoryMenu original) {
		if (player.containerMenu != original || !original.stillValid(player))
			return;
		Container source = original.getSlot(0).container;
		int size = source.getContainerSize();
		if (size < 2 || size > 17 || (size - 2) % 3 != 0 || original.slots.size() != size + 36)
			return;
		for (int i = 0; i < size; i++)
			if (original.getSlot(i).container != source || original.getSlot(i).getContainerSlot() != i)
				return;
		// Resolve the single nearby animal whose inventory is this menu's container.
		List<AbstractHorse> matches = player.serverLevel().getEntitiesOfClass(AbstractHorse.class,
				player.getBoundingBox().inflate(8.0), horse -> horse.isAlive() && !horse.hasInventoryChanged(source));
		// Zero matches or several matches give no safe owner, so the vanilla screen stays open.
		if (matches.size() != 1)
			return;
		AbstractHorse horse = matches.get(0);
		// The factory runs when the screen is built and returns null if the vanilla menu is no
		// longer valid or the animal is in another level.
		NetworkHooks.openScreen(player, new SimpleMenuProvider(
				(id, inv, who) -> original.stillValid(who) && horse.level() == who.level()
						? new SurvivalHorseMenu(id, inv, original, horse) : null,
				horse.getDisplayName()), (FriendlyByteBuf buffer) -> {
					// The client reads these fields in this order, entity id then container size.
					buffer.writeVarInt(horse.getId());
					buffer.writeVarInt(size);
				});
	}
}
