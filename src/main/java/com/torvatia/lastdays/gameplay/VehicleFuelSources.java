/*
 * Lets a player holding a fuel canister draw fuel from a storage block that acts as a fuel
 * station, moving only as much as the canister has room for. The method returns false only when
 * the interaction is not a canister used on a fuel station, so other handlers can take it. In
 * every other case it returns true and consumes the interaction, even when a check blocks the
 * transfer.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.VehicleSupplyItem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class VehicleFuelSources {
    private VehicleFuelSources(){}

    public static boolean fill(ServerPlayer player, StorageBlockEntity source, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (!source.isFuelStation() || !(held.m_41720_() instanceof VehicleSupplyItem item)
                || !item.kind().equals("vehicle_fuel_canister")) return false;
        // Failing any of these checks still returns true, so the interaction is used up without
        // any fuel moving. The final check compares the value from m_20238_ against the source's
        // position with 36.
        if (hand != InteractionHand.MAIN_HAND || !LastDaysRules.enabled(player.m_9236_())
                || !player.m_6084_() || player.m_7500_() || player.m_5833_()
                || ZombieRole.isZombie(player) || player.m_9236_() != source.m_58904_()
                || player.m_20238_(Vec3.m_82512_(source.m_58899_())) > 36) return true;
        int canister = VehicleSupplyItem.fuel(held);
        // Only the free room in the canister is requested. A canister already at CAPACITY asks for
        // 0, so moved is 0 and the "full or exhausted" message is shown.
        int moved = source.takeStationFuel(VehicleSupplyItem.CAPACITY - canister);
        VehicleSupplyItem.fuel(held, canister + moved);
        player.m_150109_().m_6596_(); player.f_36095_.m_38946_();
        player.m_5661_(Component.m_237113_(moved == 0 ? "Канистра полна или запас станции исчерпан."
                : "В канистру залито " + moved + " мл. На станции осталось " + source.stationFuel() + " мл."), true);
        return true;
    }
}
