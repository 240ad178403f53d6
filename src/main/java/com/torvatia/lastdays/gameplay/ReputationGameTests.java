/*
 * Runs two server-side game tests that push reputation, karma and survival rank through real
 * damage, death, cloning, medicine and save/load paths. A failed check throws from require. Each
 * test copies the game rules before switching to the SERVER preset and puts the copy back in a
 * finally block, so later tests start from the old rules. The first test covers PvP aggression,
 * self-defence timing, murder penalties and death versus non-death cloning. The second covers
 * bandage aid, anti-farm limits, zombie spawn provenance, a karma item, a sync packet round trip,
 * rank thresholds and migration of old saves.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.SyncLocalStatsPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ReputationGameTests {
    /**
     * Throws IllegalStateException carrying the message when the check is false, which fails the
     * running game test.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
    /**
     * Uses a random UUID, so each call gives a distinct identity even when names repeat. Overrides
     * m_5833_ and m_7500_ to return false, then centres the player on the block at pos.
     */
    private static Player player(ServerLevel world, BlockPos pos, String name) {
        Player player = new Player(world, pos, 0.0F, new GameProfile(UUID.randomUUID(), name)) {
            @Override public boolean m_5833_() { return false; }
            @Override public boolean m_7500_() { return false; }
        };
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        return player;
    }
    /**
     * Throws instead of returning empty, so every later karma or experience check fails loudly if
     * the capability is absent.
     */
    private static LastDaysPlayerData data(Player player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing reputation data"));
    }
    /**
     * Passes the new zombie through Forge's finalize-spawn hook with the given spawn type; the
     * second test relies on NATURAL and SPAWNER kills being rewarded differently.
     */
    private static Zombie zombie(ServerLevel world, BlockPos pos, MobSpawnType spawn) {
        Zombie mob = EntityType.f_20501_.m_20615_(world);
        require(mob != null, "Could not create zombie");
        mob.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        ForgeEventFactory.onFinalizeSpawn(mob, world, world.m_6436_(pos), spawn, null, null);
        return mob;
    }
    /**
     * Checks that the first hitter loses 5 karma and that the victim's self-defence survives
     * save/load and lapses. Retaliation and killing a recent aggressor must cost nothing, and a
     * murder is charged once. Death clones reset progress, non-death clones keep it, and blocked
     * PvP changes nothing.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_reputation")
    public static void nativeDamageSelfDefenceAndDeathReset(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        // This copy is taken before any change and restored in finally, so the SERVER preset and
        // the later PVP toggle do not outlive the test.
        GameRules previous = rules.m_46202_();
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.SERVER);
            Player attacker = player(world, pos, "Aggressor");
            Player victim = player(world, pos, "Victim");
            // First hit: the attacker drops to -5 while the victim stays at 0.
            require(victim.m_6469_(victim.m_269291_().m_269075_(attacker), 2.0F), "Native PvP damage refused");
            require(data(attacker).karma() == -5 && data(victim).karma() == 0,
                    "First aggressor penalty missing");
            // Round-trips the victim's data through save and load. Defence must hold at the
            // current tick and be gone at the current tick plus 2401, one past a 2400-tick window.
            LastDaysPlayerData defenceSave = new LastDaysPlayerData();
            defenceSave.load(data(victim).save());
            require(defenceSave.reputation().defendingAgainst(attacker.m_20148_(), world.m_46467_())
                    && !defenceSave.reputation().defendingAgainst(attacker.m_20148_(),
                    world.m_46467_() + 2400L + 1L),
                    "Reconnect loses self-defence or defence never expires");
            // The victim hits back inside the window, so its karma must stay 0.
            require(attacker.m_6469_(attacker.m_269291_().m_269075_(victim), 2.0F),
                    "Native retaliation refused");
            require(data(victim).karma() == 0, "Self-defence was punished");
            // Resets f_19802_ on the victim before its second hit, as is done later on healer
            // before its second damage call.
            victim.f_19802_ = 0;
            require(victim.m_6469_(victim.m_269291_().m_269075_(attacker), 100.0F) && victim.m_21224_(),
                    "Native murder did not complete");
            // Karma moves from -5 to -30 across both hits; the message rules out a separate charge
            // on every hit.
            require(data(attacker).karma() == -30, "Murder penalty missing or assault charged on every hit");
            // Fires the death handler again for the same victim; karma must stay -30, so an
            // already counted death is ignored.
            ReputationEvents.death(new LivingDeathEvent(victim, victim.m_269291_().m_269075_(attacker)));
            require(data(attacker).karma() == -30, "Duplicate death applied another penalty");
            // A fresh pair gives a new aggression record: defender is hit first, then kills outlaw
            // with 100 damage and must stay at 0.
            Player outlaw = player(world, pos, "Outlaw");
            Player defender = player(world, pos, "Defender");
            require(defender.m_6469_(defender.m_269291_().m_269075_(outlaw), 2.0F), "Second encounter failed");
            require(outlaw.m_6469_(outlaw.m_269291_().m_269075_(defender), 100.0F),
                    "Native defensive kill failed");
            require(data(defender).karma() == 0, "Killing recent aggressor punished defender");
            // Adds 150 experience, then checks that save/load keeps both it and the -30 karma.
            LastDaysPlayerData oldData = data(attacker);
            oldData.reputation().addExperience(150);
            LastDaysPlayerData saved = new LastDaysPlayerData();
            saved.load(oldData.save());
            require(saved.reputation().experience() == 150 && saved.karma() == -30,
                    "Rank/karma lost on player save");
            // A clone with the death flag false must carry over experience 150 and karma -30.
            Player aliveCopy = player(world, pos, "DimensionCopy");
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(
                    new PlayerEvent.Clone(aliveCopy, attacker, false));
            require(data(aliveCopy).reputation().experience() == 150 && data(aliveCopy).karma() == -30,
                    "Nondeath clone reset rank");
            // A clone with the death flag true must reset both experience and karma to 0.
            Player newLife = player(world, pos, "RespawnCopy");
            LastDaysPlayerEvents.ForgeBus.clonePlayerData(
                    new PlayerEvent.Clone(newLife, aliveCopy, true));
            require(data(newLife).reputation().experience() == 0 && data(newLife).karma() == 0,
                    "Death retained rank or karma");
            Player neutral = player(world, pos, "Protected");
            Player shooter = player(world, pos, "Shooter");
            // With the PVP rule off, the hit must be refused and the shooter's karma must stay 0.
            rules.m_46170_(LastDaysRules.PVP).m_46246_(false, world.m_7654_());
            require(!neutral.m_6469_(neutral.m_269291_().m_269075_(shooter), 2.0F)
                    && data(shooter).karma() == 0, "Blocked PvP changed reputation");
        } finally {
            // Runs even when a require throws, and restores the PVP flag flipped above along with
            // the preset.
            rules.m_46176_(previous, world.m_7654_());
        }
        helper.m_177412_();
    }

    /**
     * Checks aid rewards and farming limits. First aid gives +5 karma and 15 experience. Repeat
     * aid to the same patient, self-treatment and interrupted aid give nothing. A natural zombie
     * kill gives 4 experience once, while spawner zombies and a disabled REPUTATION rule give
     * none. Old saves migrate without inventing rank.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_reputation")
    public static void treatmentNaturalKillsAndAntiFarm(GameTestHelper helper) {
        ServerLevel world = helper.m_177100_();
        GameRules rules = LastDaysRules.rules(world);
        GameRules previous = rules.m_46202_();
        // Time, rules and food-clock state are captured here and all put back in finally, because
        // the test moves the world clock and changes rules.
        long originalTime = world.m_46467_();
        ServerLevelData clock = (ServerLevelData) world.m_6106_();
        CompoundTag oldFood = FoodClock.get(world).m_7176_(new CompoundTag());
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));
        // Created before try so the finally block can interrupt any aid still open on them.
        Player healer = player(world, pos, "Helper");
        Player patient = player(world, pos.m_122029_(), "Wounded");
        try {
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.SERVER);
            require(patient.m_6469_(patient.m_269291_().m_268989_(), 6.0F),
                    "Native environmental wound failed");
            // Wounds the patient and sets bleeding to 2 so the bandage has something to treat.
            data(patient).setBleeding(2);
            patient.m_20260_(true);
            // Three bandages: first aid and repeat aid use one each, interrupted aid uses none,
            // and self-treatment uses the last, leaving the stack empty.
            ItemStack bandage = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 3);
            healer.m_21008_(InteractionHand.MAIN_HAND, bandage);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Aid action refused");
            // Sets the world time 60 ticks past the start before the item finish call; each later
            // aid step sets it another 60 ticks on from originalTime.
            clock.m_6253_(originalTime + 60L);
            bandage.m_41720_().m_5922_(bandage, world, healer);
            require(data(healer).karma() == 5
                            && data(healer).reputation().experience() == 15
                            && bandage.m_41613_() == 2,
                    "Successful help did not award bounded progression");
            // Repeat aid to the same patient still uses a bandage, but experience stays 15 and
            // karma 5, so each patient rewards a healer once.
            healer.m_5810_();
            data(patient).setBleeding(2);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Repeat aid refused treatment");
            clock.m_6253_(originalTime + 120L);
            bandage.m_41720_().m_5922_(bandage, world, healer);
            require(data(healer).reputation().experience() == 15
                            && data(healer).karma() == 5 && bandage.m_41613_() == 1,
                    "Repeated aid farms rank or fails to treat");
            healer.m_5810_();
            data(patient).setBleeding(1);
            require(MedicineActions.start(healer, patient, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Cancellation test refused aid");
            // Damage during aid must interrupt it: the finish call then leaves the count at 1 and
            // adds no experience.
            require(healer.m_6469_(healer.m_269291_().m_269264_(), 1.0F),
                    "Native damage did not interrupt aid");
            clock.m_6253_(originalTime + 180L);
            bandage.m_41720_().m_5922_(bandage, world, healer);
            require(bandage.m_41613_() == 1
                            && data(healer).reputation().experience() == 15,
                    "Cancelled aid awards experience");
            // The healer wounds and bandages itself; the last bandage is used and bleeding
            // cleared, but experience stays 15.
            healer.f_19802_ = 0;
            healer.m_6469_(healer.m_269291_().m_268989_(), 6.0F);
            data(healer).setBleeding(1);
            require(MedicineActions.start(healer, healer, InteractionHand.MAIN_HAND, "med_bandage"),
                    "Self treatment refused");
            clock.m_6253_(originalTime + 240L);
            bandage.m_41720_().m_5922_(bandage, world, healer);
            require(bandage.m_41619_() && data(healer).bleeding() == 0
                            && data(healer).reputation().experience() == 15,
                    "Self treatment farms experience");
            // After save and load, helped must return false for the patient.
            LastDaysPlayerData save = new LastDaysPlayerData();
            save.load(data(healer).save());
            require(!save.reputation().helped(patient.m_20148_()), "Rejoin erased rewarded patient ledger");
            // Saves a NATURAL zombie and loads it into a new entity. Killing the copy takes
            // experience from 15 to 19, so the spawn type must survive the entity save.
            Zombie natural = zombie(world, pos, MobSpawnType.NATURAL);
            CompoundTag mobSave = natural.m_20240_(new CompoundTag());
            Zombie restored = EntityType.f_20501_.m_20615_(world);
            restored.m_20258_(mobSave);
            require(restored.m_6469_(restored.m_269291_().m_269075_(healer), 100.0F),
                    "Natural zombie kill failed");
            require(data(healer).reputation().experience() == 19,
                    "Natural spawn provenance lost on save");
            // A second death event for the same zombie must leave experience at 19.
            ReputationEvents.death(new LivingDeathEvent(
                    restored, restored.m_269291_().m_269075_(healer)));
            require(data(healer).reputation().experience() == 19,
                    "Duplicate zombie death farms experience");
            // A SPAWNER zombie kill must leave experience at 19.
            Zombie artificial = zombie(world, pos, MobSpawnType.SPAWNER);
            artificial.m_6469_(artificial.m_269291_().m_269075_(healer), 100.0F);
            require(data(healer).reputation().experience() == 19,
                    "Spawner zombie farms reputation");
            // Using misc_karma_add must leave karma at 5 and the stack at 1.
            ItemStack karmaItem = new ItemStack(LDItems.ITEMS_BY_NAME.get("misc_karma_add").get());
            healer.m_21008_(InteractionHand.MAIN_HAND, karmaItem);
            karmaItem.m_41720_().m_7203_(world, healer, InteractionHand.MAIN_HAND);
            require(data(healer).karma() == 5 && karmaItem.m_41613_() == 1,
                    "Consumable item bypasses earned karma");
            // With REPUTATION off, even a natural zombie kill adds nothing.
            rules.m_46170_(LastDaysRules.REPUTATION).m_46246_(false, world.m_7654_());
            Zombie disabled = zombie(world, pos, MobSpawnType.NATURAL);
            disabled.m_6469_(disabled.m_269291_().m_269075_(healer), 100.0F);
            require(data(healer).reputation().experience() == 19,
                    "Disabled reputation still rewards kills");
            // Encodes and decodes a packet whose last argument is 19, and requires the decoded
            // packet to be equal. The buffer is released in finally.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                SyncLocalStatsPacket packet = new SyncLocalStatsPacket(0, 0, 5, 0, false, 0, 0, 0, 19);
                SyncLocalStatsPacket.encode(packet, buffer);
                require(packet.equals(SyncLocalStatsPacket.decode(buffer)),
                        "Rank packet lost experience");
            } finally {
                buffer.release();
            }
            // Rank 0 must have that exact name; 40 experience is rank 1 and 600 is rank 4.
            require(SurvivalRanks.name(0).equals("Новичок")
                    && SurvivalRanks.rank(40) == 1 && SurvivalRanks.rank(600) == 4,
                    "Rank thresholds inconsistent");
            // Fakes an older save by dropping the Reputation tag and setting DataVersion to 4.
            // Loading must keep karma 5 and give experience 0.
            CompoundTag old = data(healer).save();
            old.m_128473_("Reputation");
            old.m_128405_("DataVersion", 4);
            LastDaysPlayerData migration = new LastDaysPlayerData();
            migration.load(old);
            require(migration.reputation().experience() == 0 && migration.karma() == 5,
                    "Old player migration lost karma or invented rank");
        } finally {
            // Interrupts any open aid and resets time and rules. Then it loads a food clock from
            // the earlier tag, calls m_77762_ on it, and stores it under lastdays_food_clock.
            MedicineActions.interrupt(healer);
            MedicineActions.interrupt(patient);
            clock.m_6253_(originalTime);
            rules.m_46176_(previous, world.m_7654_());
            FoodClock restore = FoodClock.load(oldFood);
            restore.m_77762_();
            world.m_8895_().m_164855_("lastdays_food_clock", restore);
        }
        helper.m_177412_();
    }
}
