/*
 * Game tests that drive timed cooking and medicine through useTick() while setting the server game
 * time each tick, so the use countdown and any clock-based deadline advance together. They check
 * that each action finishes exactly once and that a second player sharing the entity ID cannot
 * cancel the real one. They also check that bleeding damage does not interrupt a dressing while
 * other damage does. Each test restores in finally the rules and game time it changed.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class TimedUseGameTests {
    /**
     * A fake player with a fresh random UUID. useTick() exposes the inherited m_142106_ call,
     * passing m_21211_(), so a test can step item use by hand.
     */
    private static final class TickPlayer extends FakePlayer{TickPlayer(ServerLevel level){super(level,new GameProfile(UUID.randomUUID(),"NaturalUseTick"));m_150110_().f_35937_=false;}void useTick(){super.m_142106_(m_21211_());}}

    /**
     * A failing check throws, which fails the game test with the given message.
     */
    private static void require(boolean condition,String message){if(!condition)throw new IllegalStateException(message);}

    @GameTest(m_177046_="weapon_test_empty",m_177042_=100,m_177043_="lastdays_natural_use_ticks")
    public static void vanillaCountdownCompletesCookingAndMedicine(GameTestHelper helper) {
        // Saves everything the test changes for the finally block: a copy of the game rules, the
        // server game time, the saved food clock, and the block where the heat source goes. That
        // block is two blocks along x from the player, who stands at the centre of the origin
        // block.
        ServerLevel level=helper.m_177100_();GameRules rules=LastDaysRules.rules(level);GameRules old=rules.m_46202_();long originalServerClock=level.m_46467_();ServerLevelData serverClock=(ServerLevelData)level.m_6106_();CompoundTag oldFoodClock=FoodClock.get(level).m_7176_(new CompoundTag());BlockPos origin=helper.m_177449_(new BlockPos(2,2,2));BlockPos fire=origin.m_7918_(2,0,0);BlockState oldState=level.m_8055_(fire);TickPlayer player=new TickPlayer(level);player.m_6034_(origin.m_123341_()+.5D,origin.m_123342_(),origin.m_123343_()+.5D);
        try{LastDaysRules.apply(level.m_7654_(),LastDaysRules.Preset.COOP);level.m_7731_(fire,Blocks.f_50683_.m_49966_(),3);
        /* A second player sharing the network entity ID must not affect
           the real player's cooking or medicine. */
        TickPlayer clientEcho=new TickPlayer(level);clientEcho.m_20234_(player.m_19879_());require(clientEcho!=player&&clientEcho.equals(player),"Fixture must share the network entity ID");
        ItemStack raw=new ItemStack(LDItems.ITEMS_BY_NAME.get("food_raw_egg").get());player.m_21008_(InteractionHand.MAIN_HAND,raw);require(CampCooking.start(player,InteractionHand.MAIN_HAND,fire),"Cooking did not start");CampCooking.tick(clientEcho);CampCooking.cancel(clientEcho);require(CampCooking.active(player,raw),"Equal-ID player copy cancelled server cooking");
        // Each of the 200 ticks sets the game time to the start plus the tick count before
        // stepping use. The result must be a single stack tagged LastDaysCooked, with m_6117_()
        // and CampCooking.active() both false afterwards.
        for(int tick=0;tick<200;tick++){serverClock.m_6253_(originalServerClock+tick);player.useTick();}ItemStack food=player.m_21205_();require(food.m_41613_()==1&&food.m_41783_()!=null&&food.m_41783_().m_128471_("LastDaysCooked"),"Vanilla countdown reached zero before clock deadline and lost cooking output");require(!player.m_6117_()&&!CampCooking.active(player,food),"Finished cooking retained an active action");
        // Marks the player fractured and hands over a splint; the game time is read here so the
        // second loop continues from the current clock.
        LastDaysPlayerData data=player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(()->new IllegalStateException("Missing player data"));data.setFractured(true);ItemStack splint=new ItemStack(LDItems.ITEMS_BY_NAME.get("med_splint").get());player.m_21008_(InteractionHand.MAIN_HAND,splint);long medicalClock=level.m_46467_();require(MedicineActions.start(player,player,InteractionHand.MAIN_HAND,"med_splint"),"Medicine did not start");MedicineActions.tick(clientEcho);MedicineActions.cancel(clientEcho);
        // Success means the fracture is cleared and m_41619_() is true for the main-hand stack.
        for(int tick=0;tick<100;tick++){serverClock.m_6253_(medicalClock+tick);player.useTick();}require(!data.fractured()&&player.m_21205_().m_41619_(),"Vanilla countdown failed to finish timed medicine exactly once");helper.m_177412_();}
        finally{CampCooking.cancel(player);MedicineActions.cancel(player);level.m_7731_(fire,oldState,3);serverClock.m_6253_(originalServerClock);FoodClock restored=FoodClock.load(oldFoodClock);restored.m_77762_();level.m_8895_().m_164855_("lastdays_food_clock",restored);rules.m_46176_(old,level.m_7654_());}
    }

    @GameTest(m_177046_="weapon_test_empty",m_177042_=100,m_177043_="lastdays_natural_use_ticks")
    public static void bloodLossAllowsDressingButExternalDamageInterrupts(GameTestHelper helper) {
        // The patient is a plain Player with m_5833_ and m_7500_ forced to false, standing one
        // block along x from the healer. The healer holds two rags, so the later count of 1 shows
        // exactly one was used.
        ServerLevel level=helper.m_177100_();GameRules rules=LastDaysRules.rules(level);GameRules old=rules.m_46202_();long originalServerClock=level.m_46467_();ServerLevelData serverClock=(ServerLevelData)level.m_6106_();TickPlayer player=new TickPlayer(level);BlockPos patientPos=helper.m_177449_(new BlockPos(2,2,2));Player patient=new Player(level,patientPos,0,new GameProfile(UUID.randomUUID(),"BleedingPatient")){@Override public boolean m_5833_(){return false;}@Override public boolean m_7500_(){return false;}};player.m_6034_(patientPos.m_123341_()+.5D,patientPos.m_123342_(),patientPos.m_123343_()+.5D);patient.m_6034_(patientPos.m_123341_()+1.5D,patientPos.m_123342_(),patientPos.m_123343_()+.5D);patient.m_20260_(true);LastDaysPlayerData injuries=patient.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);ItemStack bandage=new ItemStack(LDItems.ITEMS_BY_NAME.get("item_rag").get(),2);player.m_21008_(InteractionHand.MAIN_HAND,bandage);
        // Health starts at 20, so the two bleeding hits below must leave exactly 18.
        try{LastDaysRules.apply(level.m_7654_(),LastDaysRules.Preset.COOP);injuries.setBleeding(1);patient.m_21153_(20);require(MedicineActions.start(player,patient,InteractionHand.MAIN_HAND,"item_rag"),"Consenting dressing did not start");
        /* Blood loss hits the patient twice while the dressing is in progress;
           neither hit may interrupt it. */
        for(int tick=0;tick<100;tick++){serverClock.m_6253_(originalServerClock+tick);
            // f_19802_ is set to 0 before each hit and the hurt call must return true, so both
            // hits have to land, while player.m_6117_() must stay true after each.
            if(tick==50||tick==95){patient.f_19802_=0;require(patient.m_6469_(SurvivalDamage.bleeding(level),1),"Blood loss did not cause actual damage");require(player.m_6117_(),"Blood loss interrupted the dressing needed to stop it");}player.useTick();}require(injuries.bleeding()==0&&bandage.m_41613_()==1&&!player.m_6117_(),"Dressing failed to finish once through real blood loss");require(patient.m_21223_()==18,"Treatment suppressed blood loss damage");
        // A plain 2-point hit must end the use at once, leaving the second rag unused and bleeding
        // still at 1.
        injuries.setBleeding(1);require(MedicineActions.start(player,patient,InteractionHand.MAIN_HAND,"item_rag"),"Second dressing did not start");
        /* Any other damage to the patient must interrupt the partner's treatment. */
        patient.f_19802_=0;require(patient.m_6469_(patient.m_269291_().m_269264_(),2),"External wound did not land");require(!player.m_6117_()&&bandage.m_41613_()==1&&injuries.bleeding()==1,"External damage no longer interrupts partner treatment");helper.m_177412_();}
        finally{MedicineActions.interrupt(player);MedicineActions.interrupt(patient);serverClock.m_6253_(originalServerClock);rules.m_46176_(old,level.m_7654_());}
    }
}
