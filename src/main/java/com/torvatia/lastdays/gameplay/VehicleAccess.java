/*
 * Handles player control of UtilityVehicleEntity locks and exits. lockMessage shows the lock
 * state, with clickable text that runs the /lastdays vehicle lock command registered here, passing
 * the car's UUID. That command looks up the entity in the player's level and calls toggleLock.
 * Dismount events are cancelled while the car moves or has no safe exit. Logout and dimension
 * travel call forceExit on the car being ridden.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class VehicleAccess {
    private VehicleAccess() {
    }

    /**
     * The clickable text offers the opposite of the current state. Both choices run the same
     * command, because the command toggles.
     */
    public static void lockMessage(ServerPlayer player, UtilityVehicleEntity car) {
        player.m_213846_(Component.m_237113_(car.locked()
                ? "Замок закрыт. " : "Замок открыт для других игроков. ")
                .m_7220_(Component.m_237113_(car.locked()
                        ? "[Открыть замок]" : "[Закрыть замок]")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.YELLOW)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/lastdays vehicle lock " + car.m_20148_())))));
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        var lock = Commands.m_82127_("lock")
                .then(Commands.m_82129_("vehicle", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            try {
                                // Malformed UUID text makes UUID.fromString throw
                                // IllegalArgumentException. That ends in the same error and return
                                // value 0 as a missing entity, a non-vehicle entity or a refused
                                // toggle.
                                Entity entity = player.m_284548_().m_8791_(
                                        UUID.fromString(StringArgumentType.getString(ctx, "vehicle")));
                                // toggleLock receives the player, and a false result is reported
                                // with the same message as no car found.
                                if (entity instanceof UtilityVehicleEntity car
                                        && car.toggleLock(player)) {
                                    lockMessage(player, car);
                                    return 1;
                                }
                            } catch (IllegalArgumentException ignored) {
                            }
                            ctx.getSource().m_81352_(Component.m_237113_(
                                    "Нужна ваша машина рядом."));
                            return 0;
                        }));
        event.getDispatcher().register(Commands.m_82127_("lastdays")
                .then(Commands.m_82127_("vehicle").then(lock)));
    }

    @SubscribeEvent
    public static void dismount(EntityMountEvent event) {
        if (!event.isDismounting()
                || !(event.getEntityBeingMounted() instanceof UtilityVehicleEntity car)
                || car.forcedExit() || car.m_213877_()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer player)
                || !player.m_6084_() || player.m_213877_()) return;
        // The speed magnitude is compared, so motion either way blocks exit. For example, -0.05
        // blocks, while 0.03 allows exit only if safeExit returns a position.
        if (Math.abs(car.speed()) > 0.04 || car.safeExit(player).isEmpty()) {
            event.setCanceled(true);
            // After cancelling, the car's passenger list is sent to the player again so their view
            // matches the cancelled dismount.
            player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(car));
            // The reason is shown only when the player's f_19797_ is a multiple of 20, which
            // limits repeated attempts to one message per 20 counts.
            if (player.f_19797_ % 20 == 0) {
                player.m_5661_(Component.m_237113_(Math.abs(car.speed()) > 0.04
                        ? "Остановите машину перед выходом."
                        : "Нет безопасного места для выхода. Переставьте машину."), true);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().m_20202_()
                instanceof UtilityVehicleEntity car) car.forceExit(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity().m_20202_()
                instanceof UtilityVehicleEntity car) car.forceExit(event.getEntity());
    }
}
