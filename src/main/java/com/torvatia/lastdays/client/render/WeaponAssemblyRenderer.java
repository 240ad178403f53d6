/*
 * Renders weapon model parts grouped by a rig JSON "assemblies" array, where each entry holds a
 * sourceGroup, an id and part names. Each assembly is placed by a matrix from a solved
 * WeaponHandlingRig.Result. hideBody records the f_104207_ flag of every part in "body"
 * assemblies, clears those flags and returns the old values. Callers must hand that map to restore
 * after drawing. render draws either the body assemblies or the others, depending on its flag.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.animation.WeaponHandlingRig;
import com.torvatia.lastdays.client.model.LegacyJsonModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class WeaponAssemblyRenderer {
	/**
	 * If a part is listed twice across body assemblies, the method throws before any flag changes,
	 * because clearing only runs after the whole scan. A null rig, or one without assemblies,
	 * yields an empty map.
	 */
	static Map<ModelPart, Boolean> hideBody(final ModelPart root, final JsonObject rig) {
		final Map<ModelPart, Boolean> old = new LinkedHashMap<>();
		if (rig == null || !rig.has("assemblies")) return old;
		for (final JsonElement raw : rig.getAsJsonArray("assemblies")) {
			final JsonObject d = raw.getAsJsonObject();
			if (!d.get("sourceGroup").getAsString().equals("body")) continue;
			for (final JsonElement name : d.getAsJsonArray("parts")) {
				final ModelPart p = LegacyJsonModel.weaponPart(root, name.getAsString());
				if (old.putIfAbsent(p, p.f_104207_) != null)
					throw new IllegalArgumentException("Overlapping assembly parts");
			}
		}
		old.keySet().forEach(part -> part.f_104207_ = false);
		return old;
	}

	static void restore(final Map<ModelPart, Boolean> old) {
		old.forEach((p, v) -> p.f_104207_ = v);
	}

	static void apply(final PoseStack pose, final WeaponHandlingRig.Result solved, final String id) {
		// With no solved result the identity is used. Otherwise the result is inverse(weapon)
		// times the assembly matrix, so an assembly that moves exactly with the weapon gives
		// identity.
		final Matrix4f local = solved == null ? new Matrix4f() :
				new Matrix4f(solved.weapon()).invert().mul((Matrix4fc) solved.assemblies().get(id));
		// The local matrix is wrapped as scaling(1/16)·local·scale(16), so it acts in pixel units
		// inside a block-unit pose. For example, a local translation of 16 becomes 1 block.
		LegacyWeaponPose.applyMatrix(pose, new Matrix4f().scaling(1F / 16F).mul(local).scale(16F));
	}

	static void render(final ModelPart root, final JsonObject rig, final WeaponHandlingRig.Result solved,
			final boolean body, final PoseStack pose, final VertexConsumer buffer, final int light,
			final int overlay) {
		if (rig == null || !rig.has("assemblies")) return;
		for (final JsonElement raw : rig.getAsJsonArray("assemblies")) {
			final JsonObject d = raw.getAsJsonObject();
			// Keeps "body" assemblies when body is true and every other group when it is false.
			if (d.get("sourceGroup").getAsString().equals("body") != body) continue;
			pose.m_85836_();
			// The finally block keeps the pose stack balanced even if a JSON lookup or a part draw
			// throws.
			try {
				apply(pose, solved, d.get("id").getAsString());
				for (final JsonElement name : d.getAsJsonArray("parts"))
					LegacyJsonModel.weaponPart(root, name.getAsString())
							.m_104301_(pose, buffer, light, overlay);
			} finally {
				pose.m_85849_();
			}
		}
	}
}
