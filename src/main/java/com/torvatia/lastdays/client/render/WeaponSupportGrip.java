/*
 * Computes the support hand's matrix so its palm rests on a grip attachment, using per-attachment
 * data from support-grips.json. The hand is first rotated so the palm faces against the grip
 * normal, then twisted so its tangents line up. Its forearm is then stretched about the palm, and
 * the whole hand is shifted so the palm lands at the grip point, offset by a clearance.
 * Unsupported cases return a copy of the support matrix.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class WeaponSupportGrip {
    /**
     * Read once when the class loads; keyed by attachment code.
     */
    private static final JsonObject DATA = LegacyJsonModel.readJson("viewmodels/support-grips.json")
            .getAsJsonObject("attachments");

    static boolean supports(String item, String code) {
        JsonObject grip = DATA.getAsJsonObject(code);
        // Unknown codes and entries whose mode is "preserveForeend" are not supported; otherwise
        // the item must appear in "items".
        if (grip == null || grip.has("mode") && "preserveForeend".equals(grip.get("mode").getAsString())) {
            return false;
        }
        for (JsonElement allowed : grip.getAsJsonArray("items")) {
            if (allowed.getAsString().equals(item)) {
                return true;
            }
        }
        return false;
    }

    static Matrix4f solve(String item, Matrix4fc weapon, Matrix4fc support, String code, boolean slim) {
        var attachment = LegacyWeaponAttachmentCatalog.byCode(code);
        if (!supports(item, code) || attachment == null || attachment.transform(item) == null) {
            return new Matrix4f(support);
        }
        JsonObject grip = DATA.getAsJsonObject(code);
        // The attachment transform is applied between a scale of 16 and a scale of 1/16, so it
        // works in sixteenth units while the result stays in the weapon's units.
        PoseStack mounted = new PoseStack();
        mounted.m_252931_(new Matrix4f(weapon));
        mounted.m_85841_(16f, 16f, 16f);
        WeaponAttachmentPresentation.apply(mounted, attachment.transform(item));
        mounted.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
        Matrix4f module = mounted.m_85850_().m_252922_();
        Vector3f normal = module.transformDirection(vec(grip, "normal"), new Vector3f()).normalize();
        Vector3f palmNormal = support.transformDirection(vec(grip, "palmNormal"), new Vector3f()).normalize();
        // Premultiplying rotates in the output space, turning the palm normal onto the reversed
        // grip normal.
        Matrix4f result = new Matrix4f()
                .rotate(new Quaternionf().rotationTo(palmNormal, new Vector3f(normal).negate()))
                .mul(support);

        Vector3f tangent = module.transformDirection(vec(grip, "tangent"), new Vector3f()).normalize();
        // The palm tangent is taken from the already rotated result, so this second rotation
        // corrects only the remaining twist.
        Vector3f palmTangent = result.transformDirection(vec(grip, "palmTangent"), new Vector3f()).normalize();
        result = new Matrix4f().rotate(new Quaternionf().rotationTo(palmTangent, tangent)).mul(result);

        Vector3f palm = vec(grip.getAsJsonObject("palm"), slim ? "slim" : "wide");
        // Scaling between the two translations stretches Y about the palm point, so the palm stays
        // put; a forearmExtension of 1.2 lengthens the forearm by 20 percent.
        result.translate(palm).scale(1f, grip.get("forearmExtension").getAsFloat(), 1f).translate(new Vector3f(palm).negate());

        // The grip point is pushed out by clearance times the grip normal, then moved into module
        // space.
        Vector3f target = vec(grip, "point").fma(grip.get("clearance").getAsFloat(), vec(grip, "normal"));
        module.transformPosition(target);
        Vector3f current = result.transformPosition(palm, new Vector3f());
        // The final translation moves the palm exactly onto the target.
        return new Matrix4f().translation(target.sub(current)).mul(result);
    }

    /**
     * Reads the first three entries of the named array as x, y and z.
     */
    private static Vector3f vec(JsonObject object, String key) {
        JsonArray values = object.getAsJsonArray(key);
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }
}
