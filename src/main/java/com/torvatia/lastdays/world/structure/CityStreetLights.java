/*
 * Plans streetlamp positions along each street of a road network and turns each planned lamp into
 * block cells for a placer. The planning step goes first. It collects reserved rectangles from
 * obstacles and footpath cells. It then walks candidate spots along both kerbs of every street and
 * keeps a lamp only when it avoids roundabouts, reserved areas and nearby lamps facing the same
 * way. Each accepted lamp's footprint is reserved for later candidates. Placement expands every
 * lamp into cells through one shared builder.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.registry.LDBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Streetlamps on both sides of each street, placed only where the whole footprint is sidewalk. */
public final class CityStreetLights {
    /**
     * The lane axis points from the kerb-side base toward the road along (dx, dz), and along runs
     * perpendicular to it. bounds covers lanes 0 to 2 and along -4 to 4. For example, x=10, z=5,
     * dx=0, dz=-1 gives corners (6,5) and (14,3), so the rectangle is x 6..14 and z 3..5.
     */
    public record Lamp(int x, int z, int dx, int dz, int height, int reach, String type) {
        public int px(int lane, int along) { return x + dx * lane - dz * along; }
        public int pz(int lane, int along) { return z + dz * lane + dx * along; }
        public CitySurfacePaths.Rect bounds() {
            int ax = px(0, -4), az = pz(0, -4), bx = px(2, 4), bz = pz(2, 4);
            return new CitySurfacePaths.Rect(Math.min(ax, bx), Math.max(ax, bx), Math.min(az, bz), Math.max(az, bz));
        }
    }
    public record Cell(int x, int y, int z, BlockState state) {}

    public static List<Lamp> plan(List<CitySurfacePaths.Rect> obstacles, List<CitySurfacePaths.Route> paths, CityRoadNetwork roads) {
        // Reserve the area around every footpath cell so lamps never block a path.
        List<CitySurfacePaths.Rect> reserved = new ArrayList<>(obstacles);
        // Each path anchor marks a two-by-two footprint, so the range from one below to two above
        // adds a one-block margin on every side.
        for (CitySurfacePaths.Route route : paths)
            for (CitySurfacePaths.Cell c : route.cells())
                reserved.add(new CitySurfacePaths.Rect(c.x() - 1, c.x() + 2, c.z() - 1, c.z() + 2));
        List<Lamp> result = new ArrayList<>();
        for (CityRoadNetwork.Street street : roads.streets()) {
            boolean h = street.horizontal();
            boolean avenue = street.type().equals("avenue");
            int start = h ? street.x1() : street.z1(), end = h ? street.x2() : street.z2();
            // Targets are spaced 28 apart and start 20 in from each end. The offsets are tried
            // nearest-first, so each side of each target gets at most one lamp.
            for (int target = start + 20; target <= end - 20; target += 28)
                for (int side : new int[] {-1, 1})
                for (int offset : new int[] {0, 2, -2, 4, -4, 6, -6, 8, -8, 10, -10, 12, -12})
                {
                    int along = target + offset;
                    // Shifted candidates may drift up to 12 from the target, but must still stay
                    // 16 in from either street end.
                    if (along < start + 16 || along > end - 16) continue;
                    int x = h ? along : street.x1() + side * (street.halfWidth() + 3);
                    int z = h ? street.z1() + side * (street.halfWidth() + 3) : along;
                    // The facing is the opposite of the side, so the arm points back toward the
                    // street's centre line.
                    Lamp lamp = new Lamp(x, z, h ? 0 : -side, h ? -side : 0, avenue ? 7 : 5, avenue ? 2 : 1, avenue ? "avenue" : "local");
                    // Skips any spot whose squared distance to a roundabout centre is under 26
                    // squared.
                    if (roads.roundabouts().stream().anyMatch(r -> (lamp.x() - r.x()) * (lamp.x() - r.x()) + (lamp.z() - r.z()) * (lamp.z() - r.z()) < 26 * 26)) continue;
                    // Lamps facing the same way must be at least 20 apart. Opposite sides of a
                    // street are not checked against each other.
                    if (reserved.stream().anyMatch(r -> r.intersects(lamp.bounds())) || result.stream().anyMatch(old -> old.dx() == lamp.dx() && old.dz() == lamp.dz() && ((old.x() - lamp.x()) * (old.x() - lamp.x()) + (old.z() - lamp.z()) * (old.z() - lamp.z())) < 20 * 20)) continue;
                    boolean clear = true;
                    // Every block of the three-by-nine footprint must be sidewalk; one miss
                    // rejects the candidate.
                    for (int lane = 0; lane <= 2 && clear; lane++)
                        for (int step = -4; step <= 4; step++)
                            if (roads.surface(lamp.px(lane, step), lamp.pz(lane, step)) != CityRoadNetwork.Surface.SIDEWALK) { clear = false; break; }
                    if (clear) {
                        result.add(lamp);
                        reserved.add(lamp.bounds());
                        // This leaves only the offset loop, so the other side of the same target
                        // is still tried.
                        break;
                    }
                }
        }
        return List.copyOf(result);
    }

