/*
 * Once every 20 ticks, sends each real connected server player a packet saying whether they carry
 * a compass and a clock.
 */
package com.torvatia.lastdays.navigation;

import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.network.CarriedCompassPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.registry.LDItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Sends each connected player whether they carry a compass and a clock, once every 20 ticks. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class CarriedCompassState {
    private CarriedCompassState() {}

    @SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Only the end phase, server players with a connection, non-fake players and tick counts
        // divisible by 20 pass.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_8906_ == null
                || player instanceof FakePlayer || player.f_19797_ % 20 != 0) return;
        // Both flags are false for a dead player; a clock counts whether it is the mod clock or
        // the vanilla item, in the survivor inventory or held in the off-hand.
        LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CarriedCompassPacket(player.m_6084_()
                        && FieldNavigation.hasCompass(player),
                        player.m_6084_() && (SurvivorInventory.count(player, LDItems.ITEMS_BY_NAME
                                .get("item_clock").get()) > 0
                                || SurvivorInventory.count(player, Items.f_42524_) > 0
                                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME
                                        .get("item_clock").get())
                                || player.m_21206_().m_150930_(Items.f_42524_))));
    }
}
