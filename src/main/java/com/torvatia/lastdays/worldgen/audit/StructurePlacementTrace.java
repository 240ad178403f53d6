/*
 * Records what happens while a structure placement runs on the current thread: confirmed and
 * failed block writes, refusals and errors, each tagged with the piece being placed. begin
 * installs a trace as the thread's current one and close restores the previous one, so nested
 * traces form a stack and fit try-with-resources. The static hooks piece, reject, write and error
 * act on the current trace and do nothing when none is active. snapshot turns the counters and up
 * to 16 detail rows into a tag for one chunk, with a single status chosen by precedence.
 */
package com.torvatia.lastdays.worldgen.audit;

import com.torvatia.lastdays.world.structure.StructurePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Closing must happen on the thread that called begin, and nested traces must close in reverse
 * order of begin, because close restores whatever was current at construction.
 */
public final class StructurePlacementTrace implements AutoCloseable {
    // Trace active on this thread; a nested trace restores the outer one when closed.
    private static final ThreadLocal<StructurePlacementTrace> CURRENT = new ThreadLocal<>();

    private final StructurePlacementTrace previous;
    private final List<CompoundTag> details = new ArrayList<>();
    private String piece = "root";
    /**
     * confirmedWrites counts every confirmed write; solidWrites counts those whose state fails the
     * m_60795_ check and is exported as NonAirWrites.
     */
    private int confirmedWrites;
    private int solidWrites;
    /**
     * Both unconfirmed writes and caught errors add here, so snapshot treats them the same way.
     */
    private int failedWrites;
    private int refusalCount;
    /**
     * Defaults to false, so a trace whose result is never set reports REFUSED or PARTIAL_FAILURE.
     */
    private boolean result;
    /**
     * Empty means no exception was recorded; only the simple class name is stored.
     */
    private String exception = "";

    /**
     * Construction itself makes the trace current, so begin must be paired with close.
     */
    private StructurePlacementTrace() {
        previous = CURRENT.get();
        CURRENT.set(this);
    }

    public static StructurePlacementTrace begin() {
        return new StructurePlacementTrace();
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    public void result(boolean value) {
        result = value;
    }

    public void exception(Throwable error) {
        exception = error.getClass().getSimpleName();
    }

    /**
     * Swaps the piece label around a child placement and restores it in finally, so nested
     * children label their details correctly. If the call returns false without any reject inside
     * it, a generic piece_returned_false row is added; e.g. refusalCount 2 before and still 2
     * after a false result gives one new detail and a count of 3.
     */
    public static boolean piece(StructurePiece child, StructurePlacer placer, BooleanSupplier call) {
        StructurePlacementTrace trace = CURRENT.get();
        if (trace == null) return call.getAsBoolean();
        String previousPiece = trace.piece;
        // The label joins the piece's generationId with the placer's origin point, so rows from
        // repeated pieces can be told apart.
        trace.piece = child.generationId() + "@" + placer.at(0, 0, 0).m_123344_();
        int before = trace.refusalCount;
        try {
            boolean result = call.getAsBoolean();
            if (!result && before == trace.refusalCount) reject("piece_returned_false", placer.at(0, 0, 0), "");
            return result;
        } catch (RuntimeException | Error error) {
            error("piece_exception", placer.at(0, 0, 0), error);
            throw error;
        } finally {
            trace.piece = previousPiece;
        }
    }

    /**
     * Always returns false so callers can return it directly; the count still rises when the
     * detail list is full.
     */
    public static boolean reject(String reason, BlockPos at, String state) {
        StructurePlacementTrace trace = CURRENT.get();
        if (trace != null) {
            trace.refusalCount++;
            trace.detail(reason, at, state);
        }
        return false;
    }

    public static void write(BlockPos at, BlockState state, boolean confirmed) {
        StructurePlacementTrace trace = CURRENT.get();
        if (trace == null) return;
        if (confirmed) {
            trace.confirmedWrites++;
            if (!state.m_60795_()) trace.solidWrites++;
        } else {
            trace.failedWrites++;
            trace.detail("write_not_applied", at, state.toString());
        }
    }

    /**
     * A null message becomes empty and longer messages are cut to 512 characters.
     */
    public static void error(String operation, BlockPos at, Throwable error) {
        StructurePlacementTrace trace = CURRENT.get();
        if (trace != null) {
            trace.failedWrites++;
            String message = error.getMessage() == null ? "" : error.getMessage();
            trace.detail(operation, at, error.getClass().getSimpleName() + ": " + message.substring(0, Math.min(512, message.length())));
        }
    }

    // Only the first 16 details are kept per trace.
    private void detail(String reason, BlockPos at, String value) {
        // Counters keep rising past the cap; only detail rows stop.
        if (details.size() >= 16) return;
        CompoundTag row = new CompoundTag();
        row.m_128359_("Reason", reason);
        row.m_128359_("Piece", piece);
        row.m_128385_("At", new int[]{at.m_123341_(), at.m_123342_(), at.m_123343_()});
        row.m_128359_("Detail", value);
        details.add(row);
    }

    public CompoundTag snapshot(int chunkX, int chunkZ) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("ChunkX", chunkX);
        tag.m_128405_("ChunkZ", chunkZ);
        tag.m_128405_("ConfirmedWrites", confirmedWrites);
        tag.m_128405_("NonAirWrites", solidWrites);
        tag.m_128405_("OperationErrors", failedWrites);
        tag.m_128405_("Refusals", refusalCount);
        // Precedence runs exception, then failed writes, then a false result (PARTIAL_FAILURE if
        // anything was confirmed, else REFUSED), then refusals on success, then no writes, else
        // PLACED; e.g. result true, one refusal and no failed writes gives CHILD_REFUSALS.
        String status = !exception.isEmpty() ? "EXCEPTION"
                : failedWrites > 0 ? "OPERATION_ERROR"
                : !result ? confirmedWrites > 0 ? "PARTIAL_FAILURE" : "REFUSED"
                : refusalCount > 0 ? "CHILD_REFUSALS" : confirmedWrites == 0 ? "NO_WRITES" : "PLACED";
        tag.m_128359_("Status", status);
        tag.m_128359_("Exception", exception);
        ListTag list = new ListTag();
        details.forEach(list::add);
        tag.m_128365_("Details", list);
        return tag;
    }

    @Override
    public void close() {
        // The outermost trace removes the thread-local entry instead of setting null, so the
        // thread keeps no trace after placement.
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
