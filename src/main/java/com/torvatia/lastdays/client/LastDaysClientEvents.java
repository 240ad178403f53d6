/*
 * Client-side Forge event handlers for the mod, split into two nested subscriber classes. ModBus
 * runs during loading: it registers shaders, the five key mappings, a screen factory for each
 * custom menu type, entity and block-entity renderers, extra layers on the player renderers, and
 * model layer definitions taken from several catalogs. ForgeBus runs during play: it turns key
 * presses into server packets, sends vehicle and weapon input each client tick, and blocks vanilla
 * screens and interactions that the mod replaces. It also drives first-person hand rendering, the
 * crosshair and the FOV modifier, and forwards render and tick callbacks to the LiveRegression
 * helpers. Weapon input state lives in three static flags so that a packet is sent only when an
 * action's state changes.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.client.model.LegacyAnimalModelLayers;
import com.torvatia.lastdays.client.model.LegacyBlockModelLayers;
import com.torvatia.lastdays.client.model.LegacyInfectedModel;
import com.torvatia.lastdays.client.model.LegacyItemModelLayers;
import com.torvatia.lastdays.client.model.LegacyStorageModelLayers;
import com.torvatia.lastdays.client.model.LegacyWeaponModelLayers;
import com.torvatia.lastdays.client.model.RescueHelicopterModel;
import com.torvatia.lastdays.client.render.BanditCommanderRenderer;
import com.torvatia.lastdays.client.render.ClientWeaponCustomization;
import com.torvatia.lastdays.client.render.ClientWeaponMotion;
import com.torvatia.lastdays.client.render.ClothingLayer;
import com.torvatia.lastdays.client.render.CombatHelicopterRenderer;
import com.torvatia.lastdays.client.render.CorpseRenderer;
import com.torvatia.lastdays.client.render.DogRenderer;
import com.torvatia.lastdays.client.render.EmptyEntityRenderer;
import com.torvatia.lastdays.client.render.HeavyInfectedRenderer;
import com.torvatia.lastdays.client.render.HumanNpcRenderer;
import com.torvatia.lastdays.client.render.LegacyAccessoryLayer;
import com.torvatia.lastdays.client.render.LegacyAnimalCatalog;
import com.torvatia.lastdays.client.render.LegacyAnimalRenderer;
import com.torvatia.lastdays.client.render.LegacyBackWeaponLayer;
import com.torvatia.lastdays.client.render.LegacyBlockCatalog;
import com.torvatia.lastdays.client.render.LegacyBlockRenderer;
import com.torvatia.lastdays.client.render.LegacyCarriedItemLayer;
import com.torvatia.lastdays.client.render.LegacyHolsterLayer;
import com.torvatia.lastdays.client.render.LegacyInfectedRenderer;
import com.torvatia.lastdays.client.render.LegacyItemCatalog;
import com.torvatia.lastdays.client.render.LegacyItemFirstPersonRenderer;
import com.torvatia.lastdays.client.render.LegacyStorageBlockRenderer;
import com.torvatia.lastdays.client.render.LegacyStorageCatalog;
import com.torvatia.lastdays.client.render.LegacyThrownModelRenderer;
import com.torvatia.lastdays.client.render.LegacyWeaponAttachmentCatalog;
import com.torvatia.lastdays.client.render.LegacyWeaponCatalog;
import com.torvatia.lastdays.client.render.LegacyWeaponItemRenderer;
import com.torvatia.lastdays.client.render.RescueHelicopterRenderer;
import com.torvatia.lastdays.client.render.UtilityVehicleRenderer;
import com.torvatia.lastdays.client.render.WeaponLiveRegression;
import com.torvatia.lastdays.client.render.WeaponScopeRenderer;
import com.torvatia.lastdays.client.render.WeaponViewmodelDiagnostics;
import com.torvatia.lastdays.client.render.ZombiePlayerRenderer;
import com.torvatia.lastdays.client.screen.ExtraInventoryScreen;
import com.torvatia.lastdays.client.screen.LockScreen;
import com.torvatia.lastdays.client.screen.RescueBeaconScreen;
import com.torvatia.lastdays.client.screen.StorageBlockScreen;
import com.torvatia.lastdays.client.screen.SurvivalAnvilScreen;
import com.torvatia.lastdays.client.screen.SurvivalBeaconScreen;
import com.torvatia.lastdays.client.screen.SurvivalBrewingScreen;
import com.torvatia.lastdays.client.screen.SurvivalCraftingScreen;
import com.torvatia.lastdays.client.screen.SurvivalEnchantingScreen;
import com.torvatia.lastdays.client.screen.SurvivalFurnaceScreen;
import com.torvatia.lastdays.client.screen.SurvivalHorseScreen;
import com.torvatia.lastdays.client.screen.SurvivalMerchantScreen;
import com.torvatia.lastdays.client.screen.SurvivalProcessingScreen;
import com.torvatia.lastdays.client.screen.TechnicianRepairScreen;
import com.torvatia.lastdays.client.screen.VehicleScreen;
import com.torvatia.lastdays.client.screen.WeaponAttachmentScreen;
import com.torvatia.lastdays.client.screen.WeaponToolkitScreen;
import com.torvatia.lastdays.combat.WeaponHands;
import com.torvatia.lastdays.entity.CorpseEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.LegacyFlashlightItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.OpenExtraInventoryPacket;
import com.torvatia.lastdays.network.ToggleWeaponLaserPacket;
import com.torvatia.lastdays.network.VehicleInputPacket;
import com.torvatia.lastdays.network.WeaponInputPacket;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDMenuTypes;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.RegistryObject;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the key mappings shared by both nested classes: ModBus registers them and ForgeBus polls
 * them. The private constructor keeps the outer class from being instantiated.
 */
