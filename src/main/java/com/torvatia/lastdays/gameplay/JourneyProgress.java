/*
 * Grants journey advancements to server players by mapping game state to a Step, fed both by Forge
 * events and by a player tick throttled to every 20 ticks. Every award passes through eligible,
 * and each step other than ROOT is preceded by a ROOT grant, so the root is never skipped. Cheap
 * checks for riding and the night watch run every 20 ticks, while inventory, story, shelter and
 * faction scans run every 100. NIGHTS carries night-watch state between ticks and is cleared when
 * the player is ineligible, dies or logs out, or when the night check resolves.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HeavyInfectedEntity;
import com.torvatia.lastdays.entity.RescueHelicopterEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.item.RottenFoodItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearRepairRecipe;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.menu.SharedStorageMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDBlocks;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class JourneyProgress {

    /**
     * Keyed weakly by player so a discarded player object does not keep its entry alive; tick,
     * death, logout and night also remove entries explicitly.
     */
    private static final Map<ServerPlayer, NightWatch> NIGHTS = new WeakHashMap<>();
    private JourneyProgress() {}

    /**
     * Every condition must hold: only real ServerPlayer instances that are not FakePlayer pass,
     * and only if the m_6084_, m_7500_, m_5833_, ZombieRole and LastDaysRules.lifeActive checks on
     * the player and its level agree.
     */
    private static boolean eligible(Player player) {
        return player instanceof ServerPlayer
                && !(player instanceof FakePlayer)
                && player.m_6084_()
                && !player.m_7500_()
                && !player.m_5833_()
                && !ZombieRole.isZombie(player)
                && LastDaysRules.lifeActive(player.m_9236_());
    }

    public static boolean done(ServerPlayer player, Step step) {
        // An advancement id with no loaded advancement returns false instead of failing, so that
        // step simply never counts as done.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(step.id());
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    public static void award(Player player, Step step) {
        if (!eligible(player)) return;
        // The cast cannot fail because eligible only passes ServerPlayer instances.
        ServerPlayer owner = (ServerPlayer) player;
        if (step != Step.ROOT) grant(owner, Step.ROOT);
        grant(owner, step);
    }

    private static void grant(ServerPlayer player, Step step) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(step.id());
        // Missing or already completed advancements are skipped, so repeated calls are harmless;
        // the grant names the criterion "done", which has to match the advancement's criterion to
        // take effect.
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "done");
        }
    }
    /**
     * Replays the current story flags as awards on each call, relying on grant to ignore finished
     * steps; stage 4 or higher gives TRANSMITTER and stage 6 or higher gives HOLD_LANDING.
     */
    public static void story(ServerPlayer player) {
        if (!eligible(player)) return;
        StoryProgress story = StoryService.progress(player);
        LaboratoryProgress lab = story.laboratory();
        if (lab.entered()) award(player, Step.LABORATORY);
        if (lab.sample()) award(player, Step.VIRUS_SAMPLE);
        if (lab.antidote()) award(player, Step.ANTIDOTE);
        if (story.workshop() != null) award(player, Step.WORKSHOP);
        if (story.stage() >= 4) award(player, Step.TRANSMITTER);
        if (story.signal() != null) award(player, Step.SIGNAL);
        if (story.landing() != null) award(player, Step.LANDING);
        if (story.defence().call() != null) award(player, Step.RESCUE_CALL);
        if (story.stage() >= 6) award(player, Step.HOLD_LANDING);
        // An escape implies the whole landing and departure chain, so all four late steps are
        // granted together even if the earlier checks never fired.
        if (story.escaped(player.m_20148_())) {
            award(player, Step.HOLD_LANDING);
            award(player, Step.BOARD);
            award(player, Step.DEPART);
            award(player, Step.ESCAPED);
        }
    }

    public static void crafted(Player player, Container inventory) {
        if (!eligible(player) || !(inventory instanceof CraftingContainer grid)) return;
        // Repeats the recipe lookup on the grid to learn which recipe made the result; only a
        // GearRepairRecipe match counts, and containers that are not crafting grids are ignored.
        player.m_9236_().m_7465_().m_44015_(RecipeType.f_44107_, grid, player.m_9236_())
                .ifPresent(recipe -> {
                    if (recipe instanceof GearRepairRecipe) award(player, Step.REPAIR_GEAR);
                });
    }

    private static void inspectStack(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Radio and GPS are matched by registry id text, the other items by item identity or
        // class.
        if (item != null && item.toString().equals("lastdays:item_radio")) award(player, Step.RADIO);
        if (item != null && item.toString().equals("lastdays:item_gps")) award(player, Step.GPS);
        if (stack.m_150930_(LDBlocks.RESCUE_BEACON_ITEM.get())) award(player, Step.TRANSMITTER);
        if (stack.m_150930_(Items.f_42522_)) award(player, Step.COMPASS);
        if (stack.m_41720_() instanceof WeaponItem) award(player, Step.FIREARM);
    }

    private static void inventory(ServerPlayer player) {
        var dataOptional = player.getCapability(LastDaysCapabilities.PLAYER_DATA).resolve();
        // Without the player data capability nothing is scanned, not even the m_21206_ stack at
        // the end.
        if (dataOptional.isEmpty()) return;
        var data = dataOptional.get();
        for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
            ItemStack cosmetic = data.getExtraStack(slot);
            // The backpack only counts when a backpack clothing item sits in a slot whose catalog
            // entry is also a BACKPACK slot, so a backpack in another slot type does not award it.
            if (cosmetic.m_41720_() instanceof InventoryClothingItem clothing
                    && clothing.slotType() == EquipmentSlotType.BACKPACK
                    && EquipmentSlotCatalog.entry(slot).type() == EquipmentSlotType.BACKPACK) {
                award(player, Step.BACKPACK);
            }
        }
        // Nothing left to find once every item-based step is done.
        if (done(player, Step.RADIO) && done(player, Step.COMPASS)
                && done(player, Step.FIREARM) && done(player, Step.GPS)
                && done(player, Step.TRANSMITTER)) return;
        Consumer<ItemStack> inspect = stack -> inspectStack(player, stack);
        // While a SharedInventoryMenu is open, its personal inventory is scanned in place of the
        // vanilla slots and equipment slots below.
        if (player.f_36096_ instanceof SharedInventoryMenu sharedMenu) {
            sharedMenu.personalInventory().forEachAvailableStack(inspect);
        } else {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                inspect.accept(player.m_150109_().m_8020_(slot));
            }
            for (int slot = 0; slot < LastDaysPlayerData.EQUIPMENT_SLOT_COUNT; slot++) {
                ItemStack equipped = data.getExtraStack(slot);
                inspect.accept(equipped);
                // Equipped clothing is checked itself and then its stored contents, read from the
                // "ItemInventory" list of compound tags (tag type 10).
                if (equipped.m_41720_() instanceof InventoryClothingItem clothing && equipped.m_41782_()) {
                    ListTag items = equipped.m_41783_().m_128437_("ItemInventory", 10);
                    for (int item = 0; item < items.size(); item++) {
                        CompoundTag tag = items.m_128728_(item);
                        // The slot byte is masked with 255 to read it unsigned, so a stored byte
                        // of -1 becomes 255; entries at or beyond storageSlots() are skipped.
                        if ((tag.m_128445_("Slot") & 255) < clothing.storageSlots()) {
                            inspect.accept(ItemStack.m_41712_(tag));
                        }
                    }
                }
            }
        }
        // The m_21206_ stack is inspected in both branches.
        inspect.accept(player.m_21206_());
    }

    /**
     * Tracks how long the player stays through ticks 13000 to 22999 of a 24000-tick day; each
     * call, made every 20 ticks, adds 20, capped at 1200 (one minute of game ticks).
     */
    private static void night(ServerPlayer player) {
        if (done(player, Step.NIGHT)) return;
        // When m_5803_ is true the step is awarded at once and the watch is dropped.
        if (player.m_5803_()) {
            award(player, Step.NIGHT);
            NIGHTS.remove(player);
            return;
        }
        // Outside the f_46428_ dimension the stored watch is left untouched, neither counted nor
        // reset.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        long gameTime = player.m_9236_().m_46468_();
        // floorDiv and floorMod keep results non-negative; for example gameTime 37000 gives day 1
        // and timeOfDay 13000, which is night.
        long day = Math.floorDiv(gameTime, 24000L);
        int timeOfDay = (int) Math.floorMod(gameTime, 24000L);
        NightWatch previous = NIGHTS.get(player);
        if (timeOfDay >= 13000 && timeOfDay < 23000) {
            // A watch stored for another day restarts at 20 instead of continuing.
            NIGHTS.put(player, new NightWatch(day,
                    previous != null && previous.day() == day ? Math.min(1200, previous.ticks() + 20) : 20));
        } else if (previous != null && day > previous.day()) {
            // Needs the very next day, time before 1000, and the full 1200 ticks; a watch at 1200
            // on day 1 checked at gameTime 48500 (day 2, time 500) awards, and the entry is
            // removed either way so a missed morning starts over.
            if (day == previous.day() + 1L && timeOfDay < 1000 && previous.ticks() >= 1200) {
                award(player, Step.NIGHT);
            }
            NIGHTS.remove(player);
        }
    }
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase for server players and only when f_19797_ is a multiple of
        // 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) return;
        if (!eligible(player)) {
            // Dropping the watch here means a break in eligibility restarts the night count.
            NIGHTS.remove(player);
            return;
        }
        award(player, Step.ROOT);
        night(player);
        if (player.m_20202_() instanceof UtilityVehicleEntity car) {
            award(player, Step.VEHICLE_FOUND);
            // Driving requires being the car's driver and a speed above 0.03 in either direction.
            if (car.driver() == player && Math.abs(car.speed()) > 0.03) award(player, Step.VEHICLE_DRIVE);
        }
        if (player.m_20202_() instanceof Horse horse && horse.m_30614_()) award(player, Step.HORSE);
        // Boarding only counts for the helicopter tied to the player's own call; DEPART
        // additionally needs phase 2.
        if (player.m_20202_() instanceof RescueHelicopterEntity helicopter
                && StoryService.ownsTransport(player, helicopter.call(), helicopter.m_20148_())) {
            award(player, Step.BOARD);
            if (helicopter.phase() == 2) award(player, Step.DEPART);
        }
        // Since 100 is a multiple of 20, the heavier scans always run on a tick that also ran the
        // cheap checks above.
        if (player.f_19797_ % 100 != 0) return;
        inventory(player);
        story(player);
        CampData.Shelter home = CampData.get(player.m_284548_()).shelterAt(player.m_284548_(), player.m_20183_());
        // Shelter steps are awarded only to the shelter's owner standing inside it.
        if (home != null && home.owner().equals(player.m_20148_())) shelter(player, home.stage());
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            if (!data.factions().contract().isEmpty()) {
                award(player, Step.NPC_CONTACT);
                award(player, Step.QUEST_ACCEPT);
            }
            for (FactionProgress.Group group : FactionProgress.Group.values()) {
                // One faction group at trust 20 or more is enough.
                if (data.factions().trust(group) >= 20) award(player, Step.FACTION_TRUST);
            }
        });
    }

    /** STORAGE, BED, SECURE, WORKSHOP map to Shelter stages 1-4 in that order. */
    public static void shelter(Player player, int stage) {
        Step[] steps = {Step.SHELTER_STORAGE, Step.SHELTER_BED, Step.SHELTER_SECURE, Step.SHELTER_WORKSHOP};
        // Awards every stage up to the given one: stage 2 gives STORAGE and BED, stage 0 or below
        // gives nothing, and anything above 4 is capped at all four.
        for (int index = 0; index < Math.min(stage, steps.length); index++) award(player, steps[index]);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ate(LivingEntityUseItemEvent.Finish event) {
        // Rotten food is excluded from both the water and the food step.
        if (!(event.getEntity() instanceof ServerPlayer player) || !eligible(player)
                || event.getItem().m_41720_() instanceof RottenFoodItem) return;
        if (NativeWaterBottles.water(event.getItem()) && !RefillableWaterItem.dirty(event.getItem())) {
            award(player, Step.CLEAN_WATER);
        }
        FoodProperties food = event.getItem().getFoodProperties(player);
        // Food only counts when m_38744_ is positive.
        if (food != null && food.m_38744_() > 0) award(player, Step.FOOD);
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        crafted(event.getEntity(), event.getInventory());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void interaction(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && eligible(player)
                && event.getTarget() instanceof UtilityVehicleEntity car && car.enabled()
                && player.m_20280_(car) <= 36.0) {
            award(player, Step.VEHICLE_FOUND);
        }
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !eligible(player)
                || !(event.getContainer() instanceof SharedStorageMenu menu)) return;
        // Only world storage blocks within the 64.0 check, lootable per SewerEncounters, and
        // either a rewarding sewer site or a marked dungeon store count.
        if (menu.storageInventoryMenu().sourceBlockEntity() instanceof StorageBlockEntity storage
                && storage.isWorldContainer()
                && player.m_20238_(Vec3.m_82512_(storage.m_58899_())) <= 64.0
                && SewerEncounters.canLoot(player.m_284548_(), storage)
                && ((storage.sewerSite() != null && storage.sewerSite().reward())
                || DungeonStores.marked(storage))) {
            award(player, Step.DUNGEON);
        }
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // The dead player's watch is dropped first, so it is cleared even when no kill award
        // follows.
        if (event.getEntity() instanceof ServerPlayer dead) NIGHTS.remove(dead);
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !eligible(player)
                || !event.getEntity().getPersistentData().m_128471_("LastDaysRankNatural")) return;
        if (event.getEntity() instanceof HeavyInfectedEntity) award(player, Step.HEAVY_BOSS);
        if (event.getEntity() instanceof BanditCommanderEntity) award(player, Step.BANDIT_BOSS);
        if (event.getEntity() instanceof CombatHelicopterEntity) award(player, Step.HELICOPTER_BOSS);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Goes through award, so a player ineligible at login gets ROOT later from the tick
        // instead.
        award(event.getEntity(), Step.ROOT);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) NIGHTS.remove(player);
    }

    /**
     * Each constant resolves to lastdays:journey/ plus its lowercase name, for example
     * HOLD_LANDING becomes lastdays:journey/hold_landing; Locale.ROOT keeps lowercasing
     * independent of the system locale.
     */
    public enum Step {
        ROOT, CLEAN_WATER, FOOD, NIGHT, RADIO, GPS, LABORATORY, VIRUS_SAMPLE, ANTIDOTE,
        WORKSHOP, TRANSMITTER, SIGNAL, LANDING, RESCUE_CALL, HOLD_LANDING, BOARD, DEPART, ESCAPED,
        PURIFY_WATER, FIRST_AID, HELP_OTHER, BACKPACK, COMPASS, FIREARM, REPAIR_GEAR,
        VEHICLE_FOUND, VEHICLE_DRIVE, VEHICLE_SERVICE, HORSE,
        SHELTER_STORAGE, SHELTER_BED, SHELTER_SECURE, SHELTER_WORKSHOP,
        NPC_CONTACT, QUEST_ACCEPT, QUEST_COMPLETE, OPERATION, FACTION_TRUST,
        DUNGEON, LOCK, HEAVY_BOSS, BANDIT_BOSS, HELICOPTER_BOSS;

        /**
         * Built once per constant when the enum is initialised, so id() returns the same
         * ResourceLocation on every call.
         */
        private final ResourceLocation id = ResourceLocation.parse(
                "lastdays:journey/" + name().toLowerCase(Locale.ROOT));

        public ResourceLocation id() {
            return id;
        }
    }

    /**
     * Stores the day the watch started and the night ticks counted so far within it.
     */
    private record NightWatch(long day, int ticks) {}
}
