// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** One trade: what it costs, what it gives, how often it can be used. */
public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final boolean rewardExp;
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, ItemStack.f_41583_, result, maxUses, xp, priceMultiplier);
    }
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier, 0);
    }
    private MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp,
                          float priceMultiplier, int demand) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.rewardExp = true;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
    }
    public MerchantOffer(CompoundTag tag) {
        this.baseCostA = ItemStack.m_41712_(tag.m_128469_("buy"));
        this.costB = ItemStack.m_41712_(tag.m_128469_("buyB"));
        this.result = ItemStack.m_41712_(tag.m_128469_("sell"));
        this.uses = tag.m_128451_("uses");
        this.maxUses = tag.m_128425_("maxUses", 99) ? tag.m_128451_("maxUses") : 4;
        this.rewardExp = !tag.m_128425_("rewardExp", 1) || tag.m_128471_("rewardExp");
        this.xp = tag.m_128425_("xp", 3) ? tag.m_128451_("xp") : 1;
        this.priceMultiplier = tag.m_128425_("priceMultiplier", 5) ? tag.m_128457_("priceMultiplier") : 0.0F;
        this.specialPriceDiff = tag.m_128451_("specialPrice");
        this.demand = tag.m_128451_("demand");
    }

    public CompoundTag m_45384_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("buy", baseCostA.m_41739_(new CompoundTag()));
        tag.m_128365_("sell", result.m_41739_(new CompoundTag()));
        tag.m_128365_("buyB", costB.m_41739_(new CompoundTag()));
        tag.m_128405_("uses", uses);
        tag.m_128405_("maxUses", maxUses);
        tag.m_128379_("rewardExp", rewardExp);
        tag.m_128405_("xp", xp);
        tag.m_128350_("priceMultiplier", priceMultiplier);
        tag.m_128405_("specialPrice", specialPriceDiff);
        tag.m_128405_("demand", demand);
        return tag;
    }

    public ItemStack m_45352_() { return baseCostA; }
    /** The first cost after demand and special-price adjustments, kept within one stack. */
    public ItemStack m_45358_() {
        if (baseCostA.m_41619_()) return ItemStack.f_41583_;
        int count = baseCostA.m_41613_();
        int demandDiff = Math.max(0, (int) Math.floor(count * demand * priceMultiplier));
        return baseCostA.m_255036_(Math.max(1, Math.min(count + demandDiff + specialPriceDiff, baseCostA.m_41741_())));
    }
    public ItemStack m_45364_() { return costB; }
    public ItemStack m_45368_() { return result; }
    public ItemStack m_45363_() { return result.m_41777_(); }
    public int m_45371_() { return uses; }
    public int m_45373_() { return maxUses; }
    public void m_45374_() { uses++; }
    public int m_45379_() { return xp; }
    public boolean m_45380_() { return uses >= maxUses; }
    public void m_45381_() { uses = maxUses; }
    public int m_45377_() { return specialPriceDiff; }
    public void m_45359_(int diff) { specialPriceDiff = diff; }
    public void m_45372_() { uses = 0; }
    public float m_45378_() { return priceMultiplier; }
    public void m_45353_(int add) { specialPriceDiff += add; }

    /** True when both payment stacks cover the costs (same item and tags, enough count). */
    public boolean m_45355_(ItemStack paymentA, ItemStack paymentB) {
        return covers(paymentA, m_45358_()) && covers(paymentB, costB);
    }
    private static boolean covers(ItemStack offered, ItemStack cost) {
        // An empty cost accepts any payment here; Minecraft then needs the payment slot to be
        // empty too.
        if (cost.m_41619_()) return true;
        // Tags must match exactly here; Minecraft accepts a payment whose tags hold all of the
        // cost's tags, with extra ones allowed.
        return !offered.m_41619_() && offered.m_41720_() == cost.m_41720_()
                && (!cost.m_41782_() || ItemStack.m_150942_(offered.m_255036_(1), cost.m_255036_(1)))
                && offered.m_41613_() >= cost.m_41613_();
    }
    /** Takes the costs out of the payment stacks if they cover them. */
    public boolean m_45361_(ItemStack paymentA, ItemStack paymentB) {
        if (!m_45355_(paymentA, paymentB)) return false;
        paymentA.m_41774_(m_45358_().m_41613_());
        if (!costB.m_41619_()) paymentB.m_41774_(costB.m_41613_());
        return true;
    }
}
