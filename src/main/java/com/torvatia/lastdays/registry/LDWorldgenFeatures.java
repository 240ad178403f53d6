/*
 * Declares the mod's world-generation features in a Forge DeferredRegister under the "lastdays"
 * namespace. Each feature gets one RegistryObject and is built by its no-argument constructor.
 * Entries are only queued here. Forge creates them when it fires the feature registry event on the
 * mod event bus, and that happens only after register has attached FEATURES to that bus. Calling
 * get on any of these RegistryObjects before then fails, so other code must resolve them only
 * after registration.
 */
package com.torvatia.lastdays.registry;

import com.torvatia.lastdays.world.feature.AbandonedCacheFeature;
import com.torvatia.lastdays.world.feature.AbandonedHouseFeature;
import com.torvatia.lastdays.world.feature.AbandonedShopFeature;
import com.torvatia.lastdays.world.feature.AirfieldFeature;
import com.torvatia.lastdays.world.feature.CityFeature;
import com.torvatia.lastdays.world.feature.MetroEntranceFeature;
import com.torvatia.lastdays.world.feature.MilitaryOutpostFeature;
import com.torvatia.lastdays.world.feature.PoliceOutpostFeature;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LDWorldgenFeatures {
    /**
     * Registry names are combined with this namespace, so "city" below becomes lastdays:city, and
     * each name must be unique within FEATURES.
     */
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(ForgeRegistries.FEATURES, "lastdays");

    public static final RegistryObject<AbandonedCacheFeature> ABANDONED_CACHE =
            FEATURES.register("abandoned_cache", AbandonedCacheFeature::new);
    public static final RegistryObject<AbandonedHouseFeature> ABANDONED_HOUSE =
            FEATURES.register("abandoned_house", AbandonedHouseFeature::new);
    public static final RegistryObject<AbandonedShopFeature> ABANDONED_SHOP =
            FEATURES.register("abandoned_shop", AbandonedShopFeature::new);
    public static final RegistryObject<CityFeature> CITY =
            FEATURES.register("city", CityFeature::new);
    public static final RegistryObject<AirfieldFeature> AIRFIELD =
            FEATURES.register("airfield", AirfieldFeature::new);
    public static final RegistryObject<PoliceOutpostFeature> POLICE_OUTPOST =
            FEATURES.register("police_outpost", PoliceOutpostFeature::new);
    public static final RegistryObject<MetroEntranceFeature> METRO_ENTRANCE =
            FEATURES.register("metro_entrance", MetroEntranceFeature::new);
    public static final RegistryObject<MilitaryOutpostFeature> MILITARY_OUTPOST =
            FEATURES.register("military_outpost", MilitaryOutpostFeature::new);

    private LDWorldgenFeatures() {
    }

    /**
     * Must be called once with the mod event bus during mod construction; without it none of the
     * features above are ever registered.
     */
    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }
}
