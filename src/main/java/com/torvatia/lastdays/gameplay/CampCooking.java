/*
 * Runs a timed cook of lastdays food held by a player near a fire, then turns it into the recipe's
 * result item. Recipes load from a bundled JSON resource, keyed by item path. start checks the
 * rules, the fire and spoilage, then records an Action for the player and sets the use duration,
 * which useStart and duration read back. Each player tick re-checks the action through tick, and
 * complete builds the cooked stack once the time is reached. Damage, death, logout and dimension
 * change end the action through cancel, which clears both weak-keyed maps together.
 */
package com.torvatia.lastdays.gameplay;

import com.google.common.collect.MapMaker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.item.RottenFoodItem;
import com.torvatia.lastdays.registry.LDItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class CampCooking {
	/**
	 * ticks is clamped to 20..1200 and nutrition to 1..20 when loaded; result must name an entry
	 * in LDItems.ITEMS_BY_NAME for complete to build the output.
	 */
	public record Recipe(String result, int ticks, int nutrition, String name) {
	}

	/**
	 * Loaded once at class initialization; a missing or unreadable resource throws and so fails
	 * class loading.
	 */
	private static final Map<String, Recipe> RECIPES = load();
	/**
	 * Weak keys in MapMaker compare by identity, so only the same Player object finds its action,
	 * and a player no longer referenced elsewhere drops out.
	 */
	private static final Map<Player, Action> ACTIONS = new MapMaker().weakKeys().makeMap();
	/**
	 * Cook length per input stack object; filled in start and removed wherever the matching
	 * ACTIONS entry is removed.
	 */
	private static final Map<ItemStack, Integer> DURATIONS = new MapMaker().weakKeys().makeMap();

	public static int duration(ItemStack input, int normal) {
		return DURATIONS.getOrDefault(input, normal);
	}

	private CampCooking() {
	}

	/**
	 * Each field is clamped on load; for example ticks 5000 and nutrition 0 load as 1200 ticks and
	 * nutrition 1.
	 */
	private static Map<String, Recipe> load() {
		HashMap<String, Recipe> recipes = new HashMap<>();
		try (InputStream stream = CampCooking.class
				.getResourceAsStream("/assets/lastdays/content/camp_cooking.json")) {
			if (stream == null)
				throw new IllegalStateException("Missing camp cooking recipes");
			// Every top-level key is an item path whose object needs result, ticks, nutrition and
			// name; a missing field throws while parsing.
			JsonObject root = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
					JsonObject.class);
			root.entrySet().forEach(entry -> {
				JsonObject value = entry.getValue().getAsJsonObject();
				recipes.put(entry.getKey(),
						new Recipe(value.get("result").getAsString(),
								Math.max(20, Math.min(1200, value.get("ticks").getAsInt())),
								Math.max(1, Math.min(20, value.get("nutrition").getAsInt())),
								value.get("name").getAsString()));
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Map.copyOf(recipes);
	}

	/**
	 * A stack tagged LastDaysCooked yields no recipe, so cooked output cannot be cooked again;
	 * items outside the lastdays namespace also yield null.
	 */
	public static Recipe recipe(ItemStack stack) {
		if (stack.m_41619_() || stack.m_41783_() != null && stack.m_41783_().m_128471_("LastDaysCooked"))
			return null;
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && id.m_135827_().equals("lastdays") ? RECIPES.get(id.m_135815_()) : null;
	}

	/**
	 * Identity comparison: only the exact stack object stored in start counts, not an equal copy.
	 */
	public static boolean active(Player player, ItemStack input) {
		Action action = ACTIONS.get(player);
		return action != null && action.input == input;
	}

	/**
	 * The client reads the cooking setting from ClientWorldSettings and the server reads the
	 * COOKING game rule; both also need LastDaysRules.enabled.
	 */
	private static boolean enabled(Player player) {
		return LastDaysRules.enabled(player.m_9236_())
				&& (player.m_9236_().f_46443_ ? ClientWorldSettings.bool("cooking")
						: LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.COOKING));
	}

	/**
	 * Fails when pos fails the level check or the squared distance to the block centre exceeds 16.
	 * On the server, a LegacyModelBlockEntity there runs tickFuel before ThermalSurvival decides
	 * visibility.
	 */
	private static boolean fire(Player player, BlockPos pos) {
		if (!player.m_9236_().m_46805_(pos) || player.m_20238_(Vec3.m_82512_(pos)) > 16)
			return false;
		if (player.m_9236_() instanceof ServerLevel world
				&& world.m_7702_(pos) instanceof LegacyModelBlockEntity model)
			model.tickFuel(world);
		return ThermalSurvival.visibleFire(player, pos);
	}

	/**
	 * Order matters: medicine and earlier cooking actions are cancelled before the new Action is
	 * stored. DURATIONS is also filled before use starts, so useStart and duration see the recipe
	 * length.
	 */
	public static boolean start(Player player, InteractionHand hand, BlockPos pos) {
		ItemStack input = player.m_21120_(hand);
		Recipe recipe = recipe(input);
		if (!enabled(player) || recipe == null || !(input.m_41720_() instanceof RottenFoodItem food)
				|| !fire(player, pos)) {
			return false;
		}
		// The spoilage limit is only checked on the server; the client starts the action without
		// it.
		if (!player.m_9236_().f_46443_) {
			FoodSpoilage.stamp(input, player.m_9236_());
			// Food past this spoilage state can no longer be cooked
			if (FoodSpoilage.state(input, player.m_9236_(), food.shelfLifeMinutes()) > 25000)
				return false;
		}
		MedicineActions.cancel(player);
		cancel(player);
		ACTIONS.put(player,
				new Action(input, hand, pos.m_7949_(), recipe, player.m_9236_().m_46467_() + recipe.ticks));
		DURATIONS.put(input, recipe.ticks);
		player.m_6672_(hand);
		return true;
	}

	/**
	 * Returns the stack to keep in the hand. That is input unchanged when nothing finishes, the
	 * output when the input runs out, and otherwise input with the output placed elsewhere.
	 */
	public static ItemStack complete(Player player, ItemStack input) {
		Action action = ACTIONS.get(player);
		if (action == null || action.input != input)
			return input;
		// The client only clears its state; only the server builds output.
		if (player.m_9236_().f_46443_) {
			ACTIONS.remove(player);
			DURATIONS.remove(input);
			return input;
		}
		// tick can cancel the action, so the identity check that follows confirms the same action
		// survived. Output is also withheld while finishAt is ahead and m_21212_() is still
		// positive.
		tick(player);
		if (ACTIONS.get(player) != action
				|| player.m_9236_().m_46467_() < action.finishAt && player.m_21212_() > 0)
			return input;
		ACTIONS.remove(player);
		DURATIONS.remove(input);
		// The input's tag is copied so spoilage data carries over to the output.
		ItemStack output = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(action.recipe.result).get());
		if (input.m_41783_() != null)
			output.m_41751_(input.m_41783_().m_6426_());
		CompoundTag tag = output.m_41784_();
		// Scale the elapsed age so the cooked item keeps the same spoilage progress
		if (input.m_41720_() instanceof RottenFoodItem before
				&& output.m_41720_() instanceof RottenFoodItem after && before.shelfLifeMinutes() > 0) {
			// Example: age 600, input shelf life 60 and output shelf life 120 give created = now -
			// 1200. That is 10% of shelf life both before and after. A creation stamp in the
			// future clamps age to 0.
			long now = FoodSpoilage.age(player.m_9236_());
			long age = Math.max(0, now - tag.m_128454_("LastDaysFoodCreated"));
			tag.m_128356_("LastDaysFoodCreated", now - age * after.shelfLifeMinutes() / before.shelfLifeMinutes());
		}
		// These tags make recipe reject the output and carry the recipe's nutrition and name.
		tag.m_128379_("LastDaysCooked", true);
		tag.m_128405_("CookedNutrition", action.recipe.nutrition);
		tag.m_128359_("CookedName", action.recipe.name);
		// The input shrinks by one unless the player's f_35937_ ability flag is set.
		if (!player.m_150110_().f_35937_)
			input.m_41774_(1);
		// When the last item is used up, the output takes its place in the hand directly.
		if (input.m_41619_())
			return output;
		// What the pocket or inventory insert leaves in output is handed to m_36176_.
		if (SurvivorInventory.usesPockets(player))
			SurvivorInventory.insert(player, output);
		else
			player.m_150109_().m_36054_(output);
		if (!output.m_41619_())
			player.m_36176_(output, false);
		return input;
	}

	/**
	 * Cancels when any check fails: rules, player state, the stack still in use and in the same
	 * hand, and the fire still passing fire(). On the server, spoilage past 25000 also cancels,
	 * matching the limit in start.
	 */
	public static void tick(Player player) {
		Action action = ACTIONS.get(player);
		if (action == null)
			return;
		boolean valid = enabled(player) && player.m_6084_() && player.m_6117_()
				&& player.m_21211_() == action.input
				&& player.m_21120_(action.hand) == action.input && fire(player, action.fire);
		if (valid && !player.m_9236_().f_46443_
				&& action.input.m_41720_() instanceof RottenFoodItem food) {
			valid = FoodSpoilage.state(action.input, player.m_9236_(), food.shelfLifeMinutes()) <= 25000;
		}
		if (!valid)
			cancel(player);
	}

	/**
	 * Does nothing without an action; otherwise it clears both maps and ends item use when m_6117_
	 * is true.
	 */
	public static void cancel(Player player) {
		Action action = ACTIONS.remove(player);
		if (action == null)
			return;
		DURATIONS.remove(action.input);
		if (player.m_6117_())
			player.m_5810_();
	}

	/**
	 * The duration is overridden only for the exact stack tied to the player's action.
	 */
	@SubscribeEvent
	public static void useStart(LivingEntityUseItemEvent.Start event) {
		if (event.getEntity() instanceof Player player) {
			Action action = ACTIONS.get(player);
			if (action != null && action.input == event.getItem())
				event.setDuration(action.recipe.ticks);
		}
	}

	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		// Runs only in the END phase, so once per player tick.
		if (event.phase == TickEvent.Phase.END)
			tick(event.player);
	}

	@SubscribeEvent
	public static void damage(LivingDamageEvent event) {
		// Zero-amount damage does not interrupt cooking.
		if (event.getAmount() > 0 && event.getEntity() instanceof Player player)
			cancel(player);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof Player player)
			cancel(player);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		cancel(event.getEntity());
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		cancel(event.getEntity());
	}

	private record Action(ItemStack input, InteractionHand hand, BlockPos fire, Recipe recipe, long finishAt) {
	}
}
