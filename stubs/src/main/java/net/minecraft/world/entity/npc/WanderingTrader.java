// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        f_21345_.m_25352_(1, new LookAtTradingPlayerGoal(this));
        f_21345_.m_25352_(8, new WaterAvoidingRandomStrollGoal(this, 0.35));
    }
    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_6084_() || m_35306_() || m_6162_()) return super.m_6071_(player, hand);
        if (m_6616_().isEmpty()) return InteractionResult.m_19078_(m_9236_().f_46443_);
        if (!m_9236_().f_46443_) { m_7189_(player); m_45301_(player, m_5446_(), 1); }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }
    /**
     * No offers are ever added, so a trader here has none and interacting does nothing. The game
     * fills five common wandering-trader trades and one rare one.
     */
    @Override protected void m_7604_() { }
    @Override protected void m_8058_(MerchantOffer offer) { }
    @Override public boolean m_7826_() { return false; }
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) { return null; }
}
