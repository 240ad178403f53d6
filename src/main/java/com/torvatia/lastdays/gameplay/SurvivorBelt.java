package com.torvatia.lastdays.gameplay;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Правило выбранного предмета в 6-слотном поясе выжившего. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class SurvivorBelt {

    /**
     * Belt width. Selected slots outside 0 to SIZE-1 are corrected by enforce.
     */
    public static final int SIZE = 6;

    private SurvivorBelt() {}

    /** Вычисляет следующий слот поясной прокрутки, зацикливая края. */
    public static int scroll(int selected, double mouseWheelDelta) {
        // An out-of-range selection counts as slot 0.
        int current = selected >= 0 && selected < SIZE ? selected : 0;
        // Scrolling up moves left and scrolling down moves right, wrapping at the ends: 0 with +1
        // gives 5, 5 with -1 gives 0. A zero delta keeps the slot.
        return Math.floorMod(current - (int) Math.signum(mouseWheelDelta), SIZE);
    }

    /**
     * Для игрока с карманами сбрасывает выбранный слот на первый, если индекс
     * выходит за пределы пояса, и сообщает об этом клиенту.
     */
    public static void enforce(ServerPlayer player) {
        // Players without pockets are left unchanged. The packet is sent only when a correction is
        // made.
        if (SurvivorInventory.usesPockets(player) && (player.m_150109_().f_35977_ < 0
                || player.m_150109_().f_35977_ >= SIZE)) {
            player.m_150109_().f_35977_ = 0;
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(0));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only at tick start and only for server players, so the fix applies before the rest of
        // the tick.
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer sp) enforce(sp);
    }
}
