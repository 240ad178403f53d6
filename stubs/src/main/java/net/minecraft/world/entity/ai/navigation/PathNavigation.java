// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds walking paths with A* over block positions (step up one block, drop up to three) and follows them. */
public abstract class PathNavigation {
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    protected boolean canFloat, canOpenDoors;
    private BlockPos targetPos;
    private int stuckTicks;
    private Vec3 lastProgressPos = Vec3.f_82478_;

    public PathNavigation(Mob mob, Level level) { this.f_26494_ = mob; this.f_26495_ = level; }

    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }
    public void m_26517_(double speed) { this.f_26497_ = speed; }
    public Path m_26570_() { return f_26496_; }
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public void m_26573_() { f_26496_ = null; }
    public BlockPos m_26567_() { return targetPos; }
    protected float followRange() { return (float) f_26494_.m_21133_(Attributes.f_22277_); }

    public Path m_7864_(BlockPos pos, int accuracy) { return m_148222_(Set.of(pos), 8, false, accuracy, followRange()); }
    public Path m_148218_(BlockPos pos, int accuracy, int range) { return m_148222_(Set.of(pos), 1, false, accuracy, range); }
    public Path m_6570_(Entity entity, int accuracy) { return m_148222_(Set.of(entity.m_20183_()), 16, true, accuracy, followRange()); }

    /**
     * Plans even while the mob is in mid-air here; the real ground navigation plans only while it
     * stands, swims or rides, and first reuses an unfinished path to the same target.
     */
    protected Path m_148222_(Set<BlockPos> targets, int reachRange, boolean upward, int accuracy, float maxDistance) {
        if (targets.isEmpty() || f_26494_.m_20186_() < f_26495_.m_141937_()) return null;
        BlockPos origin = upward ? f_26494_.m_20183_().m_7494_() : f_26494_.m_20183_();
        BlockPos start = f_26494_.m_20183_();
        if (!standable(start) && standable(start.m_7495_())) start = start.m_7495_();
        float range = maxDistance + reachRange;
        for (BlockPos t : targets) if (!origin.m_123314_(t, range + 1)) return null;
        Path path = search(start, targets, accuracy, range);
        if (path != null) targetPos = path.m_77406_();
        return path;
    }

    private record Step(BlockPos pos, double g, double f) { }

    private Path search(BlockPos start, Set<BlockPos> targets, int accuracy, float range) {
        Map<BlockPos, BlockPos> from = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        PriorityQueue<Step> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        cost.put(start, 0.0);
        open.add(new Step(start, 0, h(start, targets)));
        BlockPos best = start, reached = null;
        double bestH = h(start, targets);
        // The node budget is twice the squared range, clamped to 400..6000: follow range 16 plus
        // reach 8 gives 24, so 1152 nodes; the real navigation allows follow range × 16 visited
        // nodes.
        int budget = (int) Math.min(6000, Math.max(400, range * range * 2));
        double limitSq = (double) range * range;
        while (!open.isEmpty() && budget-- > 0) {
            Step s = open.poll();
            if (s.g > cost.getOrDefault(s.pos, Double.MAX_VALUE)) continue;
            for (BlockPos t : targets) if (s.pos.m_123331_(t) <= (double) accuracy * accuracy) { reached = s.pos; break; }
            if (reached != null) break;
            double hs = h(s.pos, targets);
            if (hs < bestH) { bestH = hs; best = s.pos; }
            for (BlockPos n : neighbours(s.pos)) {
                if (n.m_123331_(start) > limitSq) continue;
                double g = s.g + Math.sqrt(n.m_123331_(s.pos)) + penalty(n);
                if (g < cost.getOrDefault(n, Double.MAX_VALUE)) {
                    cost.put(n, g); from.put(n, s.pos);
                    open.add(new Step(n, g, g + h(n, targets)));
                }
            }
        }
        BlockPos end = reached != null ? reached : best;
        List<Node> nodes = new ArrayList<>();
        for (BlockPos p = end; p != null; p = from.get(p)) nodes.add(new Node(p.m_123341_(), p.m_123342_(), p.m_123343_()));
        Collections.reverse(nodes);
        BlockPos target = targets.stream().min((a, b) -> Double.compare(a.m_123331_(end), b.m_123331_(end))).orElse(end);
        return new Path(nodes, target, reached != null);
    }

    private static double h(BlockPos p, Set<BlockPos> targets) {
        double m = Double.MAX_VALUE;
        for (BlockPos t : targets) m = Math.min(m, Math.sqrt(p.m_123331_(t)));
        return m;
    }
    /**
     * Any fluid costs a flat 8; the real evaluator uses the mob's own malus for each block path
     * type.
     */
    private double penalty(BlockPos p) { return f_26495_.m_6425_(p).m_76178_() ? 0 : 8; }

    private List<BlockPos> neighbours(BlockPos p) {
        List<BlockPos> out = new ArrayList<>();
        boolean[] straight = new boolean[4];
        for (int i = 0; i < DIRS.length; i++) {
            int dx = DIRS[i][0], dz = DIRS[i][1];
            if (i >= 4 && !(straight[dx > 0 ? 0 : 1] && straight[dz > 0 ? 2 : 3])) continue;
            BlockPos side = p.m_7918_(dx, 0, dz);
            BlockPos found = null;
            if (standable(side)) found = side;
            else if (standable(side.m_7494_()) && clear(p.m_7494_())) found = side.m_7494_();
            else if (clear(side)) for (int d = 1; d <= 3 && found == null; d++) {
                BlockPos down = side.m_6625_(d);
                if (standable(down)) found = down; else if (!clear(down)) break;
            }
            if (found != null) { out.add(found); if (i < 4) straight[i] = found.m_123342_() == p.m_123342_(); }
        }
        if (canFloat && !f_26495_.m_6425_(p).m_76178_() && clear(p.m_7494_())) out.add(p.m_7494_());
        return out;
    }

    /** The mob fits with its feet at this block and has ground (or water to float in) under it. */
    protected boolean standable(BlockPos pos) {
        if (!clear(pos)) return false;
        AABB below = box(pos).m_82386_(0, -0.5, 0);
        below = new AABB(below.f_82288_, below.f_82289_, below.f_82290_, below.f_82291_, pos.m_123342_(), below.f_82293_);
        return !f_26495_.m_45756_(f_26494_, below) || canFloat && !f_26495_.m_6425_(pos).m_76178_();
    }
    protected boolean clear(BlockPos pos) {
        if (!f_26495_.m_46805_(pos)) return false;
        boolean door = false;
        for (int dy = 0; dy < Math.max(1, (int) Math.ceil(f_26494_.m_20206_())); dy++) {
            BlockPos p = pos.m_6630_(dy);
            BlockState state = f_26495_.m_8055_(p);
            if (state.m_60734_().getBlockPathType(state, f_26495_, p, f_26494_) == BlockPathTypes.BLOCKED) return false;
            if (canOpenDoors && state.m_60734_() instanceof DoorBlock
                    && !"iron_door".equals(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_())) door = true;
        }
        return door || f_26495_.m_45756_(f_26494_, box(pos));
    }
    private AABB box(BlockPos pos) {
        double w = f_26494_.m_20205_() / 2.0 - 1.0E-3;
        return new AABB(pos.m_123341_() + 0.5 - w, pos.m_123342_() + 1.0E-3, pos.m_123343_() + 0.5 - w,
                pos.m_123341_() + 0.5 + w, pos.m_123342_() + f_26494_.m_20206_(), pos.m_123343_() + 0.5 + w);
    }

    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed); }
    public boolean m_5624_(Entity entity, double speed) { return m_26536_(m_6570_(entity, 1), speed); }
    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) { f_26496_ = null; return false; }
        f_26496_ = path;
        f_26497_ = speed;
        if (path.m_77399_() == 0 && path.m_77398_() > 1) path.m_77393_(1);
        stuckTicks = 0;
        lastProgressPos = f_26494_.m_20182_();
        return true;
    }

    /** Walks node by node: each tick the mob is sent toward the current node, which advances once the mob stands on it. */
    public void m_7638_() {
        if (m_26571_()) return;
        Node node = f_26496_.m_77375_(f_26496_.m_77399_());
        double cx = node.f_77271_ + 0.5, cz = node.f_77273_ + 0.5;
        double dx = f_26494_.m_20185_() - cx, dz = f_26494_.m_20189_() - cz;
        double reach = Math.max(0.35, f_26494_.m_20205_() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(f_26494_.m_20186_() - node.f_77272_) < 1.0) {
            f_26496_.m_77374_();
            if (m_26571_()) { f_26496_ = null; return; }
            node = f_26496_.m_77375_(f_26496_.m_77399_());
            cx = node.f_77271_ + 0.5; cz = node.f_77273_ + 0.5;
        }
        f_26494_.m_21566_().m_6849_(cx, node.f_77272_, cz, f_26497_);
        // Stuck means under 1.5 blocks of progress in 100 ticks, whatever the speed; the real
        // navigation scales that distance with the mob's speed and also times out on a single
        // node.
        if (++stuckTicks >= 100) {
            if (f_26494_.m_20238_(lastProgressPos) < 2.25) { f_26496_ = null; return; }
            stuckTicks = 0;
            lastProgressPos = f_26494_.m_20182_();
        }
    }
}
