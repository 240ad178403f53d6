// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.Set;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** One payment slot; data holds the pyramid levels and the two chosen effect ids (-1 for none). */
public class BeaconMenu extends AbstractContainerMenu {
    /**
     * The game checks payment against its beacon payment item tag, so items from other mods can
     * count; this fixed set admits only these five.
     */
    private static final Set<Item> PAYMENT = Set.of(Items.f_42416_, Items.f_42417_, Items.f_42415_, Items.f_42616_, Items.f_42418_);
    private final Container beacon = new SimpleContainer(1) {
        @Override public boolean m_7013_(int slot, ItemStack stack) { return PAYMENT.contains(stack.m_41720_()); }
        @Override public int m_6893_() { return 1; }
    };
    private final Slot paymentSlot;
    private final ContainerLevelAccess access;
    private final ContainerData beaconData;

    public BeaconMenu(int id, Container inventory) { this(id, inventory, new SimpleContainerData(3), ContainerLevelAccess.f_39287_); }
    public BeaconMenu(int id, Container inventory, ContainerData data, ContainerLevelAccess access) {
        super(null, id);
        this.access = access;
        this.beaconData = data;
        paymentSlot = m_38897_(new Slot(beacon, 0, 136, 110) {
            @Override public boolean m_5857_(ItemStack stack) { return PAYMENT.contains(stack.m_41720_()); }
            @Override public int m_6641_() { return 1; }
        });
        m_38884_(data);
        addPlayerSlots(inventory, 36, 137);
    }

    public int m_39056_() { return beaconData.m_6413_(0); }
    public MobEffect m_39057_() { return MobEffect.m_19453_(beaconData.m_6413_(1)); }
    public MobEffect m_39058_() { return MobEffect.m_19453_(beaconData.m_6413_(2)); }
    public boolean m_39059_() { return !beacon.m_8020_(0).m_41619_(); }

    /** Chooses the effects, paying with the item in the payment slot. */
    public void m_219972_(Optional<MobEffect> primary, Optional<MobEffect> secondary) {
        if (!paymentSlot.m_6657_()) return;
        beaconData.m_8050_(1, primary.map(MobEffect::m_19459_).orElse(-1));
        beaconData.m_8050_(2, secondary.map(MobEffect::m_19459_).orElse(-1));
        // After taking the payment, the game also marks the beacon's block entity as changed
        // through the level access; this stub does not.
        paymentSlot.m_6201_(1);
    }

    @Override public boolean m_6875_(Player player) { return stillNear(access, player, net.minecraft.world.level.block.Blocks.f_50273_); }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        if (!player.m_9236_().f_46443_) {
            ItemStack payment = paymentSlot.m_6201_(paymentSlot.m_6641_());
            if (!payment.m_41619_()) player.m_36176_(payment, false);
        }
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index == 0) return quickMove(player, index, 1, -1, 0, 0);
        ItemStack stack = f_38839_.get(index).m_7993_();
        if (!paymentSlot.m_6657_() && paymentSlot.m_5857_(stack) && stack.m_41613_() == 1) return quickMove(player, index, 1, -1, 0, 1);
        return quickMove(player, index, 1, -1, 0, 0);
    }
}
