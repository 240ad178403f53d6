/*
 * A single-stack pack that hands out a fixed set of items, medical supplies or repair kits. On
 * server use it inserts each stack into the player's inventory through SurvivorInventory.insert
 * and keeps whatever did not fit in a "SupplyRemainder" list on the pack. The pack is consumed
 * once everything is inserted; otherwise the player gets a space message and can use it again
 * later. The tooltip lists the same remaining contents.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class SupplyPackItem extends Item {
    private final boolean medical;
    public SupplyPackItem(Item.Properties p, boolean medical) { super(p.m_41487_(1)); this.medical = medical; }
    /**
     * Called when the pack has no stored remainder; subclasses may override it, and the medical
     * flag picks between the two default lists.
     */
    protected List<ItemStack> initialContents(ItemStack pack) {
        return medical
                ? List.of(stack("med_bandage", 2), stack("med_antiseptic", 1), stack("med_splint", 1))
                : List.of(stack("kit_weapon_repair", 1), stack("kit_clothing_repair", 1));
    }
    /**
     * Looks up the registered item by name and wraps it in a new stack of the given count.
     */
    protected static ItemStack stack(String id, int count) { return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get(), count); }
    private List<ItemStack> contents(ItemStack pack) {
        // With no tag or no "SupplyRemainder" list of type 9, the full initial contents are
        // returned, so an unused pack always shows its complete list.
        if (!pack.m_41782_() || !pack.m_41783_().m_128425_("SupplyRemainder", 9)) return initialContents(pack);
        var tag = pack.m_41783_().m_128437_("SupplyRemainder", 10);
        var result = new ArrayList<ItemStack>();
        // At most 8 stored entries are read and empty stacks are dropped, e.g. a list of 10
        // entries yields only its first 8.
        for (int i = 0; i < Math.min(8, tag.size()); i++) {
            var stack = ItemStack.m_41712_(tag.m_128728_(i));
            if (!stack.m_41619_()) result.add(stack);
        }
        return result;
    }
    /**
     * Only non-empty stacks are written, so a fully unpacked pack stores an empty list.
     */
    private static void save(ItemStack pack, List<ItemStack> contents) {
        var tag = new ListTag();
        contents.forEach(stack -> { if (!stack.m_41619_()) tag.add(stack.m_41739_(new CompoundTag())); });
        pack.m_41784_().m_128365_("SupplyRemainder", tag);
    }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        var pack = player.m_21120_(hand);
        if (!world.f_46443_) {
            var contents = new ArrayList<>(contents(pack));
            // The remainder is stored before and after inserting; inserted stacks are shrunk in place.
            save(pack, contents);
            // The finally block records the shrunk stacks even if an insert throws, so items
            // already moved are not handed out again.
            try {
                for (ItemStack stack : contents) if (!stack.m_41619_()) SurvivorInventory.insert(player, stack);
            } finally {
                save(pack, contents);
                player.m_150109_().m_6596_();
            }
            // Only when every stack has been emptied is the pack shrunk by one; if a stack remains
            // afterwards its remainder tag is removed so it starts again from the initial
            // contents.
            if (contents.stream().allMatch(ItemStack::m_41619_)) {
                pack.m_41774_(1);
                if (!pack.m_41619_()) pack.m_41749_("SupplyRemainder");
            } else player.m_5661_(Component.m_237115_("utility.lastdays.pack_space"), true);
            player.f_36095_.m_38946_();
            player.f_36096_.m_38946_();
        }
        return InteractionResultHolder.m_19092_(pack, world.f_46443_);
    }
    public void m_7373_(ItemStack pack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("utility.lastdays.pack_hint"));
        // Each line is the stack's name followed by " ×" and its count in gray, e.g. a fresh
        // medical pack lists bandages ×2, antiseptic ×1 and splint ×1.
        for (var stack : contents(pack)) lines.add(stack.m_41786_().m_6881_().m_130946_(" ×" + stack.m_41613_()).m_130940_(ChatFormatting.GRAY));
    }
}
