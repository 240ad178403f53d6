/*
 * Game test that places the police outpost and then the fire station on a prepared pad at y=160
 * near the test origin. After each placement it flood-fills walkable cells from a start point in
 * front of the structure and requires certain entry cells to be reachable. It also requires each
 * listed supply container to be seen from some reachable cell without breaking blocks. The region
 * is snapshotted first and restored in a finally block, block entity data included.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.world.structure.FireStationPiece;
import com.torvatia.lastdays.world.structure.PoliceOutpostPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurfacePostAccessGameTests {
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    /**
     * Checks a 0.6-wide, 1.8-tall box standing at p; reach treats a passing result as room for a
     * body.
     */
    private static boolean body(ServerLevel world, BlockPos p) {
        return world.m_45772_(new AABB(p.m_123341_()+0.2,p.m_123342_(),p.m_123343_()+0.2,p.m_123341_()+0.8,p.m_123342_()+1.8,p.m_123343_()+0.8));
    }
    /**
     * Breadth-first search from base+(4,0,-1), moving one cell horizontally with a rise or drop of
     * at most one block. Cells are limited to x -1..width, z -1..depth and y 0..2 relative to
     * base. A rise needs body room above the current cell and a drop needs it above the target.
     * Every accepted cell needs a floor whose up face passes the check, plus body room. The start
     * cell is added without checks.
     */
    private static Set<BlockPos> reach(ServerLevel world, BlockPos base, int width, int depth) {
        var queue = new ArrayDeque<BlockPos>(); var seen = new HashSet<BlockPos>();
        BlockPos start = base.m_7918_(4,0,-1); queue.add(start); seen.add(start);
        while(!queue.isEmpty()) {
            BlockPos point = queue.remove();
            for(var direction : Direction.Plane.HORIZONTAL) for(int dy: new int[]{0,1,-1}) {
                BlockPos next = point.m_121945_(direction).m_7918_(0,dy,0); BlockPos p = next.m_121996_(base);
                if(p.m_123341_()<-1||p.m_123341_()>width||p.m_123343_()<-1||p.m_123343_()>depth||p.m_123342_()<0||p.m_123342_()>2||seen.contains(next)) continue;
                if(dy>0&&!body(world,point.m_7494_())) continue;
                if(dy<0&&!body(world,next.m_7494_())) continue;
                BlockPos floor = next.m_7495_(); if(!world.m_8055_(floor).m_60783_(world,floor,Direction.UP)||!body(world,next)) continue;
                seen.add(next); queue.add(next);
            }
        }
        return seen;
    }
    /**
     * Each point must hold a StorageBlockEntity marked as a world container. Some reached cell
     * within the distance value 9 must then cast a collider-only ray from 1.62 above its feet to
     * the container centre that hits the container block itself.
     */
    private static void supplies(ServerLevel world, BlockPos base, Set<BlockPos> reached, int[][] points) {
        for(var at: points) {
            BlockPos pos = base.m_7918_(at[0],at[1],at[2]);
            require(world.m_7702_(pos) instanceof StorageBlockEntity source && source.isWorldContainer(), "Missing actual generated post supplies: "+pos);
            boolean visible = false;
            for(var point: reached) {
                var feet = Vec3.m_82539_(point);
                if(feet.m_82557_(Vec3.m_82512_(pos)) > 9) continue;
                var hit = world.m_45547_(new ClipContext(feet.m_82520_(0,1.62,0), Vec3.m_82512_(pos), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,null));
                if(hit.m_82425_().equals(pos)) { visible = true; break; }
            }
            require(visible, "Post supplies require breaking blocks: "+pos);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_surface_post_access")
    public static void policeRoomsFireGarageAndTowerHaveWalkableEntries(GameTestHelper h) {
        // Uses only the test position's x and z; height is fixed at 160.
        ServerLevel world = h.m_177100_(); BlockPos at = h.m_177449_(new BlockPos(514, 2, 2));
        BlockPos base = new BlockPos(at.m_123341_(), 160, at.m_123343_());
        GameTestEntityChunks.runRegion(h, base.m_7918_(15, 0, 8), 48, 400, () -> {
            var before = new HashMap<BlockPos, BlockState>(); var tiles = new HashMap<BlockPos, CompoundTag>();
            // Snapshots 34×22×19 positions (x -2..31, z -2..19, y -1..17) and the saved data of
            // each block entity, for restoring afterwards.
            for(int x=-2;x<=31;x++) for(int z=-2;z<=19;z++) for(int y=-1;y<=17;y++) { BlockPos pos = base.m_7918_(x,y,z); before.put(pos, world.m_8055_(pos)); if(world.m_7702_(pos)!=null) tiles.put(pos, world.m_7702_(pos).m_187480_()); }
            // Rewrites the whole snapshot area, with one block state for the layer just below base
            // and another everywhere else; it runs before each structure so the two placements
            // don't overlap.
            Runnable pad = () -> before.keySet().forEach(pos -> world.m_7731_(pos, pos.m_123342_()==base.m_123342_()-1?Blocks.f_50069_.m_49966_():Blocks.f_50016_.m_49966_(),2));
            try {
                // Fixed seeds 42 and 43 make each structure's generation repeatable between runs.
                pad.run(); require(new PoliceOutpostPiece().place(new StructurePlacer(world, base), RandomSource.m_216335_(42L)), "Police post refused pad");
                var police = reach(world, base, 8, 8); require(police.contains(base.m_7918_(4,1,3)), "Police doorway has a blocked raised floor");
                supplies(world, base, police, new int[][]{{5,1,5},{6,1,5}});
                pad.run(); require(new FireStationPiece().place(new StructurePlacer(world, base), RandomSource.m_216335_(43L)), "Fire station refused pad");
                // Checks the garage entry (4,1,2) and the tower entry (23,1,5) within a 30 by 18
                // area.
                var fire = reach(world, base, 30, 18); require(fire.contains(base.m_7918_(4,1,2)) && fire.contains(base.m_7918_(23,1,5)), "Fire garage or tower entry is obstructed");
                // The helper call at the end is reached only if every require above passed.
                supplies(world, base, fire, new int[][]{{4,1,13},{12,1,13}}); h.m_177412_();
            } finally {
                // Runs even when a require throws. Block states are restored first, then the saved
                // data is reapplied to each block entity present at a saved position.
                before.forEach((pos, state) -> world.m_7731_(pos, state, 2));
                tiles.forEach((pos, tag) -> { if(world.m_7702_(pos)!=null) world.m_7702_(pos).m_142466_(tag); });
            }
        });
    }
}
