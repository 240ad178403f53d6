package com.torvatia.lastdays.combat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.registry.LDItems;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Each test walks one weapon through the same sequence: wrong-calibre rejection, tactical reload,
 * firing, empty reload, jam clearing, cancelled reload, then rig data. Every fixture uses its own
 * start time (100, 200, 300, 500) so no step overlaps another.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {
    /**
     * Pairs a fake player with the weapon stack under test, and every mechanic call receives both.
     */
    private record Fixture(FakePlayer player, ItemStack weapon) {}

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void desertEagleCalibreAndNativeSlide(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_desert_eagle", "ammo_ak74", 6, true);
        // A magazine of the wrong calibre must be refused at the start, not partway through a
        // reload.
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "Desert Eagle accepted 5.45 magazine");
        // A refusal must also leave no pending action behind, or the weapon would stay busy with
        // nothing to finish.
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 6, true);
        begin(f, 100);
        // The tactical reload has 54 time units to complete, from 100 to 154.
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        // 14 is the same count the cancelled reload below must keep, so a completed reload and an
        // abandoned one conserve the same total.
        require(total(h, f, false) == 14 && total(h, f, true) == 2, "Desert Eagle tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "Desert Eagle cannot fire");
        // One fired shot removes exactly one round from the total: 14 becomes 13.
        require(total(h, f, false) == 13, "Desert Eagle fire consumed wrong round count");

        // This fixture starts with zero rounds and nothing chambered, so the reload must both swap
        // magazines and chamber a round.
        Fixture empty = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 0, false);
        begin(empty, 200);
        // The empty reload gets 72 units (200 to 272), longer than the 54 for the tactical reload.
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        // After chambering, the installed magazine must still read 6.
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 6, "Desert Eagle empty reload did not feed 50 AE");
        // 7 = 1 chambered + 6 in the installed magazine, with the magazine count still at 2.
        require(total(h, empty, false) == 7 && total(h, empty, true) == 2, "Desert Eagle empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 6, true);
        // A factor of 1F must fire and 0F must jam. The jam cases rely on this without touching
        // gear condition.
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED, "Desert Eagle jam fixture failed");
        begin(jam, 300);
        // The jammed round must already be ejected 19 units after the action starts.
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319);
        // The ejected round is looked for as a dropped item within 2 blocks of (2, 2, 2), and it
        // must match this weapon's own bullet item.
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_50").get())), "Desert Eagle ejected wrong calibre");
        // Clearing the jam must not destroy a round, so the count stays at the same 14 the reload
        // cases keep.
        require(total(h, jam, false) == 14, "Desert Eagle ejection lost round");
        // Full recovery is checked at 38 units, after ejection at 19. The weapon must end unjammed
        // with a fresh round chambered.
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()), "Desert Eagle jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_desert_eagle", "ammo_desert_eagle", 6, true);
        begin(interrupted, 500);
        // The cancel comes 15 units into a reload, well before the 54 a full reload needs.
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515);
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        // Cancelling mid-reload must leave the same 14 rounds and 2 magazines as a finished
        // reload.
        require(total(h, interrupted, false) == 14 && total(h, interrupted, true) == 2, "Desert Eagle cancel lost ownership");
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_desert_eagle").getAsJsonObject("rig");
        // The pistol slides travel along the third rig axis in the positive direction. The MP7
        // differs (see its test).
        require(geometry.getAsJsonArray("boltTravelAxis").get(2).getAsInt() == 1, "Desert Eagle charging axis lost source direction");
        require(geometry.getAsJsonArray("boltParts").get(0).getAsString().equals("bolt"), "Desert Eagle slide group missing");
        // These hold the largest "bolt" value found across every keyframe of every clip for each
        // weapon.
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
        // The Desert Eagle peaks at 12 while the PM keeps 8. If the Desert Eagle travel were
        // written into shared data, the PM would read 12. Exact equality is used, so the JSON
        // values must stay whole numbers.
        require(desertTravel == 12D && pmTravel == 8D, "Weapon travel override mutated the shared pistol animation");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void pmCalibreAndNativeSlide(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_pm", "ammo_ak74", 7, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "PM accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_pm", "ammo_pm", 7, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        // Same checks as the Desert Eagle with a 7-round magazine: the total stays 16 and the
        // magazine count 2.
        require(total(h, f, false) == 16 && total(h, f, true) == 2, "PM tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "PM cannot fire");
        require(total(h, f, false) == 15, "PM fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_pm", "ammo_pm", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 7, "PM empty reload did not feed 9x18");
        // 8 = 1 chambered + 7 left in the installed magazine.
        require(total(h, empty, false) == 8 && total(h, empty, true) == 2, "PM empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_pm", "ammo_pm", 7, true);
        // The PM is the only fixture whose oil is set to zero before the 0F shot. The other
        // weapons are expected to jam at 0F on their default condition.
        GearCondition.set(jam.weapon(), "oil", 0);
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED, "PM jam fixture failed");
        begin(jam, 300);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319);
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2D).stream()
                .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_9x18").get())), "PM ejected wrong calibre");
        // Clearing the jam keeps the total at 16, matching the PM reload and cancel cases.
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

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void mp7CalibreAndRearChargingHandle(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_mp7", "ammo_ak74", 39, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "MP7 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_mp7", "ammo_mp7", 39, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        // With 39-round magazines, the total is 80 and one shot leaves 79.
        require(total(h, f, false) == 80 && total(h, f, true) == 2, "MP7 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED, "MP7 cannot fire");
        require(total(h, f, false) == 79, "MP7 fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_mp7", "ammo_mp7", 0, false);
        begin(empty, 200);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272);
        require(WeaponMagazineState.chambered(empty.weapon()) && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 39, "MP7 empty reload did not feed 4.6x30");
        // 40 = 1 chambered + 39 in the installed magazine.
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
        // The MP7 handle moves along the first axis in the negative direction, unlike the pistols,
        // which use the third axis in the positive direction.
        require(geometry.getAsJsonArray("boltTravelAxis").get(0).getAsInt() == -1, "MP7 charging axis lost source direction");
        cleanup(h);

        Fixture mounted = fixture(h, "weapon_mp7", "ammo_mp7", 39, true);
        // The optic is put into inventory slot 2 first, so the install has a real item to consume
        // and the removal has one to give back.
        mounted.player().m_150109_().m_6836_(2, attachment("REFLEX"));
        require(useAttachment(mounted, "REFLEX", false).m_19077_(), "MP7 additional Reflex mount rejected");
        // The install must be recorded under "Sight1" on the weapon stack itself.
        require(WeaponAttachmentCatalog.attachments(mounted.weapon()).get("Sight1").equals("REFLEX"), "MP7 Reflex was not persisted on actual weapon stack");
        // Installing must move the item, not copy it: none may remain in inventory.
        require(inventoryAttachments(mounted, "REFLEX") == 0, "MP7 Reflex install duplicated the item");
        // Mounting an optic must not touch ammunition, so the total stays at 80.
        require(total(h, mounted, false) == 80, "MP7 optic install changed ammunition");
        changeAttachment(mounted, "Sight1", "REFLEX", false);
        // Removing the optic must return exactly one Reflex item, no more and no fewer.
        require(inventoryAttachments(mounted, "REFLEX") == 1, "MP7 optic removal lost the item");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void m4a1LegendCalibreAndSharedMechanics(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_m4a1_legend", "ammo_ak74", 29, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100), "M4A1 Legend accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_m4a1_legend", "ammo_stanag", 29, true);
        begin(f, 100);
        WeaponMechanics.advance(f.player(), f.weapon(), 154);
        // With 29-round STANAG magazines, the total is 60, and an empty reload leaves 30 (1
        // chambered + 29).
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

        // This fixture has no weapon name. As its message says, it is the 5.45 side of the check.
        // Here a STANAG magazine must be refused, the reverse of the 5.45 rejection at the top.
        Fixture other = fixture(h, "ammo_stanag", 29, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600), "5.45 weapon accepted M4A1 Legend magazine");
        cleanup(h);
        h.m_177412_();
    }

    /**
     * Uses the same STANAG magazines and counts as the M4A1 Legend test: 60 total, 30 after an
     * empty reload, 29 left in the installed magazine.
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

        // Same reverse check as in the M4A1 Legend test: the weapon from the unnamed fixture must
        // refuse this STANAG magazine too.
        Fixture other = fixture(h, "ammo_stanag", 29, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600), "5.45 weapon accepted ACR magazine");
        cleanup(h);
        h.m_177412_();
    }

}
