/*
 * Tests the /ldstory list, goto, back and cancel commands: an admin sends a player to a trader and
 * back, and each refusal path leaves the player where they joined. trader spawns a trader NPC,
 * optionally on a 7x7 stone floor one block below; without that floor the spot has no safe place
 * and goto refuses. Successful goto and back replies end in DONE, while list, cancel and refusals
 * have their own lines.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.registry.LDEntityTypes;
import example.HostStart;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StoryTravelCommandsTest {
    /**
     * Suffix shared by the successful goto and back replies.
     */
    private static final String DONE = ". Предметы не выдавались; охрана не изменялась.";

    private static HostStart start() throws Exception { return HostStart.boot(); }

    private static void floor(ServerLevel level, BlockPos at) {
        // A 7x7 floor one block below at, from -3 to +3 in x and z.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) level.m_7731_(at.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
    }

    private static HumanNpc trader(ServerLevel level, BlockPos at, boolean ground) {
        if (ground) floor(level, at);
        HumanNpc npc = LDEntityTypes.NPC_TRADER.get().m_20615_(level);
        npc.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(npc);
        return npc;
    }

    private static String where(ServerPlayer player) {
        BlockPos at = player.m_20183_();
        // Block coordinates in the same "x, y, z" form the replies use, so both compare as text.
        return at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_();
    }

    @Test
    void adminSendsPlayerToTraderAndBack() throws Exception {
        HostStart start = start();
        // Joined first: its command takes the boot report off the console, should this test be the one that boots.
        ServerPlayer player = TestPlayers.join("Traveler", -900, -900);
        List<String> list = start.run("/ldstory list");
        // The first line of the list is its header.
        assertEquals("Переходы Last Days — нажмите строку или используйте /ldstory goto <точка> [игрок].", list.get(0));
        // Each of the ten stops must appear on a line ending with its goto command.
        for (String stop : List.of("entrance", "archive", "power", "clinic", "sample", "antidote", "workshop", "signal", "landing", "trader"))
            assertTrue(list.stream().anyMatch(line -> line.endsWith("/ldstory goto " + stop)), stop);
        HumanNpc npc = trader(player.m_284548_(), new BlockPos(-800, 80, -760), true);
        // The trader's own box (0.6 wide, as float) reaches into the first ring, so the first free cell is at (-2, -2).
        assertEquals(List.of("trader: -802, 80, -762" + DONE), start.run("/ldstory goto trader Traveler"));
        assertEquals("-802, 80, -762", where(player));
        // back returns the player to the recorded origin at -900, 64, -900 and places them at that
        // cell's centre, -899.5, 64, -899.5.
        assertEquals(List.of("Исходная точка: -900, 64, -900" + DONE), start.run("/ldstory back Traveler"));
        assertEquals(new Vec3(-899.5, 64, -899.5), player.m_20182_());
        // After back there is no pending transfer left to cancel.
        assertEquals(List.of("Ожидающего перехода нет."), start.run("/ldstory cancel Traveler"));
        npc.m_146870_();
    }

    @Test
    void pendingTravelIsCancelledAndRefusalsLeavePlayerInPlace() throws Exception {
        HostStart start = start();
        MinecraftServer server = start.server();
        ServerPlayer player = TestPlayers.join("Wanderer", 900, 900);
        HumanNpc npc = trader(player.m_284548_(), new BlockPos(950, 70, 950), true);
        List<String> said = new ArrayList<>();
        // An admin source at permission level 4 that collects every reply it receives into said.
        CommandSourceStack admin = new CommandSourceStack(message -> said.add(message.getString()), Vec3.f_82478_, server.m_129783_(), 4, "Admin", Component.m_237113_("Admin"), server, null);
        // Dispatched without a tick, so the transfer is still waiting for its server task.
        server.m_129892_().m_230957_(admin, "ldstory goto trader Wanderer");
        // The second goto, sent while the first is still pending, is refused; said holds only that
        // line, so the first dispatch replied nothing yet.
        server.m_129892_().m_230957_(admin, "ldstory goto trader Wanderer");
        assertEquals(List.of("Уже готовится переход. Для отмены: /ldstory cancel Wanderer"), said);
        // Cancelling the pending transfer leaves the player at the join spot.
        assertEquals(List.of("Переход отменён."), start.run("/ldstory cancel Wanderer"));
        assertEquals("900, 64, 900", where(player));
        npc.m_146870_();
        // With no floor under y 200 there is no safe cell near the trader, so the player stays
        // put.
        HumanNpc stranded = trader(player.m_284548_(), new BlockPos(960, 200, 960), false);
        assertEquals(List.of("Рядом с точкой нет свободного безопасного места. Игрок остался на месте."), start.run("/ldstory goto trader Wanderer"));
        stranded.m_146870_();
        // A stop the player has not reached yet is refused without building anything.
        assertEquals(List.of("Точка пока неизвестна: landing. Команда не создаёт торговцев и не подготавливает площадку вместо игрока."), start.run("/ldstory goto landing Wanderer"));
        // archive starts a laboratory search and reports it found none.
        assertEquals(List.of("Ищу лабораторию для перехода: Архив. Можно отменить: /ldstory cancel.",
            "Подходящая лаборатория не найдена. Продвиньтесь в новую область и повторите команду."), start.run("/ldstory goto archive Wanderer"));
        // With no recorded origin, back has nowhere to return to.
        assertEquals(List.of("Исходная точка не записана. Она сохраняется до возврата или остановки сервера."), start.run("/ldstory back Wanderer"));
        assertEquals("900, 64, 900", where(player));
        // A non-op player's list run shows no header line.
        assertTrue(start.run("as Wanderer /ldstory list").stream().noneMatch(line -> line.contains("Переходы")));
        start.run("op Wanderer");
        // Once opped, the player can run cancel for themselves, and the reply is prefixed with
        // their name.
        assertEquals(List.of("[Wanderer] Ожидающего перехода нет."), start.run("as Wanderer /ldstory cancel"));
    }
}
