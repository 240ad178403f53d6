/*
 * Registers the mod's menu types with Forge, each built by IForgeMenuType.create. This lets the
 * client rebuild a menu from the container id, the player inventory and the extra buffer the
 * server writes when it opens the screen. Each factory reads that buffer its own way: some ignore
 * it, some read one value, and a few read several. Those reads must match the order and types the
 * opening code wrote. register must be given the mod event bus before any of these RegistryObjects
 * can be resolved.
 */
package com.torvatia.lastdays.registry;

import com.torvatia.lastdays.menu.CorpseMenu;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.LockMenu;
import com.torvatia.lastdays.menu.RescueBeaconMenu;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.menu.SurvivalAnvilMenu;
import com.torvatia.lastdays.menu.SurvivalBeaconMenu;
import com.torvatia.lastdays.menu.SurvivalBrewingMenu;
import com.torvatia.lastdays.menu.SurvivalCraftingMenu;
import com.torvatia.lastdays.menu.SurvivalEnchantingMenu;
import com.torvatia.lastdays.menu.SurvivalFurnaceMenu;
import com.torvatia.lastdays.menu.SurvivalHorseMenu;
import com.torvatia.lastdays.menu.SurvivalMerchantMenu;
import com.torvatia.lastdays.menu.SurvivalProcessingMenu;
import com.torvatia.lastdays.menu.TechnicianRepairMenu;
import com.torvatia.lastdays.menu.VehicleCargoMenu;
import com.torvatia.lastdays.menu.WeaponToolkitMenu;
import com.torvatia.lastdays.menu.WorldContainerMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LDMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "lastdays");

    /**
     * CorpseMenu receives the whole buffer and does its own reading.
     */
    public static final RegistryObject<MenuType<CorpseMenu>> CORPSE = MENU_TYPES.register(
            "corpse", () -> IForgeMenuType.create((id, inventory, data) ->
                    new CorpseMenu(id, inventory, data)));

    /**
     * Reads one value with m_130135_ and passes it on, so the opening side must write exactly that
     * value.
     */
    public static final RegistryObject<MenuType<RescueBeaconMenu>> RESCUE_BEACON = MENU_TYPES.register(
            "rescue_beacon", () -> IForgeMenuType.create((id, inventory, data) ->
                    new RescueBeaconMenu(id, inventory, data.m_130135_())));

    /**
     * Ignores the buffer. The menu is built from the player inventory alone, so nothing extra
     * needs to be written when opening it; the same holds for the other factories that never touch
     * data.
     */
    public static final RegistryObject<MenuType<ExtraInventoryMenu>> EXTRA_INVENTORY = MENU_TYPES.register(
            "extra_inventory", () -> IForgeMenuType.create((containerId, inventory, data) ->
                    new ExtraInventoryMenu(containerId, inventory)));

    public static final RegistryObject<MenuType<StorageBlockMenu>> STORAGE_BLOCK = MENU_TYPES.register(
            "storage_block", () -> IForgeMenuType.create((containerId, inventory, data) ->
                    new StorageBlockMenu(containerId, inventory, data.m_130135_())));

    public static final RegistryObject<MenuType<WeaponToolkitMenu>> WEAPON_TOOLKIT = MENU_TYPES.register(
            "weapon_toolkit", () -> IForgeMenuType.create((id, inventory, data) ->
                    new WeaponToolkitMenu(id, inventory)));

    /**
     * Reads a single int, so the opener must write that int and nothing else is consumed.
     */
    public static final RegistryObject<MenuType<TechnicianRepairMenu>> TECHNICIAN_REPAIR = MENU_TYPES.register(
            "technician_repair", () -> IForgeMenuType.create((id, inventory, data) ->
                    new TechnicianRepairMenu(id, inventory, data.readInt())));

    public static final RegistryObject<MenuType<VehicleCargoMenu>> VEHICLE_CARGO = MENU_TYPES.register(
            "vehicle_cargo", () -> IForgeMenuType.create((id, inventory, data) ->
                    new VehicleCargoMenu(id, inventory, data.m_130242_())));

    /**
     * Two reads in fixed order, an m_130242_ value and then a boolean. Writing them in the other
     * order would misread both.
     */
    public static final RegistryObject<MenuType<WorldContainerMenu>> WORLD_CONTAINER = MENU_TYPES.register(
            "world_container", () -> IForgeMenuType.create((id, inventory, data) ->
                    new WorldContainerMenu(id, inventory, data.m_130242_(), data.readBoolean())));

    public static final RegistryObject<MenuType<SurvivalMerchantMenu>> SURVIVAL_MERCHANT = MENU_TYPES.register(
            "survival_merchant", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalMerchantMenu(id, inventory)));

    public static final RegistryObject<MenuType<SurvivalCraftingMenu>> SURVIVAL_CRAFTING = MENU_TYPES.register(
            "survival_crafting", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalCraftingMenu(id, inventory)));

    /**
     * Like VEHICLE_CARGO and SURVIVAL_PROCESSING, this takes exactly one m_130242_ value from the
     * buffer.
     */
    public static final RegistryObject<MenuType<SurvivalFurnaceMenu>> SURVIVAL_FURNACE = MENU_TYPES.register(
            "survival_furnace", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalFurnaceMenu(id, inventory, data.m_130242_())));

    public static final RegistryObject<MenuType<SurvivalBrewingMenu>> SURVIVAL_BREWING = MENU_TYPES.register(
            "survival_brewing", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalBrewingMenu(id, inventory)));

    public static final RegistryObject<MenuType<SurvivalAnvilMenu>> SURVIVAL_ANVIL = MENU_TYPES.register(
            "survival_anvil", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalAnvilMenu(id, inventory)));

    /**
     * Uses the SurvivalCraftingMenu class like SURVIVAL_CRAFTING but is a distinct menu type,
     * built through handCraft instead of the constructor.
     */
    public static final RegistryObject<MenuType<SurvivalCraftingMenu>> SURVIVAL_HAND_CRAFT = MENU_TYPES.register(
            "survival_hand_craft", () -> IForgeMenuType.create((id, inventory, data) ->
                    SurvivalCraftingMenu.handCraft(id, inventory)));

    /**
     * The constructor reference requires LockMenu to take the id, the inventory and the buffer in
     * that order, the same shape the lambdas fill in.
     */
    public static final RegistryObject<MenuType<LockMenu>> LOCK = MENU_TYPES.register(
            "lock", () -> IForgeMenuType.create(LockMenu::new));

    public static final RegistryObject<MenuType<SurvivalProcessingMenu>> SURVIVAL_PROCESSING = MENU_TYPES.register(
            "survival_processing", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalProcessingMenu(id, inventory, data.m_130242_())));

    public static final RegistryObject<MenuType<SurvivalEnchantingMenu>> SURVIVAL_ENCHANTING = MENU_TYPES.register(
            "survival_enchanting", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalEnchantingMenu(id, inventory)));

    public static final RegistryObject<MenuType<SurvivalBeaconMenu>> SURVIVAL_BEACON = MENU_TYPES.register(
            "survival_beacon", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalBeaconMenu(id, inventory)));

    /**
     * Reads two m_130242_ values in sequence and passes them to the constructor in the order they
     * were written.
     */
    public static final RegistryObject<MenuType<SurvivalHorseMenu>> SURVIVAL_HORSE = MENU_TYPES.register(
            "survival_horse", () -> IForgeMenuType.create((id, inventory, data) ->
                    new SurvivalHorseMenu(id, inventory, data.m_130242_(), data.m_130242_())));

    private LDMenuTypes() {}

    /**
     * Without this call on the mod bus, none of the menu types is registered and their
     * RegistryObjects stay unbound.
     */
    public static void register(IEventBus bus) {
        MENU_TYPES.register(bus);
    }
}
