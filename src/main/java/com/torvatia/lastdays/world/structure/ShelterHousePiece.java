/*
 * Places a small single-room abandoned house whose materials come from a randomly chosen palette,
 * with a front door, windows, a sign outside and a loot chest inside. Placement is refused when
 * the target volume is not clear. When the chest and sign block entities are reachable, the chest
 * is tagged with a ShelterPlot and the sign gets its notice text.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.gameplay.ShelterPlot;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public final class ShelterHousePiece implements StructurePiece {
    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        // The house spans x 0..6 and z 0..5 with the foundation at y -1 and the roof at y 4; if
        // the volume is not clear, nothing is placed and false is returned.
        if (!placer.hasClearVolume(7, 6, 6)) return false;
        StructurePalette palette = StructurePalette.abandonedHouse(random);
        placer.box(0, -1, 0, 6, -1, 5, palette.foundation());
        placer.box(0, 0, 0, 6, 0, 5, palette.floor());
        placer.hollowBox(0, 1, 0, 6, 3, 5, palette.wall(), Blocks.f_50016_.m_49966_());
        // Clears the interior left by the hollow box, so only the one-block walls from y 1 to 3
        // remain.
        placer.clear(1, 1, 1, 5, 3, 4);
        placer.box(0, 4, 0, 6, 4, 5, palette.roof());
        // Door opening two high at x 3 in the front wall (z 0); the windows follow at y 2.
        placer.clear(3, 1, 0, 3, 2, 0);
        for (int x : new int[]{2, 4}) placer.set(x, 2, 0, Blocks.f_50058_.m_49966_());
        placer.set(0, 2, 2, Blocks.f_50058_.m_49966_());
        placer.set(6, 2, 3, Blocks.f_50058_.m_49966_());
        // The sign stands outside the front wall at z -1, one block east of the corner.
        placer.set(1, 0, -1, Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, 8));
        placer.setLoot(1, 1, 4, StructureBlocks.modBlock("block_wooden_chest"), "lastdays:storage/shelter_site");
        WorldGenLevel world = placer.world();
        if (world != null && placer.acceptsWrite(1, 1, 4) && world.m_46805_(placer.at(1, 1, 4))
                && world.m_7702_(placer.at(1, 1, 4)) instanceof StorageBlockEntity storage) {
            // Compares world x of local x 1 and local x 0 to find how local x maps to world x. For
            // example, 101 and 100 give 1, a mirrored mapping gives -1, and a mapping of local x
            // onto world z gives 0.
            int sign = Integer.signum(placer.at(1, 0, 0).m_123341_() - placer.at(0, 0, 0).m_123341_());
            storage.markShelterPlot(new ShelterPlot(placer.at(0, 0, 0), sign));
        }
        // Same guard as the chest: the notice is written only if there is a world, the position is
        // writable and loaded, and a SignBlockEntity exists there.
        if (world != null && placer.acceptsWrite(1, 0, -1) && world.m_46805_(placer.at(1, 0, -1))
                && world.m_7702_(placer.at(1, 0, -1)) instanceof SignBlockEntity sign) initializeNotice(sign);
        return true;
    }

    /**
     * Public so sign text can be set elsewhere. The three lines read "Abandoned house", "Can be
     * furnished" and "Right-click the crate".
     */
    public static void initializeNotice(SignBlockEntity sign) {
        StructureNotice.initialize(sign, "Заброшенный дом", "Можно обустроить", "ПКМ по ящику");
    }
}
