// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A shape held as a union of boxes (block-local coordinates unless moved).
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }
    public List<AABB> m_83299_() { return boxes; }
    /**
     * Returns this shape unchanged, while Minecraft builds a new shape with merged boxes.
     */
    public VoxelShape m_83296_() { return this; }

    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            x0 = Math.min(x0, b.f_82288_); y0 = Math.min(y0, b.f_82289_); z0 = Math.min(z0, b.f_82290_);
            x1 = Math.max(x1, b.f_82291_); y1 = Math.max(y1, b.f_82292_); z1 = Math.max(z1, b.f_82293_);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public double m_83297_(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : m_83215_().m_82340_(axis); }

    // The point of the shape nearest to p.
    public java.util.Optional<Vec3> m_166067_(Vec3 p) {
        Vec3 best = null;
        for (AABB b : boxes) {
            Vec3 c = new Vec3(Math.max(b.f_82288_, Math.min(p.f_82479_, b.f_82291_)), Math.max(b.f_82289_, Math.min(p.f_82480_, b.f_82292_)), Math.max(b.f_82290_, Math.min(p.f_82481_, b.f_82293_)));
            if (best == null || p.m_82557_(c) < p.m_82557_(best)) best = c;
        }
        return java.util.Optional.ofNullable(best);
    }

    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.m_82386_(x, y, z));
        return new VoxelShape(out);
    }

    // How far `moving` may travel along `axis` (up to `distance`) before touching this shape.
    public double m_83259_(Direction.Axis axis, AABB moving, double distance) {
        for (AABB b : boxes) {
            if (!overlaps(axis, b, moving)) continue;
            double bMin = b.m_82374_(axis), bMax = b.m_82340_(axis), mMin = moving.m_82374_(axis), mMax = moving.m_82340_(axis);
            if (distance > 0 && mMax <= bMin + 1.0E-7) distance = Math.min(distance, bMin - mMax);
            else if (distance < 0 && mMin >= bMax - 1.0E-7) distance = Math.max(distance, bMax - mMin);
        }
        return distance;
    }

    private static boolean overlaps(Direction.Axis skip, AABB a, AABB b) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis == skip) continue;
            if (a.m_82340_(axis) <= b.m_82374_(axis) + 1.0E-7 || a.m_82374_(axis) >= b.m_82340_(axis) - 1.0E-7) return false;
        }
        return true;
    }

    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-7) return null;
        Vec3 probe = from.m_82549_(delta.m_82490_(0.001));
        for (AABB b : boxes) {
            if (b.m_82338_(pos).m_82390_(probe)) return new BlockHitResult(probe, Direction.m_122372_(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), pos, true);
        }
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB moved = b.m_82338_(pos);
            var hit = moved.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double dist = from.m_82557_(hit.get());
            // The face is picked as the box side nearest the hit point, so at an edge or corner it
            // can differ from the face Minecraft reports.
            if (dist < bestDist) { bestDist = dist; best = new BlockHitResult(hit.get(), Shapes.face(moved, hit.get()), pos, false); }
        }
        return best;
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
