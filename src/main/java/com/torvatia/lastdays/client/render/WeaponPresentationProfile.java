/*
 * Wraps a weapon's presentation JSON and the player viewmodel settings file it names. From them it
 * builds camera matrices that blend a hip pose into an aim-down-sights pose, and matrices that
 * place the hand meshes relative to the weapon. forItem caches profiles per item and withholds
 * disabled ones, while authoring builds an uncached profile with its handling data resolved up
 * front. An optional user pose, set through userPose, adds translation and rotation offsets on top
 * of the authored hip and arm values each time those matrices are computed. Support-grip solving
 * for attachments is handed to WeaponSupportGrip.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torvatia.lastdays.animation.WeaponArmExtension;
import com.torvatia.lastdays.animation.WeaponHandlingProfiles;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.combat.WeaponAnimationCatalog;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Profile-specific sight solving and support-grip solving.
 */
final class WeaponPresentationProfile {
    /**
     * Disabled profiles stay in this cache as well, so forItem keeps returning null for them
     * without reading their JSON again.
     */
    private static final Map<String, WeaponPresentationProfile> PROFILES = new HashMap<>();
    private final JsonObject data;
    private final JsonObject playerSettings;
    /**
     * Either set in advance by loadDedicated or filled on first use from the animation catalog;
     * once set it is never refreshed.
     */
    private JsonObject resolvedHandling;
    /**
     * Null means no offsets; when set, it must carry translation and rotationDegrees arrays and
     * the grip or support rotation arrays, while the grip and support translation arrays are
     * optional.
     */
    private JsonObject userPose;

    void userPose(JsonObject pose) {
        userPose = pose;
    }

    private WeaponPresentationProfile(JsonObject data) {
        this.data = data;
        // playerViewmodel holds a path to a second JSON file, which is read during construction.
        this.playerSettings = LegacyJsonModel.readJson(data.get("playerViewmodel").getAsString());
    }

    JsonObject data() {
        return data;
    }

    static WeaponPresentationProfile forItem(String item) {
        WeaponAnimationCatalog.Entry entry = WeaponAnimationCatalog.forPresentation(item);
        if (entry == null) {
            return null;
        }
        WeaponPresentationProfile profile = PROFILES.computeIfAbsent(
                item,
                key -> new WeaponPresentationProfile(LegacyJsonModel.readJson(entry.presentation())));
        // The enabled flag is checked on every call, including cache hits.
        return profile.data.get("enabled").getAsBoolean() ? profile : null;
    }

    static WeaponPresentationProfile authoring(String presentation, String handling) {
        return loadDedicated(presentation, handling);
    }

    private static WeaponPresentationProfile loadDedicated(String presentation, String handling) {
        WeaponPresentationProfile profile = new WeaponPresentationProfile(LegacyJsonModel.readJson(presentation));
        // Handling is resolved against this presentation's own data instead of the catalog, and
        // handlingData then returns it without a lookup.
        profile.resolvedHandling = WeaponHandlingProfiles
                .resolve(LegacyJsonModel.readJson(handling), profile.data);
        return profile;
    }

    JsonObject handlingData() {
        if (resolvedHandling != null) {
            return resolvedHandling;
        }
        // The presentation's item id serves as the catalog key.
        resolvedHandling = WeaponAnimationCatalog.handlingData(data.get("item").getAsString());
        return resolvedHandling;
    }

    Matrix4f cameraDelta(Matrix4fc fullAimWeapon, Matrix4fc hipWeapon, Matrix4fc currentWeapon, float aim,
            String sightCode) {
        // Uses the profile's default player position at full weight.
        return cameraDelta(fullAimWeapon, hipWeapon, currentWeapon, aim, sightCode, playerSettings.getAsJsonObject("position"));
    }

    JsonObject defaultPosition() {
        return playerSettings.getAsJsonObject("position");
    }

    Matrix4f cameraDelta(Matrix4fc fullAimWeapon, Matrix4fc hipWeapon, Matrix4fc currentWeapon, float aim,
            String sightCode, JsonObject personalPosition) {
        return cameraDelta(fullAimWeapon, hipWeapon, currentWeapon, aim, sightCode, personalPosition, 1.0F);
    }

