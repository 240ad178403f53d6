// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** An item with a tool tier: the tier sets its durability. */
public class TieredItem extends Item {
    private final Tier tier;
    public TieredItem(Tier tier, Properties properties) {
        super(properties.m_41503_(tier.m_6609_()));
        this.tier = tier;
    }

    @Override public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        stack.m_41622_(wearPerHit(), attacker, user -> user.m_21190_(InteractionHand.MAIN_HAND));
        return true;
    }
    int wearPerHit() { return 1; }
    /** True when the stack is this tier's repair material (anvil repair). */
    public boolean repairsWith(ItemStack stack) {
        return tier instanceof Tiers t && !stack.m_41619_() && net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_().equals(t.material);
    }
}
