/*
 * Keeps clients informed whether each real server player is aiming a weapon. The tick handler
 * sends a packet to the player and to everyone tracking them when the state changes, and repeats
 * it every 20 ticks while aiming. It remembers the last sent state in persistent data under
 * LastDaysWeaponAiming. A player who starts tracking another player receives that target's current
 * state at once.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.WeaponActionManager;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.ThirdPersonAimPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid="lastdays")
public final class ThirdPersonAiming {private ThirdPersonAiming(){}
/**
 * A dead player is always reported as not aiming.
 */
private static ThirdPersonAimPacket snapshot(ServerPlayer player){return new ThirdPersonAimPacket(player.m_19879_(),player.m_20148_(),player.m_6084_()&&WeaponActionManager.isAiming(player));}
/**
 * Runs only in the END phase, and skips fake players and players whose f_8906_ is null.
 */
@SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event){if(event.phase==TickEvent.Phase.END&&event.player instanceof ServerPlayer player&&player.f_8906_!=null&&!(player instanceof FakePlayer)){boolean aiming=player.m_6084_()&&WeaponActionManager.isAiming(player);if(player.getPersistentData().m_128471_("LastDaysWeaponAiming")!=aiming||aiming&&player.f_19797_%20==0){player.getPersistentData().m_128379_("LastDaysWeaponAiming",aiming);LastDaysNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->player),snapshot(player));}}}
@SubscribeEvent public static void track(PlayerEvent.StartTracking event){if(event.getEntity()instanceof ServerPlayer observer&&observer.f_8906_!=null&&!(observer instanceof FakePlayer)&&event.getTarget()instanceof ServerPlayer target)LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->observer),snapshot(target));}
}
