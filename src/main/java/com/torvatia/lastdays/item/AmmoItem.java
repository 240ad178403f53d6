/*
 * Models a magazine whose damage value counts missing rounds, so getRounds is m_41776_() minus
 * that damage. A plain use loads one matching bullet from the player's survivor inventory or
 * off-hand, and a sneaking use ejects one round back into the survivor inventory. Weapon code
 * spends rounds through consumeRound and tops the magazine up through reloadFromInventory, which
 * can count and take bullets from an ExtraInventoryMenu instead of the survivor inventory.
 * availableBullets and consumeBullets read the chosen inventory first and the off-hand second, and
 * sync follows each damage change made by use or reload.
 */
package com.torvatia.lastdays.item;

import com.torvatia.lastdays.client.render.LegacyMagazineItemRenderer;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public class AmmoItem extends Item {
    /**
     * Resolved through get() on every call rather than held as an Item, so the bullet item is
     * looked up only when a magazine is used, counted or reloaded.
     */
    private final Supplier<Item> bullet;

    public AmmoItem(Properties properties, Supplier<Item> bullet, int capacity) {
        // The capacity goes to m_41503_, and getRounds and the tooltip treat m_41776_() as the
        // full round count.
        super(properties.m_41487_(1).m_41503_(capacity));
        this.bullet = bullet;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Every magazine of this class shares the single LegacyMagazineItemRenderer instance as
        // its custom renderer.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return LegacyMagazineItemRenderer.getInstance();
            }
        });
    }

    // The damage value counts the rounds missing from the magazine.
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The sneaking branch ejects: with m_41776_ 30 and damage 10 the magazine holds 20 rounds,
        // one bullet goes into the survivor inventory and the damage becomes 11, leaving 19.
        ItemStack magazine = player.m_21120_(hand);
        if (player.m_6144_()) {
            if (getRounds(magazine) <= 0) return InteractionResultHolder.m_19098_(magazine);
            if (!level.f_46443_) {
                ItemStack round = new ItemStack(bullet.get());
                SurvivorInventory.insert(player, round);
                // If insert could not place the whole round the stack stays non-empty, and the
                // magazine returns before its damage changes, so no round is lost.
                if (!round.m_41619_()) return InteractionResultHolder.m_19100_(magazine);
                magazine.m_41721_(magazine.m_41773_() + 1);
                sync(player);
            }
            return InteractionResultHolder.m_19092_(magazine, level.f_46443_);
        }
        // Damage zero means nothing is missing, so a full magazine returns at once without
        // touching any bullets.
        if (magazine.m_41773_() <= 0) return InteractionResultHolder.m_19098_(magazine);
        // This count sits outside the f_46443_ guard, so it shapes the result on every call; the
        // guarded consumeBullets below can still refuse and return early.
        if (!player.m_150110_().f_35937_ && availableBullets(player) == 0) return InteractionResultHolder.m_19100_(magazine);
        if (!level.f_46443_) {
            if (!player.m_150110_().f_35937_ && !consumeBullets(player, 1)) return InteractionResultHolder.m_19100_(magazine);
            // Loading lowers the damage by one: damage 10 becomes 9 and the round count rises from
            // 20 to 21.
            magazine.m_41721_(magazine.m_41773_() - 1);
            sync(player);
        }
        return InteractionResultHolder.m_19092_(magazine, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("ПКМ — зарядить; Shift + ПКМ — достать патрон"));
        // With m_41776_ 30 and damage 10 this prints Rounds: 20/30.
        tooltip.add(Component.m_237113_("Rounds: " + getRounds(stack) + "/" + stack.m_41776_()));
    }

    public int getRounds(ItemStack stack) {
        return stack.m_41776_() - stack.m_41773_();
    }

    public Item bulletItem() { return bullet.get(); }

    /**
     * Spends one round and returns false only when the magazine is empty; with the f_35937_ flag
     * set it returns true without raising the damage. It calls no sync, unlike use and reload.
     */
    public boolean consumeRound(ItemStack stack, Player player) {
        if (getRounds(stack) <= 0) return false;
        if (!player.m_150110_().f_35937_) {
            stack.m_41721_(stack.m_41773_() + 1);
        }
        return true;
    }

    public boolean reloadFromInventory(ItemStack magazine, Player player) {
        return reloadFromInventory(magazine, player, null);
    }

    public boolean reloadFromInventory(ItemStack magazine, Player player, @Nullable ExtraInventoryMenu inventory) {
        // Damage zero means a full magazine, so false tells the caller that nothing was loaded.
        if (magazine.m_41773_() <= 0) return false;
        // With the f_35937_ flag set the magazine is filled at once, no bullets are taken and sync
        // is not called.
        if (player.m_150110_().f_35937_) {
            magazine.m_41721_(0);
            return true;
        }
        // Loads the smaller of the missing count and the bullets on hand: damage 10 with 4 bullets
        // available loads 4 and leaves damage 6, and this partial reload still returns true.
        int needed = Math.min(magazine.m_41773_(), availableBullets(player, inventory));
        if (needed == 0 || !consumeBullets(player, needed, inventory)) return false;
        magazine.m_41721_(magazine.m_41773_() - needed);
        sync(player);
        return true;
    }

    private int availableBullets(Player player) {
        return availableBullets(player, null);
    }

    private int availableBullets(Player player, @Nullable ExtraInventoryMenu inventory) {
        // A null inventory means the survivor inventory is counted; the off-hand adds its whole
        // stack size only when it holds this bullet.
        return (inventory == null ? SurvivorInventory.count(player, bullet.get()) : inventory.countAvailable(bullet.get()))
                + (player.m_21206_().m_150930_(bullet.get()) ? player.m_21206_().m_41613_() : 0);
    }

    private boolean consumeBullets(Player player, int amount) {
        return consumeBullets(player, amount, null);
    }

    private boolean consumeBullets(Player player, int amount, @Nullable ExtraInventoryMenu inventory) {
        int inventoryCount = inventory == null ? SurvivorInventory.count(player, bullet.get()) : inventory.countAvailable(bullet.get());
        int offhand = player.m_21206_().m_150930_(bullet.get()) ? player.m_21206_().m_41613_() : 0;
        // Nothing is taken unless the full amount can be covered, so a shortfall leaves both the
        // inventory and the off-hand untouched.
        if (inventoryCount + offhand < amount) return false;
        // The inventory is drained first and the off-hand covers the rest: needing 5 with 3 in the
        // inventory and 10 in the off-hand takes 3, then shrinks the off-hand by 2.
        int fromInventory = Math.min(inventoryCount, amount);
        if (fromInventory > 0 && !(inventory == null ? SurvivorInventory.consume(player, bullet.get(), fromInventory)
                : inventory.consumeAvailable(bullet.get(), fromInventory))) {
            return false;
        }
        // When the inventory covered everything this shrinks the off-hand by zero.
        player.m_21206_().m_41774_(amount - fromInventory);
        return true;
    }

    /**
     * Marks the player's inventory via m_6596_ and calls m_38946_ on both f_36095_ and f_36096_,
     * so the damage change reaches both menus.
     */
    private static void sync(Player player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }
}
