/*
 * Registers every item of the lastdays namespace through one Forge deferred register: spawn eggs
 * from the entity catalog first, then every id from ItemStatCatalog, each recorded by name in
 * ITEMS_BY_NAME. Registration only stores suppliers. createItem runs later, when Forge fires the
 * item registry, and picks a concrete item class for a name by testing special ids, prefixes and
 * the food, ammo, weapon, attachment and clothing stat tables in a fixed order. Because those
 * suppliers run after the static block, their lookups into ITEMS_BY_NAME see the full map.
 * register must be handed the mod event bus before any of this takes effect.
 */
package com.torvatia.lastdays.registry;

import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.AmmoSupplyBoxItem;
import com.torvatia.lastdays.item.BackpackItem;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.FieldClockItem;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.item.KarmaItem;
import com.torvatia.lastdays.item.LaboratoryAntidoteItem;
import com.torvatia.lastdays.item.LaboratoryGpsItem;
import com.torvatia.lastdays.item.LegacyFlashlightItem;
import com.torvatia.lastdays.item.LegacyGrenadeItem;
import com.torvatia.lastdays.item.LegacyMedicalItem;
import com.torvatia.lastdays.item.LegacyMineItem;
import com.torvatia.lastdays.item.LegacyRagItem;
import com.torvatia.lastdays.item.LockToolItem;
import com.torvatia.lastdays.item.NavigationItem;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.item.RottenFoodItem;
import com.torvatia.lastdays.item.SapperShovelItem;
import com.torvatia.lastdays.item.StorageLayout;
import com.torvatia.lastdays.item.StoryRadioItem;
import com.torvatia.lastdays.item.SupplyPackItem;
import com.torvatia.lastdays.item.UtilityMaterialItem;
import com.torvatia.lastdays.item.VehicleSupplyItem;
import com.torvatia.lastdays.item.VestItem;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearMaintenanceItem;
import com.torvatia.lastdays.maintenance.WeaponToolkitItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LDItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "lastdays");

    /**
     * Holds each registered id and its RegistryObject in registration order, spawn eggs first.
     * createItem and other registries look items up here, and a name that was never registered
     * yields null.
     */
    public static final Map<String, RegistryObject<Item>> ITEMS_BY_NAME = new LinkedHashMap<>();

    /**
     * The stat tables are fetched once at class load and only consulted by createItem. A name
     * listed in one of them still loses to any earlier, more specific branch there.
     */
    private static final Map<String, ItemStatCatalog.FoodStats> FOODS = ItemStatCatalog.foods();
    private static final Map<String, ItemStatCatalog.AmmoStats> AMMO = ItemStatCatalog.ammo();
    private static final Map<String, ItemStatCatalog.WeaponStats> WEAPONS = ItemStatCatalog.weapons();
    private static final Map<String, ItemStatCatalog.ClothingStats> CLOTHING = ItemStatCatalog.clothing();

    public static final RegistryObject<Item> MISC_MONEY;

    static {
        for (EntityRegistryCatalog.Entry entry : EntityRegistryCatalog.spawnEggEntries()) {
            registerSpawnEgg(entry);
        }

        // Every catalog id is registered whether or not a stat table describes it. Ids that no
        // branch claims end up as a plain Item.
        for (String name : ItemStatCatalog.itemIds()) {
            registerSimpleItem(name);
        }
        // Read straight from the map, so it is null when the catalog has no misc_money id.
        MISC_MONEY = ITEMS_BY_NAME.get("misc_money");
    }

    private LDItems() {
    }

    /**
     * Until the register is attached to the bus, no supplier runs and every RegistryObject here
     * stays unbound.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    private static RegistryObject<Item> registerSimpleItem(String name) {
        // The supplier captures only the name, so choosing the class and the catalog lookups it
        // triggers happen at registry time, not during class loading.
        RegistryObject<Item> item = ITEMS.register(name, () -> createItem(name));
        ITEMS_BY_NAME.put(name, item);
        return item;
    }

    private static RegistryObject<Item> registerSpawnEgg(EntityRegistryCatalog.Entry entry) {
        EntityRegistryCatalog.SpawnEgg spawnEgg = entry.spawnEgg();
        // The entity type is looked up inside the supplier and handed over as a RegistryObject
        // rather than a resolved type. ForgeSpawnEggItem resolves it later.
        RegistryObject<Item> item = ITEMS.register(spawnEgg.id(), () -> new ForgeSpawnEggItem(
                (RegistryObject) LDEntityTypes.ENTITY_TYPES_BY_NAME.get(entry.id()),
                spawnEgg.primaryColor(),
                spawnEgg.secondaryColor(),
                new Item.Properties()));
        ITEMS_BY_NAME.put(spawnEgg.id(), item);
        return item;
    }

    /**
     * The first matching branch wins, so order settles overlaps. For example, a name starting with
     * vehicle_ becomes a VehicleSupplyItem even if FOODS lists it. A med_ name becomes a
     * LegacyMedicalItem only when no food, ammo, weapon or attachment entry matched first.
     */
    private static Item createItem(String name) {
        if (name.equals("item_gps")) {
            return new LaboratoryGpsItem(propertiesFor(name));
        }
        if (name.equals("lab_antidote")) {
            return new LaboratoryAntidoteItem(propertiesFor(name));
        }
        if (name.equals("region_map") || name.equals("survival_compass")) {
            // NavigationItem gets no catalog properties. Its boolean is true only for
            // survival_compass.
            return new NavigationItem(name.equals("survival_compass"));
        }
        if (name.equals("axe_hatchet")) {
            return new AxeItem(Tiers.IRON, 11.0F, -2.8F, propertiesFor(name));
        }
        if (name.equals("sword_heaving_ax")) {
            return new AxeItem(Tiers.IRON, 17.0F, -3.0F, propertiesFor(name));
        }
        if (name.equals("sword_machete")) {
            return new SwordItem(Tiers.IRON, 7, -2.4F, propertiesFor(name));
        }
        if (name.equals("sword_knife")) {
            return new SwordItem(Tiers.IRON, 6, -1.6F, propertiesFor(name));
        }
        if (name.equals("sword_beat_wooden")) {
            return new SwordItem(Tiers.WOOD, 9, -2.6F, propertiesFor(name));
        }
        if (name.equals("sword_stick")) {
            return new SwordItem(Tiers.WOOD, 7, -2.6F, propertiesFor(name));
        }
        if (Set.of("material_weapon_metal", "material_fabric", "item_axe_blade", "item_stalk").contains(name)) {
            return new UtilityMaterialItem(name, propertiesFor(name));
        }
        if (name.equals("item_clock")) {
            return new FieldClockItem(propertiesFor(name));
        }
        if (name.equals("container_med") || name.equals("container_tools")) {
            return new SupplyPackItem(propertiesFor(name), name.equals("container_med"));
        }
        if (name.equals("container_ammo")) {
            return new AmmoSupplyBoxItem(propertiesFor(name));
        }
        if (name.equals("item_door")) {
            // Calling get() on the block works here because Forge fills the block registry before
            // the item registry.
            return new BlockItem(LDBlocks.BLOCKS_BY_NAME.get("block_iron_door").get(), propertiesFor(name));
        }
        if (name.startsWith("vehicle_")) {
            return new VehicleSupplyItem(name, propertiesFor(name));
        }
        if (name.equals("tool_weapon_toolkit")) {
            return new WeaponToolkitItem(propertiesFor(name));
        }
        if (GearMaintenanceItem.handles(name)) {
            return new GearMaintenanceItem(name, propertiesFor(name));
        }
        if (name.equals("item_radio")) {
            return new StoryRadioItem(propertiesFor(name));
        }
        if (name.equals("drink_flask") || name.equals("drink_bottle_of_water")) {
            return new RefillableWaterItem(propertiesFor(name));
        }
        if (FOODS.containsKey(name)) {
            ItemStatCatalog.FoodStats stats = FOODS.get(name);
            // The FoodProperties from food() go into the properties. The same stats record also
            // supplies the use animation and shelf life.
            return new RottenFoodItem(propertiesFor(name).m_41489_(food(stats)), stats.useAnim(), stats.shelfLifeMinutes());
        }
        if (AMMO.containsKey(name)) {
            ItemStatCatalog.AmmoStats stats = AMMO.get(name);
            Supplier<Item> bullet = bulletFor(stats);
            return new AmmoItem(propertiesFor(name), bullet, stats.capacity());
        }
        if (WEAPONS.containsKey(name)) {
            ItemStatCatalog.WeaponStats stats = WEAPONS.get(name);
            // This is resolved when the weapon is built, after every catalog id is already in
            // ITEMS_BY_NAME, so the ammo can sit anywhere in catalog order. An unregistered ammo
            // id gives null. Sound names go through LDSoundEvents.byName, which substitutes the
            // empty sound for unknown names.
            RegistryObject<Item> ammo = ITEMS_BY_NAME.get(stats.ammo());
            return new WeaponItem(name, propertiesFor(name), stats.damage(), stats.range(),
                    stats.spreadDegrees(), ammo, stats.pellets(), stats.cooldownTicks(),
                    LDSoundEvents.byName(stats.shotSound()), LDSoundEvents.byName(stats.reloadSound()));
        }
        if (WeaponAttachmentCatalog.isAttachment(name)) {
            return new WeaponAttachmentItem(propertiesFor(name), WeaponAttachmentCatalog.byItem(name));
        }
        if (name.equals("item_grenade_f1")) {
            return new LegacyGrenadeItem(propertiesFor(name));
        }
        if (name.equals("item_mine")) {
            return new LegacyMineItem(propertiesFor(name));
        }
        if (name.equals("item_flashlight")) {
            return new LegacyFlashlightItem(propertiesFor(name));
        }
        if (name.equals("item_match")) {
            return new Item(propertiesFor(name).m_41503_(32));
        }
        if (name.equals("item_lockpick")) {
            return new LockToolItem(propertiesFor(name).m_41503_(1), true);
        }
        if (name.equals("item_crowbar")) {
            return new LockToolItem(propertiesFor(name).m_41503_(32), false);
        }
        if (name.equals("item_rag")) {
            return new LegacyRagItem(propertiesFor(name));
        }
        if (name.equals("shovel_sapper")) {
            return new SapperShovelItem(propertiesFor(name));
        }
        if (name.startsWith("med_")) {
            return new LegacyMedicalItem(name, propertiesFor(name));
        }
        if (CLOTHING.containsKey(name)) {
            ItemStatCatalog.ClothingStats stats = CLOTHING.get(name);
            // Clothing with at least one storage slot gets a StorageLayout sized by storageSlots.
            // Vests and backpacks have their own classes, and any other slot uses
            // InventoryClothingItem. Zero slots gives a plain ClothingItem.
            if (stats.storageSlots() > 0) {
                StorageLayout layout = StorageLayout.forItem(name, stats.storageSlots());
                return switch (stats.slot()) {
                    case VEST -> new VestItem(propertiesFor(name), layout);
                    case BACKPACK -> new BackpackItem(propertiesFor(name), layout);
                    default -> new InventoryClothingItem(propertiesFor(name), stats.slot(), layout);
                };
            }
            return new ClothingItem(propertiesFor(name), stats.slot());
        }

        // Last resort for ids that no table claimed. A non-null karma value makes a KarmaItem;
        // otherwise the result is a plain Item carrying only the catalog properties.
        ItemStatCatalog.ItemProperties itemProperties = ItemStatCatalog.properties(name);
        if (itemProperties.karma() != null) {
            return new KarmaItem(propertiesFor(name), itemProperties.karma());
        }

        return new Item(propertiesFor(name));
    }

    /**
     * A bullet id containing a colon is treated as a full namespace:path. It is looked up in the
     * global item registry each time the supplier runs, failing then with an "Unknown ammunition"
     * error. A bare id is taken from ITEMS_BY_NAME at once, and that RegistryObject itself serves
     * as the supplier, so an unknown bare id fails while the ammo item is being created.
     */
    private static Supplier<Item> bulletFor(ItemStatCatalog.AmmoStats stats) {
        if (stats.bullet().contains(":")) {
            return () -> Objects.requireNonNull(
                    ForgeRegistries.ITEMS.getValue(new ResourceLocation(stats.bullet())),
                    () -> "Unknown ammunition " + stats.bullet());
        }
        return Objects.requireNonNull(ITEMS_BY_NAME.get(stats.bullet()), () -> "Unknown ammunition " + stats.bullet());
    }

    /**
     * Builds from the stats' nutrition and saturation. Entries whose use animation is DRINK get
     * one extra builder call before the final build.
     */
    private static FoodProperties food(ItemStatCatalog.FoodStats stats) {
        FoodProperties.Builder builder = new FoodProperties.Builder()
                .m_38760_(stats.nutrition())
                .m_38758_(stats.saturation());
        if (stats.useAnim() == UseAnim.DRINK) {
            builder.m_38765_();
        }
        return builder.m_38767_();
    }

    /**
     * Every branch that calls this gets the catalog's maxStack value. Spawn eggs and
     * NavigationItem never call it.
     */
    private static Item.Properties propertiesFor(String name) {
        return new Item.Properties().m_41487_(ItemStatCatalog.properties(name).maxStack());
    }
}
