/*
 * Builds and reads NBT snapshots of how a dead entity looks, for later display as a corpse.
 * snapshot records the victim's name as JSON, a base skin key, a player's profile, visible
 * clothing indexed by equipment catalog, and bare copies of the native equipment items. name reads
 * the stored name back with a fallback. visualCopy makes a display-only copy of a stack that keeps
 * its colour, trim, attachments, some weapon action state and a bare magazine item, and nothing
 * else.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CorpseAppearance {
	private CorpseAppearance() {
	}

	/**
	 * An infected entity that already carries a non-empty stored appearance gets a copy of it back
	 * unchanged; everything else is built fresh.
	 */
	public static CompoundTag snapshot(LivingEntity dead) {
		if (dead instanceof InfectedEntity infected && !infected.corpseAppearance().m_128456_()) {
			return infected.corpseAppearance().m_6426_();
		}
		CompoundTag data = new CompoundTag();
		data.m_128359_("VictimName", Component.Serializer.m_130703_(dead.m_5446_()));
		// Skin key precedence: any infected entity gets infected, then bandit and trader NPCs get
		// their keys, and every other entity, players included, falls through to npc_friendly.
		data.m_128359_("BaseSkin", dead instanceof InfectedEntity ? "infected"
				: dead instanceof HumanNpc npc && npc.kind() == HumanNpc.Kind.BANDIT ? "npc_bandit"
						: dead instanceof HumanNpc traderNpc && traderNpc.kind() == HumanNpc.Kind.TRADER
								? "npc_trader" : "npc_friendly");
		if (dead instanceof Player player) {
			data.m_128365_("Profile", NbtUtils.m_129230_(new CompoundTag(), player.m_36316_()));
		}
		ListTag clothes = new ListTag();
		// Players list their visual extra slots from the capability, adding nothing if it is
		// absent; other entities list armour as indices 0 to 3 for head, chest, legs and feet.
		if (dead instanceof Player) {
			dead.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(given -> {
				LastDaysPlayerData state = given;
				for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
					if (entry.visual()) {
						add(clothes, entry.index(), state.getExtraStack(entry.index()));
					}
				}
			});
		} else {
			add(clothes, 0, dead.m_6844_(EquipmentSlot.HEAD));
			add(clothes, 1, dead.m_6844_(EquipmentSlot.CHEST));
			add(clothes, 2, dead.m_6844_(EquipmentSlot.LEGS));
			add(clothes, 3, dead.m_6844_(EquipmentSlot.FEET));
		}
		// Human NPCs also list their visual extra equipment by catalog index, so these entries may
		// share an index with the armour rows added above.
		if (dead instanceof HumanNpc npc) {
			for (EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
				if (entry.visual()) {
					add(clothes, entry.index(), npc.extraEquipment(entry.index()));
				}
			}
		}
		data.m_128365_("Clothes", clothes);
		ListTag equipment = new ListTag();
		// Each non-empty slot becomes a row with the slot name and a fresh stack of the same item,
		// so the count and the tags are not stored.
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			if (!dead.m_6844_(slot).m_41619_()) {
				CompoundTag row = new CompoundTag();
				row.m_128359_("Slot", slot.m_20751_());
				row.m_128365_("Item", new ItemStack(dead.m_6844_(slot).m_41720_())
						.m_41739_(new CompoundTag()));
				equipment.add(row);
			}
		}
		data.m_128365_("NativeEquipment", equipment);
		return data;
	}

	/**
	 * Returns the fallback when the stored JSON is missing, parses to null or fails to parse.
	 */
	public static Component name(CompoundTag data, Component fallback) {
		try {
			MutableComponent name = Component.Serializer.m_130701_(data.m_128461_("VictimName"));
			return name == null ? fallback : name;
		} catch (RuntimeException invalid) {
			return fallback;
		}
	}

	/**
	 * For example, a dyed and trimmed weapon with a damageable magazine yields the same colour and
	 * trim, copies of the listed weapon state keys, and a new magazine of that item set to its
	 * maximum damage value.
	 */
	public static ItemStack visualCopy(ItemStack actual) {
		if (actual.m_41619_()) {
			return ItemStack.f_41583_;
		}
		ItemStack visual = new ItemStack(actual.m_41720_());
		CompoundTag display = actual.m_41737_("display");
		if (display != null && display.m_128441_("color")) {
			visual.m_41698_("display").m_128405_("color", display.m_128451_("color"));
		}
		for (String key : new String[] { "Trim", "Attachments" }) {
			CompoundTag value = actual.m_41737_(key);
			if (value != null) {
				visual.m_41784_().m_128365_(key, value.m_6426_());
			}
		}
		CompoundTag state = WeaponMagazineState.read(actual);
		for (String key : new String[] { "Chamber", "HammerCocked", "BreakOpen", "FeedState",
				"BoltResumeTicks" }) {
			if (state.m_128441_(key)) {
				WeaponMagazineState.edit(visual).m_128365_(key, state.m_128423_(key).m_6426_());
			}
		}
		ItemStack magazine = WeaponMagazineState.installed(actual);
		if (!magazine.m_41619_()) {
			ItemStack shell = new ItemStack(magazine.m_41720_());
			if (shell.m_41763_()) {
				shell.m_41721_(shell.m_41776_());
			}
			WeaponMagazineState.put(WeaponMagazineState.edit(visual), "Magazine", shell);
		}
		return visual;
	}

	/**
	 * Skips empty stacks; otherwise stores the slot index with a fresh count-one copy of the item
	 * that carries none of the original tags.
	 */
	private static void add(ListTag list, int slot, ItemStack stack) {
		if (stack.m_41619_()) {
			return;
		}
		CompoundTag entry = new CompoundTag();
		entry.m_128405_("EquipmentSlot", slot);
		entry.m_128365_("Item", new ItemStack(stack.m_41720_()).m_41739_(new CompoundTag()));
		list.add(entry);
	}
}
