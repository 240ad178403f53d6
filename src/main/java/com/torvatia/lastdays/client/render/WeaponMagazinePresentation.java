/*
 * Reads one magazine profile when the class loads and turns each magazine entry into a mesh and
 * texture pair, plus pose changes for drawing the magazine mounted on a weapon or lying on the
 * ground. An entry may carry per-weapon overrides under weaponVariants. mountData picks the
 * override when the weapon id matches and otherwise the base entry, and both source and
 * applyWeaponPose go through that choice. Baked pairs are cached by item and variant until
 * clearSources empties the cache. warmUp fills the cache ahead of drawing for magazines that
 * catalogued weapons list.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/**
 * Weapon-specific magazine mount poses from {@code viewmodels/weapon-magazines.json}.
 */
final class WeaponMagazinePresentation {
    /**
     * Parsed once during class initialisation, and every lookup below reads this one object, so
     * changes to the file are not seen until the class is loaded again.
     */
    private static final JsonObject PROFILE = LegacyJsonModel.readJson("viewmodels/weapon-magazines.json");

    static JsonObject items() {
        return PROFILE.getAsJsonObject("items");
    }

    /**
     * Keyed as item + "@" + variant, where variant is the weapon id only when the item has an
     * override for it; weapons without an override all share the one base entry for that item.
     */
    private static final Map<String, ModelPartAndTexture> SOURCES = new HashMap<>();

    static void clearSources() {
        SOURCES.clear();
    }

    static ModelPartAndTexture source(String item) {
        return source(item, "");
    }

    /**
     * The item must exist under items, because its definition is dereferenced straight away to
     * check for a matching override.
     */
    static ModelPartAndTexture source(String item, String weapon) {
        JsonObject definition = items().getAsJsonObject(item);
        String variant = definition.has("weaponVariants") && definition.getAsJsonObject("weaponVariants").has(weapon)
                ? weapon : "";
        // bake runs only on a cache miss, so a pair stays as first baked until clearSources is
        // called.
        return SOURCES.computeIfAbsent(item + "@" + variant, key -> bake(mountData(item, weapon)));
    }

    /**
     * Skips weapons that have no enabled presentation profile or no magazines list in their
     * handling data, then bakes every listed magazine this profile knows, so the work is done
     * before the first draw.
     */
    static void warmUp() {
        for (LegacyWeaponCatalog.Entry entry : LegacyWeaponCatalog.entries()) {
            WeaponPresentationProfile profile = WeaponPresentationProfile.forItem(entry.item());
            if (profile != null && profile.handlingData().has("magazines")) {
                for (JsonElement raw : profile.handlingData().getAsJsonArray("magazines")) {
                    String id = raw.getAsJsonObject().get("id").getAsString();
                    // Ids missing from the magazine profile are skipped, because source would
                    // otherwise read a definition that is not there.
                    if (!items().has(id)) {
                        continue;
                    }
                    ModelPartAndTexture prepared = source(id, entry.item());
                    Minecraft.m_91087_().m_91097_().m_118506_(prepared.texture());
                }
            }
        }
    }

    /**
     * A matching override replaces the base entry as a whole rather than merging with it, so an
     * override without translationPixels gets no weapon pose even if the base entry has one.
     */
    private static JsonObject mountData(String item, String weapon) {
        JsonObject data = items().getAsJsonObject(item);
        if (data.has("weaponVariants") && data.getAsJsonObject("weaponVariants").has(weapon)) {
            return data.getAsJsonObject("weaponVariants").getAsJsonObject(weapon);
        }
        return data;
    }

    /**
     * An entry either names its own model and texture, or names a weaponModel whose catalogued
     * model and texture it reuses; in both cases the mesh is the "magazine" part of the created
     * layer.
     */
    private static ModelPartAndTexture bake(JsonObject data) {
        if (data.has("model")) {
            return new ModelPartAndTexture(
                    LegacyJsonModel.createLayer(data.get("model").getAsString()).m_171564_().m_171324_("magazine"),
                    LegacyJsonModel.texture("textures/models/" + data.get("texture").getAsString() + ".png"));
        }
        LegacyWeaponCatalog.Entry weapon = LegacyWeaponCatalog.byItem(data.get("weaponModel").getAsString());
        return new ModelPartAndTexture(
                LegacyJsonModel.createLayer("weapon/" + weapon.model()).m_171564_().m_171324_("magazine"),
                weapon.texture());
    }

    record ModelPartAndTexture(ModelPart mesh, ResourceLocation texture) {
    }

    static void applyWeaponPose(PoseStack pose, String item) {
        applyWeaponPose(pose, item, "");
    }

    static void applyWeaponPose(PoseStack pose, String item, String weapon) {
        JsonObject data = mountData(item, weapon);
        if (!data.has("translationPixels")) {
            return;
        }
        // Pixel values are divided by 16, so [8, 4, -2] becomes (0.5, 0.25, -0.125); scale is read
        // only when a translation exists and is applied after it.
        JsonArray v = data.getAsJsonArray("translationPixels");
        pose.m_85837_(
                v.get(0).getAsDouble() / 16.0,
                v.get(1).getAsDouble() / 16.0,
                v.get(2).getAsDouble() / 16.0);
        float scale = data.get("scale").getAsFloat();
        pose.m_85841_(scale, scale, scale);
    }

    /**
     * Moves to the block centre, scales by the shared groundScale, turns 180 degrees, then shifts
     * by the negated centrePixels/16; because that shift comes after the scale, it is itself
     * scaled, which puts the magazine's own centre on the block centre.
     */
    static void applyGroundPose(PoseStack pose, String item) {
        JsonArray centre = items().getAsJsonObject(item).getAsJsonArray("centrePixels");
        float scale = PROFILE.get("groundScale").getAsFloat();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_85841_(scale, scale, scale);
        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        pose.m_85837_(-centre.get(0).getAsDouble() / 16.0, -centre.get(1).getAsDouble() / 16.0,
                -centre.get(2).getAsDouble() / 16.0);
    }
}
