/*
 * Drives the camp-access commands end to end through a booted host, checking both the exact chat
 * lines each player receives and the CampData state behind them. Each test joins its players at
 * separate x positions and claims a camp by placing a camp block for the owner. It then runs
 * invite, accept, members and revoke in that order, since an accept only works against a live
 * invite. One test checks the respawn point a guest keeps at a tent with and without the sleep
 * right, switching two game rules on and putting them back afterwards. The last test calls
 * CampData, CampRules and CampAccess directly to cover offer expiry and rights parsing.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.registry.LDBlocks;
import example.HostStart;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class CampCommandsTest {
    /**
     * Expected reply when the invited name belongs to no known player, as for Nobody below.
     */
    private static final String NOT_ONLINE = "Игрок должен быть в сети; для отключившегося участника можно указать UUID из /lastdays camp members.";
    /**
     * Expected reply before the owner has any camp, and also for any invite whose rights list or
     * target is rejected, so one text covers several refusals.
     */
    private static final String NO_CAMP = "Сначала установите лагерь и укажите другого игрока с допустимыми правами.";

    private static HostStart start() throws Exception { return HostStart.boot(); }

    /**
     * Every player joins at z -200, so tests pass distinct x values to keep their players apart.
     */
    private static ServerPlayer player(String name, int x) throws Exception { return TestPlayers.join(name, x, -200); }

    // A camp block placed by the player claims the camp, as when the host places the block item.
    private static void camp(ServerPlayer owner, BlockPos pos, String id) {
        ServerLevel level = owner.m_284548_();
        Block block = LDBlocks.BLOCKS_BY_NAME.get(id).get();
        level.m_7731_(pos, block.m_49966_(), 3);
        // The block is set first so the hook can read its state back at pos; the hook then
        // receives the owner and a stack of the block, as a real placement would.
        block.m_6402_(level, pos, level.m_8055_(pos), owner, new ItemStack(block));
    }

    /**
     * Defaults to the bonfire camp block; the tent test passes block_tent instead.
     */
    private static void camp(ServerPlayer owner, BlockPos pos) { camp(owner, pos, "block_bonfire"); }

    @Test
    void ownerInvitesGuestWhoAcceptsAndIsRevoked() throws Exception {
        ServerPlayer owner = player("Owner", 200), guest = player("Guest", 203);
        camp(owner, new BlockPos(120, 70, 120));
        HostStart start = start();
        // Rights are given as a comma list, and both the guest and the owner get a line about the
        // same offer.
        List<String> invite = start.run("as Owner /lastdays camp invite Guest storage,sleep");
        assertEquals(List.of("[Guest] Owner приглашает в лагерь: хранение, сон. [Принять]",
            "[Owner] Приглашение на 10 минут: хранение, сон. Игрок должен его принять."), invite);
        assertEquals(List.of("[Guest] Приглашение в лагерь принято."), start.run("as Guest /lastdays camp accept Owner"));
        CampData data = CampData.get(owner.m_284548_());
        // Only the invited rights are granted: SLEEP was in the list and FUEL was not.
        assertTrue(data.permits(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.SLEEP));
        assertFalse(data.permits(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.FUEL));
        assertEquals(List.of("[Owner] Guest: хранение, сон"), start.run("as Owner /lastdays camp members"));
        assertEquals(List.of("[Owner] Права и приглашение отозваны."), start.run("as Owner /lastdays camp revoke Guest"));
        // After revoke, even STORAGE, which had been granted, is refused.
        assertFalse(data.permits(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.STORAGE));
        assertEquals(List.of("[Owner] У лагеря нет приглашённых участников."), start.run("as Owner /lastdays camp members"));
    }

    @Test
    void refusedInvitesAndAccepts() throws Exception {
        HostStart start = start();
        ServerPlayer owner = player("Host", 206), guest = player("Visitor", 209);
        assertEquals(List.of("[Host] " + NOT_ONLINE), start.run("as Host /lastdays camp invite Nobody storage"));
        assertEquals(List.of("[Host] " + NO_CAMP), start.run("as Host /lastdays camp invite Visitor storage"));
        camp(owner, new BlockPos(-120, 70, 120));
        // The unknown right cook, upper-case ALL and the owner naming itself are each refused with
        // the no-camp text, even though a camp now exists.
        for (String bad : List.of("Visitor storage,cook", "Visitor ALL", "Host all"))
            assertEquals(List.of("[Host] " + NO_CAMP), start.run("as Host /lastdays camp invite " + bad), bad);
        // Accepting with no pending invite is refused.
        assertEquals(List.of("[Visitor] Действующего приглашения нет."), start.run("as Visitor /lastdays camp accept Host"));
        start.run("as Host /lastdays camp invite Visitor storage, fuel");
        // The second invite replaces the first; an accepted offer is used up.
        start.run("as Host /lastdays camp invite Visitor all");
        start.run("as Visitor /lastdays camp accept Host");
        assertEquals(List.of("[Visitor] Действующего приглашения нет."), start.run("as Visitor /lastdays camp accept Host"));
        // The replacing all invite granted four rights, listed here in a fixed order.
        assertEquals(List.of("[Host] Visitor: хранение, сон, обслуживание костра, демонтаж"), start.run("as Host /lastdays camp members"));
        // A guest gone offline is still found by name through the profile cache, or by UUID.
        start.server().m_6846_().leave(guest);
        assertEquals(List.of("[Host] Visitor: хранение, сон, обслуживание костра, демонтаж"), start.run("as Host /lastdays camp members"));
        assertEquals(List.of("[Host] Права и приглашение отозваны."), start.run("as Host /lastdays camp revoke Visitor"));
        // Revoking by name after the guest logged out empties the owner's guest list.
        assertTrue(CampData.get(owner.m_284548_()).guests(owner.m_20148_()).isEmpty());
        // A second revoke, by UUID and with nothing left to revoke, still gets the same reply.
        assertEquals(List.of("[Host] Права и приглашение отозваны."), start.run("as Host /lastdays camp revoke " + guest.m_20148_()));
    }

    @Test
    void sleepRightDecidesGuestRespawnAtOwnersTent() throws Exception {
        HostStart start = start();
        ServerPlayer owner = player("Camper", 212), guest = player("TentGuest", 215);
        ServerLevel level = owner.m_284548_();
        BlockPos tent = new BlockPos(-120, 70, -120);
        camp(owner, tent, "block_tent");
        GameRules rules = LastDaysRules.rules(level);
        // Current values are kept so the finally block can put both rules back whatever the
        // assertions do.
        boolean enabled = rules.m_46207_(LastDaysRules.ENABLED), privateCamps = rules.m_46207_(LastDaysRules.PRIVATE_CAMPS);
        rules.m_46170_(LastDaysRules.ENABLED).m_46246_(true, start.server());
        rules.m_46170_(LastDaysRules.PRIVATE_CAMPS).m_46246_(true, start.server());
        try {
            // Each round resets the guest's respawn to the tent before accepting; with sleep it
            // stays at the tent, while the storage-only accept replaces the earlier rights and the
            // point becomes null.
            for (String rights : List.of("sleep", "storage")) {
                guest.m_9158_(level.m_46472_(), tent, 0f, false, false);
                start.run("as Camper /lastdays camp invite TentGuest " + rights);
                start.run("as TentGuest /lastdays camp accept Camper");
                assertEquals(rights.equals("sleep") ? tent : null, guest.m_8961_(), rights);
            }
            start.run("as Camper /lastdays camp invite TentGuest sleep");
            start.run("as TentGuest /lastdays camp accept Camper");
            // The point is set again after accepting, so the revoke alone has to clear it.
            guest.m_9158_(level.m_46472_(), tent, 0f, false, false);
            start.run("as Camper /lastdays camp revoke TentGuest");
            assertNull(guest.m_8961_());
        } finally {
            rules.m_46170_(LastDaysRules.ENABLED).m_46246_(enabled, start.server());
            rules.m_46170_(LastDaysRules.PRIVATE_CAMPS).m_46246_(privateCamps, start.server());
        }
    }

    @Test
    void offersExpireAndRemovedCampsStopAccept() throws Exception {
        ServerPlayer owner = player("Expiry", 218), guest = player("Late", 221);
        ServerLevel level = owner.m_284548_();
        CampData data = CampData.get(level);
        BlockPos pos = new BlockPos(120, 70, -120);
        camp(owner, pos);
        assertTrue(data.invite(owner.m_20148_(), guest.m_20148_(), 1, 100));
        // 12_101 is one tick past 100 plus 12_000, ten minutes at twenty ticks a second, so the
        // offer made at tick 100 has lapsed.
        assertFalse(data.accept(owner.m_20148_(), guest.m_20148_(), 12_101));
        // A rights value of 16 is refused, while 3 on the next line is accepted.
        assertFalse(data.invite(owner.m_20148_(), guest.m_20148_(), 16, 100));
        assertTrue(data.invite(owner.m_20148_(), guest.m_20148_(), 3, 100));
        // Removing the camp at pos cancels the live offer, so accepting at tick 200, well inside
        // ten minutes, fails.
        CampRules.removed(level, pos);
        assertFalse(data.accept(owner.m_20148_(), guest.m_20148_(), 200));
        // "storage, fuel" parses to 5, so two rights combine into one number, and an empty list
        // parses to no rights.
        assertEquals(5, CampAccess.parse("storage, fuel"));
        assertEquals(0, CampAccess.parse(""));
    }
}
