// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/** Worn in one equipment slot with a fixed defense value. */
public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final int defense;

    public ArmorItem(EquipmentSlot slot, int defense, Properties properties) {
        super(properties);
        this.slot = slot;
        this.defense = defense;
    }

    public EquipmentSlot m_40402_() { return slot; }
    public int m_40404_() { return defense; }

    /** Puts the held piece on; whatever was worn comes back in the hand (unless it carries binding). */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        ItemStack worn = player.m_6844_(slot);
        if (EnchantmentHelper.m_44920_(worn) && !player.m_150110_().f_35937_ || ItemStack.m_41728_(held, worn)) {
            return InteractionResultHolder.m_19100_(held);
        }
        ItemStack back = worn.m_41619_() ? held : worn.m_41777_();
        player.m_8061_(slot, held.m_41777_());
        held.m_41764_(0);
        return InteractionResultHolder.m_19092_(back, level.f_46443_);
    }
}
