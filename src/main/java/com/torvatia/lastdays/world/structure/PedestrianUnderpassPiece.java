/*
 * Builds a fixed underground pedestrian network from hard-coded relative coordinates. It places
 * stair entrances with paved surface approaches, six-wide halls at floor y -6, a basin room over
 * the junction hall, and a 14-step descent to a lower hall at y -20. Halls are built shell-first
 * and then carved, so one hall's wall never refills another hall's crossing. surfaceReservations
 * and describe report the same layout without placing blocks, and the public helpers reuse its
 * width rules.
 */
package com.torvatia.lastdays.world.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Городской пешеходный подземелок: улица, перекрёсток и освещённая лестница к метро. */
public final class PedestrianUnderpassPiece implements StructurePiece
{
    /**
     * The carved walk spans LOW..HIGH, -2..3 inclusive, which is these six blocks; shells add one
     * wall block on each side, -3..4.
     */
    public static final int WALK_WIDTH = 6;
    private static final int LOW = -2;
    private static final int HIGH = 3;

    private static final BlockState WALL = Blocks.f_50222_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private record Entry(int x, int z, int dx, int dz, int curbX, int curbZ) {}
    private record Hall(int x1, int z1, int x2, int z2, int floor) {}

    private static final List<Entry> STREET = List.of(
        new Entry(-108, -40, 1, 0, -99, -40),
        new Entry(-76, -40, -1, 0, -85, -40)
    );
    private static final List<Entry> CROSS = List.of(
        new Entry(-36, 18, 0, 1, -36, 27),
        new Entry(-4, 18, 0, 1, -4, 27),
        new Entry(-36, 50, 0, -1, -36, 41),
        new Entry(-4, 50, 0, -1, -4, 41)
    );

    @Override
    public boolean place(StructurePlacer placer, RandomSource random)
    {
        List<Hall> halls = List.of(
            new Hall(-102, -40, -82, -40, -6),
            new Hall(-36, 24, -36, 44, -6),
            new Hall(-4, 24, -4, 44, -6),
            new Hall(-36, 34, 12, 34, -6),
            new Hall(12, 5, 12, 34, -6),
            new Hall(12, -10, 12, -28, -20),
            new Hall(12, -28, 20, -28, -20)
        );
        // Every shell goes down before any carve, so crossings stay open, such as where the z=34
        // hall meets the x=-36 and x=-4 halls.
        halls.forEach(h -> shell(placer, h));
        halls.forEach(h -> carve(placer, h));
        // The basin's wall box overwrites the z=34 hall where they overlap; the second carve
        // restores that hall's floor, air and ceiling.
        placer.box(-25, -7, 29, -15, -1, 39, WALL);
        placer.box(-24, -6, 30, -16, -6, 38, Blocks.f_50281_.m_49966_());
        placer.box(-24, -5, 30, -16, -2, 38, AIR);
        // Re-carve the halls after the basin has been built over them
        halls.forEach(h -> carve(placer, h));
        // These are extra ceiling blocks on the hall's centre line z=34, because carve's own grid
        // for that hall (z 32..37) only lands on z=32.
        for (int x : new int[]{-23, -17}) {
            placer.set(x, -1, 34, Blocks.f_50386_.m_49966_());
        }
        // Six steps run from y 0 down to y -5, one block above the hall floor. For the first
        // street entry they end at x=-103, beside the hall that starts at x=-102.
        for (Entry e : allEntries()) {
            entrance(placer, e);
            stairs(placer, e.x(), e.z(), e.dx(), e.dz(), 0, -1, 6);
            for (int i = 0; i < 6; i++) {
                int x = e.x() + e.dx()*i;
                int z = e.z() + e.dz()*i;
                // Clears the stair shell, which reaches y+5, across its full eight-block width
                // above ground. It then opens headroom down to one block above step i, which sits
                // at y -i.
                int ax = e.dx() == 0 ? -3 : 0, bx = e.dx() == 0 ? 4 : 0;
                int az = e.dz() == 0 ? -3 : 0, bz = e.dz() == 0 ? 4 : 0;
                placer.box(x + ax, 1, z + az, x + bx, 7, z + bz, AIR);
                placer.box(
                    x + (e.dx() == 0 ? LOW : 0), 1 - i, z + (e.dz() == 0 ? LOW : 0),
                    x + (e.dx() == 0 ? HIGH : 0), 7, z + (e.dz() == 0 ? HIGH : 0), AIR
                );
                for (int side : new int[]{-3, 4}) {
                    int xx = x + (e.dx() == 0 ? side : 0), zz = z + (e.dz() == 0 ? side : 0);
                    placer.set(xx, 0, zz, WALL); placer.set(xx, 1, zz, Blocks.f_50183_.m_49966_());
                    if (i == 0) placer.box(xx, 2, zz, xx, 3, zz, Blocks.f_50075_.m_49966_()); }
            }
        }
        // Lays 14 steps from the z=5 end of the x=12 hall toward -z, from y -6 to -19; the last
        // step, at z=-9, sits one block above the lower hall floor that starts at z=-10.
        stairs(placer, 12, 4, 0, -1, -6, -1, 14);
        // These two boxes break through the lower hall's shell: past its end at x=20 out to x=22,
        // and through its x=16 side wall for z -13..-11.
        placer.box(18, -19, -28, 22, -16, -28, AIR);
        placer.box(11, -19, -13, 16, -16, -11, AIR);
        return true;
    }

