package com.torvatia.lastdays.combat;
import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.animation.BreakActionState;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {

    private record Fixture(FakePlayer player, ItemStack weapon) {}

    /**
     * Defaults to the AK-74M. The spare magazine id must name a registered item or the lookup
     * fails.
     */
    private static Fixture fixture(GameTestHelper h, String next, int rounds, boolean chamber) {
        return fixture(h, "weapon_ak74m", next, rounds, chamber);
    }

    /**
     * A negative rounds value leaves the weapon with no installed magazine. The spare magazine in
     * slot 40 (the offhand) is always built full, so every fixture starts with a known total of
     * rounds.
     */
    private static Fixture fixture(GameTestHelper h, String weaponId, String next, int rounds, boolean chamber) {
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "WeaponTest"));
        BlockPos origin = h.m_177449_(new BlockPos(2, 2, 2));
        player.m_6034_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D);
        player.m_150110_().f_35937_ = false;
        // Selects hotbar slot 0 so the weapon placed there is the held item that the mechanics act
        // on.
        player.m_150109_().f_35977_ = 0;
        ItemStack weapon = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(weaponId).get());
        player.m_150109_().m_6836_(0, weapon);
        CompoundTag data = WeaponMagazineState.edit(weapon);
        WeaponMagazineState.ensureId(weapon);
        if (rounds >= 0) {
            WeaponMagazineState.put(data, "Magazine",
                    magazine(WeaponHandlingDefinition.forItem(weaponId).magazineIds.get(0), rounds, "old"));
        }
        data.m_128379_("Chamber", chamber);
        // Passing the item's own capacity as rounds makes magazine() store capacity minus
        // capacity, which is a full magazine.
        player.m_150109_().m_6836_(40, magazine(next, new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(next).get()).m_41776_(), "new"));
        return new Fixture(player, weapon);
    }

    /**
     * Rounds are stored as the remainder of capacity. For example, a capacity of 30 with 9 rounds
     * stores 21. The serial marks the stack as the "old" installed magazine or the "new" spare.
     */
    private static ItemStack magazine(String id, int rounds, String serial) {
        ItemStack stack = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get());
        stack.m_41721_(stack.m_41776_() - rounds);
        stack.m_41784_().m_128359_("TestSerial", serial);
        return stack;
    }

    private static void begin(Fixture f, long now) {
        require(WeaponMechanics.startReload(f.player, f.weapon, now), "Reload refused");
    }

    private static void require(boolean value, String detail) {
        if (!value) {
            throw new IllegalStateException(detail);
        }
    }

    /**
     * Counts every round the stack owns, wherever it sits, so a reload can be checked to neither
     * create nor lose ammunition. Nested slots are counted recursively, and a chambered round adds
     * 1.
     */
    private static int ownedRounds(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        if (stack.m_41720_() instanceof AmmoItem) {
            // A stacked magazine item holds its rounds once per item in the stack.
            return WeaponMagazineState.rounds(stack) * stack.m_41613_();
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && id.m_135827_().equals("lastdays") && id.m_135815_().startsWith("bullet_")) {
            return stack.m_41613_();
        }
        if (BreakActionWeaponMechanics.supports(stack)) {
            return BreakActionWeaponMechanics.read(stack).liveRounds()
                    + ownedRounds(WeaponMagazineState.stack(WeaponMagazineState.read(stack), "ShellReserved"))
                    + ownedRounds(WeaponMagazineState.stack(WeaponMagazineState.read(stack), "ShellExtracted"));
        }
        if (!WeaponMagazineState.enabled(stack)) {
            return 0;
        }
        CompoundTag root = WeaponMagazineState.read(stack);
        int total = root.m_128471_("Chamber") ? 1 : 0;
        // "Ejected" is counted here but not in ownedMagazines, so the rounds of an ejected
        // magazine still count even though the box no longer does.
        for (String slot : new String[] {"Magazine", "Detached", "Reserved", "Incoming", "Ejected"}) {
            total += ownedRounds(WeaponMagazineState.stack(root, slot));
        }
        return total;
    }

    /**
     * Counts magazine boxes rather than rounds, including any held inside the weapon's transfer
     * slots.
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
     * Adds dropped items near the test origin, but only those whose saved Thrower UUID is this
     * fake player's. This keeps stray entities out of the conservation check.
     */
    private static int total(GameTestHelper h, Fixture f, boolean magazines) {
        int total = 0;
        for (int slot = 0; slot < f.player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = f.player.m_150109_().m_8020_(slot);
            total += magazines ? ownedMagazines(stack) : ownedRounds(stack);
        }
        for (ItemEntity item : h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D)) {
            CompoundTag data = item.m_20240_(new CompoundTag());
            if (data.m_128403_("Thrower") && f.player.m_20148_().equals(data.m_128342_("Thrower"))) {
                total += magazines ? ownedMagazines(item.m_32055_()) : ownedRounds(item.m_32055_());
            }
        }
        return total;
    }

    /**
     * Clears dropped items near the origin so they do not count toward a later step.
     */
    private static void cleanup(GameTestHelper h) {
        h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).forEach(Entity::m_146870_);
    }

    private static Fixture breakFixture(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "BM16Test"));
        BlockPos origin = h.m_177449_(new BlockPos(2, 2, 2));
        player.m_6034_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D);
        player.m_150109_().f_35977_ = 0;
        ItemStack weapon = new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get("weapon_bm16").get());
        player.m_150109_().m_6836_(0, weapon);
        return new Fixture(player, weapon);
    }

    private static void breakTrace(GameTestHelper h, Fixture f, List<Object> trace, String label) {
        BreakActionState action = BreakActionWeaponMechanics.read(f.weapon);
        int inventory = 0;
        int world = 0;
        // Starts at slot 1 so the shotgun in slot 0 is not counted as inventory. Its rounds are
        // reported through the chambers and reserved fields.
        for (int slot = 1; slot < f.player.m_150109_().m_6643_(); slot++) {
            inventory += ownedRounds(f.player.m_150109_().m_8020_(slot));
        }
        // Unlike total(), this counts every nearby item regardless of thrower.
        for (ItemEntity item : h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D)) {
            world += ownedRounds(item.m_32055_());
        }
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
     * The file is written relative to the working directory. A failed write fails the test instead
     * of silently leaving an old trace.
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

    private static void pkpTrace(GameTestHelper h, Fixture f, List<Object> trace, String label) {
        CompoundTag root = WeaponMagazineState.read(f.weapon);
        trace.add(Map.of("step", label,
                "loaded", WeaponMagazineState.installed(f.weapon).m_41619_() ? -1
                        : WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)),
                "chamber", root.m_128471_("Chamber"), "jammed", root.m_128471_("Jammed"),
                "feed", root.m_128451_("FeedState"), "action", root.m_128461_("Action"),
                "rounds", total(h, f, false), "boxes", total(h, f, true)));
    }

    private static void jngTrace(GameTestHelper h, Fixture f, List<Object> trace, String label) {
        CompoundTag root = WeaponMagazineState.read(f.weapon);
        // Map.of takes at most ten pairs, so the last two fields are added to a mutable copy.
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

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void jng90NormalInputAutomaticCycleAndResume(GameTestHelper h) {
        // 9 rounds in the magazine, one chambered, plus the full spare magazine make up the
        // starting total.
        Fixture f = fixture(h, "weapon_jng90", "ammo_jng", 9, true);
        int rounds = total(h, f, false);
        WeaponActionManager.handleInput(f.player, (byte) 0, true);
        WeaponActionManager.handleInput(f.player, (byte) 0, false);
        require(WeaponMagazineState.busy(f.weapon)
                && WeaponActionManager.ownsAction(f.player, f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128461_("Action")
                        .equals("cycle_bolt"), "Normal JNG90 fire did not own automatic bolt cycle");
        // Firing spends only the chambered round. The bolt must not feed or eject until extraction
        // is reached.
        require(total(h, f, false) == rounds - 1 && !WeaponMagazineState.chambered(f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128454_("BoltEjectionSerial") == 0L,
                "Normal JNG90 fire auto-fed/ejected before extraction");
        long start = WeaponMagazineState.read(f.weapon).m_128454_("StartTick");
        WeaponMechanics.advance(f.player, f.weapon, start + 25L);
        // The first input 2 interrupts the cycle 25 ticks in, and the elapsed time must be kept.
        WeaponActionManager.handleInput(f.player, (byte) 2, true);
        require(!WeaponMagazineState.busy(f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128451_("BoltResumeTicks") == 25,
                "Normal JNG90 cancel lost exact cycle tick");
        // A second input 2 resumes from tick 25 rather than restarting, and must not be blocked by
        // the shot cooldown.
        WeaponActionManager.handleInput(f.player, (byte) 2, true);
        require(WeaponMagazineState.busy(f.weapon)
                && WeaponMagazineState.read(f.weapon).m_128451_("ElapsedTicks") == 25,
                "Normal JNG90 resume restarted cycle or was blocked by shot cooldown");
        // A cursor of 2 means the events already applied before the interrupt are not replayed.
        require(WeaponMagazineState.read(f.weapon)
                .m_128451_("EventCursor") == 2,
                "JNG90 resumed already applied extraction events");
        long resumedStart = WeaponMagazineState.read(f.weapon).m_128454_("StartTick");
        WeaponMechanics.advance(f.player, f.weapon, resumedStart + 47L);
        // Feeding moves one round from magazine to chamber (9 to 8), so the owned total stays one
        // below the start.
        require(WeaponMagazineState.chambered(f.weapon)
                && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon)) == 8
                && total(h, f, false) == rounds - 1, "Normal JNG90 resumed cycle consumed wrong rounds");
        // Exactly one ejection, and it is the spent case, not a live round.
        require(WeaponMagazineState.read(f.weapon).m_128454_("BoltEjectionSerial") == 1L
                && !WeaponMagazineState.read(f.weapon).m_128471_("BoltEjectionLive"),
                "Normal JNG90 cycle duplicated or changed spent case");
        WeaponActionManager.clear(f.player);
        cleanup(h);
        h.m_177412_();
    }
}
