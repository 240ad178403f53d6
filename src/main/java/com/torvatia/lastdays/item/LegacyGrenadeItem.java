/*
 * Server-side use throws a LegacyGrenadeEntity holding a one-item copy of the held stack, aimed by
 * the player's pitch and yaw. If the level accepts the entity, the code plays a throw sound, takes
 * one item unless the player's abilities allow instant building, and starts a 20-tick cooldown.
 * The client only reports the result.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.entity.LegacyGrenadeEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Throws a LegacyGrenadeEntity along the player's look direction; the entity runs its own fuse.
 */
public final class LegacyGrenadeItem extends Item {
    /**
     * Launch speed in blocks per tick. The NPC thrower caps its own throws at 1.5.
     */
    private static final float THROW_SPEED = 1.0F;

    public LegacyGrenadeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            LegacyGrenadeEntity grenade = new LegacyGrenadeEntity(level, player);
            grenade.m_37446_(stack.m_255036_(1));
            // Pitch comes before yaw, with no extra pitch offset, and an inaccuracy of 1.0 adds a
            // small random spread.
            grenade.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, THROW_SPEED, 1.0F);
            // When the level refuses the entity, use fails before any sound, consumption or
            // cooldown.
            if (!level.m_7967_(grenade)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12447_, SoundSource.PLAYERS, 0.5f, 1.0f);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            player.m_36335_().m_41524_(this, 20);
        }
        // On the client this gives SUCCESS, which swings the arm; on the server it gives CONSUME.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
