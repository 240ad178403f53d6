// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class MobSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private final double x, y, z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) { super(mob); this.mob = mob; this.level = level; this.x = x; this.y = y; this.z = z; }
    @Override public Mob getEntity() { return mob; }
    public ServerLevelAccessor getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private DifficultyInstance difficulty;
        private SpawnGroupData spawnData;
        private CompoundTag spawnTag;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag) {
            super(mob, level, x, y, z); this.difficulty = difficulty; this.spawnType = spawnType; this.spawnData = spawnData; this.spawnTag = spawnTag;
        }
        public DifficultyInstance getDifficulty() { return difficulty; }
        public void setDifficulty(DifficultyInstance difficulty) { this.difficulty = difficulty; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public SpawnGroupData getSpawnData() { return spawnData; }
        public CompoundTag getSpawnTag() { return spawnTag; }
        public void setSpawnCancelled(boolean cancel) { getEntity().setSpawnCancelled(cancel); }
        public boolean isSpawnCancelled() { return getEntity().isSpawnCancelled(); }
    }

    @Event.HasResult
    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;

        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) { super(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_()); this.spawnType = spawnType; }
        public MobSpawnType getSpawnType() { return spawnType; }
    }

    @Event.HasResult
    public static class SpawnPlacementCheck<T extends Entity> extends Event {
        private final EntityType<T> entityType;
        private final ServerLevelAccessor level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;
        private final RandomSource random;
        private final boolean defaultResult;

        public SpawnPlacementCheck(EntityType<T> entityType, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random, boolean defaultResult) {
            this.entityType = entityType; this.level = level; this.spawnType = spawnType; this.pos = pos; this.random = random; this.defaultResult = defaultResult;
        }
        public EntityType<T> getEntityType() { return entityType; }
        public ServerLevelAccessor getLevel() { return level; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public BlockPos getPos() { return pos; }
    }
}
