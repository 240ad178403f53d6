/*
 * Blocks automatic spawns of minecraft-namespace MONSTER types while the mod's rules are enabled
 * and VANILLA_HOSTILES is off. The shared denied check runs at three spawn stages. Placement and
 * position checks get Result.DENY, and finalize marks the spawn cancelled, so a mob that skips the
 * earlier checks is still stopped at the last. Every handler runs at LOWEST priority, after other
 * listeners on the same event.
 */
package com.torvatia.lastdays.gameplay;

import java.util.EnumSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class VanillaHostileSpawning {
    /**
     * Reasons treated as automatic. Any other reason, such as SPAWN_EGG, COMMAND or CONVERSION, is
     * never denied.
     */
    private static final EnumSet<MobSpawnType> AUTOMATIC = EnumSet.of(MobSpawnType.NATURAL,
            MobSpawnType.CHUNK_GENERATION, MobSpawnType.SPAWNER, MobSpawnType.STRUCTURE,
            MobSpawnType.JOCKEY, MobSpawnType.EVENT, MobSpawnType.REINFORCEMENT,
            MobSpawnType.TRIGGERED, MobSpawnType.PATROL);

    private VanillaHostileSpawning() {
    }

    public static boolean denied(EntityType<?> type, ServerLevelAccessor world, MobSpawnType reason) {
        // The cheap enum and category tests come first, so the registry lookup and rule reads
        // happen only for automatic monster spawns.
        if (!AUTOMATIC.contains(reason) || type.m_20674_() != MobCategory.MONSTER) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // A type with no registry key, or any namespace other than minecraft, passes, which lets
        // the mod's own infected spawn.
        return id != null && id.m_135827_().equals("minecraft")
                && LastDaysRules.enabled(world.m_6018_())
                && !LastDaysRules.rules(world.m_6018_()).m_46207_(LastDaysRules.VANILLA_HOSTILES);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (denied(event.getEntityType(), event.getLevel(), event.getSpawnType())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void position(MobSpawnEvent.PositionCheck event) {
        if (denied(event.getEntity().m_6095_(), event.getLevel(), event.getSpawnType())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (denied(event.getEntity().m_6095_(), event.getLevel(), event.getSpawnType())) {
            event.setSpawnCancelled(true);
        }
    }
}
