package com.torvatia.lastdays.combat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.animation.VanillaArrowFlight;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.network.WeaponHandlingStatePacket;
import com.torvatia.lastdays.registry.LDItems;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {
    private record Fixture(FakePlayer player, ItemStack weapon) {}

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowQuiverArrowOwnershipAndProjectile(GameTestHelper helper) {
        AmmoItem quiverItem = (AmmoItem) LDItems.ITEMS_BY_NAME.get("ammo_quiver").get();
        require(quiverItem.bulletItem() == Items.f_42412_, "Quiver must contain vanilla arrows, not pistol cartridges");
        List<Object> scenarios = new ArrayList<>();
        // Offsets cluster one tick either side of 44, 64 and 80, and 0 makes no progress at all.
        // 80 is the span after which the reloads below (start at 0, advance to 80) can fire.
        for (int resumeOffset : new int[]{0, 43, 44, 45, 63, 64, 65, 79, 80}) {
            Fixture fixture = breakFixture(helper);
            ItemStack bow = new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_crossbow").get());
            fixture.player().m_150109_().m_6836_(0, bow);
            fixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "quiver"));
            List<Object> trace = new ArrayList<>();
            trace.add(Map.of("step", "initial", "state", crossbowSnapshot(fixture.player(), bow)));
            require(CrossbowWeaponMechanics.startReload(fixture.player(), bow, 100L), "Crossbow reload refused");
            trace.add(Map.of("step", "start", "state", crossbowSnapshot(fixture.player(), bow)));
            // A second startReload at the same tick must be refused, so one reload never takes two
            // arrows.
            require(!CrossbowWeaponMechanics.startReload(fixture.player(), bow, 100L), "Duplicate crossbow reservation");
            require(CrossbowProjectiles.fire(fixture.player(), bow, 16, 0.55F) == null, "Busy bow spawned arrow");
            // Advancing twice to the same tick must change nothing the second time. The two
            // cancels below are checked the same way.
            CrossbowWeaponMechanics.advance(fixture.player(), bow, 100L + resumeOffset);
            CrossbowWeaponMechanics.advance(fixture.player(), bow, 100L + resumeOffset);
            trace.add(Map.of("step", "advance", "state", crossbowSnapshot(fixture.player(), bow)));
            CrossbowWeaponMechanics.cancel(fixture.player(), bow);
            CrossbowWeaponMechanics.cancel(fixture.player(), bow);
            trace.add(Map.of("step", "cancel", "state", crossbowSnapshot(fixture.player(), bow)));
            // The copy is rebuilt from a tag the bow wrote. It must report the same cocked and
            // loaded flags as the bow itself.
            ItemStack copy = ItemStack.m_41712_(bow.m_41739_(new CompoundTag()));
            require(CrossbowWeaponMechanics.read(copy).cocked() == CrossbowWeaponMechanics.read(bow).cocked()
                            && CrossbowWeaponMechanics.read(copy).loaded() == CrossbowWeaponMechanics.read(bow).loaded(),
                    "Crossbow NBT lost state");
            // Reload only restarts if cancel left the bow unloaded. For offsets where the arrow
            // had already seated, starting again would be wrong.
            if (!CrossbowWeaponMechanics.read(bow).loaded()) {
                require(CrossbowWeaponMechanics.startReload(fixture.player(), bow, 200L), "Crossbow continuation refused");
            }
            // 300 is well past 200 + 80, so any restarted reload has finished by now.
            CrossbowWeaponMechanics.advance(fixture.player(), bow, 300L);
            trace.add(Map.of("step", "complete", "state", crossbowSnapshot(fixture.player(), bow)));
            require(CrossbowWeaponMechanics.read(bow).loaded(), "Crossbow didn't seat owned arrow");
            ItemStack fired = CrossbowWeaponMechanics.fireArrow(fixture.player(), bow);
            require(fired.m_150930_(Items.f_42412_) && fired.m_41613_() == 1, "Firing didn't transfer one real arrow");
            // Only the first fireArrow may hand out a stack. The second call checks that the
            // seated arrow cannot be given out twice.
            require(CrossbowWeaponMechanics.fireArrow(fixture.player(), bow).m_41619_(), "Duplicate arrow fired");
            trace.add(Map.of("step", "fire", "state", crossbowSnapshot(fixture.player(), bow)));
            for (Object checkpoint : trace) {
                @SuppressWarnings("unchecked")
                Map<String, Object> snapshot = (Map<String, Object>) ((Map<?, ?>) checkpoint).get("state");
                // Ownership must be conserved at every checkpoint: quiver rounds + loose +
                // reserved + 1 if loaded must equal the 6 the quiver started with. After "fire" it
                // must be 5, because one arrow left as the stack that fireArrow returned. Example:
                // right after start, 5 in the quiver + 1 reserved = 6.
                int conserved = (int) snapshot.get("quiverRounds") + (int) snapshot.get("loose")
                        + (int) snapshot.get("reserved") + ((boolean) snapshot.get("loaded") ? 1 : 0);
                require(conserved == (((Map<?, ?>) checkpoint).get("step").equals("fire") ? 5 : 6), "Native arrow conservation failed");
            }
            // Each scenario is keyed by its offset, so the trace file shows which cut broke
            // conservation.
            scenarios.add(Map.of("cut", resumeOffset, "checkpoints", trace));
        }

        Fixture projectileFixture = breakFixture(helper);
        ItemStack projectileBow = new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_crossbow").get());
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "quiver"));
        // This fixture starts at tick 0 and advances to 80, giving a fully loaded bow without the
        // cut scenarios.
        require(CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Projectile reload refused");
        CrossbowWeaponMechanics.advance(projectileFixture.player(), projectileBow, 80L);
        AbstractArrow arrow = CrossbowProjectiles.fire(projectileFixture.player(), projectileBow, 16, 0.55F);
        require(arrow != null && arrow.m_19749_() == projectileFixture.player() && arrow.f_36705_ == AbstractArrow.Pickup.ALLOWED,
                "Native arrow owner/pickup lost");
        // Speed above 3.0 and the ShotFromCrossbow tag together show the arrow left with crossbow
        // launch data.
        require(arrow.m_20184_().m_82553_() > 3.0 && arrow.m_20240_(new CompoundTag()).m_128471_("ShotFromCrossbow"),
                "Native arrow flight absent");
        require(CrossbowProjectiles.fire(projectileFixture.player(), projectileBow, 16, 0.55F) == null, "Projectile duplicate");
        // Firing must also clear cocked, or the next reload would start from a latched string.
        require(!CrossbowWeaponMechanics.read(projectileBow).cocked(), "String stayed latched after shot");

        arrow.m_146870_();
        projectileFixture.player().m_150109_().m_6211_();
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        // The quiver is empty, so the only ammo available is loose items in slot 1. Pistol rounds
        // there must be refused.
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 0, "empty"));
        projectileFixture.player().m_150109_().m_6836_(1, new ItemStack(LDItems.ITEMS_BY_NAME.get("bullet_9x18").get(), 8));
        require(!CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Pistol ammo accepted by bow");
        projectileFixture.player().m_150109_().m_6836_(1, new ItemStack(Items.f_42412_, 2));
        require(CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Loose vanilla arrow refused");
        CrossbowWeaponMechanics.cancel(projectileFixture.player(), projectileBow);
        // Cancelling a reload fed from loose arrows must put the count in slot 1 back to exactly
        // 2.
        require(projectileFixture.player().m_150109_().m_8020_(1).m_41613_() == 2, "Loose arrow cancel changed ownership");

        projectileFixture.player().m_150109_().m_6211_();
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "quiver"));
        require(CrossbowWeaponMechanics.startReload(projectileFixture.player(), projectileBow, 0L), "Full inventory reservation failed");
        for (int slot = 1; slot < 40; slot++) {
            projectileFixture.player().m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
        }
        CrossbowWeaponMechanics.cancel(projectileFixture.player(), projectileBow);
        CrossbowWeaponMechanics.cancel(projectileFixture.player(), projectileBow);
        // Slots 1 to 39 are full, so the reserved arrow has nowhere to return. Exactly one
        // matching stack count may show up on the ground near (2, 2, 2), even though cancel ran
        // twice.
        int world = helper.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0).stream()
                .filter(item -> item.m_32055_().m_150930_(Items.f_42412_)).mapToInt(item -> item.m_32055_().m_41613_()).sum();
        require(world == 1, "Reserved arrow lost or duplicated on full inventory cancellation");
        cleanup(helper);
        projectileFixture.player().m_150109_().m_6211_();
        projectileFixture.player().m_150109_().m_6836_(0, projectileBow);
        projectileFixture.player().m_150109_().m_6836_(40, magazine("ammo_quiver", 6, "finite"));
        int finiteShots = 0;
        // Six cycles spaced 100 ticks apart, each advanced 80 ticks past its start, use up the
        // quiver's 6 arrows. A seventh reload at 700 must fail, and so must firing.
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
            // Wrapping the write error makes the test fail instead of passing without its trace
            // file.
            throw new IllegalStateException(exception);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowNormalInputOwnerAndPacketDispatch(GameTestHelper helper) {
        // The crossbow must use its own mechanism, not the magazine firearm runtime. weapon_akm is
        // the control that must stay enabled.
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
        // The bow is still expected to go through normal action dispatch, even though it is not a
        // firearm.
        require(WeaponMagazineState.handlesActions(bow), "Normal action dispatch excludes bow");

        WeaponActionManager.handleInput(fixture.player(), (byte) 2, true);
        require(WeaponMagazineState.busy(bow) && WeaponActionManager.ownsAction(fixture.player(), bow), "R didn't reserve bow action");
        require(!item.tryFire(fixture.player(), bow), "Normal fire accepted busy bow");
        // The advance is taken relative to the recorded StartTick, so the test does not depend on
        // the server's current tick.
        long started = WeaponMagazineState.read(bow).m_128454_("StartTick");
        WeaponMechanics.advance(fixture.player(), bow, started + 80L);
        require(CrossbowWeaponMechanics.read(bow).loaded(), "Normal advance didn't load arrow");
        // The state is sent through encode and decode. The cocked flag and the loaded arrow stack
        // must both survive the round trip.
        WeaponHandlingStatePacket synchronizedState = new WeaponHandlingStatePacket(
                WeaponMagazineState.id(bow), WeaponMagazineState.read(bow).m_6426_());
        FriendlyByteBuf encoded = new FriendlyByteBuf(Unpooled.buffer());
        WeaponHandlingStatePacket.encode(synchronizedState, encoded);
        WeaponHandlingStatePacket decoded = WeaponHandlingStatePacket.decode(encoded);
        require(decoded.weaponId().equals(synchronizedState.weaponId())
                        && decoded.state().m_128471_("CrossbowCocked")
                        && !WeaponMagazineState.stack(decoded.state(), "ArrowLoaded").m_41619_(),
                "Bow packet lost cocked/arrow state");
        // Unpooled buffers are reference counted, so this one is released explicitly once it has
        // been read.
        encoded.release();

        WeaponActionManager.handleInput(fixture.player(), (byte) 0, true);
        require(!CrossbowWeaponMechanics.read(bow).loaded(), "Normal fire didn't consume arrow");
        // Counting only arrows owned by the fixture player keeps other entities in range out of
        // the count.
        List<Arrow> spawned = helper.m_238399_(EntityType.f_20548_, new BlockPos(2, 2, 2), 10.0).stream()
                .filter(arrow -> arrow.m_19749_() == fixture.player()).toList();
        require(spawned.size() == 1, "Normal fire didn't create exactly one arrow");
        // With nothing loaded, a second fire input must leave the owned arrow count at 1.
        WeaponActionManager.handleInput(fixture.player(), (byte) 0, true);
        require(helper.m_238399_(EntityType.f_20548_, new BlockPos(2, 2, 2), 10.0).stream()
                .filter(arrow -> arrow.m_19749_() == fixture.player()).count() == 1L, "Repeated trigger spawned another arrow");
        spawned.forEach(Entity::m_146870_);

        fixture.player().m_36335_().m_41527_(item);
        WeaponActionManager.handleInput(fixture.player(), (byte) 2, true);
        require(WeaponMagazineState.busy(bow), "Second R refused");
        // The bow moves to slot 1 and another weapon takes slot 0. Input 1 must then drop the
        // pending reservation.
        fixture.player().m_150109_().m_6836_(1, bow);
        fixture.player().m_150109_().m_6836_(0, new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_m4a1").get()));
        WeaponActionManager.handleInput(fixture.player(), (byte) 1, true);
        require(!WeaponMagazineState.busy(bow) && WeaponMagazineState.stack(WeaponMagazineState.read(bow), "ArrowReserved").m_41619_(),
                "Switch left bow reservation active");
        Map<String, Object> afterSwitch = crossbowSnapshot(fixture.player(), bow);
        // 5 = the original 6 minus the arrow fired earlier. The cancelled reservation has to be
        // back in the quiver or loose.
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

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void crossbowVanillaAirFlightParity(GameTestHelper helper) {
        // Starting 220 blocks up keeps the flight away from the structure. The fluid check below
        // confirms the start point is empty of fluid.
        Vec3 start = Vec3.m_82512_(helper.m_177449_(new BlockPos(2, 2, 2))).m_82520_(0.0, 220.0, 0.0);
        List<Object> acceptance = new ArrayList<>();
        double worst = 0.0;
        // One straight-up shot and two slightly tilted ones are normalised and then scaled, so all
        // three share speed 3.15.
        for (Vec3 shotDirection : List.of(new Vec3(0.0, 1.0, 0.0), new Vec3(0.01, 1.0, 0.0), new Vec3(-0.01, 1.0, 0.01))) {
            Arrow arrow = new Arrow(helper.m_177100_(), start.f_82479_, start.f_82480_, start.f_82481_);
            Vec3 velocity = shotDirection.m_82541_().m_82490_(3.15F);
            arrow.m_20256_(velocity);
            require(helper.m_177100_().m_6425_(BlockPos.m_274446_(start)).m_76178_(), "Air-flight fixture starts in fluid");
            VanillaArrowFlight.Frame exact = new VanillaArrowFlight.Frame(start, velocity);
            List<Object> frames = new ArrayList<>();
            // Tick 0 compares the spawn state before any step, so 97 frames are checked per shot.
            for (int tick = 0; tick <= 96; tick++) {
                if (tick > 0) {
                    arrow.m_8119_();
                    exact = VanillaArrowFlight.tick(exact);
                }
                // worst keeps the largest position gap across all shots. It is updated before the
                // check, so a failing run stops before writing the file.
                worst = Math.max(worst, arrow.m_20182_().m_82554_(exact.position()));
                // These tolerances require the native arrow and VanillaArrowFlight to agree to
                // rounding level, not just roughly.
                require(arrow.m_20182_().m_82554_(exact.position()) < 1.0E-8D
                                && arrow.m_20184_().m_82554_(exact.velocity()) < 1.0E-10D,
                        "Native arrow/preview air trajectory differs at " + tick + " actual="
                                + arrow.m_20182_() + "/" + arrow.m_20184_()
                                + " expected=" + exact.position() + "/" + exact.velocity());
                // Positions are stored relative to start, so traces compare equal wherever the
                // structure is placed.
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

    private static final class SeededLaunchArrow extends Arrow {
        SeededLaunchArrow(Level level) {
            super(level, 0.0D, 200.0D, 0.0D);
        }

        void seed(long seed) {
            this.f_19796_.m_188584_(seed);
        }
    }
}
