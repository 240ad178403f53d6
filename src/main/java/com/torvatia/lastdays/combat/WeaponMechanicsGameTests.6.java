package com.torvatia.lastdays.combat;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.network.ShotVisualPacket;
import com.torvatia.lastdays.network.WeaponHandlingStatePacket;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.UUID;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {
    /**
     * Pairs the fake player with the weapon stack that the checks act on; holding the stack lets
     * later steps swap it for a reloaded copy.
     */
    private record Fixture(FakePlayer player, ItemStack weapon) {}

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void aks74uSharedMechanics(GameTestHelper h) {
        require(WeaponAnimationCatalog.forItem("weapon_aks74u").family().equals("ak545"), "AKS74U missing family");
        for (String id : new String[] {"ammo_ak74", "ammo_ak74m"}) {
            // Both magazine types must give the same result. The starting stock of 29 loaded, 1
            // chambered and a 30-round spare is what gives the expected total of 60 rounds and 2
            // magazines.
            Fixture f = fixture(h, "weapon_aks74u", id, 29, true);
            require(WeaponMagazineState.enabled(f.weapon), "AKS74U mechanics disabled");
            // The begin and advance times are offsets from a start time. Here, 54 ticks after 100
            // is enough for a tactical reload to finish.
            begin(f, 100L);
            WeaponMechanics.advance(f.player, f.weapon, 154L);
            // After a tactical reload the new magazine is installed and the old one is returned.
            // The totals must still be 60 rounds and 2 magazines.
            require(total(h, f, false) == 60 && total(h, f, true) == 2,
                    "AKS74U tactical reload lost ammunition or magazine");
            require(WeaponMagazineState.installed(f.weapon).m_150930_((Item) LDItems.ITEMS_BY_NAME.get(id).get()),
                    "AKS74U wrong installed magazine");
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1.0F) == WeaponMechanics.Shot.FIRED,
                    "AKS74U refused live shot");
            require(total(h, f, false) == 59, "AKS74U shot did not consume exactly one round");

            // The copy made through a CompoundTag must keep the same id and the same owned rounds,
            // or saving a gun would create or lose ammunition.
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            require(WeaponMagazineState.id(f.weapon).equals(WeaponMagazineState.id(restored))
                            && ownedRounds(restored) == ownedRounds(f.weapon),
                    "AKS74U serialization changed ownership");
            cleanup(h);

            // An empty installed magazine with nothing chambered leaves only the 30-round spare.
            // After the 72-tick reload, 29 rounds sit in the magazine and 1 is chambered.
            Fixture empty = fixture(h, "weapon_aks74u", id, 0, false);
            begin(empty, 200L);
            WeaponMechanics.advance(empty.player, empty.weapon, 272L);
            require(total(h, empty, false) == 30 && WeaponMagazineState.chambered(empty.weapon),
                    "AKS74U empty reload failed");
            require(WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon)) == 29,
                    "AKS74U chambering did not feed round");
            cleanup(h);
        }

        Fixture jam = fixture(h, "weapon_aks74u", "ammo_ak74", 29, true);
        // A value of 0.0F forces a misfire and 1.0F gives a clean shot in these tests.
        require(WeaponMechanics.fireRound(jam.player, jam.weapon, 0.0F) == WeaponMechanics.Shot.JAMMED,
                "AKS74U misfire failed");
        begin(jam, 300L);
        // At 19 ticks, clearing is interrupted partway. The gun must stay jammed without the
        // ejected live round being lost.
        WeaponMechanics.advance(jam.player, jam.weapon, 319L);
        WeaponMechanics.cancel(jam.player, jam.weapon);
        require(WeaponMagazineState.jammed(jam.weapon) && total(h, jam, false) == 60,
                "AKS74U clearing cancellation lost round");
        begin(jam, 400L);
        // A full 38-tick clearing removes the jam and chambers a round while keeping the 60 total.
        WeaponMechanics.advance(jam.player, jam.weapon, 438L);
        require(!WeaponMagazineState.jammed(jam.weapon) && WeaponMagazineState.chambered(jam.weapon)
                        && total(h, jam, false) == 60,
                "AKS74U clearing retry failed");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_aks74u", "ammo_ak74m", 29, true);
        begin(interrupted, 500L);
        // Cancelling 15 ticks into a tactical reload must return every magazine and leave no
        // action pending.
        WeaponMechanics.advance(interrupted.player, interrupted.weapon, 515L);
        WeaponMechanics.cancel(interrupted.player, interrupted.weapon);
        require(!WeaponMagazineState.busy(interrupted.weapon) && total(h, interrupted, false) == 60
                        && total(h, interrupted, true) == 2,
                "AKS74U reload cancellation lost ownership");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void tacticalAndBothMagazines(GameTestHelper h) {
        for (String id : new String[] {"ammo_ak74m", "ammo_ak74"}) {
            Fixture f = fixture(h, id, 29, true);
            begin(f, 100L);
            // The repeated 54 checks that advancing again once the reload has completed does not
            // apply its result a second time.
            for (int tick : new int[] {0, 10, 15, 22, 31, 44, 54, 54}) {
                WeaponMechanics.advance(f.player, f.weapon, 100 + tick);
                require(total(h, f, false) == 60, "Tactical reload changed ammunition at " + tick);
                require(total(h, f, true) == 2, "Tactical reload duplicated/lost a magazine");
            }
            ItemStack installed = WeaponMagazineState.installed(f.weapon);
            // The installed stack must be the fresh magazine tagged "new", not the returned
            // partial one.
            require(installed.m_41783_().m_128461_("TestSerial").equals("new"), "Wrong installed stack");
            require(installed.m_150930_((Item) LDItems.ITEMS_BY_NAME.get(id).get()), "Wrong magazine type");
            require(WeaponMagazineState.rounds(installed) == 30 && WeaponMagazineState.chambered(f.weapon),
                    "Tactical chamber lost");
            // 31 shots are the 30 in the new magazine plus the chambered round. The next shot must
            // report EMPTY and must not feed from the 29-round magazine in the inventory.
            for (int shot = 0; shot < 31; shot++) {
                require(WeaponMechanics.fireRound(f.player, f.weapon, 1.0F) == WeaponMechanics.Shot.FIRED,
                        "Loaded round did not fire");
            }
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1.0F) == WeaponMechanics.Shot.EMPTY,
                    "Fired from inventory spare");
            require(total(h, f, false) == 29, "Fire consumed wrong number of rounds");
            WeaponMechanics.cancel(f.player, f.weapon);
            cleanup(h);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void emptyAndRecoveryAfterInsertion(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 0, false);
        begin(f, 100L);
        // At 44 ticks the spare is inserted but not yet chambered, so cancelling leaves a full,
        // unchambered magazine.
        WeaponMechanics.advance(f.player, f.weapon, 144L);
        WeaponMechanics.cancel(f.player, f.weapon);
        require(total(h, f, false) == 30 && total(h, f, true) == 2, "Insertion cancellation lost items");
        require(!WeaponMagazineState.chambered(f.weapon)
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 30,
                "Wrong partial state");
        begin(f, 200L);
        // With a full magazine already installed, the next begin must choose "chamber" rather than
        // swap magazines.
        require(WeaponMagazineState.read(f.weapon).m_128461_("Action").equals("chamber"),
                "Discarded a full installed magazine instead of charging");
        WeaponMechanics.advance(f.player, f.weapon, 238L);
        require(WeaponMagazineState.chambered(f.weapon)
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 29,
                "Charge did not feed one round");
        require(total(h, f, false) == 30 && total(h, f, true) == 2, "Empty reload lost items");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void cancellationAndSerialization(GameTestHelper h) {
        for (boolean empty : new boolean[] {false, true}) {
            // These offsets cover the stages up to 72 ticks. At each one, the reloaded copy is put
            // back in slot 0 and cancelled, so pending state must survive the tag round trip.
            for (int tick : new int[] {0, 6, 10, 15, 20, 22, 24, 31, 39, 44, 50, 54, 63, 72}) {
                Fixture f = fixture(h, "ammo_ak74", empty ? 0 : 29, !empty);
                // An empty start has only the 30-round spare, while a loaded one has 60 rounds.
                int ammo = empty ? 30 : 60;
                begin(f, 100L);
                WeaponMechanics.advance(f.player, f.weapon, 100 + tick);
                ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
                f.player.m_150109_().m_6836_(0, restored);
                WeaponMechanics.cancel(f.player, restored);
                require(total(h, f, false) == ammo, "Serialized interruption lost ammunition at " + tick);
                require(total(h, f, true) == 2, "Serialized interruption lost magazine at " + tick);
                require(!WeaponMagazineState.busy(restored), "Action remained after cancellation");
                cleanup(h);
            }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void misfireClearingAndFullInventory(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74m", 29, true);
        require(WeaponMechanics.fireRound(f.player, f.weapon, 0.0F) == WeaponMechanics.Shot.JAMMED,
                "Misfire not triggered");
        require(total(h, f, false) == 60, "Misfire consumed a round");
        // A jammed gun must report BLOCKED even with a clean roll.
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1.0F) == WeaponMechanics.Shot.BLOCKED, "Jammed gun fired");
        begin(f, 100L);
        WeaponMechanics.advance(f.player, f.weapon, 119L);
        WeaponMechanics.cancel(f.player, f.weapon);
        require(WeaponMagazineState.jammed(f.weapon) && !WeaponMagazineState.chambered(f.weapon),
                "Interrupted clearing falsely finished");
        require(total(h, f, false) == 60, "Live ejection lost a round");
        begin(f, 200L);
        WeaponMechanics.advance(f.player, f.weapon, 238L);
        require(!WeaponMagazineState.jammed(f.weapon) && WeaponMagazineState.chambered(f.weapon),
                "Clearing retry failed");
        require(total(h, f, false) == 60, "Clearing duplicated/consumed ammunition");
        cleanup(h);

        f = fixture(h, "ammo_ak74", 29, true);
        begin(f, 300L);
        WeaponMechanics.advance(f.player, f.weapon, 315L);
        // With every other slot filled there is no free slot for the magazine returned on cancel,
        // yet the totals must not drop.
        for (int slot = 1; slot < 41; slot++) f.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        WeaponMechanics.cancel(f.player, f.weapon);
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "Full inventory destroyed a returned magazine");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void switchingLogoutAndPacketRoundTrip(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 29, true);
        // Input code 2 with true starts the reload through the manager. The manager ties the
        // action to this weapon's id, not just to the player.
        WeaponActionManager.handleInput(f.player, (byte) 2, true);
        require(WeaponActionManager.ownsAction(f.player, f.weapon), "Manager did not bind weapon identity");
        // This action started at the current level time, so progress is measured from that time.
        WeaponMechanics.advance(f.player, f.weapon, h.m_177100_().m_46467_() + 15L);
        CompoundTag payload = WeaponMagazineState.read(f.weapon).m_6426_();
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            WeaponHandlingStatePacket.encode(new WeaponHandlingStatePacket(WeaponMagazineState.id(f.weapon), payload), buffer);
            // The decoded id and state must equal what was encoded.
            WeaponHandlingStatePacket decoded = WeaponHandlingStatePacket.decode(buffer);
            require(decoded.weaponId().equals(WeaponMagazineState.id(f.weapon)) && decoded.state().equals(payload),
                    "Packet changed item ownership state");
        } finally {
            buffer.release();
        }
        // Setting f_35977_ to 1 and ticking the weapon with its final flag false must cancel the
        // pending reload without losing items.
        f.player.m_150109_().f_35977_ = 1;
        ((WeaponItem) f.weapon.m_41720_()).m_6883_(f.weapon, h.m_177100_(), f.player, 0, false);
        require(!WeaponMagazineState.busy(f.weapon) && total(h, f, false) == 60 && total(h, f, true) == 2, "Switch did not safely cancel");
        // Logging out must drop the manager's binding for this player.
        WeaponActionManager.onLogout(new PlayerEvent.PlayerLoggedOutEvent(f.player));
        require(!WeaponActionManager.ownsAction(f.player, f.weapon), "Logout leaked manager state");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 110)
    public static void actualServerTickProgress(GameTestHelper h) {
        // With -1 the totals show a single magazine, so the fresh gun starts with none installed
        // and loads its only one.
        Fixture f = fixture(h, "ammo_ak74", -1, false);
        WeaponActionManager.handleInput(f.player, (byte) 2, true);
        require(WeaponMagazineState.busy(f.weapon), "Fresh weapon did not start loading");
        // Each tick runs the real player tick handler, and ownership totals must hold at every
        // step.
        h.m_177423_(() -> {
            WeaponActionManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, f.player));
            require(total(h, f, false) == 30 && total(h, f, true) == 1, "Server tick changed ownership");
        });
        // By tick 75 the timed load must be finished and chambered: 29 rounds in the magazine plus
        // 1 chambered.
        h.m_177306_(75L, () -> {
            require(!WeaponMagazineState.busy(f.weapon), "Timed server action did not finish");
            require(WeaponMagazineState.chambered(f.weapon)
                            && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 29,
                    "Timed server action did not chamber");
            WeaponActionManager.clear(f.player);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void transferDeathAndSprintCancellation(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 29, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player, f.weapon, 131L);
        ItemStack transferred = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
        f.player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        // A gun moved mid-reload to another player must not stay busy. Rounds and magazines are
        // summed across both players, because returned items may land with either one.
        FakePlayer receiver = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "Receiver"));
        receiver.m_150109_().m_6836_(0, transferred);
        ((WeaponItem) transferred.m_41720_()).m_6883_(transferred, h.m_177100_(), receiver, 0, true);
        Fixture moved = new Fixture(receiver, transferred);
        require(total(h, moved, false) + total(h, f, false) == 60
                        && total(h, moved, true) + total(h, f, true) == 2
                        && !WeaponMagazineState.busy(transferred),
                "Transferred pending gun lost its magazines");
        f = fixture(h, "ammo_ak74", 29, true);
        WeaponActionManager.handleInput(f.player, (byte) 2, true);
        WeaponMechanics.advance(f.player, f.weapon, h.m_177100_().m_46467_() + 15L);
        // The sprint state must interrupt an action started through the manager on the next player
        // tick.
        f.player.m_6858_(true);
        WeaponActionManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, f.player));
        require(!WeaponMagazineState.busy(f.weapon) && total(h, f, false) == 60 && total(h, f, true) == 2,
                "Sprint did not safely interrupt");
        f.player.m_6858_(false);
        WeaponActionManager.clear(f.player);
        WeaponActionManager.handleInput(f.player, (byte) 2, true);
        // Death must cancel the action and keep all owned items.
        WeaponActionManager.onDeath(new LivingDeathEvent(f.player, f.player.m_269291_().m_269264_()));
        require(!WeaponMagazineState.busy(f.weapon) && total(h, f, false) == 60 && total(h, f, true) == 2,
                "Death cancellation lost owned items");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void incompatibleMagazineAndToss(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 29, true);
        // A wrong-calibre magazine sits in slot 40. The reservation must skip it and take the
        // matching magazine in slot 1.
        f.player.m_150109_().m_6836_(40, magazine("ammo_akm", 30, "wrong-calibre"));
        f.player.m_150109_().m_6836_(1, magazine("ammo_ak74", 30, "new"));
        begin(f, 100L);
        require(WeaponMagazineState.read(f.weapon).m_128461_("NewMagazineId").equals("ammo_ak74"), "Wrong calibre reserved");
        require(!f.player.m_21206_().m_41619_(), "Incompatible offhand magazine consumed");
        WeaponMechanics.advance(f.player, f.weapon, 115L);
        // The weapon is removed from slot 0 and tossed mid-reload. The toss handler runs before
        // the drop is spawned, so the dropped stack is already inactive.
        ItemStack thrown = f.player.m_150109_().m_8016_(0);
        ItemEntity entity = new ItemEntity(h.m_177100_(), f.player.m_20185_(), f.player.m_20186_(), f.player.m_20189_(), thrown);
        entity.m_32052_(f.player.m_20148_());
        WeaponActionManager.onToss(new ItemTossEvent(entity, f.player));
        require(!WeaponMagazineState.busy(entity.m_32055_()), "Thrown weapon remained active");
        require(h.m_177100_().m_7967_(entity), "Unable to spawn test drop");
        // The added 30-round ak74 magazine raises the expected totals to 90 rounds and 3
        // magazines.
        require(total(h, f, false) == 90 && total(h, f, true) == 3, "Toss duplicated/lost gun-owned magazines");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void shotIdentityAndSerialization(GameTestHelper h) {
        Fixture first = fixture(h, "ammo_ak74", 29, true);
        Fixture second = fixture(h, "ammo_ak74", 29, true);
        ShotVisualPacket packet =
                ShotVisualPacket.forWeapon(first.player.m_19879_(), false, first.weapon);
        // The packet captured its source gun, so a different held gun of the same type must not
        // match. The original is put back afterwards.
        first.player.m_150109_().m_6836_(0, second.weapon.m_41777_());
        require(!packet.matchesHeld(first.player.m_21205_(), true), "Shot snapshot followed a changed held item");
        first.player.m_150109_().m_6836_(0, first.weapon);

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ShotVisualPacket.encode(packet, buffer);
            ShotVisualPacket decoded = ShotVisualPacket.decode(buffer);
            // No bytes may be left unread, so decoding consumes exactly what encoding wrote.
            require(decoded.equals(packet) && buffer.readableBytes() == 0, "Shot identity wire round trip failed");
            require(decoded.matchesHeld(first.weapon, true), "Confirmed shot rejected its source gun");
            require(!decoded.matchesHeld(second.weapon, true), "Delayed shot applied to a second AK of the same type");
            require(!decoded.matchesHeld(second.weapon, false), "Remote shot applied to another known gun");
            require(decoded.matchesHeld(ItemStack.m_41712_(first.weapon.m_41739_(new CompoundTag())), true),
                    "Saved/transferred source gun lost identity");
            // A new stack has no id. The local check (true) must reject it, while the remote check
            // (false) accepts it.
            ItemStack pending = new ItemStack(first.weapon.m_41720_());
            require(!decoded.matchesHeld(pending, true) && decoded.matchesHeld(pending, false),
                    "Local/remote UUID sync policy failed");
            require(!decoded.matchesHeld(new ItemStack(Items.f_41905_), true),
                    "Shot matched unrelated item");
        } finally {
            buffer.release();
        }

        // The trailing null id must still encode and decode with no framing change.
        ShotVisualPacket legacy =
                new ShotVisualPacket(73, true, ForgeRegistries.ITEMS.getKey(Items.f_42383_), null);
        buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ShotVisualPacket.encode(legacy, buffer);
            require(ShotVisualPacket.decode(buffer).equals(legacy) && buffer.readableBytes() == 0,
                    "Optional shot UUID changed packet framing");
        } finally {
            buffer.release();
        }

        // This records every single-slot update sent for the player's menu so the test can inspect
        // what was published.
        ArrayList<ItemStack> sentSlots = new ArrayList<>();
        first.player.f_36095_.m_150416_(new ContainerSynchronizer() {
            @Override public void m_142589_(AbstractContainerMenu m, NonNullList<ItemStack> items,
                    ItemStack carried, int[] data) {}
            @Override public void m_142074_(AbstractContainerMenu m, int slot, ItemStack item) {
                sentSlots.add(item.m_41777_());
            }
            @Override public void m_142529_(AbstractContainerMenu m, ItemStack carried) {}
            @Override public void m_142145_(AbstractContainerMenu m, int id, int value) {}
        });
        // Removing "Id" from the state forces the shot to assign a new identity.
        WeaponMagazineState.edit(first.weapon).m_128473_("Id");
        require(WeaponMechanics.fireRound(first.player, first.weapon, 1.0F) == WeaponMechanics.Shot.FIRED
                        && WeaponMagazineState.id(first.weapon) != null,
                "Loaded gun fired without an authoritative identity");
        // The synced slot must carry the new id and 28 rounds: the chambered round fired and was
        // replaced from the 29 in the magazine.
        require(sentSlots.stream().anyMatch(item -> item.m_150930_(first.weapon.m_41720_())
                        && WeaponMagazineState.id(first.weapon).equals(WeaponMagazineState.id(item))
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(item)) == 28),
                "Native slot sync did not publish gun identity/ammo before shot effects");
        cleanup(h);
        h.m_177412_();
    }

}
