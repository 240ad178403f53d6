/*
 * Game tests that need live entities call these methods to keep the chunks around a position
 * loaded and entity-ticking, and to run their body once every chunk is ready. Chunks are shared
 * through a reference-counted lease map for each level: the first user forces a chunk and adds a
 * FIXTURE region ticket, and later users only raise the count. release undoes the forcing when the
 * count drops to zero. await polls once per tick until every chunk is ready or the timeout passes.
 * runRegion releases as soon as its body returns, while withRegion hands the body a close action
 * and keeps the region until that action runs.
 */
package com.torvatia.lastdays.gameplay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class GameTestEntityChunks {
    private GameTestEntityChunks() {}

    /**
     * Share count for one chunk; previouslyForced records whether the chunk was already forced
     * before the first lease, so that release leaves such chunks forced.
     */
    private static final class Lease {
        int users;
        boolean previouslyForced;
    }

    /**
     * Leases for each level, keyed by the chunk's packed long position; weak keys let a level that
     * is no longer referenced drop its map.
     */
    private static final WeakHashMap<ServerLevel, HashMap<Long, Lease>> LEASES =
            new WeakHashMap<>();

    /**
     * Region ticket type ordered by packed chunk position.
     */
    private static final TicketType<ChunkPos> FIXTURE =
            TicketType.m_9462_("lastdays_fixture",
                    Comparator.comparingLong(ChunkPos::m_45588_));

    /** Runs the body once the chunk holding the position ticks its entities. */
    public static void run(GameTestHelper helper, BlockPos absolute, Runnable body) {
        runRegion(helper, absolute, 0, body);
    }

    /**
     * Uses a load timeout of 120 ticks.
     */
    public static void runRegion(GameTestHelper helper, BlockPos absolute, int radius,
                                 Runnable body) {
        runRegion(helper, absolute, radius, 120, body);
    }

    public static void runRegion(GameTestHelper helper, BlockPos absolute, int radius,
                                 int loadTimeoutTicks, Runnable body) {
        ServerLevel level = helper.m_177100_();
        HashMap<Long, Lease> levelLeases = LEASES.computeIfAbsent(level, ignored -> new HashMap<>());
        List<Ticket> tickets = new ArrayList<>();
        // The chunk range comes from the block span x ± radius using >> 4, which floors negative
        // values too. Example: x = 10 with radius 20 gives (−10) >> 4 = −1 up to 30 >> 4 = 1,
        // three chunk columns, while radius 0 gives only the chunk holding the position.
        for (int cx = (absolute.m_123341_() - radius) >> 4;
             cx <= (absolute.m_123341_() + radius) >> 4; cx++) {
            for (int cz = (absolute.m_123343_() - radius) >> 4;
                 cz <= (absolute.m_123343_() + radius) >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // Only the first lease of a chunk forces it, adds the level-2 FIXTURE ticket and
                // calls m_6325_; while that lease exists, these steps are not repeated.
                Lease lease = levelLeases.computeIfAbsent(chunk.m_45588_(), key -> {
                    Lease fresh = new Lease();
                    fresh.previouslyForced = level.m_8902_().contains(key);
                    level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
                    level.m_7726_().addRegionTicket(FIXTURE, chunk, 2, chunk, true);
                    level.m_6325_(chunk.f_45578_, chunk.f_45579_);
                    return fresh;
                });
                // Each chunk counts once per call; its readiness probe sits at the chunk centre,
                // cx × 16 + 8, at the given Y.
                lease.users++;
                tickets.add(new Ticket(chunk, lease, new BlockPos(cx * 16 + 8,
                        absolute.m_123342_(), cz * 16 + 8)));
            }
        }
        // The body runs inside try/finally, so the leases are released even when it throws.
        await(helper, () -> {
            try {
                body.run();
            } finally {
                release(level, tickets);
            }
        }, tickets, 0, loadTimeoutTicks);
    }

    /**
     * Holds a reference-counted region until the callback explicitly closes it. Close
     * is idempotent and also invoked on callback failure.
     */
    public static void withRegion(GameTestHelper helper, BlockPos absolute, int radius,
                                  Consumer<Runnable> body) {
        withRegion(helper, absolute, radius, 120, body);
    }

    public static void withRegion(GameTestHelper helper, BlockPos absolute, int radius,
                                  int loadTimeoutTicks, Consumer<Runnable> body) {
        ServerLevel level = helper.m_177100_();
        HashMap<Long, Lease> levelLeases = LEASES.computeIfAbsent(level, ignored -> new HashMap<>());
        List<Ticket> tickets = new ArrayList<>();
        for (int cx = (absolute.m_123341_() - radius) >> 4;
             cx <= (absolute.m_123341_() + radius) >> 4; cx++) {
            for (int cz = (absolute.m_123343_() - radius) >> 4;
                 cz <= (absolute.m_123343_() + radius) >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                Lease lease = levelLeases.computeIfAbsent(chunk.m_45588_(), key -> {
                    Lease fresh = new Lease();
                    fresh.previouslyForced = level.m_8902_().contains(key);
                    level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
                    level.m_7726_().addRegionTicket(FIXTURE, chunk, 2, chunk, true);
                    level.m_6325_(chunk.f_45578_, chunk.f_45579_);
                    return fresh;
                });
                lease.users++;
                tickets.add(new Ticket(chunk, lease, new BlockPos(cx * 16 + 8,
                        absolute.m_123342_(), cz * 16 + 8)));
            }
        }
        // The flag lets close release at most once, so a second call, or a call after a failure,
        // cannot lower other users' counts.
        AtomicBoolean closed = new AtomicBoolean();
        Runnable close = () -> {
            if (closed.compareAndSet(false, true)) release(level, tickets);
        };
        await(helper, () -> {
            try {
                body.accept(close);
            } catch (RuntimeException failure) {
                close.run();
                throw failure;
            }
        }, tickets, 0, loadTimeoutTicks);
    }

    private static void release(ServerLevel level, List<Ticket> tickets) {
        for (Ticket ticket : tickets) {
            // The last user removes the lease and drops the FIXTURE ticket, and unforces the chunk
            // unless it was forced before the lease began.
            if (--ticket.lease.users == 0) {
                LEASES.get(level).remove(ticket.chunk.m_45588_());
                level.m_7726_().removeRegionTicket(FIXTURE, ticket.chunk, 2,
                        ticket.chunk, true);
                if (!ticket.lease.previouslyForced) {
                    level.m_8602_(ticket.chunk.f_45578_, ticket.chunk.f_45579_, false);
                }
            }
        }
    }

    private static void await(GameTestHelper helper, Runnable body,
                              List<Ticket> tickets, int elapsed, int loadTimeoutTicks) {
        ServerLevel level = helper.m_177100_();
        // Run a bounded number of pending chunk tasks before checking readiness.
        for (int attempts = 0; attempts < 32 && level.m_7726_().m_8466_(); attempts++) {}
        // Every ticket needs an entity-ticking centre and loaded entities.
        boolean ready = tickets.stream().allMatch(t -> level.m_143340_(t.point)
                && level.m_143319_(t.chunk.m_45588_()));
        // When ready, the body runs on this same tick and is responsible for the release.
        if (ready) {
            body.run();
            return;
        }
        // On timeout the leases are released and the test fails with details for each unready
        // ticket; the body never runs.
        if (elapsed >= loadTimeoutTicks) {
            release(level, tickets);
            helper.m_177284_("Fixture entity region never became active: " + tickets.stream()
                    .filter(t -> !level.m_143340_(t.point) || !level.m_143319_(t.chunk.m_45588_()))
                    .map(t -> t.chunk + " ticking=" + level.m_143340_(t.point)
                            + " entities=" + level.m_143319_(t.chunk.m_45588_())
                            + " entityRange=" + level.m_7726_().f_8325_.m_143145_()
                                    .m_183913_(t.chunk.m_45588_())
                            + " visibility=" + level.m_201918_(t.point)
                            + " status=" + level.m_7726_().m_8448_(t.chunk)).toList());
            return;
        }
        // Not ready yet, so it retries next tick with elapsed raised by one, which makes the
        // timeout a count of ticks.
        helper.m_177306_(1L, () -> await(helper, body, tickets, elapsed + 1, loadTimeoutTicks));
    }

    /**
     * One leased chunk, its shared lease and the position checked for readiness.
     */
    private record Ticket(ChunkPos chunk, Lease lease, BlockPos point) {}
}
