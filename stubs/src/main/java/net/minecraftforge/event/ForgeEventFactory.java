// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

public final class ForgeEventFactory {
    private ForgeEventFactory() { }

    public static <T extends Entity> boolean checkSpawnPlacements(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random, boolean defaultResult) {
        MobSpawnEvent.SpawnPlacementCheck<T> event = new MobSpawnEvent.SpawnPlacementCheck<>(type, level, reason, pos, random, defaultResult);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() == Event.Result.DEFAULT ? defaultResult : event.getResult() == Event.Result.ALLOW;
    }
    /** Fires FinalizeSpawn and, unless a handler cancels it, lets the mob finish its spawn setup. */
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType type, SpawnGroupData data, CompoundTag tag) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), difficulty, type, data, tag);
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        if (!cancelled) mob.m_6518_(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData(), event.getSpawnTag());
        return cancelled ? null : event.getSpawnData();
    }
    /** -1 when a handler cancelled the pickup, 1 when one allowed it outright, 0 otherwise. */
    public static int onItemPickup(ItemEntity item, Player player) {
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, item);
        if (MinecraftForge.EVENT_BUS.post(event)) return -1;
        return event.getResult() == Event.Result.ALLOW ? 1 : 0;
    }
    public static void firePlayerItemPickupEvent(Player player, ItemEntity item, ItemStack copy) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, item, copy));
    }
    /**
     * Reads only the mobGriefing game rule and ignores the entity; Forge first posts an
     * EntityMobGriefingEvent whose ALLOW or DENY result overrides that rule.
     */
    public static boolean getMobGriefingEvent(Level level, Entity entity) { return level.m_46469_().m_46207_(GameRules.f_46132_); }
    /** True when taming is vetoed; no tame event type exists here, so nothing vetoes it. */
    public static boolean onAnimalTame(Animal animal, Player tamer) { return false; }
}
