// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.TrimMaterials;
import net.minecraft.world.item.armortrim.TrimPatterns;

/**
 * Template, base and addition. The vanilla upgrade template turns diamond gear with a netherite
 * ingot into netherite gear; a trim template puts a trim of the addition's material on armor.
 */
public class SmithingMenu extends ItemCombinerMenu {
    private static final Map<Item, Item> UPGRADES = Map.of(Items.f_42388_, Items.f_42393_);

    public SmithingMenu(int id, Inventory inventory) { this(id, inventory, ContainerLevelAccess.f_39287_); }
    public SmithingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id, inventory, access, new int[][] {{8, 48}, {26, 48}, {44, 48}}, 98, 48);
    }

    @Override protected boolean mayPlaceInput(int slot, ItemStack stack) {
        return switch (slot) {
            case 0 -> stack.m_150930_(Items.f_265918_) || stack.m_150930_(Items.f_265914_);
            case 1 -> UPGRADES.containsKey(stack.m_41720_()) || stack.m_41720_() instanceof ArmorItem;
            default -> stack.m_150930_(Items.f_42418_) || stack.m_150930_(Items.f_42616_);
        };
    }

    @Override protected boolean m_6560_(Player player, boolean hasStack) { return hasStack; }
    /**
     * Unlike the game, this stub plays no smithing-table level event at the table after a result
     * is taken.
     */
    @Override protected void m_142365_(Player player, ItemStack stack) {
        player.m_6278_(Stats.f_12981_.m_12902_(stack.m_41720_()), stack.m_41613_());
        stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
        for (int i = 0; i < 3; i++) f_39769_.m_7407_(i, 1);
        m_6640_();
    }

    @Override public void m_6640_() {
        ItemStack template = f_39769_.m_8020_(0), base = f_39769_.m_8020_(1), addition = f_39769_.m_8020_(2);
        ItemStack result = ItemStack.f_41583_;
        // This stub knows only the one upgrade pair in UPGRADES, and always writes the same fixed
        // trim material and pattern whatever the addition and template are. The game looks all of
        // these up through its smithing recipes.
        if (template.m_150930_(Items.f_265918_) && addition.m_150930_(Items.f_42418_) && UPGRADES.containsKey(base.m_41720_())) {
            result = new ItemStack(UPGRADES.get(base.m_41720_()));
            if (base.m_41783_() != null) result.m_41751_(base.m_41783_().m_6426_());
        } else if (template.m_150930_(Items.f_265914_) && addition.m_150930_(Items.f_42616_) && base.m_41720_() instanceof ArmorItem) {
            result = base.m_255036_(1);
            CompoundTag trim = result.m_41698_("Trim");
            trim.m_128359_("material", TrimMaterials.f_266071_.m_135782_().toString());
            trim.m_128359_("pattern", TrimPatterns.f_265901_.m_135782_().toString());
        }
        f_39768_.m_6836_(0, result);
    }

    @Override public boolean m_6875_(Player player) { return stillNear(f_39770_, player, net.minecraft.world.level.block.Blocks.f_50625_); }
}
