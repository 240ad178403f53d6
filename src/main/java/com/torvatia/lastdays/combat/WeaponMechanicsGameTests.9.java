package com.torvatia.lastdays.combat;

import com.google.gson.Gson;
import com.torvatia.lastdays.animation.WeaponAttachmentEffects;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentStats;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.registry.LDItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {
    /**
     * Records seeded arrow launch velocities and movement-adjusted spread values into a JSON trace.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowNativeLaunchAndAccuracy(GameTestHelper h) {
        // Launch results and movement-adjusted spreads are gathered into these lists and written
        // together as one JSON trace.
        List<Object> launches = new ArrayList<>();
        List<Object> accuracies = new ArrayList<>();
        SeededLaunchArrow shooter = new SeededLaunchArrow(h.m_177100_());

        for (int seed : new int[]{1, 42, 2026}) {
            for (float pitch : new float[]{-15f, 0f, 20f}) {
                for (float yaw : new float[]{150f, 180f, 205f}) {
                    for (float spread : new float[]{0f, .55f, 1.5f}) {
                        for (boolean grounded : new boolean[]{false, true}) {
                            // The movement vector is fixed and only the ground flag varies, so
                            // differences between paired entries come from that flag alone.
                            Vec3 movement = new Vec3(.13, .08, -.04);
                            shooter.m_20256_(movement);
                            shooter.m_6853_(grounded);
                            SeededLaunchArrow arrow = new SeededLaunchArrow(h.m_177100_());
                            // Each combination uses a fresh arrow seeded before launch, so the
                            // same seed, angles and spread always give the same recorded velocity.
                            // Three seeds, pitches, yaws and spreads and two ground states give
                            // 162 trace entries.
                            arrow.seed(seed);
                            arrow.m_37251_(shooter, pitch, yaw, 0f, 3.15f, spread);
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

        FakePlayer player = breakFixture(h).player();
        for (boolean aiming : new boolean[]{false, true}) {
            for (boolean crouched : new boolean[]{false, true}) {
                for (boolean grounded : new boolean[]{false, true}) {
                    for (boolean sprinting : new boolean[]{false, true}) {
                        // 2 x 2 x 2 x 2 x 3 gives 48 accuracy entries. All use a base spread of
                        // .55, which is also the middle launch spread.
                        for (double speed : new double[]{0, .13, .5}) {
                            player.m_6853_(grounded);
                            player.m_20260_(crouched);
                            player.m_6858_(sprinting);
                            player.m_20334_(speed, .08, 0);
                            // Aiming is not applied to the player; it is only passed to the spread
                            // calculation.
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
        // The path is relative, so the trace lands in the working directory of the test run.
        try {
            Files.writeString(Path.of("crossbow-launch-native.json"),
                new Gson().toJson(Map.of("launches", launches, "accuracies", accuracies)));
        } catch (IOException ex) {
            // A failed trace write is rethrown unchecked so the test fails instead of passing with
            // no output.
            throw new IllegalStateException(ex);
        }
        h.m_177412_();
    }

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
            int capacity = new ItemStack(LDItems.ITEMS_BY_NAME.get(row[1]).get()).m_41776_();
            begin(f, 100);
            // The reload started at tick 100 is advanced to tick 172, and the checks below expect
            // it to be finished by then. One round moves to the chamber, so a 20-round magazine
            // ends at 19 plus the chambered round.
            WeaponMechanics.advance(f.player(), f.weapon(), 100 + 72L);
            require(WeaponMagazineState.installed(f.weapon()).m_150930_(LDItems.ITEMS_BY_NAME.get(row[1]).get()),
                "Variant was replaced by default magazine");
            require(WeaponMagazineState.chambered(f.weapon())
                    && WeaponMagazineState.rounds(WeaponMagazineState.installed(f.weapon())) == capacity - 1,
                "Variant capacity or chamber feed incorrect");
            // A finished reload may move ammunition and magazines but never create or destroy
            // them. Both totals must match the counts taken before it started.
            require(total(h, f, false) == before && total(h, f, true) == count,
                "Variant reload lost rounds or magazine ownership");
            require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1f) == WeaponMechanics.Shot.FIRED,
                "Variant cannot fire");
            require(total(h, f, false) == before - 1, "Variant shot consumed wrong round count");
            cleanup(h);

            Fixture interrupted = fixture(h, row[0], row[1], 0, false);
            before = total(h, interrupted, false);
            count = total(h, interrupted, true);
            begin(interrupted, 200);
            // The reload is cancelled 15 ticks in, mid-action, and both totals must still equal
            // the pre-reload counts, so nothing detached during the action may be lost or doubled.
            WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 200 + 15L);
            WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
            require(total(h, interrupted, false) == before && total(h, interrupted, true) == count,
                "Variant interruption duplicated or lost ammunition");
            cleanup(h);
        }

        // A magazine of a different calibre must be refused before any reload begins.
        Fixture wrong = fixture(h, "weapon_pm", "ammo_pm40b", 0, false);
        require(!WeaponMechanics.startReload(wrong.player(), wrong.weapon(), 300L),
            "9x18 PM accepted .40 S&W magazine");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void expandedAttachmentPlatformMatrix(GameTestHelper h) {
        ArrayList<Object> observations = new ArrayList<>();
        for (WeaponAttachmentCatalog.Entry entry : WeaponAttachmentCatalog.entries()) {
            for (String item : entry.compatibleWeapons()) {
                // The fixture is built with a known platform, then its slot 0 stack is replaced by
                // the weapon under test. A new Fixture is wrapped around that stack so later calls
                // act on it.
                Fixture template = fixture(h, "weapon_m4a1", "ammo_stanag", 10, true);
                ItemStack weapon = new ItemStack(LDItems.ITEMS_BY_NAME.get(item).get());
                template.player().m_150109_().m_6836_(0, weapon);
                Fixture f = new Fixture(template.player(), weapon);
                f.player().m_150109_().m_6836_(1, attachment(entry.code()));
                changeAttachment(f, entry.slot(), entry.code(), true);
                require(WeaponAttachmentCatalog.hasAttachment(weapon, entry.slot(), entry.code()),
                    "Compatible platform rejected module: " + item + "/" + entry.code());
                require(inventoryAttachments(f, entry.code()) == 0, "Module duplicated on installation");
                // A save and reload of the stack checks that the installed module survives
                // serialization.
                ItemStack copy = ItemStack.m_41712_(weapon.m_41739_(new CompoundTag()));
                require(WeaponAttachmentCatalog.hasAttachment(copy, entry.slot(), entry.code()),
                    "Module lost on serialization");
                WeaponAttachmentEffects effect = WeaponAttachmentStats.forStack(weapon);
                // Every module's recoil value must lie in the range (0, 2].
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
        // These modules must never list the PKP as compatible.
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

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void weaponStateDoesNotReequip(GameTestHelper h) {
        int weapons = 0;
        for (var entry : LDItems.ITEMS_BY_NAME.entrySet()) {
            if (!(entry.getValue().get() instanceof WeaponItem item)) continue;
            ItemStack held = new ItemStack(item);
            // Only the copy receives an identity, so assigning the first identity must not count
            // as a different weapon.
            ItemStack initialized = held.m_41777_();
            WeaponMagazineState.ensureId(initialized);
            require(!item.shouldCauseReequipAnimation(held, initialized, false),
                entry.getKey() + ": initial identity lowers held weapon");
            held = initialized.m_41777_();
            ItemStack update = held.m_41777_();
            CompoundTag state = WeaponMagazineState.edit(update);
            state.m_128379_("Chamber", true);
            state.m_128379_("Jammed", true);
            state.m_128359_("Action", "reload_empty");
            state.m_128356_("StartTick", 100L);
            // A visual-only flag such as the laser toggle must not trigger a reequip either.
            update.m_41784_().m_128379_("LaserEnabled", true);
            // The update goes through a save and reload, so only the identity may decide
            // re-equipping, not any changed state field.
            ItemStack restored = ItemStack.m_41712_(update.m_41739_(new CompoundTag()));
            require(!item.shouldCauseReequipAnimation(held, restored, false),
                entry.getKey() + ": same weapon state update causes reequip");
            // Passing true for the slot-change argument must still re-equip even when the weapon
            // is otherwise the same.
            require(item.shouldCauseReequipAnimation(held, restored, true), "Slot switch must still equip");
            ItemStack other = held.m_41777_();
            // A new random Id makes the stack a different weapon even with identical state.
            WeaponMagazineState.edit(other).m_128362_("Id", UUID.randomUUID());
            require(item.shouldCauseReequipAnimation(held, other, false),
                "Different weapon identity must still equip");
            require(item.shouldCauseReequipAnimation(held, ItemStack.f_41583_, false), "Removing weapon must still unequip");
            require(item.shouldCauseReequipAnimation(held, new ItemStack(Items.f_42398_), false),
                "Different item must still equip");
            weapons++;
        }
        // A lower bound, so new weapons pass but losing any weapon item from the registry fails.
        require(weapons >= 18, "Weapon coverage unexpectedly reduced");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void removedWeaponDoesNotCrashCancel(GameTestHelper h) {
        Fixture f = fixture(h, "weapon_m4a1_legend", "ammo_stanag", 10, true);
        // Aiming is started first, so the tick below has aiming state to clear once the held
        // weapon is gone.
        WeaponActionManager.handleInput(f.player(), (byte) 1, true);
        f.weapon().m_41764_(0);
        WeaponActionManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, f.player()));
        require(!WeaponActionManager.isAiming(f.player()), "Removed weapon retained aiming state");
        // Cancelling with an empty stack, or with a foreign item that carries an Id, must return
        // without throwing. The test passes by reaching the end.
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
        int weapons = 0;
        for (var entry : LDItems.ITEMS_BY_NAME.entrySet()) {
            if (!(entry.getValue().get() instanceof WeaponItem item)) continue;
            String id = item.itemId();
            ItemStack probe = new ItemStack(item);
            // Weapons without magazine state and break-action weapons have no no-magazine path and
            // are skipped.
            if (!WeaponMagazineState.enabled(probe) || BreakActionWeaponMechanics.supports(probe)) continue;
            WeaponHandlingDefinition definition = WeaponHandlingDefinition.forItem(id);
            for (boolean chamber : new boolean[]{false, true}) {
                // Unlike the 0 used for the empty installed magazine below, -1 sets up the case
                // this test covers: loading with no magazine in the weapon.
                Fixture f = fixture(h, id, definition.magazineIds.get(0), -1, chamber);
                int rounds = total(h, f, false);
                int magazines = total(h, f, true);
                begin(f, 100);
                String action = WeaponMagazineState.read(f.weapon()).m_128461_("Action");
                require(action.endsWith("_no_magazine"), id + ": missing-magazine load used extraction clip");
                require(!WeaponMagazineState.read(f.weapon()).m_128471_("HadMagazine"), id + ": invented an installed magazine");
                var clip = definition.clip(action);
                require(clip.events().stream().noneMatch(e -> Set.of("detach", "drop", "stow", "grasp").contains(e.type())),
                    id + ": phantom removal event");
                // The bound is inclusive so the final tick of the clip is checked too. Inventory
                // ownership and the absence of a detached magazine must hold on every tick, not
                // only at the end.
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
            // An installed but empty magazine must still go through the extraction action, unlike
            // the no-magazine path above.
            Fixture emptyInstalled = fixture(h, id, definition.magazineIds.get(0), 0, false);
            begin(emptyInstalled, 100);
            require(WeaponMagazineState.read(emptyInstalled.weapon()).m_128461_("Action").equals("reload_empty"),
                id + ": empty installed magazine skipped extraction");
            WeaponMechanics.cancel(emptyInstalled.player(), emptyInstalled.weapon());
            cleanup(h);
            weapons++;
        }
        // An exact count, so adding or dropping a magazine weapon without updating this test fails
        // it.
        require(weapons == 16, "Missing-magazine weapon coverage changed: " + weapons);
        h.m_177412_();
    }

    private static final class SeededLaunchArrow extends Arrow {
        SeededLaunchArrow(Level level) {
            super(level, 0d, 200d, 0d);
        }

        void seed(long value) {
            this.f_19796_.m_188584_(value);
        }
    }

    private record Fixture(FakePlayer player, ItemStack weapon) {
    }
}
