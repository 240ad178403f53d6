// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    /** The nearest entity (inflated by 0.3) that the segment from..to passes through, or null. */
    public static EntityHitResult m_37304_(Level level, Entity source, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 where = null;
        for (Entity e : level.m_6249_(source, box, filter)) {
            Optional<Vec3> clip = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (clip.isEmpty()) continue;
            double d = from.m_82557_(clip.get());
            if (d < best) { best = d; hit = e; where = clip.get(); }
        }
        return hit == null ? null : new EntityHitResult(hit, where);
    }

    /** What an entity moving by its velocity this tick runs into: an entity first, else the block hit (or a miss). */
    public static HitResult m_278158_(Entity entity, Predicate<Entity> filter) {
        Vec3 from = entity.m_20182_(), motion = entity.m_20184_(), to = from.m_82549_(motion);
        HitResult block = entity.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (block.m_6662_() != HitResult.Type.MISS) to = block.m_82450_();
        EntityHitResult e = m_37304_(entity.m_9236_(), entity, from, to, entity.m_20191_().m_82369_(motion).m_82400_(1.0), filter);
        return e != null ? e : block;
    }
}