    private static List<Entry> allEntries()
    {
        List<Entry> entries = new ArrayList<>(STREET);
        entries.addAll(CROSS);
        return entries;
    }

    /**
     * Paves an 11x11 square around the entry, then lays the approach in two straight legs. For the
     * CROSS entry (-36,18), the legs run from (-29,18) to (-29,27) and then to (-36,27).
     */
    private static void entrance(StructurePlacer p, Entry e)
    {
        p.box(e.x() - 5, -1, e.z() - 5, e.x() + 5, 0, e.z() + 5, Blocks.f_50470_.m_49966_());
        p.box(e.x() - 5, 1, e.z() - 5, e.x() + 5, 7, e.z() + 5, AIR);
        if (e.dx() != 0) {
            approach(p, e.x(), e.z() + 7, e.curbX(), e.z() + 7);
            approach(p, e.curbX(), e.z() + 7, e.curbX(), e.curbZ());
        } else {
            approach(p, e.x() + 7, e.z(), e.x() + 7, e.curbZ());
            approach(p, e.x() + 7, e.curbZ(), e.curbX(), e.curbZ());
        }
        for (int side : new int[]{-3, 4}) {
            int x = e.x() + (e.dx() == 0 ? side : 0), z = e.z() + (e.dx() != 0 ? side : 0);
            p.set(x, 1, z, Blocks.f_50183_.m_49966_());
            p.box(x, 2, z, x, 3, z, Blocks.f_50075_.m_49966_());
        }
        int x = e.x() - e.dx()*3, z = e.z() - e.dz()*3;
        p.set(x, 3, z, Blocks.f_50075_.m_49966_());
        p.set(x, 4, z, Blocks.f_50501_.m_49966_());
        p.set(x, 5, z, Blocks.f_50542_.m_49966_());
        if (e.dx() != 0) {
            p.box(e.x()-e.dx()*2, 1, e.z()-2, e.x()-e.dx()*2, 3, e.z()+3, AIR);
        } else {
            p.box(e.x()-2, 1, e.z()-e.dz()*2, e.x()+3, 3, e.z()-e.dz()*2, AIR);
        }
    }

