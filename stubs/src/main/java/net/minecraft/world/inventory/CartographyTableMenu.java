// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A filled map and a modifier: an empty map copies it, paper scales it out, a glass pane locks it. */
public class CartographyTableMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final Container container = new SimpleContainer(2) {
        @Override public void m_6596_() {
            super.m_6596_();
            CartographyTableMenu.this.m_6199_(this);
        }
    };
    private final ResultContainer resultContainer = new ResultContainer();
    private final Level level;

    public CartographyTableMenu(int id, Inventory inventory) { this(id, inventory, ContainerLevelAccess.f_39287_); }
    public CartographyTableMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id);
        this.access = access;
        this.level = inventory.f_35978_.m_9236_();
        m_38897_(new Slot(container, 0, 15, 15) {
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_150930_(Items.f_42573_); }
        });
        m_38897_(new Slot(container, 1, 15, 52) {
            @Override public boolean m_5857_(ItemStack stack) {
                return stack.m_150930_(Items.f_42516_) || stack.m_150930_(Items.f_42676_) || stack.m_150930_(Items.f_42027_);
            }
        });
        m_38897_(new Slot(resultContainer, 2, 145, 39) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            // The game also plays the take-result sound here, at most once per short interval;
            // this stub plays none.
            @Override public void m_142406_(Player player, ItemStack stack) {
                CartographyTableMenu.this.container.m_7407_(0, 1);
                CartographyTableMenu.this.container.m_7407_(1, 1);
                stack.m_41720_().m_7836_(stack, player.m_9236_(), player);
                super.m_142406_(player, stack);
            }
        });
        addPlayerSlots(inventory, 8, 84);
    }

    @Override public void m_6199_(Container changed) {
        super.m_6199_(changed);
        if (changed != container) return;
        ItemStack map = container.m_8020_(0), modifier = container.m_8020_(1);
        ItemStack result = ItemStack.f_41583_;
        // The game reads the map data through the level access and gives no result when there is
        // none; this stub uses the player's level and, without data, still offers every result.
        MapItemSavedData data = MapItem.m_42853_(map, level);
        boolean locked = data != null && data.f_77892_;
        if (map.m_150930_(Items.f_42573_)) {
            if (modifier.m_150930_(Items.f_42676_)) {
                result = map.m_255036_(2);
            } else if (modifier.m_150930_(Items.f_42516_) && !locked && (data == null || data.f_77890_ < 4)) {
                result = map.m_255036_(1);
                result.m_41784_().m_128405_("map_scale_direction", 1);
            } else if (modifier.m_150930_(Items.f_42027_) && !locked) {
                result = map.m_255036_(1);
                result.m_41784_().m_128379_("map_to_lock", true);
            }
        }
        resultContainer.m_6836_(2, result);
        m_38946_();
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        resultContainer.m_8016_(2);
        access.m_6721_((level, pos) -> {
            m_150411_(player, container);
            return null;
        });
    }

    @Override public boolean m_6875_(Player player) { return stillNear(access, player, net.minecraft.world.level.block.Blocks.f_50621_); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index == 2 && f_38839_.get(2).m_6657_()) {
            ItemStack made = f_38839_.get(2).m_7993_();
            made.m_41720_().m_7836_(made, player.m_9236_(), player);
        }
        if (index < 3) return quickMove(player, index, 3, 2, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (f_38839_.get(0).m_5857_(stack)) return quickMove(player, index, 3, 2, 0, 1);
        if (f_38839_.get(1).m_5857_(stack)) return quickMove(player, index, 3, 2, 1, 2);
        return quickMove(player, index, 3, 2, 0, 0);
    }
}