    /**
     * Builds an idle matrix from the hip block, premultiplied by the weighted personal position.
     * It then builds an ADS matrix that puts the sight's rear point eyeDistance straight ahead,
     * with the rear-to-front line along -Z, and blends the two by aim.
     */
    Matrix4f cameraDelta(Matrix4fc fullAimWeapon, Matrix4fc hipWeapon, Matrix4fc currentWeapon, float aim,
            String sightCode, JsonObject personalPosition, float personalWeight) {
        JsonObject hip = data.getAsJsonObject("hip");
        if (userPose != null) {
            // Copies the hip block so the user offsets do not change the profile's JSON; without
            // the copy they would pile up on every call.
            hip = hip.deepCopy();
            JsonArray translation = hip.getAsJsonArray("translation");
            JsonArray offset = userPose.getAsJsonArray("translation");
            String[] axes = {"pitchDegrees", "yawDegrees", "rollDegrees"};
            for (int i = 0; i < 3; i++) {
                translation.set(i, new com.google.gson.JsonPrimitive(
                        translation.get(i).getAsDouble() + offset.get(i).getAsDouble()));
                String key = axes[i];
                // Index 0 adds to pitch, 1 to yaw and 2 to roll, and an authored angle that is
                // missing counts as 0.
                hip.addProperty(key, (hip.has(key) ? hip.get(key).getAsDouble() : 0.0)
                        + userPose.getAsJsonArray("rotationDegrees").get(i).getAsDouble());
            }
        }
        Vector3f pivot = vector(hip.getAsJsonArray("pivot"));
        float scale = data.get("scale").getAsFloat();
        // Rotation and scale pivot about the hip pivot: translate to the pivot, rotate X, then Y,
        // then Z, scale, and translate back.
        Matrix4f idle = new Matrix4f()
                .translation(vector(hip.getAsJsonArray("translation")))
                .translate(pivot)
                .rotateX(radians(hip, "pitchDegrees"))
                .rotateY(radians(hip, "yawDegrees"))
                .rotateZ(radians(hip, "rollDegrees"))
                .scale(scale)
                .translate(new Vector3f(pivot).negate());
        // The weight scales both rotation and translation, so 0 leaves idle unchanged and 0.5
        // turns an authored 10 degree pitch into 5.
        Vector3f personalRotation = vector(personalPosition.getAsJsonArray("rotationDegrees"))
                .mul(personalWeight * (float) Math.PI / 180.0F);
        idle = new Matrix4f()
                .translation(vector(personalPosition.getAsJsonArray("translation")).mul(personalWeight))
                .rotateXYZ(personalRotation.x, personalRotation.y, personalRotation.z)
                .mul(idle);

        // An empty sight code selects the IRON entry.
        String key = sightCode.isEmpty() ? "IRON" : sightCode;
        JsonObject sight = data.getAsJsonObject("sights").getAsJsonObject(key);
        // Without a sight entry, aim is ignored and the hip pose is returned.
        if (sight == null) {
            return idle;
        }
        Vector3f rear = fullAimWeapon.transformPosition(vector(sight.getAsJsonArray("rear")), new Vector3f());
        Vector3f front = fullAimWeapon.transformPosition(vector(sight.getAsJsonArray("front")), new Vector3f());
        // The rotation that turns the aimed rear-to-front direction onto -Z lines the sight up
        // with the view axis.
        Quaternionf align = new Quaternionf().rotationTo(front.sub(rear).normalize(), new Vector3f(0.0F, 0.0F, -1.0F));
        Matrix4f ads = new Matrix4f()
                .translation(0.0F, 0.0F, -sight.get("eyeDistance").getAsFloat())
                .rotate(align)
                .scale(scale)
                .translate(new Vector3f(rear).negate());
        // Aim is clamped to 0..1, so 1.3 acts as 1.
        float t = Math.max(0.0F, Math.min(1.0F, aim));
        if (sight.has("transition") && sight.get("transition").getAsString().equals("ocular")) {
            // Smootherstep, 6t^5 - 15t^4 + 10t^3: t = 0.5 gives 0.5 and t = 0.25 gives
            // 0.103515625, which eases both ends of the blend.
            float smooth = t * t * t * (t * (6.0F * t - 15.0F) + 10.0F);
            Matrix4f start = new Matrix4f(idle).mul(hipWeapon);
            Matrix4f end = new Matrix4f(ads).mul(fullAimWeapon);
            // The rear sight point is tracked in weapon space: it starts where idle times
            // hipWeapon puts it and slides to (0, 0, -eyeDistance), while orientation slerps and
            // scale stays at the start scale.
            Vector3f anchor = vector(sight.getAsJsonArray("rear"));
            Vector3f position = start.transformPosition(anchor, new Vector3f())
                    .lerp(new Vector3f(0.0F, 0.0F, -sight.get("eyeDistance").getAsFloat()), smooth);
            Quaternionf orientation = start.getUnnormalizedRotation(new Quaternionf()).normalize()
                    .slerp(end.getUnnormalizedRotation(new Quaternionf()).normalize(), smooth);
            Matrix4f desired = new Matrix4f()
                    .translation(position)
                    .rotate(orientation)
                    .scale(start.getScale(new Vector3f()))
                    .translate(new Vector3f(anchor).negate());
            // Multiplying by the inverse of currentWeapon gives the delta that, applied ahead of
            // currentWeapon, yields the desired matrix, so currentWeapon must be invertible.
            return desired.mul(new Matrix4f(currentWeapon).invert());
        }
        // Otherwise, translation and rotation blend linearly between idle and ADS, and the scale
        // is fixed at the profile scale.
        Vector3f translation = idle.getTranslation(new Vector3f()).lerp(ads.getTranslation(new Vector3f()), t);
        Quaternionf rotation = idle.getUnnormalizedRotation(new Quaternionf()).normalize().slerp(
                ads.getUnnormalizedRotation(new Quaternionf()).normalize(), t);
        return new Matrix4f().translation(translation).rotate(rotation).scale(scale);
    }

