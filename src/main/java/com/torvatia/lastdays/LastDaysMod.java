/*
 * Bootstraps the mod on the common side. The constructor registers the gameplay rules and a common
 * config file, binds each content registry to the mod event bus, and hooks data generation and a
 * deferred common-setup task before registering networking. The registry calls run inside the
 * constructor, so their entries are bound to the bus before Forge fires its registration events.
 * Work that depends on finished content, such as the cauldron interactions and the geometry counts
 * in the log, waits for common setup.
 */
package com.torvatia.lastdays;

import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.WorldDefaults;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.registry.FurnitureGeometry;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDCreativeTabs;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.registry.LDMenuTypes;
import com.torvatia.lastdays.registry.LDRecipes;
import com.torvatia.lastdays.registry.LDSoundEvents;
import com.torvatia.lastdays.registry.LDWorldgenFeatures;
import com.torvatia.lastdays.registry.StorageGeometry;
import com.torvatia.lastdays.world.structure.StructureSnapshotExporter;
import com.torvatia.lastdays.worldgen.PNWWorldgenRegistries;
import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Common-side bootstrap for the modern Last Days rewrite.
 */
@Mod(LastDaysMod.MODID)
public final class LastDaysMod {
    public static final String MODID = "lastdays";

    public static final Logger LOGGER = LogUtils.getLogger();

    public LastDaysMod(FMLJavaModLoadingContext context) {
        LastDaysRules.register();
        // A COMMON config is loaded on both the client and the dedicated server, so the values in
        // WorldDefaults.SPEC are available on either side.
        ModLoadingContext.get().registerConfig(
            ModConfig.Type.COMMON, WorldDefaults.SPEC, "lastdays-common.toml");

        IEventBus modBus = context.getModEventBus();
        LDBlocks.register(modBus);
        LDBlockEntityTypes.register(modBus);
        LDItems.register(modBus);
        LDRecipes.register(modBus);
        LDEntityTypes.register(modBus);
        LDWorldgenFeatures.register(modBus);
        PNWWorldgenRegistries.register(modBus);
        LDMenuTypes.register(modBus);
        LDSoundEvents.register(modBus);
        LDCreativeTabs.register(modBus);
        modBus.addListener(StructureSnapshotExporter::gatherData);
        // enqueueWork runs the block serially on the main thread after the parallel setup phase,
        // instead of on a setup worker thread where other mods are loading at the same time.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            RefillableWaterItem.registerCauldronInteractions();
            LOGGER.info(
                "Prepared source geometry: {} furniture profiles, {} storage profiles",
                FurnitureGeometry.profileCount(), StorageGeometry.blocks().size());
        }));
        LastDaysNetwork.register();

        LOGGER.info("Last Days modern port bootstrap loaded");
    }
}
