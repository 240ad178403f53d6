/*
 * Runs patrol and retreat behaviour for plain human NPCs around a home point taken from a storage
 * block. tick picks an origin now and then, records territory for natural-rank leaders, and counts
 * down the search, pause, cooldown and shot timers. patrolGoal and retreatGoal build AI goals that
 * read and write those same fields. Patrol makes followers trail a living leader, while a leader
 * picks storage destinations through supplies and chooseDestination and walks there with walkTo.
 * Retreat uses chooseCover to pick a spot away from the target, moves there while firing, then
 * sets a cooldown. save and load carry the state through a CompoundTag.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.entity.HumanNpc;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NpcCityBehaviour {
    private final HumanNpc npc;
    /**
     * origin is the home point and also anchors the patrol radius; destination is the current
     * patrol target and cover the retreat spot. All three stay null until set, and most behaviour
     * does nothing while origin is null.
     */
    private BlockPos origin, destination, cover;
    /**
     * findOrigin passes the NPC's own UUID here, so a value equal to that UUID marks the NPC as
     * its group's leader.
     */
    private UUID leader;
    /**
     * Kept within 1..4 by creditFollower, inheritGroupSlots and load.
     */
    private int groupSlots = 1;
    private int memberSlot;
    /**
     * Tick counters. tick lowers search and pause only while NPC_PATROLS is on, and cooldown and
     * shot only while NPC_RETREAT is on. The goals run the repath, route and retreat counters
     * themselves.
     */
    private int searchTicks, pauseTicks, retreatTicks, retreatCooldown, shotTicks, repathTicks, routeTicks;

    public NpcCityBehaviour(HumanNpc npc) { this.npc = npc; }
    public BlockPos origin() { return origin; }
    public BlockPos destination() { return destination; }
    public BlockPos cover() { return cover; }
    public int retreatTicks() { return retreatTicks; }
    public UUID leader() { return leader; }
    public int groupSlots() { return groupSlots; }
    public int memberSlot() { return memberSlot; }
    public void creditFollower() { groupSlots = Math.min(4, groupSlots + 1); }
    /**
     * Clamped to 0..3, so 7 becomes 3 and -1 becomes 0.
     */
    public void memberSlot(int value) { memberSlot = Math.max(0, Math.min(3, value)); }
    /**
     * Can only raise the count, capped at 4. From 2, an input of 6 gives 4, while an input of 1
     * leaves it at 2.
     */
    void inheritGroupSlots(int slots) { groupSlots = Math.max(groupSlots, Math.min(4, slots)); }

    /**
     * Clears the destination and the search, route and pause timers, so the patrol goal looks for
     * a new destination on its next tick.
     */
    public void configure(BlockPos point, UUID groupLeader) {
        origin = point.m_7949_();
        leader = groupLeader;
        destination = null;
        searchTicks = routeTicks = pauseTicks = 0;
        restrict();
    }

    /**
     * The class must be exactly HumanNpc, not a subclass, and NPCs whose persistent data carries
     * any of these keys take no part.
     */
    boolean ordinary() {
        return npc.getClass() == HumanNpc.class && !npc.getPersistentData().m_128441_("LastDaysSupplyBattle")
                && !npc.getPersistentData().m_128403_("Commander") && !npc.getPersistentData().m_128403_("Helicopter");
    }

    /**
     * Both goals and both choose methods need this stricter test; tick needs only ordinary,
     * enabled and the m_21525_ check.
     */
    private boolean available() {
        return ordinary() && npc.enabled() && npc.m_6084_() && !npc.m_21525_() && npc.m_7962_() == null
                && !npc.questConversationActive();
    }

    /**
     * The rule value is kept within 16..96 blocks.
     */
    private int radius() { return LastDaysRules.bounded(npc.m_9236_(), LastDaysRules.NPC_PATROL_RADIUS, 16, 96); }
    /**
     * Traders get a fixed 8-block leash whatever the patrol rule says.
     */
    private void restrict() { if (origin != null) npc.m_21446_(origin, npc.kind() == HumanNpc.Kind.TRADER ? 8 : radius()); }

    public void tick() {
        // Client-side, non-ordinary or disabled NPCs return before any timer moves.
        if (npc.m_9236_().f_46443_ || !ordinary() || !npc.enabled() || npc.m_21525_()) return;
        // This runs once every 1200 ticks, at a phase set by the UUID hash so NPCs scan at
        // different times. A hash of -5 gives floorMod 1195, whereas a plain % would give -5,
        // which never matches.
        if (origin == null && npc.getPersistentData().m_128471_("LastDaysRankNatural")
                && npc.f_19797_ % 1200 == Math.floorMod(npc.m_20148_().hashCode(), 1200))
            findOrigin();
        if (origin == null) return;
        // The leash is reapplied on every tick, so a change to the radius rule takes effect
        // without a reload.
        restrict();
        if (npc.m_6084_() && npc.m_20148_().equals(leader) && npc.getPersistentData().m_128471_("LastDaysRankNatural")
                && npc.f_19797_ % 1200 == Math.floorMod(npc.m_20148_().hashCode(), 1200))
            NpcTerritories.get((ServerLevel) npc.m_9236_()).record(origin, npc.m_9236_().m_46467_());
        // All timers stay frozen while the NPC is unavailable.
        if (!available()) return;
        if (LastDaysRules.rules(npc.m_9236_()).m_46207_(LastDaysRules.NPC_PATROLS)) {
            if (searchTicks > 0) searchTicks--;
            if (pauseTicks > 0) pauseTicks--;
        }
        if (LastDaysRules.rules(npc.m_9236_()).m_46207_(LastDaysRules.NPC_RETREAT)) {
            if (retreatCooldown > 0) retreatCooldown--;
            if (shotTicks > 0) shotTicks--;
        }
    }

    // Scans the NPC's own chunk plus three random loaded chunks nearby for usable storage blocks.
    private List<BlockPos> supplies(int distance) {
        ServerLevel world = (ServerLevel) npc.m_9236_();
        ArrayList<BlockPos> result = new ArrayList<>();
        // Block coordinates shifted right by 4 give chunk coordinates.
        int baseX = npc.m_146903_() >> 4, baseZ = npc.m_146907_() >> 4;
        for (int probe = 0; probe < 4; probe++) {
            // Probe 0 is the NPC's own chunk; the other probes offset by -2..2 on each axis. Two
            // probes can land on the same chunk, and the list then holds duplicate positions.
            int x = baseX + (probe == 0 ? 0 : world.f_46441_.m_188503_(5) - 2);
            int z = baseZ + (probe == 0 ? 0 : world.f_46441_.m_188503_(5) - 2);
            LevelChunk chunk = world.m_7726_().m_7131_(x, z);
            if (chunk == null) continue;
            int inspected = 0;
            for (BlockEntity tile : chunk.m_62954_().values()) {
                // Only the first 64 block entities of each chunk are looked at, and non-storage
                // ones count toward that limit.
                if (++inspected > 64) break;
                // Squared distances are compared, so a distance of 16 means 256.
                if (tile instanceof StorageBlockEntity && NpcHabitats.allows(npc.kind(), (StorageBlockEntity) tile)
                        && npc.m_20238_(Vec3.m_82512_(tile.m_58899_())) <= distance * distance
                        && !WorldEvents.reserved(world, tile.m_58899_()))
                    result.add(tile.m_58899_().m_7949_());
            }
        }
        return result;
    }

    private void findOrigin() {
        List<BlockPos> points = supplies(16);
        // The first qualifying storage within 16 blocks becomes the origin, and the NPC leads
        // itself.
        if (!points.isEmpty()) configure(points.get(0), npc.m_20148_());
    }

    // Looks up to four blocks above and below for a spot where the NPC's body fits.
    private BlockPos safeFloor(int x, int y, int z) {
        ServerLevel world = (ServerLevel) npc.m_9236_();
        // Candidates are tried as y, y+1, y-1, y+2, y-2 and so on up to y±4, nine in all. At each
        // offset the higher spot wins.
        for (int offset = 0; offset <= 4; offset++)
            for (int sign : offset == 0 ? new int[]{1} : new int[]{1, -1}) {
                BlockPos feet = new BlockPos(x, y + sign * offset, z);
                if (world.m_46805_(feet) && world.m_143340_(feet) && SpawnSafety.safeAt(world, feet)
                        && world.m_45756_(npc, npc.m_20191_().m_82383_(Vec3.m_82539_(feet).m_82546_(npc.m_20182_()))))
                    return feet;
            }
        return null;
    }

    public boolean chooseDestination(BlockPos point) {
        // A point is refused unless it is a storage block this NPC kind may use, is unreserved,
        // lies within radius of origin, and is at least 8 blocks from the NPC (squared 64).
        if (!(npc.m_9236_() instanceof ServerLevel world) || origin == null || !available()
                || !LastDaysRules.rules(world).m_46207_(LastDaysRules.NPC_PATROLS) || !world.m_46805_(point)
                || !(world.m_7702_(point) instanceof StorageBlockEntity storage)
                || !NpcHabitats.allows(npc.kind(), storage) || WorldEvents.reserved(world, point)
                || point.m_123331_(origin) > radius() * radius() || npc.m_20238_(Vec3.m_82512_(point)) < 64) return false;
        // Up to 8 random offsets, each in -3..3 on both axes.
        for (int attempt = 0; attempt < 8; attempt++) {
            int dx = world.f_46441_.m_188503_(7) - 3, dz = world.f_46441_.m_188503_(7) - 3;
            // Offsets closer than 2 on both axes are skipped, so the NPC stands 2–3 blocks from
            // the storage block. For example, (1,-1) is skipped and (2,0) is kept.
            if (Math.max(Math.abs(dx), Math.abs(dz)) < 2) continue;
            BlockPos feet = safeFloor(point.m_123341_() + dx, point.m_123342_(), point.m_123343_() + dz);
            if (feet != null && world.m_46832_(npc.m_20183_(), feet)) {
                destination = feet;
                // Resetting this restarts the 1200-tick route timeout in the patrol goal.
                routeTicks = 0;
                return true;
            }
        }
        return false;
    }

    // Paths straight to the goal, or to an intermediate point 12, 8 or 4 blocks along the way.
    private boolean walkTo(BlockPos goal, double speed) {
        ServerLevel world = (ServerLevel) npc.m_9236_();
        if (!world.m_46805_(goal) || !world.m_143340_(goal) || !world.m_46832_(npc.m_20183_(), goal))
            return false;
        Vec3 delta = Vec3.m_82539_(goal).m_82546_(npc.m_20182_());
        BlockPos tried = null;
        // If the goal is closer than a length, the goal itself is the target. With a goal 10
        // blocks away, length 12 tries the goal, then 8 and 4 try points 8 and 4 blocks along.
        for (int length : new int[]{12, 8, 4}) {
            BlockPos target = goal;
            if (delta.m_82556_() > length * length) {
                Vec3 step = npc.m_20182_().m_82549_(delta.m_82541_().m_82490_(length));
                // The floor search starts at the NPC's current Y, not the goal's.
                target = safeFloor((int) Math.floor(step.f_82479_), npc.m_146904_(), (int) Math.floor(step.f_82481_));
                if (target == null) continue;
            }
            // The path is skipped when the target equals the last one tried. For a goal 3 blocks
            // away, all three lengths yield the goal, but only one path is built.
            if (target.equals(tried)) continue;
            tried = target;
            Path path = npc.m_21573_().m_7864_(target, 0);
            if (path != null && path.m_77403_() && npc.m_21573_().m_26536_(path, speed)) return true;
        }
        return false;
    }

    public boolean chooseCover(LivingEntity target) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || origin == null || !available()
                || !LastDaysRules.rules(world).m_46207_(LastDaysRules.NPC_RETREAT) || target == null || !npc.m_6779_(target)) return false;
        // The angle points from the target toward the NPC.
        double away = Math.atan2(npc.m_20189_() - target.m_20189_(), npc.m_20185_() - target.m_20185_());
        BlockPos fallback = null;
        double old = npc.m_20280_(target);
        for (int attempt = 0; attempt < 8; attempt++) {
            // A random spread of ±90° around the away direction, at 10–16 blocks.
            double angle = away + (world.f_46441_.m_188500_() - 0.5) * Math.PI;
            int distance = 10 + world.f_46441_.m_188503_(7);
            BlockPos pos = safeFloor(npc.m_146903_() + (int) (Math.cos(angle) * distance), npc.m_146904_(),
                    npc.m_146907_() + (int) (Math.sin(angle) * distance));
            // The candidate must stay within radius of origin and add at least 16 to the target's
            // squared distance. If the old squared distance is 25, at least 41 is needed.
            if (pos == null || pos.m_123331_(origin) > radius() * radius() || target.m_20238_(Vec3.m_82539_(pos)) < old + 16
                    || !world.m_46832_(npc.m_20183_(), pos) || !world.m_46832_(pos, target.m_20183_())) continue;
            Path path = npc.m_21573_().m_7864_(pos, 0);
            if (path == null || !path.m_77403_()) continue;
            // A ray from the candidate at eye height to the target's eyes. Any block hit means the
            // view is blocked, and that candidate is taken at once.
            BlockHitResult hit = world.m_45547_(new ClipContext(Vec3.m_82539_(pos).m_82520_(0, npc.m_20192_(), 0),
                    target.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
            if (hit.m_6662_() != HitResult.Type.MISS) { cover = pos; return true; }
            // Open candidates are kept only as a fallback, and the last one found wins.
            fallback = pos;
        }
        cover = fallback;
        return cover != null;
    }

    public Goal retreatGoal() {
        return new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            public boolean m_8036_() {
                // Either an unfinished retreat with cover goes on, or after the cooldown one
                // trigger must hold: health at or below the NPC's fraction of max, being a trader,
                // or the ammunition case. chooseCover comes last, so it runs and sets cover only
                // once everything else has passed.
                LivingEntity target = npc.m_5448_();
                return origin != null && available() && LastDaysRules.rules(npc.m_9236_()).m_46207_(LastDaysRules.NPC_RETREAT)
                        && target != null && npc.m_6779_(target) && (retreatTicks > 0 && cover != null
                        || retreatCooldown == 0 && (npc.m_21223_() <= npc.m_21233_() * npc.retreatHealthFraction()
                        || npc.kind() == HumanNpc.Kind.TRADER || !npc.m_21205_().m_41619_() && npc.ammunition() == 0
                        && WeaponMagazineState.rounds(npc.m_21206_()) == 0) && chooseCover(target));
            }
            public boolean m_8045_() {
                return available() && LastDaysRules.rules(npc.m_9236_()).m_46207_(LastDaysRules.NPC_RETREAT) && retreatTicks > 0
                        && cover != null && npc.m_5448_() != null && npc.m_6779_(npc.m_5448_());
            }
            // A fresh retreat gets 120 ticks, while a resumed one, for example after load, keeps
            // what is left. Setting repath to 0 makes it path at once.
            public void m_8056_() { if (retreatTicks == 0) retreatTicks = 120; repathTicks = 0; }
            public void m_8037_() {
                LivingEntity target = npc.m_5448_();
                npc.m_21563_().m_24960_(target, 30, 30);
                // The post-decrement repaths on the first tick and then every 21 ticks (20 down to
                // 0, then a path).
                if (repathTicks-- <= 0) { repathTicks = 20; walkTo(cover, 1.15); }
                // The 35-tick shot delay is set only when fireAt reports a shot.
                if (shotTicks == 0 && npc.fireAt(target)) shotTicks = 35;
                // Clearing cover ends the goal through canContinue, and the 80-tick cooldown
                // blocks an immediate new retreat.
                if (--retreatTicks <= 0) { cover = null; retreatCooldown = 80; }
            }
            public void m_8041_() { npc.m_21573_().m_26573_(); }
        };
    }

    public Goal patrolGoal() {
        return new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE)); }
            public boolean m_8036_() { return origin != null && available() && npc.kind() != HumanNpc.Kind.TRADER && npc.m_5448_() == null
                        && pauseTicks == 0 && LastDaysRules.rules(npc.m_9236_()).m_46207_(LastDaysRules.NPC_PATROLS); }
            // Because this repeats canUse, a new target, a started pause or a rule change stops
            // the patrol.
            public boolean m_8045_() { return m_8036_(); }
            public void m_8056_() { repathTicks = 0; }
            public void m_8037_() {
                ServerLevel world = (ServerLevel) npc.m_9236_();
                if (leader != null && !leader.equals(npc.m_20148_())) {
                    Entity entity = world.m_8791_(leader);
                    if (entity instanceof HumanNpc && ((HumanNpc) entity).m_6084_()) {
                        // Followers more than 4 blocks away (squared 16) repath to the leader
                        // every 21 ticks.
                        if (npc.m_20280_(entity) > 16 && repathTicks-- <= 0) {
                            repathTicks = 20;
                            walkTo(entity.m_20183_(), 0.95);
                        }
                        // A follower with a living leader never searches for destinations.
                        return;
                    }
                    NpcGroupRecovery recovery = NpcGroupRecovery.get(world);
                    // A death is recorded only when the leader entity is found dead. An entity
                    // that is not found is simply resolved again.
                    if (entity instanceof HumanNpc && !((HumanNpc) entity).m_6084_()) recovery.recordDeath((HumanNpc) entity);
                    leader = recovery.resolve(npc, leader);
                    // Only if this NPC has been resolved as leader does it go on patrolling alone
                    // on this tick.
                    if (!npc.m_20148_().equals(leader)) return;
                }
                if (destination == null && searchTicks == 0) {
                    // Searching happens at most once per 200 counted ticks, and the first storage
                    // point that chooseDestination accepts is kept.
                    searchTicks = 200;
                    for (BlockPos point : supplies(radius()))
                        if (chooseDestination(point)) break;
                }
                if (destination == null) return;
                // Arrival within 2 blocks (squared 4) starts a 100-tick pause, which also ends the
                // goal.
                if (npc.m_20238_(Vec3.m_82539_(destination)) <= 4) {
                    destination = null;
                    pauseTicks = 100;
                    routeTicks = 0;
                    npc.m_21573_().m_26573_();
                } else if (++routeTicks > 1200) {
                    destination = null;
                    routeTicks = 0;
                    pauseTicks = 100;
                    npc.m_21573_().m_26573_();
                } else if (repathTicks-- <= 0) {
                    repathTicks = 20;
                    walkTo(destination, 0.85);
                }
            }
            public void m_8041_() { npc.m_21573_().m_26573_(); }
        };
    }

    /**
     * Null positions and the leader are left out, but every counter is written.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (origin != null) tag.m_128365_("Origin", NbtUtils.m_129224_(origin));
        if (destination != null) tag.m_128365_("Destination", NbtUtils.m_129224_(destination));
        if (cover != null) tag.m_128365_("Cover", NbtUtils.m_129224_(cover));
        if (leader != null) tag.m_128362_("Leader", leader);
        tag.m_128405_("GroupSlots", groupSlots);
        tag.m_128405_("MemberSlot", memberSlot);
        tag.m_128405_("Search", searchTicks);
        tag.m_128405_("Pause", pauseTicks);
        tag.m_128405_("Retreat", retreatTicks);
        tag.m_128405_("RetreatCooldown", retreatCooldown);
        tag.m_128405_("Shot", shotTicks);
        tag.m_128405_("RouteTicks", routeTicks);
        return tag;
    }

    public void load(CompoundTag tag) {
        // A missing key leaves that field null, which for origin turns off all behaviour.
        origin = tag.m_128441_("Origin") ? NbtUtils.m_129239_(tag.m_128469_("Origin")) : null;
        destination = tag.m_128441_("Destination") ? NbtUtils.m_129239_(tag.m_128469_("Destination")) : null;
        cover = tag.m_128441_("Cover") ? NbtUtils.m_129239_(tag.m_128469_("Cover")) : null;
        leader = tag.m_128403_("Leader") ? tag.m_128342_("Leader") : null;
        // Counters are clamped to the highest values the code itself sets. A stored Retreat of 500
        // loads as 120.
        groupSlots = tag.m_128441_("GroupSlots") ? Math.max(1, Math.min(4, tag.m_128451_("GroupSlots"))) : 1;
        memberSlot = Math.max(0, Math.min(3, tag.m_128451_("MemberSlot")));
        searchTicks = Math.max(0, Math.min(200, tag.m_128451_("Search")));
        pauseTicks = Math.max(0, Math.min(100, tag.m_128451_("Pause")));
        retreatTicks = Math.max(0, Math.min(120, tag.m_128451_("Retreat")));
        retreatCooldown = Math.max(0, Math.min(80, tag.m_128451_("RetreatCooldown")));
        shotTicks = Math.max(0, Math.min(35, tag.m_128451_("Shot")));
        routeTicks = Math.max(0, Math.min(1200, tag.m_128451_("RouteTicks")));
        // Reapplies the leash for the loaded origin.
        restrict();
    }
}
