/*
 * Loads one weapon's model and presentation data outside a running game, renders model parts into
 * an in-memory vertex recorder, and writes meshes and pose matrices as one pretty-printed JSON
 * file at the path in the first argument. main builds a single ordered result map step by step:
 * meshes, ground magazines, sleeve meshes and fits, per-aim pose traces, then animation traces and
 * fixed fixtures that read matrices back out of those traces. Later sections reuse the trace maps
 * and the weapon ModelPart from earlier ones, so the sections must run in this order. The file is
 * written only at the end, so any exception leaves no output.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.WeaponHandlingRig;
import com.torvatia.lastdays.animation.WeaponMechanismPose;
import com.torvatia.lastdays.client.model.LegacyClothingModel;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

import org.joml.Matrix4f;

/**
 * Holds only static helpers; the nested Capture class is the vertex sink that every mesh export in
 * main passes to m_104301_.
 */
public final class WeaponViewModelExporter {
    public static void main(String[] args) throws Exception {
        SharedConstants.m_142977_();
        // Both mode flags need at least three arguments, and then the item id comes from args[2].
        // Example: ["out.json", "--mechanism", "weapon_bm16"] selects the mechanism-only export
        // for weapon_bm16, while ["out.json"] falls back to weapon_ak74m.
        boolean authoring = args.length > 2 && args[1].equals("--authoring");
        boolean mechanismOnly = args.length > 2 && args[1].equals("--mechanism");
        LegacyWeaponCatalog.Entry entry = LegacyWeaponCatalog.byItem(
                !mechanismOnly && !authoring ? (args.length > 1 ? args[1] : "weapon_ak74m") : args[2]);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schemaVersion", 1);
        result.put("item", entry.item());
        result.put("source", "Actual ModelPart.render and LegacyWeaponItemRenderer helpers; no game client/world");
        Map<String, Object> meshes = new LinkedHashMap<>();
        // This root is shared by every later capture and toggle in main, so visibility flags
        // changed on its parts must be set back before the next capture.
        ModelPart weapon = LegacyJsonModel.createLayer("weapon/" + entry.model()).m_171564_();
        // The mechanism-only export writes just the body, the optional bolt and the break-action
        // meshes, then returns before any profile, trace or fixture work.
        if (mechanismOnly) {
            meshes.put("body", capture(weapon.m_171324_("body")));
            // The bolt mesh is added only when m_233562_ reports a "bolt" child, which keeps
            // m_171324_ from being asked for a missing part.
            if (weapon.m_233562_("bolt")) meshes.put("bolt", capture(weapon.m_171324_("bolt")));
            captureBreakAction(entry.item(), weapon, meshes);
            result.put("meshes", meshes);
            result.put("texture", entry.texture().toString());
            result.put("source", "Actual ModelPart.render; isolated mechanism diagnostic, not a verified first-person weapon");
            Path output = Path.of(args[0]);
            // Parent directories of the absolute path are created first, so a new output folder
            // does not make writeString fail.
            Files.createDirectories(output.toAbsolutePath().getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(result));
            System.out.println("Exported native mechanism diagnostic for " + entry.item());
            return;
        }
        // In authoring mode the profile is loaded from the viewmodel JSON and from either args[3]
        // or the default "-handling.json" path beside it. Otherwise it is looked up by item id.
        WeaponPresentationProfile selectedProfile = authoring
                ? WeaponPresentationProfile.authoring("viewmodels/" + entry.model() + ".json",
                        args.length > 3 ? args[3] : "viewmodels/" + entry.model() + "-handling.json")
                : WeaponPresentationProfile.forItem(entry.item());
        result.put("authoring", authoring);
        Capture originalBody = new Capture();
        // Body and bolt are drawn into the same Capture, so the "body" mesh holds both sets of
        // vertices in one list.
        weapon.m_171324_("body").m_104301_(new PoseStack(), originalBody, 0xF000F0, 0);
        if (weapon.m_233562_("bolt")) weapon.m_171324_("bolt").m_104301_(new PoseStack(), originalBody, 0xF000F0, 0);
        meshes.put("body", Map.of("vertices", originalBody.vertices, "vertexCount", originalBody.vertices.size()));
        JsonObject handling = selectedProfile.handlingData();
        // Each magazine listed in the handling data is captured with the pose it has when mounted
        // on this weapon and stored under the key given by its "mesh" field.
        for (JsonElement rawMagazine : handling.getAsJsonArray("magazines")) {
            JsonObject mag = rawMagazine.getAsJsonObject();
            String id = mag.get("id").getAsString();
            var source = WeaponMagazinePresentation.source(id, entry.item());
            PoseStack mounted = new PoseStack();
            WeaponMagazinePresentation.applyWeaponPose(mounted, id, entry.item());
            Capture capture = new Capture();
            source.mesh().m_104301_(mounted, capture, 0xF000F0, 0);
            meshes.put(mag.get("mesh").getAsString(), Map.of(
                    "vertices", capture.vertices, "vertexCount", capture.vertices.size()));
        }
        meshes.put("magazine_ak74", capture(
                LegacyJsonModel.createLayer("weapon/ak74n").m_171564_().m_171324_("magazine")));
        // For weapon_aks74u, whatever the loop stored under "magazine" moves to "sourceMagazine",
        // and "magazine" is replaced with the magazine from the ak74m model.
        if (entry.item().equals("weapon_aks74u")) {
            meshes.put("sourceMagazine", meshes.get("magazine"));
            meshes.put("magazine", capture(
                    LegacyJsonModel.createLayer("weapon/ak74m").m_171564_().m_171324_("magazine")));
        }
        Map<String, Object> groundMagazines = new LinkedHashMap<>();
        Map<String, Object> groundMagazineSources = new LinkedHashMap<>();
        // The LinkedHashSet drops repeated magazine ids but keeps first-seen order, so each ground
        // magazine is exported once.
        Set<String> groundItems = new LinkedHashSet<>();
        for (JsonElement magazine : handling.getAsJsonArray("magazines")) {
            groundItems.add(magazine.getAsJsonObject().get("id").getAsString());
        }
        for (String item : groundItems) {
            // This uses the item-only overloads, without the weapon id, so these meshes show each
            // magazine on its own rather than fitted to the current weapon.
            var source = WeaponMagazinePresentation.source(item);
            PoseStack original = new PoseStack();
            WeaponMagazinePresentation.applyWeaponPose(original, item);
            Capture capturedOriginal = new Capture();
            source.mesh().m_104301_(original, capturedOriginal, 0xF000F0, 0);
            groundMagazineSources.put(item, Map.of(
                    "vertices", capturedOriginal.vertices, "vertexCount", capturedOriginal.vertices.size()));
            PoseStack ground = new PoseStack();
            // The stack applies its steps to vertices in reverse order: the weapon pose runs
            // first, then the ground pose, and the −0.5 shift on every axis comes last.
            ground.m_85837_(-0.5, -0.5, -0.5);
            WeaponMagazinePresentation.applyGroundPose(ground, item);
            Capture capturedGround = new Capture();
            WeaponMagazinePresentation.applyWeaponPose(ground, item);
            source.mesh().m_104301_(ground, capturedGround, 0xF000F0, 0);
            groundMagazines.put(item, Map.of(
                    "vertices", capturedGround.vertices, "vertexCount", capturedGround.vertices.size()));
        }
        result.put("groundMagazines", groundMagazines);
        result.put("groundMagazineSources", groundMagazineSources);
        // Bolt parts are named by the rig's "boltParts" array and resolved through weaponPart, so
        // nested parts can be listed as well as direct children.
        List<ModelPart> boltParts = new ArrayList<>();
        for (JsonElement name : handling.getAsJsonObject("rig").getAsJsonArray("boltParts")) {
            boltParts.add(LegacyJsonModel.weaponPart(weapon, name.getAsString()));
        }
        Capture boltCapture = new Capture();
        for (ModelPart part : boltParts) part.m_104301_(new PoseStack(), boltCapture, 0xF000F0, 0);
        meshes.put("bolt", Map.of("vertices", boltCapture.vertices, "vertexCount", boltCapture.vertices.size()));
        // Setting f_104207_ to false on the bolt parts, and letting hideBody change the assembly
        // state, produces "bodyWithoutBolt". The restore sits in finally, so the assembly state
        // comes back even if the render throws.
        boltParts.forEach(part -> part.f_104207_ = false);
        Capture presentedWithoutBolt = new Capture();
        var assemblyVisibility = WeaponAssemblyRenderer.hideBody(weapon, handling.getAsJsonObject("rig"));
        try {
            WeaponRestMechanisms.render(weapon, selectedProfile.data(), new PoseStack(),
                    presentedWithoutBolt, 0xF000F0, 0);
        } finally {
            WeaponAssemblyRenderer.restore(assemblyVisibility);
        }
        meshes.put("bodyWithoutBolt", Map.of(
                "vertices", presentedWithoutBolt.vertices,
                "vertexCount", presentedWithoutBolt.vertices.size()));
        // The bolt flags are set back before the second render, so "presentedBody" holds the same
        // rest-mechanism render with the bolt included.
        boltParts.forEach(part -> part.f_104207_ = true);
        Capture presentedBody = new Capture();
        WeaponRestMechanisms.render(weapon, selectedProfile.data(), new PoseStack(),
                presentedBody, 0xF000F0, 0);
        meshes.put("presentedBody", Map.of(
                "vertices", presentedBody.vertices,
                "vertexCount", presentedBody.vertices.size()));
        if (selectedProfile.data().has("restMechanisms")) {
            for (JsonElement raw : selectedProfile.data().getAsJsonArray("restMechanisms")) {
                JsonObject mechanism = raw.getAsJsonObject();
                Capture source = new Capture();
                Capture posed = new Capture();
                PoseStack rest = new PoseStack();
                // Scaling by 1/16, then the mechanism transform, then by 16 makes the transform
                // work in units 16 times larger than the captured vertices. A translation of 16 in
                // the data moves vertices by 1, and rotations are unchanged.
                LegacyWeaponPose.applyMatrix(rest, new Matrix4f().scaling(0.0625F)
                        .mul(WeaponRestMechanisms.transform(mechanism)).scale(16.0F));
                for (JsonElement name : mechanism.getAsJsonArray("parts")) {
                    var part = LegacyJsonModel.weaponPart(weapon, name.getAsString());
                    // Each part is drawn twice, once unposed into "source" and once with the rest
                    // pose into "posed", so the two meshes line up vertex for vertex.
                    part.m_104301_(new PoseStack(), source, 0xF000F0, 0);
                    part.m_104301_(rest, posed, 0xF000F0, 0);
                }
                String id = mechanism.get("id").getAsString();
                meshes.put("rest_source_" + id, Map.of(
                        "vertices", source.vertices, "vertexCount", source.vertices.size()));
                meshes.put("rest_pose_" + id, Map.of(
                        "vertices", posed.vertices, "vertexCount", posed.vertices.size()));
            }
        }
        if (handling.getAsJsonObject("rig").has("assemblies")) {
            for (JsonElement raw : handling.getAsJsonObject("rig").getAsJsonArray("assemblies")) {
                JsonObject assembly = raw.getAsJsonObject();
                Capture partCapture = new Capture();
                for (JsonElement name : assembly.getAsJsonArray("parts")) {
                    LegacyJsonModel.weaponPart(weapon, name.getAsString())
                            .m_104301_(new PoseStack(), partCapture, 0xF000F0, 0);
                }
                meshes.put("assembly_" + assembly.get("id").getAsString(), Map.of(
                        "vertices", partCapture.vertices, "vertexCount", partCapture.vertices.size()));
                // Only the assembly with id "cover" gets the extra optic variant, and only when
                // the profile lists opticCoverHiddenParts. That variant leaves out every part
                // named there.
                if (assembly.get("id").getAsString().equals("cover")
                        && selectedProfile.data().has("opticCoverHiddenParts")) {
                    Set<String> hidden = new HashSet<>();
                    selectedProfile.data().getAsJsonObject("opticCoverHiddenParts")
                            .getAsJsonArray("parts").forEach(v -> hidden.add(v.getAsString()));
                    Capture opticCover = new Capture();
                    for (JsonElement name : assembly.getAsJsonArray("parts")) {
                        if (!hidden.contains(name.getAsString())) {
                            LegacyJsonModel.weaponPart(weapon, name.getAsString())
                                    .m_104301_(new PoseStack(), opticCover, 0xF000F0, 0);
                        }
                    }
                    meshes.put("assembly_cover_optic", Map.of(
                            "vertices", opticCover.vertices,
                            "vertexCount", opticCover.vertices.size()));
                }
            }
        }
        captureBreakAction(entry.item(), weapon, meshes);
        // Each bolt part is also exported as its own "audit_" mesh. If the same name appears
        // twice, the later entry overwrites the earlier one.
        for (JsonElement partName : handling.getAsJsonObject("rig").getAsJsonArray("boltParts")) {
            meshes.put("audit_" + partName.getAsString(), capture(
                    LegacyJsonModel.weaponPart(weapon, partName.getAsString())));
        }
        // A new player model is built for the wide and the slim arm shape. The six f_1042xx fields
        // on each arm and sleeve are zeroed, so the captures do not depend on the values
        // PlayerModel assigned to them.
        for (boolean slim : List.of(false, true)) {
            ModelPart player = LayerDefinition.m_171565_(
                    PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_();
            for (String part : List.of("right_arm", "left_arm", "right_sleeve", "left_sleeve")) {
                ModelPart arm = player.m_171324_(part);
                arm.f_104205_ = 0;
                arm.f_104204_ = 0;
                arm.f_104203_ = 0;
                arm.f_104202_ = 0;
                arm.f_104201_ = 0;
                arm.f_104200_ = 0;
                meshes.put((slim ? "slim_" : "wide_") + part, capture(arm));
            }
        }
        for (LegacyWeaponAttachmentCatalog.Entry attachment : LegacyWeaponAttachmentCatalog.entries()) {
            // Attachments that have no transform for this weapon are skipped. The others are
            // captured from the model chosen for this weapon.
            if (attachment.transform(entry.item()) == null) continue;
            ModelPart root = LegacyJsonModel.createLayer("weapon_attachment/"
                    + attachment.modelFor(entry.item())).m_171564_();
            meshes.put("attachment_" + attachment.code(), capture(root.m_171324_("body")));
        }
        if (entry.item().equals("weapon_crossbow")) {
            meshes.put("attachmentFixture_HANDGRIP", capture(LegacyJsonModel.createLayer(
                    "weapon/crossbow_handgrip_adapter").m_171564_().m_171324_("body")));
        }
        List<String> outwearItems = List.of("t_shirt_gray", "shirt_gray",
                "down_jacket_green", "tactical_shirt_olivier", "tactical_warm",
                "butan_shirt", "hoodie_black", "raincoat_green");
        Map<String, Object> outwearMeshes = new LinkedHashMap<>();
        Map<String, Object> outwearFits = new LinkedHashMap<>();
        List<Object> outwearCatalog = new ArrayList<>();
        for (String item : outwearItems) {
            // An outwear item without sleeve support stops the whole export here, before anything
            // has been written.
            if (!LegacyFirstPersonSleeveRenderer.supportsSleeve(item)) {
                throw new IllegalStateException("Unsupported sleeve: " + item);
            }
            var clothing = LegacyClothingCatalog.resolve(item, EquipmentSlotType.OUTWEAR);
            LegacyClothingModel model = new LegacyClothingModel(
                    clothing.model(), clothing.textureSize().width(), clothing.textureSize().height());
            Map<String, String> parts = new LinkedHashMap<>();
            for (boolean slim : List.of(false, true)) for (String side : List.of("left", "right")) {
                ModelPart arm = previewArm(slim, side);
                PoseStack bone = new PoseStack();
                // m_104299_ puts the arm's own transform on "bone". Its inverse goes on "local",
                // so the sleeve renders into the arm's local space with that transform cancelled
                // out.
                arm.m_104299_(bone);
                PoseStack local = new PoseStack();
                LegacyWeaponPose.applyMatrix(local, new Matrix4f(bone.m_85850_().m_252922_()).invert());
                Capture capture = new Capture();
                ModelPart skinSleeve = previewSleeve(slim, side);
                WeaponSleevePresentation.render(model, arm, skinSleeve, side + "_arm", local, capture,
                        0xF000F0, 0, LegacyFirstPersonSleeveRenderer.sleeveTransform(
                                item, side + "_arm"), true);
                // The key combines item, arm shape and side, for example
                // "outwear_hoodie_black_slim_left". The catalog's parts map points from
                // "slim_left" to that key.
                String key = "outwear_" + item + "_" + (slim ? "slim" : "wide") + "_" + side;
                outwearMeshes.put(key, Map.of("vertices", capture.vertices,
                        "vertexCount", capture.vertices.size()));
                // The fit's correction matrix and its source and target values go into outwearFits
                // under the same key as the mesh, so each mesh can be matched to its fit.
                var fit = WeaponSleevePresentation.fit(model, arm, skinSleeve, side + "_arm",
                        LegacyFirstPersonSleeveRenderer.sleeveTransform(item, side + "_arm"));
                outwearFits.put(key, Map.of("correction", matrix(fit.correction()),
                        "source", fit.source(), "target", fit.target()));
                parts.put((slim ? "slim" : "wide") + "_" + side, key);
            }
            outwearCatalog.add(java.util.Map.of(
                    "id", item, "texture", clothing.texture(),
                    "translucent", clothing.translucent(), "meshes", parts));
        }
        // Each fixture runs fit three times: sleeve visible, sleeve flag cleared, sleeve visible
        // again. It requires the first and third results to be the same object and the hidden
        // result to be a different object, so fit must return a result kept per visibility state.
        List<Object> outwearVisibilityFixtures = new ArrayList<>();
        var visibilityClothing = LegacyClothingCatalog.resolve("tactical_shirt_olivier", EquipmentSlotType.OUTWEAR);
        LegacyClothingModel visibilityModel = new LegacyClothingModel(visibilityClothing.model(),
                visibilityClothing.textureSize().width(), visibilityClothing.textureSize().height());
        for (boolean slim : List.of(false, true)) for (String side : List.of("left", "right")) {
            ModelPart arm = previewArm(slim, side);
            ModelPart layer = previewSleeve(slim, side);
            var transform = LegacyFirstPersonSleeveRenderer.sleeveTransform("tactical_shirt_olivier", side + "_arm");
            var initial = WeaponSleevePresentation.fit(visibilityModel, arm, layer, side + "_arm", transform);
            layer.f_104207_ = false;
            var hidden = WeaponSleevePresentation.fit(visibilityModel, arm, layer, side + "_arm", transform);
            layer.f_104207_ = true;
            var restored = WeaponSleevePresentation.fit(visibilityModel, arm, layer, side + "_arm", transform);
            if (initial != restored || initial == hidden) throw new IllegalStateException("Skin visibility fit cache is stale");
            outwearVisibilityFixtures.add(Map.of("slim", slim, "side", side,
                    "visible", initial.target(), "hidden", hidden.target()));
        }
        result.put("outwearVisibilityFixtures", outwearVisibilityFixtures);
        result.put("outwearMeshes", outwearMeshes);
        result.put("outwearFits", outwearFits);
        result.put("outwearCatalog", outwearCatalog);
        result.put("meshes", meshes);
        // The "IRON" sight key becomes the empty string, which is the code the pose helpers
        // receive for iron sights. All other keys pass through unchanged.
        List<String> sightCodes = selectedProfile.data().getAsJsonObject("sights").keySet().stream()
                .map(code -> code.equals("IRON") ? "" : code).toList();
        List<Object> traces = new ArrayList<>();
        List<Object> attachmentTraces = new ArrayList<>();
        // One trace is made for each arm shape, sight and aim level. Seven aim levels with two
        // sights give 2 × 2 × 7 = 28 traces.
        for (boolean slim : List.of(false, true)) for (String sight : sightCodes) {
            for (float aim : new float[]{0F, .25F, .5F, .75F, .9F, .94F, 1F}) {
                PoseStack base = new PoseStack();
                // The base matrix is built from the vanilla item pose, the equipped-item wrapper
                // and the first-person base for this sight and aim, in that order. The weapon and
                // both arm stacks start from copies of it.
                LegacyWeaponPose.applyLegacyVanillaFirstPersonItemPose(base, 0F, 0F);
                LegacyWeaponPose.applyLegacyForgeEquippedItemWrapper(base);
                LegacyWeaponPose.applyLegacyFirstPersonBase(base, entry.item(), sight, entry.transform(), aim);
                Map<String, Object> trace = new LinkedHashMap<>();
                trace.put("aim", aim); trace.put("sightCode", sight); trace.put("slim", slim);
                trace.put("base", matrix(base.m_85850_().m_252922_()));
                PoseStack w = copy(base);
                LegacyWeaponPose.applyLegacyWeaponModelPose(w, entry.transform());
                w.m_85841_(.0625F, .0625F, .0625F);
                trace.put("weapon", matrix(w.m_85850_().m_252922_()));
                WeaponPresentationProfile presentation = selectedProfile;
                // The camera delta compares the full-aim (1) and hip (0) weapon matrices with the
                // current one. Multiplying it onto the weapon matrix gives "normalizedWeapon",
                // which later sections read back.
                Matrix4f delta = presentation.cameraDelta(
                        LegacyWeaponPose.weaponMatrix(entry.transform(), entry.item(), sight, 1F),
                        LegacyWeaponPose.weaponMatrix(entry.transform(), entry.item(), sight, 0F),
                        w.m_85850_().m_252922_(), aim, sight);
                trace.put("presentation", matrix(delta));
                trace.put("normalizedWeapon", matrix(new Matrix4f(delta).mul(w.m_85850_().m_252922_())));
                for (LegacyWeaponAttachmentCatalog.Entry attachment : LegacyWeaponAttachmentCatalog.entries()) {
                    var mount = attachment.transform(entry.item());
                    if (mount == null) continue;
                    PoseStack mounted = new PoseStack();
                    // The attachment transform is applied between a scale of 16 and a scale of
                    // 1/16, so the mount data works in the same 16× units as the rest mechanisms.
                    mounted.m_252931_(new Matrix4f(delta).mul(w.m_85850_().m_252922_()));
                    mounted.m_85841_(16F, 16F, 16F);
                    WeaponAttachmentPresentation.apply(mounted, mount);
                    mounted.m_85841_(.0625F, .0625F, .0625F);
                    attachmentTraces.add(java.util.Map.of(
                            "aim", aim, "sightCode", sight, "slim", slim,
                            "module", attachment.code(),
                            "matrix", matrix(mounted.m_85850_().m_252922_())));
                }
                // A fresh player model is built for every trace, so the rotation fields changed on
                // its arms below do not carry into the next trace.
                ModelPart player = LayerDefinition.m_171565_(
                        PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_();
                for (String side : List.of("grip", "support")) {
                    PoseStack hand = copy(base);
                    if (side.equals("grip")) LegacyWeaponPose.applyLegacyGripArmPose(hand, entry.transform());
                    else LegacyWeaponPose.applyLegacySupportArmPose(hand, entry.transform());
                    ModelPart arm = player.m_171324_(side.equals("grip") ? "right_arm" : "left_arm");
                    // The grip side uses right_arm with f_104205_ set to 0.1, and the support side
                    // uses left_arm with −0.1. previewArm and previewSleeve set the same values.
                    arm.f_104204_ = 0; arm.f_104203_ = 0; arm.f_104205_ = side.equals("grip") ? .1F : -.1F;
                    arm.m_104299_(hand); hand.m_85841_(.0625F, .0625F, .0625F);
                    trace.put(side, matrix(hand.m_85850_().m_252922_()));
                    new PoseStack().m_85850_().m_252922_();
                    // armLocalCorrection receives the presented hand matrix in 16× units. Its
                    // result is wrapped in a scale of 16 and a scale of 1/16, so "normalizedGrip"
                    // and "normalizedSupport" equal delta × hand × correction in the exported
                    // scale.
                    Matrix4f correction = new Matrix4f().scale(16F).mul(
                            presentation.armLocalCorrection(side.equals("support"),
                                    new Matrix4f(delta).mul(hand.m_85850_().m_252922_()).scale(16F))).scale(.0625F);
                    trace.put("normalized" + (side.equals("grip") ? "Grip" : "Support"),
                            matrix(new Matrix4f(delta).mul(hand.m_85850_().m_252922_()).mul(correction)));
                }
                traces.add(trace);
            }
        }
        List<Object> supportAttachmentTraces = new ArrayList<>();
        List<Object> attachmentHandlingTraces = new ArrayList<>();
        WeaponHandlingRig moduleRig = new WeaponHandlingRig(handling);
        WeaponPresentationProfile moduleProfile = selectedProfile;
        for (Object raw : traces) {
            @SuppressWarnings("unchecked") Map<String, Object> trace = (Map<String, Object>) raw;
            // The float arrays written by matrix() are read back with Matrix4f.set. Both use
            // JOML's column-major order, so the matrices round-trip exactly.
            Matrix4f w = new Matrix4f().set((float[]) trace.get("normalizedWeapon"));
            Matrix4f h = new Matrix4f().set((float[]) trace.get("normalizedSupport"));
            // Every trace gets a GP30 support-hand matrix. Only the hip trace (iron sight, aim 0)
            // for each arm shape goes on to the clip sampling below.
            Matrix4f mounted = moduleProfile.supportForAttachment(
                    w, h, "GP30", (boolean) trace.get("slim"));
            supportAttachmentTraces.add(java.util.Map.of(
                    "aim", trace.get("aim"), "sightCode", trace.get("sightCode"),
                    "slim", trace.get("slim"), "module", "GP30",
                    "matrix", matrix(mounted)));
            if (!trace.get("sightCode").equals("") || (float) trace.get("aim") != 0F) continue;
            for (var clip : handling.getAsJsonObject("clips").entrySet()) {
                JsonArray frames = clip.getValue().getAsJsonObject().getAsJsonArray("keyframes");
                List<Float> times = new ArrayList<>();
                // Sample times are every keyframe time plus the midpoint between each pair of
                // neighbouring keyframes. Keyframes at 0, 0.5 and 1 give 0, 0.5, 0.25, 1, 0.75 in
                // that order, which is not sorted.
                for (int i = 0; i < frames.size(); i++) {
                    float t = frames.get(i).getAsJsonObject().get("time").getAsFloat();
                    times.add(t);
                    if (i > 0) times.add((t + frames.get(i - 1).getAsJsonObject()
                            .get("time").getAsFloat()) * 0.5F);
                }
                for (float time : times) {
                    var pose = moduleRig.sample(clip.getKey(), time);
                    var solved = moduleRig.solve(pose, w, mounted);
                    // weaponDelta and supportDelta are how far the solved weapon and support moved
                    // from their starting matrices. moduleDelta is the offset the GP30 mount adds
                    // to the plain support hand.
                    Matrix4f weaponDelta = new Matrix4f(solved.weapon()).mul(new Matrix4f(w).invert());
                    Matrix4f supportDelta = new Matrix4f(solved.support()).mul(new Matrix4f(mounted).invert());
                    Matrix4f moduleDelta = new Matrix4f(mounted).mul(new Matrix4f(h).invert());
                    for (int caller = 0; caller < 2; caller++) {
                        // The first case uses the identity as the renderer's incoming frame. The
                        // second uses a translated, rotated and unevenly scaled frame, to show
                        // whether supportCorrection still gives the right arm when the caller's
                        // matrix is not identity.
                        Matrix4f initial = caller == 0 ? new Matrix4f() : new Matrix4f()
                                .translation(.04F, -.02F, .03F).rotateXYZ(.13F, -.21F, .05F)
                                .scale(1.1F, .9F, 1.05F);
                        PoseStack arm = new PoseStack();
                        arm.m_252931_(new Matrix4f(initial).mul(weaponDelta).mul(h));
                        LegacyWeaponPose.premultiply(arm, WeaponAttachmentPresentation.supportCorrection(
                                initial, supportDelta, moduleDelta, weaponDelta));
                        attachmentHandlingTraces.add(java.util.Map.of(
                                "action", clip.getKey(), "time", time,
                                "slim", trace.get("slim"), "initial", matrix(initial),
                                "weapon", matrix(solved.weapon()),
                                "support", matrix(arm.m_85850_().m_252922_()),
                                "magazine", matrix(solved.magazine()),
                                "bolt", matrix(solved.bolt()),
                                "assemblies", matrixMap(solved.assemblies())));
                    }
                }
            }
        }
        Map<String, Object> gripWeapons = new LinkedHashMap<>();
        // weapon_ak74n is always exported as a second support-grip weapon, whatever item was
        // chosen. It uses a fixed list of five sights, giving 2 × 5 × 7 = 70 traces.
        LegacyWeaponCatalog.Entry second = LegacyWeaponCatalog.byItem("weapon_ak74n");
        ModelPart secondRoot = LegacyJsonModel.createLayer("weapon/" + second.model()).m_171564_();
        List<Object> secondTraces = new ArrayList<>();
        for (boolean slim : List.of(false, true))
            for (String sight : List.of("", "KOBRA", "PSO", "1P70", "USP1"))
                for (float aim : new float[]{0F, .25F, .5F, .75F, .9F, .94F, 1F}) {
                    PoseStack base = new PoseStack();
                    LegacyWeaponPose.applyLegacyVanillaFirstPersonItemPose(base, 0F, 0F);
                    LegacyWeaponPose.applyLegacyForgeEquippedItemWrapper(base);
                    LegacyWeaponPose.applyLegacyFirstPersonBase(base, second.item(),
                            sight, second.transform(), aim);
                    PoseStack w = copy(base);
                    LegacyWeaponPose.applyLegacyWeaponModelPose(w, second.transform());
                    w.m_85841_(.0625F, .0625F, .0625F);
                    PoseStack h = copy(base);
                    LegacyWeaponPose.applyLegacySupportArmPose(h, second.transform());
                    // previewArm builds a new model each call, so the left and right arm
                    // transforms applied here come from separate player models.
                    previewArm(slim, "left").m_104299_(h);
                    h.m_85841_(.0625F, .0625F, .0625F);
                    PoseStack right = copy(base);
                    LegacyWeaponPose.applyLegacyGripArmPose(right, second.transform());
                    previewArm(slim, "right").m_104299_(right);
                    right.m_85841_(.0625F, .0625F, .0625F);
                    secondTraces.add(java.util.Map.of(
                            "aim", aim, "slim", slim, "sightCode", sight,
                            "weapon", matrix(w.m_85850_().m_252922_()),
                            "support", matrix(h.m_85850_().m_252922_()),
                            "grip", matrix(right.m_85850_().m_252922_()),
                            "mountedSupport", matrix(WeaponSupportGrip.solve(
                                    second.item(), w.m_85850_().m_252922_(),
                                    h.m_85850_().m_252922_(), "GP30", slim))));
                }
        gripWeapons.put(second.item(), java.util.Map.of(
                "body", capture(secondRoot.m_171324_("body")),
                "magazine", capture(secondRoot.m_171324_("magazine")),
                "traces", secondTraces));
        result.put("supportGripWeapons", gripWeapons);
        result.put("supportAttachmentTraces", supportAttachmentTraces);
        result.put("attachmentHandlingTraces", attachmentHandlingTraces);
        List<Object> outwearTraces = new ArrayList<>();
        List<Object> outwearLegacyTraces = new ArrayList<>();
        for (Object raw : traces) {
            @SuppressWarnings("unchecked") Map<String, Object> trace = (Map<String, Object>) raw;
            float aim = (float) trace.get("aim");
            // Only iron-sight traces at aim 0 or 1 are used, four in total. With eight items and
            // two sides, that gives 64 entries in each of the two lists.
            if (!trace.get("sightCode").equals("") || (aim != 0F && aim != 1F)) continue;
            boolean slim = (boolean) trace.get("slim");
            for (String item : outwearItems) for (String side : List.of("left", "right")) {
                var clothing = LegacyClothingCatalog.resolve(item, EquipmentSlotType.OUTWEAR);
                LegacyClothingModel model = new LegacyClothingModel(
                        clothing.model(), clothing.textureSize().width(), clothing.textureSize().height());
                ModelPart arm = previewArm(slim, side);
                PoseStack bone = new PoseStack();
                arm.m_104299_(bone);
                PoseStack parent = new PoseStack();
                // The left sleeve follows normalizedSupport and the right sleeve follows
                // normalizedGrip. Scaling by 16 and multiplying by the inverse bone matrix gives a
                // parent in which the arm's own m_104299_ transform is cancelled.
                LegacyWeaponPose.applyMatrix(parent, new Matrix4f()
                        .set((float[]) trace.get(side.equals("left") ? "normalizedSupport" : "normalizedGrip"))
                        .scale(16F).mul(new Matrix4f(bone.m_85850_().m_252922_()).invert()));
                Capture capture = new Capture();
                // The same sleeve is rendered twice with identical inputs except for the final
                // flag: true fills outwearTraces, false fills outwearLegacyTraces.
                WeaponSleevePresentation.render(model, arm, previewSleeve(slim, side), side + "_arm", parent,
                        capture, 0xF000F0, 0, LegacyFirstPersonSleeveRenderer.sleeveTransform(
                                item, side + "_arm"), true);
                outwearTraces.add(java.util.Map.of("item", item, "slim", slim,
                        "side", side, "aim", aim, "vertices", capture.vertices));
                Capture legacyCapture = new Capture();
                WeaponSleevePresentation.render(model, arm, previewSleeve(slim, side), side + "_arm", parent,
                        legacyCapture, 0xF000F0, 0, LegacyFirstPersonSleeveRenderer.sleeveTransform(
                                item, side + "_arm"), false);
                outwearLegacyTraces.add(java.util.Map.of("item", item, "slim", slim,
                        "side", side, "aim", aim, "vertices", legacyCapture.vertices));
            }
        }
        result.put("outwearTraces", outwearTraces);
        result.put("outwearLegacyTraces", outwearLegacyTraces);
        result.put("traces", traces);
        List<Object> handlingTraces = new ArrayList<>();
        List<Object> renderTraces = new ArrayList<>();
        WeaponHandlingRig handlingRig = new WeaponHandlingRig(handling);
        for (Object raw : traces) {
            @SuppressWarnings("unchecked") Map<String, Object> trace = (Map<String, Object>) raw;
            // Handling traces use the same hip filter as the attachment traces: iron sight and aim
            // 0 only, one trace per arm shape.
            if (!trace.get("sightCode").equals("") || (float) trace.get("aim") != 0F) continue;
            Matrix4f weaponMatrix = new Matrix4f().set((float[]) trace.get("normalizedWeapon"));
            Matrix4f supportMatrix = new Matrix4f().set((float[]) trace.get("normalizedSupport"));
            Matrix4f gripMatrix = new Matrix4f().set((float[]) trace.get("normalizedGrip"));
            for (var clip : handling.getAsJsonObject("clips").entrySet()) {
                JsonArray frames = clip.getValue().getAsJsonObject().getAsJsonArray("keyframes");
                List<Float> times = new ArrayList<>();
                for (int i = 0; i < frames.size(); i++) {
                    float t = frames.get(i).getAsJsonObject().get("time").getAsFloat();
                    times.add(t);
                    if (i > 0) times.add((t + frames.get(i - 1).getAsJsonObject().get("time").getAsFloat()) * .5F);
                }
                for (float time : times) {
                    var pose = handlingRig.sample(clip.getKey(), time);
                    var solved = handlingRig.solve(pose, weaponMatrix, supportMatrix);
                    // The support hand and the rig parts come from solve. The grip hand is solved
                    // separately from the unmounted grip matrix.
                    Matrix4f solvedGrip = handlingRig.solveGrip(pose, weaponMatrix, gripMatrix);
                    handlingTraces.add(java.util.Map.of("action", clip.getKey(), "time", time,
                            "slim", trace.get("slim"), "weapon", matrix(solved.weapon()),
                            "support", matrix(solved.support()), "grip", matrix(solvedGrip),
                            "magazine", matrix(solved.magazine()),
                            "bolt", matrix(solved.bolt()),
                            "assemblies", matrixMap(solved.assemblies())));
                    // baseMatrix is the presentation delta times the first-person base, which is
                    // the frame the renderer starts from before any weapon or arm offset.
                    Matrix4f baseMatrix = new Matrix4f().set((float[]) trace.get("presentation"))
                            .mul(new Matrix4f().set((float[]) trace.get("base")));
                    for (int frameCase = 0; frameCase < 2; frameCase++) {
                        Matrix4f initial = frameCase == 0 ? new Matrix4f() : new Matrix4f()
                                .translation(.04F, -.02F, .03F).rotateXYZ(.13F, -.21F, .05F)
                                .scale(1.1F, .9F, 1.05F);
                        PoseStack rendererBase = new PoseStack();
                        rendererBase.m_252931_(new Matrix4f(initial).mul(baseMatrix));
                        LegacyWeaponPose.premultiply(rendererBase,
                                WeaponHandlingRig.actionInFrame(initial, pose));
                        PoseStack arm = copy(rendererBase);
                        LegacyWeaponPose.premultiply(arm, WeaponHandlingRig.supportInFrame(
                                initial, supportMatrix, pose, solved));
                        // normalizedSupport is delta × hand × correction and baseMatrix is delta ×
                        // base, so baseMatrix⁻¹ × supportMatrix is the arm's offset from the base.
                        // Multiplying it onto rendererBase puts the arm in the renderer's frame.
                        arm.m_252931_(new Matrix4f(baseMatrix).invert().mul(supportMatrix));
                        PoseStack right = copy(rendererBase);
                        // The grip correction is the solved grip times the inverse of the sampled
                        // weapon pose times the grip. It is wrapped in initial and initial⁻¹, so
                        // it takes effect inside the caller's frame.
                        Matrix4f gripCorrection = new Matrix4f(initial).mul(solvedGrip)
                                .mul(WeaponHandlingRig.poseMatrix(pose.weapon()).mul(gripMatrix).invert())
                                .mul(new Matrix4f(initial).invert());
                        LegacyWeaponPose.premultiply(right, gripCorrection);
                        right.m_252931_(new Matrix4f(baseMatrix).invert().mul(gripMatrix));
                        PoseStack model = copy(rendererBase);
                        model.m_252931_(new Matrix4f(baseMatrix).invert().mul(weaponMatrix).scale(16F));
                        PoseStack bolt = copy(model);
                        // weapon_bm16 poses its barrel through barrelDelta. Other weapons use
                        // WeaponMechanismPose.local wrapped in the 1/16 and 16 scales. When the
                        // rig has "boltTurn", the turn amount is the sampled drive named there, or
                        // 0 if the pose has no such drive.
                        LegacyWeaponPose.applyMatrix(bolt, entry.item().equals("weapon_bm16")
                                ? BreakActionWeaponRenderer.barrelDelta(bolt.m_85850_().m_252922_(),
                                        handling.getAsJsonObject("rig"), pose.bolt(), solved, initial)
                                : new Matrix4f().scaling(.0625F).mul(WeaponMechanismPose.local(
                                        handling.getAsJsonObject("rig"), pose.bolt(),
                                        handling.getAsJsonObject("rig").has("boltTurn")
                                                ? pose.assemblyDrives().getOrDefault(
                                                        handling.getAsJsonObject("rig")
                                                                .getAsJsonObject("boltTurn")
                                                                .get("drive").getAsString(), 0F) : 0F)).scale(16F));
                        bolt.m_85841_(.0625F, .0625F, .0625F);
                        PoseStack mag = copy(model);
                        // The current model matrix is inverted and combined with initial × solved
                        // magazine × 16, so the magazine stack matches the solved magazine pose in
                        // the caller's frame instead of following the weapon model.
                        LegacyWeaponPose.applyMatrix(mag, new Matrix4f(mag.m_85850_().m_252922_())
                                .invert().mul(new Matrix4f(initial).mul(solved.magazine()).scale(16F)));
                        mag.m_85841_(.0625F, .0625F, .0625F);
                        Map<String, float[]> renderedAssemblies = new LinkedHashMap<>();
                        for (var assembly : solved.assemblies().entrySet()) {
                            PoseStack part = copy(model);
                            WeaponAssemblyRenderer.apply(part, solved, assembly.getKey());
                            part.m_85841_(.0625F, .0625F, .0625F);
                            renderedAssemblies.put(assembly.getKey(), matrix(part.m_85850_().m_252922_()));
                        }
                        renderTraces.add(java.util.Map.of("assemblies", renderedAssemblies,
                                "action", clip.getKey(), "time", time, "slim", trace.get("slim"),
                                "initial", matrix(initial),
                                "support", matrix(arm.m_85850_().m_252922_()),
                                "grip", matrix(right.m_85850_().m_252922_()),
                                "magazine", matrix(mag.m_85850_().m_252922_()),
                                "bolt", matrix(bolt.m_85850_().m_252922_())));
                    }
                }
            }
        }
        result.put("handlingTraces", handlingTraces);
        result.put("handlingRenderTraces", renderTraces);
        List<Object> normalFixtures = new ArrayList<>();
        for (boolean uniform : List.of(true, false)) {
            // The uniform case scales every axis by 0.78. The other case stretches y to 1.1, so
            // the exported 3×3 "normal" array covers both uniform and non-uniform scaling.
            Matrix4f transform = new Matrix4f().translation(.2F, .3F, .4F)
                    .rotateXYZ(.15F, .2F, .3F).scale(.78F, uniform ? .78F : 1.1F, .78F);
            PoseStack pose = new PoseStack();
            LegacyWeaponPose.applyMatrix(pose, transform);
            normalFixtures.add(Map.of("transform", matrix(transform),
                    "normal", pose.m_85850_().m_252943_().get(new float[9]),
                    "uniform", uniform));
        }
        result.put("normalFixtures", normalFixtures);
        List<Object> scopes = new ArrayList<>();
        // Three scope sights are tried at six screen sizes, including ultrawide and portrait ones.
        // A sight/size pair is left out when layout returns null.
        for (String sight : List.of("PSO", "1P70", "USP1")) for (int[] size : new int[][]{
                {1440, 1080}, {1920, 1080}, {2520, 1080}, {600, 950},
                {380, 470}, {640, 360}}) {
            WeaponScopePresentation.Layout scope = WeaponScopePresentation.layout(entry.item(), sight,
                    size[0], size[1]);
            if (scope != null) scopes.add(Map.of("sight", sight, "width", size[0], "height", size[1],
                    "x", scope.x(), "y", scope.y(), "scale", scope.scale()));
        }
        result.put("scopeFixtures", scopes);
        List<Object> fades = new ArrayList<>();
        for (String sight : List.of("PSO", "1P70", "USP1", "KOBRA"))
            for (int i = 0; i <= 100; i++) {
                float aim = i / 100F;
                fades.add(Map.of("sight", sight, "aim", aim,
                        "alpha", WeaponScopePresentation.opacity(entry.item(), sight, aim)));
            }
        result.put("scopeTransitionFixtures", fades);
        List<Object> projections = new ArrayList<>();
        // Four world fields of view times three aspect ratios give 12 fixtures. fov is multiplied
        // into radians for JOML's setPerspective: 90 gives about 1.5708. Near and far are fixed at
        // 0.05 and 512.
        for (float fov : new float[]{50F, 70F, 90F, 110F})
            for (float aspect : new float[]{4F / 3F, 16F / 9F, 7F / 3F})
                projections.add(Map.of("worldFov", fov, "aspect", aspect,
                        "world", matrix(new Matrix4f().setPerspective(
                                (float) (fov * 0.01745329238474369), aspect, .05F, 512F)),
                        // fixed 70 degree hand field of view
                        "hand", matrix(new Matrix4f().setPerspective(
                                1.2217305F, aspect, .05F, 512F))));
        result.put("projectionFixtures", projections);
        List<Object> personalFixtures = new ArrayList<>();
        WeaponPresentationProfile presentationProfile = selectedProfile;
        JsonObject presentationData = presentationProfile.data();
        for (float[] offset : new float[][]{{-.15F, -.15F, -.2F}, {.15F, .15F, .2F}, {.07F, -.04F, .13F}}) {
            // deepCopy keeps the profile's default position unchanged while each copy has its
            // "translation" replaced with one of the three test offsets.
            JsonObject personal = presentationProfile.defaultPosition().deepCopy();
            JsonArray translation = new JsonArray();
            for (float value : offset) translation.add(value);
            personal.add("translation", translation);
            for (String key : presentationData.getAsJsonObject("sights").keySet())
                for (float aim : new float[]{0F, .5F, 1F}) {
                    String code = key.equals("IRON") ? "" : key;
                    // As in the traces, the full-aim and hip matrices are passed along with the
                    // current one. This overload of cameraDelta also takes the personal position.
                    Matrix4f full = LegacyWeaponPose.weaponMatrix(entry.transform(),
                            entry.item(), code, 1F);
                    Matrix4f hip = LegacyWeaponPose.weaponMatrix(entry.transform(),
                            entry.item(), code, 0F);
                    Matrix4f current = LegacyWeaponPose.weaponMatrix(entry.transform(),
                            entry.item(), code, aim);
                    personalFixtures.add(Map.of("position", personal, "sight", code, "aim", aim,
                            "matrix", matrix(presentationProfile.cameraDelta(full, hip, current, aim, code, personal))));
                }
        }
        result.put("personalPresentationFixtures", personalFixtures);
        result.put("attachmentTraces", attachmentTraces);
        Path out = Path.of(args[0]);
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(result));
        // meshes.size() counts the top-level keys in the mesh map, not vertices, so one key with
        // thousands of vertices counts as one.
        System.out.println("Exported " + meshes.size() + " actual game meshes and " + traces.size() + " pose traces to " + out);
    }

    private static void captureBreakAction(String item, ModelPart root, Map<String, Object> meshes) {
        // Only weapon_bm16 has break-action meshes. For every other item this method adds nothing.
        if (!item.equals("weapon_bm16")) return;
        JsonObject data = LegacyJsonModel.readJson("viewmodels/bm16-shells.json");
        ModelPart barrel = root.m_171324_("bolt");
        List<ModelPart> caps = new ArrayList<>();
        // "nativeRearCaps" is an array of name groups. Every name in every group must be a direct
        // child of the barrel, or m_171324_ is called with a missing name.
        for (JsonElement group : data.getAsJsonArray("nativeRearCaps")) {
            for (JsonElement name : group.getAsJsonArray()) caps.add(barrel.m_171324_(name.getAsString()));
        }
        // The rear caps are hidden only for the "barrelOpen" capture. finally sets them visible
        // again, so the shared weapon root is left as it was even if the capture throws.
        caps.forEach(cap -> cap.f_104207_ = false);
        try {
            meshes.put("barrelOpen", capture(barrel));
        } finally {
            caps.forEach(cap -> cap.f_104207_ = true);
        }
        for (boolean spent : List.of(false, true)) {
            Capture shell = new Capture();
            // Shell meshes are the only captures that record colours, so their "colours" list has
            // one RGB entry per vertex, in the same order as the vertices.
            shell.trackColours = true;
            ShotgunShellGeometry.emit(new Matrix4f().scaling(.0625F), spent, shell, 0xF000F0);
            meshes.put(spent ? "spentShell" : "liveShell", Map.of(
                    "vertices", shell.vertices, "vertexCount", shell.vertices.size(),
                    "colours", shell.colours));
        }
    }

    /**
     * A new player model is built on every call, so changes to this sleeve never reach other
     * callers. The sleeve comes from a different model instance than the arm previewArm returns.
     */
    private static ModelPart previewSleeve(boolean slim, String side) {
        ModelPart root = LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_();
        ModelPart sleeve = root.m_171324_(side + "_sleeve");
        sleeve.f_104204_ = 0; sleeve.f_104203_ = 0;
        sleeve.f_104205_ = side.equals("left") ? -.1F : .1F;
        return sleeve;
    }
    private static ModelPart previewArm(boolean slim, String side) {
        ModelPart root = LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_();
        ModelPart arm = root.m_171324_(side + "_arm");
        // f_104205_ is −0.1 for the left side and 0.1 for the right, the same values set on the
        // trace arms in main.
        arm.f_104204_ = 0; arm.f_104203_ = 0; arm.f_104205_ = side.equals("left") ? -.1F : .1F;
        return arm;
    }

    /**
     * The new stack starts as identity and receives the source's current top matrix, so weapon,
     * arm, bolt and magazine stacks can each be built from one shared base.
     */
    private static PoseStack copy(PoseStack source) {
        PoseStack result = new PoseStack();
        result.m_252931_(source.m_85850_().m_252922_());
        return result;
    }
    private static Map<String, float[]> matrixMap(Map<String, Matrix4f> matrices) {
        Map<String, float[]> result = new LinkedHashMap<>();
        matrices.forEach((key, value) -> result.put(key, matrix(value)));
        return result;
    }
    /**
     * JOML writes the 16 entries in column-major order, which is the order the float arrays are
     * read back in.
     */
    private static float[] matrix(Matrix4f value) { return value.get(new float[16]); }

    /**
     * Renders the part with an identity pose, so vertices are in the part's own model space, and
     * wraps them in the same vertices/vertexCount map used by every mesh entry.
     */
    private static Object capture(ModelPart part) {
        Capture consumer = new Capture();
        part.m_104301_(new PoseStack(), consumer, 0xF000F0, 0);
        return Map.of("vertices", consumer.vertices, "vertexCount", consumer.vertices.size());
    }

    /**
     * Records each finished vertex as eight floats: position x, y, z, texture u, v and normal x,
     * y, z.
     */
    private static final class Capture implements VertexConsumer {
        final List<float[]> vertices = new ArrayList<>();
        boolean trackColours;
        final List<float[]> colours = new ArrayList<>();
        /**
         * These fields hold the vertex being built. A vertex that skips a setter keeps the
         * previous vertex's value for that attribute.
         */
        float r,g,b,x,y,z,u,v,nx,ny,nz;
        public VertexConsumer m_5483_(double x,double y,double z){this.x=(float)x;this.y=(float)y;this.z=(float)z;return this;}
        /**
         * Colour bytes are turned into 0–1 floats, so 255, 128, 0 becomes 1.0, about 0.502, 0.0.
         * Alpha is dropped.
         */
        public VertexConsumer m_6122_(int r,int g,int b,int a){this.r=r/255F;this.g=g/255F;this.b=b/255F;return this;}
        public VertexConsumer m_7421_(float u,float v){this.u=u;this.v=v;return this;}
        /**
         * The two int-pair setters return this without storing anything, so those values never
         * reach the export.
         */
        public VertexConsumer m_7122_(int u,int v){return this;}
        public VertexConsumer m_7120_(int u,int v){return this;}
        public VertexConsumer m_5601_(float x,float y,float z){nx=x;ny=y;nz=z;return this;}
        /**
         * The current field values are copied into a new array at this point, so later setter
         * calls do not change vertices already recorded.
         */
        public void m_5752_(){vertices.add(new float[]{x,y,z,u,v,nx,ny,nz});if(trackColours)colours.add(new float[]{r,g,b});}
        public void m_7404_(int r,int g,int b,int a){}
        public void m_141991_(){}
    }
}
