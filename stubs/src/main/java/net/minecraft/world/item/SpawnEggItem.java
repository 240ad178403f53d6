// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Using the egg on a block spawns its entity on the clicked face. */
public class SpawnEggItem extends Item {
    private final EntityType<? extends Mob> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
    }

    protected EntityType<?> getDefaultType() { return defaultType; }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (level.f_46443_) return InteractionResult.SUCCESS;
        EntityType<?> type = getDefaultType();
        // Unlike Minecraft, clicking a spawner does not set its mob, and the stack's entity tag is
        // ignored; the egg's type alone decides what spawns.
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return InteractionResult.FAIL;
        BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
        entity.m_6034_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D);
        level.m_7967_(entity);
        if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
