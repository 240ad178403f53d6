/*
 * Fills the registries through HostStart.boot, then loads the mod's data catalogs and checks each
 * against one entry, id or count that other code relies on. Catalogs with a public lookup are
 * queried directly. Those read only when their class initialises go through load, which forces
 * initialisation so that an error in a static block surfaces under that class's name. The last
 * test walks every built Component tree and checks that each key containing ".lastdays." is
 * present in lang/en_us.json.
 */
package com.torvatia.lastdays;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.client.CommunityLinks;
import com.torvatia.lastdays.client.model.LegacyClothingModel;
import com.torvatia.lastdays.client.model.LegacyInfectedModel;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.client.model.RescueHelicopterModel;
import com.torvatia.lastdays.client.render.LegacyAnimalCatalog;
import com.torvatia.lastdays.client.render.LegacyBlockCatalog;
import com.torvatia.lastdays.client.render.LegacyObjWeaponRenderer;
import com.torvatia.lastdays.client.render.LegacyStorageCatalog;
import com.torvatia.lastdays.client.render.LegacyWeaponAttachmentCatalog;
import com.torvatia.lastdays.client.render.LegacyWeaponCatalog;
import com.torvatia.lastdays.combat.CombatSettings;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;
import com.torvatia.lastdays.combat.WeaponHandlingDefinition;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.gameplay.ConsumableBenefits;
import com.torvatia.lastdays.gameplay.FactionProgress;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.NpcIdentity;
import com.torvatia.lastdays.gameplay.NpcTaskCatalog;
import com.torvatia.lastdays.gameplay.ShelterUpgrades;
import com.torvatia.lastdays.gameplay.StoryRecipe;
import com.torvatia.lastdays.gameplay.ThermalSurvival;
import com.torvatia.lastdays.gameplay.VehicleMaintenance;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.item.ItemStatCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.registry.BlockRegistryCatalog;
import com.torvatia.lastdays.registry.EntityRegistryCatalog;
import com.torvatia.lastdays.registry.FurnitureGeometry;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.registry.LDSoundEvents;
import com.torvatia.lastdays.registry.StorageGeometry;
import com.google.gson.JsonObject;
import example.HostStart;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each catalog loads through the entry point the mod uses and holds an entry the code depends on. */
class DataCatalogsTest {
    /** Some catalogs resolve item ids while loading, so the registries are filled first, as the start does. */
    @BeforeAll
    static void start() throws Exception { HostStart.boot(); }

    /** Catalogs read only in a static initialiser (or through package-private members). */
    private static void load(String... classes) {
        // Passing true runs the static initialiser, and the class name is the failure message. A
        // class that an earlier test already initialised passes without its data being read again.
        for (String name : classes)
            assertDoesNotThrow(() -> Class.forName("com.torvatia.lastdays." + name, true, DataCatalogsTest.class.getClassLoader()), name);
    }

    @Test
    void registriesAndItems() {
        // The id and the type are tied together, so a block_iron_door entry registered as any
        // other BlockType fails too.
        assertTrue(BlockRegistryCatalog.entries().stream().anyMatch(e -> e.id().equals("block_iron_door") && e.type() == BlockRegistryCatalog.BlockType.DOOR));
        assertTrue(LDBlocks.BLOCKS_BY_NAME.containsKey("block_wooden_chest"));
        // An exact count, so adding or removing an entity entry in the data means changing this
        // number.
        assertEquals(21, EntityRegistryCatalog.entries().size());
        assertNotNull(EntityRegistryCatalog.byId("infected"));
        assertEquals("ammo_ak74m", ItemStatCatalog.weapons().get("weapon_ak74m").ammo());
        assertTrue(LDItems.ITEMS_BY_NAME.containsKey("misc_money"));
        assertTrue(LDSoundEvents.SOUNDS_BY_NAME.containsKey("helicopter_rotor"));
        // Slot index 6 must be the watch slot, so reordering the slot data breaks this.
        assertEquals(EquipmentSlotType.WATCH, EquipmentSlotCatalog.entry(6).type());
        assertTrue(FurnitureGeometry.contains("block_chair"));
        assertFalse(StorageGeometry.blocks().isEmpty());
        assertNotNull(ItemStatCatalog.properties("med_bandage"));
        load("item.RetiredItems", "item.StorageLayout");
    }

    @Test
    void weaponsAndGear() {
        assertNotNull(CombatSettings.raycast());
        // The mechanism is compared as a literal string; a non-null value other than "crossbow"
        // fails.
        assertEquals("crossbow", WeaponAnimationCatalog.mechanism("weapon_crossbow"));
        assertNotNull(WeaponHandlingDefinition.forItem("weapon_bm16"));
        assertEquals("SILENCER", WeaponAttachmentCatalog.byItem("attachment_silencer").code());
        // getAsJsonObject throws if "kits" is missing or not an object, so a malformed rules file
        // fails here before has runs.
        assertTrue(GearCondition.RULES.getAsJsonObject("kits").has("kit_clothing_service"));
        assertNotNull(ThermalSurvival.profile("t_shirt"));
        load("combat.WeaponHands", "combat.BreakActionWeaponMechanics", "item.WeaponAttachmentStats", "maintenance.FoundWeaponCondition",
                "maintenance.ModularWeaponParts", "maintenance.ModularClothingParts", "gameplay.ClothingProtection");
    }

