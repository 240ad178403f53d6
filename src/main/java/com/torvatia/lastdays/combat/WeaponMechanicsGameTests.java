/*
 * Forge game tests that drive the mod's weapon handling on the server: reloads, bolt and belt
 * cycles, break-action hammers, jams, cancellation, saving, packet round trips, attachments and
 * crossbow arrows. Each test builds a FakePlayer through fixture or breakFixture, with the weapon
 * in slot 0 and usually a spare magazine in slot 40. It then calls WeaponMechanics,
 * WeaponActionManager or CrossbowWeaponMechanics with explicit tick values and checks the results
 * with require, which throws to fail the test. Ammunition is checked with total, which counts what
 * the player owns in inventory, inside the weapon's NBT state and in nearby item entities the
 * player threw. Several tests also write JSON traces to the working directory with Gson.
 */
package com.torvatia.lastdays.combat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.torvatia.lastdays.animation.BeltFeedState;
import com.torvatia.lastdays.animation.BreakActionState;
import com.torvatia.lastdays.animation.CrossbowState;
import com.torvatia.lastdays.animation.VanillaArrowFlight;
import com.torvatia.lastdays.animation.WeaponAttachmentEffects;
import com.torvatia.lastdays.gameplay.GameTestEntityChunks;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentStats;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.network.ShotVisualPacket;
import com.torvatia.lastdays.network.WeaponAttachmentActionPacket;
import com.torvatia.lastdays.network.WeaponHandlingStatePacket;
import com.torvatia.lastdays.network.WeaponInputPacket;
import com.torvatia.lastdays.registry.LDItems;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {

    /**
     * Pairs the fake player with the exact ItemStack object under test. Whenever a test saves and
     * reloads the weapon and puts the copy in slot 0, it builds a new Fixture, because the old
     * stack object is no longer the one the player holds and later reads through f.weapon would
     * see stale state.
     */
    private record Fixture(FakePlayer player, ItemStack weapon) {}

    /**
     * Shorthand that always arms weapon_ak74m. The older AK tests rely on it, and the rifle tests
     * use it for their final check that a weapon_ak74m refuses another weapon's magazine.
     */
    private static Fixture fixture(GameTestHelper h, String next, int rounds, boolean chamber) {
        return fixture(h, "weapon_ak74m", next, rounds, chamber);
    }

    /**
     * Spawns a fresh fake player at the block centre of relative (2, 2, 2) with the named weapon
     * in slot 0, then writes magazine state into the weapon's tag. rounds below zero writes no
     * Magazine entry, so the weapon has nothing installed; zero installs an empty magazine. The
     * installed magazine is always the first id in the weapon's WeaponHandlingDefinition, while
     * next names the spare put in slot 40, which is always full.
     */
    private static Fixture fixture(GameTestHelper h, String weaponId, String next, int rounds, boolean chamber) {
        // Each fixture gets a random UUID, so two fixtures in one test never share an identity;
        // this matters because total matches dropped items by the thrower's UUID, and
        // shotIdentityAndSerialization keeps two fixtures alive at once.
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "WeaponTest"));
        BlockPos origin = h.m_177449_(new BlockPos(2, 2, 2));
        // Standing at the block centre keeps the player, and anything it drops, inside the 2.0
        // radius around (2, 2, 2) that total, breakTrace and cleanup search.
        player.m_6034_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D);
        player.m_150110_().f_35937_ = false;
        player.m_150109_().f_35977_ = 0;
        ItemStack weapon = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(weaponId).get());
        player.m_150109_().m_6836_(0, weapon);
        // The tag returned by edit is written to directly below, so the Magazine and Chamber
        // entries end up in the weapon's handling state; ensureId gives the stack the identity
        // that WeaponMagazineState.id reads later for ownership checks, packets and shot matching.
        CompoundTag data = WeaponMagazineState.edit(weapon);
        WeaponMagazineState.ensureId(weapon);
        // A negative count skips this block entirely; otherwise the installed magazine is tagged
        // old, which lets tacticalAndBothMagazines tell it apart from the spare after the two have
        // swapped places.
        if (rounds >= 0) {
            WeaponMagazineState.put(data, "Magazine",
                    magazine(WeaponHandlingDefinition.forItem(weaponId).magazineIds.get(0), rounds, "old"));
        }
        // The chamber flag is written whatever rounds is, so a fixture can hold a chambered round
        // with an empty magazine or with none installed at all.
        data.m_128379_("Chamber", chamber);
        // The spare in slot 40 is filled to the value m_41776_ gives for a fresh stack of that
        // item and tagged new. Tests then rely on it being a full magazine: for ammo_ak74, a
        // fixture with 29 loaded and a chambered round owns 29 + 1 + 30 = 60 rounds and 2
        // magazines.
        player.m_150109_().m_6836_(40, magazine(next, new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(next).get()).m_41776_(), "new"));
        return new Fixture(player, weapon);
    }

    /**
     * Builds a magazine stack holding rounds by passing the stack's m_41776_ value minus rounds to
     * m_41721_: rounds equal to that maximum passes 0, and rounds of 0 passes the maximum. rounds
     * must therefore lie between 0 and the maximum. The TestSerial tag lets tests identify which
     * source stack ended up where after it moves through slots and NBT.
     */
    private static ItemStack magazine(String id, int rounds, String serial) {
        ItemStack stack = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get());
        stack.m_41721_(stack.m_41776_() - rounds);
        stack.m_41784_().m_128359_("TestSerial", serial);
        return stack;
    }

    /**
     * Starts a reload at an explicit tick and fails the test if startReload refuses. Later advance
     * calls take absolute ticks, so after begin(f, 100L) the call advance(..., 154L) puts the
     * action 54 ticks in.
     */
    private static void begin(Fixture f, long now) {
        require(WeaponMechanics.startReload(f.player, f.weapon, now), "Reload refused");
    }

    /**
     * Every check in this file fails its game test by throwing IllegalStateException; the detail
     * string becomes the failure message, and several callers append the tick or action so a
     * failing scenario inside a loop can be found.
     */
    private static void require(boolean value, String detail) {
        if (!value) {
            throw new IllegalStateException(detail);
        }
    }

    /**
     * Counts the live rounds a stack holds, recursing into stacks stored inside a weapon's NBT
     * state. The branches are tried in order: magazines, then loose lastdays bullet_ items, then
     * break-action weapons, then magazine weapons, and anything else counts 0. Example: a weapon
     * with 29 in its installed magazine and a chambered round, and nothing in its other state
     * slots, gives 1 + 29 = 30.
     */
    private static int ownedRounds(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        // A magazine stack counts its rounds times its stack size, so a stack of two identical
        // 30-round magazines counts 60.
        if (stack.m_41720_() instanceof AmmoItem) {
            return WeaponMagazineState.rounds(stack) * stack.m_41613_();
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Loose cartridges are recognised only by the lastdays namespace and the bullet_ path
        // prefix, and each item in the stack is one round; vanilla arrows and the filler items
        // used in full-inventory tests therefore count 0.
        if (id != null && id.m_135827_().equals("lastdays") && id.m_135815_().startsWith("bullet_")) {
            return stack.m_41613_();
        }
        // Break-action weapons keep shells in chambers instead of a magazine, so their count is
        // the live chambered rounds plus the ShellReserved and ShellExtracted stacks, each counted
        // through this same method.
        if (BreakActionWeaponMechanics.supports(stack)) {
            return BreakActionWeaponMechanics.read(stack).liveRounds()
                    + ownedRounds(WeaponMagazineState.stack(WeaponMagazineState.read(stack), "ShellReserved"))
                    + ownedRounds(WeaponMagazineState.stack(WeaponMagazineState.read(stack), "ShellExtracted"));
        }
        // A stack that is neither ammunition nor a weapon with magazine mechanics owns nothing
        // here.
        if (!WeaponMagazineState.enabled(stack)) {
            return 0;
        }
        CompoundTag root = WeaponMagazineState.read(stack);
        // The chambered round counts once, then each state slot that may hold a magazine or loose
        // rounds is counted recursively. Ejected appears here but not in ownedMagazines' list, so
        // whatever it holds adds rounds but never a magazine.
        int total = root.m_128471_("Chamber") ? 1 : 0;
        for (String slot : new String[] {"Magazine", "Detached", "Reserved", "Incoming", "Ejected"}) {
            total += ownedRounds(WeaponMagazineState.stack(root, slot));
        }
        return total;
    }

    /**
     * Counts magazine items a stack owns, recursing into a weapon's state. Loose bullets count 0
     * and the Ejected slot is not read, so for a standard fixture the installed magazine plus the
     * spare in slot 40 make the 2 that most tests require.
     */
    private static int ownedMagazines(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        if (stack.m_41720_() instanceof AmmoItem) {
            return stack.m_41613_();
        }
        if (!WeaponMagazineState.enabled(stack)) {
            return 0;
        }
        int total = 0;
        for (String slot : new String[] {"Magazine", "Detached", "Reserved", "Incoming"}) {
            total += ownedMagazines(WeaponMagazineState.stack(WeaponMagazineState.read(stack), slot));
        }
        return total;
    }

    /**
     * Sums rounds (magazines false) or magazines (true) over every inventory slot, then adds item
     * entities within 2.0 of (2, 2, 2) whose saved Thrower equals this player's UUID. Counting
     * drops lets tests prove that a cancellation which spills items into the world still conserves
     * them, while drops thrown by another fixture's player stay out of this player's total.
     */
    private static int total(GameTestHelper h, Fixture f, boolean magazines) {
        int total = 0;
        for (int slot = 0; slot < f.player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = f.player.m_150109_().m_8020_(slot);
            total += magazines ? ownedMagazines(stack) : ownedRounds(stack);
        }
        for (ItemEntity item : h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D)) {
            // The thrower is read from the NBT that m_20240_ writes; entities saved without a
            // Thrower entry are skipped, so only items attributed to this player count.
            CompoundTag data = item.m_20240_(new CompoundTag());
            if (data.m_128403_("Thrower") && f.player.m_20148_().equals(data.m_128342_("Thrower"))) {
                total += magazines ? ownedMagazines(item.m_32055_()) : ownedRounds(item.m_32055_());
            }
        }
        return total;
    }

    /**
     * Discards every item entity near (2, 2, 2), whoever threw it, so one scenario's drops can't
     * leak into the next scenario's totals or world counts.
     */
    private static void cleanup(GameTestHelper h) {
        h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).forEach(Entity::m_146870_);
    }

    /**
     * Same player setup as fixture but arming weapon_bm16 and writing no magazine state and no
     * spare; callers add shells or packs themselves. The crossbow tests also use it just to get a
     * player, then put a crossbow in slot 0.
     */
    private static Fixture breakFixture(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "BM16Test"));
        BlockPos origin = h.m_177449_(new BlockPos(2, 2, 2));
        player.m_6034_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D);
        player.m_150109_().f_35977_ = 0;
        ItemStack weapon = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("weapon_bm16").get());
        player.m_150109_().m_6836_(0, weapon);
        return new Fixture(player, weapon);
    }

    /**
     * Appends one BM16 snapshot row for the JSON trace. Inventory counting starts at slot 1 so the
     * weapon itself, whose rounds are reported through chambers and reserved, isn't counted twice.
     * World counts every nearby drop without the thrower filter that total applies.
     */
    private static void breakTrace(GameTestHelper h, Fixture f, List<Object> trace, String label) {
        BreakActionState action = BreakActionWeaponMechanics.read(f.weapon);
        int inventory = 0;
        int world = 0;
        for (int slot = 1; slot < f.player.m_150109_().m_6643_(); slot++) {
            inventory += ownedRounds(f.player.m_150109_().m_8020_(slot));
        }
        for (ItemEntity item : h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D)) {
            world += ownedRounds(item.m_32055_());
        }
        // Map.of takes at most ten pairs and rejects null values; nine pairs are used here, so one
        // more field still fits before this would have to switch to a mutable map as jngTrace
        // does.
        trace.add(Map.of("step", label,
                "hammerMask", BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(f.weapon)),
                "chambers", action.chambers(), "open", action.open(), "next", action.next(),
                "inventory", inventory,
                "reserved", WeaponMagazineState.stack(WeaponMagazineState.read(f.weapon),
                        "ShellReserved").m_41613_(),
                "world", world,
                "action", WeaponMagazineState.read(f.weapon).m_128461_("Action")));
    }

    /**
     * Writes both BM16 traces as pretty-printed JSON to a relative path, so the file lands in the
     * server's working directory; an IOException fails the test instead of being swallowed.
     */
    private static void writeBreakTrace(List<Object> basic, List<Object> full) {
        try {
            Files.writeString(
                    Path.of("bm16-server-trace.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(
                            Map.of("basic", basic, "fullInventory", full)));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save actual BM16 server trace", exception);
        }
    }

    /**
     * One PKP trace row. loaded is -1 when no box is installed, so the trace tells an absent box
     * from an empty one. Each row calls total twice, scanning all slots and nearby drops for
     * rounds and then for boxes.
     */
    private static void pkpTrace(GameTestHelper h, Fixture f, List<Object> trace, String label) {
        CompoundTag root = WeaponMagazineState.read(f.weapon);
        trace.add(Map.of("step", label,
                "loaded", WeaponMagazineState.installed(f.weapon).m_41619_() ? -1
                        : WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)),
                "chamber", root.m_128471_("Chamber"), "jammed", root.m_128471_("Jammed"),
                "feed", root.m_128451_("FeedState"), "action", root.m_128461_("Action"),
                "rounds", total(h, f, false), "boxes", total(h, f, true)));
    }

    /**
     * One JNG90 trace row with eleven fields. Map.of stops at ten pairs, so nine go through
     * Map.of, copied into a LinkedHashMap, and the two bolt ejection fields are put afterwards;
     * those two therefore always come last in the JSON, while the first nine keep Map.of's
     * unspecified order.
     */
    private static void jngTrace(GameTestHelper h, Fixture f, List<Object> trace, String label) {
        CompoundTag root = WeaponMagazineState.read(f.weapon);
        var row = new LinkedHashMap<String, Object>(Map.of("step", label,
                "loaded", WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)),
                "chamber", root.m_128471_("Chamber"),
                "spent", root.m_128471_("SpentCase"),
                "phase", root.m_128451_("BoltPhase"),
                "resumeTicks", root.m_128451_("BoltResumeTicks"),
                "action", root.m_128461_("Action"),
                "rounds", total(h, f, false),
                "boxes", total(h, f, true)));
        row.put("ejectionSerial", root.m_128454_("BoltEjectionSerial"));
        row.put("ejectionLive", root.m_128471_("BoltEjectionLive"));
        trace.add(row);
    }

    /**
     * Drives a weapon_jng90 through real input. A FIRE press and release must hand the bolt cycle
     * to the action manager rather than feeding the next round at once. A RELOAD press 25 ticks in
     * must stop the cycle while remembering those ticks, and a second press must resume from tick
     * 25 without replaying events. The finished cycle must feed one round and eject exactly one
     * spent case.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void jng90NormalInputAutomaticCycleAndResume(GameTestHelper h) {
        // 9 loaded plus a chambered round and a full ammo_jng spare; rounds records the starting
        // ownership so the only change allowed afterwards is the single fired round.
        Fixture f = fixture(h, "weapon_jng90", "ammo_jng", 9, true);
        int rounds = total(h, f, false);
        // Press then release. After this the weapon must be busy in cycle_bolt and owned by the
        // manager, with the chamber empty and BoltEjectionSerial still 0, meaning nothing was
        // ejected before the clip's extraction.
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.FIRE, true);
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.FIRE, false);
        require(WeaponMagazineState.busy(f.weapon)
                && WeaponActionManager.ownsAction(f.player, f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128461_("Action")
                        .equals("cycle_bolt"), "Normal JNG90 fire did not own automatic bolt cycle");
        require(total(h, f, false) == rounds - 1 && !WeaponMagazineState.chambered(f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128454_("BoltEjectionSerial") == 0L,
                "Normal JNG90 fire auto-fed/ejected before extraction");
        // StartTick is read back because the manager stamps its own start time; advancing to start
        // + 25 puts the cycle exactly 25 ticks in.
        long start = WeaponMagazineState.read(f.weapon).m_128454_("StartTick");
        WeaponMechanics.advance(f.player, f.weapon, start + 25L);
        // A RELOAD press during the owned cycle is required to stop it, with BoltResumeTicks
        // recording exactly the 25 elapsed ticks rather than rounding to an event boundary.
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.RELOAD, true);
        require(!WeaponMagazineState.busy(f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128451_("BoltResumeTicks") == 25,
                "Normal JNG90 cancel lost exact cycle tick");
        // The second press must resume the same cycle: ElapsedTicks must already read 25, and the
        // failure message names the shot cooldown as the thing that must not block this resume.
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.RELOAD, true);
        require(WeaponMagazineState.busy(f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128451_("ElapsedTicks") == 25,
                "Normal JNG90 resume restarted cycle or was blocked by shot cooldown");
        // EventCursor must still read 2 after resuming; the failure message ties any other value
        // to replaying extraction events that ran before the cut.
        require(WeaponMagazineState.read(f.weapon)
                .m_128451_("EventCursor") == 2,
                "JNG90 resumed already applied extraction events");
        long resumedStart = WeaponMagazineState.read(f.weapon).m_128454_("StartTick");
        // resumedStart + 47 runs the rest of the cycle; with the 25 ticks before the cut that is
        // 72 ticks in all. The box must drop from 9 to 8 as one round is chambered, and ownership
        // must still equal rounds - 1, so only the fired round is gone.
        WeaponMechanics.advance(f.player, f.weapon, resumedStart + 47L);
        require(WeaponMagazineState.chambered(f.weapon)
                && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 8
                && total(h, f, false) == rounds - 1, "Normal JNG90 resumed cycle consumed wrong rounds");
        // Exactly one case ejected (serial 1) and it must not be flagged live, since the cycle
        // followed a real shot.
        require(WeaponMagazineState.read(f.weapon).m_128454_("BoltEjectionSerial") == 1L
                && !WeaponMagazineState.read(f.weapon).m_128471_("BoltEjectionLive"),
                "Normal JNG90 cycle duplicated or changed spent case");
        // clear drops the manager's record for this player so ownership can't carry into other
        // tests sharing the server.
        WeaponActionManager.clear(f.player);
        cleanup(h);
        h.m_177412_();
    }

    /**
     * Checks the weapon_jng90 definition, then, for every cut tick around the cycle_bolt clip's
     * events, fires, starts the cycle, cancels at the cut, saves and reloads the weapon,
     * round-trips its state packet and resumes. Bolt phase and spent case must survive each step,
     * and exactly one round fired, one fed and one case ejected. Separate fixtures then cover
     * firing the last round, the empty reload and extraction of a live round. The traces go to
     * jng90-server-trace.json.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void jng90ManualBoltOwnershipAndCancellation(GameTestHelper h) {
        // The definition must flag a manual bolt, use bullet_338_lapua and accept only ammo_jng;
        // the rest of the test depends on those three facts.
        var definition = WeaponHandlingDefinition.forItem("weapon_jng90");
        require(definition.manualBolt
                        && definition.bulletId.equals("bullet_338_lapua")
                        && definition.magazineIds.equals(java.util.List.of("ammo_jng")),
                "JNG90 native manual definition missing");
        var clip = definition.clip("cycle_bolt");

        // Cut points are tick 0, the clip's duration, and each event tick with the ticks just
        // before and after, clamped at 0. The TreeSet sorts them and drops duplicates, so an event
        // at tick 10 adds 9, 10 and 11, while an event at tick 0 adds only 0 and 1.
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
            // Each cut gets a fresh fixture, so scenarios share nothing except drops, which the
            // cleanup at the end of the loop removes.
            Fixture f = fixture(h, "weapon_jng90", "ammo_jng", 9, true);
            int rounds = total(h, f, false);
            int boxes = total(h, f, true);
            ArrayList<Object> trace = new ArrayList<>();
            jngTrace(h, f, trace, "initial");
            // 1f must give FIRED here; elsewhere in this file passing 0F is required to give
            // JAMMED.
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.FIRED,
                    "JNG90 refused ready shot");
            // After the shot the chamber must stay empty, the box must still hold 9 and a spent
            // case must be recorded; a second shot must be BLOCKED until the bolt is cycled.
            require(!WeaponMagazineState.chambered(f.weapon)
                            && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 9
                            && WeaponMagazineState.read(f.weapon).m_128471_("SpentCase"),
                    "JNG90 auto-fed or lost spent case");
            require(total(h, f, false) == rounds - 1
                            && WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.BLOCKED,
                    "JNG90 repeated shot before cycling");
            jngTrace(h, f, trace, "shot");

            // With a spent case and an empty chamber, startReload must pick cycle_bolt and leave
            // Reserved empty, since cycling needs no new box.
            begin(f, 100L);
            require(WeaponMagazineState.read(f.weapon).m_128461_("Action").equals("cycle_bolt")
                            && WeaponMagazineState.stack(WeaponMagazineState.read(f.weapon), "Reserved").m_41619_(),
                    "JNG90 bolt cycle reserved another magazine");
            jngTrace(h, f, trace, "begin");
            // advance and then cancel are each called twice with the same arguments, so the second
            // call must change nothing: events already applied at that tick don't run again and a
            // second cancel is a no-op.
            WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
            WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
            jngTrace(h, f, trace, "cut");
            // before holds the state as it was before cancelling, so the comparison after cancel
            // isn't reading values cancel itself may have rewritten.
            CompoundTag before = WeaponMagazineState.read(f.weapon).m_6426_();
            WeaponMechanics.cancel(f.player, f.weapon);
            WeaponMechanics.cancel(f.player, f.weapon);
            // Cancel must keep BoltPhase and SpentCase, because they describe where the bolt is
            // left rather than the action that was running.
            require(before.m_128451_("BoltPhase") == WeaponMagazineState.read(f.weapon).m_128451_("BoltPhase")
                            && before.m_128471_("SpentCase") == WeaponMagazineState.read(f.weapon).m_128471_("SpentCase"),
                    "JNG90 cancellation reset physical bolt");
            jngTrace(h, f, trace, "cancel");
            require(total(h, f, false) == rounds - 1 && total(h, f, true) == boxes,
                    "JNG90 cycle changed ammunition ownership");

            // The id is captured before the save and reload so the packet built below can be
            // checked against it; the fixture is rebuilt around the restored object that now sits
            // in slot 0.
            java.util.UUID id = WeaponMagazineState.id(f.weapon);
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            f.player.m_150109_().m_6836_(0, restored);
            f = new Fixture(f.player, restored);
            // The state goes through a real encode and decode; the buffer is released right after
            // decoding because Netty buffers are reference counted.
            var buffer = new FriendlyByteBuf(Unpooled.buffer());
            WeaponHandlingStatePacket.encode(
                    new WeaponHandlingStatePacket(id, WeaponMagazineState.read(restored).m_6426_()), buffer);
            var packet = WeaponHandlingStatePacket.decode(buffer);
            buffer.release();
            require(packet.weaponId().equals(id)
                            && packet.state().m_128451_("BoltPhase") == before.m_128451_("BoltPhase")
                            && packet.state().m_128471_("SpentCase") == before.m_128471_("SpentCase"),
                    "JNG90 save/packet lost bolt state");
            jngTrace(h, f, trace, "restored");

            // Only a cut after the cycle finished leaves BoltPhase 0 and no spent case. Any other
            // cut leaves work undone, so the weapon must refuse to fire and a new startReload at
            // 300 is run for the clip's full duration.
            if (before.m_128451_("BoltPhase") != 0 || before.m_128471_("SpentCase")) {
                require(WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.BLOCKED,
                        "JNG90 fired unlocked");
                begin(f, 300L);
                WeaponMechanics.advance(f.player, f.weapon, 300 + clip.durationTicks());
            }
            // Whichever path ran, the end state must match one completed cycle: a round chambered,
            // the box at 8, the bolt locked at phase 0, no spent case, ownership at rounds - 1 and
            // the box count unchanged.
            require(WeaponMagazineState.chambered(f.weapon)
                            && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 8
                            && WeaponMagazineState.read(f.weapon).m_128451_("BoltPhase") == 0
                            && !WeaponMagazineState.read(f.weapon).m_128471_("SpentCase"),
                    "JNG90 resumed cycle extracted/fed twice or failed to lock");
            require(total(h, f, false) == rounds - 1 && total(h, f, true) == boxes,
                    "JNG90 resumed cycle changed ownership");
            // Serial 1 and not live: resuming after a cut must never eject a second case.
            require(WeaponMagazineState.read(f.weapon).m_128454_("BoltEjectionSerial") == 1L
                            && !WeaponMagazineState.read(f.weapon).m_128471_("BoltEjectionLive"),
                    "JNG90 resume duplicated spent case");
            jngTrace(h, f, trace, "complete");
            scenarios.add(Map.of("cutTick", cut, "trace", trace));
            cleanup(h);
        }

        // 0 loaded with a chambered round. The last round fires, the cycle then has nothing to
        // feed, and the next shot must report EMPTY rather than creating a round.
        Fixture empty = fixture(h, "weapon_jng90", "ammo_jng", 0, true);
        require(WeaponMechanics.fireRound(empty.player, empty.weapon, 1f) == WeaponMechanics.Shot.FIRED,
                "JNG90 last round refused");
        begin(empty, 500L);
        WeaponMechanics.advance(empty.player, empty.weapon, 500 + clip.durationTicks());
        require(!WeaponMagazineState.chambered(empty.weapon)
                        && WeaponMechanics.fireRound(empty.player, empty.weapon, 1f) == WeaponMechanics.Shot.EMPTY,
                "JNG90 created a round from empty magazine");
        int emptyRounds = total(h, empty, false);
        // With the box and chamber both empty, startReload must choose reload_empty. Running its
        // whole clip must chamber one round from the full spare and leave 9 in the box, while
        // ownership stays at emptyRounds because swapping boxes fires nothing.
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
        // BoltPhase 1 is forced while a live round sits chambered, so the cycle must extract a
        // live round instead of a case. That round has to stay owned, with total unchanged, and
        // the box must feed the next one, 9 to 8.
        WeaponMagazineState.edit(live.weapon).m_128405_("BoltPhase", 1);
        int liveRounds = total(h, live, false);
        // startReload at 800 and an advance to 800 plus the clip's duration run the forced cycle
        // to completion.
        begin(live, 800L);
        WeaponMechanics.advance(live.player, live.weapon, 800 + clip.durationTicks());
        require(total(h, live, false) == liveRounds
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(live.weapon)) == 8,
                "JNG90 live extraction destroyed or duplicated ammunition");
        // Sums the stack sizes of dropped bullet_338_lapua items near the structure; unlike total,
        // this ignores the thrower, so the ejected round must be the only one lying there.
        int liveDrops = h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0).stream()
                .filter(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_338_lapua").get()))
                .mapToInt(e -> e.m_32055_().m_41613_())
                .sum();
        // One dropped round, serial 1 and the live flag set: the extraction produced a live round,
        // not a spent case.
        require(liveDrops == 1
                        && WeaponMagazineState.read(live.weapon).m_128454_("BoltEjectionSerial") == 1L
                        && WeaponMagazineState.read(live.weapon).m_128471_("BoltEjectionLive"),
                "JNG90 extracted wrong live round/case type");
        cleanup(h);
        // Writes the per-cut traces and summary to jng90-server-trace.json; the true flags are
        // only reached once every require above has passed.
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

    /**
     * Covers the weapon_pkp belt feed. It requires that an ammo_svd magazine is refused, that a
     * shot feeds the next round, and that reloads cut at each clip boundary conserve rounds and
     * boxes across cancel, save and packet, then resume to a ready feed. A misfire ejecting one
     * live round, a full-inventory cancel dropping two boxes and a weapon swap during an owned
     * reload are checked as well, and the results go to pkp-server-trace.json.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void pkpBeltOwnershipCancellationAndRecovery(GameTestHelper h) {
        var definition = WeaponHandlingDefinition.forItem("weapon_pkp");
        require(definition.beltFeed
                        && definition.bulletId.equals("bullet_7_62x54")
                        && definition.magazineIds.equals(java.util.List.of("ammo_pkp")),
                "PKP canonical belt definition absent");

        // The spare is an ammo_svd; the PKP definition lists only ammo_pkp, and the test requires
        // the reload to be refused even though the failure message says the calibre matches.
        Fixture rejected = fixture(h, "weapon_pkp", "ammo_svd", 17, true);
        require(!WeaponMechanics.startReload(rejected.player, rejected.weapon, 100L),
                "PKP accepted SVD magazine despite matching calibre");

        // 99 loaded plus a chambered round; one shot must leave 98 on the belt and a round
        // chambered again, with ownership down by exactly one.
        Fixture firing = fixture(h, "weapon_pkp", "ammo_pkp", 99, true);
        int initial = total(h, firing, false);
        require(WeaponMechanics.fireRound(firing.player, firing.weapon, 1f) == WeaponMechanics.Shot.FIRED,
                "PKP shot refused");
        require(total(h, firing, false) == initial - 1
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(firing.weapon)) == 98
                        && WeaponMagazineState.chambered(firing.weapon),
                "PKP shot consumed incorrect ammunition");
        cleanup(h);

        // blocked counts scenarios whose cut left the feed not ready and firing refused; resumes
        // counts those resumed as close_feed. Both must end above zero, proving the cut set really
        // reached an open feed.
        ArrayList<Object> scenarios = new ArrayList<>();
        int blocked = 0;
        int resumes = 0;
        // Both reload kinds use the same cut selection as the bolt test: tick 0, the clip's
        // duration and each event tick with one tick either side, clamped at 0.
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
                // A tactical scenario starts with 17 loaded and a chambered round; an empty
                // scenario starts with 0 loaded and nothing chambered.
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
                // FeedState is read before cancelling; cancel must keep it unchanged as well as
                // every round and box, counting any box that cancel dropped into the world.
                int feed = WeaponMagazineState.read(f.weapon).m_128451_("FeedState");
                WeaponMechanics.cancel(f.player, f.weapon);
                WeaponMechanics.cancel(f.player, f.weapon);
                pkpTrace(h, f, trace, "cancel");
                require(total(h, f, false) == rounds && total(h, f, true) == boxes,
                        "PKP event-boundary cancellation changed ownership " + action + "/" + cut);
                require(WeaponMagazineState.read(f.weapon).m_128451_("FeedState") == feed,
                        "PKP cancellation erased feed flags");

                // BeltFeedState.ready decides whether the saved FeedState allows firing; when it
                // doesn't, a shot must be BLOCKED and consume nothing.
                if (!BeltFeedState.ready(feed)) {
                    require(WeaponMechanics.fireRound(f.player, f.weapon, 1f) == WeaponMechanics.Shot.BLOCKED
                                    && total(h, f, false) == rounds,
                            "Open/unseated PKP fired");
                    blocked++;
                }

                // The save and reload must keep the weapon's id and FeedState, and the rebuilt
                // fixture points at the restored stack now in slot 0.
                java.util.UUID id = WeaponMagazineState.id(f.weapon);
                ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
                f.player.m_150109_().m_6836_(0, restored);
                f = new Fixture(f.player, restored);
                require(id.equals(WeaponMagazineState.id(restored))
                                && WeaponMagazineState.read(restored).m_128451_("FeedState") == feed,
                        "PKP serialized weapon lost mechanism/identity");
                // The packet round trip must carry the same id and FeedState; the buffer is
                // released once decoded.
                var packetBuffer = new FriendlyByteBuf(Unpooled.buffer());
                WeaponHandlingStatePacket.encode(
                        new WeaponHandlingStatePacket(id, WeaponMagazineState.read(restored).m_6426_()), packetBuffer);
                var packet = WeaponHandlingStatePacket.decode(packetBuffer);
                packetBuffer.release();
                require(packet.weaponId().equals(id) && packet.state().m_128451_("FeedState") == feed,
                        "PKP network packet lost feed flags");
                pkpTrace(h, f, trace, "restored");

                // startReload may refuse; the test accepts that only when the feed was already
                // ready and a round chambered, meaning the cut came after the reload finished.
                boolean resumed = WeaponMechanics.startReload(f.player, f.weapon, 300L);
                if (!resumed) {
                    require(BeltFeedState.ready(feed) && WeaponMagazineState.chambered(f.weapon),
                            "PKP could not resume an unfinished reload " + action + "/" + cut);
                }
                // The action chosen on resume depends on the cut; a resume that only has to close
                // the feed must not reserve another box.
                String resume = WeaponMagazineState.read(f.weapon).m_128461_("Action");
                if (resume.equals("close_feed")) {
                    require(WeaponMagazineState.stack(WeaponMagazineState.read(f.weapon), "Reserved").m_41619_(),
                            "Closing PKP feed reserved another box");
                    resumes++;
                }
                pkpTrace(h, f, trace, "resume");
                // Only an action that started is advanced, for the duration of whichever clip
                // startReload chose.
                if (resumed) {
                    WeaponMechanics.advance(f.player, f.weapon, 300 + definition.clip(resume).durationTicks());
                }
                pkpTrace(h, f, trace, "complete");
                // Every scenario must end with a ready feed, a chambered round and both counts
                // equal to their values before the reload began.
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

        // 0F must produce a misfire that keeps the round. A clear is started at 500 and advanced
        // to 519 twice; by then exactly one live bullet_7_62x54 must lie in the world while total
        // stays the same, so the ejected round still counts as the player's.
        Fixture jam = fixture(h, "weapon_pkp", "ammo_pkp", 17, true);
        int jamRounds = total(h, jam, false);
        require(WeaponMechanics.fireRound(jam.player, jam.weapon, 0f) == WeaponMechanics.Shot.JAMMED
                        && total(h, jam, false) == jamRounds,
                "PKP misfire consumed live round");
        begin(jam, 500L);
        WeaponMechanics.advance(jam.player, jam.weapon, 519L);
        WeaponMechanics.advance(jam.player, jam.weapon, 519L);
        var drops = h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0);
        require(drops.stream().filter(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_7_62x54").get()))
                        .mapToInt(e -> e.m_32055_().m_41613_()).sum() == 1,
                "PKP jam ejected duplicate/wrong round");
        require(total(h, jam, false) == jamRounds
                        && !WeaponMagazineState.chambered(jam.weapon),
                "PKP ejection changed ownership");
        // At 538, 38 ticks after the clear began, the jam flag must be gone and a fresh round
        // chambered, with ownership still unchanged.
        WeaponMechanics.advance(jam.player, jam.weapon, 538L);
        require(!WeaponMagazineState.jammed(jam.weapon) && WeaponMagazineState.chambered(jam.weapon)
                        && total(h, jam, false) == jamRounds,
                "PKP jam recovery failed");
        cleanup(h);

        // After 35 ticks of a tactical reload, every slot from 1 to the end of the inventory, slot
        // 40 included, is filled with 64 of a filler item. Cancel then has no room, so both boxes
        // must end up in the world, still counted as the player's through the thrower filter, and
        // droppedBoxes must find exactly two.
        Fixture full = fixture(h, "weapon_pkp", "ammo_pkp", 17, true);
        int fullRounds = total(h, full, false);
        begin(full, 700L);
        WeaponMechanics.advance(full.player, full.weapon, 735L);
        for (int slot = 1; slot < full.player.m_150109_().m_6643_(); slot++) {
            full.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42415_, 64));
        }
        WeaponMechanics.cancel(full.player, full.weapon);
        WeaponMechanics.cancel(full.player, full.weapon);
        require(total(h, full, false) == fullRounds && total(h, full, true) == 2,
                "PKP full inventory cancellation lost boxes");
        int droppedBoxes = h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0).stream()
                .filter(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("ammo_pkp").get()))
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
        require(droppedBoxes == 2, "PKP full inventory did not return two boxes exactly once");
        cleanup(h);

        // A real RELOAD input makes the manager own the action. 19 ticks in, the weapon is moved
        // to slot 1 and a fresh weapon_pkp takes slot 0, then an AIM input lets the manager see
        // the swap. The moved weapon must stop being busy, keep FeedState 1 and the player must
        // own 118 rounds: 17 loaded, 1 chambered and 100 in the full spare.
        Fixture owner = fixture(h, "weapon_pkp", "ammo_pkp", 17, true);
        WeaponActionManager.handleInput(owner.player, WeaponInputPacket.RELOAD, true);
        require(WeaponMagazineState.busy(owner.weapon) && WeaponActionManager.ownsAction(owner.player, owner.weapon),
                "PKP real reload input did not own action");
        long start = WeaponMagazineState.read(owner.weapon).m_128454_("StartTick");
        WeaponMechanics.advance(owner.player, owner.weapon, start + 19L);
        owner.player.m_150109_().m_6836_(1, owner.weapon);
        owner.player.m_150109_().m_6836_(0, new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_pkp").get()));
        WeaponActionManager.handleInput(owner.player, WeaponInputPacket.AIM, true);
        require(!WeaponMagazineState.busy(owner.weapon)
                        && WeaponMagazineState.read(owner.weapon).m_128451_("FeedState") == 1
                        && total(h, owner, false) == 118,
                "PKP owner switch erased state or lost reservation");
        WeaponActionManager.clear(owner.player);
        cleanup(h);
        // Checked after every scenario ran, so a cut set that never opened the feed fails the test
        // even though each individual scenario passed.
        require(blocked > 0 && resumes > 0, "PKP cancellation fixtures missed open feed");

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

    /**
     * For each cut tick a weapon_bm16 reload with two slugs is stopped and the weapon saved and
     * reloaded; the hammer mask must survive. Cuts below 60 must leave the gun unable to fire, and
     * if the mask isn't 3 a resumed reload must be cock_hammers rather than extracting the loaded
     * shells. Each shot then drops one hammer: 3 becomes 2 after the first shot (bit 1 cleared)
     * and 0 after the second.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void bm16HammerCancellationAndResume(GameTestHelper h) {
        for (int cut : new int[] {49, 55, 60, 64, 67, 74}) {
            Fixture f = breakFixture(h);
            // Two loose slugs in slot 1 are the only ammunition, so total must stay 2 through
            // cocking and saving, since nothing is fired until both hammers are up.
            f.player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_slug").get(), 2));
            require(WeaponMechanics.startReload(f.player, f.weapon, 100), "Hammer reload refused");
            WeaponMechanics.advance(f.player, f.weapon, 100 + cut);
            int mask = BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(f.weapon));
            // The mask is read before cancel and compared after the reload from NBT, so one check
            // covers both cancel and save.
            WeaponMechanics.cancel(f.player, f.weapon);
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            f.player.m_150109_().m_6836_(0, restored);
            f = new Fixture(f.player, restored);
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == mask, "Hammer state lost on save/cancel");
            require(total(h, f, false) == 2, "Cocking changed round ownership");
            // Only cuts below 60 are required to block firing; later cuts are left to the mask
            // checks below.
            if (cut < 60) require(WeaponMechanics.fireRound(f.player, restored, 1F) == WeaponMechanics.Shot.BLOCKED, "Uncocked barrel fired");
            // A mask of 3 means both hammers are already cocked and there is nothing to resume;
            // otherwise a new reload at 300 is advanced to 400 and must finish cocking.
            if (mask != 3) {
                require(WeaponMechanics.startReload(f.player, restored, 300), "Interrupted cocking did not resume");
                require(WeaponMagazineState.read(restored).m_128461_("Action").equals("cock_hammers"), "Cocking resumed by extracting live shells");
                WeaponMechanics.advance(f.player, restored, 400);
            }
            // Whatever the cut, both hammers must be up before the two shots.
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == 3, "Both hammers did not cock");
            require(WeaponMechanics.fireRound(f.player, restored, 1F) == WeaponMechanics.Shot.FIRED, "Cocked first barrel blocked");
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == 2, "First shot dropped wrong hammer");
            require(WeaponMechanics.fireRound(f.player, restored, 1F) == WeaponMechanics.Shot.FIRED, "Cocked second barrel blocked");
            require(BreakActionWeaponMechanics.hammerMask(WeaponMagazineState.read(restored)) == 0, "Second hammer did not drop");
            cleanup(h);
        }
        h.m_177412_();
    }

    /**
     * Follows weapon_bm16 shells through the real RELOAD input, loading, firing, a cancelled
     * second reload, a reload from NBT, a misfire and its clearing, and a full-inventory cancel,
     * recording each step in bm16-server-trace.json. Ownership starts at 5, the 2-round pack plus
     * 3 loose slugs, and must be 3 after the two shots.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void bm16PhysicalChambersAndOwnership(GameTestHelper h) {
        Fixture rejected = breakFixture(h);
        // bullet_9x19 isn't accepted; the refused reload must leave all three rounds in slot 1.
        rejected.player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_9x19").get(), 3));
        require(!WeaponMechanics.startReload(rejected.player, rejected.weapon, 100), "BM16 accepted wrong calibre");
        require(rejected.player.m_150109_().m_8020_(1).m_41613_() == 3, "BM16 wrong calibre consumed inventory");
        Fixture f = breakFixture(h);
        // The 2-round ammo_bm16 pack goes in slot 40 with serial source-pack; after reservation it
        // must still be there, empty and carrying the same serial, so the reload drew rounds out
        // of it instead of taking or copying the pack.
        ItemStack pack = magazine("ammo_bm16", 2, "source-pack");
        f.player.m_150109_().m_6836_(40, pack);
        f.player.m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_slug").get(), 3));
        List<Object> trace = new ArrayList<>();
        List<Object> fullTrace = new ArrayList<>();
        breakTrace(h, f, trace, "initial");
        // The real input path is used so the manager owns the action and stamps StartTick, which
        // is read back below.
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.RELOAD, true);
        breakTrace(h, f, trace, "reserve");
        require(WeaponMagazineState.busy(f.weapon) && WeaponActionManager.ownsAction(f.player, f.weapon), "BM16 real reload input did not own action");
        // The reload must publish visual metadata, BreakVisualReserved 2 and BreakVisualChambers
        // {0, 0}; both entries must be gone again after a cancel, as checked further down.
        require(WeaponMagazineState.read(f.weapon).m_128451_("BreakVisualReserved") == 2
                && Arrays.equals(WeaponMagazineState.read(f.weapon).m_128465_("BreakVisualChambers"), new int[] {0, 0}), "BM16 did not sync visual source metadata");
        long start = WeaponMagazineState.read(f.weapon).m_128454_("StartTick");
        require(WeaponMagazineState.rounds(pack) == 0 && pack.m_41783_().m_128461_("TestSerial").equals("source-pack"), "BM16 pack was removed or duplicated");
        require(total(h, f, false) == 5, "BM16 reservation lost live ammunition");
        // start + 31 must have put one shell into the first barrel with the action still open;
        // total stays 5 because the shell only moved from reservation into a chamber.
        WeaponMechanics.advance(f.player, f.weapon, start + 31);
        require(BreakActionWeaponMechanics.read(f.weapon).open() && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 1, "BM16 first shell did not enter first barrel");
        require(total(h, f, false) == 5, "BM16 first insertion lost round");
        breakTrace(h, f, trace, "load0");
        // start + 75, applied twice, must leave the action closed with two live rounds, and no
        // detachable magazine may appear in the weapon's state.
        WeaponMechanics.advance(f.player, f.weapon, start + 75);
        WeaponMechanics.advance(f.player, f.weapon, start + 75);
        require(!BreakActionWeaponMechanics.read(f.weapon).open() && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 2, "BM16 did not close with two rounds");
        require(WeaponMagazineState.installed(f.weapon).m_41619_(), "BM16 created a detachable magazine");
        breakTrace(h, f, trace, "complete");
        // Two shots fire and a third reports EMPTY. The chambers then read {2, 2}, which the
        // failure message ties to keeping fired cases in the barrels, and total is 5 - 2 = 3, the
        // loose slugs.
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.FIRED, "BM16 first barrel did not fire");
        breakTrace(h, f, trace, "shot1");
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.FIRED, "BM16 second barrel did not fire");
        breakTrace(h, f, trace, "shot2");
        require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.EMPTY, "BM16 fired a third round");
        breakTrace(h, f, trace, "shot3");
        require(Arrays.equals(BreakActionWeaponMechanics.read(f.weapon).chambers(), new int[] {2, 2}), "BM16 discarded cases during firing");
        require(total(h, f, false) == 3, "BM16 firing consumed wrong round count");
        // A second reload, from loose slugs only, starts at 200 and is advanced to 231, the same
        // 31 ticks that loaded the first barrel above; cancelling twice must leave one live shell,
        // the action open and firing BLOCKED.
        require(WeaponMechanics.startReload(f.player, f.weapon, 200), "BM16 loose shell reload rejected");
        breakTrace(h, f, trace, "reserve2");
        WeaponMechanics.advance(f.player, f.weapon, 231);
        breakTrace(h, f, trace, "load0-2");
        WeaponMechanics.cancel(f.player, f.weapon);
        WeaponMechanics.cancel(f.player, f.weapon);
        breakTrace(h, f, trace, "cancel");
        // Cancel must remove both visual metadata entries instead of leaving them behind.
        require(!WeaponMagazineState.read(f.weapon).m_128441_("BreakVisualReserved") && !WeaponMagazineState.read(f.weapon).m_128441_("BreakVisualChambers"), "BM16 cancellation retained stale cosmetic source");
        require(total(h, f, false) == 3 && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 1, "BM16 cancellation lost or duplicated shell");
        require(BreakActionWeaponMechanics.read(f.weapon).open() && WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.BLOCKED, "BM16 fired while left open by cancellation");
        // Reloading from NBT must keep the open action and the single live shell, and the fixture
        // is rebuilt around the restored stack.
        ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
        f.player.m_150109_().m_6836_(0, restored);
        f = new Fixture(f.player, restored);
        require(BreakActionWeaponMechanics.read(f.weapon).open() && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 1, "BM16 NBT reload lost physical state");
        breakTrace(h, f, trace, "restored");
        // Resuming at 300 and advancing to 375 must fill only the empty barrel: two live rounds
        // and total still 3, so the shell already inserted is neither loaded nor counted twice.
        require(WeaponMechanics.startReload(f.player, f.weapon, 300), "BM16 interrupted reload did not resume");
        breakTrace(h, f, trace, "reserve3");
        WeaponMechanics.advance(f.player, f.weapon, 375);
        breakTrace(h, f, trace, "complete3");
        require(total(h, f, false) == 3 && BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 2, "BM16 resume duplicated unspent barrel");
        // Oil at 0 together with 0F makes the misfire; the round must stay owned and further
        // firing must be BLOCKED until a clear runs.
        GearCondition.set(f.weapon, "oil", 0);
        require(WeaponMechanics.fireRound(f.player, f.weapon, 0F) == WeaponMechanics.Shot.JAMMED, "BM16 misfire fixture failed");
        breakTrace(h, f, trace, "jam");
        require(total(h, f, false) == 3 && WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.BLOCKED, "BM16 misfire consumed round or bypassed blockage");
        // The clear starting at 400 is checked at 419 for an ejected live slug lying in the world
        // and still counted, and at 475 for two live rounds and the jam gone.
        require(WeaponMechanics.startReload(f.player, f.weapon, 400), "BM16 misfire clear rejected");
        breakTrace(h, f, trace, "reserve4");
        WeaponMechanics.advance(f.player, f.weapon, 419);
        breakTrace(h, f, trace, "extract");
        require(total(h, f, false) == 3, "BM16 clearing lost ejected live slug");
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream().anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_slug").get())), "BM16 ejected wrong live calibre");
        WeaponMechanics.advance(f.player, f.weapon, 475);
        require(BreakActionWeaponMechanics.read(f.weapon).liveRounds() == 2 && !BreakActionWeaponMechanics.read(f.weapon).jammed(), "BM16 misfire failed to recover");
        breakTrace(h, f, trace, "complete4");
        // The whole state tag is compared with equals after the packet round trip, so every
        // chamber and hammer value must come back unchanged.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        WeaponHandlingStatePacket packet = new WeaponHandlingStatePacket(WeaponMagazineState.id(f.weapon), WeaponMagazineState.read(f.weapon).m_6426_());
        WeaponHandlingStatePacket.encode(packet, buffer);
        WeaponHandlingStatePacket decoded = WeaponHandlingStatePacket.decode(buffer);
        buffer.release();
        require(decoded.state().equals(packet.state()), "BM16 network snapshot changed chambers");
        cleanup(h);
        // Full-inventory case: a 2-round pack is reserved, then slots 1 to 39 are filled while the
        // pack stays in slot 40. Cancel must keep both reserved rounds owned, even if they have to
        // drop, and leave ShellReserved empty.
        Fixture full = breakFixture(h);
        full.player.m_150109_().m_6836_(40, magazine("ammo_bm16", 2, "full-pack"));
        breakTrace(h, full, fullTrace, "initial");
        require(WeaponMechanics.startReload(full.player, full.weapon, 500), "BM16 full-inventory reservation refused");
        breakTrace(h, full, fullTrace, "reserve");
        for (int slot = 1; slot < 40; slot++) full.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        WeaponMechanics.cancel(full.player, full.weapon);
        WeaponMechanics.cancel(full.player, full.weapon);
        require(total(h, full, false) == 2 && WeaponMagazineState.stack(WeaponMagazineState.read(full.weapon), "ShellReserved").m_41619_(), "BM16 full-inventory cancellation lost reserved rounds");
        breakTrace(h, full, fullTrace, "cancel");
        writeBreakTrace(trace, fullTrace);
        cleanup(h);
        h.m_177412_();
    }

    /**
     * Runs the shared AK handling on weapon_ak74n with both listed magazine types. A tactical
     * reload from 29 + 1 with a full spare must own 60 rounds and 2 magazines after 54 ticks, a
     * shot must leave 59, and a save must keep the id and the weapon's own round count. An empty
     * reload must chamber from the full spare after 72 ticks, leaving 29 loaded and 30 owned. Jam
     * clearing and reload cancellation follow.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void ak74nSharedMechanics(GameTestHelper h) {
        require(WeaponAnimationCatalog.forItem("weapon_ak74n").family().equals("ak545"), "AK74N missing family");
        // Both magazine ids must work, and after the tactical reload the installed magazine must
        // be of the id just offered, not of the default type.
        for (String id : new String[] {"ammo_ak74", "ammo_ak74m"}) {
            Fixture f = fixture(h, "weapon_ak74n", id, 29, true);
            require(WeaponMagazineState.enabled(f.weapon), "AK74N mechanics disabled");
            begin(f, 100);
            WeaponMechanics.advance(f.player, f.weapon, 154);
            require(total(h, f, false) == 60 && total(h, f, true) == 2, "AK74N tactical reload lost ammunition or magazine");
            require(WeaponMagazineState.installed(f.weapon).m_150930_(LDItems.ITEMS_BY_NAME.get(id).get()), "AK74N wrong installed magazine");
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1F) == WeaponMechanics.Shot.FIRED, "AK74N refused live shot");
            require(total(h, f, false) == 59, "AK74N shot did not consume exactly one round");
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            // ownedRounds is compared directly on the original and the restored stack, checking
            // only what the weapon itself holds.
            require(WeaponMagazineState.id(f.weapon).equals(WeaponMagazineState.id(restored)) && ownedRounds(restored) == ownedRounds(f.weapon), "AK74N serialization changed ownership");
            cleanup(h);
            Fixture empty = fixture(h, "weapon_ak74n", id, 0, false);
            begin(empty, 200);
            WeaponMechanics.advance(empty.player, empty.weapon, 272);
            require(total(h, empty, false) == 30 && WeaponMagazineState.chambered(empty.weapon), "AK74N empty reload failed");
            require(WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon)) == 29, "AK74N chambering did not feed round");
            cleanup(h);
        }
        // After a 0F misfire, a clear cancelled 19 ticks in must leave the weapon still jammed
        // with all 60 rounds owned, and a retry run for 38 ticks must clear it and chamber.
        Fixture jam = fixture(h, "weapon_ak74n", "ammo_ak74", 29, true);
        require(WeaponMechanics.fireRound(jam.player, jam.weapon, 0F) == WeaponMechanics.Shot.JAMMED, "AK74N misfire failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player, jam.weapon, 319);
        // Only one cancel here; the next begin at 400 must accept the still-jammed weapon and
        // start the clear again.
        WeaponMechanics.cancel(jam.player, jam.weapon);
        require(WeaponMagazineState.jammed(jam.weapon) && total(h, jam, false) == 60, "AK74N clearing cancellation lost round");
        begin(jam, 400);
        WeaponMechanics.advance(jam.player, jam.weapon, 438);
        require(!WeaponMagazineState.jammed(jam.weapon) && WeaponMagazineState.chambered(jam.weapon) && total(h, jam, false) == 60, "AK74N clearing retry failed");
        cleanup(h);
        // A tactical reload cancelled 15 ticks in must leave the weapon idle with 60 rounds and 2
        // magazines owned.
        Fixture interrupted = fixture(h, "weapon_ak74n", "ammo_ak74m", 29, true);
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player, interrupted.weapon, 515);
        WeaponMechanics.cancel(interrupted.player, interrupted.weapon);
        require(!WeaponMagazineState.busy(interrupted.weapon) && total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2, "AK74N reload cancellation lost ownership");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void akmCalibreAndSharedMechanics(GameTestHelper h) {
        // The shared flow on weapon_akm. An ammo_ak74 spare must be refused without starting an
        // action; with ammo_akm the tactical reload, shot, empty reload and cancel keep the usual
        // 60/59/30 counts. The jam clear must have dropped a bullet_7_62x39 round by tick 19 and
        // recovered by tick 38.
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
        // The three-argument fixture arms weapon_ak74m, which must refuse the ammo_akm spare.
        Fixture other = fixture(h, "ammo_akm", 29, true);
        require(!WeaponMechanics.startReload(other.player, other.weapon, 600), "5.45 weapon accepted AKM magazine");
        cleanup(h);
        h.m_177412_();
    }

    // Game tests that check calibre matching, reloading, firing, jams, cancelling
    // and attachments for several weapons.
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void m4a1CalibreAndSharedMechanics(GameTestHelper h) {
        // An ammo_ak74 spare must be refused and the weapon left idle, so a refusal starts
        // nothing.
        Fixture rejected = fixture(h, "weapon_m4a1", "ammo_ak74", 29, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "M4A1 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        // With ammo_stanag the counts match the AK: 29 loaded + 1 chambered + 30 spare = 60 rounds
        // and 2 magazines, then 59 after one shot.
        Fixture f = fixture(h, "weapon_m4a1", "ammo_stanag", 29, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "M4A1 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "M4A1 cannot fire");
        require(total(h, f, false) == 59, "M4A1 fire consumed wrong round count");

        // Empty reload: 0 loaded and nothing chambered, and 72 ticks later 29 in the magazine plus
        // one chambered make the 30 owned rounds.
        Fixture empty = fixture(h, "weapon_m4a1", "ammo_stanag", 0, false);
        begin(empty, 200L);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 29,
                "M4A1 empty reload did not feed 5.56");
        require(total(h, empty, false) == 30 && total(h, empty, true) == 2,
                "M4A1 empty reload lost ownership");
        cleanup(h);

        // The clear must have dropped a bullet_5_56x45 round by tick 19 and recovered by tick 38,
        // with all 60 rounds still owned.
        Fixture jam = fixture(h, "weapon_m4a1", "ammo_stanag", 29, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED,
                "M4A1 jam fixture failed");
        begin(jam, 300L);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319L);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).stream()
                        .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_5_56x45").get())),
                "M4A1 ejected wrong calibre");
        require(total(h, jam, false) == 60, "M4A1 ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338L);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()),
                "M4A1 jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_m4a1", "ammo_stanag", 29, true);
        begin(interrupted, 500L);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515L);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2,
                "M4A1 cancel lost ownership");
        // The default weapon_ak74m fixture is offered an ammo_stanag spare and must refuse it.
        Fixture other = fixture(h, "ammo_stanag", 29, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600L),
                "5.45 weapon accepted M4A1 magazine");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void compact9a91CalibreAndSideHandle(GameTestHelper h) {
        // The same flow for weapon_9a91 with ammo_9a91pab9: 19 loaded + 1 chambered + 20 spare =
        // 40 rounds, 39 after a shot, and 19 loaded plus one chambered after the empty reload.
        Fixture rejected = fixture(h, "weapon_9a91", "ammo_ak74", 19, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "9A91 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_9a91", "ammo_9a91pab9", 19, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        require(total(h, f, false) == 40 && total(h, f, true) == 2,
                "9A91 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "9A91 cannot fire");
        require(total(h, f, false) == 39, "9A91 fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_9a91", "ammo_9a91pab9", 0, false);
        begin(empty, 200L);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 19,
                "9A91 empty reload did not feed 9x39");
        require(total(h, empty, false) == 20 && total(h, empty, true) == 2,
                "9A91 empty reload lost ownership");
        cleanup(h);

        // The clear must have dropped a bullet_9x39pab9 round by tick 19 and recovered by tick 38,
        // keeping all 40 rounds.
        Fixture jam = fixture(h, "weapon_9a91", "ammo_9a91pab9", 19, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED,
                "9A91 jam fixture failed");
        begin(jam, 300L);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319L);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).stream()
                        .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_9x39pab9").get())),
                "9A91 ejected wrong calibre");
        require(total(h, jam, false) == 40, "9A91 ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338L);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()),
                "9A91 jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_9a91", "ammo_9a91pab9", 19, true);
        begin(interrupted, 500L);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515L);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 40 && total(h, interrupted, true) == 2,
                "9A91 cancel lost ownership");
        // The default weapon_ak74m fixture must refuse the ammo_9a91pab9 spare.
        Fixture other = fixture(h, "ammo_9a91pab9", 19, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600L),
                "5.45 weapon accepted 9A91 magazine");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The same flow for weapon_an94, which must refuse an ammo_stanag spare and accept ammo_ak74;
     * counts are 60, 59 and 30 as for the other 30-round rifles.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void an94CalibreAndTiltedMagazine(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_an94", "ammo_stanag", 29, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "AN94 accepted 5.56 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_an94", "ammo_ak74", 29, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "AN94 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "AN94 cannot fire");
        require(total(h, f, false) == 59, "AN94 fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_an94", "ammo_ak74", 0, false);
        begin(empty, 200L);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 29,
                "AN94 empty reload did not feed 5.45");
        require(total(h, empty, false) == 30 && total(h, empty, true) == 2,
                "AN94 empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_an94", "ammo_ak74", 29, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED,
                "AN94 jam fixture failed");
        begin(jam, 300L);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319L);
        // The clear must drop a bullet_5_45x39 round by tick 19.
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).stream()
                        .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_5_45x39").get())),
                "AN94 ejected wrong calibre");
        require(total(h, jam, false) == 60, "AN94 ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338L);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()),
                "AN94 jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_an94", "ammo_ak74", 29, true);
        begin(interrupted, 500L);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515L);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2,
                "AN94 cancel lost ownership");

        // The rig section of the handling data must keep the third entry of boltTravelAxis at -1;
        // only its sign is checked.
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_an94").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(2).getAsInt() == -1,
                "AN94 charging axis lost source direction");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * Runs the body through GameTestEntityChunks.run at the position m_177449_ gives for (2, 2,
     * 2), the same position fixture uses.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void svdCalibreAndTenRoundMagazine(GameTestHelper h) {
        GameTestEntityChunks.run(h, h.m_177449_(new BlockPos(2, 2, 2)),
                () -> svdCalibreAndTenRoundMagazineReady(h));
    }

    private static void svdCalibreAndTenRoundMagazineReady(GameTestHelper h) {
        // The body starts with cleanup so item entities already near the structure can't skew the
        // first totals.
        cleanup(h);
        Fixture rejected = fixture(h, "weapon_svd", "ammo_ak74", 9, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "SVD accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        // 9 loaded + 1 chambered + 10 spare = 20 rounds and 2 magazines; the failure message
        // prints both counts so a mismatch shows which one broke.
        Fixture f = fixture(h, "weapon_svd", "ammo_svd", 9, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        require(total(h, f, false) == 20 && total(h, f, true) == 2,
                "SVD tactical reload lost ownership: rounds=" + total(h, f, false)
                        + " magazines=" + total(h, f, true));
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "SVD cannot fire");
        require(total(h, f, false) == 19, "SVD fire consumed wrong round count");
        cleanup(h);

        Fixture empty = fixture(h, "weapon_svd", "ammo_svd", 0, false);
        begin(empty, 200L);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 9,
                "SVD empty reload did not feed 7.62x54");
        require(total(h, empty, false) == 10 && total(h, empty, true) == 2,
                "SVD empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_svd", "ammo_svd", 9, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED,
                "SVD jam fixture failed");
        begin(jam, 300L);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319L);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).stream()
                        .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_7_62x54").get())),
                "SVD ejected wrong calibre");
        require(total(h, jam, false) == 20, "SVD ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338L);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()),
                "SVD jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_svd", "ammo_svd", 9, true);
        begin(interrupted, 500L);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515L);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 20 && total(h, interrupted, true) == 2,
                "SVD cancel lost ownership");
        // The third entry of this rifle's boltTravelAxis must be -1.
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_svd").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(2).getAsInt() == -1,
                "SVD charging axis lost source direction");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The same flow for weapon_glock17 with ammo_glock (16 + 1 + 17 = 34 rounds, 33 after a shot,
     * 17 after the empty reload), then its rig data and two modules installed and removed through
     * the attachment packet.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void glock17CalibreSlideAndModules(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_glock17", "ammo_ak74", 16, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "Glock17 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_glock17", "ammo_glock", 16, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        require(total(h, f, false) == 34 && total(h, f, true) == 2, "Glock17 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "Glock17 cannot fire");
        require(total(h, f, false) == 33, "Glock17 fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_glock17", "ammo_glock", 0, false);
        begin(empty, 200L);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 16,
                "Glock17 empty reload did not feed 9x19");
        require(total(h, empty, false) == 17 && total(h, empty, true) == 2,
                "Glock17 empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_glock17", "ammo_glock", 16, true);
        // This jam fixture also sets oil to 0 before the 0F shot.
        GearCondition.set(jam.weapon(), "oil", 0);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED,
                "Glock17 jam fixture failed");
        begin(jam, 300L);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319L);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).stream()
                        .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_9x19").get())),
                "Glock17 ejected wrong calibre");
        require(total(h, jam, false) == 34, "Glock17 ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338L);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()),
                "Glock17 jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_glock17", "ammo_glock", 16, true);
        begin(interrupted, 500L);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515L);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 34 && total(h, interrupted, true) == 2,
                "Glock17 cancel lost ownership");

        // The rig must keep boltTravelAxis entry 0 at 1 and list bolt first among boltParts.
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_glock17").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(0).getAsInt() == 1,
                "Glock17 charging axis lost source direction");
        require(geometry.getAsJsonArray("boltParts").get(0).getAsString().equals("bolt"),
                "Glock17 slide group missing");
        cleanup(h);

        // Each module goes into slot 2 and through the packet path, LASER on Fore_End and SILENCER
        // on Barrel; install must take it from inventory and removal must return exactly one. The
        // module changes must leave all 34 rounds owned.
        Fixture mounted = fixture(h, "weapon_glock17", "ammo_glock", 16, true);
        for (String code : List.of("LASER", "SILENCER")) {
            mounted.player().m_150109_().m_6836_(2, attachment(code));
            changeAttachment(mounted, code.equals("LASER") ? "Fore_End" : "Barrel", code, true);
            require(inventoryAttachments(mounted, code) == 0, "Glock17 install did not consume attachment");
            changeAttachment(mounted, code.equals("LASER") ? "Fore_End" : "Barrel", code, false);
            require(inventoryAttachments(mounted, code) == 1, "Glock17 removal lost attachment");
        }
        require(total(h, mounted, false) == 34, "Glock17 modules changed ammunition");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The same flow for weapon_desert_eagle with ammo_desert_eagle (6 + 1 + 7 = 14 rounds, 13
     * after a shot, 7 after the empty reload), plus checks on its rig and bolt keyframes.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void desertEagleCalibreAndNativeSlide(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_desert_eagle", "ammo_ak74", 6, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "Desert Eagle accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 6, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        require(total(h, f, false) == 14 && total(h, f, true) == 2, "Desert Eagle tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "Desert Eagle cannot fire");
        require(total(h, f, false) == 13, "Desert Eagle fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 6, "Desert Eagle empty reload did not feed 50 AE");
        require(total(h, empty, false) == 7 && total(h, empty, true) == 2, "Desert Eagle empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 6, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED, "Desert Eagle jam fixture failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_50").get())), "Desert Eagle ejected wrong calibre");
        require(total(h, jam, false) == 14, "Desert Eagle ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()), "Desert Eagle jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 6, true);
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 14 && total(h, interrupted, true) == 2, "Desert Eagle cancel lost ownership");
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_desert_eagle").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(2).getAsInt() == 1, "Desert Eagle charging axis lost source direction");
        require(geometry.getAsJsonArray("boltParts").get(0).getAsString().equals("bolt"), "Desert Eagle slide group missing");
        // Takes the largest bolt keyframe value over every clip for this weapon and for weapon_pm.
        // They must be 12 and 8 respectively, so a travel value set for one weapon can't leak into
        // the pistol animation data the other one also uses.
        double desertTravel = 0D;
        double pmTravel = 0D;
        for (Map.Entry<String, JsonElement> clip : WeaponAnimationCatalog.handlingData("weapon_desert_eagle").getAsJsonObject("clips").entrySet()) {
            for (JsonElement frame : clip.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                desertTravel = Math.max(desertTravel, frame.getAsJsonObject().get("bolt").getAsDouble());
            }
        }
        for (Map.Entry<String, JsonElement> clip : WeaponAnimationCatalog.handlingData("weapon_pm").getAsJsonObject("clips").entrySet()) {
            for (JsonElement frame : clip.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                pmTravel = Math.max(pmTravel, frame.getAsJsonObject().get("bolt").getAsDouble());
            }
        }
        require(desertTravel == 12D && pmTravel == 8D, "Weapon travel override mutated the shared pistol animation");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The same flow for weapon_pm with ammo_pm (7 + 1 + 8 = 16 rounds, 15 after a shot, 8 after
     * the empty reload), and a check of its rig data.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void pmCalibreAndNativeSlide(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_pm", "ammo_ak74", 7, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "PM accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_pm", "ammo_pm", 7, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        require(total(h, f, false) == 16 && total(h, f, true) == 2, "PM tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "PM cannot fire");
        require(total(h, f, false) == 15, "PM fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_pm", "ammo_pm", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 7, "PM empty reload did not feed 9x18");
        require(total(h, empty, false) == 8 && total(h, empty, true) == 2, "PM empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_pm", "ammo_pm", 7, true);
        // As with the Glock fixture, oil is set to 0 before the misfire shot.
        GearCondition.set(jam.weapon(), "oil", 0);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED, "PM jam fixture failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_9x18").get())), "PM ejected wrong calibre");
        require(total(h, jam, false) == 16, "PM ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()), "PM jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_pm", "ammo_pm", 7, true);
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 16 && total(h, interrupted, true) == 2, "PM cancel lost ownership");
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_pm").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(2).getAsInt() == 1, "PM charging axis lost source direction");
        require(geometry.getAsJsonArray("boltParts").get(0).getAsString().equals("bolt"), "PM slide group missing");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The same flow for weapon_mp7 with ammo_mp7 (39 + 1 + 40 = 80 rounds, 79 after a shot, 40
     * after the empty reload), then a REFLEX sight installed through item use rather than the
     * packet.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void mp7CalibreAndRearChargingHandle(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_mp7", "ammo_ak74", 39, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "MP7 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_mp7", "ammo_mp7", 39, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        require(total(h, f, false) == 80 && total(h, f, true) == 2, "MP7 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "MP7 cannot fire");
        require(total(h, f, false) == 79, "MP7 fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_mp7", "ammo_mp7", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 39, "MP7 empty reload did not feed 4.6x30");
        require(total(h, empty, false) == 40 && total(h, empty, true) == 2, "MP7 empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_mp7", "ammo_mp7", 39, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED, "MP7 jam fixture failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_4_6x30").get())), "MP7 ejected wrong calibre");
        require(total(h, jam, false) == 80, "MP7 ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()), "MP7 jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_mp7", "ammo_mp7", 39, true);
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 80 && total(h, interrupted, true) == 2, "MP7 cancel lost ownership");
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_mp7").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(0).getAsInt() == -1, "MP7 charging axis lost source direction");
        cleanup(h);

        // REFLEX goes into slot 2 and is used from the offhand; useAttachment moves it there
        // first.
        Fixture mounted = fixture(h, "weapon_mp7", "ammo_mp7", 39, true);
        mounted.player().m_150109_().m_6836_(2, attachment("REFLEX"));
        // The result must satisfy m_19077_, the catalog must list REFLEX under Sight1 on this same
        // stack object, the item must have left the inventory and the ammunition must be
        // unchanged; the packet path then removes it and must return one.
        require(useAttachment(mounted, "REFLEX", false).m_19077_(), "MP7 additional Reflex mount rejected");
        require(WeaponAttachmentCatalog.attachments(mounted.weapon()).get("Sight1").equals("REFLEX"), "MP7 Reflex was not persisted on actual weapon stack");
        require(inventoryAttachments(mounted, "REFLEX") == 0, "MP7 Reflex install duplicated the item");
        require(total(h, mounted, false) == 80, "MP7 optic install changed ammunition");
        changeAttachment(mounted, "Sight1", "REFLEX", false);
        require(inventoryAttachments(mounted, "REFLEX") == 1, "MP7 optic removal lost the item");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The same flow for weapon_m4a1_legend with ammo_stanag, using the 60/59/30 counts of the
     * 30-round rifles and a bullet_5_56x45 ejection check.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void m4a1LegendCalibreAndSharedMechanics(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_m4a1_legend", "ammo_ak74", 29, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "M4A1 Legend accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_m4a1_legend", "ammo_stanag", 29, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "M4A1 Legend tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "M4A1 Legend cannot fire");
        require(total(h, f, false) == 59, "M4A1 Legend fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_m4a1_legend", "ammo_stanag", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 29, "M4A1 Legend empty reload did not feed 5.56");
        require(total(h, empty, false) == 30 && total(h, empty, true) == 2, "M4A1 Legend empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_m4a1_legend", "ammo_stanag", 29, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED, "M4A1 Legend jam fixture failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_5_56x45").get())), "M4A1 Legend ejected wrong calibre");
        require(total(h, jam, false) == 60, "M4A1 Legend ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()), "M4A1 Legend jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_m4a1_legend", "ammo_stanag", 29, true);
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2, "M4A1 Legend cancel lost ownership");

        // The default weapon_ak74m fixture must refuse the ammo_stanag spare.
        Fixture other = fixture(h, "ammo_stanag", 29, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600), "5.45 weapon accepted M4A1 Legend magazine");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The same flow for weapon_acr with ammo_stanag and the 60/59/30 counts, ending with the same
     * refusal check on the default fixture.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void acrCalibreAndSideHandleMechanics(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_acr", "ammo_ak74", 29, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "ACR accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_acr", "ammo_stanag", 29, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "ACR tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "ACR cannot fire");
        require(total(h, f, false) == 59, "ACR fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_acr", "ammo_stanag", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 29, "ACR empty reload did not feed 5.56");
        require(total(h, empty, false) == 30 && total(h, empty, true) == 2, "ACR empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_acr", "ammo_stanag", 29, true);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED, "ACR jam fixture failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_5_56x45").get())), "ACR ejected wrong calibre");
        require(total(h, jam, false) == 60, "ACR ejection lost round");
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()), "ACR jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_acr", "ammo_stanag", 29, true);
        begin(interrupted, 500);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2, "ACR cancel lost ownership");

        Fixture other = fixture(h, "ammo_stanag", 29, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600), "5.45 weapon accepted ACR magazine");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * The shared AK flow on weapon_aks74u with both magazine types, mirroring the weapon_ak74n
     * test: 60 rounds and 2 magazines after the tactical reload, 59 after a shot, the weapon's own
     * rounds unchanged by a save, 30 owned after the empty reload, then a cancelled and retried
     * jam clear and a cancelled reload.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void aks74uSharedMechanics(GameTestHelper h) {
        require(WeaponAnimationCatalog.forItem("weapon_aks74u").family().equals("ak545"), "AKS74U missing family");
        // For each magazine id the installed magazine after the tactical reload must be of the id
        // just offered.
        for (String id : new String[] {"ammo_ak74", "ammo_ak74m"}) {
            Fixture f = fixture(h, "weapon_aks74u", id, 29, true);
            require(WeaponMagazineState.enabled(f.weapon), "AKS74U mechanics disabled");
            begin(f, 100L);
            WeaponMechanics.advance(f.player, f.weapon, 154L);
            require(total(h, f, false) == 60 && total(h, f, true) == 2,
                    "AKS74U tactical reload lost ammunition or magazine");
            require(WeaponMagazineState.installed(f.weapon).m_150930_(LDItems.ITEMS_BY_NAME.get(id).get()),
                    "AKS74U wrong installed magazine");
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1.0F) == WeaponMechanics.Shot.FIRED,
                    "AKS74U refused live shot");
            require(total(h, f, false) == 59, "AKS74U shot did not consume exactly one round");

            // The copy isn't put back in the inventory; only its id and own round count are
            // compared with the original.
            ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
            require(WeaponMagazineState.id(f.weapon).equals(WeaponMagazineState.id(restored))
                            && ownedRounds(restored) == ownedRounds(f.weapon),
                    "AKS74U serialization changed ownership");
            cleanup(h);

            Fixture empty = fixture(h, "weapon_aks74u", id, 0, false);
            begin(empty, 200L);
            WeaponMechanics.advance(empty.player, empty.weapon, 272L);
            require(total(h, empty, false) == 30 && WeaponMagazineState.chambered(empty.weapon),
                    "AKS74U empty reload failed");
            require(WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon)) == 29,
                    "AKS74U chambering did not feed round");
            cleanup(h);
        }

        // A clear cancelled 19 ticks in must leave the jam and all 60 rounds; the retry from 400
        // must finish within 38 ticks.
        Fixture jam = fixture(h, "weapon_aks74u", "ammo_ak74", 29, true);
        require(WeaponMechanics.fireRound(jam.player, jam.weapon, 0.0F) == WeaponMechanics.Shot.JAMMED,
                "AKS74U misfire failed");
        begin(jam, 300L);
        WeaponMechanics.advance(jam.player, jam.weapon, 319L);
        WeaponMechanics.cancel(jam.player, jam.weapon);
        require(WeaponMagazineState.jammed(jam.weapon) && total(h, jam, false) == 60,
                "AKS74U clearing cancellation lost round");
        begin(jam, 400L);
        WeaponMechanics.advance(jam.player, jam.weapon, 438L);
        require(!WeaponMagazineState.jammed(jam.weapon) && WeaponMagazineState.chambered(jam.weapon)
                        && total(h, jam, false) == 60,
                "AKS74U clearing retry failed");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_aks74u", "ammo_ak74m", 29, true);
        begin(interrupted, 500L);
        WeaponMechanics.advance(interrupted.player, interrupted.weapon, 515L);
        WeaponMechanics.cancel(interrupted.player, interrupted.weapon);
        require(!WeaponMagazineState.busy(interrupted.weapon) && total(h, interrupted, false) == 60
                        && total(h, interrupted, true) == 2,
                "AKS74U reload cancellation lost ownership");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * For both magazine types a tactical reload is stepped through set ticks, and after every step
     * 60 rounds and 2 magazines must be owned. Tick 54 appears twice so a repeated advance at the
     * same tick is covered. The installed stack must then be the spare tagged new with 30 rounds
     * and one chambered; 31 shots use them all, and the 32nd must be EMPTY rather than drawing on
     * the old magazine now in inventory, leaving 60 - 31 = 29 owned.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void tacticalAndBothMagazines(GameTestHelper h) {
        for (String id : new String[] {"ammo_ak74m", "ammo_ak74"}) {
            Fixture f = fixture(h, id, 29, true);
            begin(f, 100L);
            for (int tick : new int[] {0, 10, 15, 22, 31, 44, 54, 54}) {
                WeaponMechanics.advance(f.player, f.weapon, 100 + tick);
                require(total(h, f, false) == 60, "Tactical reload changed ammunition at " + tick);
                require(total(h, f, true) == 2, "Tactical reload duplicated/lost a magazine");
            }
            // Checking TestSerial proves the very spare from slot 40 was installed, not a copy of
            // the old one or a fresh stack.
            ItemStack installed = WeaponMagazineState.installed(f.weapon);
            require(installed.m_41783_().m_128461_("TestSerial").equals("new"), "Wrong installed stack");
            require(installed.m_150930_(LDItems.ITEMS_BY_NAME.get(id).get()), "Wrong magazine type");
            require(WeaponMagazineState.rounds(installed) == 30 && WeaponMagazineState.chambered(f.weapon),
                    "Tactical chamber lost");
            for (int shot = 0; shot < 31; shot++) {
                require(WeaponMechanics.fireRound(f.player, f.weapon, 1.0F) == WeaponMechanics.Shot.FIRED,
                        "Loaded round did not fire");
            }
            require(WeaponMechanics.fireRound(f.player, f.weapon, 1.0F) == WeaponMechanics.Shot.EMPTY,
                    "Fired from inventory spare");
            // 29 left are the rounds in the old magazine returned to the inventory, which firing
            // must not touch.
            require(total(h, f, false) == 29, "Fire consumed wrong number of rounds");
            WeaponMechanics.cancel(f.player, f.weapon);
            cleanup(h);
        }
        h.m_177412_();
    }

    /**
     * An empty reload cancelled 44 ticks in must leave a full 30-round magazine installed with
     * nothing chambered. The next startReload must choose chamber instead of swapping magazines
     * again, and finishing within 38 ticks must feed one round, 30 to 29, with 30 rounds and 2
     * magazines still owned.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void emptyAndRecoveryAfterInsertion(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 0, false);
        begin(f, 100L);
        WeaponMechanics.advance(f.player, f.weapon, 144L);
        WeaponMechanics.cancel(f.player, f.weapon);
        require(total(h, f, false) == 30 && total(h, f, true) == 2, "Insertion cancellation lost items");
        require(!WeaponMagazineState.chambered(f.weapon)
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 30,
                "Wrong partial state");
        begin(f, 200L);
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

    /**
     * For tactical and empty reloads, at each listed tick the weapon is saved mid-action, the copy
     * is put in slot 0 and cancelled. The copy must be idle with every round and both magazines
     * owned: ammo is 30 for an empty fixture (the full spare) and 60 for a tactical one (29 + 1 +
     * 30).
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void cancellationAndSerialization(GameTestHelper h) {
        for (boolean empty : new boolean[] {false, true}) {
            for (int tick : new int[] {0, 6, 10, 15, 20, 22, 24, 31, 39, 44, 50, 54, 63, 72}) {
                Fixture f = fixture(h, "ammo_ak74", empty ? 0 : 29, !empty);
                int ammo = empty ? 30 : 60;
                begin(f, 100L);
                WeaponMechanics.advance(f.player, f.weapon, 100 + tick);
                ItemStack restored = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
                f.player.m_150109_().m_6836_(0, restored);
                // Cancel is called on the restored copy, so the pending action must be fully
                // recoverable from saved NBT alone.
                WeaponMechanics.cancel(f.player, restored);
                require(total(h, f, false) == ammo, "Serialized interruption lost ammunition at " + tick);
                require(total(h, f, true) == 2, "Serialized interruption lost magazine at " + tick);
                require(!WeaponMagazineState.busy(restored), "Action remained after cancellation");
                cleanup(h);
            }
        }
        h.m_177412_();
    }

    /**
     * A 0F misfire must keep all 60 rounds and block further shots. A clear stopped 19 ticks in
     * must leave the weapon jammed and unchambered while the ejected live round stays owned; the
     * retry run for 38 ticks must clear it without losing or adding rounds. Then a reload
     * cancelled with a full inventory must keep both magazines owned.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void misfireClearingAndFullInventory(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74m", 29, true);
        require(WeaponMechanics.fireRound(f.player, f.weapon, 0.0F) == WeaponMechanics.Shot.JAMMED,
                "Misfire not triggered");
        require(total(h, f, false) == 60, "Misfire consumed a round");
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
        // Fills slots 1 to 40, the spare's slot included, after 15 ticks; only slot 0, the weapon,
        // is left, so whatever cancel returns has to drop and be found by total's thrower filter.
        for (int slot = 1; slot < 41; slot++) f.player.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        WeaponMechanics.cancel(f.player, f.weapon);
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "Full inventory destroyed a returned magazine");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * A real RELOAD input must bind the manager to this weapon's identity. After 15 ticks the
     * state tag goes through the packet and must come back equal with the same id. Then f_35977_
     * is set to 1 and the item's m_6883_ is called with slot 0 and false, which must cancel with
     * ownership intact, and a logout event must remove the manager's record.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void switchingLogoutAndPacketRoundTrip(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 29, true);
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.RELOAD, true);
        require(WeaponActionManager.ownsAction(f.player, f.weapon), "Manager did not bind weapon identity");
        // The manager stamps the level's m_46467_ value as the start, so the advance uses that
        // value plus 15.
        WeaponMechanics.advance(f.player, f.weapon, h.m_177100_().m_46467_() + 15L);
        // payload is a copy taken before encoding, so the comparison after decoding is against an
        // unchanged reference.
        CompoundTag payload = WeaponMagazineState.read(f.weapon).m_6426_();
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            WeaponHandlingStatePacket.encode(new WeaponHandlingStatePacket(WeaponMagazineState.id(f.weapon), payload), buffer);
            WeaponHandlingStatePacket decoded = WeaponHandlingStatePacket.decode(buffer);
            require(decoded.weaponId().equals(WeaponMagazineState.id(f.weapon)) && decoded.state().equals(payload),
                    "Packet changed item ownership state");
        } finally {
            buffer.release();
        }
        f.player.m_150109_().f_35977_ = 1;
        ((WeaponItem) f.weapon.m_41720_()).m_6883_(f.weapon, h.m_177100_(), f.player, 0, false);
        require(!WeaponMagazineState.busy(f.weapon) && total(h, f, false) == 60 && total(h, f, true) == 2, "Switch did not safely cancel");
        // After logout, ownsAction must be false for this player and weapon.
        WeaponActionManager.onLogout(new PlayerEvent.PlayerLoggedOutEvent(f.player));
        require(!WeaponActionManager.ownsAction(f.player, f.weapon), "Logout leaked manager state");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * With no magazine installed (rounds -1), a RELOAD input must start loading. The lambda given
     * to m_177423_ ticks the manager and requires the full spare's 30 rounds and 1 magazine on
     * every call; the one given to m_177306_ with 75 requires the action finished with 29 loaded
     * and one chambered. The annotation value here is 110 rather than 100, leaving room beyond
     * those 75.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 110)
    public static void actualServerTickProgress(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", -1, false);
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.RELOAD, true);
        require(WeaponMagazineState.busy(f.weapon), "Fresh weapon did not start loading");
        h.m_177423_(() -> {
            WeaponActionManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, f.player));
            require(total(h, f, false) == 30 && total(h, f, true) == 1, "Server tick changed ownership");
        });
        h.m_177306_(75L, () -> {
            require(!WeaponMagazineState.busy(f.weapon), "Timed server action did not finish");
            require(WeaponMagazineState.chambered(f.weapon)
                            && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 29,
                    "Timed server action did not chamber");
            WeaponActionManager.clear(f.player);
            h.m_177412_();
        });
    }

    /**
     * A reload 31 ticks in is saved to a copy, removed from the first player and given to a second
     * fake player whose m_6883_ runs with true; across both players 60 rounds and 2 magazines must
     * remain and the copy must be idle. Then sprinting during a manager-owned reload must cancel
     * it on the next player tick, and a death event must cancel a fresh one, each keeping
     * ownership.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void transferDeathAndSprintCancellation(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 29, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player, f.weapon, 131L);
        ItemStack transferred = ItemStack.m_41712_(f.weapon.m_41739_(new CompoundTag()));
        f.player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        FakePlayer receiver = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "Receiver"));
        receiver.m_150109_().m_6836_(0, transferred);
        ((WeaponItem) transferred.m_41720_()).m_6883_(transferred, h.m_177100_(), receiver, 0, true);
        Fixture moved = new Fixture(receiver, transferred);
        // Both players' totals are added because the reserved magazine may end up with either one;
        // only the sum is required.
        require(total(h, moved, false) + total(h, f, false) == 60
                        && total(h, moved, true) + total(h, f, true) == 2
                        && !WeaponMagazineState.busy(transferred),
                "Transferred pending gun lost its magazines");
        // A fresh fixture replaces f for the sprint and death cases, so the transferred copy plays
        // no further part.
        f = fixture(h, "ammo_ak74", 29, true);
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.RELOAD, true);
        WeaponMechanics.advance(f.player, f.weapon, h.m_177100_().m_46467_() + 15L);
        f.player.m_6858_(true);
        WeaponActionManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, f.player));
        require(!WeaponMagazineState.busy(f.weapon) && total(h, f, false) == 60 && total(h, f, true) == 2,
                "Sprint did not safely interrupt");
        f.player.m_6858_(false);
        WeaponActionManager.clear(f.player);
        // clear first so the manager accepts a new RELOAD, which the death event must then cancel.
        WeaponActionManager.handleInput(f.player, WeaponInputPacket.RELOAD, true);
        WeaponActionManager.onDeath(new LivingDeathEvent(f.player, f.player.m_269291_().m_269264_()));
        require(!WeaponMagazineState.busy(f.weapon) && total(h, f, false) == 60 && total(h, f, true) == 2,
                "Death cancellation lost owned items");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * An ammo_akm magazine in slot 40 and an ammo_ak74 magazine in slot 1 are offered; the
     * reservation must take the ammo_ak74 one and leave the offhand stack alone. 15 ticks in, the
     * weapon is removed from slot 0, wrapped in an ItemEntity marked as thrown by the player and
     * passed to onToss, which must leave it idle. After spawning, 90 rounds (29 + 1 + 30 + 30) and
     * 3 magazines must be owned.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void incompatibleMagazineAndToss(GameTestHelper h) {
        Fixture f = fixture(h, "ammo_ak74", 29, true);
        f.player.m_150109_().m_6836_(40, magazine("ammo_akm", 30, "wrong-calibre"));
        f.player.m_150109_().m_6836_(1, magazine("ammo_ak74", 30, "new"));
        begin(f, 100L);
        // NewMagazineId names the type reserved; it must be ammo_ak74 even though the ammo_akm
        // magazine sits in slot 40.
        require(WeaponMagazineState.read(f.weapon).m_128461_("NewMagazineId").equals("ammo_ak74"), "Wrong calibre reserved");
        require(!f.player.m_21206_().m_41619_(), "Incompatible offhand magazine consumed");
        WeaponMechanics.advance(f.player, f.weapon, 115L);
        // The thrown entity carries the player's UUID, so total, which only counts drops with a
        // matching Thrower, still finds the gun's magazines after the spawn.
        ItemStack thrown = f.player.m_150109_().m_8016_(0);
        ItemEntity entity = new ItemEntity(h.m_177100_(), f.player.m_20185_(), f.player.m_20186_(), f.player.m_20189_(), thrown);
        entity.m_32052_(f.player.m_20148_());
        WeaponActionManager.onToss(new ItemTossEvent(entity, f.player));
        require(!WeaponMagazineState.busy(entity.m_32055_()), "Thrown weapon remained active");
        require(h.m_177100_().m_7967_(entity), "Unable to spawn test drop");
        require(total(h, f, false) == 90 && total(h, f, true) == 3, "Toss duplicated/lost gun-owned magazines");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * ShotVisualPacket.forWeapon must capture the firing weapon's identity. matchesHeld with true
     * must refuse another weapon of the same type and accept a saved copy of the source; with
     * false it must accept a stack that has no identity yet but still refuse one with a different
     * identity. A packet with a null UUID must keep the wire framing. Last, a shot after the Id is
     * removed must restore an identity and publish the slot before shot effects.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void shotIdentityAndSerialization(GameTestHelper h) {
        Fixture first = fixture(h, "ammo_ak74", 29, true);
        Fixture second = fixture(h, "ammo_ak74", 29, true);
        // The packet is built for the first weapon before anything changes, so later checks
        // compare against that snapshot.
        ShotVisualPacket packet =
                ShotVisualPacket.forWeapon(first.player.m_19879_(), false, first.weapon);
        // A copy of the second weapon temporarily takes slot 0 so the held item differs; the
        // original goes back straight after.
        first.player.m_150109_().m_6836_(0, second.weapon.m_41777_());
        require(!packet.matchesHeld(first.player.m_21205_(), true), "Shot snapshot followed a changed held item");
        first.player.m_150109_().m_6836_(0, first.weapon);

        // encode then decode through a real buffer; readableBytes 0 proves the decoder consumed
        // exactly what was written, and finally releases the buffer even when a require throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ShotVisualPacket.encode(packet, buffer);
            ShotVisualPacket decoded = ShotVisualPacket.decode(buffer);
            require(decoded.equals(packet) && buffer.readableBytes() == 0, "Shot identity wire round trip failed");
            require(decoded.matchesHeld(first.weapon, true), "Confirmed shot rejected its source gun");
            require(!decoded.matchesHeld(second.weapon, true), "Delayed shot applied to a second AK of the same type");
            require(!decoded.matchesHeld(second.weapon, false), "Remote shot applied to another known gun");
            require(decoded.matchesHeld(ItemStack.m_41712_(first.weapon.m_41739_(new CompoundTag())), true),
                    "Saved/transferred source gun lost identity");
            // pending is a brand new stack of the same item with no Id: it must be refused with
            // true and accepted with false, which the failure message ties to the local and remote
            // UUID sync policy.
            ItemStack pending = new ItemStack(first.weapon.m_41720_());
            require(!decoded.matchesHeld(pending, true) && decoded.matchesHeld(pending, false),
                    "Local/remote UUID sync policy failed");
            require(!decoded.matchesHeld(new ItemStack(Items.f_41905_), true),
                    "Shot matched unrelated item");
        } finally {
            buffer.release();
        }

        // A packet built with a null UUID must round-trip equal with no bytes left, so leaving the
        // UUID out doesn't shift the rest of the framing.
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

        // A ContainerSynchronizer that keeps a copy of every item passed to m_142074_ with its
        // slot; the other callbacks do nothing because only per-slot updates are checked.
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
        // Removing Id makes the shot assign a new identity. The recorded updates must include this
        // weapon item with that identity and 28 loaded, 29 minus the round fed after the chambered
        // one fired.
        WeaponMagazineState.edit(first.weapon).m_128473_("Id");
        require(WeaponMechanics.fireRound(first.player, first.weapon, 1.0F) == WeaponMechanics.Shot.FIRED
                        && WeaponMagazineState.id(first.weapon) != null,
                "Loaded gun fired without an authoritative identity");
        require(sentSlots.stream().anyMatch(item -> item.m_150930_(first.weapon.m_41720_())
                        && WeaponMagazineState.id(first.weapon).equals(WeaponMagazineState.id(item))
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(item)) == 28),
                "Native slot sync did not publish gun identity/ammo before shot effects");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * A listener collects ak74m_ sound ids played in this test's level at the player's exact
     * position. A tactical reload stepped every tick, each tick twice, must play grasp, detach,
     * stow, take and insert once each in that order. A reload cancelled 10 ticks in must play only
     * grasp and nothing after the cancel. A reload jumped 54 ticks in one call must play nothing,
     * so catching up skips past sounds.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 40)
    public static void phaseSoundCues(GameTestHelper helper) {
        // 12 loaded and a chambered round; a tactical reload with the full spare is what begin
        // starts here.
        Fixture fixture = fixture(helper, "ammo_ak74", 12, true);
        List<String> observed = new ArrayList<>();
        // Filters by level, then by a distance threshold of 1e-6 from the player, then by the
        // ak74m_ prefix, so only this weapon's sounds at this player are recorded.
        Consumer<PlayLevelSoundEvent.AtPosition> listener = evt -> {
            if (evt.getLevel() != helper.m_177100_()) return;
            if (evt.getPosition().m_82557_(fixture.player.m_20182_()) > 1.0e-6D) return;
            String id = evt.getSound().m_203334_().m_11660_().m_135815_();
            if (id.startsWith("ak74m_")) observed.add(id);
        };
        MinecraftForge.EVENT_BUS.addListener(
            EventPriority.NORMAL,
            false,
            PlayLevelSoundEvent.AtPosition.class,
            listener
        );
        try {
            long now = helper.m_177100_().m_46467_();
            // Real level time is used as the base, unlike most tests, and every later tick is
            // measured from now.
            begin(fixture, now);
            // Ticks 0 to 54 are stepped one at a time and each is advanced twice, so a repeated
            // advance must not replay a sound.
            for (int tick = 0; tick <= 54; tick++) {
                WeaponMechanics.advance(fixture.player, fixture.weapon, now + tick);
                WeaponMechanics.advance(fixture.player, fixture.weapon, now + tick);
            }
            require(
                observed.equals(List.of(
                    "ak74m_grasp", "ak74m_detach", "ak74m_stow",
                    "ak74m_take", "ak74m_insert")),
                "Tactical sounds replayed or missing: " + observed
            );
            observed.clear();
            // Cancel at 10 ticks in, then an advance far past the clip: only the grasp played
            // before the cancel may appear.
            begin(fixture, now + 100L);
            WeaponMechanics.advance(fixture.player, fixture.weapon, now + 110L);
            WeaponMechanics.cancel(fixture.player, fixture.weapon);
            WeaponMechanics.advance(fixture.player, fixture.weapon, now + 200L);
            require(observed.equals(List.of("ak74m_grasp")),
                "Cancellation played future phase sounds");
            observed.clear();
            // One advance straight to 54 ticks in must leave observed empty, so events skipped
            // over in a single catch-up play no sound.
            begin(fixture, now + 300L);
            WeaponMechanics.advance(fixture.player, fixture.weapon, now + 354L);
            require(observed.isEmpty(), "Catch-up replayed stale Foley sounds");
            helper.m_177412_();
        } finally {
            // Unregistering in finally keeps the listener from outliving this test even when a
            // require throws.
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    /**
     * Maps an attachment code to a fresh stack of the item the catalog entry names.
     */
    private static ItemStack attachment(String code) {
        WeaponAttachmentCatalog.Entry entry = WeaponAttachmentCatalog.byCode(code);
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get());
    }

    /**
     * Saves every slot to NBT so two snapshots can be compared with equals, catching any change to
     * counts or tags, not only to which items are present.
     */
    private static List<CompoundTag> inventorySnapshot(FakePlayer player) {
        List<CompoundTag> result = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            result.add(player.m_150109_().m_8020_(i).m_41739_(new CompoundTag()));
        }
        return result;
    }

    /**
     * Sends an attachment change through the same encode and decode the network uses, requires the
     * decoded packet to equal the original with no bytes left, then applies it for the fixture's
     * player. It fails only on framing; whether apply accepted the change is for the caller to
     * check through the catalog or inventory counts.
     */
    private static void changeAttachment(
        Fixture fixture, String slot, String code, boolean install
    ) {
        WeaponAttachmentActionPacket packet =
            new WeaponAttachmentActionPacket(slot, code, install);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            WeaponAttachmentActionPacket.encode(packet, buffer);
            WeaponAttachmentActionPacket decoded =
                WeaponAttachmentActionPacket.decode(buffer);
            require(
                decoded.equals(packet) && buffer.readableBytes() == 0,
                "Attachment packet framing changed"
            );
            // apply is given the decoded copy, not the original packet, so the test exercises
            // exactly what a receiver would get.
            WeaponAttachmentActionPacket.apply(fixture.player, decoded);
        } finally {
            buffer.release();
        }
    }

    /**
     * Counts every matching item in every slot, slots 0 and 40 included, ignoring tags.
     */
    private static int inventoryAttachments(Fixture fixture, String code) {
        int total = 0;
        Item item = attachment(code).m_41720_();
        for (int i = 0; i < fixture.player.m_150109_().m_6643_(); i++) {
            ItemStack slot = fixture.player.m_150109_().m_8020_(i);
            if (slot.m_150930_(item)) total += slot.m_41613_();
        }
        return total;
    }

    /**
     * Moves the first matching module from slots 1 to 35 into slot 40, and with mainHand swaps it
     * into slot 0 with the weapon in slot 40, then calls the item's m_7203_ with that hand.
     * Afterwards the swap is undone. On FAIL the module goes back to its source slot and the
     * previous offhand is restored; otherwise the previous offhand is added back to the inventory
     * or, with no room, handed to m_36176_.
     */
    private static InteractionResult useAttachment(
        Fixture fixture, String code, boolean mainHand
    ) {
        Item item = attachment(code).m_41720_();
        // source stays -1 when no match is found, which the require below turns into a test
        // failure rather than an index error.
        int source = -1;
        // Slots 1..35 are the main inventory; slot 40 is the offhand.
        for (int i = 1; i < 36; i++) {
            if (fixture.player.m_150109_().m_8020_(i).m_150930_(item)) {
                source = i;
                break;
            }
        }
        require(source >= 0, "Missing item-use fixture attachment");
        // The previous offhand item, normally the fixture's spare magazine, is kept so it can be
        // restored on failure or rehomed after success.
        ItemStack previousOffhand = fixture.player.m_21206_();
        fixture.player.m_150109_().m_6836_(
            40,
            fixture.player.m_150109_().m_8016_(source)
        );
        // For a main-hand use the module and weapon trade places: the module goes to slot 0 and
        // the weapon to slot 40.
        if (mainHand) {
            fixture.player.m_150109_().m_6836_(
                0,
                fixture.player.m_21206_()
            );
            fixture.player.m_150109_().m_6836_(
                40,
                fixture.weapon
            );
        }
        InteractionResult result = item.m_7203_(
            fixture.player.m_9236_(),
            fixture.player,
            mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND
        ).m_19089_();
        // Undoing the swap: whatever the main hand now holds goes back to slot 40 and the weapon
        // returns to slot 0, so after a FAIL the module is again in slot 40 for the restore below.
        if (mainHand) {
            fixture.player.m_150109_().m_6836_(
                40,
                fixture.player.m_21205_()
            );
            fixture.player.m_150109_().m_6836_(
                0,
                fixture.weapon
            );
        }
        // On FAIL the inventory must end exactly as before the call;
        // attachmentChangesDuringHandling checks this by comparing snapshots.
        if (result == InteractionResult.FAIL) {
            fixture.player.m_150109_().m_6836_(
                source,
                fixture.player.m_21206_()
            );
            fixture.player.m_150109_().m_6836_(
                40,
                previousOffhand
            );
        } else if (!previousOffhand.m_41619_()
            && !fixture.player.m_150109_().m_36054_(previousOffhand)) {
            fixture.player.m_36176_(previousOffhand, false);
        }
        return result;
    }

    /**
     * For each weapon and module row, preview must give the listed recoil multiplier without
     * changing the base stack, and installing must give the same recoil with spread and range at
     * 1.0, survive a save and revert to 1.0 on removal with the module returned. The module
     * written into the Barrel slot by hand must give no bonus. A second loop fits HANDGRIP and
     * BIPOD together and checks the combined value. Results go to
     * attachment-recoil-server-trace.json.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void originalAttachmentRecoil(GameTestHelper helper) {
        String[][] installed = {
            {"weapon_crossbow", "HANDGRIP", "0.125"},
            {"weapon_pkp", "HANDGRIP", "0.65"},
            {"weapon_m4a1", "HANDGRIP", "0.5625"},
            {"weapon_m4a1_legend", "HANDGRIP", "0.5625"},
            {"weapon_jng90", "HANDGRIP", "0.65"},
            {"weapon_acr", "HANDGRIP", "0.65"},
            {"weapon_m4a1", "BIPOD", "0.4375"},
            {"weapon_m4a1_legend", "BIPOD", "0.4375"},
            {"weapon_svd", "BIPOD", "0.6785714285714286"},
            {"weapon_jng90", "BIPOD", "0.55"},
            {"weapon_acr", "BIPOD", "0.55"}
        };
        List<Object> server = new ArrayList<>();
        for (String[] row : installed) {
            // A weapon_m4a1 fixture only supplies the player; its weapon is replaced by a bare
            // stack of the row's weapon, and the fixture is rebuilt around it.
            Fixture f = fixture(helper, "weapon_m4a1", "ammo_stanag", 10, true);
            ItemStack weapon = new ItemStack(LDItems.ITEMS_BY_NAME.get(row[0]).get());
            f.player.m_150109_().m_6836_(0, weapon);
            f = new Fixture(f.player, weapon);
            f.player.m_150109_().m_6836_(1, attachment(row[1]));
            String slot = WeaponAttachmentCatalog.byCode(row[1]).slot();
            ItemStack preview = WeaponAttachmentStats.preview(weapon, slot, row[1]);
            // The bare stack has no tag, so m_41782_ still being false proves preview worked on a
            // copy.
            require(!weapon.m_41782_(), "Preview mutated base weapon");
            // Recoil values are doubles compared within 1e-12, and the expected value is parsed
            // from the row's third column.
            require(
                Math.abs(WeaponAttachmentStats.forStack(preview).recoil()
                    - Double.parseDouble(row[2])) < 1.0e-12D,
                "Original recoil preview wrong: " + row[0] + "/" + row[1]
            );
            changeAttachment(f, slot, row[1], true);
            WeaponAttachmentEffects effects = WeaponAttachmentStats.forStack(weapon);
            require(
                Math.abs(effects.recoil() - Double.parseDouble(row[2])) < 1.0e-12D
                    && effects.spread() == 1.0D && effects.range() == 1.0D,
                "Installed original recoil wrong");
            require(inventoryAttachments(f, row[1]) == 0, "Installed module duplicated");
            ItemStack loaded = ItemStack.m_41712_(weapon.m_41739_(new CompoundTag()));
            require(
                WeaponAttachmentStats.forStack(loaded).equals(effects),
                "Serialized module lost recoil"
            );
            changeAttachment(f, slot, row[1], false);
            require(
                inventoryAttachments(f, row[1]) == 1
                    && WeaponAttachmentStats.forStack(weapon).recoil() == 1.0D,
                "Removal failed to restore original recoil/owned module"
            );
            // Barrel is not the slot these modules are listed for, so this entry written by hand
            // must give no bonus.
            weapon.m_41698_("Attachments").m_128359_("Barrel", row[1]);
            require(WeaponAttachmentStats.forStack(weapon).recoil() == 1.0D,
                "Wrong slot supplied recoil bonus");
            // removedRecoil is recorded as the constant 1 because the require above has already
            // proved that value.
            server.add(Map.of(
                "item", row[0],
                "code", row[1],
                "installedRecoil", effects.recoil(),
                "previewRecoil", WeaponAttachmentStats.forStack(preview).recoil(),
                "serializedRecoil", WeaponAttachmentStats.forStack(loaded).recoil(),
                "removedRecoil", 1,
                "returnedModules", inventoryAttachments(f, row[1])
            ));
        }
        // Each row's weapon gets HANDGRIP in Handgrip and BIPOD in Handgrip2, and the combined
        // recoil must equal the listed value, survive a save, and return to 1.0 once both are
        // removed with both modules back in the inventory.
        for (String[] row : new String[][] {
            {"weapon_m4a1", "0.3125"},
            {"weapon_m4a1_legend", "0.3125"},
            {"weapon_jng90", "0.45"},
            {"weapon_acr", "0.45"}
        }) {
            Fixture f = fixture(helper, "weapon_m4a1", "ammo_stanag", 10, true);
            ItemStack weapon = new ItemStack(LDItems.ITEMS_BY_NAME.get(row[0]).get());
            f.player.m_150109_().m_6836_(0, weapon);
            f = new Fixture(f.player, weapon);
            f.player.m_150109_().m_6836_(1, attachment("HANDGRIP"));
            f.player.m_150109_().m_6836_(2, attachment("BIPOD"));
            // The two modules go into separate slots, so both may be fitted at once.
            changeAttachment(f, "Handgrip", "HANDGRIP", true);
            changeAttachment(f, "Handgrip2", "BIPOD", true);
            double multiplier = WeaponAttachmentStats.forStack(weapon).recoil();
            require(
                Math.abs(multiplier - Double.parseDouble(row[1])) < 1.0e-12D,
                "Combined original intended recoil wrong"
            );
            ItemStack loaded = ItemStack.m_41712_(weapon.m_41739_(new CompoundTag()));
            require(
                WeaponAttachmentStats.forStack(loaded).recoil() == multiplier,
                "Combined effect lost on serialization"
            );
            // An empty code previews removal of whatever is in Handgrip2. With the grip still
            // fitted, recoil must come out above the combined value, so the grip's effect is kept.
            ItemStack withoutBipod = WeaponAttachmentStats.preview(
                weapon,
                "Handgrip2",
                ""
            );
            require(
                WeaponAttachmentStats.forStack(withoutBipod).recoil() > multiplier,
                "Removing bipod preview ignored remaining grip"
            );
            // Removing the bipod must leave HANDGRIP in Handgrip.
            changeAttachment(f, "Handgrip2", "BIPOD", false);
            require(
                WeaponAttachmentCatalog.hasAttachment(
                    weapon,
                    "Handgrip",
                    "HANDGRIP"
                ),
                "Removing bipod removed grip"
            );
            changeAttachment(f, "Handgrip", "HANDGRIP", false);
            require(
                inventoryAttachments(f, "HANDGRIP") == 1
                    && inventoryAttachments(f, "BIPOD") == 1,
                "Combined installation duplicated/lost modules"
            );
            require(
                WeaponAttachmentStats.forStack(weapon).recoil() == 1.0D,
                "Combined removal kept recoil bonus"
            );
            server.add(Map.of(
                "item", row[0],
                "code", "HANDGRIP+BIPOD",
                "installedRecoil", multiplier,
                "serializedRecoil", WeaponAttachmentStats.forStack(loaded).recoil(),
                "removedRecoil", WeaponAttachmentStats.forStack(weapon).recoil(),
                "returnedModules", 2
            ));
        }
        try {
            Files.writeString(
                Path.of("attachment-recoil-server-trace.json"),
                new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .toJson(server)
            );
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        helper.m_177412_();
    }

    /**
     * For each magazine, action and cancel choice, KOBRA and GP30 are fitted while idle, the
     * chosen action is started, and at each listed tick every packet change and item-use install
     * must be refused without changing inventory NBT, drops or ammunition. After completion or
     * cancel the same changes must succeed. Previews must not change the weapon, a wrong-slot
     * preview must return the same stack, and the silencer must set recoil to 0.88 and spread and
     * range to 0.95.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void attachmentChangesDuringHandling(GameTestHelper helper) {
        for (String magazine : new String[] {"ammo_ak74m", "ammo_ak74"}) {
            for (String action : new String[] {
                "reload_tactical", "reload_empty", "clear_jam", "chamber"
            }) {
                for (boolean cancel : new boolean[] {false, true}) {
                    // reload_empty needs an empty magazine and no chambered round; reload_tactical
                    // and clear_jam start chambered; chamber starts with 29 loaded and nothing
                    // chambered. The require after begin proves each setup really selected its
                    // action.
                    boolean empty = action.equals("reload_empty");
                    boolean chambered =
                        action.equals("reload_tactical") || action.equals("clear_jam");
                    Fixture f = fixture(
                        helper,
                        magazine,
                        empty ? 0 : 29,
                        chambered
                    );
                    // Modules go into slots 1 to 4; Map.of iterates in unspecified order, but each
                    // code's slot is fixed by its key, so the order doesn't matter.
                    for (var planned : Map.of(
                        1, "KOBRA", 2, "GP30", 3, "PSO", 4, "SILENCER"
                    ).entrySet()) {
                        f.player.m_150109_().m_6836_(
                            planned.getKey(),
                            attachment(planned.getValue())
                        );
                    }
                    changeAttachment(f, "Sight1", "KOBRA", true);
                    changeAttachment(f, "Handgrip2", "GP30", true);
                    require(
                        inventoryAttachments(f, "KOBRA") == 0
                            && inventoryAttachments(f, "GP30") == 0,
                        "Idle installs did not consume their items"
                    );
                    // The jam is written into the tag directly so that startReload chooses
                    // clear_jam.
                    if (action.equals("clear_jam")) {
                        WeaponMagazineState.edit(f.weapon).m_128379_("Jammed", true);
                    }
                    begin(f, 100L);
                    require(
                        WeaponMagazineState.read(f.weapon).m_128461_("Action").equals(action),
                        "Wrong handling fixture"
                    );
                    int roundsBefore = total(helper, f, false);
                    int magsBefore = total(helper, f, true);
                    // Durations are taken from the WeaponHandlingDefinition.AK74M clips for both
                    // magazine types. Ticks at or past the duration are skipped, and when cancel
                    // is set so are ticks after 31, which keeps the later cancel in the middle of
                    // the action.
                    int duration = WeaponHandlingDefinition.AK74M.clip(action)
                        .durationTicks();
                    for (int tick : new int[] {0, 10, 15, 22, 31, 44, 54, 63}) {
                        if (tick >= duration || (cancel && tick > 31)) continue;
                        WeaponMechanics.advance(f.player, f.weapon, 100 + tick);
                        // The snapshot and drop count are taken just before the rejected
                        // operations, so any change they cause, even to a tag, is caught.
                        List<CompoundTag> beforeRejected = inventorySnapshot(f.player);
                        int drops = helper.m_238399_(
                            EntityType.f_20461_,
                            new BlockPos(2, 2, 2),
                            2.0D
                        ).size();
                        // Three packet changes are tried while busy: fitting PSO over KOBRA,
                        // removing GP30 and fitting the silencer; none may have any effect.
                        changeAttachment(f, "Sight1", "PSO", true);
                        changeAttachment(f, "Handgrip2", "GP30", false);
                        changeAttachment(f, "Barrel", "SILENCER", true);
                        // Both hands are tried, and each item use must return FAIL.
                        for (boolean mainHand : new boolean[] {false, true}) {
                            require(
                                useAttachment(f, "PSO", mainHand)
                                    == InteractionResult.FAIL,
                                "Item use bypassed busy guard, mainHand=" + mainHand
                            );
                        }
                        require(
                            inventorySnapshot(f.player).equals(beforeRejected),
                            "Busy attachment operation changed inventory/NBT at "
                                + action + ":" + tick
                        );
                        require(
                            helper.m_238399_(
                                EntityType.f_20461_,
                                new BlockPos(2, 2, 2),
                                2.0D
                            ).size() == drops,
                            "Rejected module operation dropped an item"
                        );
                        require(
                            total(helper, f, false) == roundsBefore
                                && total(helper, f, true) == magsBefore,
                            "Module refusal changed ammunition ownership"
                        );
                    }
                    // Either cancel or run to the clip's duration; both must leave the weapon idle
                    // and its modules changeable again.
                    if (cancel) WeaponMechanics.cancel(f.player, f.weapon);
                    else WeaponMechanics.advance(f.player, f.weapon, 100 + duration);
                    require(!WeaponMagazineState.busy(f.weapon), "Fixture remained busy");
                    require(
                        useAttachment(f, "PSO", false).m_19077_(),
                        "Item-use installation remained blocked after handling"
                    );
                    changeAttachment(f, "Handgrip2", "GP30", false);
                    changeAttachment(f, "Barrel", "SILENCER", true);
                    // After the allowed changes PSO must be on Sight1, the silencer on Barrel and
                    // Handgrip2 empty. KOBRA and GP30 must be back in the inventory, so fitting
                    // PSO over KOBRA returned KOBRA.
                    Map<String, String> installed =
                        WeaponAttachmentCatalog.attachments(f.weapon);
                    require(
                        "PSO".equals(installed.get("Sight1"))
                            && "SILENCER".equals(installed.get("Barrel"))
                            && !installed.containsKey("Handgrip2"),
                        "Modules remained locked after "
                            + (cancel ? "cancel" : "completion")
                    );
                    require(
                        inventoryAttachments(f, "KOBRA") == 1
                            && inventoryAttachments(f, "GP30") == 1
                            && inventoryAttachments(f, "PSO") == 0
                            && inventoryAttachments(f, "SILENCER") == 0,
                        "Allowed module operations duplicated/lost items"
                    );
                    require(
                        total(helper, f, false) == roundsBefore
                            && total(helper, f, true) == magsBefore,
                        "Allowed module changes altered ammunition"
                    );
                    // The tag copy and inventory snapshot taken before previewing must equal those
                    // taken after, so a preview changes neither.
                    CompoundTag nbtBefore = f.weapon.m_41783_().m_6426_();
                    List<CompoundTag> inventoryBefore = inventorySnapshot(f.player);
                    ItemStack preview = WeaponAttachmentStats.preview(
                        f.weapon,
                        "Barrel",
                        ""
                    );
                    require(
                        preview != f.weapon
                            && WeaponAttachmentStats.forStack(preview).recoil() == 1.0D,
                        "Preview did not show removal"
                    );
                    require(
                        f.weapon.m_41783_().equals(nbtBefore)
                            && inventorySnapshot(f.player).equals(inventoryBefore),
                        "Preview mutated weapon/inventory"
                    );
                    // GP30 isn't valid for Barrel, so preview must return the very same stack
                    // object rather than a modified copy.
                    ItemStack invalidPreview = WeaponAttachmentStats.preview(
                        f.weapon,
                        "Barrel",
                        "GP30"
                    );
                    require(
                        invalidPreview == f.weapon,
                        "Preview accepted wrong-slot attachment"
                    );
                    // With only the silencer fitted, recoil must be 0.88 and spread and range
                    // 0.95, each within 1e-9.
                    WeaponAttachmentEffects effects =
                        WeaponAttachmentStats.forStack(f.weapon);
                    require(
                        Math.abs(effects.recoil() - 0.88D) < 1.0e-9D
                            && Math.abs(effects.spread() - 0.95D) < 1.0e-9D
                            && Math.abs(effects.range() - 0.95D) < 1.0e-9D,
                        "Installed silencer did not affect combat stats"
                    );
                    changeAttachment(f, "Barrel", "SILENCER", false);
                    effects = WeaponAttachmentStats.forStack(f.weapon);
                    require(
                        effects.recoil() == 1.0D && effects.spread() == 1.0D
                            && effects.range() == 1.0D,
                        "Removal did not restore combat stats"
                    );
                    // Writing GP30 under Barrel directly must give no bonus, because stats must
                    // respect which codes belong to which slot.
                    f.weapon.m_41698_("Attachments")
                        .m_128359_("Barrel", "GP30");
                    effects = WeaponAttachmentStats.forStack(f.weapon);
                    require(
                        effects.recoil() == 1.0D && effects.spread() == 1.0D,
                        "Wrong-slot NBT supplied a combat bonus"
                    );
                    cleanup(helper);
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Reports crossbow state for a trace and counts arrow ownership from slot 1 on, so the bow in
     * slot 0 is excluded. Loose stacks of Items.f_42412_ count their size, and AmmoItem stacks
     * whose bullet item is Items.f_42412_ count their stored rounds. reserved is the size of the
     * ArrowReserved stack in the bow's state.
     */
    private static Map<String, Object> crossbowSnapshot(FakePlayer player, ItemStack weapon) {
        CrossbowState state = CrossbowWeaponMechanics.read(weapon);
        int stored = 0;
        int loose = 0;
        for (int i = 1; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(Items.f_42412_)) {
                loose += stack.m_41613_();
            } else if (stack.m_41720_() instanceof AmmoItem ammo
                && ammo.bulletItem() == Items.f_42412_) {
                stored += ammo.getRounds(stack);
            }
        }
        CompoundTag tag = WeaponMagazineState.read(weapon);
        // Six pairs, within Map.of's limit of ten; the loaded flag is reported here but only
        // becomes a count in the conservation check.
        return Map.of(
            "cocked", state.cocked(),
            "loaded", state.loaded(),
            "reserved", WeaponMagazineState.stack(tag, "ArrowReserved").m_41613_(),
            "quiverRounds", stored,
            "loose", loose,
            "action", tag.m_128461_("Action")
        );
    }

    /**
     * For each resume offset, a quiver of 6 feeds a crossbow reload that is advanced, cancelled
     * twice, checked across a save and continued to 300. Firing must hand out exactly one arrow,
     * and at every checkpoint quiver + loose + reserved + loaded must total 6, or 5 at the fire
     * step. Then the fired projectile, loose-arrow reloads, a full-inventory cancel and a six-shot
     * quiver are checked, and everything is written to crossbow-server-trace.json.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowQuiverArrowOwnershipAndProjectile(GameTestHelper helper) {
        // The quiver's bullet item must be Items.f_42412_, which is what crossbowSnapshot counts
        // as stored arrows.
        AmmoItem quiverItem = (AmmoItem) LDItems.ITEMS_BY_NAME.get("ammo_quiver").get();
        require(quiverItem.bulletItem() == Items.f_42412_, "Quiver must contain vanilla arrows, not pistol cartridges");
        List<Object> scenarios = new ArrayList<>();
        for (int resumeOffset : new int[]{0, 43, 44, 45, 63, 64, 65, 79, 80}) {
            Fixture fixture = breakFixture(helper);
            ItemStack bow = new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_crossbow").get());
            fixture.player().m_150109_().m_6836_(0, bow);
            fixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "quiver"));
            List<Object> trace = new ArrayList<>();
            trace.add(Map.of("step", "initial", "state", crossbowSnapshot(fixture.player(), bow)));
            require(CrossbowWeaponMechanics.startReload(fixture.player(), bow, 100L), "Crossbow reload refused");
            trace.add(Map.of("step", "start", "state", crossbowSnapshot(fixture.player(), bow)));
            // A second startReload at the same tick must be refused, and a busy bow must not spawn
            // a projectile.
            require(!CrossbowWeaponMechanics.startReload(fixture.player(), bow, 100L), "Duplicate crossbow reservation");
            require(CrossbowProjectiles.fire(fixture.player(), bow, 16, 0.55F) == null, "Busy bow spawned arrow");
            CrossbowWeaponMechanics.advance(fixture.player(), bow, 100L + resumeOffset);
            CrossbowWeaponMechanics.advance(fixture.player(), bow, 100L + resumeOffset);
            trace.add(Map.of("step", "advance", "state", crossbowSnapshot(fixture.player(), bow)));
            CrossbowWeaponMechanics.cancel(fixture.player(), bow);
            CrossbowWeaponMechanics.cancel(fixture.player(), bow);
            trace.add(Map.of("step", "cancel", "state", crossbowSnapshot(fixture.player(), bow)));
            // Saving and reloading the bow must keep both the cocked and loaded flags.
            ItemStack copy = ItemStack.m_41712_(bow.m_41739_(new CompoundTag()));
            require(CrossbowWeaponMechanics.read(copy).cocked() == CrossbowWeaponMechanics.read(bow).cocked()
                            && CrossbowWeaponMechanics.read(copy).loaded() == CrossbowWeaponMechanics.read(bow).loaded(),
                    "Crossbow NBT lost state");
            // A cut that already loaded the arrow needs no continuation; otherwise a new reload at
            // 200 must be accepted, and advancing to 300 finishes it.
            if (!CrossbowWeaponMechanics.read(bow).loaded()) {
                require(CrossbowWeaponMechanics.startReload(fixture.player(), bow, 200L), "Crossbow continuation refused");
            }
            CrossbowWeaponMechanics.advance(fixture.player(), bow, 300L);
            trace.add(Map.of("step", "complete", "state", crossbowSnapshot(fixture.player(), bow)));
            require(CrossbowWeaponMechanics.read(bow).loaded(), "Crossbow didn't seat owned arrow");
            // fireArrow must return a single arrow stack, and a second call must return an empty
            // stack.
            ItemStack fired = CrossbowWeaponMechanics.fireArrow(fixture.player(), bow);
            require(fired.m_150930_(Items.f_42412_) && fired.m_41613_() == 1, "Firing didn't transfer one real arrow");
            require(CrossbowWeaponMechanics.fireArrow(fixture.player(), bow).m_41619_(), "Duplicate arrow fired");
            trace.add(Map.of("step", "fire", "state", crossbowSnapshot(fixture.player(), bow)));
            for (Object checkpoint : trace) {
                @SuppressWarnings("unchecked")
                Map<String, Object> snapshot = (Map<String, Object>) ((Map<?, ?>) checkpoint).get("state");
                // Sums every place an arrow can be. For example, 5 in the quiver with 1 reserved
                // gives 5 + 0 + 1 + 0 = 6; once the seated arrow is fired it has left the player,
                // so the fire step must sum to 5.
                int conserved = (int) snapshot.get("quiverRounds") + (int) snapshot.get("loose")
                        + (int) snapshot.get("reserved") + ((boolean) snapshot.get("loaded") ? 1 : 0);
                require(conserved == (((Map<?, ?>) checkpoint).get("step").equals("fire") ? 5 : 6), "Native arrow conservation failed");
            }
            scenarios.add(Map.of("cut", resumeOffset, "checkpoints", trace));
        }

        // A fresh bow loaded for 80 ticks must fire a real projectile owned by the player with
        // pickup allowed, speed above 3 and the ShotFromCrossbow tag, and a second fire must
        // return null and leave the string uncocked.
        Fixture projectileFixture = breakFixture(helper);
        ItemStack projectileBow = new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_crossbow").get());
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "quiver"));
        require(CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Projectile reload refused");
        CrossbowWeaponMechanics.advance(projectileFixture.player(), projectileBow, 80L);
        AbstractArrow arrow = CrossbowProjectiles.fire(projectileFixture.player(), projectileBow, 16, 0.55F);
        require(arrow != null && arrow.m_19749_() == projectileFixture.player() && arrow.f_36705_ == AbstractArrow.Pickup.ALLOWED,
                "Native arrow owner/pickup lost");
        require(arrow.m_20184_().m_82553_() > 3.0 && arrow.m_20240_(new CompoundTag()).m_128471_("ShotFromCrossbow"),
                "Native arrow flight absent");
        require(CrossbowProjectiles.fire(projectileFixture.player(), projectileBow, 16, 0.55F) == null, "Projectile duplicate");
        require(!CrossbowWeaponMechanics.read(projectileBow).cocked(), "String stayed latched after shot");

        // The arrow is discarded and the inventory cleared before each of the following cases, so
        // they start from a known state.
        arrow.m_146870_();
        projectileFixture.player().m_150109_().m_6211_();
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        // An empty quiver plus pistol rounds in slot 1 must be refused; two loose arrows must then
        // be accepted, and cancelling must leave both in slot 1.
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 0, "empty"));
        projectileFixture.player().m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_9x18").get(), 8));
        require(!CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Pistol ammo accepted by bow");
        projectileFixture.player().m_150109_().m_6836_(1, new ItemStack(Items.f_42412_, 2));
        require(CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Loose vanilla arrow refused");
        CrossbowWeaponMechanics.cancel(projectileFixture.player(), projectileBow);
        require(projectileFixture.player().m_150109_().m_8020_(1).m_41613_() == 2, "Loose arrow cancel changed ownership");

        projectileFixture.player().m_150109_().m_6211_();
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "quiver"));
        // After reserving, slots 1 to 39 are filled, so cancel can only drop the one reserved
        // arrow; exactly one arrow must lie in the world.
        require(CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Full inventory reservation failed");
        for (int slot = 1; slot < 40; slot++) {
            projectileFixture.player().m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        }
        CrossbowWeaponMechanics.cancel(projectileFixture.player(), projectileBow);
        CrossbowWeaponMechanics.cancel(projectileFixture.player(), projectileBow);
        int world = helper.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0).stream()
                .filter(item -> item.m_32055_().m_150930_(Items.f_42412_)).mapToInt(item -> item.m_32055_().m_41613_()).sum();
        require(world == 1, "Reserved arrow lost or duplicated on full inventory cancellation");
        cleanup(helper);
        // Six cycles 100 ticks apart, each loading for 80 ticks and firing, must all succeed; the
        // seventh reload and shot must then fail, so a quiver of 6 gives exactly six arrows.
        projectileFixture.player().m_150109_().m_6211_();
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "finite"));
        int finiteShots = 0;
        for (int shot = 0; shot < 6; shot++) {
            require(CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, shot * 100L), "Finite quiver reload refused early");
            CrossbowWeaponMechanics.advance(projectileFixture.player(), projectileBow, shot * 100L + 80L);
            AbstractArrow finite = CrossbowProjectiles.fire(projectileFixture.player(), projectileBow, 16, 0.55F);
            require(finite != null, "Finite quiver shot refused early");
            finite.m_146870_();
            finiteShots++;
        }
        require(!CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 700L)
                        && CrossbowProjectiles.fire(projectileFixture.player(), projectileBow, 16, 0.55F) == null,
                "Empty quiver produced a seventh arrow");

        try {
            Files.writeString(Path.of("crossbow-server-trace.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "scenarios", scenarios, "nativeProjectile", true, "quiverBullet", "minecraft:arrow",
                    "fullInventoryArrowDrops", world, "finiteProjectileShots", finiteShots)));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        helper.m_177412_();
    }

    /**
     * Checks that the catalog routes weapon_crossbow to its own mechanism, then drives it through
     * real inputs. RELOAD must reserve and own the action, firing must be refused while busy, 80
     * ticks must load an arrow, and the state packet must keep the cocked flag and arrow stack.
     * FIRE must spawn exactly one arrow and a repeat none. A second reload interrupted by swapping
     * in weapon_m4a1 must release the reservation with 5 arrows still owned. The summary goes to
     * crossbow-input-checks.json.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowNormalInputOwnerAndPacketDispatch(GameTestHelper helper) {
        // The bow must be in the catalog with mechanism crossbow but not firearm-enabled, while
        // weapon_akm stays firearm-enabled, and its cycle path must point at the viewmodel file
        // named here.
        require(WeaponAnimationCatalog.forItem("weapon_crossbow") != null, "Canonical Crossbow absent from mechanism catalog");
        require(WeaponAnimationCatalog.mechanism("weapon_crossbow").equals("crossbow"), "Crossbow mechanism dispatch lost");
        require(!WeaponAnimationCatalog.firearmEnabled("weapon_crossbow"), "Crossbow entered magazine action runtime");
        require(WeaponAnimationCatalog.firearmEnabled("weapon_akm"), "Firearm action registry regressed");
        require(WeaponAnimationCatalog.mechanismPath("weapon_crossbow", "cycle")
                .equals("viewmodels/crossbow-cycle.json"), "Crossbow cycle disconnected");
        Fixture fixture = breakFixture(helper);
        ItemStack bow = new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_crossbow").get());
        WeaponItem item = (WeaponItem) bow.m_41720_();
        fixture.player().m_150109_().m_6836_(0, bow);
        fixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "input"));
        // handlesActions must be true for the bow so the normal input path reaches it even though
        // it isn't a firearm.
        require(WeaponMagazineState.handlesActions(bow), "Normal action dispatch excludes bow");

        WeaponActionManager.handleInput(fixture.player(), WeaponInputPacket.RELOAD, true);
        require(WeaponMagazineState.busy(bow) && WeaponActionManager.ownsAction(fixture.player(), bow), "R didn't reserve bow action");
        require(!item.tryFire(fixture.player(), bow), "Normal fire accepted busy bow");
        // StartTick is read back because the manager set it; 80 ticks from there must seat an
        // arrow.
        long started = WeaponMagazineState.read(bow).m_128454_("StartTick");
        WeaponMechanics.advance(fixture.player(), bow, started + 80L);
        require(CrossbowWeaponMechanics.read(bow).loaded(), "Normal advance didn't load arrow");
        // The state packet must carry the CrossbowCocked flag and a non-empty ArrowLoaded stack.
        WeaponHandlingStatePacket synchronizedState = new WeaponHandlingStatePacket(
                WeaponMagazineState.id(bow), WeaponMagazineState.read(bow).m_6426_());
        FriendlyByteBuf encoded = new FriendlyByteBuf(Unpooled.buffer());
        WeaponHandlingStatePacket.encode(synchronizedState, encoded);
        WeaponHandlingStatePacket decoded = WeaponHandlingStatePacket.decode(encoded);
        require(decoded.weaponId().equals(synchronizedState.weaponId())
                        && decoded.state().m_128471_("CrossbowCocked")
                        && !WeaponMagazineState.stack(decoded.state(), "ArrowLoaded").m_41619_(),
                "Bow packet lost cocked/arrow state");
        encoded.release();

        WeaponActionManager.handleInput(fixture.player(), WeaponInputPacket.FIRE, true);
        require(!CrossbowWeaponMechanics.read(bow).loaded(), "Normal fire didn't consume arrow");
        // Counts arrows within 10.0 of (2, 2, 2) whose owner is this player; exactly one must
        // exist after the first FIRE and still one after the second.
        List<Arrow> spawned = helper.m_238399_(EntityType.f_20548_, new BlockPos(2, 2, 2), 10.0).stream()
                .filter(arrow -> arrow.m_19749_() == fixture.player()).toList();
        require(spawned.size() == 1, "Normal fire didn't create exactly one arrow");
        WeaponActionManager.handleInput(fixture.player(), WeaponInputPacket.FIRE, true);
        require(helper.m_238399_(EntityType.f_20548_, new BlockPos(2, 2, 2), 10.0).stream()
                .filter(arrow -> arrow.m_19749_() == fixture.player()).count() == 1L, "Repeated trigger spawned another arrow");
        spawned.forEach(Entity::m_146870_);

        // Called on m_36335_ for the bow item before the second RELOAD, which must then start.
        fixture.player().m_36335_().m_41527_(item);
        WeaponActionManager.handleInput(fixture.player(), WeaponInputPacket.RELOAD, true);
        require(WeaponMagazineState.busy(bow), "Second R refused");
        // The bow moves to slot 1 and a weapon_m4a1 takes slot 0, and an AIM input lets the
        // manager see the swap.
        fixture.player().m_150109_().m_6836_(1, bow);
        fixture.player().m_150109_().m_6836_(0, new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_m4a1").get()));
        WeaponActionManager.handleInput(fixture.player(), WeaponInputPacket.AIM, true);
        require(!WeaponMagazineState.busy(bow) && WeaponMagazineState.stack(WeaponMagazineState.read(bow), "ArrowReserved").m_41619_(),
                "Switch left bow reservation active");
        Map<String, Object> afterSwitch = crossbowSnapshot(fixture.player(), bow);
        // 5 is the starting 6 minus the arrow fired earlier; the interrupted reservation must be
        // back in the quiver or loose in the inventory.
        require((int) afterSwitch.get("quiverRounds") + (int) afterSwitch.get("loose") == 5, "Switch lost arrow ownership");
        require(!item.tryFire(fixture.player(), bow), "Unequipped bow fired");
        WeaponActionManager.clear(fixture.player());
        try {
            Files.writeString(Path.of("crossbow-input-checks.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "passed", true, "inputDispatch", true, "projectiles", 1, "packetRoundTrip", true,
                    "ownerSwitch", true, "registryDispatch", true)));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        helper.m_177412_();
    }

    /**
     * Arrows are launched from a point raised 220 above the structure along three nearly vertical
     * directions at VanillaArrowFlight.CROSSBOW_SPEED. For 96 ticks each native entity tick must
     * match VanillaArrowFlight.tick within 1e-8 for position and 1e-10 for velocity. Frames
     * relative to the start and the worst position gap go to crossbow-air-flight-native.json.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowVanillaAirFlightParity(GameTestHelper helper) {
        Vec3 start = Vec3.m_82512_(helper.m_177449_(new BlockPos(2, 2, 2))).m_82520_(0.0, 220.0, 0.0);
        List<Object> acceptance = new ArrayList<>();
        double worst = 0.0;
        // The three directions are normalised and scaled to the same speed, so only the launch
        // direction differs between runs.
        for (Vec3 shotDirection : List.of(new Vec3(0.0, 1.0, 0.0), new Vec3(0.01, 1.0, 0.0), new Vec3(-0.01, 1.0, 0.01))) {
            Arrow arrow = new Arrow(helper.m_177100_(), start.f_82479_, start.f_82480_, start.f_82481_);
            Vec3 velocity = shotDirection.m_82541_().m_82490_(VanillaArrowFlight.CROSSBOW_SPEED);
            arrow.m_20256_(velocity);
            // The fluid check at the start block guards the air-only assumption the comparison
            // depends on.
            require(helper.m_177100_().m_6425_(BlockPos.m_274446_(start)).m_76178_(), "Air-flight fixture starts in fluid");
            VanillaArrowFlight.Frame exact = new VanillaArrowFlight.Frame(start, velocity);
            List<Object> frames = new ArrayList<>();
            // Tick 0 records the launch frame before either side moves; from tick 1 on the entity
            // and the exact frame each step once.
            for (int tick = 0; tick <= 96; tick++) {
                if (tick > 0) {
                    arrow.m_8119_();
                    exact = VanillaArrowFlight.tick(exact);
                }
                // worst keeps the largest position gap over all directions and ticks, recorded
                // even though the require already bounds each one.
                worst = Math.max(worst, arrow.m_20182_().m_82554_(exact.position()));
                require(arrow.m_20182_().m_82554_(exact.position()) < 1.0E-8D
                                && arrow.m_20184_().m_82554_(exact.velocity()) < 1.0E-10D,
                        "Native arrow/preview air trajectory differs at " + tick + " actual="
                                + arrow.m_20182_() + "/" + arrow.m_20184_()
                                + " expected=" + exact.position() + "/" + exact.velocity());
                Vec3 relative = arrow.m_20182_().m_82546_(start);
                Vec3 nativeVelocity = arrow.m_20184_();
                frames.add(Map.of("tick", tick, "position", new double[]{relative.f_82479_, relative.f_82480_, relative.f_82481_},
                        "velocity", new double[]{nativeVelocity.f_82479_, nativeVelocity.f_82480_, nativeVelocity.f_82481_}));
            }
            acceptance.add(Map.of("velocity", new double[]{velocity.f_82479_, velocity.f_82480_, velocity.f_82481_}, "frames", frames));
            arrow.m_146870_();
        }
        try {
            Files.writeString(Path.of("crossbow-air-flight-native.json"), new Gson().toJson(Map.of(
                    "traces", acceptance, "worst", worst)));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        helper.m_177412_();
    }

    /**
     * Arrow subclass whose seed method reseeds the entity's f_19796_ field, so its launch spread
     * repeats for a given seed; it always starts at 0, 200, 0.
     */
    private static final class SeededLaunchArrow extends Arrow {
        SeededLaunchArrow(Level level) {
            super(level, 0.0D, 200.0D, 0.0D);
        }

        void seed(long seed) {
            this.f_19796_.m_188584_(seed);
        }
    }

    /**
     * Records seeded arrow launch velocities and movement-adjusted spread values into a JSON trace.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowNativeLaunchAndAccuracy(GameTestHelper h) {
        List<Object> launches = new ArrayList<>();
        List<Object> accuracies = new ArrayList<>();
        SeededLaunchArrow shooter = new SeededLaunchArrow(h.m_177100_());

        // 3 seeds × 3 pitches × 3 yaws × 3 spreads × 2 ground states gives 162 launches; one
        // shooter is reused, with its movement and ground flag set again before each launch.
        for (int seed : new int[]{1, 42, 2026}) {
            for (float pitch : new float[]{-15f, 0f, 20f}) {
                for (float yaw : new float[]{150f, 180f, 205f}) {
                    for (float spread : new float[]{0f, .55f, 1.5f}) {
                        for (boolean grounded : new boolean[]{false, true}) {
                            Vec3 movement = new Vec3(.13, .08, -.04);
                            shooter.m_20256_(movement);
                            shooter.m_6853_(grounded);
                            SeededLaunchArrow arrow = new SeededLaunchArrow(h.m_177100_());
                            // Reseeding a new arrow right before m_37251_ makes the spread
                            // identical for equal seeds.
                            arrow.seed(seed);
                            arrow.m_37251_(shooter, pitch, yaw, 0f, VanillaArrowFlight.CROSSBOW_SPEED, spread);
                            Vec3 v = arrow.m_20184_();
                            launches.add(Map.of("seed", seed, "pitch", pitch, "yaw", yaw,
                                "spread", spread, "onGround", grounded,
                                "movement", new double[]{movement.f_82479_, movement.f_82480_, movement.f_82481_},
                                "velocity", new double[]{v.f_82479_, v.f_82480_, v.f_82481_}));
                            arrow.m_146870_();
                        }
                    }
                }
            }
        }

        // breakFixture only supplies a player. 2 × 2 × 2 × 2 × 3 combinations give 48 rows, each
        // calling WeaponAccuracy.adjustedSpread with base 0.55 and the aiming flag.
        FakePlayer player = breakFixture(h).player();
        for (boolean aiming : new boolean[]{false, true}) {
            for (boolean crouched : new boolean[]{false, true}) {
                for (boolean grounded : new boolean[]{false, true}) {
                    for (boolean sprinting : new boolean[]{false, true}) {
                        for (double speed : new double[]{0, .13, .5}) {
                            player.m_6853_(grounded);
                            player.m_20260_(crouched);
                            player.m_6858_(sprinting);
                            player.m_20334_(speed, .08, 0);
                            accuracies.add(Map.of("aiming", aiming, "crouched", crouched,
                                "onGround", grounded, "sprinting", sprinting,
                                "movement", new double[]{speed, .08, 0}, "base", .55f,
                                "spread", WeaponAccuracy.adjustedSpread(player, .55f, aiming)));
                        }
                    }
                }
            }
        }
        player.m_146870_();
        shooter.m_146870_();
        try {
            Files.writeString(Path.of("crossbow-launch-native.json"),
                new Gson().toJson(Map.of("launches", launches, "accuracies", accuracies)));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        h.m_177412_();
    }

    /**
     * Each weapon and variant row starts with an empty variant magazine installed and a full one
     * as spare. After 72 ticks the variant must be installed with capacity - 1 loaded and one
     * chambered, and ownership unchanged; one shot removes exactly one round. A reload cancelled
     * 15 ticks in must also conserve everything. Finally weapon_pm must refuse ammo_pm40b.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void expandedMagazineVariants(GameTestHelper h) {
        String[][] matrix = {
            {"weapon_m4a1", "ammo_stanag_double"},
            {"weapon_m4a1_legend", "ammo_stanag_double"},
            {"weapon_acr", "ammo_stanag_double"},
            {"weapon_pm", "ammo_pm10b"},
            {"weapon_pm", "ammo_pm20b"},
            {"weapon_pm", "ammo_pm30b"}
        };
        for (String[] row : matrix) {
            Fixture f = fixture(h, row[0], row[1], 0, false);
            int before = total(h, f, false);
            int count = total(h, f, true);
            // capacity is read the same way fixture sizes the spare, so after the reload capacity
            // - 1 must be loaded with the remaining round chambered.
            int capacity = new ItemStack(LDItems.ITEMS_BY_NAME.get(row[1]).get()).m_41776_();
            begin(f, 100);
            WeaponMechanics.advance(f.player(), f.weapon(), 100 + 72L);
            require(WeaponMagazineState.installed(f.weapon()).m_150930_(LDItems.ITEMS_BY_NAME.get(row[1]).get()),
                "Variant was replaced by default magazine");
            require(WeaponMagazineState.chambered(f.weapon())
                    && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon())) == capacity - 1,
                "Variant capacity or chamber feed incorrect");
            require(total(h, f, false) == before && total(h, f, true) == count,
                "Variant reload lost rounds or magazine ownership");
            require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1f) == WeaponMechanics.Shot.FIRED,
                "Variant cannot fire");
            require(total(h, f, false) == before - 1, "Variant shot consumed wrong round count");
            cleanup(h);

            // A fresh fixture for the interruption case, with its own before and count.
            Fixture interrupted = fixture(h, row[0], row[1], 0, false);
            before = total(h, interrupted, false);
            count = total(h, interrupted, true);
            begin(interrupted, 200);
            WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 200 + 15L);
            WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
            require(total(h, interrupted, false) == before && total(h, interrupted, true) == count,
                "Variant interruption duplicated or lost ammunition");
            cleanup(h);
        }

        Fixture wrong = fixture(h, "weapon_pm", "ammo_pm40b", 0, false);
        require(!WeaponMechanics.startReload(wrong.player(), wrong.weapon(), 300L),
            "9x18 PM accepted .40 S&W magazine");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * For every catalog entry and each weapon it lists, installing through the packet path must
     * succeed, survive a save, give recoil in (0, 2], and removal must return exactly one module
     * and leave the slot clear. GP30, M4_CARRY_HANDLE, BAYONET and BIPOD must not list weapon_pkp.
     * The observations go to expanded-attachment-server-trace.json.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void expandedAttachmentPlatformMatrix(GameTestHelper h) {
        ArrayList<Object> observations = new ArrayList<>();
        // A weapon_m4a1 fixture supplies the player for each pair, and its weapon is replaced by a
        // bare stack of the listed item.
        for (WeaponAttachmentCatalog.Entry entry : WeaponAttachmentCatalog.entries()) {
            for (String item : entry.compatibleWeapons()) {
                Fixture template = fixture(h, "weapon_m4a1", "ammo_stanag", 10, true);
                ItemStack weapon = new ItemStack(LDItems.ITEMS_BY_NAME.get(item).get());
                template.player().m_150109_().m_6836_(0, weapon);
                Fixture f = new Fixture(template.player(), weapon);
                f.player().m_150109_().m_6836_(1, attachment(entry.code()));
                changeAttachment(f, entry.slot(), entry.code(), true);
                require(WeaponAttachmentCatalog.hasAttachment(weapon, entry.slot(), entry.code()),
                    "Compatible platform rejected module: " + item + "/" + entry.code());
                require(inventoryAttachments(f, entry.code()) == 0, "Module duplicated on installation");
                ItemStack copy = ItemStack.m_41712_(weapon.m_41739_(new CompoundTag()));
                require(WeaponAttachmentCatalog.hasAttachment(copy, entry.slot(), entry.code()),
                    "Module lost on serialization");
                WeaponAttachmentEffects effect = WeaponAttachmentStats.forStack(weapon);
                // Recoil is only required to lie in (0, 2] here; the exact values are covered by
                // originalAttachmentRecoil for the modules listed there.
                require(effect.recoil() > 0 && effect.recoil() <= 2, "Invalid module recoil");
                changeAttachment(f, entry.slot(), entry.code(), false);
                require(inventoryAttachments(f, entry.code()) == 1
                    && !WeaponAttachmentCatalog.hasAttachment(weapon, entry.slot(), entry.code()),
                    "Removal lost module or left installed state");
                observations.add(Map.of("weapon", item, "code", entry.code(), "slot", entry.slot(),
                    "installed", true, "serialized", true, "returned", 1, "recoil", effect.recoil()));
                cleanup(h);
            }
        }
        for (String code : new String[]{"GP30", "M4_CARRY_HANDLE", "BAYONET", "BIPOD"}) {
            require(!WeaponAttachmentCatalog.byCode(code).compatibleWeapons().contains("weapon_pkp"),
                "Inappropriate PKP module reintroduced");
        }
        try {
            Files.writeString(Path.of("expanded-attachment-server-trace.json"), new Gson().toJson(observations));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        h.m_177412_();
    }

    /**
     * For every WeaponItem in the registry, shouldCauseReequipAnimation with slot change false
     * must say no for adding the first identity and for a state-and-flag update that has been
     * through a save. It must say yes for a slot change, a different Id, an empty stack or another
     * item. At least 18 weapons must be covered.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void weaponStateDoesNotReequip(GameTestHelper h) {
        int weapons = 0;
        for (var entry : LDItems.ITEMS_BY_NAME.entrySet()) {
            if (!(entry.getValue().get() instanceof WeaponItem item)) continue;
            ItemStack held = new ItemStack(item);
            // held keeps no Id while initialized gets one, so the first check covers the moment an
            // identity is first assigned.
            ItemStack initialized = held.m_41777_();
            WeaponMagazineState.ensureId(initialized);
            require(!item.shouldCauseReequipAnimation(held, initialized, false),
                entry.getKey() + ": initial identity lowers held weapon");
            held = initialized.m_41777_();
            // update starts from the identified copy and changes chamber, jam, action and start
            // tick, then goes through a save so the comparison uses a restored stack.
            ItemStack update = held.m_41777_();
            CompoundTag state = WeaponMagazineState.edit(update);
            state.m_128379_("Chamber", true);
            state.m_128379_("Jammed", true);
            state.m_128359_("Action", "reload_empty");
            state.m_128356_("StartTick", 100L);
            // A visual-only flag such as the laser toggle must not trigger a reequip either.
            update.m_41784_().m_128379_("LaserEnabled", true);
            ItemStack restored = ItemStack.m_41712_(update.m_41739_(new CompoundTag()));
            require(!item.shouldCauseReequipAnimation(held, restored, false),
                entry.getKey() + ": same weapon state update causes reequip");
            // The same pair with slot change true must still request a reequip.
            require(item.shouldCauseReequipAnimation(held, restored, true), "Slot switch must still equip");
            ItemStack other = held.m_41777_();
            // The same stack with a new random Id counts as a different weapon.
            WeaponMagazineState.edit(other).m_128362_("Id", UUID.randomUUID());
            require(item.shouldCauseReequipAnimation(held, other, false),
                "Different weapon identity must still equip");
            require(item.shouldCauseReequipAnimation(held, ItemStack.f_41583_, false), "Removing weapon must still unequip");
            require(item.shouldCauseReequipAnimation(held, new ItemStack(Items.f_42398_), false),
                "Different item must still equip");
            weapons++;
        }
        // A lower bound rather than an exact count, so adding weapons keeps passing while losing
        // some fails.
        require(weapons >= 18, "Weapon coverage unexpectedly reduced");
        h.m_177412_();
    }

    /**
     * After an AIM input the held weapon's count is set to 0, and the next player tick must drop
     * the aiming state. cancel is then called with an empty stack and with a non-weapon item
     * carrying a random Id, and neither may throw.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void removedWeaponDoesNotCrashCancel(GameTestHelper h) {
        Fixture f = fixture(h, "weapon_m4a1_legend", "ammo_stanag", 10, true);
        WeaponActionManager.handleInput(f.player(), WeaponInputPacket.AIM, true);
        f.weapon().m_41764_(0);
        WeaponActionManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, f.player()));
        require(!WeaponActionManager.isAiming(f.player()), "Removed weapon retained aiming state");
        WeaponMechanics.cancel(f.player(), ItemStack.f_41583_);
        ItemStack foreign = new ItemStack(Items.f_42398_);
        WeaponMagazineState.edit(foreign).m_128362_("Id", UUID.randomUUID());
        WeaponMechanics.cancel(f.player(), foreign);
        cleanup(h);
        h.m_177412_();
    }

    /**
     * First loading into a weapon that truly has no inventory magazine must not synthesize a removal.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void loadingWithoutInstalledMagazine(GameTestHelper h) {
        // Counts the weapons checked; the total must be exactly 16 at the end.
        int weapons = 0;
        for (var entry : LDItems.ITEMS_BY_NAME.entrySet()) {
            if (!(entry.getValue().get() instanceof WeaponItem item)) continue;
            String id = item.itemId();
            ItemStack probe = new ItemStack(item);
            // Weapons without magazine mechanics and break-action weapons are skipped, so the 16
            // counts magazine weapons only.
            if (!WeaponMagazineState.enabled(probe) || BreakActionWeaponMechanics.supports(probe)) continue;
            WeaponHandlingDefinition definition = WeaponHandlingDefinition.forItem(id);
            for (boolean chamber : new boolean[]{false, true}) {
                // rounds of -1 writes no Magazine entry, tried with and without a chambered round,
                // while the spare of the first listed type stays in slot 40.
                Fixture f = fixture(h, id, definition.magazineIds.get(0), -1, chamber);
                int rounds = total(h, f, false);
                int magazines = total(h, f, true);
                begin(f, 100);
                String action = WeaponMagazineState.read(f.weapon()).m_128461_("Action");
                // The chosen action's id must end in _no_magazine, and HadMagazine must be false
                // so nothing is removed that never existed.
                require(action.endsWith("_no_magazine"), id + ": missing-magazine load used extraction clip");
                require(!WeaponMagazineState.read(f.weapon()).m_128471_("HadMagazine"), id + ": invented an installed magazine");
                var clip = definition.clip(action);
                // None of the clip's events may be a detach, drop, stow or grasp, since there is
                // no magazine to take out.
                require(clip.events().stream().noneMatch(e -> Set.of("detach", "drop", "stow", "grasp").contains(e.type())),
                    id + ": phantom removal event");
                // Every tick from 0 to the clip's duration is advanced, and after each one no
                // Detached magazine may appear and ownership must hold; at the end a magazine must
                // be installed and a round chambered.
                for (int tick = 0; tick <= clip.durationTicks(); tick++) {
                    WeaponMechanics.advance(f.player(), f.weapon(), 100 + tick);
                    require(WeaponMagazineState.stack(WeaponMagazineState.read(f.weapon()), "Detached").m_41619_(),
                        id + ": phantom detached magazine");
                    require(total(h, f, false) == rounds && total(h, f, true) == magazines,
                        id + ": no-magazine load lost inventory ownership");
                }
                require(!WeaponMagazineState.installed(f.weapon()).m_41619_()
                    && WeaponMagazineState.chambered(f.weapon()), id + ": first loading did not insert/chamber");
                cleanup(h);
            }
            // By contrast, an empty installed magazine must select reload_empty; the action is
            // cancelled straight away since only the selection is checked.
            Fixture emptyInstalled = fixture(h, id, definition.magazineIds.get(0), 0, false);
            begin(emptyInstalled, 100);
            require(WeaponMagazineState.read(emptyInstalled.weapon()).m_128461_("Action").equals("reload_empty"),
                id + ": empty installed magazine skipped extraction");
            WeaponMechanics.cancel(emptyInstalled.player(), emptyInstalled.weapon());
            cleanup(h);
            weapons++;
        }
        // An exact count, so the failure message prints the new number whenever a weapon gains or
        // loses magazine mechanics.
        require(weapons == 16, "Missing-magazine weapon coverage changed: " + weapons);
        h.m_177412_();
    }
}
