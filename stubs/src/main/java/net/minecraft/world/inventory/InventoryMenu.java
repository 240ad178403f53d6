// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/**
 * The player's own menu: crafting result 0, the 2x2 grid 1-4, armor 5-8 (head to feet), main
 * inventory 9-35, hotbar 36-44 and the offhand 45.
 */
public class InventoryMenu extends RecipeBookMenu<CraftingContainer> {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation f_39697_ = new ResourceLocation("item/empty_armor_slot_shield");
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        m_38897_(new ResultSlot(inventory.f_35978_, craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 2; column++) m_38897_(new Slot(craftSlots, column + row * 2, 98 + column * 18, 18 + row * 18));
        }
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = ARMOR[i];
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                // Accepts only an ArmorItem of the matching slot and has no pickup check, where
                // Minecraft asks Forge's canEquip, which also lets in heads, pumpkins and elytra,
                // and keeps binding-cursed armor on outside creative mode.
                @Override public boolean m_5857_(ItemStack stack) { return stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot; }
                @Override public int m_6641_() { return 1; }
            });
        }
        addPlayerSlots(inventory, 8, 84);
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override public void m_6199_(Container container) { CraftingMenu.m_150546_(this, owner.m_9236_(), owner, craftSlots, resultSlots); }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        resultSlots.m_6211_();
        if (!player.m_9236_().f_46443_) m_150411_(player, craftSlots);
    }

    @Override public boolean m_6875_(Player player) { return true; }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 9) return quickMove9(player, index);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (stack.m_41720_() instanceof ArmorItem armor) {
            for (int i = 0; i < 4; i++) {
                if (ARMOR[i] == armor.m_40402_() && !f_38839_.get(5 + i).m_6657_()) return move(player, index, 5 + i, 6 + i);
            }
        }
        // Shift-clicking never sends offhand items such as shields to an empty slot 45, as
        // Minecraft does.
        if (index == 45) return move(player, index, 9, 45);
        if (index < 36) return move(player, index, 36, 45);
        if (index < 45) return move(player, index, 9, 36);
        return ItemStack.f_41583_;
    }
    private ItemStack quickMove9(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (!m_38903_(stack, 9, 45, index == 0)) return ItemStack.f_41583_;
        if (index == 0) slot.m_40234_(stack, copy);
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }
    private ItemStack move(Player player, int index, int start, int end) {
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (!m_38903_(stack, start, end, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, stack);
        return copy;
    }
    @Override public boolean m_5882_(ItemStack stack, Slot slot) { return slot.f_40218_ != resultSlots && super.m_5882_(stack, slot); }

    @Override public void m_5816_(StackedContents contents) { craftSlots.m_5809_(contents); }
    @Override public boolean m_6032_(Recipe<? super CraftingContainer> recipe) { return recipe.m_5818_(craftSlots, owner.m_9236_()); }
    @Override public int m_6635_() { return 2; }
    @Override public int m_6656_() { return 2; }
    @Override public int m_6653_() { return 5; }
}
