/*
 * Previews clothing on four actors side by side: a wide player model, a slim player model, an NPC
 * and a corpse. The constructor builds two lists, every faction/rank/variant outfit and every
 * clothing item id, and a mode button picks which list selection indexes. rebuild() recreates all
 * actors and dresses them from one gear array indexed by equipment-slot index. Player equipment
 * goes through ClientPlayerData under random UUIDs, which release() drops before each rebuild and
 * when the screen is removed. tick() pins facing and pose state, and render lays the actors into
 * quarter-width columns above an icon strip with tooltips.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.client.render.SurvivorSkin;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.entity.CorpseEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.NpcIdentity;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public final class ClothingPreviewScreen extends Screen {
	/**
	 * One NPC loadout, looked up through NpcIdentity by faction, rank and variant index.
	 */
	private record Outfit(HumanNpc.Kind faction, String rank, int variant) {}

	private final List<Outfit> outfits = new ArrayList<>();
	private final List<String> items = new ArrayList<>();
	private RemotePlayer wide;
	private RemotePlayer slim;
	private HumanNpc npc;
	private CorpseEntity corpse;
	/**
	 * In single-item mode this indexes items, otherwise outfits; it is reset to 0 whenever the
	 * mode flips.
	 */
	private int selection;
	/**
	 * 0 idle, 1 walking, 2 crouching, 3 aiming, matching both tick and the state label in render.
	 */
	private int pose;
	private int rotation;
	private boolean single;
	private boolean ownSkin;
	private String name = "";
	/**
	 * Non-empty worn stacks in catalog order, with the gun appended last, shown as the icon strip.
	 */
	private final List<ItemStack> visibleItems = new ArrayList<>();

	public ClothingPreviewScreen() {
		super(Component.literal("Проверка одежды"));
		// A rank whose variantCount is 0 contributes no outfits.
		for(HumanNpc.Kind kind : HumanNpc.Kind.values())
			for(String rank : new String[]{"novice", "experienced", "veteran", "master"})
				for(int i = 0; i < NpcIdentity.variantCount(kind, rank); i++) outfits.add(new Outfit(kind, rank, i));
		// Only ids whose registered item is a ClothingItem are kept; sorting gives a stable order
		// to step through.
		LDItems.ITEMS_BY_NAME.forEach((id, item) -> { if(item.get() instanceof ClothingItem) items.add(id); });
		Collections.sort(items);
	}

	@Override
	public boolean isPauseScreen() { return true; }

	@Override
	protected void init() {
		// w is a quarter of the width minus margins, capped at 130: a width of 400 gives 376 / 4 =
		// 94.
		int y = 28, w = Math.min(130, (width - 24) / 4);
		addRenderableWidget(Button.builder(Component.literal("<"), button -> change(-1)).bounds(8, y, 24, 20).build());
		addRenderableWidget(Button.builder(Component.literal(">"), button -> change(1)).bounds(36, y, 24, 20).build());
		// selection is reset because the two lists differ in length; rebuildWidgets runs init
		// again, which relabels this button and calls rebuild.
		addRenderableWidget(Button.builder(Component.literal(single ? "Предмет" : "Комплект"), button -> { single = !single; selection = 0; rebuildWidgets(); }).bounds(64, y, w, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Поза"), button -> pose = (pose + 1) % 4).bounds(68 + w, y, w, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Повернуть"), button -> rotation = (rotation + 45) % 360).bounds(72 + w * 2, y, w, 20).build());
		// No rebuild is needed, because the preview players call skin() whenever their texture is
		// asked for.
		addRenderableWidget(Button.builder(Component.literal("Скин: " + (ownSkin ? "твой" : "мода")), button -> {
			ownSkin = !ownSkin;
			button.setMessage(Component.literal("Скин: " + (ownSkin ? "твой" : "мода")));
		}).bounds(8, 52, 112, 18).build());
		addRenderableWidget(Button.builder(Component.literal("Закрыть"), button -> onClose()).bounds(width - 88, 52, 80, 18).build());
		rebuild();
	}

	private void change(int delta) {
		// floorMod wraps in both directions: with 12 outfits, stepping back from 0 lands on 11.
		selection = Math.floorMod(selection + delta, single ? items.size() : outfits.size());
		rebuild();
	}

	private ResourceLocation skin() {
		return ownSkin && minecraft.player != null ? SurvivorSkin.texture(minecraft.player) : SurvivorSkin.texture();
	}

	private RemotePlayer player(boolean thin) {
		// A fresh random UUID per rebuild keeps each pair's ClientPlayerData entries separate from
		// the previous pair's.
		return new RemotePlayer(minecraft.level, new GameProfile(UUID.randomUUID(), thin ? "WardrobeSlim" : "WardrobeWide")) {
			@Override public boolean isSkinLoaded() { return true; }
			@Override public ResourceLocation getSkinTextureLocation() { return skin(); }
			@Override public String getModelName() { return thin ? "slim" : "default"; }
		};
	}

	private static ItemStack item(String id) {
		// An empty id yields EMPTY, which is how a setup leaves a slot unworn.
		return id.isEmpty() ? ItemStack.EMPTY : new ItemStack(NpcCatalog.item(id));
	}

	private void release() {
		if(wide != null) ClientPlayerData.removePreviewEquipment(wide.getUUID());
		if(slim != null) ClientPlayerData.removePreviewEquipment(slim.getUUID());
	}

	private void rebuild() {
		// Without a level no entity can be created; wide then stays null, and both tick and render
		// check for that.
		if(minecraft.level == null) return;
		release();
		wide = player(false);
		slim = player(true);
		// In single mode selection may exceed the outfit count, so it is wrapped here; the outfit
		// is only read in outfit mode.
		Outfit outfit = outfits.get(Math.floorMod(selection, outfits.size()));
		HumanNpc.Kind kind = single ? HumanNpc.Kind.SURVIVOR : outfit.faction();
		EntityType<? extends HumanNpc> npcType = switch(kind) {
			case BANDIT -> LDEntityTypes.NPC_BANDIT.get();
			case MILITARY -> LDEntityTypes.NPC_MILITARY.get();
			case TRADER -> LDEntityTypes.NPC_TRADER.get();
			default -> LDEntityTypes.NPC_SURVIVOR.get();
		};
		npc = npcType.create(minecraft.level);
		corpse = LDEntityTypes.CORPSE.get().create(minecraft.level);
		// Indexed by equipment-slot index, one cell per catalog slot. Outfit mode fills 0–5 and 8
		// and leaves the other slots empty.
		ItemStack[] gear = new ItemStack[EquipmentSlotCatalog.slotCount()];
		Arrays.fill(gear, ItemStack.EMPTY);
		ItemStack gun = ItemStack.EMPTY;
		if(single) {
			String id = items.get(selection);
			ItemStack stack = item(id);
			// The item goes into the first catalog slot of its slot type; the cast relies on items
			// holding only ClothingItem ids.
			gear[EquipmentSlotCatalog.firstSlotOfType(((ClothingItem) stack.getItem()).slotType())] = stack;
			name = id;
		} else {
			NpcCatalog.Gear setup = NpcIdentity.gear(kind, new NpcIdentity.State(outfit.rank(), "Preview", outfit.variant()));
			gear[0] = item(setup.hat());
			gear[1] = item(setup.shirt());
			gear[2] = item(setup.pants());
			gear[3] = item(setup.boots());
			gear[4] = item(setup.mask());
			gear[5] = item(setup.backpack());
			gear[8] = item(setup.vest());
			gun = item(setup.weapon());
			// A magazine is stored under "Magazine" only when the weapon is a WeaponItem and the
			// setup names one.
			if(gun.getItem() instanceof WeaponItem && !setup.magazine().isEmpty())
				WeaponMagazineState.put(WeaponMagazineState.edit(gun), "Magazine", item(setup.magazine()));
			// The caption reads group · rank · variant, with the variant shown 1-based, so variant
			// 2 shows as 3.
			name = Component.translatable("npc.lastdays.group." + kind.name().toLowerCase(Locale.ROOT)).getString()
				+ " · " + Component.translatable("npc.lastdays.rank." + outfit.rank()).getString() + " · " + (outfit.variant() + 1);
		}
		ItemStack[] accessories = new ItemStack[8];
		Arrays.fill(accessories, ItemStack.EMPTY);
		for(RemotePlayer p : List.of(wide, slim)) {
			ClientPlayerData.updateEquipment(p.getUUID(), gear, accessories);
			// Each actor gets its own copy of the gun, so no stack is shared between entities.
			p.setItemSlot(EquipmentSlot.MAINHAND, gun.copy());
		}
		for(EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
			npc.setItemSlot(slot, gear[switch(slot) { case HEAD -> 0; case CHEST -> 1; case LEGS -> 2; default -> 3; }].copy());
		// Cells 4, 5 and 8 go to the NPC's extra equipment at the same indices.
		for(int i : new int[]{4, 5, 8}) npc.setExtraEquipment(i, gear[i].copy());
		npc.setItemSlot(EquipmentSlot.MAINHAND, gun.copy());
		corpse.setItemSlot(EquipmentSlot.MAINHAND, gun.copy());
		// The corpse's look is described as a tag holding a base skin and a list of clothes rows,
		// each row holding a slot index and a saved item.
		CompoundTag appearance = new CompoundTag();
		appearance.putString("BaseSkin", "npc_friendly");
		ListTag clothes = new ListTag();
		visibleItems.clear();
		for(EquipmentSlotCatalog.Entry entry : EquipmentSlotCatalog.entries()) {
			if(gear[entry.index()].isEmpty()) continue;
			ItemStack stack = gear[entry.index()];
			visibleItems.add(stack);
			// Non-visual slots still reach the icon strip but are left out of the corpse's clothes
			// list.
			if(!entry.visual()) continue;
			CompoundTag row = new CompoundTag();
			row.putInt("EquipmentSlot", entry.index());
			row.put("Item", stack.save(new CompoundTag()));
			clothes.add(row);
		}
		appearance.put("Clothes", clothes);
		corpse.previewAppearance(appearance);
		if(!gun.isEmpty()) visibleItems.add(gun);
	}

	@Override
	public void tick() {
		// Nothing exists to animate until a rebuild has run with a level.
		if(wide == null) return;
		for(LivingEntity entity : List.of(wide, slim, npc, corpse)) {
			// These entities are created but never added to the level here, so the screen advances
			// tickCount itself.
			entity.tickCount++;
			// Current and previous rotations are all pinned to 180, so interpolation between
			// frames adds no spin; the turning comes from render's quaternion.
			entity.yHeadRot = 180;
			entity.setYRot(180);
			entity.yRotO = 180;
			entity.yBodyRot = 180;
			entity.yBodyRotO = 180;
			entity.yHeadRotO = 180;
			// Only the walking pose feeds a speed of 0.7 into the walk animation; every other pose
			// feeds 0.
			entity.walkAnimation.update(pose == 1 ? 0.7F : 0, 0.4F);
			entity.setPose(pose == 2 ? Pose.CROUCHING : Pose.STANDING);
			if(entity instanceof Player player) player.setShiftKeyDown(pose == 2);
			// The aiming pose is signalled through the LastDaysWeaponAiming flag in each actor's
			// persistent data.
			entity.getPersistentData().putBoolean("LastDaysWeaponAiming", pose == 3);
		}
		npc.setAggressive(pose == 3);
	}

	@Override
	public void removed() {
		// Dropping the preview entries when the screen goes away keeps the last pair's UUIDs out
		// of ClientPlayerData.
		release();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		renderBackground(g);
		g.drawCenteredString(font, title, width / 2, 9, 0xFFFFFF);
		if(wide == null) return;
		// The counter is 1-based, and the whole line is cut to width minus 20 pixels.
		g.drawCenteredString(font, font.plainSubstrByWidth(selection + 1 + " / " + (single ? items.size() : outfits.size()) + " · " + name, width - 20),
			width / 2, 77, 0xEEEEEE);
		List<LivingEntity> actors = List.of(wide, slim, npc, corpse);
		String[] names = {"Широкая модель", "Тонкая модель", "НПЦ", "Тело"};
		// scale takes the smaller of half of (height − 150) and half of (column width − 16), with
		// a floor of 12. At 480×320 that gives min(85, 52) = 52.
		int scale = Math.max(12, Math.min((height - 150) / 2, (width / 4 - 16) / 2));
		for(int i = 0; i < actors.size(); i++) {
			// Column centres fall on odd eighths of the width: i = 0 gives width/8 and i = 3 gives
			// 7·width/8.
			int x = width * (2 * i + 1) / 8;
			g.fill(width * i / 4 + 4, 93, width * (i + 1) / 4 - 4, height - 49, 0x80333333);
			g.drawCenteredString(font, font.plainSubstrByWidth(names[i], width / 4 - 10), x, 98, 0xDDDDDD);
			// The body quaternion applies a half-turn about Z and then the chosen rotation about
			// Y; the second quaternion is the identity.
			InventoryScreen.renderEntityInInventory(g, x, height - 60, scale,
				new Quaternionf().rotationZ((float) Math.PI).rotateY((float) Math.toRadians(rotation)), new Quaternionf(), actors.get(i));
		}
		String state = new String[]{"Покой", "Ходьба", "Приседание", "Прицеливание"}[pose];
		g.drawCenteredString(font, state + " · " + rotation + "°", width / 2, height - 42, 0xDDDDDD);
		// The strip is centred with 20 pixels per icon: at a width of 400 with 5 items it starts
		// at x = 150.
		int sx = (width - visibleItems.size() * 20) / 2;
		for(int i = 0; i < visibleItems.size(); i++) {
			ItemStack stack = visibleItems.get(i);
			int x = sx + i * 20;
			g.renderItem(stack, x, height - 24);
			// The hover test uses the 16×16 icon area, not the full 20-pixel step.
			if(mouseX >= x && mouseX < x + 16 && mouseY >= height - 24 && mouseY < height - 8)
				g.renderTooltip(font, stack, mouseX, mouseY);
		}
		super.render(g, mouseX, mouseY, partial);
	}
}
