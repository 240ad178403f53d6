/*
 * Builds a roadside fuel station in the placer's local frame. It first checks for a clear volume
 * one block taller than HEIGHT over the WIDTH×DEPTH footprint. It then lays a paved forecourt at y
 * = -1 and raises a canopy on four posts over two pumps. Last it builds a shop at x 17–26 holding
 * loot containers, a vehicle bay marker, a limited fuel store and a notice sign. Every block goes
 * through the one placer it is given, and nothing is written when the volume check fails.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/**
 * Заправка: две колонки под навесом и магазин с ограниченным запасом топлива.
 */
public final class GasStationPiece implements StructurePiece {
    public static final int WIDTH = 28;
    private static final int HEIGHT = 8;
    public static final int DEPTH = 22;

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // Checking before any write means a blocked site is rejected with the terrain left
        // untouched.
        if (!placer.hasClearVolume(WIDTH, HEIGHT + 1, DEPTH)) return false;
        placeForecourt(placer);
        placePumpsAndCanopy(placer);
        placeInterior(placer, random);
        return true;
    }

    private static void placeForecourt(StructurePlacer placer) {
        // The base layer covers the whole footprint, and the edge loops then overwrite it. The z
        // loop runs last, so the four corners end as border: (0,-1,0) first gets the second
        // asphalt from the x loop, then the border from the z loop.
        placer.box(0, -1, 0, WIDTH - 1, -1, DEPTH - 1, StructureBlocks.modBlock("block_asphalt0"));
        for (int x = 0; x < WIDTH; x++) {
            placer.set(x, -1, 0, StructureBlocks.modBlock("block_asphalt4"));
            placer.set(x, -1, DEPTH - 1, StructureBlocks.modBlock("block_asphalt4"));
        }
        for (int z = 0; z < DEPTH; z++) {
            placer.set(0, -1, z, StructureBlocks.modBlock("block_border"));
            placer.set(WIDTH - 1, -1, z, StructureBlocks.modBlock("block_border"));
        }
    }

    private static void placePumpsAndCanopy(StructurePlacer placer) {
        // The roof covers x 3–15 and z 3–10 at y 5, and the layer at y 6 is inset by one block on
        // every side. The posts at x 4/14 and z 4/9 fill y 0–4, so they stop just under the roof.
        placer.box(3, 5, 3, 15, 5, 10, Blocks.f_50222_.m_49966_());
        placer.box(4, 6, 4, 14, 6, 9, Blocks.f_50076_.m_49966_());
        for (int x : new int[] {4, 14}) for (int z : new int[] {4, 9}) {
            placer.box(x, 0, z, x, 4, z, Blocks.f_50183_.m_49966_());
        }
        // Each pump is a 2×2×2 base on x..x+1 and z 5–6, with two blocks set diagonally at y 2.
        // With x = 6 and x = 12, the pumps stand at x 6–7 and 12–13.
        for (int x : new int[] {6, 12}) {
            placer.box(x, 0, 5, x + 1, 1, 6, Blocks.f_50076_.m_49966_());
            placer.set(x, 2, 5, Blocks.f_50183_.m_49966_());
            placer.set(x + 1, 2, 6, Blocks.f_50183_.m_49966_());
        }
    }

    private static void placeInterior(StructurePlacer placer, RandomSource random) {
        // The shop floor is at y 0, the walls span y 1–4 and the slab roof sits at y 5. The clear
        // step empties y 1–3 inside the walls.
        placer.box(17, 0, 3, 26, 0, 15, Blocks.f_50470_.m_49966_());
        placer.hollowBox(17, 1, 3, 26, 4, 15, Blocks.f_50222_.m_49966_(), Blocks.f_50016_.m_49966_());
        placer.clear(18, 1, 4, 25, 3, 14);
        placer.box(17, 5, 3, 26, 5, 15, Blocks.f_50079_.m_49966_());
        // Cuts a doorway two wide and two high (x 21–22) into the front wall at z = 3. Three-wide
        // panels flank it at y 2–3.
        placer.clear(21, 1, 3, 22, 2, 3);
        placer.box(18, 2, 3, 20, 3, 3, Blocks.f_50058_.m_49966_());
        placer.box(23, 2, 3, 25, 3, 3, Blocks.f_50058_.m_49966_());
        // A single row at z = 8 runs from x 19 to 24 across the shop.
        placer.box(19, 1, 8, 24, 1, 8, Blocks.f_50705_.m_49966_());

        placer.set(19, 1, 11, StructureBlocks.placement("food_market_crate"));
        placer.set(21, 1, 11, StructureBlocks.modBlock("block_fridge"));

        // The rack and the vehicle bay marker share the position (23, 1, 11).
        placer.setLoot(23, 1, 11, StructureBlocks.modBlock("block_rack"), "lastdays:storage/vehicle_parts");
        placer.markVehicleBay(23, 1, 11, 8, 0, 15, 0.0F);

        // The fuel crate is marked only when there is a world, the placer accepts the write, the
        // world check on that position passes and the block entity there is a StorageBlockEntity.
        // In every other case the crate keeps its loot table but is never marked, and 10000 is the
        // amount passed to markFuelStation.
        placer.setLoot(24, 1, 11, StructureBlocks.placement("utility_crate"), "lastdays:storage/fuel_station");
        if (placer.world() != null && placer.acceptsWrite(24, 1, 11) && placer.world().m_46805_(placer.at(24, 1, 11)) && placer.world().m_7702_(placer.at(24, 1, 11)) instanceof StorageBlockEntity storage) {
            storage.markFuelStation(10000);
        }

        // The sign rotation 8 lies halfway through the 16 rotation steps, a half turn from 0. Its
        // text is written under the same guards as the fuel crate.
        placer.set(25, 1, 10, Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, 8));
        if (placer.world() != null && placer.acceptsWrite(25, 1, 10) && placer.world().m_46805_(placer.at(25, 1, 10)) && placer.world().m_7702_(placer.at(25, 1, 10)) instanceof SignBlockEntity sign) {
            StructureNotice.initialize(sign, "Запас топлива", "Канистрой ПКМ", "по ящику", "Запас конечен");
        }
        placer.set(24, 1, 5, StructureBlocks.modBlock("block_trash_bin"));
    }
}
