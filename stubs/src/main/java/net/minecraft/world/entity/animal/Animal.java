// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    /**
     * Minecraft checks the block below against a block tag; this stub tests one fixed block
     * instead.
     */
    public static boolean m_218104_(EntityType<? extends Animal> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        return level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50440_) && level.m_45524_(pos, 0) > 8;
    }
    public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42405_); }
    public boolean m_5957_() { return inLove <= 0; }
    public boolean m_27593_() { return inLove > 0; }
    public void m_27595_(Player player) { inLove = 600; if (player != null) loveCause = player.m_20148_(); m_9236_().m_7605_(this, (byte) 18); }
    public void m_27594_() { inLove = 0; }
    public boolean m_7848_(Animal other) { return other != this && other.getClass() == getClass() && m_27593_() && other.m_27593_(); }
    protected void m_142075_(Player player, InteractionHand hand, ItemStack stack) { if (!player.m_150110_().f_35937_) stack.m_41774_(1); }
    /**
     * Unlike Minecraft, this stub posts no Forge baby-spawn event, drops no experience and awards
     * no statistics. It also resets both parents' age and love even when no child is made.
     */
    public void m_27563_(ServerLevel level, Animal partner) {
        AgeableMob child = m_142606_(level, partner);
        m_146762_(6000); partner.m_146762_(6000); m_27594_(); partner.m_27594_();
        if (child == null) return;
        child.m_6863_(true);
        child.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
        level.m_7967_(child);
    }
    @Override protected net.minecraft.world.InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_6898_(stack)) {
            if (!m_9236_().f_46443_ && m_146764_() == 0 && m_5957_()) { m_142075_(player, hand, stack); m_27595_(player); return InteractionResult.SUCCESS; }
            if (m_6162_()) { m_142075_(player, hand, stack); m_146758_(-m_146764_() / 20 / 10); return InteractionResult.m_19078_(m_9236_().f_46443_); }
            if (m_9236_().f_46443_) return InteractionResult.CONSUME;
        }
        return super.m_6071_(player, hand);
    }
    @Override public void m_8107_() {
        super.m_8107_();
        if (m_146764_() != 0) inLove = 0;
        if (inLove > 0) inLove--;
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("InLove", inLove); if (loveCause != null) tag.m_128362_("LoveCause", loveCause); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); inLove = tag.m_128451_("InLove"); loveCause = tag.m_128403_("LoveCause") ? tag.m_128342_("LoveCause") : null; }
}
