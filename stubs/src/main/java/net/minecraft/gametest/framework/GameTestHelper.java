// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * What a game test sees: a level, positions relative to the test's origin, and its result. The
 * runner calls {@link #tick()} once per game tick; each-tick and timed actions run from there and an
 * assertion failure in them (or a fail call) ends the test as failed.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> everyTick = new ArrayList<>();
    private final TreeMap<Long, List<Runnable>> timed = new TreeMap<>();
    private long tickCount;
    private boolean succeeded;
    private Throwable failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel m_177100_() { return level; }
    public ServerLevel getLevel() { return m_177100_(); }
    public BlockPos m_177449_(BlockPos relative) { return origin.m_121955_(relative); }
    public BlockPos absolutePos(BlockPos relative) { return m_177449_(relative); }

    public void m_177412_() {
        if (failure == null) succeeded = true;
    }
    public void succeed() { m_177412_(); }
    public void m_177284_(String message) { throw new GameTestAssertException(message); }

    public void m_177423_(Runnable action) { everyTick.add(action); }
    // The callers wait a number of ticks from now ("runs again next tick" for 1).
    public void m_177306_(long delay, Runnable action) { timed.computeIfAbsent(tickCount + Math.max(1L, delay), t -> new ArrayList<>()).add(action); }

    /** Creates the entity at the block (relative to the origin), centered on it, and adds it to the level. */
    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos relative) {
        E entity = type.m_20615_(level);
        if (entity == null) throw new GameTestAssertException("Failed to create entity " + type);
        BlockPos at = m_177449_(relative);
        entity.m_6034_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D);
        level.m_7967_(entity);
        return entity;
    }

    /** Entities of the type within radius of the block's center (the block relative to the origin). */
    @SuppressWarnings("unchecked")
    public <E extends Entity> List<E> m_238399_(EntityType<E> type, BlockPos relative, double radius) {
        BlockPos at = m_177449_(relative);
        double x = at.m_123341_() + 0.5D, y = at.m_123342_() + 0.5D, z = at.m_123343_() + 0.5D;
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        List<E> found = new ArrayList<>();
        for (Entity entity : level.m_6443_(Entity.class, box, e -> e.m_6095_() == type)) {
            double dx = entity.m_20185_() - x, dy = entity.m_20186_() - y, dz = entity.m_20189_() - z;
            if (dx * dx + dy * dy + dz * dz <= radius * radius) found.add((E) entity);
        }
        return found;
    }

    /** A survival player with no connection, not joined to the level, standing at the origin; it takes damage like any player. */
    public Player m_246554_() {
        Player player = new Player(level, origin, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override public boolean m_5833_() { return false; }
            @Override public boolean m_7500_() { return false; }
        };
        player.m_6034_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D);
        return player;
    }

    /** One game tick: each-tick actions, then the actions due at this tick. */
    public void tick() {
        if (isDone()) return;
        tickCount++;
        try {
            for (Runnable action : List.copyOf(everyTick)) action.run();
            List<Runnable> due = timed.remove(tickCount);
            if (due != null) for (Runnable action : due) action.run();
        } catch (RuntimeException | AssertionError e) {
            failure = e;
        }
    }
    /** Records a failure thrown by the test method itself. */
    public void fail(Throwable error) { if (!succeeded) failure = error; }
    public boolean isDone() { return succeeded || failure != null; }
    public Throwable failure() { return failure; }
}
