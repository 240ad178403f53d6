/*
 * Game tests put a utility vehicle through boarding, driving, collision, saved state, safety and
 * ballistic scenarios on a cleared patch of terrain. Each test computes a base at height 140 and
 * wraps its body in GameTestEntityChunks.runRegion. Inside that, it opens a Field that snapshots
 * the surrounding blocks, rules, camp data and world time, lays a flat floor, creates three fake
 * players and spawns a locked, fuelled car owned by the first. Tests advance the car one tick at a
 * time through Field.step or Field.quiet, both of which also move the saved world time forward.
 * Checks go through require, which throws on failure. try-with-resources closes the Field before
 * helper.m_177412_() is called, and that call is reached only when no check threw.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.WeaponRaycast;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.entity.VehicleGeometry;
import com.torvatia.lastdays.menu.VehicleCargoMenu;
import com.torvatia.lastdays.network.VehicleInputPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class VehicleGameTests {
    /**
     * Throws IllegalStateException with the message, which fails the enclosing game test; nothing
     * is logged or retried.
     */
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    /**
     * Keeps only the x and z of the helper's result for (258,2,2) and pins y to 140, so every
     * fixture sits at the same height whatever the helper returns for y.
     */
    private static BlockPos base(GameTestHelper helper) {
        BlockPos at = helper.m_177449_(new BlockPos(258,2,2)); return new BlockPos(at.m_123341_(),140,at.m_123343_());
    }

    /**
     * Turns the offset from the actor's reference point to the target into two angles. The first
     * is atan2(f_82481_, f_82479_) in degrees minus 90, so an offset with f_82479_ = 0 and
     * positive f_82481_ gives atan2 = 90 and an angle of 0. It is then copied through m_5616_ as
     * well. The second is the negated elevation of f_82480_ over hypot(f_82479_, f_82481_); for
     * equal vertical and horizontal lengths that is -45.
     */
    private static void aim(net.minecraft.world.entity.LivingEntity actor, Vec3 target) {
        Vec3 d = target.m_82546_(actor.m_146892_());
        actor.m_146922_((float)(Math.toDegrees(Math.atan2(d.f_82481_,d.f_82479_))-90));
        actor.m_5616_(actor.m_146908_());
        actor.m_146926_((float)-Math.toDegrees(Math.atan2(d.f_82480_,Math.hypot(d.f_82479_,d.f_82481_))));
    }

    /**
     * Test fixture owning every change a test makes. The constructor records state before altering
     * it, and close writes it back, so the block region and rules must be snapshotted before
     * anything else is touched.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world; final BlockPos base; final long time; final GameRules oldRules; final CompoundTag camps;
        final Map<BlockPos,BlockState> old = new HashMap<>(); final Map<BlockPos,CompoundTag> tiles = new HashMap<>();
        final FakePlayer owner; final FakePlayer guest; final FakePlayer third; final UtilityVehicleEntity car; int ticks;
        /**
         * The world time, the rule copy and the camp NBT are captured before LastDaysRules.apply
         * replaces the rules with the COOP preset, so close can restore the values that were there
         * before.
         */
        Field(GameTestHelper helper, BlockPos base) {
            this.world = helper.m_177100_(); this.base = base; time = world.m_46467_();
            oldRules = LastDaysRules.rules(world).m_46202_(); camps = CampData.get(world).m_7176_(new CompoundTag());
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // Covers x -16..16, z -8..64 and y -1..4, which is 33 × 73 × 6 = 14454 positions. Each
            // position's block state and any block-entity tag go into old and tiles before the
            // overwrite. Layer y = -1 becomes Blocks.f_50069_ and the rest becomes
            // Blocks.f_50016_.
            for (int x=-16; x<=16; x++) for (int z=-8; z<=64; z++) for (int y=-1; y<=4; y++) {
                BlockPos p = base.m_7918_(x,y,z); old.put(p,world.m_8055_(p)); if(world.m_7702_(p)!=null)tiles.put(p,world.m_7702_(p).m_187480_());
                world.m_7731_(p,y==-1?Blocks.f_50069_.m_49966_():Blocks.f_50016_.m_49966_(),2);
            }
            owner=actor("CarDriver"); guest=actor("CarPassenger"); third=actor("CarThird");
            // The car is first saved to a tag, then the tag is edited and loaded back. This sets
            // Condition 100, Fuel 1000, Battery, Wheels, Locked and Owner without setters; the car
            // is then placed at base + (0.5, 0, 2.5).
            car=LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(world); CompoundTag t=car.m_20240_(new CompoundTag());
            t.m_128405_("Condition",100); t.m_128405_("Fuel",1000); t.m_128379_("Battery",true); t.m_128379_("Wheels",true); t.m_128379_("Locked",true);
            t.m_128362_("Owner",owner.m_20148_()); car.m_20258_(t); car.m_7678_(base.m_123341_()+.5,base.m_123342_(),base.m_123343_()+2.5,0,0);
            car.m_6853_(true); require(world.m_7967_(car),"Fixture car was not added");
        }
        /**
         * Each actor gets a fresh random UUID and starts in survival at base + (0,0,2), so the
         * three players never share an identity.
         */
        FakePlayer actor(String name) { FakePlayer p=new FakePlayer(world,new GameProfile(UUID.randomUUID(),name)); p.m_143403_(GameType.SURVIVAL); p.m_146884_(Vec3.m_82539_(base.m_7918_(0,0,2))); return p; }
        /**
         * ticks is pre-incremented, so the first step sets world time to time + 1, and close can
         * still reset it to the saved time. The owner's controls are applied before the car's tick
         * counter and m_8119_ run.
         */
        void step(int t,int s,boolean b){((ServerLevelData)world.m_6106_()).m_6253_(time+ ++ticks);car.controls(owner,t,s,b);car.f_19797_++;car.m_8119_();}
        /**
         * Same tick as step without sending any controls, used to see what the car does when input
         * stops arriving.
         */
        void quiet(){((ServerLevelData)world.m_6106_()).m_6253_(time+ ++ticks);car.f_19797_++;car.m_8119_();}
        @Override public void close(){
            // Iterates a copy of the rider list because forceExit changes the car's riders during
            // the loop. The car is handled before the blocks are put back.
            for(Entity e:List.copyOf(car.m_20197_()))car.forceExit(e); car.m_146870_(); old.forEach((p,s)->world.m_7731_(p,s,2));
            tiles.forEach((p,t)->{if(world.m_7702_(p)!=null)world.m_7702_(p).m_142466_(t);});
            // Rebuilds camp data from the NBT taken in the constructor, calls m_77762_ on it, and
            // stores it under "lastdays_camps", replacing whatever the test claimed, invited or
            // revoked.
            CampData restored=CampData.load(camps); restored.m_77762_(); world.m_7654_().m_129783_().m_8895_().m_164855_("lastdays_camps",restored);
            ((ServerLevelData)world.m_6106_()).m_6253_(time); LastDaysRules.rules(world).m_46176_(oldRules,world.m_7654_());
        }
    }

    /**
     * Checks seat policy, driver-only control, packet ordering within one tick, straight driving,
     * steering, braking, reversing and the input packet's encode/decode.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=600,m_177043_="lastdays_vehicle_drive") public static void twoSeatsAuthoritativeControlsSteeringBrakeAndReverse(GameTestHelper helper){
        BlockPos b=base(helper); GameTestEntityChunks.runRegion(helper,b.m_7918_(0,0,24),48,400,()->{try(Field f=new Field(helper,b)){
            // The fixture car starts locked, so only the owner (the UUID written into the tag) may
            // board at this point.
            require(f.owner.m_20329_(f.car)&&!f.guest.m_20329_(f.car),"Locked car failed owner/passenger policy");
            // toggleLock must succeed for the owner before the guest can board. The third boarding
            // attempt must fail because both seats are taken.
            require(f.car.toggleLock(f.owner)&&f.guest.m_20329_(f.car)&&!f.third.m_20329_(f.car),"Two-seat capacity / explicit unlocked entry failed");
            require(f.car.driver()==f.owner&&f.car.m_6688_()==null,"Driver identity exposed vanilla client-position authority");
            // A throttle of 2 is rejected as well as any input from a non-driver, so accepted
            // throttle values are expected to lie in -1..1.
            require(!f.car.controls(f.guest,1,0,false)&&!f.car.controls(f.owner,2,0,false),"Passenger or malformed input controlled car");

            // Both calls land before any tick. The speed check after one quiet tick requires the
            // later brake input to win over the earlier acceleration.
            boolean released=f.car.controls(f.owner,1,0,false)&&f.car.controls(f.owner,0,0,true);
            require(released,"Same-tick control burst discarded release/brake");
            f.quiet(); require(f.car.speed()==0,"Earlier acceleration overrode the latest brake packet");
            // 45 throttle ticks must gain more than 9 along z while x drifts under 0.01, so the
            // car at yaw 0 moves along +z.
            Vec3 s0=f.car.m_20182_(); for(int i=0;i<45;i++)f.step(1,0,false);
            require(f.car.m_20189_()-s0.f_82481_>9&&Math.abs(f.car.m_20185_()-s0.f_82479_)<.01,"Car failed real straight movement: "+f.car.m_20182_());
            // Both riders must stay inside the car's box yet be more than 0.5 apart by m_82557_,
            // so each seat has its own position.
            require(f.car.m_20191_().m_82390_(f.owner.m_20182_())&&f.car.m_20191_().m_82390_(f.guest.m_20182_())&&f.owner.m_20182_().m_82557_(f.guest.m_20182_())>.5,"Riders did not follow independent seats");

            // Throttle with steer 1 must raise yaw above 15 and pull x more than 1 below the
            // start, proving the heading change alters travel.
            for(int i=0;i<15;i++)f.step(1,1,false); require(f.car.m_146908_()>15&&f.car.m_20185_()<s0.f_82479_-1,"Steering did not turn and change actual trajectory");
            // The position is taken after 15 brake ticks, and 12 more must move it by under 1.0E-3
            // by m_82557_ with speed under 1.0E-3.
            for(int i=0;i<15;i++)f.step(0,0,true); Vec3 braked=f.car.m_20182_(); for(int i=0;i<12;i++)f.step(0,0,true);
            require(Math.abs(f.car.speed())<1.0E-3&&f.car.m_20182_().m_82557_(braked)<1.0E-3,"Brake left creeping movement");
            // Throttle -1 for 20 ticks must lower z by more than 1 and leave speed negative.
            double z=f.car.m_20189_(); for(int i=0;i<20;i++)f.step(-1,0,false);
            require(f.car.m_20189_()<z-1&&f.car.speed()<0,"Reverse gear did not move backwards");

            // Encodes (-1, 1, true) and decodes it from the same buffer, requiring equality. The
            // buffer is released in finally even if the check throws.
            FriendlyByteBuf buf=new FriendlyByteBuf(Unpooled.buffer()); try{VehicleInputPacket in=new VehicleInputPacket(-1,1,true);VehicleInputPacket.encode(in,buf);require(in.equals(VehicleInputPacket.decode(buf)),"Input round trip changed controls");}finally{buf.release();}
        }helper.m_177412_();});
    }

    /**
     * Checks driving in a lane between walls, climbing raised blocks, and hitting a wall without
     * losing cargo or the car.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=600,m_177043_="lastdays_vehicle_collision") public static void narrowStreetCurbStepAndSolidWallPreserveCargo(GameTestHelper helper){
        BlockPos b=base(helper); GameTestEntityChunks.runRegion(helper,b.m_7918_(0,0,24),48,400,()->{try(Field f=new Field(helper,b)){
            require(f.owner.m_20329_(f.car),"Driver did not board"); f.car.cargo().m_6836_(0,new ItemStack(Items.f_42415_,2));
            // Walls at x = -2 and x = 2 for z 0..55 and y 0..3 leave a lane three blocks wide (x
            // -1..1) around the car.
            for(int z=0;z<=55;z++)for(int y=0;y<=3;y++)for(int x:new int[]{-2,2})f.world.m_7731_(b.m_7918_(x,y,z),Blocks.f_50069_.m_49966_(),2);
            // 60 throttle ticks must get past base z + 18 with condition still 100, so the walls
            // alone cause no damage.
            for(int i=0;i<60;i++)f.step(1,0,false); require(f.car.m_20189_()>b.m_123343_()+18&&f.car.condition()==100,"Three-wide road blocked ordinary driving");

            // A Blocks.f_50404_ strip at z 26..28 is followed by floor-block strips at z 29..34,
            // both at y = 0, directly in the lane's path.
            for(int z=26;z<=28;z++)for(int x=-1;x<=1;x++)f.world.m_7731_(b.m_7918_(x,0,z),Blocks.f_50404_.m_49966_(),2);
            for(int z=29;z<=34;z++)for(int x=-1;x<=1;x++)f.world.m_7731_(b.m_7918_(x,0,z),Blocks.f_50069_.m_49966_(),2);
            // The peak y over 45 ticks is tracked because the car may come down again past z 34.
            // It must reach base + 0.99 and also travel beyond z + 35.
            double max=f.car.m_20186_(); for(int i=0;i<45;i++){f.step(1,0,false);max=Math.max(max,f.car.m_20186_());}
            require(max>=b.m_123342_()+.99&&f.car.m_20189_()>b.m_123343_()+35,"Car could not climb slab/full-block curb: peak="+max+" pos="+f.car.m_20182_());

            // A five-wide, five-high wall at z = 44 spans x -2..2 and y 0..4, closing the lane
            // completely.
            for(int x=-2;x<=2;x++)for(int y=0;y<=4;y++)f.world.m_7731_(b.m_7918_(x,y,44),Blocks.f_50069_.m_49966_(),2);
            for(int i=0;i<45;i++)f.step(1,0,false); require(f.car.m_20191_().f_82293_<=b.m_123343_()+44.001&&f.car.condition()<100,"Car crossed solid wall or ignored impact");
            // Slot 0 must still hold exactly 2 items and the car must not be removed, so the
            // impact neither drops nor copies cargo.
            require(f.car.cargo().m_8020_(0).m_41613_()==2&&!f.car.m_213877_(),"Collision deleted/duplicated cargo or car");
        }helper.m_177412_();});
    }

    /**
     * Checks cargo menu rights tied to camp invitations, the save/load round trip, wreck handling,
     * fuel running out, and what logout does to the driver.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=600,m_177043_="lastdays_vehicle_state") public static void savedCargoOwnerFuelInoperableWreckAndCachedMenuRights(GameTestHelper helper){
        BlockPos b=base(helper); GameTestEntityChunks.runRegion(helper,b.m_7918_(0,0,24),48,400,()->{try(Field f=new Field(helper,b)){
            // The claim at base + (-8,0,-4) gives the owner property that the invitation then
            // refers to.
            CampData camp=CampData.get(f.world); BlockPos block=b.m_7918_(-8,0,-4);
            camp.claim(f.world,block,f.owner.m_20148_(),"lastdays:block_wooden_chest");
            require(camp.invite(f.owner.m_20148_(),f.guest.m_20148_(),CampAccess.Right.STORAGE.bit,f.world.m_46467_())&&camp.accept(f.owner.m_20148_(),f.guest.m_20148_(),f.world.m_46467_()),"Existing property invitation failed");
            // The menu is opened while the guest holds STORAGE rights and then reused after
            // revocation, so access must be rechecked on each call rather than fixed when the menu
            // was created.
            f.car.cargo().m_6836_(3,new ItemStack(Items.f_42416_,7)); VehicleCargoMenu menu=new VehicleCargoMenu(1,f.guest.m_150109_(),f.car);
            require(menu.m_6875_(f.guest),"Invited passenger could not access cargo");
            camp.revoke(f.owner.m_20148_(),f.guest.m_20148_());
            // After revoke, the menu must report itself invalid and the slot-3 call must return an
            // empty stack.
            require(!menu.m_6875_(f.guest)&&menu.m_7648_(f.guest,3).m_41619_(),"Revoked cached cargo menu stayed usable");
            menu.m_150399_(3,0,net.minecraft.world.inventory.ClickType.PICKUP,f.guest); require(f.car.cargo().m_8020_(3).m_41613_()==7,"Revoked click took cargo"); menu.m_6877_(f.guest);

            // A fresh entity loads the saved tag and is checked to have speed 0 and not be
            // running, so driving input is not carried through saving. It is discarded afterwards
            // so it does not stay in the world.
            CompoundTag saved=f.car.m_20240_(new CompoundTag()); UtilityVehicleEntity restored=LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(f.world);
            restored.m_20258_(saved); require(restored.owner().equals(f.owner.m_20148_())&&restored.locked()&&restored.fuel()==1000&&restored.battery()&&restored.wheels()&&restored.cargo().m_8020_(3).m_41613_()==7&&restored.speed()==0&&!restored.running(),"Save lost components/cargo or restored stale driving input"); restored.m_146870_();
            // 1000 damage must bring condition to 0 without removing the entity, and the 7 items
            // in slot 3 must survive.
            require(f.car.m_6469_(f.world.m_269111_().m_269264_(),1000)&&f.car.condition()==0&&!f.car.m_213877_()&&f.car.cargo().m_8020_(3).m_41613_()==7,"Destroyed vehicle discarded cargo / failed to retain recoverable wreck");

            // Reloading with Condition 100 and Fuel 1 reuses the same wreck as a drivable car that
            // can burn only one unit of fuel.
            CompoundTag nearlyEmpty=f.car.m_20240_(new CompoundTag()); nearlyEmpty.m_128405_("Condition",100); nearlyEmpty.m_128405_("Fuel",1); f.car.m_20258_(nearlyEmpty);
            require(f.owner.m_20329_(f.car),"Driver could not board restored fixture"); for(int i=0;i<45;i++)f.step(1,0,false);
            require(f.car.fuel()==0&&!f.car.running()&&f.car.speed()==0,"Empty tank allowed endless travel");
            // A logout event is fired directly for the owner; afterwards the owner must not be
            // riding and the car must be stopped with its cargo intact.
            VehicleAccess.logout(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(f.owner));
            require(f.owner.m_20202_()==null&&f.car.speed()==0&&f.car.cargo().m_8020_(3).m_41613_()==7,"Logout lost cargo / left vehicle driven");
        }helper.m_177412_();});
    }

    /**
     * Checks that the car stops when input stops, refuses an unsafe dismount, stays put when moved
     * into unloaded terrain, and frees its rider when removed.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=600,m_177043_="lastdays_vehicle_safety") public static void lostControlsBlockedExitAndUnloadedTerrainNeverForceChunks(GameTestHelper helper){
        BlockPos b=base(helper); GameTestEntityChunks.runRegion(helper,b.m_7918_(0,0,24),48,400,()->{try(Field f=new Field(helper,b)){
            require(f.owner.m_20329_(f.car),"Driver could not board"); for(int i=0;i<20;i++)f.step(1,0,false);
            // After 30 quiet ticks the position is sampled, and 15 more quiet ticks must not move
            // it.
            for(int i=0;i<30;i++)f.quiet(); Vec3 stopped=f.car.m_20182_(); for(int i=0;i<15;i++)f.quiet();
            require(f.car.m_20182_().m_82557_(stopped)<1.0E-3&&!f.car.running(),"Lost input did not stop vehicle");

            // On the open fixture floor at least one dismount position must exist.
            require(f.car.safeExit(f.owner).isPresent(),"Open roadside has no safe dismount");
            // The car is centred on its block and ticked once so the surrounding fill lines up
            // with whole blocks.
            f.car.m_6034_(Math.floor(f.car.m_20185_())+.5,f.car.m_20186_(),Math.floor(f.car.m_20189_())+.5); f.quiet();
            // Fills a 13 × 13 × 6 area around the car with the floor block, skipping positions
            // that intersect the car's box. Only positions recorded in f.old are filled, so close
            // puts every one of them back.
            BlockPos c=f.car.m_20183_(); for(int x=-6;x<=6;x++)for(int z=-6;z<=6;z++)for(int y=0;y<=5;y++){BlockPos p=c.m_7918_(x,y,z); if(!f.car.m_20191_().m_82381_(new net.minecraft.world.phys.AABB(p))&&f.old.containsKey(p))f.world.m_7731_(p,Blocks.f_50069_.m_49966_(),2);}
            Optional<Vec3> blocked=f.car.safeExit(f.owner);
            require(blocked.isEmpty(),"Blocked dismount fixture still has a safe gap: "+blocked+" car="+f.car.m_20191_()+" feet="+blocked.map(v->f.world.m_8055_(BlockPos.m_274446_(v)).toString()).orElse("none")+" above="+blocked.map(v->f.world.m_8055_(BlockPos.m_274446_(v).m_7494_()).toString()).orElse("none"));
            // After m_8127_ the owner must still be riding, since no safe exit remains.
            f.owner.m_8127_(); require(f.owner.m_20202_()==f.car,"Blocked exit clipped rider into obstacle");

            // Moving to 1.0E6 puts the car far outside the loaded area. One throttle step must
            // leave position and speed unchanged and the loaded chunk count exactly equal.
            f.car.m_6034_(1.0E6,140,1.0E6); int chunks=f.world.m_7726_().m_8482_(); Vec3 pos=f.car.m_20182_(); f.step(1,0,false);
            require(f.car.m_20182_().equals(pos)&&f.car.speed()==0&&chunks==f.world.m_7726_().m_8482_(),"Driving forced a remote chunk load: before="+chunks+" after="+f.world.m_7726_().m_8482_()+" pos="+f.car.m_20182_()+" speed="+f.car.speed());
            // Removing the car must still drop the owner, even though safeExit found no gap a
            // moment earlier.
            f.car.m_146870_(); require(f.owner.m_20202_()==null,"Removed vehicle trapped passenger behind dismount guard");
        }helper.m_177412_();});
    }

    /**
     * Checks the vehicle's hit shapes at several yaws, wheel hits with and without wheels, and a
     * passenger being shot through the cabin before and after the car is wrecked.
     */
    @GameTest(m_177046_="weapon_test_empty",m_177042_=600,m_177043_="lastdays_vehicle_ballistics") public static void openCabinAndWreckDoNotShieldPassengersWithDrivingBounds(GameTestHelper helper){
        BlockPos b=base(helper); GameTestEntityChunks.runRegion(helper,b.m_7918_(0,0,24),48,400,()->{try(Field f=new Field(helper,b)){
            // Probe the vehicle hit geometry directly at several yaws: the cabin is open, the chassis is solid.
            for(float yaw:new float[]{0,45,90,180,-90}){
                // After each yaw change the car is moved to its own position so that its hit
                // geometry follows the new heading before probing.
                f.car.m_146922_(yaw); f.car.m_146884_(f.car.m_20182_());
                // Offsets are rotated by the negated yaw in radians, so each six-block probe
                // segment spans the car across its heading at every tested angle.
                float rad=(float)Math.toRadians(-yaw);
                Vec3 cabinA=new Vec3(-3,1.5,0).m_82524_(rad).m_82549_(f.car.m_20182_()), cabinB=new Vec3(3,1.5,0).m_82524_(rad).m_82549_(f.car.m_20182_());
                Vec3 chassisA=new Vec3(-3,.36,0).m_82524_(rad).m_82549_(f.car.m_20182_()), chassisB=new Vec3(3,.36,0).m_82524_(rad).m_82549_(f.car.m_20182_());
                require(VehicleGeometry.hit(f.car,cabinA,cabinB).isEmpty(),"Empty open cabin became armour at yaw "+yaw);
                require(VehicleGeometry.hit(f.car,chassisA,chassisB).isPresent(),"Visible chassis did not intercept shot at yaw "+yaw);
            }
            f.car.m_146922_(0); f.car.m_146884_(f.car.m_20182_());
            // Ray from (2, 0.1, 0.9) to (0.6, 0.1, 0.9) relative to the car at yaw 0; the car must
            // report a hit when its wheels are present.
            Vec3 wheelA=f.car.m_20182_().m_82520_(2,.1,.9), wheelB=f.car.m_20182_().m_82520_(.6,.1,.9);
            require(VehicleGeometry.hit(f.car,wheelA,wheelB).isPresent(),"Visible wheel did not intercept ray");
            // damaged is a copy of the saved tag with Wheels false. The original tag is loaded
            // back afterwards so the later checks run on a complete car.
            CompoundTag working=f.car.m_20240_(new CompoundTag()), damaged=working.m_6426_(); damaged.m_128379_("Wheels",false); f.car.m_20258_(damaged);
            require(VehicleGeometry.hit(f.car,wheelA,wheelB).isEmpty(),"Missing wheel remained invisible armour"); f.car.m_20258_(working);

            require(f.owner.m_20329_(f.car)&&f.car.toggleLock(f.owner),"Ballistic fixture owner did not board/unlock");
            // m_6673_ returns false for any damage source, so this player can be hurt where a
            // plain FakePlayer might not.
            class VulnerablePlayer extends FakePlayer { VulnerablePlayer(ServerLevel l, GameProfile p){super(l,p);} @Override public boolean m_6673_(DamageSource s){ return false; } }
            FakePlayer target=new VulnerablePlayer(f.world,new GameProfile(UUID.randomUUID(),"ExposedPassenger"));
            target.m_143403_(GameType.SURVIVAL); target.m_146884_(f.car.m_20182_());
            // Spawn grace is set to 0 and a private ServerPlayer field is set to 0 by reflection
            // before the player is added, so the shots below can reduce health.
            target.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data->data.setSpawnGraceTicks(0));
            ObfuscationReflectionHelper.setPrivateValue(net.minecraft.server.level.ServerPlayer.class,target,0,"f_8921_");
            f.world.m_8834_(target);
            // finally forces the target out, discards it and removes the shooter even when a check
            // throws, so close only has the car left to clean up.
            HumanNpc shooter=LDEntityTypes.NPC_BANDIT.get().m_20615_(f.world); try{
                // One brake step runs with the target seated so the rider's position is updated
                // before aiming.
                require(target.m_20329_(f.car),"Exposed passenger did not board"); f.step(0,0,true);

                // A shot through the open cabin must reach the passenger instead of the driving bounds.
                shooter.m_6034_(f.car.m_20185_()+6,f.car.m_20186_(),target.m_20189_()); aim(shooter,target.m_146892_()); float health=target.m_21223_();
                require(WeaponRaycast.fire(f.world,shooter,1,12,0,1)&&target.m_21223_()<health&&f.car.condition()==100,"Native firearm hit driving clearance instead of exposed passenger");

                // A shot at the solid chassis must damage the vehicle and spare the passenger.
                health=target.m_21223_(); shooter.m_6034_(f.car.m_20185_()+6,f.car.m_20186_(),f.car.m_20189_()-.85); aim(shooter,f.car.m_20182_().m_82520_(0,.36,-.85));
                require(WeaponRaycast.fire(f.world,shooter,1,12,0,1)&&f.car.condition()<100&&target.m_21223_()==health,"Solid load-bed/chassis shot did not strike vehicle");

                // health still holds the value recorded before the chassis shot. f_19802_ is
                // cleared so the third shot can land, and after 1000 damage the wreck must not
                // block it.
                f.car.m_6469_(f.world.m_269111_().m_269264_(),1000); target.f_19802_=0; shooter.m_6034_(f.car.m_20185_()+6,f.car.m_20186_(),target.m_20189_()); aim(shooter,target.m_146892_());
                require(WeaponRaycast.fire(f.world,shooter,1,12,0,1)&&target.m_21223_()<health,"Zero-condition wreck became an invulnerable passenger bunker");
            } finally { f.car.forceExit(target); f.world.m_143261_(target,Entity.RemovalReason.DISCARDED); shooter.m_146870_(); }
        }helper.m_177412_();});
    }
}
