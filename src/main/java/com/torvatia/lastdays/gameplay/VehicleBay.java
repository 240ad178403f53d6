/*
 * Parking position and yaw tied to a source block. Both are normalised on construction and stored
 * as a packed long plus a float. load returns null for records that are malformed or too far from
 * the source.
 */
package com.torvatia.lastdays.gameplay;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/** Место парковки машины рядом с исходным блоком. */
public record VehicleBay(BlockPos parking, float yaw) {
    /**
     * The compact constructor applies m_7949_ to the position and Mth.m_14177_ to the yaw, for new
     * and loaded values alike.
     */
    public VehicleBay { parking = parking.m_7949_(); yaw = Mth.m_14177_(yaw); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Parking", parking.m_121878_());
        tag.m_128350_("Yaw", yaw);
        return tag;
    }

    public static VehicleBay load(CompoundTag tag, BlockPos source) {
        // 4 = long tag
        if (!tag.m_128425_("Parking", 4) || !Float.isFinite(tag.m_128457_("Yaw"))) return null;
        BlockPos pos = BlockPos.m_122022_(tag.m_128454_("Parking"));
        // The m_123341_ and m_123343_ differences may be at most 32, and the m_123342_ difference
        // at most 8. A difference of 33 on the first returns null.
        return Math.abs(pos.m_123341_() - source.m_123341_()) <= 32
                && Math.abs(pos.m_123343_() - source.m_123343_()) <= 32
                && Math.abs(pos.m_123342_() - source.m_123342_()) <= 8
                ? new VehicleBay(pos, tag.m_128457_("Yaw")) : null;
    }
}
