/*
 * Routes item storage and container screens for players through the mod's personal inventory
 * menus. The static helpers insert, count, consume, plan and mutate stacks through an
 * ExtraInventoryMenu. They reuse the one held by an open SharedInventoryMenu, or else build a
 * temporary one over player.m_150109_(). Two lowest-priority Forge handlers take over item pickup
 * and container opening for players that pass usesPockets. Recognised vanilla menus are replaced
 * by the mod's menus, and items removed from the original slots are handed to the replacement, or
 * else inserted back or dropped.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.menu.ShelterCraftingMenu;
import com.torvatia.lastdays.menu.SurvivalAnvilMenu;
import com.torvatia.lastdays.menu.SurvivalBeaconMenu;
import com.torvatia.lastdays.menu.SurvivalBrewingMenu;
import com.torvatia.lastdays.menu.SurvivalCraftingMenu;
import com.torvatia.lastdays.menu.SurvivalEnchantingMenu;
import com.torvatia.lastdays.menu.SurvivalFurnaceMenu;
import com.torvatia.lastdays.menu.SurvivalLecternMenu;
import com.torvatia.lastdays.menu.SurvivalProcessingMenu;
import com.torvatia.lastdays.menu.WorldContainerMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class SurvivorInventory {
    /**
     * Not instantiable; every member is static.
     */
    private SurvivorInventory() {}

    /**
     * True only when m_7500_ and m_5833_ both return false; the helpers and both event handlers
     * use this to decide whether the pocket handling applies at all.
     */
    public static boolean usesPockets(Player player) {
        return !player.m_7500_() && !player.m_5833_();
    }

    public static boolean insert(Player player, ItemStack stack) {
        // Returns false for a stack that m_41619_ reports, without building an inventory view.
        if (stack.m_41619_()) return false;
        // When the open menu f_36096_ is a SharedInventoryMenu, its personalInventory is used so
        // the change lands in the view the screen already shows; otherwise a throwaway
        // ExtraInventoryMenu with id -1 wraps m_150109_. Callers read what is left from the same
        // stack afterwards, as pickup does by comparing counts.
        ExtraInventoryMenu inventory = player.f_36096_ instanceof SharedInventoryMenu open
                ? open.personalInventory()
                : new ExtraInventoryMenu(-1, player.m_150109_());
        return inventory.receiveFromContainer(stack);
    }

    public static int count(Player player, Item item) {
        // Same inventory choice as insert; the total comes from countAvailable.
        ExtraInventoryMenu inventory = player.f_36096_ instanceof SharedInventoryMenu open
                ? open.personalInventory() : new ExtraInventoryMenu(-1, player.m_150109_());
        return inventory.countAvailable(item);
    }

    public static boolean consume(Player player, Item item, int amount) {
        // Same inventory choice as insert; the boolean from consumeAvailable is returned
        // unchanged.
        ExtraInventoryMenu inventory = player.f_36096_ instanceof SharedInventoryMenu open
                ? open.personalInventory() : new ExtraInventoryMenu(-1, player.m_150109_());
        return inventory.consumeAvailable(item, amount);
    }

    /** Applies the operation to the first available stack; true once it succeeds. */
    public static boolean mutateFirstAvailable(Player player, Predicate<ItemStack> operation) {
        // Adapts the one-argument predicate to the two-argument overload by ignoring the inventory
        // argument.
        return mutateFirstAvailable(player, (stack, inventory) -> operation.test(stack));
    }

    /** Variant that also passes the personal inventory view, or null for players without pockets. */
    public static boolean mutateFirstAvailable(Player player,
                                               BiPredicate<ItemStack, ExtraInventoryMenu> operation) {
        // Players failing usesPockets bypass the personal inventory: slots 0 through 35 of
        // m_150109_ are scanned directly and the operation receives null as its inventory.
        if (!usesPockets(player)) {
            for (int slot = 0; slot < 36; slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                // Slots that m_41619_ reports are skipped, and the scan stops at the first slot
                // the operation accepts, so at most one stack is changed.
                if (stack.m_41619_() || !operation.test(stack, null)) continue;
                // After a success the container gets m_6596_, and both f_36095_ and f_36096_ get
                // m_38946_, so open menus pick up the edited stack.
                player.m_150109_().m_6596_();
                player.f_36095_.m_38946_();
                player.f_36096_.m_38946_();
                return true;
            }
            return false;
        }
        // Pocket players go through the view's own mutateFirstAvailable, and the lambda passes
        // that same view to the operation so it can act on the inventory too.
        ExtraInventoryMenu inventory = player.f_36096_ instanceof SharedInventoryMenu open
                ? open.personalInventory() : new ExtraInventoryMenu(-1, player.m_150109_());
        return inventory.mutateFirstAvailable(stack -> operation.test(stack, inventory));
    }

    /** Splits up to the given amount off the first available stack that matches. */
    public static ItemStack extractFirstAvailable(Player player, Predicate<ItemStack> matches, int amount) {
        // A non-positive amount returns f_41583_ without scanning any stack.
        if (amount <= 0) return ItemStack.f_41583_;
        // A one-element array lets the lambda record the split result, since captured locals must
        // be effectively final.
        ItemStack[] result = {ItemStack.f_41583_};
        mutateFirstAvailable(player, stack -> {
            if (!matches.test(stack)) return false;
            // m_41620_ takes up to amount from the matched stack in place; returning false when
            // the result is empty lets the scan continue to the next match.
            result[0] = stack.m_41620_(amount);
            return !result[0].m_41619_();
        });
        // If nothing matched, the initial f_41583_ is returned.
        return result[0];
    }

    public static ExtraInventoryMenu.ConsumptionPlan planConsumption(
            Player player, List<ExtraInventoryMenu.MaterialCost> costs) {
        // Chooses the inventory exactly as insert does and returns whatever planConsumption builds
        // for the costs.
        ExtraInventoryMenu inventory = player.f_36096_ instanceof SharedInventoryMenu open
                ? open.personalInventory() : new ExtraInventoryMenu(-1, player.m_150109_());
        return inventory.planConsumption(costs);
    }

    public static ExtraInventoryMenu.ConsumptionPlan planExchange(
            Player player, List<ExtraInventoryMenu.MaterialCost> costs, List<ItemStack> rewards) {
        // Chooses the inventory as insert does and passes both the costs and the rewards list to
        // planExchange.
        ExtraInventoryMenu inventory = player.f_36096_ instanceof SharedInventoryMenu open
                ? open.personalInventory() : new ExtraInventoryMenu(-1, player.m_150109_());
        return inventory.planExchange(costs, rewards);
    }

    /**
     * LOWEST priority makes this handler run after the others on the bus, so earlier listeners
     * still see and may cancel the event first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pickup(EntityItemPickupEvent event) {
        Player player = event.getEntity();
        // Leaves the event untouched when the level's f_46443_ flag is set or the player fails
        // usesPockets.
        if (player.m_9236_().f_46443_ || !usesPockets(player)) return;
        // From here on the event is always cancelled, so the default pickup never runs for pocket
        // players; each later early return simply means nothing is picked up this time.
        event.setCanceled(true);
        ItemEntity entity = event.getItem();
        // No pickup when m_6084_ is false, the player has the zombie role, or the entity reports
        // m_213877_ or m_32063_.
        if (!player.m_6084_() || ZombieRole.isZombie(player) || entity.m_213877_()
                || entity.m_32063_()) return;
        // The entity is saved into a fresh tag only to read its "Owner" UUID; an owned item is
        // picked up only by the player with that UUID.
        CompoundTag entityData = new CompoundTag();
        entity.m_7380_(entityData);
        if (entityData.m_128403_("Owner") && !entityData.m_128342_("Owner").equals(player.m_20148_())) return;

        ItemStack stack = entity.m_32055_();
        // The copy keeps the pre-insert count, so moved is what actually entered the inventory: 16
        // on the ground with 6 left after insert gives moved = 10.
        ItemStack original = stack.m_41777_();
        insert(player, stack);
        int moved = original.m_41613_() - stack.m_41613_();
        // If nothing fit, no pickup event, stat or menu update happens.
        if (moved <= 0) return;

        // pickedUp is built from original and moved, and is what the Forge pickup event reports.
        ItemStack pickedUp = original.m_255036_(moved);
        ForgeEventFactory.firePlayerItemPickupEvent(player, entity, pickedUp);
        player.m_7938_(entity, moved);
        // When insert emptied the stack, the entity is removed with m_146870_ and the stack's
        // count is then set back to moved; otherwise the entity gets a copy of the remainder.
        if (stack.m_41619_()) {
            entity.m_146870_();
            stack.m_41764_(moved);
        } else {
            entity.m_32045_(stack.m_41777_());
        }
        // The stat for original's item is raised by moved, not by the full ground count.
        player.m_6278_(Stats.f_12984_.m_12902_(original.m_41720_()), moved);
        player.m_21053_(entity);
        // Both f_36095_ and f_36096_ get m_38946_ so open menus show the new items.
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }

    /**
     * LOWEST priority lets other listeners run first; the handler then opens a mod menu through
     * NetworkHooks in place of the vanilla one that was just opened.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void opened(PlayerContainerEvent.Open event) {
        // Only server-side players are handled, and only those that pass usesPockets and lack the
        // zombie role.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!usesPockets(player) || ZombieRole.isZombie(player)) return;
        AbstractContainerMenu original = event.getContainer();
        // Exact class comparisons mean subclasses of these vanilla menus fall through and are left
        // alone.
        if (original.getClass() == CraftingMenu.class || original.getClass() == ShelterCraftingMenu.class) {
            // Each branch first requires that original is still the open menu and that its m_6875_
            // accepts the player; otherwise the event is left as is.
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            NetworkHooks.openScreen(player, new SimpleMenuProvider((id, playerInventory, menuPlayer) -> {
                // The original menu's m_6875_ becomes the still-valid check of the replacement.
                return new SurvivalCraftingMenu(id, playerInventory, original::m_6875_);
            }, Component.m_237115_("container.crafting")));
            return;
        }
        if (original.getClass() == FurnaceMenu.class || original.getClass() == SmokerMenu.class
                || original.getClass() == BlastFurnaceMenu.class) {
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            // kind is 0 for furnace, 1 for smoker and 2 for blast furnace; it picks the fallback
            // title and is also written to the open-screen buffer.
            int kind = original.getClass() == FurnaceMenu.class ? 0
                    : original.getClass() == SmokerMenu.class ? 1 : 2;
            AbstractFurnaceMenu machine = (AbstractFurnaceMenu) original;
            // The title comes from the container behind slot 0 when it is Nameable, otherwise from
            // the translation key for kind.
            Component title = machine.m_38853_(0).f_40218_ instanceof Nameable nameable ? nameable.m_5446_()
                    : Component.m_237115_(kind == 0 ? "container.furnace"
                    : kind == 1 ? "container.smoker" : "container.blast_furnace");
            NetworkHooks.openScreen(player,
                    new SimpleMenuProvider((id, playerInventory, menuPlayer) ->
                            new SurvivalFurnaceMenu(id, playerInventory, machine, kind), title),
                    buffer -> buffer.m_130130_(kind));
            return;
        }
        if (original.getClass() == EnchantmentMenu.class) {
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            EnchantmentMenu enchanting = (EnchantmentMenu) original;
            ArrayList<ItemStack> inputs = new ArrayList<>();
            // m_6201_(Integer.MAX_VALUE) takes whole stacks out of slots 0 and 1 of the original,
            // and those stacks are given to the new menu.
            for (int i = 0; i < 2; i++) inputs.add(original.m_38853_(i).m_6201_(Integer.MAX_VALUE));
            // transferred is set only when the provider actually builds the new menu; a
            // one-element array is used because the lambda must write it.
            boolean[] transferred = {false};
            try {
                NetworkHooks.openScreen(player, new SimpleMenuProvider((id, playerInventory, menuPlayer) -> {
                    // If the original no longer accepts menuPlayer, the provider returns null and
                    // transferred stays false.
                    if (!enchanting.m_6875_(menuPlayer)) return null;
                    SurvivalEnchantingMenu shared = new SurvivalEnchantingMenu(id, playerInventory, enchanting,
                            inputs);
                    transferred[0] = true;
                    return shared;
                }, Component.m_237115_("container.enchant")));
            } finally {
                // When no menu took the items, including when openScreen throws, each one is
                // inserted while m_6084_ holds and m_9232_ does not, and any non-empty remainder
                // is dropped with m_36176_, so removed items are not lost.
                if (!transferred[0]) {
                    for (ItemStack stack : inputs) {
                        if (player.m_6084_() && !player.m_9232_()) insert(player, stack);
                        if (!stack.m_41619_()) player.m_36176_(stack, false);
                    }
                }
            }
            return;
        }
        if (original.getClass() == BeaconMenu.class) {
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            BeaconMenu beacon = (BeaconMenu) original;
            // Same hand-over pattern as enchanting, with the single slot 0 as the payment.
            ItemStack payment = original.m_38853_(0).m_6201_(Integer.MAX_VALUE);
            boolean[] transferred = {false};
            try {
                NetworkHooks.openScreen(player, new SimpleMenuProvider((id, playerInventory, menuPlayer) -> {
                    if (!beacon.m_6875_(menuPlayer)) return null;
                    SurvivalBeaconMenu shared = new SurvivalBeaconMenu(id, playerInventory, beacon, payment);
                    transferred[0] = true;
                    return shared;
                }, Component.m_237115_("container.beacon")));
            } finally {
                if (!transferred[0]) {
                    if (player.m_6084_() && !player.m_9232_()) insert(player, payment);
                    if (!payment.m_41619_()) {
                        player.m_36176_(payment, false);
                    }
                }
            }
            return;
        }
        if (original.getClass() == MerchantMenu.class) {
            // Merchant and horse menus are delegated whole; no open-menu check is made here.
            NativeMerchantInventory.open(player, (MerchantMenu) original);
            return;
        }
        if (original.getClass() == LecternMenu.class) {
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            LecternMenu lectern = (LecternMenu) original;
            // The lectern opens through m_5893_ with no extra buffer data and moves no items; the
            // provider returns null once the lectern stops accepting menuPlayer.
            player.m_5893_(new SimpleMenuProvider((id, playerInventory, menuPlayer) ->
                    lectern.m_6875_(menuPlayer)
                            ? new SurvivalLecternMenu(id, menuPlayer, lectern) : null,
                    Component.m_237115_("container.lectern")));
            return;
        }
        if (original.getClass() == HorseInventoryMenu.class) {
            NativeAnimalInventory.open(player, (HorseInventoryMenu) original);
            return;
        }
        // processingKind maps grindstone 0, smithing 1, cartography 2, stonecutter 3, loom 4, and
        // -1 for any other class.
        int processingKind = original.getClass() == GrindstoneMenu.class ? 0
                : original.getClass() == SmithingMenu.class ? 1
                : original.getClass() == CartographyTableMenu.class ? 2
                : original.getClass() == StonecutterMenu.class ? 3
                : original.getClass() == LoomMenu.class ? 4 : -1;
        if (processingKind >= 0) {
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            ArrayList<ItemStack> inputs = new ArrayList<>();
            // The number of input slots emptied is 3 for smithing and loom, 1 for stonecutter and
            // 2 otherwise; for a loom (4) that means slots 0, 1 and 2.
            for (int i = 0; i < (processingKind == 1 || processingKind == 4 ? 3
                    : processingKind == 3 ? 1 : 2); i++) {
                inputs.add(original.m_38853_(i).m_6201_(Integer.MAX_VALUE));
            }
            boolean[] transferred = {false};
            try {
                NetworkHooks.openScreen(player,
                        new SimpleMenuProvider((id, playerInventory, menuPlayer) -> {
                            if (!original.m_6875_(menuPlayer)) return null;
                            SurvivalProcessingMenu shared = new SurvivalProcessingMenu(id, playerInventory,
                                    original, processingKind, inputs);
                            transferred[0] = true;
                            return shared;
                        }, Component.m_237115_(processingKind == 0
                                ? "container.grindstone_title" : processingKind == 1 ? "container.upgrade"
                                : processingKind == 2 ? "container.cartography_table"
                                : processingKind == 3 ? "container.stonecutter" : "container.loom")),
                        buffer -> buffer.m_130130_(processingKind));
            } finally {
                if (!transferred[0]) {
                    for (ItemStack stack : inputs) {
                        if (player.m_6084_() && !player.m_9232_()) insert(player, stack);
                        if (!stack.m_41619_()) player.m_36176_(stack, false);
                    }
                }
            }
            return;
        }
        if (original.getClass() == AnvilMenu.class) {
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            AnvilMenu anvil = (AnvilMenu) original;
            // Anvil inputs are emptied from slots 0 and 1, and both are returned through the same
            // fallback if no menu took them.
            ItemStack first = original.m_38853_(0).m_6201_(Integer.MAX_VALUE);
            ItemStack second = original.m_38853_(1).m_6201_(Integer.MAX_VALUE);
            boolean[] transferred = {false};
            try {
                NetworkHooks.openScreen(player, new SimpleMenuProvider((id, playerInventory, menuPlayer) -> {
                    if (!anvil.m_6875_(menuPlayer)) return null;
                    SurvivalAnvilMenu shared = new SurvivalAnvilMenu(id, playerInventory, anvil, first, second);
                    transferred[0] = true;
                    return shared;
                }, Component.m_237115_("container.repair")));
            } finally {
                if (!transferred[0]) {
                    for (ItemStack stack : List.of(first, second)) {
                        if (player.m_6084_() && !player.m_9232_()) insert(player, stack);
                        if (!stack.m_41619_()) player.m_36176_(stack, false);
                    }
                }
            }
            return;
        }
        if (original.getClass() == BrewingStandMenu.class) {
            if (player.f_36096_ != original || !original.m_6875_(player)) return;
            BrewingStandMenu brewing = (BrewingStandMenu) original;
            // The brewing stand moves no items; its title comes from slot 0's container when that
            // is Nameable.
            Component title = brewing.m_38853_(0).f_40218_ instanceof Nameable nameable
                    ? nameable.m_5446_() : Component.m_237115_("container.brewing");
            NetworkHooks.openScreen(player, new SimpleMenuProvider((id, playerInventory, menuPlayer) ->
                    new SurvivalBrewingMenu(id, playerInventory, brewing), title));
            return;
        }
        boolean shulker = original.getClass() == ShulkerBoxMenu.class;
        Container storage;
        // A chest menu exposes its container directly through m_39261_.
        if (original.getClass() == ChestMenu.class) {
            storage = ((ChestMenu) original).m_39261_();
        } else if (original.getClass() == HopperMenu.class || original.getClass() == DispenserMenu.class
                || shulker) {
            // Hopper, dispenser and shulker menus are taken over only if slot 0's container has
            // exactly 5, 9 or 27 slots and menu slots 0 to size-1 map in order onto indices 0 to
            // size-1 of it; any other layout returns untouched.
            int size = shulker ? 27 : original.getClass() == HopperMenu.class ? 5 : 9;
            storage = original.m_38853_(0).f_40218_;
            if (storage.m_6643_() != size) return;
            for (int i = 0; i < size; i++) {
                if (original.m_38853_(i).f_40218_ != storage || original.m_38853_(i).m_150661_() != i) {
                    return;
                }
            }
        } else {
            return;
        }
        // The open-menu check runs only after the storage is identified, so unrecognised menus are
        // never checked.
        if (player.f_36096_ != original || !original.m_6875_(player)) return;
        PlayerEnderChestContainer ender = storage instanceof PlayerEnderChestContainer inventory
                ? inventory : null;
        // An ender container is handled only when it is this player's own m_36327_.
        if (ender != null && ender != player.m_36327_()) return;
        EnderChestBlockEntity active = ender == null ? null : activeEnderChest(player, ender);
        // With no active chest nearby, the menu opens only if m_150633_(null) holds for the
        // container.
        if (ender != null && active == null && !ender.m_150633_(null)) return;
        // Ender storage uses the ender chest title, a Nameable container its own name, and
        // anything else the "container.lastdays.search" key.
        Component title = ender != null ? Component.m_237115_("container.enderchest")
                : storage instanceof Nameable nameable ? nameable.m_5446_()
                : Component.m_237115_("container.lastdays.search");
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, playerInventory, menuPlayer) -> {
                    if (active != null) {
                        // With an active chest, the provider returns null if m_59282_ rejects
                        // menuPlayer, and otherwise calls m_40105_ on the container with that
                        // chest before building the menu.
                        if (!active.m_59282_(menuPlayer)) return null;
                        ender.m_40105_(active);
                    }
                    return new WorldContainerMenu(id, playerInventory, storage,
                            customer -> original.m_6875_(customer) && (ender == null
                                    || customer == player && (active == null || ender.m_150633_(active))),
                            shulker);
                }, title),
                buffer -> {
            // The container size is written first and the shulker flag second, so whatever reads
            // this buffer must read them in that order.
            buffer.m_130130_(storage.m_6643_());
            buffer.writeBoolean(shulker);
        });
    }

    /** Looks for the ender chest this inventory is currently bound to in the 3x3 chunks around the player. */
    private static EnderChestBlockEntity activeEnderChest(ServerPlayer player,
                                                          PlayerEnderChestContainer inventory) {
        // Shifting block coordinates right by 4 gives chunk coordinates, also for negatives: x =
        // 33 gives 2 and x = -1 gives -1.
        int cx = player.m_146903_() >> 4;
        int cz = player.m_146907_() >> 4;
        // Searches the player's chunk and its eight neighbours.
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) {
            // Chunks for which m_7131_ returns null are skipped rather than loaded.
            LevelChunk chunk = player.m_284548_().m_7726_().m_7131_(x, z);
            if (chunk == null) continue;
            for (BlockEntity entity : chunk.m_62954_().values()) {
                // The first ender chest for which m_150633_ holds is returned; null means no
                // matching chest in the nine chunks.
                if (entity instanceof EnderChestBlockEntity chest && inventory.m_150633_(chest)) {
                    return chest;
                }
            }
        }
        return null;
    }

}
