/*
 * Holds a 27-slot tent inventory with an optional custom name, saves and loads its slots, and
 * offers the same storage menu and item handler as the storage container, with no loot or site
 * logic. For a LegacyModelBlock whose hasSourceGeometry() is true, both the render box and the
 * reach check use the block's shape instead of only its position.
 */
package com.torvatia.lastdays.block.entity;

import com.torvatia.lastdays.block.LegacyModelBlock;
import com.torvatia.lastdays.gameplay.CampAccess;
import com.torvatia.lastdays.menu.CampItemHandler;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.registry.LDBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TentBlockEntity extends BlockEntity implements MenuProvider {
  public static final int SLOT_COUNT = 27;

  @Override
  public AABB getRenderBoundingBox() {
    final BlockState state = m_58900_();
    // Other blocks, and shapes with no bounds, keep the default render box.
    if (state.m_60734_() instanceof LegacyModelBlock block && block.hasSourceGeometry()) {
      final VoxelShape shape = state.m_60808_(m_58904_(), m_58899_());
      if (!shape.m_83281_()) return shape.m_83215_().m_82338_(m_58899_());
    }
    return super.getRenderBoundingBox();
  }

  private final SimpleContainer inventory = new SimpleContainer(SLOT_COUNT) {
    @Override
    public void m_6596_() {
      // Each inventory change is passed on to the block entity so it is saved.
      super.m_6596_();
      TentBlockEntity.this.m_6596_();
    }
  };
  /**
   * The capability handler wraps this same inventory and is dropped in invalidateCaps.
   */
  private final LazyOptional<InvWrapper> itemHandler = LazyOptional.of(() -> new CampItemHandler(this, inventory));
  @Nullable private Component customName;

  public TentBlockEntity(final BlockPos pos, final BlockState state) {
    super(LDBlockEntityTypes.TENT.get(), pos, state);
  }

  @Override public Component m_5446_() {
    return customName != null ? customName : Component.m_237115_(m_58900_().m_60734_().m_7705_());
  }

  public void setCustomName(final Component customName) {
    this.customName = customName;
  }

  public SimpleContainer inventory() {
    return inventory;
  }

  public boolean storageInRange(final Player player) {
    // Fails when the player is in another level, when this entity fails m_58901_, or when the
    // block entity at its position is not this one.
    if (m_58904_() == null || player.m_9236_() != m_58904_() || m_58901_()) return false;
    if (!m_58904_().m_46805_(f_58858_) || m_58904_().m_7702_(f_58858_) != this) return false;
    // The standard container check comes first; the shape test below runs only when that check
    // fails.
    if (Container.m_272074_(this, player)) return true;
    final BlockState state = m_58900_();
    if (!(state.m_60734_() instanceof LegacyModelBlock block) || !block.hasSourceGeometry()) return false;
    // Large models: measure from the closest point of the shape instead of the block center.
    final Vec3 localPlayer = player.m_20182_().m_82546_(Vec3.m_82528_(f_58858_));
    // The nearest shape point must be within m_82557_ distance 64 of the player, so a player
    // beside the far edge of a wide model can still reach it.
    return state.m_60808_(m_58904_(), f_58858_).m_166067_(localPlayer)
        .filter(point -> point.m_82557_(localPlayer) <= 64.0D).isPresent();
  }

  public void dropContents(final Level level, final BlockPos pos) {
    Containers.m_19002_(level, pos, inventory);
  }

  @Override @Nullable
  public AbstractContainerMenu m_7208_(final int id, final Inventory playerInventory, final Player player) {
    // Returns null when CampAccess refuses, so no menu opens.
    return CampAccess.storage(this, player) ? new StorageBlockMenu(id, playerInventory, inventory, this) : null;
  }

  @Override
  protected void m_183515_(final CompoundTag tag) {
    super.m_183515_(tag);
    // Only non-empty slots are written as Slot<i>.
    for (int i = 0; i < SLOT_COUNT; i++) {
      final ItemStack stack = inventory.m_8020_(i);
      if (!stack.m_41619_()) tag.m_128365_("Slot" + i, stack.m_41739_(new CompoundTag()));
    }
    if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
  }

  @Override
  public void m_142466_(final CompoundTag tag) {
    super.m_142466_(tag);
    // Clearing first ensures that slots with no key come back empty.
    inventory.m_6211_();
    for (int i = 0; i < SLOT_COUNT; i++) {
      if (tag.m_128441_("Slot" + i)) {
        inventory.m_6836_(i, ItemStack.m_41712_(tag.m_128469_("Slot" + i)));
      }
    }
    if (tag.m_128441_("CustomName")) {
      customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
    }
  }

  @Override
  public void invalidateCaps() {
    super.invalidateCaps();
    itemHandler.invalidate();
  }

  @NotNull
  @Override
  public <T> LazyOptional<T> getCapability(@NotNull final Capability<T> capability, @Nullable final Direction side) {
    if (capability == ForgeCapabilities.ITEM_HANDLER) return itemHandler.cast();
    return super.getCapability(capability, side);
  }
}