public final class LastDaysClientEvents {
    /**
     * Translation key that groups all five mappings under one category in the controls list.
     */
    private static final String CATEGORY = "key.categories.lastdays";
    /**
     * Default K. Each queued press that onKeyInput consumes sends one OpenExtraInventoryPacket, so
     * two quick presses send two packets.
     */
    private static final KeyMapping OPEN_EXTRA_INVENTORY = new KeyMapping(
        "key.lastdays.open_extra_inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);
    /**
     * Default L. The laser state is not tracked on this side; each consumed press sends one toggle
     * packet.
     */
    private static final KeyMapping TOGGLE_WEAPON_LASER = new KeyMapping(
        "key.lastdays.toggle_weapon_laser", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L, CATEGORY);
    /**
     * Default R. A press first cancels any weapon inspection, and then sends a WeaponInputPacket
     * only if the main hand holds a WeaponItem.
     */
    private static final KeyMapping RELOAD_WEAPON = new KeyMapping(
        "key.lastdays.reload_weapon", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CATEGORY);
    /**
     * Default F. onKeyInput checks this mapping twice: once against the raw key event, and again
     * in the polling loop that drains queued presses.
     */
    private static final KeyMapping OPEN_WEAPON_ATTACHMENTS = new KeyMapping(
        "key.lastdays.open_weapon_attachments", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, CATEGORY);
    /**
     * Default I. Handled purely on the client through ClientWeaponMotion.inspect, with no packet.
     */
    private static final KeyMapping INSPECT_WEAPON = new KeyMapping(
        "key.lastdays.inspect_weapon", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, CATEGORY);

    private LastDaysClientEvents() {
    }

    /**
     * Subscribes to the MOD event bus on the client only, so every handler here runs once during
     * loading to register things.
     */
    @Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void onRegisterShaders(RegisterShadersEvent event) throws IOException { WeaponScopeRenderer.register(event); }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_EXTRA_INVENTORY);
            event.register(TOGGLE_WEAPON_LASER);
            event.register(RELOAD_WEAPON);
            event.register(INSPECT_WEAPON);
            event.register(OPEN_WEAPON_ATTACHMENTS);
        }

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                // Each MenuScreens.m_96206_ call pairs one LDMenuTypes entry with a factory that
                // builds its screen from the menu, the player inventory and the title.
                MenuScreens.m_96206_(
                    LDMenuTypes.LOCK.get(),
                    (menu, inventory, title) -> new LockScreen(menu, inventory, title)
                );
                // Corpses reuse the generic storage screen rather than having a screen class of
                // their own.
                MenuScreens.m_96206_(
                    LDMenuTypes.CORPSE.get(),
                    (menu, inventory, title) -> new StorageBlockScreen<>(menu, inventory, title)
                );
                // Extra inventory is the screen that OpenExtraInventoryPacket requests. ForgeBus
                // sends that packet from the K key and also in place of the vanilla
                // InventoryScreen.
                MenuScreens.m_96206_(
                    LDMenuTypes.EXTRA_INVENTORY.get(),
                    (ExtraInventoryMenu menu, Inventory inventory, Component title) ->
                        new ExtraInventoryScreen<>(menu, inventory, title)
                );
                MenuScreens.m_96206_(
                    LDMenuTypes.STORAGE_BLOCK.get(),
                    (menu, inventory, title) -> new StorageBlockScreen<>(menu, inventory, title)
                );
                MenuScreens.m_96206_(
                    LDMenuTypes.VEHICLE_CARGO.get(),
                    (menu, inventory, title) -> new VehicleScreen(menu, inventory, title)
                );
                MenuScreens.m_96206_(
                    LDMenuTypes.WORLD_CONTAINER.get(),
                    (menu, inventory, title) -> new StorageBlockScreen<>(menu, inventory, title)
                );
                MenuScreens.m_96206_(
                    LDMenuTypes.SURVIVAL_FURNACE.get(),
                    (menu, inventory, title) -> new SurvivalFurnaceScreen(menu, inventory, title)
                );
                MenuScreens.m_96206_(
                    LDMenuTypes.SURVIVAL_BREWING.get(),
                    (menu, inventory, title) -> new SurvivalBrewingScreen(menu, inventory, title)
                );
                MenuScreens.m_96206_(
                    LDMenuTypes.SURVIVAL_ANVIL.get(),
                    (menu, inventory, title) -> new SurvivalAnvilScreen(menu, inventory, title)
                );
                // The remaining menu types follow the same one-factory-per-type pattern, written
                // on one line each.
                MenuScreens.m_96206_(LDMenuTypes.SURVIVAL_HORSE.get(), (menu, inventory, title) -> new SurvivalHorseScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.RESCUE_BEACON.get(), (menu, inventory, title) -> new RescueBeaconScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.SURVIVAL_BEACON.get(), (menu, inventory, title) -> new SurvivalBeaconScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.SURVIVAL_ENCHANTING.get(), (menu, inventory, title) -> new SurvivalEnchantingScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.SURVIVAL_PROCESSING.get(), (menu, inventory, title) -> new SurvivalProcessingScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.SURVIVAL_HAND_CRAFT.get(), (menu, inventory, title) -> new SurvivalCraftingScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.SURVIVAL_CRAFTING.get(), (menu, inventory, title) -> new SurvivalCraftingScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.SURVIVAL_MERCHANT.get(), (menu, inventory, title) -> new SurvivalMerchantScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.WEAPON_TOOLKIT.get(), (menu, inventory, title) -> new WeaponToolkitScreen(menu, inventory, title));
                MenuScreens.m_96206_(LDMenuTypes.TECHNICIAN_REPAIR.get(), (menu, inventory, title) -> new TechnicianRepairScreen(menu, inventory, title));
            });
        }

        @SubscribeEvent
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(LDEntityTypes.CORPSE.get(), CorpseRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.DOG.get(), DogRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.UTILITY_VEHICLE.get(), UtilityVehicleRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.BANDIT_COMMANDER.get(), BanditCommanderRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.HEAVY_INFECTED.get(), HeavyInfectedRenderer::new);
            // The helicopter rocket is drawn with the vanilla ThrownItemRenderer instead of a
            // custom model.
            event.registerEntityRenderer(LDEntityTypes.HELICOPTER_ROCKET.get(), ThrownItemRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.COMBAT_HELICOPTER.get(), CombatHelicopterRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.RESCUE_HELICOPTER.get(), RescueHelicopterRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.NPC_SURVIVOR.get(), HumanNpcRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.NPC_BANDIT.get(), HumanNpcRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.NPC_TRADER.get(), HumanNpcRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.NPC_MILITARY.get(), HumanNpcRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.INFECTED.get(), LegacyInfectedRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.INFECTED_RUNNER.get(), LegacyInfectedRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.INFECTED_SCREAMER.get(), LegacyInfectedRenderer::new);
            event.registerBlockEntityRenderer(LDBlockEntityTypes.STORAGE.get(), LegacyStorageBlockRenderer::new);
            event.registerBlockEntityRenderer(LDBlockEntityTypes.LEGACY_MODEL.get(), LegacyBlockRenderer::new);
            event.registerBlockEntityRenderer(LDBlockEntityTypes.TENT.get(), LegacyBlockRenderer::new);
            event.registerEntityRenderer(LDEntityTypes.CHAIR_SEAT.get(), EmptyEntityRenderer::new);
            // Grenade and mine share LegacyThrownModelRenderer with different layers, textures and
            // float arguments: (0, 0.15) for the grenade and (0.675, 0.5) for the mine. The mine
            // texture comes from the entities folder rather than the items folder.
            event.registerEntityRenderer(LDEntityTypes.GRENADE.get(), context ->
                new LegacyThrownModelRenderer<>(context, LegacyItemModelLayers.layer("grenade"),
                    ResourceLocation.fromNamespaceAndPath("lastdays", "textures/models/items/model_grenade.png"), 0F, 0.15F));
            event.registerEntityRenderer(LDEntityTypes.MINE.get(), context ->
                new LegacyThrownModelRenderer<>(context, LegacyItemModelLayers.layer("mine"),
                    ResourceLocation.fromNamespaceAndPath("lastdays", "textures/entities/entity_mine.png"), 0.675F, 0.5F));
            // Animal renderers are wired by name. Each catalog entry's entity() string is looked
            // up in LDEntityTypes.ENTITY_TYPES_BY_NAME, and the entry itself is captured in the
            // factory so the renderer knows its model.
            for (LegacyAnimalCatalog.Entry entry : LegacyAnimalCatalog.entries()) {
                RegistryObject<? extends EntityType<? extends Entity>> type = LDEntityTypes.ENTITY_TYPES_BY_NAME.get(entry.entity());
                // An entry whose name has no registered entity type is skipped silently rather
                // than failing registration.
                if (type != null) {
                    // The raw cast to EntityType lets the wildcard-typed registry value be paired
                    // with the generic renderer factory. The suppressed unchecked and rawtypes
                    // warnings come from this line.
                    event.registerEntityRenderer((EntityType) type.get(), context -> new LegacyAnimalRenderer<>(context, entry));
                }
            }
        }

        @SubscribeEvent
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            SurvivorSkinEvents.initialize(event.getContext());
            ZombiePlayerClientEvents.setRenderer(new ZombiePlayerRenderer(event.getContext()));
            // Iterates every player skin name the event reports. Each renderer found gets the same
            // five layers, passed to m_115326_ in the order shown.
            for (String skin : event.getSkins()) {
                LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>> renderer = event.getSkin(skin);
                // A skin name with no renderer is skipped.
                if (renderer != null) {
                    // The raw alias lets layers typed against the raw renderer be handed to a
                    // renderer whose generic types are wildcards.
                    LivingEntityRenderer living = renderer;
                    // ClothingLayer receives true only for the skin named "slim"; every other skin
                    // name passes false.
                    living.m_115326_(new ClothingLayer(living, "slim".equals(skin)));
                    living.m_115326_(new LegacyAccessoryLayer(living, event.getEntityModels()));
                    living.m_115326_(new LegacyCarriedItemLayer(living, event.getEntityModels()));
                    living.m_115326_(new LegacyHolsterLayer(living, event.getEntityModels()));
                    living.m_115326_(new LegacyBackWeaponLayer(living, event.getEntityModels()));
                }
            }
        }

        @SubscribeEvent
        @SuppressWarnings("null")
        public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(CorpseRenderer.LAYER, CorpseRenderer::layer);
            event.registerLayerDefinition(CorpseRenderer.PLAYER_LAYER, () -> CorpseRenderer.playerLayer(false));
            event.registerLayerDefinition(CorpseRenderer.SLIM_LAYER, () -> CorpseRenderer.playerLayer(true));
            event.registerLayerDefinition(RescueHelicopterModel.COMBAT_LAYER, RescueHelicopterModel::createCombatBodyLayer);
            event.registerLayerDefinition(RescueHelicopterModel.LAYER, RescueHelicopterModel::createBodyLayer);
            event.registerLayerDefinition(LegacyInfectedModel.LAYER, LegacyInfectedModel::layer);

            // Several catalog entries may share one layer; each is registered only once.
            Set<ModelLayerLocation> registered = new HashSet<>();
            event.registerLayerDefinition(LegacyWeaponModelLayers.SUPPORT_ARM, LegacyWeaponModelLayers::createSupportArmLayer);
            // When two block entries share a layer, the first one in catalog order wins and its
            // model() builds the definition. For example, entries A and B on the same layer with
            // models "x" and "y" produce only the definition built from "x".
            for (LegacyBlockCatalog.Entry entry : LegacyBlockCatalog.entries()) {
                if (registered.add(entry.layer())) {
                    event.registerLayerDefinition(entry.layer(), () -> LegacyBlockModelLayers.createLayer(entry.model()));
                }
            }
            // The set is shared across catalogs, so loop order decides collisions between catalogs
            // too: block entries win over storage entries, storage over items, and so on down to
            // attachments.
            for (LegacyStorageCatalog.Entry entry : LegacyStorageCatalog.entries()) {
                if (registered.add(entry.layer())) {
                    event.registerLayerDefinition(entry.layer(), () -> LegacyStorageModelLayers.createLayer(entry.model()));
                }
            }
            // Item layers are built by LegacyItemModelLayers from each entry's model name,
            // deduplicated like the blocks above.
            for (LegacyItemCatalog.Entry entry : LegacyItemCatalog.entries()) {
                if (registered.add(entry.layer())) {
                    event.registerLayerDefinition(entry.layer(), () -> LegacyItemModelLayers.createLayer(entry.model()));
                }
            }
            // The mine layer is the one the MINE renderer in registerRenderers uses. If the item
            // catalog already registered it, registered.add returns false and nothing happens
            // here.
            ModelLayerLocation mineLayer = LegacyItemModelLayers.layer("mine");
            if (registered.add(mineLayer)) {
                event.registerLayerDefinition(mineLayer, () -> LegacyItemModelLayers.createLayer("mine"));
            }
            // Clock, radio and flask layers are guaranteed the same way. Each is registered here
            // only if no item catalog entry produced it first.
            ModelLayerLocation clockLayer = LegacyItemModelLayers.layer("clock");
            if (registered.add(clockLayer)) {
                event.registerLayerDefinition(clockLayer, () -> LegacyItemModelLayers.createLayer("clock"));
            }
            ModelLayerLocation radioLayer = LegacyItemModelLayers.layer("radio");
            if (registered.add(radioLayer)) {
                event.registerLayerDefinition(radioLayer, () -> LegacyItemModelLayers.createLayer("radio"));
            }
            ModelLayerLocation flaskLayer = LegacyItemModelLayers.layer("flask");
            if (registered.add(flaskLayer)) {
                event.registerLayerDefinition(flaskLayer, () -> LegacyItemModelLayers.createLayer("flask"));
            }
            // The holster layer comes from the weapon attachment builder, not the item builder,
            // and is guaranteed even if no attachment entry lists "holster".
            ModelLayerLocation holsterLayer = LegacyWeaponModelLayers.attachmentLayer("holster");
            if (registered.add(holsterLayer)) {
                event.registerLayerDefinition(holsterLayer, () -> LegacyWeaponModelLayers.createAttachmentLayer("holster"));
            }
            // Animal layers follow the same first-wins rule. These entries are the ones whose
            // renderers registerRenderers created by name.
            for (LegacyAnimalCatalog.Entry entry : LegacyAnimalCatalog.entries()) {
                if (registered.add(entry.layer())) {
                    event.registerLayerDefinition(entry.layer(), () -> LegacyAnimalModelLayers.createLayer(entry.model()));
                }
            }
            // Weapon model layers follow the same first-wins rule.
            for (LegacyWeaponCatalog.Entry entry : LegacyWeaponCatalog.entries()) {
                if (registered.add(entry.layer())) {
                    event.registerLayerDefinition(entry.layer(), () -> LegacyWeaponModelLayers.createLayer(entry.model()));
                }
            }
            // Each attachment entry can name several models, and every model becomes its own
            // attachment layer. The enhanced-for variables are fresh on each iteration, so each
            // captured supplier builds the model it was created for.
            for (LegacyWeaponAttachmentCatalog.Entry entry : LegacyWeaponAttachmentCatalog.entries()) {
                for (String model : entry.models()) {
                    ModelLayerLocation layer = LegacyWeaponModelLayers.attachmentLayer(model);
                    if (registered.add(layer)) {
                        event.registerLayerDefinition(layer, () -> LegacyWeaponModelLayers.createAttachmentLayer(model));
                    }
                }
            }
        }
    }

    /**
     * Subscribes to the FORGE runtime bus on the client only. These handlers run every frame, tick
     * or input event while the game is running.
     */
    @Mod.EventBusSubscriber(modid = "lastdays", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeBus {
        /**
         * Last state sent to the server for action 0. setWeaponInput compares against it so that a
         * held key sends one packet, not one per tick.
         */
        private static boolean fireDown;
        /**
         * Last state sent for action 5, the akimbo variant driven by the same key as action 1.
         */
        private static boolean offFireDown;
        /**
         * Last state sent for action 1. Changing it also updates ClientWeaponVisuals through
         * setAiming.
         */
        private static boolean aimDown;

        @SubscribeEvent
        public static void onRenderTick(TickEvent.RenderTickEvent event) {
            if (event.phase == TickEvent.Phase.START) {
                ClientWeaponMotion.frame(ClientWeaponVisuals.aimProgress(event.renderTickTime));
                WeaponScopeRenderer.beginFrame();
            }
        }

        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent event) { WeaponScopeRenderer.capture(event); }

        private ForgeBus() {
        }

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ != null || minecraft.f_91074_ == null) {
                return;
            }
            // Fast path for the attachment key. It matches the raw PRESS event against the
            // mapping's key and scan code, without relying on queued clicks, and only while the
            // main hand holds a WeaponItem.
            if (event.getAction() == GLFW.GLFW_PRESS && isMainHandWeapon(minecraft)
                    && OPEN_WEAPON_ATTACHMENTS.m_90832_(event.getKey(), event.getScanCode())) {
                // Drains queued attachment presses so the loop at the end does not open the screen
                // a second time for the same press.
                while (OPEN_WEAPON_ATTACHMENTS.m_90859_()) {}
                // Releases f_92093_ and drains its queued clicks before the screen opens. The
                // return then leaves the other mappings' queued presses for the next key event.
                minecraft.f_91066_.f_92093_.m_7249_(false);
                while (minecraft.f_91066_.f_92093_.m_90859_()) {}
                minecraft.m_91152_(new WeaponAttachmentScreen());
                return;
            }
            // Each loop drains its mapping completely, one action per queued press.
            while (OPEN_EXTRA_INVENTORY.m_90859_()) {
                LastDaysNetwork.CHANNEL.sendToServer(new OpenExtraInventoryPacket());
            }
            while (TOGGLE_WEAPON_LASER.m_90859_()) {
                LastDaysNetwork.CHANNEL.sendToServer(new ToggleWeaponLaserPacket());
            }
            while (INSPECT_WEAPON.m_90859_()) {
                ClientWeaponMotion.inspect();
            }
            // Reload always cancels inspection, even without a weapon. The action byte is 3 when
            // m_6144_() is true and 2 otherwise, and the press is consumed either way.
            while (RELOAD_WEAPON.m_90859_()) {
                ClientWeaponMotion.cancelInspection();
                if (isMainHandWeapon(minecraft)) {
                    LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket(
                            minecraft.f_91074_.m_6144_() ? (byte) 3 : (byte) 2, true));
                }
            }
            // Catches attachment presses that were queued but not matched by the fast path above.
            // With no weapon in the main hand they are consumed and dropped; with several queued,
            // the screen is set once per press.
            while (OPEN_WEAPON_ATTACHMENTS.m_90859_()) {
                if (isMainHandWeapon(minecraft)) {
                    minecraft.f_91066_.f_92093_.m_7249_(false);
                    while (minecraft.f_91066_.f_92093_.m_90859_()) {}
                    minecraft.m_91152_(new WeaponAttachmentScreen());
                }
            }
        }

        @SubscribeEvent
        public static void multiplayerSettingMessage(ClientChatReceivedEvent event) {
            MultiplayerSettingsLiveRegression.chat(event.getMessage().getString());
        }

        @SubscribeEvent
        public static void toolkitRendered(ScreenEvent.Render.Post event) {
            WeaponToolkitLiveRegression.rendered();
        }

        @SubscribeEvent
        public static void gameplayScreenRendered(ScreenEvent.Render.Post event) {
            // m_280262_ is called only when the system property lastdays.gameplayLiveRegression is
            // "true" or lastdays.multiplayerRole is set to a non-empty value. The notifications
            // below run in every case.
            if (Boolean.getBoolean("lastdays.gameplayLiveRegression") || !System.getProperty("lastdays.multiplayerRole", "").isEmpty()) {
                event.getGuiGraphics().m_280262_();
            }
            // These helpers receive true from screen renders and false from the HUD handler below;
            // SurvivalCampLiveRegression takes no flag in either.
            GameplayLiveRegression.rendered(true);
            MultiplayerSettingsLiveRegression.rendered(true);
            SurvivalCampLiveRegression.rendered();
            SurvivalDeathLiveRegression.rendered(true);
            SurvivalWaterLiveRegression.rendered(true);
            SurvivalWeatherLiveRegression.rendered(true);
            SurvivalTentExitLiveRegression.rendered(true);
        }

        @SubscribeEvent
        public static void gameplayWorldRendered(RenderGuiEvent.Post event) {
            GameplayLiveRegression.rendered(false);
            MultiplayerSettingsLiveRegression.rendered(false);
            SurvivalCampLiveRegression.rendered();
            SurvivalDeathLiveRegression.rendered(false);
            SurvivalWaterLiveRegression.rendered(false);
            SurvivalWeatherLiveRegression.rendered(false);
            SurvivalTentExitLiveRegression.rendered(false);
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Only the END phase is handled, so everything below runs once per client tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            WeaponLiveRegression.tick();
            WeaponToolkitLiveRegression.tick();
            GameplayLiveRegression.tick();
            MultiplayerSettingsLiveRegression.tick();
            SurvivalRouteLiveRegression.tick();
            SurvivalCampLiveRegression.tick();
            SurvivalCareLiveRegression.tick();
            SurvivalDeathLiveRegression.tick();
            SurvivalWaterLiveRegression.tick();
            SurvivalWeatherLiveRegression.tick();
            SurvivalTentExitLiveRegression.tick();
            ClientWeaponVisuals.tick();
            Minecraft minecraft = Minecraft.m_91087_();
            // With no f_91074_, the flags are cleared without sending packets, so input that was
            // held does not leak into the next session.
            if (minecraft.f_91074_ == null) {
                resetWeaponInputs();
                return;
            }
            // A driver sends the movement keys every tick (forward/back, right/left, jump brakes);
            // the vehicle drops input older than 8 ticks, so an open screen lets it coast to a stop.
            if (minecraft.f_91080_ == null && minecraft.f_91074_.m_20202_() instanceof UtilityVehicleEntity) {
                // Each axis is the difference of two key states, giving -1, 0 or 1. Holding both
                // opposing keys cancels out to 0; holding only the first gives 1.
                var keys = minecraft.f_91066_;
                LastDaysNetwork.CHANNEL.sendToServer(new VehicleInputPacket(
                        (keys.f_92085_.m_90857_() ? 1 : 0) - (keys.f_92087_.m_90857_() ? 1 : 0),
                        (keys.f_92088_.m_90857_() ? 1 : 0) - (keys.f_92086_.m_90857_() ? 1 : 0),
                        keys.f_92089_.m_90857_()));
            }
            // With a screen open or no weapon in hand, any input still marked down is sent as
            // released. Fire held while opening a screen therefore stops.
            if (minecraft.f_91080_ != null || !isMainHandWeapon(minecraft)) {
                releaseWeaponInputs();
                return;
            }
            // One key, f_92095_, drives two actions. For an akimbo player, action 5 follows the
            // key and action 1 is forced false. Otherwise action 1 follows the key unless a shield
            // or a utility interaction applies.
            boolean dual = WeaponHands.akimbo(minecraft.f_91074_);
            setWeaponInput((byte) 5, dual && minecraft.f_91066_.f_92095_.m_90857_());
            setWeaponInput((byte) 1, !dual && !WeaponHands.shield(minecraft.f_91074_) && minecraft.f_91066_.f_92095_.m_90857_() && !utilityInteraction(minecraft));
            // Action 0 follows f_92096_ whenever a weapon is held and no screen is open.
            setWeaponInput((byte) 0, minecraft.f_91066_.f_92096_.m_90857_());
        }

        private static boolean utilityInteraction(Minecraft minecraft) {
            // && binds tighter than ||, so the result needs m_6144_() plus either a CorpseEntity
            // under f_91077_ or a LegacyFlashlightItem from m_21206_(). The hit pattern variable
            // is only in scope on the left of the ||.
            return minecraft.f_91074_ != null && minecraft.f_91074_.m_6144_() && (minecraft.f_91077_ instanceof EntityHitResult hit && hit.m_82443_() instanceof CorpseEntity || minecraft.f_91074_.m_21206_().m_41720_() instanceof LegacyFlashlightItem);
        }

        @SubscribeEvent
        public static void onWeaponInteraction(InputEvent.InteractionKeyMappingTriggered event) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null && isMainHandWeapon(minecraft)) {
                if (event.isUseItem() && utilityInteraction(minecraft)) return;
                if (event.isAttack() || event.isUseItem()) {
                    event.setSwingHand(false);
                    event.setCanceled(true);
                }
            }
        }

        @SubscribeEvent
        public static void onScreenOpening(ScreenEvent.Opening event) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null
                    && SurvivorInventory.usesPockets(minecraft.f_91074_)) {
                // The match uses the menu's exact class with Set.contains, so a subclass of any
                // listed menu is not blocked. Menus implementing SharedInventoryMenu are always
                // allowed.
                if (event.getNewScreen() instanceof AbstractContainerScreen<?> screen
                        && !(screen.m_6262_() instanceof SharedInventoryMenu)
                        && Set.of(ChestMenu.class,
                                FurnaceMenu.class,
                                BlastFurnaceMenu.class,
                                SmokerMenu.class,
                                CraftingMenu.class,
                                BrewingStandMenu.class,
                                AnvilMenu.class,
                                HorseInventoryMenu.class,
                                GrindstoneMenu.class,
                                SmithingMenu.class,
                                CartographyTableMenu.class,
                                StonecutterMenu.class,
                                LoomMenu.class,
                                EnchantmentMenu.class,
                                MerchantMenu.class,
                                BeaconMenu.class,
                                HopperMenu.class,
                                DispenserMenu.class).contains(screen.m_6262_().getClass())) {
                    event.setCanceled(true);
                    return;
                }
                // Reached only when the first check did not cancel. The vanilla inventory screen
                // is suppressed, and the server is asked to open the extra inventory instead.
                if (event.getNewScreen() instanceof InventoryScreen) {
                    event.setCanceled(true);
                    LastDaysNetwork.CHANNEL.sendToServer(new OpenExtraInventoryPacket());
                }
            }
        }

        @SubscribeEvent
        public static void onRenderHand(RenderHandEvent event) {
            // For akimbo players outside customization, each hand is drawn by the one-handed
            // renderer and cancelled only if it drew something. The return then skips the scope
            // and first-person paths below for both hands.
            LocalPlayer owner = Minecraft.m_91087_().f_91074_;
            if (owner != null && WeaponHands.akimbo(owner) && !ClientWeaponCustomization.active()) {
                if (LegacyWeaponItemRenderer.getInstance().renderOneHanded(event.getItemStack(), event.getHand(),
                        event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), event.getPartialTick())) {
                    event.setCanceled(true);
                }
                return;
            }
            // For the off hand, it is hidden when the main-hand stack counts as two-handed and
            // either is a WeaponItem or m_6117_() is true; otherwise vanilla draws it.
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                if (owner != null && WeaponHands.twoHanded(owner.m_21205_()) && (owner.m_21205_().m_41720_() instanceof WeaponItem || owner.m_6117_())) {
                    event.setCanceled(true);
                }
                return;
            }
            // Scope hiding is never applied during weapon customization. Diagnostics begin before
            // the hidden check, so a hidden frame is still recorded.
            boolean hidden = !ClientWeaponCustomization.active() && ClientWeaponVisuals.shouldHideWeaponInScope(event.getItemStack(), event.getPartialTick());
            WeaponViewmodelDiagnostics.begin(event.getItemStack(), event.getPartialTick(),
                event.getSwingProgress(), event.getEquipProgress(), hidden);
            if (hidden) {
                event.setCanceled(true);
                return;
            }
            // Tries the weapon renderer first, then the generic legacy item renderer. If both
            // return false the event stays uncancelled and vanilla draws the hand.
            if (LegacyWeaponItemRenderer.getInstance().renderFirstPerson(event.getItemStack(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPackedLight(), event.getSwingProgress(),
                    event.getEquipProgress(), event.getPartialTick())) {
                event.setCanceled(true);
                return;
            }
            if (LegacyItemFirstPersonRenderer.getInstance().renderFirstPerson(event.getItemStack(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPackedLight())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onWeaponDiagnosticFrame(RenderGuiEvent.Post event) {
            // Closes, once per GUI frame, the diagnostic record that onRenderHand opens with
            // begin.
            WeaponViewmodelDiagnostics.finish(event.getGuiGraphics());
        }

        @SubscribeEvent
        public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
            // Only the crosshair overlay is of interest. The hit marker is drawn here only when no
            // weapon is in the main hand, because with a weapon the Pre handler draws its own
            // crosshair.
            if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) {
                return;
            }
            if (Minecraft.m_91087_().f_91074_ != null && isMainHandWeapon(Minecraft.m_91087_())) {
                return;
            }
            ClientWeaponVisuals.renderHitMarker(event.getGuiGraphics(),
                event.getWindow().m_85445_(), event.getWindow().m_85446_(), event.getPartialTick());
        }

        @SubscribeEvent
        public static void onRenderGuiOverlayPre(RenderGuiOverlayEvent.Pre event) {
            // With a weapon in the main hand, the vanilla crosshair is cancelled and replaced by
            // the weapon crosshair, which receives the values m_85445_() and m_85446_() from the
            // window and the partial tick.
            if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()
                    || Minecraft.m_91087_().f_91074_ == null
                    || !isMainHandWeapon(Minecraft.m_91087_())) {
                return;
            }
            ClientWeaponVisuals.renderWeaponCrosshair(event.getGuiGraphics(),
                event.getWindow().m_85445_(), event.getWindow().m_85446_(), event.getPartialTick());
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onComputeFov(ComputeFovModifierEvent event) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Ignores events for any player other than f_91074_, and any player without a weapon.
            if (minecraft.f_91074_ == null || minecraft.f_91074_ != event.getPlayer()
                    || !isMainHandWeapon(minecraft)) {
                return;
            }
            ItemStack stack = minecraft.f_91074_.m_21205_();
            // Multiplies rather than replaces, so other modifiers are kept. For example, if the
            // scoped factor is 0.5, an incoming 1.1 becomes 0.55.
            event.setNewFovModifier(event.getNewFovModifier() * ClientWeaponVisuals.scopedFovModifier(stack));
        }

        private static boolean isMainHandWeapon(Minecraft minecraft) {
            // Null-safe, so callers need not check f_91074_ first.
            return minecraft.f_91074_ != null
                && minecraft.f_91074_.m_21205_().m_41720_() instanceof WeaponItem;
        }

        /**
         * Goes through setWeaponInput, so a packet is sent only for an action whose flag is
         * currently true.
         */
        private static void releaseWeaponInputs() {
            setWeaponInput((byte) 0, false);
            setWeaponInput((byte) 1, false);
            setWeaponInput((byte) 5, false);
        }

        /**
         * Clears the flags directly and sends nothing, for use when there is no player to send
         * for. It also resets ClientWeaponVisuals.
         */
        private static void resetWeaponInputs() {
            fireDown = false;
            offFireDown = false;
            aimDown = false;
            ClientWeaponVisuals.reset();
        }

        // Sends an input packet only when the tracked state of the action changes.
        private static void setWeaponInput(byte action, boolean down) {
            // Only actions 0, 1 and 5 are passed here, and each has its own flag. Holding fire for
            // 20 ticks sends one true packet, then one false packet on release.
            if (action == 5) {
                if (offFireDown == down) return;
                offFireDown = down;
            } else if (action == 0) {
                if (fireDown == down) return;
                fireDown = down;
            } else if (action == 1) {
                if (aimDown == down) return;
                aimDown = down;
                // Aiming visuals change only on an actual transition, in step with the packet.
                ClientWeaponVisuals.setAiming(down);
            }
            LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket(action, down));
        }
    }
}