    /** Solves the hand mesh inside its weapon-local coordinate system. */
    Matrix4f armLocalCorrection(boolean support, Matrix4fc frame) {
        // The palm point is the pivot for the hand's scale and rotation, at +0.0625 x on the
        // support side and -0.0625 x on the grip side.
        Vector3f palm = new Vector3f(support ? 0.0625F : -0.0625F, 0.625F, 0.0F);
        Vector3f scale = vector(data.getAsJsonObject("arms").getAsJsonArray(support ? "supportScale" : "gripScale"));
        String key = support ? "supportRotationDegrees" : "gripRotationDegrees";
        com.google.gson.JsonObject arms = data.getAsJsonObject("arms");
        // Authored rotation degrees become radians, and zero is used when the key is absent.
        Vector3f rotation = arms.has(key) 
                ? vector(arms.getAsJsonArray(key)).mul((float)Math.PI / 180.0F) 
                : new Vector3f();
        if (userPose != null) {
            // Unlike the translation key, this key is read without a has check, so a user pose
            // must carry it.
            rotation.add(vector(userPose.getAsJsonArray(key)).mul((float) Math.PI / 180.0F));
        }
        String offsetKey = support ? "supportTranslation" : "gripTranslation";
        Vector3f offset = arms.has(offsetKey)
                ? vector(arms.getAsJsonArray(offsetKey))
                : new Vector3f();
        if (userPose != null && userPose.has(offsetKey)) {
            offset.add(vector(userPose.getAsJsonArray(offsetKey)));
        }
        Quaternionf frameRotation = frame.getUnnormalizedRotation(new Quaternionf()).normalize();
        // The offset is authored in the frame's axes; rotating it by the frame's orientation
        // expresses it in the parent space where the position is built.
        frameRotation.transform(offset);
        // The common-shape branch builds the hand in parent space, using scales from the player
        // settings multiplied by 16, and then maps it back into the frame's space through the
        // inverse frame.
        if (data.has("commonArmShape") && data.get("commonArmShape").getAsBoolean()) {
            Vector3f position = frame.transformPosition(palm, new Vector3f()).add(offset);
            Quaternionf q = frame.getUnnormalizedRotation(new Quaternionf()).normalize()
                    .rotateXYZ(rotation.x, rotation.y, rotation.z);
            // With normalizeArmProportions, both hands share one scale; otherwise each hand has
            // its own pixel scale.
            String scaleKey = data.has("normalizeArmProportions") && data.get("normalizeArmProportions").getAsBoolean()
                    ? "normalizedPixelScale"
                    : support ? "supportPixelScale" : "gripPixelScale";
            Vector3f commonScale = vector(playerSettings.getAsJsonObject("arms").getAsJsonArray(scaleKey))
                    .mul(16.0F);
            Matrix4f result = new Matrix4f(frame).invert().mul(new Matrix4f()
                    .translation(position)
                    .rotate(q)
                    .scale(commonScale)
                    .translate(new Vector3f(palm).negate()));
            // The extension is sampled in pixel units, so the result is scaled by 1/16 before
            // sampling and by 16 afterwards to return to the mesh's units.
            if (data.has("inspectionArmExtension")) {
                Matrix4f pixelFrame = new Matrix4f(frame).mul(result).scale(0.0625F);
                result.mul(new Matrix4f().scale(0.0625F)
                        .mul(WeaponArmExtension.sample(pixelFrame,
                                data.getAsJsonObject("inspectionArmExtension")))
                        .scale(16.0F));
            }
            return result;
        }
        // Here the offset is conjugated by the frame so it acts in frame-local axes, and about the
        // palm the rotation acts before the scale, the reverse of the common-shape branch.
        return new Matrix4f(frame).invert()
                .mul(new Matrix4f().translation(offset))
                .mul(frame)
                .mul(new Matrix4f()
                .translation(palm)
                .scale(scale)
                .rotateXYZ(rotation.x, rotation.y, rotation.z)
                .translate(new Vector3f(palm).negate()));
    }

    /**
     * Only the item id of this profile is passed on; the solving itself happens in
     * WeaponSupportGrip.
     */
    Matrix4f supportForAttachment(Matrix4fc weaponPixels, Matrix4fc supportPixels, String code, boolean slim) {
        return WeaponSupportGrip.solve(data.get("item").getAsString(), weaponPixels, supportPixels, code, slim);
    }

    private static float radians(JsonObject data, String key) {
        // A missing angle counts as zero radians.
        return data.has(key) ? (float) Math.toRadians(data.get(key).getAsDouble()) : 0.0F;
    }

    private static Vector3f vector(JsonArray values) {
        // Reads only the first three elements, which must be present.
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }
}
