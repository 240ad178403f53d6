/*
 * Drives the rifle through the same key packets a client sends, then reads the weapon's stored
 * magazine and jam state to check the server's answers. The `armed` and `press` helpers set up the
 * player and deliver a press followed by a release. `rounds` and `carriedRounds` count ammunition
 * in the installed magazine and across the whole inventory. The tests cover reloading and firing
 * into a live target, and the refusals for a wrong calibre, an empty gun, a cancelled reload, a
 * jam and sprinting. A final test checks that a hit the target refuses does no wear to its armour.
 */
package com.torvatia.lastdays.combat;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.WeaponInputPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WeaponFiringTest {
    // A survivor holding an AK-74M in hotbar slot 0, with the given magazine (if any) in the offhand.
    private static ServerPlayer armed(String name, int x, String magazine) throws Exception {
        ServerPlayer player = TestPlayers.join(name, x, 0);
        // Selects hotbar slot 0 so that the rifle put there next is the main-hand item the tests
        // read back.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item("weapon_ak74m"));
        // Slot 40 is the offhand, where the reload takes its magazine from. A null magazine leaves
        // the player with no ammunition.
        if (magazine != null) player.m_150109_().m_6836_(40, item(magazine));
        return player;
    }

    // Presses and releases a weapon key as the client sends it over the mod's channel.
    private static void press(ServerPlayer player, byte action) {
        // Makes the channel treat this player as the sender, so the packets below reach the server
        // as if this player's client had sent them.
        LastDaysNetwork.CHANNEL.setLocalSender(() -> player);
        LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket(action, true));
        // Sends the release right after the press, so every call of `press` is one complete key
        // stroke and no key stays held between calls.
        LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket(action, false));
    }

    /**
     * Counts only the rounds in the magazine fitted to the gun. A round already in the chamber is
     * not included.
     */
    private static int rounds(ItemStack gun) { return WeaponMagazineState.rounds(WeaponMagazineState.installed(gun)); }

    private static int carriedRounds(ServerPlayer player) {
        int rounds = 0;
        // Sums over every inventory slot, offhand included, so a magazine counts wherever the
        // reload or a cancel has put it.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) rounds += WeaponMagazineState.rounds(player.m_150109_().m_8020_(slot));
        return rounds;
    }

    @Test
    void reloadKeyLoadsTheMagazineAndTheTriggerFiresIntoTheTarget() throws Exception {
        ServerPlayer player = armed("Gunner", 300, "ammo_ak74m");
        ItemStack gun = player.m_21205_();
        press(player, WeaponInputPacket.RELOAD);
        // A reload starts as a timed action and is not completed at once by the key press.
        assertTrue(WeaponMagazineState.busy(gun));
        TestPlayers.start().run("tick 80");
        assertFalse(WeaponMagazineState.busy(gun));
        // Once the reload finishes the gun holds a chambered round and the offhand is empty,
        // because the magazine has moved into the gun.
        assertTrue(WeaponMagazineState.chambered(gun) && player.m_21206_().m_41619_());
        // With a round chambered, 29 are left in the magazine.
        assertEquals(29, rounds(gun));
        Zombie target = EntityType.f_20501_.m_20615_(player.m_9236_());
        // Stands the zombie six blocks along +z from the player, in the path the shot is expected
        // to take.
        target.m_6034_(300.5, 64, 6.5);
        player.m_9236_().m_7967_(target);
        try {
            float health = target.m_21223_();
            press(player, WeaponInputPacket.FIRE);
            // One trigger press fires one round, so the count drops from 29 to 28.
            assertEquals(28, rounds(gun));
            assertTrue(target.m_21223_() < health, "the shot hit nothing");
        } finally {
            // Discards the zombie even if an assertion fails, so it cannot affect later tests.
            target.m_146870_();
        }
    }

    @Test
    void emptyWrongCalibreJammedAndCancelledWeaponsRefuse() throws Exception {
        // The rifle is 5.45 and `ammo_akm` is a 7.62 magazine, so the first reload below has to be
        // refused.
        ServerPlayer player = armed("Refused", 310, "ammo_akm");
        ItemStack gun = player.m_21205_();
        press(player, WeaponInputPacket.RELOAD);
        assertFalse(WeaponMagazineState.busy(gun), "a 7.62 magazine was taken for a 5.45 rifle");
        // The refused magazine stays in the offhand with its count unchanged.
        assertEquals(1, player.m_21206_().m_41613_());
        press(player, WeaponInputPacket.FIRE);
        assertEquals(WeaponMechanics.Shot.EMPTY, WeaponMechanics.fireRound(player, gun, 1F));
        // The test expects the empty click above to leave the weapon cooling down.
        assertTrue(WeaponHands.cooling(player, gun), "an empty click sets no cooldown");

        player.m_150109_().m_6836_(40, item("ammo_ak74m"));
        // Lets ten ticks pass after the empty click before the correct magazine is tried.
        TestPlayers.start().run("tick 10");
        press(player, WeaponInputPacket.RELOAD);
        assertTrue(WeaponMagazineState.busy(gun));
        // A second reload press while the reload is still running cancels it.
        press(player, WeaponInputPacket.RELOAD);
        assertFalse(WeaponMagazineState.busy(gun), "the reload key did not cancel");
        // 30 rounds are still carried after the cancel, so the magazine taken for the reload was
        // returned to the inventory.
        assertEquals(30, carriedRounds(player), "cancel lost the reserved magazine");

        press(player, WeaponInputPacket.RELOAD);
        TestPlayers.start().run("tick 80");
        // After a full reload, fires one round directly at full condition.
        assertEquals(WeaponMechanics.Shot.FIRED, WeaponMechanics.fireRound(player, gun, 0F), "a rifle in full condition jammed");
        GearCondition.setAll(gun, 5000);
        // With every condition value set to 5000, the same call with the same last argument
        // returns JAMMED.
        assertEquals(WeaponMechanics.Shot.JAMMED, WeaponMechanics.fireRound(player, gun, 0F));
        press(player, WeaponInputPacket.FIRE);
        // The count is still 28 after the jam. A trigger press on a jammed rifle must not feed
        // another round.
        assertEquals(28, rounds(gun), "a jammed rifle fed a round");
        press(player, WeaponInputPacket.RELOAD);
        // On a jammed gun the reload key starts a jam-clearing action, stored under the name
        // "clear_jam".
        assertEquals("clear_jam", WeaponMagazineState.read(gun).m_128461_("Action"));
        TestPlayers.start().run("tick 80");
        assertFalse(WeaponMagazineState.jammed(gun));
        assertTrue(WeaponMagazineState.chambered(gun));

        int loaded = rounds(gun);
        player.m_6858_(true);
        press(player, WeaponInputPacket.FIRE);
        // Sprinting blocks the shot, so the round count must not change. Sprint is switched off
        // afterwards for the rest of the test.
        assertEquals(loaded, rounds(gun), "a sprinting player fired");
        player.m_6858_(false);
    }

    @Test
    void aRefusedHeadshotLeavesTheHelmetAlone() throws Exception {
        ServerPlayer player = TestPlayers.join("Helmet", 2000, 0);
        Zombie target = EntityType.f_20501_.m_20615_(player.m_9236_());
        target.m_6034_(2000.5, 64, 3.5);
        // Equips a head item so the test can check its damage value after the hit.
        target.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        // An invulnerable target refuses the hit, which is the case this test needs.
        target.m_20331_(true);
        player.m_9236_().m_7967_(target);
        try {
            assertFalse(WeaponRaycast.fire(player.m_284548_(), player, 6, 20, 0F, 1), "the invulnerable target took the hit");
            // The helmet's damage value must still be 0 after the refused hit.
            assertEquals(0, target.m_6844_(EquipmentSlot.HEAD).m_41773_(), "a refused hit wore the helmet");
        } finally {
            target.m_146870_();
        }
    }
}
