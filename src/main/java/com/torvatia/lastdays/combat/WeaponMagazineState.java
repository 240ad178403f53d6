/*
 * Reads and writes a weapon's mechanical state in the WeaponMechanics compound of its stack NBT: a
 * random lasting Id, the installed Magazine, Chamber and Jammed flags, a non-empty Action string
 * while busy, and pending stacks under fixed keys. enabled draws on the animation catalog, and
 * handlesActions also admits break-action and crossbow mechanics. Magazine compatibility checks
 * the item's namespace, its id list and its bullet against a WeaponHandlingDefinition.
 */
package com.torvatia.lastdays.combat;

import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Access to a weapon's mechanical state stored in its item NBT. */
public final class WeaponMagazineState {
  public static final String KEY = "WeaponMechanics";

  private WeaponMagazineState() {}

  public static boolean enabled(ItemStack weapon) {
    return weapon.m_41720_() instanceof WeaponItem item
        && (WeaponAnimationCatalog.firearmEnabled(item.itemId())
            || WeaponAnimationCatalog.manualBoltEnabled(item.itemId()));
  }

  public static boolean handlesActions(ItemStack weapon) {
    return enabled(weapon) || BreakActionWeaponMechanics.supports(weapon) || CrossbowWeaponMechanics.supports(weapon);
  }

  public static CompoundTag read(ItemStack weapon) {
    CompoundTag tag = weapon.m_41737_(KEY);
    // When m_41737_ yields null, read returns a fresh tag not attached to the stack, so writes to
    // it are lost; ensureId writes through edit.
    return tag == null ? new CompoundTag() : tag;
  }

  public static CompoundTag edit(ItemStack weapon) {
    return weapon.m_41698_(KEY);
  }

  public static UUID id(ItemStack weapon) {
    CompoundTag tag = read(weapon);
    // Gives null until ensureId has assigned an Id; id itself never creates one.
    return tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
  }

  public static UUID ensureId(ItemStack weapon) {
    CompoundTag tag = edit(weapon);
    // Assigned on first use and kept afterwards, so WeaponActionManager sees the same identity as
    // the stack moves between slots.
    if (!tag.m_128403_("Id")) tag.m_128362_("Id", UUID.randomUUID());
    return tag.m_128342_("Id");
  }

  // Tag type 10 is a compound tag.
  public static ItemStack stack(CompoundTag state, String key) {
    // Absent or non-compound keys yield ItemStack.f_41583_, never null.
    return state.m_128425_(key, 10)
        ? ItemStack.m_41712_(state.m_128469_(key))
        : ItemStack.f_41583_;
  }

  public static void put(CompoundTag state, String key, ItemStack stack) {
    // A stack for which m_41619_ is true removes the key instead of being stored, so stack() then
    // returns f_41583_.
    if (stack.m_41619_()) state.m_128473_(key);
    else state.m_128365_(key, stack.m_41739_(new CompoundTag()));
  }

  public static List<ItemStack> pendingItems(ItemStack weapon) {
    ArrayList<ItemStack> result = new ArrayList<>();
    CompoundTag state = read(weapon);
    // Keys are read in this fixed order; stacks for which m_41619_ is true are skipped, and the
    // returned list is unmodifiable.
    for (String key :
        new String[] {
          "Reserved",
          "Incoming",
          "Detached",
          "Ejected",
          "ShellReserved",
          "ShellExtracted",
          "ShellExtracted0",
          "ShellExtracted1",
          "ArrowReserved"
        }) {
      ItemStack stack = stack(state, key);
      if (!stack.m_41619_()) result.add(stack);
    }
    return List.copyOf(result);
  }

  public static ItemStack installed(ItemStack weapon) {
    return stack(read(weapon), "Magazine");
  }

  public static boolean chambered(ItemStack weapon) {
    return read(weapon).m_128471_("Chamber");
  }

  public static boolean jammed(ItemStack weapon) {
    return read(weapon).m_128471_("Jammed");
  }

  public static boolean busy(ItemStack weapon) {
    // Busy means the Action string from m_128461_ is non-empty.
    return !read(weapon).m_128461_("Action").isEmpty();
  }

  public static int rounds(ItemStack magazine) {
    // Clamps the AmmoItem's reported rounds into 0..m_41776_, and non-ammo stacks give 0. E.g. a
    // reported 35 with m_41776_ 30 gives 30, and -2 gives 0.
    return magazine.m_41720_() instanceof AmmoItem item
        ? Math.max(0, Math.min(magazine.m_41776_(), item.getRounds(magazine)))
        : 0;
  }

  public static boolean compatible(ItemStack stack) {
    return compatible(stack, WeaponHandlingDefinition.AK74M);
  }

  public static boolean compatible(ItemStack stack, WeaponHandlingDefinition definition) {
    // Needs an AmmoItem registered under the lastdays namespace whose path is in magazineIds and
    // whose bulletItem is the very object registered under bulletId in LDItems.ITEMS_BY_NAME.
    if (!(stack.m_41720_() instanceof AmmoItem ammo)) return false;
    ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    return key != null
        && key.m_135827_().equals("lastdays")
        && definition.magazineIds.contains(key.m_135815_())
        && ammo.bulletItem() == LDItems.ITEMS_BY_NAME.get(definition.bulletId).get();
  }
}
