// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Banner, dye and optional pattern item; the chosen registered pattern is added to the banner in the dye's color. */
public class LoomMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final DataSlot selectedBannerPatternIndex = DataSlot.m_39401_();
    private List<Holder<BannerPattern>> selectablePatterns = List.of();
    private final Container inputContainer = new SimpleContainer(3) {
        @Override public void m_6596_() {
            super.m_6596_();
            LoomMenu.this.m_6199_(this);
        }
    };
    private final Container outputContainer = new ResultContainer();

    public LoomMenu(int id, Inventory inventory) { this(id, inventory, ContainerLevelAccess.f_39287_); }
    public LoomMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(null, id);
        this.access = access;
        m_38897_(new Slot(inputContainer, 0, 13, 26) {
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_41720_() instanceof BannerItem; }
        });
        m_38897_(new Slot(inputContainer, 1, 33, 26) {
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_41720_() instanceof DyeItem; }
        });
        m_38897_(new Slot(inputContainer, 2, 23, 45) {
            // Takes only this one item, where Minecraft's loom takes any banner pattern item here.
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_150930_(Items.f_42720_); }
        });
        m_38897_(new Slot(outputContainer, 0, 143, 58) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public void m_142406_(Player player, ItemStack stack) {
                inputContainer.m_7407_(0, 1);
                inputContainer.m_7407_(1, 1);
                super.m_142406_(player, stack);
            }
        });
        addPlayerSlots(inventory, 8, 84);
        m_38895_(selectedBannerPatternIndex);
        selectedBannerPatternIndex.m_6422_(-1);
    }

    public int m_39891_() { return selectedBannerPatternIndex.m_6501_(); }
    public List<Holder<BannerPattern>> m_219995_() { return selectablePatterns; }

    /** Every registered banner pattern, once a banner and a dye are in place. */
    private static List<Holder<BannerPattern>> registeredPatterns() {
        ResourceKey<Registry<BannerPattern>> key = ResourceKey.m_135788_(new ResourceLocation("banner_pattern"));
        Registry<BannerPattern> registry = BuiltInRegistries.registry(key);
        List<Holder<BannerPattern>> list = new ArrayList<>();
        for (Map.Entry<ResourceKey<BannerPattern>, BannerPattern> entry : registry.m_6579_()) {
            registry.m_203636_(entry.getKey()).ifPresent(list::add);
        }
        return list;
    }

    @Override public boolean m_6366_(Player player, int id) {
        if (id < 0 || id >= selectablePatterns.size()) return false;
        selectedBannerPatternIndex.m_6422_(id);
        setupResultSlot();
        return true;
    }

    @Override public void m_6199_(Container changed) {
        if (changed != inputContainer) return;
        boolean ready = !inputContainer.m_8020_(0).m_41619_() && !inputContainer.m_8020_(1).m_41619_();
        // Offers every registered pattern whatever the third slot holds, where Minecraft offers
        // the patterns named by the pattern item's tag when one is present and otherwise only the
        // patterns that need no item.
        selectablePatterns = ready ? registeredPatterns() : List.of();
        if (m_39891_() >= selectablePatterns.size()) selectedBannerPatternIndex.m_6422_(-1);
        setupResultSlot();
    }

    private void setupResultSlot() {
        int selected = m_39891_();
        ItemStack banner = inputContainer.m_8020_(0);
        ItemStack result = ItemStack.f_41583_;
        // There is no limit on the patterns the banner already carries, where Minecraft leaves the
        // result empty once a banner has six.
        if (selected >= 0 && selected < selectablePatterns.size() && banner.m_41720_() instanceof BannerItem
                && inputContainer.m_8020_(1).m_41720_() instanceof DyeItem dye) {
            result = banner.m_255036_(1);
            CompoundTag tag = BlockItem.m_186336_(result);
            tag = tag == null ? new CompoundTag() : tag.m_6426_();
            ListTag patterns = tag.m_128437_("Patterns", 10);
            CompoundTag next = new CompoundTag();
            next.m_128359_("Pattern", selectablePatterns.get(selected).m_203334_().m_58579_());
            next.m_128405_("Color", dye.m_41089_().m_41060_());
            patterns.add(next);
            tag.m_128365_("Patterns", patterns);
            BlockItem.m_186338_(result, BlockEntityType.f_58935_, tag);
        }
        outputContainer.m_6836_(0, result);
        m_38946_();
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        access.m_6721_((level, pos) -> {
            m_150411_(player, inputContainer);
            return null;
        });
    }

    @Override public boolean m_6875_(Player player) { return stillNear(access, player, net.minecraft.world.level.block.Blocks.f_50617_); }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 4) return quickMove(player, index, 4, 3, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        for (int i = 0; i < 3; i++) if (f_38839_.get(i).m_5857_(stack)) return quickMove(player, index, 4, 3, i, i + 1);
        return quickMove(player, index, 4, 3, 0, 0);
    }
}
