// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape m_83040_() { return EMPTY; }
    public static VoxelShape m_83144_() { return BLOCK; }
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        // An inverted box gives the empty shape here; Minecraft throws IllegalArgumentException
        // when a minimum exceeds its maximum.
        return x1 < x2 && y1 < y2 && z1 < z2 ? new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))) : EMPTY;
    }
    public static VoxelShape m_83064_(AABB box) { return m_83048_(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_); }

    // Union when the op keeps cells of either side, intersection when it keeps only cells of both.
    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<AABB> out = new ArrayList<>();
        // Boxes are only listed, never merged or cut, so an op keeping one side alone returns that
        // side whole without removing the other.
        if (op.m_82701_(true, false) && op.m_82701_(false, true)) {
            out.addAll(a.boxes); out.addAll(b.boxes);
        } else if (op.m_82701_(true, true)) {
            for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.m_82381_(y)) out.add(intersect(x, y));
        } else if (op.m_82701_(true, false)) {
            out.addAll(a.boxes);
        } else if (op.m_82701_(false, true)) {
            out.addAll(b.boxes);
        }
        return new VoxelShape(out);
    }

    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) { return !m_83148_(a, b, op).m_83281_(); }

    private static AABB intersect(AABB x, AABB y) {
        return new AABB(Math.max(x.f_82288_, y.f_82288_), Math.max(x.f_82289_, y.f_82289_), Math.max(x.f_82290_, y.f_82290_),
                Math.min(x.f_82291_, y.f_82291_), Math.min(x.f_82292_, y.f_82292_), Math.min(x.f_82293_, y.f_82293_));
    }

    // The face of `box` that `point` (on its surface) lies on.
    static Direction face(AABB box, Vec3 p) {
        double[] gaps = {Math.abs(p.f_82479_ - box.f_82288_), Math.abs(p.f_82479_ - box.f_82291_), Math.abs(p.f_82480_ - box.f_82289_),
                Math.abs(p.f_82480_ - box.f_82292_), Math.abs(p.f_82481_ - box.f_82290_), Math.abs(p.f_82481_ - box.f_82293_)};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (gaps[i] < gaps[best]) best = i;
        return faces[best];
    }
}
