/*
 * Tracks burn time for bonfire blocks and sizes render bounds for model blocks from their own
 * shape. addFuel raises a capped tick budget. startBurning stores the current clock. Each tickFuel
 * call subtracts the clock time that has passed since the last stored value, then stores the new
 * clock. When fuel hits zero, or m_46758_ holds at the block, LIT is cleared and tracking stops.
 * Both values are saved and reloaded with clamping.
 */
package com.torvatia.lastdays.block.entity;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.LegacyModelBlock;
import com.torvatia.lastdays.gameplay.CampfireFuel;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LegacyModelBlockEntity extends BlockEntity {

    /**
     * Uses the block's own shape, placed at this position, when the block has source geometry and
     * the shape is not empty; otherwise the default box is used.
     */
    @Override
    public AABB getRenderBoundingBox() {
        BlockState state = m_58900_();
        if (state.m_60734_() instanceof LegacyModelBlock block
                && block.hasSourceGeometry()) {
            VoxelShape shape = state.m_60808_(m_58904_(), m_58899_());
            if (!shape.m_83281_()) return shape.m_83215_().m_82338_(m_58899_());
        }
        return super.getRenderBoundingBox();
    }

    /**
     * Remaining burn time, kept between 0 and 72,000 ticks.
     */
    private int fuelTicks;
    /**
     * -1 means no burn is being timed, so the next tickFuel starts counting rather than
     * subtracting.
     */
    private long lastBurnTick = -1L;

    public int fuelTicks() { return fuelTicks; }

    public boolean addFuel(int ticks) {
        // Rejects rather than clamps: 71,000 stored plus 2,000 returns false and adds nothing.
        if (ticks <= 0 || fuelTicks + ticks > 72_000) return false;
        fuelTicks += ticks;
        m_6596_();
        return true;
    }

    public void startBurning(long clock) {
        lastBurnTick = clock;
        m_6596_();
    }

    public void tickFuel(ServerLevel level) {
        BlockState state = m_58900_();
        if (!(state.m_60734_() instanceof LegacyBonfireBlock)) return;
        boolean active = LastDaysRules.enabled(level)
                && LastDaysRules.rules(level).m_46207_(LastDaysRules.CAMPFIRE_FUEL);
        // A disabled rule or an unlit fire resets timing, so time spent unlit is never charged
        // after relighting.
        if (!active || !state.m_61143_(LegacyBonfireBlock.LIT)) {
            if (lastBurnTick != -1L) {
                lastBurnTick = -1L;
                m_6596_();
            }
            return;
        }
        long clock = CampfireFuel.clock(level);
        // Ignores a clock that moved backwards. With a stored value of 1,000, a clock of 1,200 and
        // 150 fuel, it subtracts min(150, 200) = 150, the fuel reaches 0 and the fire goes out.
        if (lastBurnTick >= 0L && clock >= lastBurnTick) {
            fuelTicks -= (int) Math.min(fuelTicks, clock - lastBurnTick);
        }
        lastBurnTick = clock;
        if (fuelTicks <= 0 || level.m_46758_(f_58858_)) {
            level.m_7731_(f_58858_, state.m_61124_(LegacyBonfireBlock.LIT, false), 3);
            lastBurnTick = -1L;
        }
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("FuelTicks", fuelTicks);
        tag.m_128356_("LastBurnTick", lastBurnTick);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        boolean legacyLit = m_58900_().m_61138_(LegacyBonfireBlock.LIT)
                && m_58900_().m_61143_(LegacyBonfireBlock.LIT);
        // A missing value gives 3,000 if the saved state is lit and 0 otherwise; a stored 90,000
        // is clamped to 72,000.
        fuelTicks = tag.m_128441_("FuelTicks")
                ? Math.max(0, Math.min(72_000, tag.m_128451_("FuelTicks"))) : legacyLit ? 3_000 : 0;
        lastBurnTick = tag.m_128441_("LastBurnTick") ? tag.m_128454_("LastBurnTick") : -1L;
    }

    public LegacyModelBlockEntity(BlockPos pos, BlockState state) {
        super(LDBlockEntityTypes.LEGACY_MODEL.get(), pos, state);
    }
}
