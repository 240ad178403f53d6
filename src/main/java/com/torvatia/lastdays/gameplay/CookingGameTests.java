/*
 * Game tests that drive camp cooking end to end with fake players. One shared routine cooks a
 * stack of two raw eggs at a campfire while a garment with pockets is worn and the pockets menu is
 * open. The other test checks cooking duration, the meal it produces, and cancellation by an unlit
 * fire, by damage and by a disabled rule. Each test saves the game rules, the world time and the
 * food clock's saved data before changing anything, and restores them in a finally block, so a
 * failed check still leaves the world as it was found. Any failed check throws, and success is
 * reported only after every check has passed.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkHooks;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CookingGameTests {
	/**
	 * Fails the running game test by throwing with the given message when the condition is false;
	 * every assertion below goes through here.
	 */
	private static void require(boolean value, String message) {
		if (!value) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Fake survival player that exposes the item-use update of a single tick, so the stacked test
	 * can advance a use action by calling it once for each simulated tick.
	 */
	private static final class CookingPlayer extends FakePlayer {
		CookingPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "PocketCook"));
			this.m_143403_(GameType.SURVIVAL);
		}

		void useTick() {
			super.m_142106_(this.m_21211_());
		}
	}

	/**
	 * Pocket variant: the pockets have free cells, so the one cooked egg is expected inside them
	 * and nothing should drop.
	 */
	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_cooking_pocket_output")
	public static void stackedCookingReturnsMealThroughLivePocketsAndPersistsAfterClose(GameTestHelper h) {
		GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> stacked(h, false));
	}

	/**
	 * Full variant: every pocket cell starts with a 64-stack, so the meal has nowhere to go and
	 * must drop as exactly one item entity.
	 */
	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_cooking_full_output")
	public static void stackedCookingWithFullBelongingsDropsOneMealWithoutHiddenInventoryWrites(GameTestHelper h) {
		GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> stacked(h, true));
	}

	/**
	 * Shared body of both stacked tests; full only decides whether the garment's pockets start
	 * completely filled.
	 */
	private static void stacked(GameTestHelper h, boolean full) {
		ServerLevel level = h.m_177100_();
		GameRules rules = LastDaysRules.rules(level);
		// Copy of the rules taken before any preset is applied; the finally block assigns it back.
		GameRules previous = rules.m_46202_();
		ServerLevelData clock = (ServerLevelData) level.m_6106_();
		long time = level.m_46467_();
		// The food clock's saved data is serialised up front so it can be reloaded and reinstalled
		// during teardown.
		CompoundTag food = FoodClock.get(level).m_7176_(new CompoundTag());
		BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
		// The campfire sits two blocks along x from the player's block, inside the 3 by 3 area
		// cleared below.
		BlockPos fire = pos.m_7918_(2, 0, 0);
		HashMap<BlockPos, BlockState> saved = new HashMap<>();
		CookingPlayer p = new CookingPlayer(level);
		p.m_146884_(Vec3.m_82539_(pos));
		ArrayList<ItemEntity> drops = new ArrayList<>();
		try {
			LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
			// Clears x and y 0 to 2 from pos at the same z to air, remembering each previous state
			// so the finally block can put it back.
			for (int x = 0; x <= 2; x++) {
				for (int y = 0; y <= 2; y++) {
					BlockPos at = pos.m_7918_(x, y, 0);
					saved.put(at, level.m_8055_(at));
					level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
				}
			}
			level.m_7731_(fire, Blocks.f_50683_.m_49966_(), 3);
			// Picks the first registered clothing item with at least 8 pocket slots; the test
			// fails through orElseThrow if there is none.
			Item item = LDItems.ITEMS_BY_NAME.values().stream().map(entry -> entry.get())
					.filter(entry -> entry instanceof InventoryClothingItem c && c.storageSlots() >= 8)
					.findFirst().orElseThrow();
			InventoryClothingItem clothing = (InventoryClothingItem) item;
			ItemStack garment = new ItemStack(item);
			// The pockets are backed by the garment stack itself, so filling them here writes into
			// the garment before it is equipped.
			ItemStackInventory pockets = new ItemStackInventory(garment, clothing.storageSlots());
			if (full) {
				for (int cell = 0; cell < pockets.m_6643_(); cell++) {
					pockets.m_6836_(cell, new ItemStack(Items.f_41905_, 64));
				}
			}
			// Equips the garment in the first extra slot of its type through the player data
			// capability.
			p.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
					.setExtraStack(EquipmentSlotCatalog.firstSlotOfType(clothing.slotType()), garment);
			ItemStack eggs = new ItemStack(LDItems.ITEMS_BY_NAME.get("food_raw_egg").get(), 2);
			// Custom tag that the meal must still carry after cooking, checked below as proof that
			// item metadata survives.
			eggs.m_41784_().m_128359_("CookingInventory", "keep");
			p.m_21008_(InteractionHand.MAIN_HAND, eggs);
			// Slots 1 to 5 are filled while slots 6 to 35 stay empty, so later checks can detect
			// any stray write to those hidden slots.
			for (int slot = 1; slot < 6; slot++) {
				p.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
			}
			// Opens the extra-inventory menu so cooking has to deliver into the live pockets of an
			// open container.
			NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, who) -> new ExtraInventoryMenu(id, inv), Component.m_237113_("Карманы")));
			ExtraInventoryMenu menu = (ExtraInventoryMenu) p.f_36096_;
			require(CampCooking.start(p, InteractionHand.MAIN_HAND, fire), "Stacked cooking did not start");
			// Advances world time before each use update; 200 ticks is the cooking length asserted
			// in the other test, so exactly one of the two eggs should finish.
			for (int tick = 0; tick < 200; tick++) {
				clock.m_6253_(time + tick);
				p.useTick();
			}
			// Collects every item entity within 6 blocks of the player; these are asserted on and
			// also discarded in the finally block.
			drops.addAll(level.m_45976_(ItemEntity.class, p.m_20191_().m_82400_(6.0)));
			// After one cooking cycle on a 2-stack, exactly 1 raw, uncooked egg must remain in
			// hand, with no use action and no active cooking.
			require(p.m_21205_().m_41613_() == 1 && !p.m_21205_().m_41784_().m_128471_("LastDaysCooked")
					&& !p.m_6117_() && !CampCooking.active(p, eggs), "Stacked cooking lost raw remainder or retained action");
			int meals = 0;
			ItemStack output = ItemStack.f_41583_;
			// Sums the cooked stacks across all menu slots and keeps a copy of the last one found
			// as the output to inspect.
			for (Slot slot : menu.f_38839_) {
				if (slot.m_7993_().m_41782_() && slot.m_7993_().m_41783_().m_128471_("LastDaysCooked")) {
					meals += slot.m_7993_().m_41613_();
					output = slot.m_7993_().m_41777_();
				}
			}
			if (full) {
				// Full case: nothing cooked may be in the menu and exactly one drop must exist,
				// and that drop becomes the output.
				require(meals == 0 && drops.size() == 1, "Full belongings hid or duplicated cooked output");
				output = drops.get(0).m_32055_();
				require(output.m_41613_() == 1, "Wrong cooked drop count");
			} else {
				require(meals == 1 && drops.isEmpty(), "Cooked output did not use live pockets");
			}
			// The output must carry the cooked flag, keep the custom tag, give 4 nutrition and no
			// longer count as a cooking recipe.
			require(output.m_41782_() && output.m_41783_().m_128471_("LastDaysCooked")
					&& output.m_41783_().m_128461_("CookingInventory").equals("keep")
					&& output.getFoodProperties(p).m_38744_() == 4
					&& CampCooking.recipe(output) == null, "Cooked properties/metadata lost");
			// Closing the menu must not move items: slots 6 to 35 stay empty, and the egg count is
			// 2 when the meal is in the pockets or 1 when it dropped.
			p.m_6915_();
			for (int slot = 6; slot < 36; slot++) {
				require(p.m_150109_().m_8020_(slot).m_41619_(), "Cooking wrote hidden inventory");
			}
			require(SurvivorInventory.count(p, eggs.m_41720_()) == (full ? 1 : 2),
					"Closing live menu changed raw/cooked ownership");
			if (full) {
				// Frees slot 1, removes the drop's pickup delay and routes a pickup event through
				// SurvivorInventory; the entity must be gone and the egg count must be back to 2.
				p.m_150109_().m_6836_(1, ItemStack.f_41583_);
				ItemEntity entity = drops.get(0);
				entity.m_32061_();
				SurvivorInventory.pickup(new EntityItemPickupEvent(p, entity));
				require(entity.m_213877_() && SurvivorInventory.count(p, eggs.m_41720_()) == 2,
						"Dropped meal could not be recovered without loss");
			}
			for (int slot = 6; slot < 36; slot++) {
				require(p.m_150109_().m_8020_(slot).m_41619_(), "Cooked pickup wrote hidden inventory");
			}
			h.m_177412_();
		} finally {
			// Teardown: cancel cooking and close the menu, discard the drops, restore the blocks
			// and the time, reinstall the food clock marked dirty, and finally restore the rules.
			CampCooking.cancel(p);
			p.m_6915_();
			drops.forEach(Entity::m_146870_);
			saved.forEach((at, state) -> level.m_7731_(at, state, 3));
			clock.m_6253_(time);
			FoodClock restored = FoodClock.load(food);
			restored.m_77762_();
			level.m_8895_().m_164855_("lastdays_food_clock", restored);
			rules.m_46176_(previous, level.m_7654_());
		}
	}


	/**
	 * Cooks a single egg for a plain fake player under the LOCAL preset; here the time and the
	 * food clock come from the overworld, not from the test level.
	 */
	@GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_cooking")
	public static void durationMealOutputAndInterruptedIngredient(GameTestHelper h) {
		ServerLevel level = h.m_177100_();
		MinecraftServer server = level.m_7654_();
		ServerLevel world = server.m_129783_();
		GameRules rules = LastDaysRules.rules(level);
		GameRules previous = rules.m_46202_();
		ServerLevelData data = (ServerLevelData) world.m_6106_();
		long time = world.m_46467_();
		CompoundTag oldFood = FoodClock.get(world).m_7176_(new CompoundTag());
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CookingTest"));
		player.m_150110_().f_35937_ = false;
		BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
		player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
		BlockPos firePos = h.m_177449_(new BlockPos(4, 2, 2));
		try {
			LastDaysRules.apply(server, LastDaysRules.Preset.LOCAL);
			// Clears x and y 2 to 4 at z 2, which includes the fire; unlike the stacked test, the
			// finally block only resets the fire block to air.
			for (int x = 2; x <= 4; x++) {
				for (int y = 2; y <= 4; y++) {
					level.m_7731_(h.m_177449_(new BlockPos(x, y, 2)), Blocks.f_50016_.m_49966_(), 3);
				}
			}
			level.m_7731_(firePos, Blocks.f_50683_.m_49966_(), 3);
			ItemStack egg = new ItemStack(LDItems.ITEMS_BY_NAME.get("food_raw_egg").get());
			player.m_21008_(InteractionHand.MAIN_HAND, egg);
			require(CampCooking.start(player, InteractionHand.MAIN_HAND, firePos), "Cooking did not begin");
			// Starting must set both the item's use duration and the player's remaining use ticks
			// to the same 200.
			require(egg.m_41779_() == 200 && player.m_21212_() == 200,
					"Cooking duration differs from animation duration");
			// Finishing the use before time advances must hand back the same raw stack, still
			// uncooked.
			ItemStack early = egg.m_41720_().m_5922_(egg, level, player);
			require(early == egg && !egg.m_41783_().m_128471_("LastDaysCooked"), "Meal completed early");
			// Jumping game time 200 ticks forward lets the same finish call produce the meal.
			data.m_6253_(time + 200L);
			ItemStack meal = egg.m_41720_().m_5922_(egg, level, player);
			player.m_21008_(InteractionHand.MAIN_HAND, meal);
			player.m_5810_();
			// The original egg stack must now be empty, and the meal is one item with a normal
			// 32-tick eating duration and 4 nutrition.
			require(egg.m_41619_(), "Cooking retained consumed ingredient");
			require(meal.m_41613_() == 1 && meal.m_41783_().m_128471_("LastDaysCooked") && meal.m_41779_() == 32,
					"Meal output or normal eating duration wrong");
			require(meal.getFoodProperties(player).m_38744_() == 4 && CampCooking.recipe(meal) == null,
					"Cooked meal has no benefit or cooks repeatedly");
			ItemStack interrupted = new ItemStack(LDItems.ITEMS_BY_NAME.get("food_crab_claw").get());
			player.m_21008_(InteractionHand.MAIN_HAND, interrupted);
			require(CampCooking.start(player, InteractionHand.MAIN_HAND, firePos), "Second cooking refused");
			// Replaces the campfire with an unlit one and ticks cooking once; the claw must
			// survive intact, with no action state and its duration back to 32.
			level.m_7731_(firePos, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false), 3);
			CampCooking.tick(player);
			require(!player.m_6117_() && interrupted.m_41613_() == 1
					&& !CampCooking.active(player, interrupted) && interrupted.m_41779_() == 32,
					"Lost fire consumed ingredient or kept animation state");
			// Relighting the fire lets cooking restart; a damage event of 1.0 must then cancel it
			// without consuming the claw.
			level.m_7731_(firePos, Blocks.f_50683_.m_49966_(), 3);
			require(CampCooking.start(player, InteractionHand.MAIN_HAND, firePos), "Cooking restart refused");
			CampCooking.damage(new LivingDamageEvent(player,
					player.m_269291_().m_269264_(), 1.0F));
			require(interrupted.m_41613_() == 1 && !player.m_6117_(),
					"Damage did not cancel cooking safely");
			// Turning the COOKING rule off must make start refuse.
			rules.m_46170_(LastDaysRules.COOKING).m_46246_(false, server);
			require(!CampCooking.start(player, InteractionHand.MAIN_HAND, firePos),
					"Disabled cooking still began");
		} finally {
			CampCooking.cancel(player);
			level.m_7731_(firePos, Blocks.f_50016_.m_49966_(), 3);
			data.m_6253_(time);
			FoodClock restore = FoodClock.load(oldFood);
			restore.m_77762_();
			world.m_8895_().m_164855_("lastdays_food_clock", restore);
			rules.m_46176_(previous, server);
		}
		// Reached only if no check threw, since the finally block runs first either way.
		h.m_177412_();
	}
}
