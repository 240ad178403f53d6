/*
 * Decides whether a block position is a fair place for a player to stand, moves a newly spawned
 * player to such a place when needed, and gives them a timed spawn grace. start reads the rules,
 * stores the grace ticks in the player's data capability and, when the SAFE_SPAWN rule is on,
 * calls relocate. relocate builds a threat list once and tests each candidate with safeAt,
 * supported and clear. The attack handler reads those grace ticks through protectedPlayer and
 * cancels attacks both on and by a player whose grace is above zero.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class SpawnSafety {
    private SpawnSafety() {}

    /**
     * Any single true term makes the state a hazard. The bonfire term needs both the
     * LegacyBonfireBlock type and a true LIT property, so an unlit bonfire passes.
     */
    private static boolean hazard(BlockState state) {
        return !state.m_60819_().m_76178_()
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60734_() instanceof LegacyBonfireBlock && state.m_61143_(LegacyBonfireBlock.LIT)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_);
    }

    /**
     * Checks the three blocks a standing player touches: the block below the feet, the feet block
     * and the head block.
     */
    public static boolean safeAt(ServerLevel world, BlockPos feet) {
        // Rejects the position when the level's first check on it fails, when the feet are at or
        // below the lower limit, or when the head block would reach the upper limit. For example,
        // with an upper value of 100, feet at 99 fail because 99 + 1 >= 100.
        if (!world.m_46805_(feet) || feet.m_123342_() <= world.m_141937_()
                || feet.m_123342_() + 1 >= world.m_151558_()) {
            return false;
        }
        BlockState ground = world.m_8055_(feet.m_7495_());
        BlockState lower = world.m_8055_(feet);
        BlockState upper = world.m_8055_(feet.m_7494_());
        // All three states must be non-hazards, and the ground must pass the face check for its UP
        // face. Both the feet and head states must have an empty shape at their positions, so a
        // slab at the feet already fails here.
        return !hazard(ground) && !hazard(lower) && !hazard(upper)
                && ground.m_60783_(world, feet.m_7495_(), Direction.UP)
                && lower.m_60812_(world, feet).m_83281_()
                && upper.m_60812_(world, feet.m_7494_()).m_83281_();
    }

    /**
     * Collects every safe feet position in the 9 by 9 columns around at, trying heights 0, -1 and
     * +1 in that order, so at most 243 positions come back. The list is then shuffled with the
     * supplied random, so the x = -4, z = -4 corner does not always come first.
     */
    static List<BlockPos> nearbyFloors(ServerLevel world, BlockPos at, RandomSource random) {
        ArrayList<BlockPos> result = new ArrayList<>();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y : new int[]{0, -1, 1}) {
                    BlockPos feet = at.m_7918_(x, y, z);
                    if (world.m_46805_(feet) && safeAt(world, feet)) {
                        result.add(feet);
                    }
                }
            }
        }
        // Fisher-Yates shuffle
        for (int i = result.size() - 1; i > 0; i--) {
            // Picks other from 0 to i inclusive, so an element may stay in place, which keeps
            // every ordering equally likely.
            int other = random.m_188503_(i + 1);
            BlockPos swap = result.get(i);
            result.set(i, result.get(other));
            result.set(other, swap);
        }
        return result;
    }

    /**
     * Returns true when the player may stay or was moved, and false when no candidate passed; a
     * false result leaves the player where they were.
     */
    public static boolean relocate(ServerPlayer player) {
        ServerLevel world = player.m_284548_();
        BlockPos origin = player.m_20183_();
        // canopy is true when the block under the feet or at the feet carries the first tag. It
        // widens the threat box, forbids staying put and lets the search drop further.
        boolean canopy = world.m_8055_(origin.m_7495_()).m_204336_(BlockTags.f_13035_)
                || world.m_8055_(origin).m_204336_(BlockTags.f_13035_);
        // The threat list is built once around the original position: 32 blocks each way
        // horizontally, and 32 or, with canopy, 40 vertically. It keeps mobs passing the first
        // check that are either Enemy, or enabled HumanNpc mobs hostile by faction or attacked by
        // this player.
        List<Mob> threats = world.m_6443_(Mob.class, new AABB(origin).m_82377_(32, canopy ? 40 : 32, 32),
                mob -> mob.m_6084_()
                        && (mob instanceof Enemy || mob instanceof HumanNpc npc && npc.enabled()
                        && (FactionRelations.hostile(npc, player) || npc.attackedBy(player))));
        // Without canopy, the current spot is kept when it is safeAt or supported, has no close
        // threat and passes the level's check on the player; nothing moves in that case.
        if (!canopy && (safeAt(world, origin) || supported(player)) && clear(threats, origin)
                && world.m_45786_(player)) {
            return true;
        }
        // Pass 0 keeps the original height in each column, and pass 1 uses the column top from the
        // MOTION_BLOCKING_NO_LEAVES heightmap. All same-level spots are therefore tried before any
        // surface spot.
        for (int pass = 0; pass < 2; pass++) {
            // Rings grow outward 2 blocks at a time up to 24, and offsets also step by 2, so only
            // even offsets are visited. Radius 0 is the origin alone; radius 2 gives the 8 cells
            // with dx and dz in -2, 0 and 2.
            for (int radius = 0; radius <= 24; radius += 2) {
                for (int dx = -radius; dx <= radius; dx += 2) {
                    for (int dz = -radius; dz <= radius; dz += 2) {
                        // Skips interior cells already visited by smaller rings; a cell belongs to
                        // this ring only when its larger offset equals the radius.
                        if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        int x = origin.m_123341_() + dx;
                        int z = origin.m_123343_() + dz;
                        // Columns failing the level's check at the original height are skipped
                        // before the heightmap is read.
                        if (!world.m_46805_(new BlockPos(x, origin.m_123342_(), z))) {
                            continue;
                        }
                        int y = pass == 0
                                ? origin.m_123342_()
                                : world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        // Caps the height change at 8 up and 8 down, or 32 down with canopy. For
                        // example, origin y 70 with canopy accepts y from 38 to 78.
                        if (y - origin.m_123342_() > 8 || origin.m_123342_() - y > (canopy ? 32 : 8)) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState support = world.m_8055_(pos.m_7495_());
                        // With canopy, a spot standing on either of the two tags is skipped.
                        if (canopy && (support.m_204336_(BlockTags.f_13035_)
                                || support.m_204336_(BlockTags.f_13106_))) {
                            continue;
                        }
                        // The body box is centred on the block, with the player's current width
                        // and height. The level check on it must pass, as well as safeAt and
                        // clear.
                        double half = player.m_20205_() / 2.0;
                        AABB body = new AABB(x + 0.5 - half, y, z + 0.5 - half,
                                x + 0.5 + half, y + player.m_20206_(), z + 0.5 + half);
                        if (!safeAt(world, pos) || !clear(threats, pos)
                                || !world.m_45756_(player, body)) {
                            continue;
                        }
                        // A FakePlayer is positioned directly; any other player goes through the
                        // call that also takes the level and two values read from the player.
                        if (player instanceof FakePlayer) {
                            player.m_6034_(x + 0.5, y, z + 0.5);
                        } else {
                            player.m_8999_(world, x + 0.5, y, z + 0.5, player.m_146908_(), player.m_146909_());
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lets a spot count when the player rests on a block that is not a full block, such as a slab.
     * No hazard may be at the feet, head or ground, and the level check must fail for the player's
     * box lowered by 0.05.
     */
    private static boolean supported(ServerPlayer player) {
        ServerLevel world = player.m_284548_();
        BlockPos feet = player.m_20183_();
        return world.m_46805_(feet)
                && !hazard(world.m_8055_(feet))
                && !hazard(world.m_8055_(feet.m_7494_()))
                && !hazard(world.m_8055_(feet.m_7495_()))
                && !world.m_45756_(player, player.m_20191_().m_82386_(0.0, -0.05, 0.0));
    }

    /**
     * A position is clear when no threat's distance value to the point made from pos is under 64.
     * Only mobs in relocate's threat box are ever checked.
     */
    private static boolean clear(List<Mob> threats, BlockPos pos) {
        Vec3 point = Vec3.m_82539_(pos);
        return threats.stream().noneMatch(mob -> mob.m_20238_(point) < 64);
    }

    public static void start(ServerPlayer player) {
        // Returns before touching grace when the rules are off or the player is in either of the
        // two excluded states.
        if (!LastDaysRules.enabled(player.m_9236_()) || player.m_7500_() || player.m_5833_()) {
            return;
        }
        // Grace is the SPAWN_GRACE rule bounded to 0..30, times 20: a value of 10 gives 200 ticks,
        // and 0 gives none. Grace is set before relocation, so it applies whether or not a spot is
        // found.
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data ->
                data.setSpawnGraceTicks(LastDaysRules.bounded(player.m_9236_(),
                        LastDaysRules.SPAWN_GRACE, 0, 30) * 20));
        // Only a non-FakePlayer whose relocation found no spot gets the action-bar message.
        if (LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.SAFE_SPAWN)
                && !relocate(player) && !(player instanceof FakePlayer)) {
            player.m_5661_(Component.m_237113_(
                    "Безопасное место рядом не найдено. Найдите укрытие; защита появления временная."), true);
        }
    }

    /**
     * False when the rules are off or the player has no data capability; true only while grace
     * ticks are above zero.
     */
    public static boolean protectedPlayer(Player player) {
        return LastDaysRules.enabled(player.m_9236_())
                && player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .map(data -> data.spawnGraceTicks() > 0)
                .orElse(false);
    }

    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        // Damage of this one type is never cancelled, even for protected players.
        if (event.getSource().m_276093_(DamageTypes.f_286979_)) {
            return;
        }
        // Cancels when the victim is a protected player or the source entity is a protected
        // player, so grace blocks both taking and dealing attacks.
        if (event.getEntity() instanceof Player victim && protectedPlayer(victim)
                || event.getSource().m_7639_() instanceof Player attacker && protectedPlayer(attacker)) {
            event.setCanceled(true);
        }
    }
}