    /**
     * Marks the connection on the side the arm extends toward. With both set, it also marks the
     * opposite side, so middle arm pieces join to their neighbours in both directions.
     */
    private static BlockState bars(int dx, int dz, boolean both) {
        BlockState state = Blocks.f_50183_.m_49966_();
        if (dx != 0) {
            state = state.m_61124_(dx > 0 ? BlockStateProperties.f_61369_ : BlockStateProperties.f_61371_, Boolean.valueOf(true));
            if (both) state = state.m_61124_(dx > 0 ? BlockStateProperties.f_61371_ : BlockStateProperties.f_61369_, Boolean.valueOf(true));
        }
        if (dz != 0) {
            state = state.m_61124_(dz > 0 ? BlockStateProperties.f_61370_ : BlockStateProperties.f_61368_, Boolean.valueOf(true));
            if (both) state = state.m_61124_(dz > 0 ? BlockStateProperties.f_61368_ : BlockStateProperties.f_61370_, Boolean.valueOf(true));
        }
        return state;
    }

    /** Builds a pole with an arm and a hanging fixture, or a lamppost block with its light for avenues. */
    public static List<Cell> cells(Lamp l) {
        List<Cell> out = new ArrayList<>();
        if (l.type().equals("avenue")) {
            // Avenue lamps ignore height and reach: the light always sits at y 7 above the
            // lamppost block.
            Direction facing = Direction.m_122378_(l.dx(), 0, l.dz());
            out.add(new Cell(l.x(), 0, l.z(), StructureBlocks.facing(StructureBlocks.modBlock("block_lamppost"), facing)));
            out.add(new Cell(l.x(), 7, l.z(), LDBlocks.LAMPPOST_LIGHT.get().m_49966_()));
            return List.copyOf(out);
        }
        out.add(new Cell(l.x(), 0, l.z(), Blocks.f_50387_.m_49966_()));
        // A local lamp with height 5 fills y 1 to 4 here and puts the arm top at y 5.
        for (int y = 1; y < l.height(); y++) out.add(new Cell(l.x(), y, l.z(), Blocks.f_50183_.m_49966_()));
        out.add(new Cell(l.x(), l.height(), l.z(), bars(l.dx(), l.dz(), false)));
        // With reach 1, as for local lamps, this loop adds nothing and the fixture sits directly
        // next to the pole top.
        for (int lane = 1; lane < l.reach(); lane++)
            out.add(new Cell(l.px(lane, 0), l.height(), l.pz(lane, 0), bars(l.dx(), l.dz(), true)));
        out.add(new Cell(l.px(l.reach(), 0), l.height(), l.pz(l.reach(), 0), Blocks.f_50708_.m_49966_()));
        out.add(new Cell(l.px(l.reach(), 0), l.height() - 1, l.pz(l.reach(), 0), Blocks.f_50386_.m_49966_()));
        return List.copyOf(out);
    }

    /**
     * Cells are set in list order, so a later cell at the same position overwrites an earlier one.
     */
    public static void place(StructurePlacer p, List<Lamp> lights) {
        for (Lamp l : lights) for (Cell c : cells(l)) p.set(c.x(), c.y(), c.z(), c.state());
    }
}
