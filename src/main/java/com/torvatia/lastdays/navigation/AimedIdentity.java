/*
 * Finds the entity under a player's crosshair and rates it neutral, friend or hostile for the
 * reticle. pick casts a ray that only identifiable, visible, living entities can stop, never
 * through blocks. disposition then applies separate rules for players, human NPCs and everything
 * else.
 */
package com.torvatia.lastdays.navigation;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.gameplay.FactionRelations;
import com.torvatia.lastdays.gameplay.FactionStanding;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.StoryGroups;
import com.torvatia.lastdays.player.LastDaysCapabilities;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

/** Reticle disposition for the entity under the crosshair. */
public final class AimedIdentity {
    public static final int NEUTRAL = 0;
    public static final int FRIEND = 1;
    public static final int HOSTILE = 2;

    private AimedIdentity() {}

    /** Only players, villagers and infected are identified. */
    public static boolean identifies(Entity entity) {
        return entity instanceof Player || entity instanceof AbstractVillager
                || entity instanceof InfectedEntity;
    }

    /** Ray cast for the nearest identifiable living entity that no block hides. */
    public static LivingEntity pick(Player viewer, double reach) {
        Vec3 eye = viewer.m_146892_();
        // Ray from the eye along the view direction, reach blocks long.
        Vec3 end = eye.m_82549_(viewer.m_20252_(1.0F).m_82490_(reach));
        Vec3 blockEnd = end;
        // Squared distance to the first collider block, or to the ray end if none; it starts as
        // the cutoff and shrinks with each closer hit, leaving the nearest entity.
        double blockDistance = eye.m_82557_(viewer.m_9236_().m_45547_(new ClipContext(eye,
                blockEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer)).m_82450_());
        LivingEntity result = null;
        for (LivingEntity candidate : viewer.m_9236_().m_6443_(LivingEntity.class,
                viewer.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0), entity ->
                        entity != viewer && entity.m_6084_() && entity.m_6087_()
                                && !entity.m_5833_() && !entity.m_20177_(viewer)
                                && identifies(entity))) {
            // Boxes are grown by 0.08 so near misses still count.
            Optional<Vec3> point = candidate.m_20191_().m_82400_(0.08).m_82371_(eye, end);
            if (point.isPresent() && eye.m_82557_(point.get()) < blockDistance) {
                blockDistance = eye.m_82557_(point.get()); result = candidate;
            }
        }
        // Null when nothing identifiable is hit before a block.
        return result;
    }

    public static int disposition(Player viewer, LivingEntity target) {
        if (target instanceof Player player) {
            // Story groups are only compared between two server players; a null group never counts
            // as shared.
            if (viewer instanceof ServerPlayer self && player instanceof ServerPlayer other) {
                StoryGroups groups = StoryGroups.get(self);
                StoryGroups.Group own = groups.group(self);
                if (own != null && own == groups.group(other)) return FRIEND;
            }
            if (viewer.m_7307_(player)
                    || LastDaysRules.enabled(viewer.m_9236_()) && !LastDaysRules.rules(viewer.m_9236_())
                            .m_46207_(LastDaysRules.PVP)) return FRIEND;
            boolean lockedAsAggressor = viewer.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .map(data -> data.reputation().defendingAgainst(
                            player.m_20148_(), viewer.m_9236_().m_46467_())).orElse(false);
            return lockedAsAggressor || FactionRelations.hostile(viewer, player) ? HOSTILE : NEUTRAL;
        }
        if (target instanceof HumanNpc npc) {
            // Targeting the viewer, having been attacked by them or faction hostility wins over
            // any trust.
            if (npc.m_5448_() == viewer || npc.attackedBy(viewer)
                    || FactionRelations.hostile(viewer, npc)) return HOSTILE;
            return viewer.m_7307_(npc) || FactionStanding.trust(viewer,
                    FactionStanding.group(npc)) >= 40 ? FRIEND : NEUTRAL;
        }
        // Other entities: hostility is checked before alliance.
        return FactionRelations.hostile(viewer, target) ? HOSTILE
                : viewer.m_7307_(target) ? FRIEND : NEUTRAL;
    }
}
