// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// A blast: rays from the centre lose strength through blocks (by their resistance); entities near it are hurt.
public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x, y, z;
    private final float radius;
    private final BlockInteraction interaction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    /**
     * The calculator and fire arguments are ignored: blocks weigh only their own resistance and no
     * fire is placed.
     */
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.damageSource = damageSource;
        this.x = x; this.y = y; this.z = z; this.radius = radius; this.interaction = interaction;
    }

    public Entity m_253049_() { return source; }
    public List<BlockPos> m_46081_() { return toBlow; }

    // Works out the blocks and entities hit, then lets listeners edit them.
    public List<Entity> m_46061_() {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
            double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len; dy /= len; dz /= len;
            float strength = radius * (0.7F + level.f_46441_.m_188501_() * 0.6F);
            double px = x, py = y, pz = z;
            for (; strength > 0; strength -= 0.22500001F) {
                BlockPos pos = BlockPos.m_274561_(px, py, pz);
                if (level.m_151562_(pos.m_123342_())) break;
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_() || !state.m_60819_().m_76178_()) strength -= (state.m_60734_().m_7325_() + 0.3F) * 0.3F;
                if (strength > 0 && !state.m_60795_()) blocks.add(pos);
                px += dx * 0.3; py += dy * 0.3; pz += dz * 0.3;
            }
        }
        toBlow.addAll(blocks);
        double reach = radius * 2;
        return level.m_45933_(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1));
    }

    // Hurts the entities and, unless the blast keeps blocks, removes the blocks.
    public void m_46075_(List<Entity> entities) {
        double reach = radius * 2;
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.m_20275_(x, y, z)) / reach;
            if (distance > 1) continue;
            double impact = 1 - distance;
            // Damage ignores how much of the entity the blast centre can see, unlike Minecraft,
            // and gives no knockback.
            entity.m_6469_(damageSource, (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
        }
        // Blocks become air with no drops, unlike Minecraft's destroying blasts.
        if (interaction != BlockInteraction.KEEP) for (BlockPos pos : toBlow) level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }
}
