// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final ServerLevelData serverData;
    private final long seed;
    private final LongSet forced = new LongOpenHashSet();
    private BlockPos spawnPos = BlockPos.f_121853_;
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator, long seed, ServerLevelData data) {
        super(data, dimension, type, false);
        this.server = server;
        this.serverData = data;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
        // The overworld test looks only at the path, and the nether and the end get
        // dimensions/namespace/path/data here, where vanilla keeps their data under DIM-1 and
        // DIM1.
        String folder = dimension.m_135782_().m_135815_().equals("overworld") ? "data" : "dimensions/" + dimension.m_135782_().m_135827_() + "/" + dimension.m_135782_().m_135815_() + "/data";
        this.dataStorage = new DimensionDataStorage(new File(server.m_129843_(LevelResource.f_78182_).toFile(), folder));
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerChunkCache m_7726_() { return chunkSource; }
    public ServerChunkCache getChunkSource() { return m_7726_(); }
    @Override public ServerLevelData m_6106_() { return serverData; }
    @Override public ServerLevel m_6018_() { return this; }
    @Override public long m_7328_() { return seed; }
    @Override public RecipeManager m_7465_() { return server.m_129894_(); }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public DimensionDataStorage getDataStorage() { return m_8895_(); }
    @Override public int m_5736_() { return chunkSource.m_8481_() == null ? 63 : chunkSource.m_8481_().m_6337_(); }

    public void m_8793_(BooleanSupplier haveTime) {
        sleepThroughNight();
        tickWorld();
    }

    // Once enough of this level's players (not spectators; playersSleepingPercentage of them, at least one) have slept 100 ticks,
    // time moves on to the next morning (the clock here always runs, as with doDaylightCycle on), the sleepers wake
    // (with Forge's wake-up event) and rain stops if doWeatherCycle is on.
    private void sleepThroughNight() {
        List<ServerPlayer> active = m_6907_().stream().filter(p -> !p.m_5833_()).toList();
        int needed = Math.max(1, (int) Math.ceil(active.size() * m_46469_().m_46215_(GameRules.f_151486_) / 100.0));
        if (active.isEmpty() || active.stream().filter(ServerPlayer::isSleepingLongEnough).count() < needed) return;
        long morning = m_46468_() + 24000L;
        m_8615_(morning - morning % 24000L);
        for (ServerPlayer player : active) if (player.m_5803_()) player.m_6145_(false, false);
        if (m_46469_().m_46207_(GameRules.f_46150_) && serverData.m_6533_()) m_8606_(0, 0, false, false);
    }

    // ---- entities
    public Iterable<Entity> m_8583_() { return allEntities(); }
    public Entity m_8791_(UUID id) { return byUuid(id); }
    public void m_8834_(ServerPlayer player) { m_7967_(player); }
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) { player.m_142687_(reason); removeEntityNow(player); }
    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> m_6907_() { return (List<ServerPlayer>) super.m_6907_(); }

    // Particles go to no screen here; the count is how many players would have seen them.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer p : m_6907_()) if (p.m_20275_(x, y, z) < 32 * 32) seen++;
        return seen;
    }

    // ---- chunks kept loaded
    public LongSet m_8902_() { return forced; }
    public boolean m_8602_(int x, int z, boolean force) {
        long key = ChunkPos.m_45589_(x, z);
        boolean changed = force ? forced.add(key) : forced.remove(key);
        // Forced chunks live only in this set: nothing is saved and no ticket is added, where
        // vanilla keeps them in the level's saved data and gives each one a forced ticket.
        if (force) m_6325_(x, z);
        return changed;
    }
    public boolean m_143340_(BlockPos pos) { return m_46805_(pos); }
    public boolean m_201918_(BlockPos pos) { return m_46805_(pos); }

    // ---- spawn, time and weather
    public BlockPos m_220360_() { return spawnPos; }
    public float m_220361_() { return spawnAngle; }
    /**
     * Spawn point and angle are kept on this object only, not written to the level data or sent to
     * players as vanilla does.
     */
    public void m_8733_(BlockPos pos, float angle) { spawnPos = pos.m_7949_(); spawnAngle = angle; }
    public void m_8615_(long dayTime) { serverData.m_6247_(dayTime); }
    public void setDayTime(long dayTime) { m_8615_(dayTime); }
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverData.m_6393_(clearTime);
        serverData.m_6399_(weatherTime);
        serverData.m_6398_(weatherTime);
        serverData.m_5557_(raining);
        serverData.m_5565_(thundering);
        m_46734_(raining ? 1 : 0);
        m_46707_(thundering ? 1 : 0);
    }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
