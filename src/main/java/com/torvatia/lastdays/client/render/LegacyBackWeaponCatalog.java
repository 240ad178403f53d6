/*
 * Maps weapon item ids to how each weapon sits on a player's back. Each row holds a rotation, a
 * translation without a backpack, a translation with one, a scale, a crossbow flag and a model
 * pose. Most rows come from common, which fixes the rotation at 90, 0, -90 and derives the
 * backpack translation by adding offsets. jng90 supplies its own values, and the crossbow row
 * comes from legacyBack. byItem returns null for ids not in the table.
 */
package com.torvatia.lastdays.client.render;

import java.util.Map;

/**
 * Placement of weapons worn on the player's back, with and without a backpack.
 */
final class LegacyBackWeaponCatalog {
    /**
     * Map.ofEntries builds an immutable map and throws on a repeated key, so each item id may
     * appear only once.
     */
    private static final Map<String, Entry> ENTRIES = Map.ofEntries(
            common("weapon_ak74m", -0.175F, 0.15F, -0.3F, -0.5F, -0.3F, 0.0F, 0.39F),
            common("weapon_ak74n", -0.175F, 0.15F, -0.3F, -0.5F, -0.3F, 0.0F, 0.39F),
            common("weapon_aks74u", -0.175F, 0.15F, -0.3F, -0.5F, -0.3F, 0.0F, 0.39F),
            common("weapon_akm", -0.175F, 0.15F, -0.3F, -0.5F, -0.3F, 0.0F, 0.39F),
            common("weapon_9a91", -0.175F, 0.15F, -0.3F, -0.1F, -0.1F, 0.0F, 0.39F),
            common("weapon_acr", -0.175F, -0.25F, 0.5F, -0.1F, 0.0F, 0.0F, 0.5F),
            common("weapon_an94", -0.175F, 0.15F, 0.2F, -0.1F, 0.0F, 0.1F, 0.8F),
            jng90(),
            common("weapon_m4a1", -0.175F, -0.3F, 0.5F, -0.1F, -0.05F, 0.0F, 1.875F),
            common("weapon_m4a1_legend", -0.175F, -0.3F, 0.5F, -0.1F, -0.05F, 0.0F, 1.875F),
            common("weapon_svd", -0.25F, -0.1F, -0.65F, -0.1F, -0.2F, 0.0F, 2.85F),
            common("weapon_bm16", -0.175F, -0.25F, 0.6F, -0.1F, -0.1F, 0.0F, 0.5F),
            legacyBack("weapon_crossbow", -90.0F, 0.0F, -180.0F, 0.2F, 0.2F, 0.25F, 0.45F, BackModelPose.CROSSBOW, true),
            common("weapon_mp7", -0.25F, -0.1F, -0.25F, -0.1F, -0.15F, 0.0F, 0.55F),
            common("weapon_pkp", -0.25F, -0.1F, -0.5F, -0.1F, -0.2F, 0.0F, 0.55F)
    );

    private LegacyBackWeaponCatalog() {
    }

    static Entry byItem(String itemId) {
        return ENTRIES.get(itemId);
    }

    /**
     * The backpack translation is the base plus the back offsets; for weapon_ak74m that gives x
     * -0.175 + -0.5 = -0.675, y 0.15 + -0.3 = -0.15 and z -0.3 + 0.0 = -0.3. Rows built here
     * always get rotation 90, 0, -90, crossbow false and pose GUN.
     */
    private static Map.Entry<String, Entry> common(
            String item,
            float x,
            float y,
            float z,
            float backX,
            float backY,
            float backZ,
            float scale
    ) {
        return Map.entry(item, new Entry(
                new Vec3f(90.0F, 0.0F, -90.0F),
                new Vec3f(x, y, z),
                new Vec3f(x + backX, y + backY, z + backZ),
                scale,
                false,
                BackModelPose.GUN
        ));
    }

    private static Map.Entry<String, Entry> legacyBack(
            String item,
            float rotX,
            float rotY,
            float rotZ,
            float x,
            float y,
            float z,
            float scale,
            BackModelPose modelPose
    ) {
        return legacyBack(item, rotX, rotY, rotZ, x, y, z, scale, modelPose, false);
    }

    /**
     * Uses the same translation with and without a backpack, so a worn backpack does not shift
     * weapons defined this way; the rotation comes from the arguments.
     */
    private static Map.Entry<String, Entry> legacyBack(
            String item,
            float rotX,
            float rotY,
            float rotZ,
            float x,
            float y,
            float z,
            float scale,
            BackModelPose modelPose,
            boolean crossbow
    ) {
        return Map.entry(item, new Entry(
                new Vec3f(rotX, rotY, rotZ),
                new Vec3f(x, y, z),
                new Vec3f(x, y, z),
                scale,
                crossbow,
                modelPose
        ));
    }

    /**
     * Same rotation and pose as the common rows, but its backpack translation is written directly
     * instead of being derived by adding offsets.
     */
    private static Map.Entry<String, Entry> jng90() {
        return Map.entry("weapon_jng90", new Entry(
                new Vec3f(90.0F, 0.0F, -90.0F),
                new Vec3f(-0.2F, -0.25F, 0.65F),
                new Vec3f(-0.275F, -0.3F, 0.55F),
                2.35F,
                false,
                BackModelPose.GUN
        ));
    }

    /**
     * LegacyBackWeaponLayer applies rotation first, then translation or backpackTranslation
     * depending on whether a backpack is worn, then scale; crossbow selects its crossbow drawing
     * path.
     */
    record Entry(
            Vec3f rotation,
            Vec3f translation,
            Vec3f backpackTranslation,
            float scale,
            boolean crossbow,
            BackModelPose modelPose
    ) {
    }

    /**
     * CROSSBOW makes the layer add its own scale, turn and offset before drawing, while GUN adds
     * nothing at that step.
     */
    enum BackModelPose {
        GUN,
        CROSSBOW
    }

    record Vec3f(float x, float y, float z) {
    }
}
