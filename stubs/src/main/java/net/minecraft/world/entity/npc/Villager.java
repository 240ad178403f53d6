// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);
    private final GossipContainer gossips = new GossipContainer();
    private int xp;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    /**
     * This villager runs on plain goals. The game's villager is driven by its Brain, with
     * schedules, memories and work-site behaviours, none of which exist here.
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        f_21345_.m_25352_(1, new LookAtTradingPlayerGoal(this));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.5));
        f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
    }
    public VillagerData m_7141_() { return data; }
    public void m_34375_(VillagerData data) {
        if (this.data.m_35571_() != data.m_35571_()) f_35261_ = null;
        this.data = data;
    }
    public GossipContainer m_35517_() { return gossips; }
    @Override public int m_7809_() { return xp; }
    public void m_35546_(int xp) { this.xp = xp; }
    @Override public boolean m_7862_() { return true; }
    public void m_35510_() { for (MerchantOffer o : m_6616_()) { o.m_45372_(); } }
    public int m_35532_(Player player) { return gossips.m_26195_(player.m_20148_(), t -> true); }

    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_6084_() || m_35306_() || m_6162_()) return super.m_6071_(player, hand);
        if (m_6616_().isEmpty()) return InteractionResult.m_19078_(m_9236_().f_46443_);
        if (!m_9236_().f_46443_) startTrading(player);
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }
    // Reputation and Hero of the Village lower the prices for this customer until trading stops.
    private void startTrading(Player player) {
        int rep = m_35532_(player);
        if (rep != 0) for (MerchantOffer o : m_6616_()) o.m_45353_(-(int) Math.floor(rep * o.m_45378_()));
        MobEffectInstance hero = player.m_21124_(MobEffects.f_19595_);
        if (hero != null) {
            double d = 0.3 + 0.0625 * hero.m_19564_();
            for (MerchantOffer o : m_6616_()) o.m_45353_(-Math.max((int) Math.floor(d * o.m_45352_().m_41613_()), 1));
        }
        m_7189_(player);
        m_45301_(player, m_5446_(), data.m_35576_());
    }
    @Override public void m_7189_(Player player) {
        boolean stop = player == null && m_7962_() != null;
        super.m_7189_(player);
        if (stop && f_35261_ != null) for (MerchantOffer o : f_35261_) o.m_45359_(0);
    }
    @Override protected void m_7604_() {
        List<VillagerTrades.ItemListing> listings = new ArrayList<>(VillagerTrades.listings(data.m_35571_(), data.m_35576_()));
        for (int i = 0; i < 2 && !listings.isEmpty(); i++) {
            MerchantOffer o = listings.remove(m_217043_().m_188503_(listings.size())).m_213663_(this, m_217043_());
            if (o != null) f_35261_.add(o);
        }
    }
    /**
     * This stub levels up at once and spawns no experience orbs. The game drops orbs for the trade
     * and applies the level-up after a delay.
     */
    @Override protected void m_8058_(MerchantOffer offer) {
        xp += offer.m_45379_();
        int level = data.m_35576_();
        if (VillagerData.m_35582_(level) && xp >= VillagerData.m_35577_(level)) { data = data.m_35561_(level + 1); m_7604_(); }
    }
    @Override public Villager m_142606_(ServerLevel level, AgeableMob partner) { return EntityType.f_20492_.m_20615_(level); }
    /**
     * Gossip, food level and restock counters are not saved here as they are in the game, so
     * player reputation is lost on reload.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag d = new CompoundTag();
        d.m_128359_("profession", data.m_35571_().name()); d.m_128359_("type", data.m_35560_().name()); d.m_128405_("level", data.m_35576_());
        tag.m_128365_("VillagerData", d);
        tag.m_128405_("Xp", xp);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("VillagerData")) {
            CompoundTag d = tag.m_128469_("VillagerData");
            VillagerProfession p = net.minecraft.core.registries.BuiltInRegistries.<VillagerProfession>registry(VillagerProfession.KEY)
                    .m_7745_(new net.minecraft.resources.ResourceLocation(d.m_128461_("profession")));
            // The type is always reset to plains; the game reads the saved type back.
            data = new VillagerData(VillagerType.f_35821_, p == null ? VillagerProfession.f_35585_ : p, d.m_128451_("level"));
        }
        xp = tag.m_128451_("Xp");
    }
}