    /**
     * Builds step i at y = floor + rise*i inside an eight-wide wall shell from y-1 to y+5, with a
     * six-wide row of stairs and four blocks of air above it. The width lies across dx,dz, so one
     * of them should be zero, and the stair facing is reversed when rise is negative.
     */
    public static void stairs(StructurePlacer p, int x, int z, int dx, int dz, int floor, int rise, int length)
    {
        Direction facing = rise < 0 ? Direction.m_122378_(-dx, 0, -dz) : Direction.m_122378_(dx, 0, dz);
        BlockState stair = Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56841_, facing);
        for (int i = 0; i < length; i++) {
            int xx = x + dx*i, zz = z + dz*i, y = floor + rise*i;
            int ax = dz == 0 ? 0 : -3, bx = dz == 0 ? 0 : 4;
            int az = dx == 0 ? 0 : -3, bz = dx == 0 ? 0 : 4;
            p.box(xx + ax, y - 1, zz + az, xx + bx, y + 5, zz + bz, WALL);
            p.box(
                xx + (dz == 0 ? 0 : LOW), y + 1, zz + (dx == 0 ? 0 : LOW),
                xx + (dz == 0 ? 0 : HIGH), y + 4, zz + (dx == 0 ? 0 : HIGH), AIR
            );
            p.box(
                xx + (dz == 0 ? 0 : LOW), y, zz + (dx == 0 ? 0 : LOW),
                xx + (dz == 0 ? 0 : HIGH), y, zz + (dx == 0 ? 0 : HIGH), stair
            );
        }
    }

    private static void shell(StructurePlacer p, Hall h)
    {
        int ax = h.x1() == h.x2() ? -3 : 0, bx = h.x1() == h.x2() ? 4 : 0;
        int az = h.z1() == h.z2() ? -3 : 0, bz = h.z1() == h.z2() ? 4 : 0;
        p.box(
            Math.min(h.x1(), h.x2()) + ax, h.floor() - 1, Math.min(h.z1(), h.z2()) + az,
            Math.max(h.x1(), h.x2()) + bx, h.floor() + 5, Math.max(h.z1(), h.z2()) + bz, WALL
        );
    }

    /**
     * Lays the floor, four blocks of air and ceiling blocks at floor+5 on a six-block grid from
     * the minimum corner. For Hall(-36,24,-36,44), x spans -38..-33, so ceiling blocks land only
     * at x=-38, on z 24, 30, 36 and 42.
     */
    private static void carve(StructurePlacer p, Hall h)
    {
        int minX = Math.min(h.x1(), h.x2()) + (h.x1() == h.x2() ? LOW : 0);
        int maxX = Math.max(h.x1(), h.x2()) + (h.x1() == h.x2() ? HIGH : 0);
        int minZ = Math.min(h.z1(), h.z2()) + (h.z1() == h.z2() ? LOW : 0);
        int maxZ = Math.max(h.z1(), h.z2()) + (h.z1() == h.z2() ? HIGH : 0);
        p.box(minX, h.floor(), minZ, maxX, h.floor(), maxZ, Blocks.f_50470_.m_49966_());
        p.box(minX, h.floor() + 1, minZ, maxX, h.floor() + 4, maxZ, AIR);
        for (int x = minX; x <= maxX; x += 6)
            for (int z = minZ; z <= maxZ; z += 6) p.set(x, h.floor() + 5, z, Blocks.f_50386_.m_49966_());
    }

    /**
     * Each array is read as x1, z1, x2, z2, floor, and a shorter array throws. Shells precede
     * carves as in place, which separate corridor calls do not guarantee.
     */
    public static void corridors(StructurePlacer placer, int[]... pieces)
    {
        List<Hall> halls = new ArrayList<>();
        for (int[] p : pieces) halls.add(new Hall(p[0], p[1], p[2], p[3], p[4]));
        halls.forEach(h -> shell(placer, h));
        halls.forEach(h -> carve(placer, h));
    }

    public static void corridor(StructurePlacer placer, int x1, int z1, int x2, int z2, int floor)
    {
        Hall hall = new Hall(x1, z1, x2, z2, floor);
        shell(placer, hall);
        carve(placer, hall);
    }

    /**
     * Paves a six-wide strip at y 0 over a base layer at y -1. The strip is offset -3..2 when the
     * path lies below its nearest street line and -2..3 otherwise, and edge cells where (31x+17z)
     * mod 5 is 0 get the first edge block. For x1=x2=-29, the nearest of -92, -20 and 52 is -20,
     * so x runs -32..-27.
     */
    public static void approach(StructurePlacer placer, int x1, int z1, int x2, int z2)
    {
        int nearest = x1 == x2 ? nearestStreet(x1, new int[]{-92, -20, 52}) : nearestStreet(z1, new int[]{-74, -20, 34});
        int low = (x1 == x2 ? x1 : z1) < nearest ? -3 : LOW, high = low + 5;
        int ax = x1 == x2 ? low : 0, bx = x1 == x2 ? high : 0, az = z1 == z2 ? low : 0, bz = z1 == z2 ? high : 0;
        for (int x = Math.min(x1, x2) + ax; x <= Math.max(x1, x2) + bx; x++)
            for (int z = Math.min(z1, z2) + az; z <= Math.max(z1, z2) + bz; z++) {
                int edge = x1 == x2 ? x - x1 : z - z1;
                BlockState s = edge == low || edge == high
                    ? (Math.floorMod(x * 31 + z * 17, 5) == 0
                        ? Blocks.f_49994_.m_49966_()
                        : Blocks.f_50224_.m_49966_())
                    : Blocks.f_50470_.m_49966_();
                placer.set(x, -1, z, Blocks.f_50069_.m_49966_());
                placer.set(x, 0, z, s);
                placer.box(x, 1, z, x, 3, z, AIR);
            }
    }

    /**
     * The strict comparison keeps the earlier street on a tie, so -56 gives -92, not -20.
     */
    private static int nearestStreet(int value, int[] streets)
    {
        int best = streets[0];
        for (int street : streets) {
            if (Math.abs(street - value) < Math.abs(best - value))
                best = street;
        }
        return best;
    }

    /**
     * The surface is picked by (73x+29z) mod 7, with 0, 1-2 and 3-6 each mapping to a different
     * block. Unlike approach, no base layer is set.
     */
    public static void trail(StructurePlacer placer, int x1, int z1, int x2, int z2)
    {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                int hash = Math.floorMod(x * 73 + z * 29, 7);
                BlockState surface = hash == 0
                    ? Blocks.f_220864_.m_49966_()
                    : hash < 3 ? Blocks.f_49994_.m_49966_()
                        : Blocks.f_50546_.m_49966_();
                placer.set(x, 0, z, surface);
                placer.box(x, 1, z, x, 3, z, AIR);
            }
    }

    /**
     * Each entry rectangle reaches x+10 and z+10 to cover the approach, which lies seven blocks
     * out plus its width. For example, street entry (-108,-40) with curb (-99,-40) gives x
     * -113..-96 and z -45..-30.
     */
    public static List<MetroPiece.SurfaceReserve> surfaceReservations()
    {
        List<MetroPiece.SurfaceReserve> list = new ArrayList<>();
        for (Entry e : allEntries()) {
            list.add(new MetroPiece.SurfaceReserve(
                Math.min(e.x() - 5, e.curbX() - 2), Math.max(e.x() + 10, e.curbX() + 3),
                Math.min(e.z() - 5, e.curbZ() - 2), Math.max(e.z() + 10, e.curbZ() + 3)));
        }
        list.add(new MetroPiece.SurfaceReserve(-6, 14, -32, 36));
        return list;
    }

    /**
     * The corridor arrays, metroTarget and descent (x, floor, z, dx, dz, length) repeat place's
     * numbers, so both must change together. The junction map's ten pairs are the most that Map.of
     * accepts.
     */
    public static List<Map<String, Object>> describe()
    {
        return List.of(
            Map.of("type", "street", "x", -92, "z", -40, "width", WALK_WIDTH, "floorY", -6,
                "linked", false, "entries", entries(STREET),
                "corridors", List.of(new int[]{-102,-40,-82,-40,-6})),
            Map.of("type", "junction", "x", -20, "z", 34, "width", WALK_WIDTH, "floorY", -6,
                "linked", true, "entries", entries(CROSS),
                "corridors", List.of(
                    new int[]{-36,24,-36,44,-6}, new int[]{-4,24,-4,44,-6}, new int[]{-36,34,12,34,-6},
                    new int[]{12,5,12,34,-6}, new int[]{12,-10,12,-28,-20}, new int[]{12,-28,20,-28,-20}),
                "metroTarget", new int[]{20, -19, -28}, "descent", new int[]{12, -6, 4, 0, -1, 14}));
    }

    private static List<Map<String, Object>> entries(List<Entry> data)
    {
        return data.stream().map(e -> Map.<String, Object>of(
            "x", e.x(), "z", e.z(), "dx", e.dx(), "dz", e.dz(),
            "approach", new int[]{e.curbX(), e.curbZ()},
            "start", new int[]{e.x() - e.dx()*2, 1, e.z() - e.dz()*2})).toList();
    }
}
