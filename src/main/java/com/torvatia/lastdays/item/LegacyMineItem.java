/*
 * Places a mine entity on top of the block the player is looking at. Using the item on a block
 * forwards to the in-air use, so both paths ray-trace from the eye rather than relying on the
 * clicked face. Placement needs a block hit on an upward face, the player's permission for that
 * block and LegacyMineEntity.canPlace. On the server a LegacyMineEntity is then created,
 * positioned and added to the level. Only if the level accepts it is the sound played, one item
 * taken and m_41524_ called with this item and 10.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.entity.LegacyMineEntity;

import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LegacyMineItem extends Item {
    public LegacyMineItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Without a player there is nothing to trace from, so the use passes.
        if (context.m_43723_() == null) {
            return InteractionResult.PASS;
        }
        return m_7203_(context.m_43725_(), context.m_43723_(), context.m_43724_()).m_19089_();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Trace up to 4.5 blocks along the look direction; the mine sits just above the hit point.
        Vec3 start = player.m_146892_();
        BlockHitResult hit = level.m_45547_(new ClipContext(start,
                start.m_82549_(player.m_20252_(1f).m_82490_(4.5)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The 0.002 lift is applied before the checks, so canPlace, the entity position and the
        // sound all use the same raised point.
        Vec3 position = hit.m_82450_().m_82520_(0.0, 0.002, 0.0);
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP
                || !player.m_36204_(hit.m_82425_(), hit.m_82434_(), stack)
                || !level.m_7966_(player, hit.m_82425_()) || !LegacyMineEntity.canPlace(level, position)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!level.f_46443_) {
            LegacyMineEntity mine = new LegacyMineEntity(level, player);
            mine.m_37446_(stack.m_255036_(1));
            mine.m_146884_(position);
            mine.m_20256_(Vec3.f_82478_);
            // If the level rejects the entity, the method returns before the sound, consumption
            // and the m_41524_ call.
            if (!level.m_7967_(mine)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                    SoundEvents.f_12447_, SoundSource.PLAYERS, 0.5f, 1.0f);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            player.m_36335_().m_41524_(this, 10);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
