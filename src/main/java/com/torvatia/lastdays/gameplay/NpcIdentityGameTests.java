/*
 * Game tests for NPC identities. The first test rolls identities for 256 fixed UUIDs per faction
 * to check determinism, the save and load round trip and variety. It then checks that novice
 * values exceed master values, and forces each rank onto a military NPC to check its fixed values,
 * ammunition and held-item condition. The second test checks that reloading, twice-run
 * initializeGear and migration from saves without an identity keep name, identity, emptied
 * ammunition and worn gear. It also checks that a bandit commander keeps its own rank and weapon.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Unique NPC identities provide variety without health inflation, rename or repair. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class NpcIdentityGameTests {
    /**
     * Throwing IllegalStateException fails the surrounding game test with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_npc_identity")
    public static void identityDiversityAndExperienceWithoutHealthInflation(GameTestHelper h) {
        for (HumanNpc.Kind kind : HumanNpc.Kind.values()) {
            var ranks = new HashSet<String>();
            var names = new HashSet<String>();
            var gear = new HashSet<NpcCatalog.Gear>();
            // Each UUID is built from i with two multipliers, so all 256 are distinct and
            // identical on every run.
            for (int i = 0; i < 256; i++) {
                UUID uuid = new UUID(i * 912931L, i * 734287L + 17L);
                var first = NpcIdentity.choose(kind, uuid, null);
                var second = NpcIdentity.choose(kind, uuid, null);
                require(first.equals(second), "Identity rerolled for the same NPC");
                // Round-trips through save and load with no forced rank, which must rebuild an
                // equal record.
                require(first.equals(NpcIdentity.load(first.save(), kind, uuid, null)),
                        "Identity save lost rank/name/outfit");
                ranks.add(first.rank());
                names.add(first.name());
                gear.add(NpcIdentity.gear(kind, first));
            }
            // Requires all four ranks, more than 80 distinct names and at least three distinct
            // Gear values, so the default weights must give every rank a chance.
            require(ranks.size() == 4 && names.size() > 80 && gear.size() >= 3,
                    "Faction lacks meaningful variety: " + kind
                    + " ranks=" + ranks + " names=" + names.size() + " outfits=" + gear.size());
        }

        // Fixed UUID with forced ranks, so only the rank differs between the two identities being
        // compared.
        var uuid = new UUID(123L, 456L);
        var novice = NpcIdentity.choose(HumanNpc.Kind.BANDIT, uuid, "novice");
        var master = NpcIdentity.choose(HumanNpc.Kind.BANDIT, uuid, "master");
        // Each of the three values must be strictly greater for novice than for master.
        require(NpcIdentity.spread(novice) > NpcIdentity.spread(master)
                && NpcIdentity.shotDelay(novice) > NpcIdentity.shotDelay(master)
                && NpcIdentity.retreatHealth(novice) > NpcIdentity.retreatHealth(master),
                "Experience has no combat or caution consequences");

        for (String rank : new String[] {"novice", "experienced", "veteran", "master"}) {
            // Each rank is injected through the entity's saved data rather than rolled, then
            // initializeGear runs on the loaded NPC.
            HumanNpc npc = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_MILITARY.get()).m_20615_(h.m_177100_());
            var data = npc.m_20240_(new CompoundTag());
            data.m_128365_("NpcIdentity", NpcIdentity.choose(npc.kind(), npc.m_20148_(), rank).save());
            npc.m_20258_(data); npc.initializeGear();
            // The two values compared with 30 must not change with rank, as the failure message
            // states.
            require(npc.identity().rank().equals(rank) && npc.m_8077_()
                    && npc.m_21233_() == 30 && npc.m_21223_() == 30,
                    "Named rank changes ordinary NPC health or is lost at initialization");
            // The held item's base condition must be at least 6000 and the NPC must carry some
            // ammunition.
            require(npc.ammunition() > 0 && GearCondition.base(npc.m_21205_()) >= 6_000,
                    "Rank outfit has no ammunition or contains a ruined weapon");
            npc.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_npc_identity")
    public static void reloadAndLegacyMigrationPreserveOwnedGearAmmoAndNames(GameTestHelper h) {
        HumanNpc npc = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_BANDIT.get()).m_20615_(h.m_177100_());
        npc.initializeGear();
        npc.m_6593_(Component.m_237113_("Михалыч"));
        var carried = npc.m_21205_();
        var carriedState = WeaponMagazineState.edit(carried);
        // Chamber and magazine are emptied, the offhand cleared and condition set to 3500, so any
        // refill or repair on reload would show up as a difference.
        carriedState.m_128379_("Chamber", false);
        WeaponMagazineState.put(carriedState, "Magazine", ItemStack.f_41583_);
        npc.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        GearCondition.setAll(carried, 3_500);
        var saved = npc.m_20240_(new CompoundTag());

        HumanNpc reloaded = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_BANDIT.get()).m_20615_(h.m_177100_());
        // initializeGear runs twice to show a repeated call leaves loaded gear untouched.
        reloaded.m_20258_(saved); reloaded.initializeGear(); reloaded.initializeGear();
        require(reloaded.identity().equals(npc.identity())
                        && reloaded.m_7770_().getString().equals("Михалыч")
                        && reloaded.ammunition() == 0
                        && reloaded.m_21206_().m_41619_()
                        && ItemStack.m_41728_(reloaded.m_21205_(), carried),
                "Reload renamed, rearmed or repaired an existing NPC");

        // Simulate a save from before NpcIdentity existed; the migrated identity must then survive a restart.
        saved.m_128473_("NpcIdentity"); saved.m_128473_("CustomName");
        HumanNpc legacy = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_BANDIT.get()).m_20615_(h.m_177100_());
        legacy.m_20258_(saved); legacy.initializeGear();
        // The migrated NPC only needs some identity and a custom name; its carried weapon and
        // empty ammunition must be unchanged.
        require(legacy.m_8077_() && legacy.identity() != null
                        && legacy.ammunition() == 0
                        && ItemStack.m_41728_(legacy.m_21205_(), carried),
                "Legacy migration replaced gear or refilled ammunition");
        HumanNpc migrated = (HumanNpc) ((EntityType<?>) LDEntityTypes.NPC_BANDIT.get()).m_20615_(h.m_177100_());
        // Saving and reloading the migrated NPC must reproduce the same identity and name instead
        // of rolling new ones.
        migrated.m_20258_(legacy.m_20240_(new CompoundTag())); migrated.initializeGear();
        require(migrated.identity().equals(legacy.identity())
                        && ((Object) migrated.m_7770_()).equals(legacy.m_7770_()),
                "Migrated NPC rerolled after restart");

        BanditCommanderEntity commander = (BanditCommanderEntity) ((EntityType<?>) LDEntityTypes.BANDIT_COMMANDER.get())
                .m_20615_(h.m_177100_());
        commander.initializeGear();
        // The commander must be a master with the value 160 and a weapon_ak74m, whatever ordinary
        // outfit selection would pick.
        require(commander.identity().rank().equals("master")
                        && commander.m_21233_() == 160
                        && ((WeaponItem) commander.m_21205_().m_41720_()).itemId().equals("weapon_ak74m"),
                "Ordinary outfit selection overwrote commander's dedicated loadout");
        // Every spawned entity is removed before the test reports success.
        npc.m_146870_(); reloaded.m_146870_(); legacy.m_146870_(); migrated.m_146870_(); commander.m_146870_();
        h.m_177412_();
    }
}
