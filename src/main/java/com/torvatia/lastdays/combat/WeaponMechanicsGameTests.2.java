package com.torvatia.lastdays.combat;
import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.animation.BeltFeedState;
import com.torvatia.lastdays.network.WeaponHandlingStatePacket;
import com.torvatia.lastdays.registry.LDItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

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

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {

    /**
     * Every cut below rebuilds the fixture and runs the full fire, cycle, cancel, restore and
     * resume sequence, so each scenario starts from a fresh weapon.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void jng90ManualBoltOwnershipAndCancellation(GameTestHelper h) {
        var definition = WeaponHandlingDefinition.forItem("weapon_jng90");
        require(definition.manualBolt
                        && definition.bulletId.equals("bullet_338_lapua")
                        && definition.magazineIds.equals(java.util.List.of("ammo_jng")),
                "JNG90 native manual definition missing");
        var clip = definition.clip("cycle_bolt");

        // Cut ticks are 0, the clip end and each event tick minus one, at and plus one, clamped at
        // 0. The TreeSet removes duplicates and keeps them in order: an event at tick 0 adds 0 and
        // 1 only.
        TreeSet<Integer> cuts = new TreeSet<>();
        cuts.add(0);
        cuts.add(clip.durationTicks());
        for (var event : clip.events()) {
            for (int offset : new int[]{-1, 0, 1}) {
                cuts.add(Math.max(0, event.tick() + offset));
            }
        }

        ArrayList<Object> scenarios = new ArrayList<>();
        for (int cut : cuts) {
            Fixture f = fixture(h, "weapon_jng90", "ammo_jng", 9, true);
            int rounds = total(h, f, false);
            int boxes = total(h, f, true);
            ArrayList<Object> trace = new ArrayList<>();
            jngTrace(h, f, trace, "initial");
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.FIRED,
                    "JNG90 refused ready shot");
            // A bolt action must not feed itself. After the shot the chamber is empty, the
            // magazine still holds 9 and a spent case is recorded.
            require(!WeaponMagazineState.chambered(f.weapon)
                            && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 9
                            && WeaponMagazineState.read(f.weapon).m_128471_("SpentCase"),
                    "JNG90 auto-fed or lost spent case");
            require(total(h, f, false) == rounds - 1
                            && WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.BLOCKED,
                    "JNG90 repeated shot before cycling");
            jngTrace(h, f, trace, "shot");

            // Ticks are absolute, so the cycle starting at 100 reaches cut tick c at 100 + c.
            begin(f, 100L);
            require(WeaponMagazineState.read(f.weapon).m_128461_("Action").equals("cycle_bolt")
                            && WeaponMagazineState.stack(WeaponMagazineState.read(f.weapon), "Reserved").m_41619_(),
                    "JNG90 bolt cycle reserved another magazine");
            jngTrace(h, f, trace, "begin");
            // Advancing twice to the same tick checks that events already passed are not replayed.
            WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
            WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
            jngTrace(h, f, trace, "cut");
            // Taken before cancel so the comparison sees the pre-cancel bolt values.
            CompoundTag before = WeaponMagazineState.read(f.weapon).m_6426_();
            // Cancelling twice must be harmless. Cancel leaves the bolt where it stopped instead
            // of resetting it.
            WeaponMechanics.cancel(f.player, f.weapon);
            WeaponMechanics.cancel(f.player, f.weapon);
            require(before.m_128451_("BoltPhase") == WeaponMagazineState.read(f.weapon).m_128451_("BoltPhase")
                            && before.m_128471_("SpentCase") == WeaponMagazineState.read(f.weapon).m_128471_("SpentCase"),
                    "JNG90 cancellation reset physical bolt");
            jngTrace(h, f, trace, "cancel");
            require(total(h, f, false) == rounds - 1 && total(h, f, true) == boxes,
                    "JNG90 cycle changed ammunition ownership");

            java.util.UUID id = WeaponMagazineState.id(f.weapon);
            // Rebuilding the stack from its saved tag and putting it back in slot 0 proves bolt
            // state survives a save. The fixture is replaced so every later call uses the restored
            // stack.
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            f.player.m_150109_().m_6836_(0, restored);
            f = new Fixture(f.player, restored);
            var buffer = new FriendlyByteBuf(Unpooled.buffer());
            WeaponHandlingStatePacket.encode(
                    new WeaponHandlingStatePacket(id, WeaponMagazineState.read(restored).m_6426_()), buffer);
            var packet = WeaponHandlingStatePacket.decode(buffer);
            // The buffer is released once decoding is finished.
            buffer.release();
            require(packet.weaponId().equals(id)
                            && packet.state().m_128451_("BoltPhase") == before.m_128451_("BoltPhase")
                            && packet.state().m_128471_("SpentCase") == before.m_128471_("SpentCase"),
                    "JNG90 save/packet lost bolt state");
            jngTrace(h, f, trace, "restored");

            // Only an unlocked bolt or a leftover case needs another cycle. A cut at the clip end
            // has already finished the cycle.
            if (before.m_128451_("BoltPhase") != 0 || before.m_128471_("SpentCase")) {
                require(WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.BLOCKED,
                        "JNG90 fired unlocked");
                begin(f, 300L);
                WeaponMechanics.advance(f.player, f.weapon, 300 + clip.durationTicks());
            }
            // After resuming, exactly one round was fed (9 to 8) and the bolt is locked with no
            // case left.
            require(WeaponMagazineState.chambered(f.weapon)
                            && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 8
                            && WeaponMagazineState.read(f.weapon).m_128451_("BoltPhase") == 0
                            && !WeaponMagazineState.read(f.weapon).m_128471_("SpentCase"),
                    "JNG90 resumed cycle extracted/fed twice or failed to lock");
            require(total(h, f, false) == rounds - 1 && total(h, f, true) == boxes,
                    "JNG90 resumed cycle changed ownership");
            // A serial of 1 means the spent case was ejected once in total, even though the cycle
            // was split across cancel and restore.
            require(WeaponMagazineState.read(f.weapon).m_128454_("BoltEjectionSerial") == 1L
                            && !WeaponMagazineState.read(f.weapon).m_128471_("BoltEjectionLive"),
                    "JNG90 resume duplicated spent case");
            jngTrace(h, f, trace, "complete");
            scenarios.add(Map.of("cutTick", cut, "trace", trace));
            cleanup(h);
        }

        // Here the magazine is empty and only the chambered round exists. After firing it and
        // cycling, nothing can be chambered, and the next shot must report EMPTY instead of
        // firing.
        Fixture empty = fixture(h, "weapon_jng90", "ammo_jng", 0, true);
        require(WeaponMechanics.fireRound(empty.player, empty.weapon, 1f) == WeaponMechanics.Shot.FIRED,
                "JNG90 last round refused");
        begin(empty, 500L);
        WeaponMechanics.advance(empty.player, empty.weapon, 500 + clip.durationTicks());
        require(!WeaponMagazineState.chambered(empty.weapon)
                        && WeaponMechanics.fireRound(empty.player, empty.weapon, 1f) == WeaponMechanics.Shot.EMPTY,
                "JNG90 created a round from empty magazine");
        int emptyRounds = total(h, empty, false);
        // With no chambered round, beginning an action must pick reload_empty. The reload must
        // leave 9 rounds and one chambered without changing the total.
        begin(empty, 600L);
        require(WeaponMagazineState.read(empty.weapon).m_128461_("Action").equals("reload_empty"),
                "JNG90 empty reload selection failed");
        WeaponMechanics.advance(empty.player, empty.weapon, 600 + definition.clip("reload_empty").durationTicks());
        require(WeaponMagazineState.chambered(empty.weapon)
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon)) == 9
                        && total(h, empty, false) == emptyRounds,
                "JNG90 reload did not chamber exactly once");
        cleanup(h);

        Fixture live = fixture(h, "weapon_jng90", "ammo_jng", 9, true);
        // Forcing BoltPhase 1 on a loaded weapon makes the cycle extract an unfired round.
        CompoundTag st = WeaponMagazineState.edit(live.weapon);
        st.m_128405_("BoltPhase", 1);
        int liveRounds = total(h, live, false);
        begin(live, 800L);
        WeaponMechanics.advance(live.player, live.weapon, 800 + clip.durationTicks());
        // The total stays the same while the magazine drops from 9 to 8 and exactly one bullet
        // item lies within 2 blocks of (2, 2, 2).
        require(total(h, live, false) == liveRounds
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(live.weapon)) == 8,
                "JNG90 live extraction destroyed or duplicated ammunition");
        int liveDrops = h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0).stream()
                .filter(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_338_lapua").get()))
                .mapToInt(e -> e.m_32055_().m_41613_())
                .sum();
        require(liveDrops == 1
                        && WeaponMagazineState.read(live.weapon).m_128454_("BoltEjectionSerial") == 1L
                        && WeaponMagazineState.read(live.weapon).m_128471_("BoltEjectionLive"),
                "JNG90 extracted wrong live round/case type");
        cleanup(h);
        try {
            java.nio.file.Files.writeString(java.nio.file.Path.of("jng90-server-trace.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                            "scenarios", scenarios, "liveDrops", liveDrops, "emptyReload", true,
                            "packetAndSerialization", true)));
        } catch (java.io.IOException exception) {
            throw new IllegalStateException(exception);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void pkpBeltOwnershipCancellationAndRecovery(GameTestHelper h) {
        var definition = WeaponHandlingDefinition.forItem("weapon_pkp");
        require(definition.beltFeed
                        && definition.bulletId.equals("bullet_7_62x54")
                        && definition.magazineIds.equals(java.util.List.of("ammo_pkp")),
                "PKP canonical belt definition absent");

        // Magazines are accepted by item id from magazineIds, not by calibre, so the SVD box is
        // refused.
        Fixture rejected = fixture(h, "weapon_pkp", "ammo_svd", 17, true);
        require(!WeaponMechanics.startReload(rejected.player, rejected.weapon, 100L),
                "PKP accepted SVD magazine despite matching calibre");

        Fixture firing = fixture(h, "weapon_pkp", "ammo_pkp", 99, true);
        int initial = total(h, firing, false);
        require(WeaponMechanics.fireRound(firing.player, firing.weapon, 1f) == WeaponMechanics.Shot.FIRED,
                "PKP shot refused");
        // Unlike the JNG90, the belt feeds itself. One shot takes 99 down to 98 and leaves a round
        // chambered.
        require(total(h, firing, false) == initial - 1
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(firing.weapon)) == 98
                        && WeaponMagazineState.chambered(firing.weapon),
                "PKP shot consumed incorrect ammunition");
        cleanup(h);

        ArrayList<Object> scenarios = new ArrayList<>();
        int blocked = 0;
        int resumes = 0;
        for (String action : java.util.List.of("reload_tactical", "reload_empty")) {
            var clip = definition.clip(action);
            TreeSet<Integer> cuts = new TreeSet<>();
            cuts.add(0);
            cuts.add(clip.durationTicks());
            for (var event : clip.events()) {
                for (int offset : new int[]{-1, 0, 1}) {
                    cuts.add(Math.max(0, event.tick() + offset));
                }
            }
            for (int cut : cuts) {
                // A tactical reload starts from a 17-round box. An empty reload starts from 0.
                Fixture f = fixture(h, "weapon_pkp", "ammo_pkp", action.equals("reload_tactical") ? 17 : 0,
                        action.equals("reload_tactical"));
                int rounds = total(h, f, false);
                int boxes = total(h, f, true);
                ArrayList<Object> trace = new ArrayList<>();
                pkpTrace(h, f, trace, "initial");
                begin(f, 100L);
                pkpTrace(h, f, trace, "reserve");
                WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
                WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
                pkpTrace(h, f, trace, "cut");
                int feed = WeaponMagazineState.read(f.weapon).m_128451_("FeedState");
                WeaponMechanics.cancel(f.player, f.weapon);
                WeaponMechanics.cancel(f.player, f.weapon);
                pkpTrace(h, f, trace, "cancel");
                require(total(h, f, false) == rounds && total(h, f, true) == boxes,
                        "PKP event-boundary cancellation changed ownership " + action + "/" + cut);
                // Cancel must keep the feed flags reached at the cut so a resumed reload continues
                // from there.
                require(WeaponMagazineState.read(f.weapon).m_128451_("FeedState") == feed,
                        "PKP cancellation erased feed flags");

                // Any state that BeltFeedState does not report as ready must refuse to fire and
                // must spend no round.
                if (!BeltFeedState.ready(feed)) {
                    require(WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.BLOCKED
                                    && total(h, f, false) == rounds,
                            "Open/unseated PKP fired");
                    blocked++;
                }

                java.util.UUID id = WeaponMagazineState.id(f.weapon);
                ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
                f.player.m_150109_().m_6836_(0, restored);
                f = new Fixture(f.player, restored);
                require(id.equals(WeaponMagazineState.id(restored))
                                && WeaponMagazineState.read(restored).m_128451_("FeedState") == feed,
                        "PKP serialized weapon lost mechanism/identity");
                var packetBuffer = new FriendlyByteBuf(Unpooled.buffer());
                WeaponHandlingStatePacket.encode(
                        new WeaponHandlingStatePacket(id, WeaponMagazineState.read(restored).m_6426_()), packetBuffer);
                var packet = WeaponHandlingStatePacket.decode(packetBuffer);
                packetBuffer.release();
                require(packet.weaponId().equals(id) && packet.state().m_128451_("FeedState") == feed,
                        "PKP network packet lost feed flags");
                pkpTrace(h, f, trace, "restored");

                // A refused resume is only acceptable when the cut fell after the reload had
                // already finished: feed ready and round chambered.
                boolean resumed = WeaponMechanics.startReload(f.player, f.weapon, 300L);
                if (!resumed) {
                    require(BeltFeedState.ready(feed) && WeaponMagazineState.chambered(f.weapon),
                            "PKP could not resume an unfinished reload " + action + "/" + cut);
                }
                String resume = WeaponMagazineState.read(f.weapon).m_128461_("Action");
                // Resuming at close_feed only closes the cover and must not take another box from
                // the inventory.
                if (resume.equals("close_feed")) {
                    require(WeaponMagazineState.stack(WeaponMagazineState.read(f.weapon), "Reserved").m_41619_(),
                            "Closing PKP feed reserved another box");
                    resumes++;
                }
                pkpTrace(h, f, trace, "resume");
                if (resumed) {
                    WeaponMechanics.advance(f.player, f.weapon, 300 + definition.clip(resume).durationTicks());
                }
                pkpTrace(h, f, trace, "complete");
                require(BeltFeedState.ready(WeaponMagazineState.read(f.weapon).m_128451_("FeedState")),
                        "PKP failed to close/seat resumed feed");
                require(total(h, f, false) == rounds && total(h, f, true) == boxes
                                && WeaponMagazineState.chambered(f.weapon),
                        "PKP resumed reload changed ownership or failed to chamber "
                                + action + "/" + cut + "/" + resume);
                scenarios.add(Map.of("action", action, "cutTick", cut, "trace", trace));
                cleanup(h);
            }
        }

        Fixture jam = fixture(h, "weapon_pkp", "ammo_pkp", 17, true);
        int jamRounds = total(h, jam, false);
        // With 0f the shot is expected to jam without using up the live round.
        require(WeaponMechanics.fireRound(jam.player, jam.weapon, 0f) == WeaponMechanics.Shot.JAMMED
                        && total(h, jam, false) == jamRounds,
                "PKP misfire consumed live round");
        begin(jam, 500L);
        // 519 is 19 ticks after the start at 500. By then the jammed round has been ejected as a
        // single item and the chamber is empty. The repeated advance checks that the ejection is
        // not duplicated.
        WeaponMechanics.advance(jam.player, jam.weapon, 519L);
        WeaponMechanics.advance(jam.player, jam.weapon, 519L);
        var drops = h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0);
        require(drops.stream().filter(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_7_62x54").get()))
                        .mapToInt(e -> e.m_32055_().m_41613_()).sum() == 1,
                "PKP jam ejected duplicate/wrong round");
        require(total(h, jam, false) == jamRounds
                        && !WeaponMagazineState.chambered(jam.weapon),
                "PKP ejection changed ownership");
        // By tick 538 (38 ticks in) the jam is cleared and a round is chambered again, with no
        // change to the total.
        WeaponMechanics.advance(jam.player, jam.weapon, 538L);
        require(!WeaponMagazineState.jammed(jam.weapon) && WeaponMagazineState.chambered(jam.weapon)
                        && total(h, jam, false) == jamRounds,
                "PKP jam recovery failed");
        cleanup(h);

        Fixture full = fixture(h, "weapon_pkp", "ammo_pkp", 17, true);
        int fullRounds = total(h, full, false);
        begin(full, 700L);
        WeaponMechanics.advance(full.player, full.weapon, 735L);
        // Slot 0 holds the weapon. Filling every other slot with full stacks forces the boxes
        // returned by cancel to be dropped in the world.
        for (int slot = 1; slot < full.player.m_150109_().m_6643_(); slot++) {
            full.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42415_, 64));
        }
        WeaponMechanics.cancel(full.player, full.weapon);
        WeaponMechanics.cancel(full.player, full.weapon);
        // Both boxes stay accounted for and exactly two are dropped, so the return happened once
        // despite the double cancel.
        require(total(h, full, false) == fullRounds && total(h, full, true) == 2,
                "PKP full inventory cancellation lost boxes");
        int droppedBoxes = h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0).stream()
                .filter(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("ammo_pkp").get()))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
        require(droppedBoxes == 2, "PKP full inventory did not return two boxes exactly once");
        cleanup(h);

        Fixture owner = fixture(h, "weapon_pkp", "ammo_pkp", 17, true);
        // This goes through the input handler instead of begin, so the manager records which
        // weapon owns the action.
        WeaponActionManager.handleInput(owner.player, (byte) 2, true);
        require(WeaponMagazineState.busy(owner.weapon) && WeaponActionManager.ownsAction(owner.player, owner.weapon),
                "PKP real reload input did not own action");
        long start = WeaponMagazineState.read(owner.weapon).m_128454_("StartTick");
        // 19 ticks after the recorded start, the feed state is expected to be 1.
        WeaponMechanics.advance(owner.player, owner.weapon, start + 19L);
        // The busy weapon moves to slot 1 and a fresh PKP takes slot 0. The next input then
        // belongs to another stack, which must end the old action without erasing its feed state
        // or its reserved rounds.
        owner.player.m_150109_().m_6836_(1, owner.weapon);
        owner.player.m_150109_().m_6836_(0, new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_pkp").get()));
        WeaponActionManager.handleInput(owner.player, (byte) 1, true);
        require(!WeaponMagazineState.busy(owner.weapon)
                        && WeaponMagazineState.read(owner.weapon).m_128451_("FeedState") == 1
                        && total(h, owner, false) == 118,
                "PKP owner switch erased state or lost reservation");
        // Clears the per-player record held by the manager before the fixture is torn down.
        WeaponActionManager.clear(owner.player);
        cleanup(h);
        // If no cut ever produced an unready feed or a close_feed resume, the loop tested nothing
        // about open feeds.
        require(blocked > 0 && resumes > 0, "PKP cancellation fixtures missed open feed");

        // The trace is written to the working directory. An IOException is rethrown unchecked so
        // the test fails instead of passing silently.
        try {
            java.nio.file.Files.writeString(java.nio.file.Path.of("pkp-server-trace.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                            "scenarios", scenarios,
                            "blockedShots", blocked,
                            "closeFeedResumes", resumes,
                            "fullInventoryDroppedBoxes", droppedBoxes,
                            "jamEjectedRounds", 1,
                            "ownerSwitchPreserved", true,
                            "packetAndSerializationVerified", true)));
        } catch (java.io.IOException exception) {
            throw new IllegalStateException(exception);
        }
        h.m_177412_();
    }

    private record Fixture(FakePlayer player, ItemStack weapon) {
    }

}
