// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A tool: main-hand attack damage and speed modifiers; a hit wears it by two. */
public class DiggerItem extends TieredItem {
    static final UUID ATTACK_DAMAGE = UUID.nameUUIDFromBytes("item.attack_damage".getBytes());
    static final UUID ATTACK_SPEED = UUID.nameUUIDFromBytes("item.attack_speed".getBytes());
    private final Multimap<Attribute, AttributeModifier> modifiers;

    /**
     * Minecraft's constructor also takes the tag of blocks the tool mines fast; this one has none,
     * so no mining speed is given.
     */
    public DiggerItem(float attackDamage, float attackSpeed, Tier tier, Properties properties) {
        super(tier, properties);
        modifiers = attackModifiers(attackDamage + tier.m_6631_(), attackSpeed);
    }

    static Multimap<Attribute, AttributeModifier> attackModifiers(double damage, double speed) {
        return ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(ATTACK_DAMAGE, "Tool modifier", damage, AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(ATTACK_SPEED, "Tool modifier", speed, AttributeModifier.Operation.ADDITION));
    }

    @Override public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.getAttributeModifiers(slot, stack);
    }
    @Override int wearPerHit() { return 2; }
}