    @Test
    void gameplayCatalogs() {
        assertEquals("weapon_ak74m", NpcCatalog.gear("commander").weapon());
        assertFalse(NpcCatalog.offers(HumanNpc.Kind.TRADER).isEmpty());
        assertTrue(NpcIdentity.variantCount(HumanNpc.Kind.SURVIVOR, "novice") > 0);
        // Only the first group, in declaration order, must have tasks.
        assertFalse(NpcTaskCatalog.forGroup(FactionProgress.Group.values()[0]).isEmpty());
        assertNotNull(ShelterUpgrades.stage(3));
        // Exactly three story ingredients are expected.
        assertEquals(3, StoryRecipe.ingredients().size());
        assertTrue(VehicleMaintenance.duration(VehicleMaintenance.Kind.BATTERY) > 0);
        // allMatch is true for an empty list, so this checks the scheme of each link but not that
        // any link exists.
        assertTrue(CommunityLinks.all().stream().allMatch(l -> l.url().startsWith("https://")));
        load("gameplay.CampCooking", "gameplay.CampfireFuel", "gameplay.ConsumableBenefits", "gameplay.InfectedHabitats",
                "gameplay.LandingSite", "gameplay.LootRefreshProfiles", "gameplay.NpcHabitats", "gameplay.NpcSupplyTrades",
                "entity.VehicleGeometry", "world.structure.StructurePalette", "client.screen.SurvivalGuideScreen");
    }

    @Test
    void clientModelsAndViewmodels() {
        // The model name is looked up through LegacyWeaponCatalog and prefixed with "weapon/", and
        // m_171564_ must give a non-null result on what createLayer returns.
        assertNotNull(LegacyJsonModel.createLayer("weapon/" + LegacyWeaponCatalog.byItem("weapon_ak74m").model()).m_171564_());
        assertFalse(LegacyBlockCatalog.entries().isEmpty());
        assertFalse(LegacyStorageCatalog.entries().isEmpty());
        // Exactly three animal entries are expected.
        assertEquals(3, LegacyAnimalCatalog.entries().size());
        assertFalse(LegacyWeaponAttachmentCatalog.entries().isEmpty());
        assertNotNull(RescueHelicopterModel.createCombatBodyLayer().m_171564_());
        assertNotNull(LegacyInfectedModel.layer().m_171564_());
        // A constructor never returns null, so this only guards against an exception for a 64 by
        // 32 vest.
        assertNotNull(new LegacyClothingModel("vest", 64, 32));
        // Because && short-circuits, getInstance is only called when gun_g36 is supported.
        assertTrue(LegacyObjWeaponRenderer.supports("gun_g36") && LegacyObjWeaponRenderer.getInstance() != null);
        assertTrue(LegacyJsonModel.readJson("viewmodels/bm16-handling.json").getAsJsonObject("clips").has("reload_empty"));
        load("client.render.LegacyClothingCatalog", "client.render.LegacyItemCatalog",
                "client.render.ClientWeaponMotion", "client.render.ClientWeaponHandling", "client.render.ClientCrossbowHandling",
                "client.render.CrossbowWeaponRenderer", "client.render.WeaponFlashRenderer", "client.render.WeaponSmokeRenderer",
                "client.render.ShotgunShellGeometry", "client.render.WeaponScopePresentation", "client.render.WeaponSupportGrip",
                "client.render.WeaponMagazinePresentation", "client.render.BreakActionWeaponRenderer");
    }

    /** The mod's own keys in NPC names, food and medicine tooltips and community links are in the language file. */
    @Test
    void builtTextKeysAreTranslated() {
        // Collects every built Component, then checks their keys below.
        List<Component> texts = new ArrayList<>();
        // One display name for each Kind and each rank key in npc_identities.json, with a fixed
        // name and 0 as the third State value.
        for (HumanNpc.Kind kind : HumanNpc.Kind.values())
            for (String rank : LegacyJsonModel.readJson("content/npc_identities.json").getAsJsonObject("ranks").keySet())
                texts.add(NpcIdentity.displayName(kind, new NpcIdentity.State(rank, "Ann", 0)));
        // Every registered item goes through the tooltip builder, which appends its lines straight
        // into texts.
        LDItems.ITEMS_BY_NAME.values().forEach(item -> ConsumableBenefits.tooltip(new ItemStack(item.get()), texts));
        CommunityLinks.all().forEach(link -> texts.addAll(List.of(link.titleComponent(), link.descriptionComponent())));
        JsonObject lang = LegacyJsonModel.readJson("lang/en_us.json");
        // A depth-first walk with texts as the stack. Each popped component pushes what m_7360_
        // returns and, for translatable contents, every Component argument, so keys nested inside
        // siblings or arguments are checked too.
        while (!texts.isEmpty()) {
            Component text = texts.remove(texts.size() - 1);
            texts.addAll(text.m_7360_());
            if (!(text.m_214077_() instanceof TranslatableContents key)) continue;
            for (Object arg : key.m_237523_()) if (arg instanceof Component c) texts.add(c);
            // Only keys containing ".lastdays." are checked. A key such as item.lastdays.x is
            // looked up, while lastdays.x or a vanilla key passes unchecked.
            if (key.m_237508_().contains(".lastdays.")) assertTrue(lang.has(key.m_237508_()), key.m_237508_());
        }
    }
}
