/*
 * Drives the mod's manual weapon actions through the same input packets a client sends, then
 * checks the state stored on the held weapon between server ticks. armed() puts a fresh player at
 * its own x with the weapon in slot 0 and ammunition in slot 40. press() sends one key stroke as
 * that player, and tick and tickUntil advance the server between steps. The four tests cover a
 * bolt cycle that is stopped and resumed, a belt-fed gun whose cover must close before it fires, a
 * two-barrel break action, and a crossbow whose draw can be interrupted.
 */
package com.torvatia.lastdays.animation;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.combat.BreakActionWeaponMechanics;
import com.torvatia.lastdays.combat.CrossbowWeaponMechanics;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.WeaponInputPacket;
import java.util.function.BooleanSupplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WeaponHandlingStatesTest {
    @BeforeAll
    static void boot() throws Exception { TestPlayers.start(); }

    /**
     * Each test passes its own name and x so players and their stone floors stay apart; z is
     * always 0.
     */
    private static ServerPlayer armed(String name, int x, String weapon, ItemStack offhand) throws Exception {
        ServerPlayer player = TestPlayers.join(name, x, 0);
        // Slot 0 is both selected and filled with the weapon, which each test then reads back from
        // the main hand as its gun.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, item(weapon));
        player.m_150109_().m_6836_(40, offhand);
        return player;
    }

    /**
     * The local sender is set first because both packets go out as sent by it; each press is the
     * key going down (true) and then up (false).
     */
    private static void press(ServerPlayer player, byte action) {
        LastDaysNetwork.CHANNEL.setLocalSender(() -> player);
        LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket(action, true));
        LastDaysNetwork.CHANNEL.sendToServer(new WeaponInputPacket(action, false));
    }

    private static void tick(int n) throws Exception { TestPlayers.start().run("tick " + n); }

    /** Ticks one at a time until the condition holds (at most max ticks). */
    private static void tickUntil(BooleanSupplier condition, int max, String what) throws Exception {
        // The condition is checked before each tick, so no tick passes when it already holds; if
        // it still fails after max ticks, the assertion below reports what.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) tick(1);
        assertTrue(condition.getAsBoolean(), what);
    }

    private static CompoundTag state(ItemStack gun) { return WeaponMagazineState.read(gun); }

    /**
     * Counts the rounds in whatever is installed, which for the belt gun is the belt itself.
     */
    private static int rounds(ItemStack gun) { return WeaponMagazineState.rounds(WeaponMagazineState.installed(gun)); }

    @Test
    void boltActionCyclesAfterEachShotAndResumesWhereItWasStopped() throws Exception {
        ServerPlayer player = armed("Bolt", 320, "weapon_jng90", item("ammo_jng"));
        ItemStack gun = player.m_21205_();
        // The reload draws from the offhand ammunition; 80 ticks is the room given for it to
        // finish with a round in the chamber.
        press(player, WeaponInputPacket.RELOAD);
        tick(80);
        assertTrue(WeaponMagazineState.chambered(gun));
        // loaded is read once the reload is done; only the first FIRE in this test shoots, so the
        // count must end at loaded - 1 once the cycle has chambered the next round.
        int loaded = rounds(gun);
        press(player, WeaponInputPacket.FIRE);
        assertEquals("cycle_bolt", state(gun).m_128461_("Action"));
        assertTrue(state(gun).m_128471_("SpentCase") && !WeaponMagazineState.chambered(gun));
        // The reload press must land while the bolt is UNLOCKED, so the cycle is stopped there
        // rather than at its start or end.
        tickUntil(() -> state(gun).m_128451_("BoltPhase") == ManualBoltState.UNLOCKED, 40, "the bolt never unlocked");
        press(player, WeaponInputPacket.RELOAD);
        assertFalse(WeaponMagazineState.busy(gun), "the reload key did not stop the cycle");
        // A positive BoltResumeTicks keeps where the stopped cycle was, for the next reload press
        // to resume from.
        assertTrue(state(gun).m_128451_("BoltResumeTicks") > 0);
        tick(10);
        // A shot with the bolt left open must change neither the round count nor the phase.
        press(player, WeaponInputPacket.FIRE);
        assertEquals(loaded, rounds(gun), "fired with an open bolt");
        assertEquals(ManualBoltState.UNLOCKED, state(gun).m_128451_("BoltPhase"));
        press(player, WeaponInputPacket.RELOAD);
        assertEquals("cycle_bolt", state(gun).m_128461_("Action"));
        // ElapsedTicks above zero right after the press means the cycle picked up from its stored
        // point instead of starting at zero.
        assertTrue(state(gun).m_128451_("ElapsedTicks") > 0, "the cycle restarted from its beginning");
        tickUntil(() -> !WeaponMagazineState.busy(gun), 40, "the cycle never ended");
        // Exactly one ejection over the whole test, although the cycle ran in two parts, and it is
        // no longer live once the cycle is over.
        assertEquals(1L, state(gun).m_128454_("BoltEjectionSerial"));
        assertFalse(state(gun).m_128471_("BoltEjectionLive"));
        assertEquals(ManualBoltState.CLOSED, state(gun).m_128451_("BoltPhase"));
        assertTrue(WeaponMagazineState.chambered(gun) && !state(gun).m_128471_("SpentCase"));
        assertEquals(loaded - 1, rounds(gun));
    }

    @Test
    void beltFedGunOpensItsCoverAndWillNotFireUntilTheBeltIsSeatedAndClosed() throws Exception {
        ServerPlayer player = armed("Belt", 440, "weapon_pkp", item("ammo_pkp"));
        ItemStack gun = player.m_21205_();
        press(player, WeaponInputPacket.RELOAD);
        // With no belt installed, the reload chooses reload_empty_no_magazine.
        assertEquals("reload_empty_no_magazine", state(gun).m_128461_("Action"));
        tickUntil(() -> BeltFeedState.open(state(gun).m_128451_("FeedState")), 100, "the cover never opened");
        tickUntil(() -> !WeaponMagazineState.installed(gun).m_41619_(), 100, "the belt never went in");
        // The belt is in, but it is not yet seated under a closed cover.
        assertTrue(BeltFeedState.unseated(state(gun).m_128451_("FeedState")));
        // A reload press in this state stops the running action rather than continuing it.
        press(player, WeaponInputPacket.RELOAD);
        assertFalse(WeaponMagazineState.busy(gun));
        // belt is read while the cover is still open, before close_feed takes anything from it.
        int belt = rounds(gun);
        tick(10);
        press(player, WeaponInputPacket.FIRE);
        assertEquals(belt, rounds(gun), "fired with the cover open");
        press(player, WeaponInputPacket.RELOAD);
        // The next reload press runs close_feed, which must seat the belt, leave the cover ready
        // and chamber a round.
        assertEquals("close_feed", state(gun).m_128461_("Action"));
        tickUntil(() -> !WeaponMagazineState.busy(gun), 60, "close_feed never ended");
        assertTrue(BeltFeedState.ready(state(gun).m_128451_("FeedState")));
        assertTrue(WeaponMagazineState.chambered(gun));
        tick(10);
        press(player, WeaponInputPacket.FIRE);
        // Because belt was read before the cover closed, the expected drop of two covers both the
        // closing and the shot.
        assertEquals(belt - 2, rounds(gun), "the closed gun did not fire and feed");
    }

    @Test
    void breakActionLoadsBothBarrelsFiresThemInTurnAndExtractsTheSpentShells() throws Exception {
        ItemStack slugs = item("bullet_slug");
        // Four slugs: the first reload loads two and leaves 2 in the offhand, and the second
        // reload uses the other two and leaves it empty.
        slugs.m_41764_(4);
        ServerPlayer player = armed("Break", 450, "weapon_bm16", slugs);
        ItemStack gun = player.m_21205_();
        press(player, WeaponInputPacket.RELOAD);
        tickUntil(() -> BreakActionWeaponMechanics.read(gun).open(), 20, "the action never opened");
        tickUntil(() -> !WeaponMagazineState.busy(gun), 60, "the reload never ended");
        BreakActionState loaded = BreakActionWeaponMechanics.read(gun);
        assertArrayEquals(new int[] {BreakActionState.LIVE, BreakActionState.LIVE}, loaded.chambers());
        assertFalse(loaded.open());
        // Mask 3 has both low bits set; after the first barrel fires it reads 2, so barrel 0 is
        // the lowest bit.
        assertEquals(3, BreakActionWeaponMechanics.hammerMask(state(gun)));
        assertEquals(2, player.m_21206_().m_41613_());

        press(player, WeaponInputPacket.FIRE);
        assertArrayEquals(new int[] {BreakActionState.SPENT, BreakActionState.LIVE}, BreakActionWeaponMechanics.read(gun).chambers());
        assertEquals(2, BreakActionWeaponMechanics.hammerMask(state(gun)));
        tick(40);
        press(player, WeaponInputPacket.FIRE);
        assertArrayEquals(new int[] {BreakActionState.SPENT, BreakActionState.SPENT}, BreakActionWeaponMechanics.read(gun).chambers());
        tick(40);
        // A third shot finds both chambers spent and changes nothing.
        press(player, WeaponInputPacket.FIRE);
        assertArrayEquals(new int[] {BreakActionState.SPENT, BreakActionState.SPENT}, BreakActionWeaponMechanics.read(gun).chambers());

        tick(20);
        press(player, WeaponInputPacket.RELOAD);
        // With both shells spent and the action closed, the reload is reload_empty.
        assertEquals("reload_empty", state(gun).m_128461_("Action"));
        tickUntil(() -> !WeaponMagazineState.busy(gun), 60, "the second reload never ended");
        assertArrayEquals(new int[] {BreakActionState.LIVE, BreakActionState.LIVE}, BreakActionWeaponMechanics.read(gun).chambers());
        assertTrue(player.m_21206_().m_41619_());
    }

    @Test
    void crossbowCocksBeforeItSeatsAndAnInterruptedDrawKeepsTheStringAndTheArrow() throws Exception {
        ServerPlayer player = armed("Crossbow", 460, "weapon_crossbow", new ItemStack(Items.f_42412_, 3));
        ItemStack gun = player.m_21205_();
        press(player, WeaponInputPacket.FIRE);
        // A FIRE press on an uncocked crossbow leaves it uncocked.
        assertFalse(CrossbowWeaponMechanics.read(gun).cocked());
        tick(20);
        press(player, WeaponInputPacket.RELOAD);
        assertEquals("reload_empty", state(gun).m_128461_("Action"));
        // The reload takes one arrow from the offhand at once, 3 to 2, before the string is even
        // drawn.
        assertEquals(2, player.m_21206_().m_41613_());
        tickUntil(() -> CrossbowWeaponMechanics.read(gun).cocked(), 30, "the string was never drawn");
        assertFalse(CrossbowWeaponMechanics.read(gun).loaded());
        // The reload is interrupted after the string is drawn: it stays cocked, and no arrow is
        // seated.
        press(player, WeaponInputPacket.RELOAD);
        assertFalse(WeaponMagazineState.busy(gun));
        assertTrue(CrossbowWeaponMechanics.read(gun).cocked() && !CrossbowWeaponMechanics.read(gun).loaded());
        // Counted over the whole inventory, the arrow taken for the stopped reload is back, making
        // 3 in all.
        assertEquals(3, player.m_150109_().m_18947_(Items.f_42412_), "the reserved arrow was lost");

        press(player, WeaponInputPacket.RELOAD);
        // With the string already drawn, the next reload goes straight to load_arrow.
        assertEquals("load_arrow", state(gun).m_128461_("Action"));
        tickUntil(() -> !WeaponMagazineState.busy(gun), 30, "the arrow was never seated");
        assertTrue(CrossbowWeaponMechanics.read(gun).loaded());
        tick(20);
        press(player, WeaponInputPacket.FIRE);
        assertFalse(CrossbowWeaponMechanics.read(gun).cocked() || CrossbowWeaponMechanics.read(gun).loaded());
        // The arrows in the box around the player are checked for the ShotFromCrossbow flag in
        // their saved data and then removed, so they do not stay in the shared world.
        AABB around = player.m_20191_().m_82400_(8);
        assertFalse(player.m_9236_().m_45976_(AbstractArrow.class, around).isEmpty(), "no arrow flew");
        assertTrue(player.m_9236_().m_45976_(AbstractArrow.class, around).get(0).m_20240_(new CompoundTag()).m_128471_("ShotFromCrossbow"));
        player.m_9236_().m_45976_(AbstractArrow.class, around).forEach(a -> a.m_146870_());
    }
}
