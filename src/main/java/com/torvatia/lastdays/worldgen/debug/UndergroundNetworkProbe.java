/*
 * Walks a spawned server player named "NetworkProbe" through each metro's sewer plan, using
 * coordinates given as offsets from the metro's "origin". First, at every utility gate lane, it
 * checks that the closed door stops the player, opens the door, walks through and back, and closes
 * it again. It then reopens the gates and makes one continuous tour through the hatch bottoms, the
 * destinations, the metro link and the underpass top, along breadth-first block paths from find.
 * Door states are saved before any change, written back in a finally block and compared
 * afterwards. Any failed check throws IllegalStateException, so a returned report always means
 * every check passed.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class UndergroundNetworkProbe {
    /**
     * One player is shared by every metro, so each gate test and each tour begins with place to
     * reset its position and motion.
     */
    public static Map<String, Object> check(ServerLevel level, List<Map<String, Object>> metros) {
        ServerPlayer p = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "NetworkProbe"));
        p.m_274367_(0.6F);
        p.m_7910_((float) p.m_21133_(Attributes.f_22279_));
        p.m_146922_(0.0F);
        List<Map<String, Object>> tours = new ArrayList<>();
        List<Map<String, Object>> gates = new ArrayList<>();
        for (Map<String, Object> metro : metros) {
            int[] o = (int[]) metro.get("origin"); Map<String, Object> plan = (Map<String, Object>) metro.get("plan"); Map<String, Object> sewer = (Map<String, Object>) plan.get("sewer");
            // Insertion order is kept, so the finally block writes doors back lower half first,
            // then upper half, lane by lane, as they were first read.
            Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
            try {
                // Closed restraint, then opening, a round trip through and closing at each utility gate lane.
                for (String name : List.of("metroLink", "underpassLink")) { Map<String, Object> link = (Map<String, Object>) sewer.get(name); int[] d = (int[]) link.get("doors");
                    for (int lane = 0; lane < d[3]; lane++) {
                        BlockPos at = new BlockPos(o[0] + d[0] + lane, o[1] + d[1], o[2] + d[2]);
                        // Both the door block and the block above must be DoorBlocks whose
                        // f_52727_ value is not true, which the message treats as closed. This is
                        // checked before the lane is touched, and the state is saved.
                        for (BlockPos pos : List.of(at, at.m_7494_())) { BlockState state = level.m_8055_(pos); if (!(state.m_60734_() instanceof DoorBlock) || Boolean.TRUE.equals(state.m_61143_(DoorBlock.f_52727_))) throw new IllegalStateException("Invalid closed utility door " + pos); saved.put(pos, state); }
                        // a is centred on the door in x and half a block before it in z; b is 2
                        // blocks further. For a door at z=10, a.z=9.5 and b.z=11.5.
                        Vec3 a = new Vec3(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() - 0.5D); Vec3 b = a.m_82520_(0.0D, 0.0D, 2.0D);
                        // Forty ticks of +z input from a. For a door at z=10, ending beyond
                        // z=10.81 means the closed door let the player through.
                        place(p,a); for (int i = 0; i < 40; i++) travel(p, new Vec3(0.0D, 0.0D, 1.0D)); if (p.m_20189_() > at.m_123343_() + 0.81D) throw new IllegalStateException("Closed utility gate did not stop player " + at);
                        // The stop point is kept, then the player is reset to a. The lower half is
                        // used with open=true, and use checks that both halves report open. The
                        // player walks to b and back to a in one trace, and the upper half is used
                        // with open=false to close it.
                        double[] blocked = point(p); place(p,a); use(level,p,at,true); List<double[]> trace = new ArrayList<>(); record(p,trace); reach(p,b,trace); reach(p,a,trace); use(level,p,at.m_7494_(),false);
                        // manualInteractions counts the two use calls made for this lane.
                        gates.add(Map.of("origin", o, "link", name, "lane", lane, "door", new int[]{at.m_123341_(), at.m_123342_(), at.m_123343_()}, "closedStop", blocked, "trace", trace, "manualInteractions", 2));
                    }
                }
                // Once every lane has passed, each saved lower half is used again from one block
                // on the −z side so the tour can pass the gates. Upper halves are skipped because
                // use operates on both halves through the lower one.
                for (BlockPos at : saved.keySet()) if (saved.get(at).m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                    place(p, Vec3.m_82539_(at).m_82520_(0.0D, 0.0D, -1.0D));
                    use(level, p, at, true);
                }
                // Target order: hatches named hatch_0, hatch_1 and so on, then the destinations
                // with their own type, then the metro and the underpass. With no hatches, the tour
                // starts at the first destination.
                List<Map<String, Object>> targets = new ArrayList<>(); int index = 0; for (Map<String, Object> h : (List<Map<String, Object>>) sewer.get("hatches")) targets.add(Map.of("type", "hatch_" + index++, "target", (int[]) h.get("bottom")));
                for (Map<String, Object> dest : (List<Map<String, Object>>) sewer.get("destinations")) targets.add(Map.of("type", dest.get("type"), "target", (int[]) dest.get("target")));
                targets.add(Map.of("type", "metro", "target", (int[]) ((Map<String, Object>) sewer.get("metroLink")).get("metro"))); targets.add(Map.of("type", "underpass", "target", (int[]) ((Map<String, Object>) sewer.get("underpassLink")).get("top")));
                // This is the only placement in the tour; after it the player moves only through
                // reach, so the whole tour is one continuous walk.
                BlockPos current = world(o, (int[]) targets.get(0).get("target")); place(p, Vec3.m_82539_(current)); List<double[]> trace = new ArrayList<>(); List<int[]> route = new ArrayList<>(); List<Map<String,Object>> checkpoints = new ArrayList<>(); record(p,trace); route.add(coords(current)); checkpoints.add(Map.of("type", targets.get(0).get("type"), "target", coords(current), "traceIndex", 0, "pathIndex", 0));
                // The first path node is the current position, so it is skipped. traceIndex and
                // pathIndex point at the last trace sample and route node of each leg, letting
                // checkpoints be matched against the trace.
                for (Map<String, Object> target : targets.subList(1, targets.size())) { BlockPos end = world(o, (int[]) target.get("target")); List<BlockPos> path = find(level,p,o,current,end); for (BlockPos node : path.subList(1,path.size())) { reach(p,Vec3.m_82539_(node),trace); route.add(coords(node)); } current=end; checkpoints.add(Map.of("type", target.get("type"), "target", coords(end), "traceIndex", trace.size()-1, "pathIndex", route.size()-1)); }
                tours.add(Map.of("origin", o, "path", route, "trace", trace, "checkpoints", checkpoints));
            } finally { saved.forEach((at, state) -> level.m_7731_(at, state, 2)); saved.forEach((at, state) -> { if (!state.equals(level.m_8055_(at))) throw new IllegalStateException("Utility door restore failed " + at); }); }
        }
        // Step height and size are read from the player after the last metro; "passed" is fixed at
        // true because every failure throws instead of returning.
        return Map.of("passed", true, "jumpInput", false, "stepHeight", p.m_274421_(), "playerWidth", p.m_20205_(), "playerHeight", p.m_20206_(), "gates", gates, "tours", tours, "method", "native Player.travel with horizontal input/gravity; real DoorBlock.use; one initial placement per complete dry network tour; doors restored");
    }

    /**
     * Breadth-first search in which prev maps each reached block to its parent, with start mapped
     * to itself. Neighbours are the four horizontal steps, each at the same height, one up or one
     * down. They must stay within x −136..96, y −25..−1 and z −112..99 of the origin. A 0.6 by 1.8
     * box in each cell must pass m_45756_, and the same box 0.05 lower must fail it. The search
     * stops as soon as end is reached.
     */
    private static List<BlockPos> find(ServerLevel level, ServerPlayer p, int[] o, BlockPos start, BlockPos end) { Map<BlockPos,BlockPos> prev = new HashMap<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>(); prev.put(start,start); queue.add(start); while (!queue.isEmpty() && !prev.containsKey(end)) { BlockPos at = queue.removeFirst(); for (int[] v: new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) for (int dy: new int[]{0,1,-1}) { BlockPos next=at.m_7918_(v[0],dy,v[1]); int x=next.m_123341_()-o[0],y=next.m_123342_()-o[1],z=next.m_123343_()-o[2]; if (x<-136||x>96||z<-112||z>99||y<-25||y>-1||prev.containsKey(next)) continue; AABB box=new AABB(next.m_123341_()+0.2,next.m_123342_(),next.m_123343_()+0.2,next.m_123341_()+0.8,next.m_123342_()+1.8,next.m_123343_()+0.8); if(level.m_45756_(p,box)&&!level.m_45756_(p,box.m_82386_(0,-0.05,0))){prev.put(next,at);queue.add(next);} } }
        // The path is rebuilt from end back through prev and then reversed, so it starts with
        // start. When start equals end it is just [start].
        if(!prev.containsKey(end)) throw new IllegalStateException("No dry underground route "+start+" -> "+end); List<BlockPos> path=new ArrayList<>(); BlockPos at=end; while(!at.equals(start)){path.add(at);at=prev.get(at);} path.add(start); Collections.reverse(path); return path; }
    /**
     * The limit of 20.25 is 4.5 squared. The door is used through its block's m_6227_ with a hit
     * on the north face. The lower half is then found from either half, and both halves must end
     * with f_52727_ equal to open.
     */
    private static void use(ServerLevel level, ServerPlayer p, BlockPos at, boolean open) { if(p.m_20238_(Vec3.m_82512_(at))>20.25) throw new IllegalStateException("Utility door out of reach "+at); BlockState s=level.m_8055_(at); s.m_60734_().m_6227_(s,level,at,p,InteractionHand.MAIN_HAND,new BlockHitResult(Vec3.m_82512_(at),Direction.NORTH,at,false)); BlockPos lower=s.m_61143_(DoorBlock.f_52730_)==DoubleBlockHalf.LOWER?at:at.m_7495_(); if(Boolean.TRUE.equals(level.m_8055_(lower).m_61143_(DoorBlock.f_52727_))!=open||Boolean.TRUE.equals(level.m_8055_(lower.m_7494_()).m_61143_(DoorBlock.f_52727_))!=open) throw new IllegalStateException("Cannot operate both utility door halves "+at); }
    private static void place(ServerPlayer p, Vec3 at) { p.m_6034_(at.f_82479_,at.f_82480_,at.f_82481_); p.m_20256_(Vec3.f_82478_); p.m_6853_(true); }
    /**
     * Throws if any of the three player flags is set, so that only ordinary walking input is
     * driven.
     */
    private static void travel(ServerPlayer p, Vec3 input) { p.m_6862_(false); if(p.m_150110_().f_35935_||p.m_5833_()||p.f_19794_) throw new IllegalStateException("Nonordinary network movement"); p.m_7023_(input); }
    /**
     * Runs at most 150 ticks. It stops once m_165924_ of the offset is under 0.12, y is within
     * 0.01 and m_20096_ holds. Input per axis is 8×offset − 12×velocity, clamped. At rest 0.5
     * blocks away this gives 4, clamped to 1. At 0.05 away moving 0.03 it gives 0.4 − 0.36 = 0.04.
     * Every tick is recorded.
     */
    private static void reach(ServerPlayer p, Vec3 end, List<double[]> trace) { for(int i=0;i<150;i++){ if(p.m_20182_().m_82546_(end).m_165924_()<0.12&&Math.abs(p.m_20186_()-end.f_82480_)<0.01&&p.m_20096_()) return; Vec3 v=p.m_20184_(); travel(p,new Vec3(clamp((end.f_82479_-p.m_20185_())*8-v.f_82479_*12),0,clamp((end.f_82481_-p.m_20189_())*8-v.f_82481_*12))); record(p,trace); } throw new IllegalStateException("Blocked continuous underground walk to "+end+" at "+p.m_20182_()); }
    /**
     * Limits each input axis to the range −1..1.
     */
    private static double clamp(double v) { return Math.max(-1,Math.min(1,v)); }
    /**
     * world adds the origin offsets to a plan coordinate; point and coords copy positions into
     * plain arrays for the report.
     */
    private static double[] point(ServerPlayer p){return new double[]{p.m_20185_(),p.m_20186_(),p.m_20189_()};} private static void record(ServerPlayer p,List<double[]>trace){trace.add(point(p));} private static BlockPos world(int[]o,int[]p){return new BlockPos(o[0]+p[0],o[1]+p[1],o[2]+p[2]);} private static int[] coords(BlockPos p){return new int[]{p.m_123341_(),p.m_123342_(),p.m_123343_()};}
}
