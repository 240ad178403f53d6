/*
 * Lays out a fenced camp around an untouched central square: a two-block ground pattern, a
 * perimeter ring, two cabins, posts, bench rows and several signs, all placed relative to the
 * origin. It never checks for clear space or support and always returns true, so placement here
 * cannot fail.
 */
package com.torvatia.lastdays.world.structure;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class EvacuationCampPiece implements StructurePiece {
    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        for (int x = -22; x <= 22; x++) {
            for (int z = -18; z <= 28; z++) {
                // The 17 by 17 square where |x| and |z| are both at most 8 keeps its own y -1
                // layer. Outside it, f_50440_ is used unless |x| is at most 4 or z is 8 to 10,
                // which gives a strip along x 0 and a band across z 8..10. For example, x 6, z 9
                // gets f_50470_, and x 12, z 0 gets f_50440_.
                if (Math.abs(x) > 8 || Math.abs(z) > 8) {
                    placer.set(x, -1, z, (Math.abs(x) > 4 && (z < 8 || z > 10) ? Blocks.f_50440_ : Blocks.f_50470_).m_49966_());
                }
                // A ring one block high at y 0 along the outer edge of the 45 by 47 area.
                if (Math.abs(x) == 22 || z == -18 || z == 28) placer.set(x, 0, z, Blocks.f_50132_.m_49966_());
            }
        }

        // Openings five wide and two high where the central square meets z -8 and z 8.
        for (int z : new int[]{-8, 8}) placer.clear(-2, 0, z, 2, 1, z);

        placer.setSign(0, 0, 5, Direction.NORTH,
                "ВЫ СПАСЛИСЬ", "Кампания завершена", "Лагерь безопасен", "Вещи сохранены");

        placer.set(-7, 0, 4, Blocks.f_50729_.m_49966_());
        placer.setSign(-7, 1, 4, Direction.NORTH,
                "ВОЗВРАТ В ЗОНУ", "ПКМ по терминалу", "Свободное выживание", "Финал сохранится");

        placer.setSign(3, 0, 9, Direction.NORTH,
                "ЛАГЕРЬ СПАСЁННЫХ", "Справа — медпункт", "Слева — жилой блок", "Журнал: итоги и выход");

        // Each cabin spans 13 by 12 relative cells, so these offsets place them at x -19..-7 and x
        // 7..19, both across z 13..24.
        cabin(placer.offset(-19, 0, 13), false);
        cabin(placer.offset(7, 0, 13), true);

        // Four posts on each side, three blocks high with one more block on top at y 3.
        for (int x : new int[]{-20, 20}) {
            for (int z : new int[]{-15, 0, 12, 26}) {
                placer.box(x, 0, z, x, 2, z, Blocks.f_50479_.m_49966_());
                placer.set(x, 3, z, Blocks.f_50681_.m_49966_());
            }
        }

        // Two bench rows five wide at x -12..-8 and x 10..14, one of stairs facing south at z -14
        // and one of plain blocks at z -11.
        for (int x : new int[]{-12, 10}) {
            placer.box(x, 0, -14, x + 4, 0, -14, Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
            placer.box(x, 0, -11, x + 4, 0, -11, Blocks.f_50399_.m_49966_());
        }

        placer.setSign(0, 0, -7, Direction.SOUTH,
                "ОБЩАЯ ЭВАКУАЦИЯ", "Спасены пассажиры", "Остальные остаются", "в своём мире");
        return true;
    }

    /**
     * hollowBox's bottom and top edges give a floor at y -1 and a layer at y 4, which the next box
     * replaces. The door gap is x 5..7 at z 0, and the sign sits at z -1 in front of it. Only the
     * block at (6, 0, 9) depends on medical.
     */
    private static void cabin(StructurePlacer c, boolean medical) {
        c.hollowBox(0, -1, 0, 12, 4, 11, Blocks.f_50741_.m_49966_(), Blocks.f_50016_.m_49966_());
        c.box(0, 4, 0, 12, 4, 11, Blocks.f_50403_.m_49966_());
        c.clear(5, 0, 0, 7, 2, 0);
        for (int z : new int[]{3, 7}) for (int x : new int[]{0, 12}) c.set(x, 2, z, Blocks.f_50185_.m_49966_());
        for (int x : new int[]{2, 9}) for (int z : new int[]{3, 7}) MilitaryInteriors.bed(c, x, 0, z);
        c.set(6, 3, 5, Blocks.f_50681_.m_49966_().m_61124_(BlockStateProperties.f_61435_, true));
        c.set(6, 0, 9, medical ? Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3) : Blocks.f_50091_.m_49966_());
        c.setSign(4, 0, -1, Direction.NORTH,
                medical ? "МЕДПУНКТ" : "ЖИЛОЙ БЛОК",
                "Безопасная зона", "Эвакуация завершена");
    }
}
