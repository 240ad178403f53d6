/*
 * Immutable record of one settlement candidate: its position, slot chunk and ordering priority.
 */
package com.torvatia.lastdays.worldgen.settlements;

public record PNWSettlementInfo(
        String settlementType,
        String templateId,
        int x,
        int y,
        int z,
        int roadDistance,
        int slotChunkX,
        int slotChunkZ,
        long priority
) {
    /**
     * Derives the slot chunk by x >> 4 and z >> 4 (x = -1 gives -1) and sets priority 0.
     */
    public PNWSettlementInfo(String settlementType, String templateId, int x, int y, int z, int roadDistance) {
        this(settlementType, templateId, x, y, z, roadDistance, x >> 4, z >> 4, 0L);
    }
}
