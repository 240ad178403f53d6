package com.torvatia.lastdays.combat;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.network.WeaponHandlingStatePacket;
import com.torvatia.lastdays.registry.LDItems;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Test templates are named without a class prefix, so weapon_test_empty resolves directly.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {
    /**
     * Pairs the fake player with the weapon stack it holds; it is rebuilt whenever the stack is
     * replaced.
     */
    private record Fixture(FakePlayer player, ItemStack weapon) {}

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void bm16HammerCancellationAndResume(GameTestHelper h) {
        // Each cut is a tick offset from the reload start at 100. Cuts below 60 must leave at
        // least one barrel uncocked (checked at 43); the larger cuts probe cancellation later in
        // the cocking step.
        for (int cut : new int[] {49, 55, 60, 64, 67, 74}) {
            Fixture f = breakFixture(h);
            f.player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_slug").get(), 2));
            require(WeaponMechanics.startReload(f.player, f.weapon, 100), "Hammer reload refused");
            WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
            int mask = BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(f.weapon));
            WeaponMechanics.cancel(f.player, f.weapon);
            // Saving and reloading into a fresh stack proves the hammer mask lives in stack data.
            // Slot 0 and the fixture are swapped so every later call acts on the restored copy,
            // not the stale one.
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            f.player.m_150109_().m_6836_(0, restored);
            f = new Fixture(f.player, restored);
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == mask, "Hammer state lost on save/cancel");
            // Two slugs go in and two must stay owned; cocking may move rounds but never create or
            // destroy them.
            require(total(h, f, false) == 2, "Cocking changed round ownership");
            if (cut < 60) require(WeaponMechanics.fireRound(f.player, restored, 1F) == WeaponMechanics.Shot.BLOCKED, "Uncocked barrel fired");
            // A mask of 3 means both hammers are already cocked, so no resume is needed. Otherwise
            // the resumed action must be cock_hammers, never an extraction that would throw out
            // the two live slugs.
            if (mask != 3) {
                require(WeaponMechanics.startReload(f.player, restored, 300), "Interrupted cocking did not resume");
                require(WeaponMagazineState.read(restored).m_128461_("Action").equals("cock_hammers"), "Cocking resumed by extracting live shells");
                WeaponMechanics.advance(f.player, restored, 400);
            }
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == 3, "Both hammers did not cock");
            require(WeaponMechanics.fireRound(f.player, restored, 1F) == WeaponMechanics.Shot.FIRED, "Cocked first barrel blocked");
            // The first shot clears the hammer worth 1 and leaves 2; the second clears it to 0.
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == 2, "First shot dropped wrong hammer");
            require(WeaponMechanics.fireRound(f.player, restored, 1F) == WeaponMechanics.Shot.FIRED, "Cocked second barrel blocked");
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == 0, "Second hammer did not drop");
            // Each cut gets its own fixture, so the structure is cleared before the next
            // iteration.
            cleanup(h);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void bm16PhysicalChambersAndOwnership(GameTestHelper h) {
        Fixture rejected = breakFixture(h);
        rejected.player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_9x19").get(), 3));
        // A wrong calibre must be refused before anything is taken: all 3 rounds stay in slot 1.
        require(!WeaponMechanics.startReload(rejected.player, rejected.weapon, 100), "BM16 accepted wrong calibre");
        require(rejected.player.m_150109_().m_8020_(1).m_41613_() == 3, "BM16 wrong calibre consumed inventory");
        Fixture f = breakFixture(h);
        ItemStack pack = magazine("ammo_bm16", 2, "source-pack");
        f.player.m_150109_().m_6836_(40, pack);
        f.player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_slug").get(), 3));
        List<Object> trace = new ArrayList<>();
        List<Object> fullTrace = new ArrayList<>();
        breakTrace(h, f, trace, "initial");
        // This goes through the player input path rather than startReload, so the action has to be
        // owned by this player and weapon.
        WeaponActionManager.handleInput(f.player, (byte) 2, true);
        breakTrace(h, f, trace, "reserve");
        require(WeaponMagazineState.busy(f.weapon) && WeaponActionManager.ownsAction(f.player, f.weapon), "BM16 real reload input did not own action");
        // Before any insertion the visual data must show 2 reserved shells and both chambers at 0.
        require(WeaponMagazineState.read(f.weapon).m_128451_("BreakVisualReserved") == 2
                && Arrays.equals(WeaponMagazineState.read(f.weapon).m_128465_("BreakVisualChambers"), new int[] {0, 0}), "BM16 did not sync visual source metadata");
        long start = WeaponMagazineState.read(f.weapon).m_128454_("StartTick");
        // The pack must be emptied yet remain the same stack, identified by its TestSerial, rather
        // than being removed or replaced.
        require(WeaponMagazineState.rounds(pack) == 0 && pack.m_41783_().m_128461_("TestSerial").equals("source-pack"), "BM16 pack was removed or duplicated");
        // Three loose slugs plus the two in the pack make 5. Reserving moves rounds but must not
        // change the total.
        require(total(h, f, false) == 5, "BM16 reservation lost live ammunition");
        WeaponMechanics.advance(f.player, f.weapon, start + 31);
        require(BreakActionWeaponMechanics.read(f.weapon).open() && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 1, "BM16 first shell did not enter first barrel");
        require(total(h, f, false) == 5, "BM16 first insertion lost round");
        breakTrace(h, f, trace, "load0");
        // Advancing twice to the same tick must not insert extra shells; the action closes with
        // exactly two.
        WeaponMechanics.advance(f.player, f.weapon, start + 75);
        WeaponMechanics.advance(f.player, f.weapon, start + 75);
        require(!BreakActionWeaponMechanics.read(f.weapon).open() && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 2, "BM16 did not close with two rounds");
        require(WeaponMagazineState.installed(f.weapon).m_41619_(), "BM16 created a detachable magazine");
        breakTrace(h, f, trace, "complete");
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.FIRED, "BM16 first barrel did not fire");
        breakTrace(h, f, trace, "shot1");
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.FIRED, "BM16 second barrel did not fire");
        breakTrace(h, f, trace, "shot2");
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.EMPTY, "BM16 fired a third round");
        breakTrace(h, f, trace, "shot3");
        // Fired cases stay in both chambers as {2, 2} instead of being discarded, so only the two
        // fired rounds leave the total (5 to 3).
        require(Arrays.equals(BreakActionWeaponMechanics.read(f.weapon).chambers(), new int[] {2, 2}), "BM16 discarded cases during firing");
        require(total(h, f, false) == 3, "BM16 firing consumed wrong round count");
        require(WeaponMechanics.startReload(f.player, f.weapon, 200), "BM16 loose shell reload rejected");
        breakTrace(h, f, trace, "reserve2");
        WeaponMechanics.advance(f.player, f.weapon, 231);
        breakTrace(h, f, trace, "load0-2");
        // A second cancel must not return the in-flight shell again; 105 checks that the total
        // stays at 3.
        WeaponMechanics.cancel(f.player, f.weapon);
        WeaponMechanics.cancel(f.player, f.weapon);
        breakTrace(h, f, trace, "cancel");
        require(!WeaponMagazineState.read(f.weapon).m_128441_("BreakVisualReserved") && !WeaponMagazineState.read(f.weapon).m_128441_("BreakVisualChambers"), "BM16 cancellation retained stale cosmetic source");
        require(total(h, f, false) == 3 && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 1, "BM16 cancellation lost or duplicated shell");
        // Cancellation leaves the action open with one live round, and an open action must refuse
        // to fire.
        require(BreakActionWeaponMechanics.read(f.weapon).open() && WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.BLOCKED, "BM16 fired while left open by cancellation");
        ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
        f.player.m_150109_().m_6836_(0, restored);
        f = new Fixture(f.player, restored);
        require(BreakActionWeaponMechanics.read(f.weapon).open() && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 1, "BM16 NBT reload lost physical state");
        breakTrace(h, f, trace, "restored");
        require(WeaponMechanics.startReload(f.player, f.weapon, 300), "BM16 interrupted reload did not resume");
        breakTrace(h, f, trace, "reserve3");
        WeaponMechanics.advance(f.player, f.weapon, 375);
        breakTrace(h, f, trace, "complete3");
        require(total(h, f, false) == 3 && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 2, "BM16 resume duplicated unspent barrel");
        // With oil at zero, the 0F argument must produce a jam. The following shot at 1F must stay
        // BLOCKED until the jam is cleared, and no round may be spent.
        GearCondition.set(f.weapon, "oil", 0);
        require(WeaponMechanics.fireRound(f.player, f.weapon, 0F) == WeaponMechanics.Shot.JAMMED, "BM16 misfire fixture failed");
        breakTrace(h, f, trace, "jam");
        require(total(h, f, false) == 3 && WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.BLOCKED, "BM16 misfire consumed round or bypassed blockage");
        require(WeaponMechanics.startReload(f.player, f.weapon, 400), "BM16 misfire clear rejected");
        breakTrace(h, f, trace, "reserve4");
        // Nineteen ticks into clearing, the live slug is ejected as an item entity near (2, 2, 2).
        // It must still count toward the total of 3.
        WeaponMechanics.advance(f.player, f.weapon, 419);
        breakTrace(h, f, trace, "extract");
        require(total(h, f, false) == 3, "BM16 clearing lost ejected live slug");
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream().anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_slug").get())), "BM16 ejected wrong live calibre");
        WeaponMechanics.advance(f.player, f.weapon, 475);
        require(BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 2 && !BreakActionWeaponMechanics.read(f.weapon).jammed(), "BM16 misfire failed to recover");
        breakTrace(h, f, trace, "complete4");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // The state snapshot must survive an encode/decode round trip unchanged. The Netty buffer
        // is reference-counted, so it is released once decoding is done.
        WeaponHandlingStatePacket packet = new WeaponHandlingStatePacket(WeaponMagazineState.id(f.weapon), WeaponMagazineState.read(f.weapon).m_6426_());
        WeaponHandlingStatePacket.encode(packet, buffer);
        WeaponHandlingStatePacket decoded = WeaponHandlingStatePacket.decode(buffer);
        buffer.release();
        require(decoded.state().equals(packet.state()), "BM16 network snapshot changed chambers");
        cleanup(h);
        Fixture full = breakFixture(h);
        full.player.m_150109_().m_6836_(40, magazine("ammo_bm16", 2, "full-pack"));
        breakTrace(h, full, fullTrace, "initial");
        require(WeaponMechanics.startReload(full.player, full.weapon, 500), "BM16 full-inventory reservation refused");
        breakTrace(h, full, fullTrace, "reserve");
        // Slots 1 to 39 are filled so no inventory space remains. Cancelling must still keep both
        // reserved rounds and clear ShellReserved instead of dropping ammunition.
        for (int slot = 1; slot < 40; slot++) full.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        WeaponMechanics.cancel(full.player, full.weapon);
        WeaponMechanics.cancel(full.player, full.weapon);
        require(total(h, full, false) == 2 && WeaponMagazineState.stack(WeaponMagazineState.read(full.weapon), "ShellReserved").m_41619_(), "BM16 full-inventory cancellation lost reserved rounds");
        breakTrace(h, full, fullTrace, "cancel");
        writeBreakTrace(trace, fullTrace);
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void ak74nSharedMechanics(GameTestHelper h) {
        require(WeaponAnimationCatalog.forItem("weapon_ak74n").family().equals("ak545"), "AK74N missing family");
        for (String id : new String[] {"ammo_ak74", "ammo_ak74m"}) {
            // Tactical reload takes 54 ticks (100 to 154) and must end with 60 owned rounds across
            // two magazines. One shot then removes exactly one.
            Fixture f = fixture(h, "weapon_ak74n", id, 29, true);
            require(WeaponMagazineState.enabled(f.weapon), "AK74N mechanics disabled");
            begin(f, 100);
            WeaponMechanics.advance(f.player, f.weapon, 154);
            require(total(h, f, false) == 60 && total(h, f, true) == 2, "AK74N tactical reload lost ammunition or magazine");
            require(WeaponMagazineState.installed(f.weapon).m_150930_(LDItems.ITEMS_BY_NAME.get(id).get()), "AK74N wrong installed magazine");
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.FIRED, "AK74N refused live shot");
            require(total(h, f, false) == 59, "AK74N shot did not consume exactly one round");
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            // Serialization must keep the weapon id and the owned round count.
            require(WeaponMagazineState.id(f.weapon).equals(WeaponMagazineState.id(restored)) && ownedRounds(restored) == ownedRounds(f.weapon), "AK74N serialization changed ownership");
            cleanup(h);
            // An empty weapon reloads in 72 ticks and ends with 30 rounds: 1 chambered plus 29
            // left in the magazine.
            Fixture empty = fixture(h, "weapon_ak74n", id, 0, false);
            begin(empty, 200);
            WeaponMechanics.advance(empty.player, empty.weapon, 272);
            require(total(h, empty, false) == 30 && WeaponMagazineState.chambered(empty.weapon), "AK74N empty reload failed");
            require(WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon)) == 29, "AK74N chambering did not feed round");
            cleanup(h);
        }
        Fixture jam = fixture(h, "weapon_ak74n", "ammo_ak74", 29, true);
        require(WeaponMechanics.fireRound(jam.player, jam.weapon, 0F) == WeaponMechanics.Shot.JAMMED, "AK74N misfire failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player, jam.weapon, 319);
        // Cancelling 19 ticks into clearing must leave the weapon jammed with all 60 rounds. The
        // retry at 400 clears it after 38 ticks.
        WeaponMechanics.cancel(jam.player, jam.weapon);
        require(WeaponMagazineState.jammed(jam.weapon) && total(h, jam, false) == 60, "AK74N clearing cancellation lost round");
        begin(jam, 400);
        WeaponMechanics.advance(jam.player, jam.weapon, 438);
        require(!WeaponMagazineState.jammed(jam.weapon) && WeaponMagazineState.chambered(jam.weapon) && total(h, jam, false) == 60, "AK74N clearing retry failed");
        cleanup(h);
        Fixture interrupted = fixture(h, "weapon_ak74n", "ammo_ak74m", 29, true);
        // Cancelling 15 ticks into a reload must free the action and keep both magazines and all
        // 60 rounds.
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player, interrupted.weapon, 515);
        WeaponMechanics.cancel(interrupted.player, interrupted.weapon);
        require(!WeaponMagazineState.busy(interrupted.weapon) && total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2, "AK74N reload cancellation lost ownership");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void akmCalibreAndSharedMechanics(GameTestHelper h) {
        // A 5.45 magazine must be refused without starting any action.
        Fixture rejected = fixture(h, "weapon_akm", "ammo_ak74", 29, true);
        require(!WeaponMechanics.startReload(rejected.player, rejected.weapon, 100), "AKM accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon), "Rejected calibre started action");
        Fixture f = fixture(h, "weapon_akm", "ammo_akm", 29, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player, f.weapon, 154);
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "AKM tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.FIRED, "AKM cannot fire");
        require(total(h, f, false) == 59, "AKM fire consumed wrong round count");
        Fixture empty = fixture(h, "weapon_akm", "ammo_akm", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player, empty.weapon, 272);
        require(WeaponMagazineState.chambered(empty.weapon) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon)) == 29, "AKM empty reload did not feed 7.62");
        require(total(h, empty, false) == 30 && total(h, empty, true) == 2, "AKM empty reload lost ownership");
        cleanup(h);
        Fixture jam = fixture(h, "weapon_akm", "ammo_akm", 29, true);
        require(WeaponMechanics.fireRound(jam.player, jam.weapon, 0F) == WeaponMechanics.Shot.JAMMED, "AKM jam fixture failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player, jam.weapon, 319);
        // The ejected live round must match the weapon's 7.62x39 calibre, and the total must still
        // be 60.
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream().anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_7_62x39").get())), "AKM ejected wrong calibre");
        require(total(h, jam, false) == 60, "AKM ejection lost round");
        WeaponMechanics.advance(jam.player, jam.weapon, 338);
        require(!WeaponMagazineState.jammed(jam.weapon) && WeaponMagazineState.chambered(jam.weapon), "AKM jam did not recover");
        cleanup(h);
        Fixture interrupted = fixture(h, "weapon_akm", "ammo_akm", 29, true);
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player, interrupted.weapon, 515);
        WeaponMechanics.cancel(interrupted.player, interrupted.weapon);
        require(total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2, "AKM cancel lost ownership");
        // This overload's weapon must refuse the ammo_akm magazine.
        Fixture other = fixture(h, "ammo_akm", 29, true);
        require(!WeaponMechanics.startReload(other.player, other.weapon, 600), "5.45 weapon accepted AKM magazine");
        cleanup(h);
        h.m_177412_();
    }
}
