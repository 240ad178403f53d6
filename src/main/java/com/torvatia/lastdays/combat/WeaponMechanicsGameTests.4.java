package com.torvatia.lastdays.combat;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.gameplay.GameTestEntityChunks;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.registry.LDItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Game tests that check calibre matching, reloading, firing, jams, cancelling
// and attachments for several weapons.
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {
    /**
     * Pairs the fake player with the weapon stack under test, since every WeaponMechanics call in
     * these tests takes both.
     */
    private record Fixture(FakePlayer player, ItemStack weapon) {}

    /**
     * Each weapon test runs the same steps: a wrong calibre is refused, then a tactical reload,
     * one shot, an empty reload, a jam clear and a cancel. Round and magazine totals must hold
     * after every step.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void m4a1CalibreAndSharedMechanics(GameTestHelper h) {
        // The numbers show how the two trailing arguments are used: 29 and true give 29 + 1 = 30
        // rounds loaded, and the empty case below uses 0 and false.
        Fixture rejected = fixture(h, "weapon_m4a1", "ammo_ak74", 29, true);
        // A refused reload must return false and leave no action running, or a wrong magazine
        // would still tie up the weapon.
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "M4A1 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_m4a1", "ammo_stanag", 29, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        // At 154, 54 after begin, the tactical reload is done. 29 in the magazine, 1 chambered and
        // a full 30-round spare give 60 rounds over 2 magazines, so the swap dropped nothing.
        require(total(h, f, false) == 60 && total(h, f, true) == 2, "M4A1 tactical reload lost ownership");
        // The 1F shot must give FIRED and take exactly one round: 60 - 1 = 59.
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "M4A1 cannot fire");
        require(total(h, f, false) == 59, "M4A1 fire consumed wrong round count");

        // Empty start: no rounds and nothing chambered, so only the spare's 30 rounds exist.
        Fixture empty = fixture(h, "weapon_m4a1", "ammo_stanag", 0, false);
        begin(empty, 200L);
        // This reload is checked at 272, 72 after begin, not 54 as for the tactical one.
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        // Chambering takes one round from the fresh magazine, leaving 30 - 1 = 29 in it and 30 in
        // total. The emptied magazine still counts as the second one.
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 29,
                "M4A1 empty reload did not feed 5.56");
        require(total(h, empty, false) == 30 && total(h, empty, true) == 2,
                "M4A1 empty reload lost ownership");
        // Runs before the jam case, whose ejection check searches the area for dropped items.
        cleanup(h);

        Fixture jam = fixture(h, "weapon_m4a1", "ammo_stanag", 29, true);
        // A 0F shot must give JAMMED, which sets up the jam for the clearing reload.
        require(WeaponMechanics.fireRound(jam.player(), jam.weapon(), 0F) == WeaponMechanics.Shot.JAMMED,
                "M4A1 jam fixture failed");
        begin(jam, 300L);
        WeaponMechanics.advance(jam.player(), jam.weapon(), 319L);
        // At 319, 19 after begin, the stuck round must lie within 2.0 of (2, 2, 2) as a 5.56x45
        // bullet item and not another calibre.
        require(h.m_238399_(EntityType.f_20461_, new BlockPos(2, 2, 2), 2.0D).stream()
                        .anyMatch(e -> e.m_32055_().m_150930_(LDItems.ITEMS_BY_NAME.get("bullet_5_56x45").get())),
                "M4A1 ejected wrong calibre");
        // The ejected round still counts: 60 before the jam and 60 after ejecting it.
        require(total(h, jam, false) == 60, "M4A1 ejection lost round");
        // At 338, 38 after begin, the jam must be gone and a new round chambered.
        WeaponMechanics.advance(jam.player(), jam.weapon(), 338L);
        require(!WeaponMagazineState.jammed(jam.weapon()) && WeaponMagazineState.chambered(jam.weapon()),
                "M4A1 jam did not recover");
        cleanup(h);

        Fixture interrupted = fixture(h, "weapon_m4a1", "ammo_stanag", 29, true);
        begin(interrupted, 500L);
        WeaponMechanics.advance(interrupted.player(), interrupted.weapon(), 515L);
        // Cancelling 15 into a reload must hand back every round and magazine, so the totals stay
        // at 60 and 2.
        WeaponMechanics.cancel(interrupted.player(), interrupted.weapon());
        require(total(h, interrupted, false) == 60 && total(h, interrupted, true) == 2,
                "M4A1 cancel lost ownership");
        // Reverse check: the fixture without a weapon name must refuse the STANAG magazine.
        Fixture other = fixture(h, "ammo_stanag", 29, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600L),
                "5.45 weapon accepted M4A1 magazine");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void compact9a91CalibreAndSideHandle(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_9a91", "ammo_ak74", 19, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "9A91 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_9a91", "ammo_9a91pab9", 19, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        // 19 + 1 loaded plus a 20-round spare make 40, and one shot leaves 39.
        require(total(h, f, false) == 40 && total(h, f, true) == 2,
                "9A91 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "9A91 cannot fire");
        require(total(h, f, false) == 39, "9A91 fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_9a91", "ammo_9a91pab9", 0, false);
        begin(empty, 200L);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        // Chambering leaves 20 - 1 = 19 in the fresh magazine and 20 in total.
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 19,
                "9A91 empty reload did not feed 9x39");
        require(total(h, empty, false) == 20 && total(h, empty, true) == 2,
                "9A91 empty reload lost ownership");
        cleanup(h);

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
        Fixture other = fixture(h, "ammo_9a91pab9", 19, true);
        require(!WeaponMechanics.startReload(other.player(), other.weapon(), 600L),
                "5.45 weapon accepted 9A91 magazine");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void an94CalibreAndTiltedMagazine(GameTestHelper h) {
        // The 5.56 STANAG magazine must be refused here, while the AK-74 magazine below is
        // accepted.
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

        // The rig data must keep the bolt travel at -1 on its third axis component.
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_an94").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(2).getAsInt() == -1,
                "AN94 charging axis lost source direction");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void svdCalibreAndTenRoundMagazine(GameTestHelper h) {
        // The body runs through GameTestEntityChunks.run, keyed on the absolute position of (2, 2,
        // 2), the same spot the ejection search uses.
        GameTestEntityChunks.run(h, h.m_177449_(new BlockPos(2, 2, 2)),
                () -> svdCalibreAndTenRoundMagazineReady(h));
    }

    private static void svdCalibreAndTenRoundMagazineReady(GameTestHelper h) {
        cleanup(h);
        Fixture rejected = fixture(h, "weapon_svd", "ammo_ak74", 9, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "SVD accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_svd", "ammo_svd", 9, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        // 9 + 1 loaded plus a 10-round spare make 20. The message prints both counts when they
        // differ.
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
        // Chambering leaves 10 - 1 = 9 in the fresh magazine and 10 in total.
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
        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_svd").getAsJsonObject("rig");
        require(geometry.getAsJsonArray("boltTravelAxis").get(2).getAsInt() == -1,
                "SVD charging axis lost source direction");
        cleanup(h);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void glock17CalibreSlideAndModules(GameTestHelper h) {
        Fixture rejected = fixture(h, "weapon_glock17", "ammo_ak74", 16, true);
        require(!WeaponMechanics.startReload(rejected.player(), rejected.weapon(), 100L),
                "Glock17 accepted 5.45 magazine");
        require(!WeaponMagazineState.busy(rejected.weapon()), "Rejected calibre started action");

        Fixture f = fixture(h, "weapon_glock17", "ammo_glock", 16, true);
        begin(f, 100L);
        WeaponMechanics.advance(f.player(), f.weapon(), 154L);
        // 16 + 1 loaded plus a 17-round spare make 34.
        require(total(h, f, false) == 34 && total(h, f, true) == 2, "Glock17 tactical reload lost ownership");
        require(WeaponMechanics.fireRound(f.player(), f.weapon(), 1F) == WeaponMechanics.Shot.FIRED,
                "Glock17 cannot fire");
        require(total(h, f, false) == 33, "Glock17 fire consumed wrong round count");

        Fixture empty = fixture(h, "weapon_glock17", "ammo_glock", 0, false);
        begin(empty, 200L);
        WeaponMechanics.advance(empty.player(), empty.weapon(), 272L);
        // Chambering leaves 17 - 1 = 16 in the fresh magazine, and the total is 17.
        require(WeaponMagazineState.chambered(empty.weapon())
                        && WeaponMagazineState.rounds(WeaponMagazineState.installed(empty.weapon())) == 16,
                "Glock17 empty reload did not feed 9x19");
        require(total(h, empty, false) == 17 && total(h, empty, true) == 2,
                "Glock17 empty reload lost ownership");
        cleanup(h);

        Fixture jam = fixture(h, "weapon_glock17", "ammo_glock", 16, true);
        // Oil is set to 0 before the forced 0F shot; the other weapons are expected to jam at 0F
        // without this step.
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

        JsonObject geometry = WeaponAnimationCatalog.handlingData("weapon_glock17").getAsJsonObject("rig");
        // The slide moves along +1 on the first axis component, and the first bolt part must be
        // named "bolt".
        require(geometry.getAsJsonArray("boltTravelAxis").get(0).getAsInt() == 1,
                "Glock17 charging axis lost source direction");
        require(geometry.getAsJsonArray("boltParts").get(0).getAsString().equals("bolt"),
                "Glock17 slide group missing");
        cleanup(h);

        Fixture mounted = fixture(h, "weapon_glock17", "ammo_glock", 16, true);
        // The laser goes on Fore_End and the silencer on Barrel.
        for (String code : List.of("LASER", "SILENCER")) {
            // Each attachment is put into inventory slot 2 first. Installing must take it from the
            // inventory, and removing must give back exactly one.
            mounted.player().m_150109_().m_6836_(2, attachment(code));
            changeAttachment(mounted, code.equals("LASER") ? "Fore_End" : "Barrel", code, true);
            require(inventoryAttachments(mounted, code) == 0, "Glock17 install did not consume attachment");
            changeAttachment(mounted, code.equals("LASER") ? "Fore_End" : "Barrel", code, false);
            require(inventoryAttachments(mounted, code) == 1, "Glock17 removal lost attachment");
        }
        // Changing modules must not touch ammunition: the total stays at 34.
        require(total(h, mounted, false) == 34, "Glock17 modules changed ammunition");
        cleanup(h);
        h.m_177412_();
    }

}
