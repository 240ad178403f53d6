/*
 * Holds the client-side weapon customization session: begin records which held weapon owns it, and
 * owns checks a stack against that weapon by item, hotbar slot and id. Slot previews are applied
 * to an owned stack in insertion order, and a before flag shows the stack without them. capture
 * projects the profile's customization anchors to screen pixels for the current model matrix so a
 * screen can place labels.
 */
package com.torvatia.lastdays.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.WeaponAttachmentStats;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** Live, per-weapon appearance previews and projected 2D anchors. */
public final class ClientWeaponCustomization {
	/**
	 * Session owner: the item, selected slot and id of the main-hand stack when begin ran.
	 */
	private static boolean active;
	private static int ownerSlot;
	private static Item ownerItem;
	private static UUID ownerId;

	/** Projected anchor in screen pixels. */
	public record Anchor(float x, float y) {}
	/**
	 * Slot to preview code; insertion order sets the order previews are applied in.
	 */
	private static final Map<String, String> PREVIEWS = new LinkedHashMap<>();
	private static boolean showBefore;
	/**
	 * Rebuilt on each capture call; readers get a copy through anchors.
	 */
	private static final Map<String, Anchor> ANCHORS = new HashMap<>();

	private ClientWeaponCustomization() {}

	/**
	 * Fails when weapon motion refuses to enter customization, leaving the old session fields
	 * untouched.
	 */
	public static boolean begin() {
		if (!ClientWeaponMotion.beginCustomization()) return false;
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		ownerSlot = player.m_150109_().f_35977_;
		ownerItem = player.m_21205_().m_41720_();
		ownerId = WeaponMagazineState.id(player.m_21205_());
		active = true;
		clearPreview();
		ANCHORS.clear();
		return true;
	}

	public static boolean active() { return active; }

	public static boolean owns(ItemStack stack) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		// All three must match, so switching slots or holding a different weapon of the same item
		// ends ownership.
		return active && player != null &&
				stack.m_41720_() == ownerItem &&
				player.m_150109_().f_35977_ == ownerSlot &&
				Objects.equals(ownerId, WeaponMagazineState.id(stack));
	}

	public static void end() {
		active = false;
		clearPreview();
		ANCHORS.clear();
		ClientWeaponMotion.cancelInspection();
	}

	public static void preview(String slot, String code) {
		// Setting a preview turns off the before view so the change is visible at once.
		PREVIEWS.put(slot, code); showBefore = false;
	}

	public static void before(boolean value) { showBefore = value; }

	public static void clearPreview() {
		PREVIEWS.clear(); showBefore = false;
	}

	public static ItemStack previewStack(ItemStack stack) {
		return showBefore ? stack : candidateStack(stack);
	}

	public static ItemStack candidateStack(ItemStack stack) {
		// Stacks outside the session are returned unchanged.
		if (!owns(stack)) return stack;
		for (Map.Entry<String, String> preview : PREVIEWS.entrySet()) {
			stack = WeaponAttachmentStats.preview(stack, preview.getKey(), preview.getValue());
		}
		return stack;
	}

	public static Map<String, Anchor> anchors() {
		return Map.copyOf(ANCHORS);
	}

	/** Projects a local point to screen pixels, or returns null when it lies
	 * behind the camera or outside the view. */
	public static Anchor project(Matrix4fc model, Matrix4fc projection, float x, float y,
			float z, int width, int height) {
		Vector4f p = new Vector4f(x, y, z, 1f).mul(model).mul(projection);
		// A w at or below about 1e-5 means the point is behind or on the camera plane.
		if (!Float.isFinite(p.w) || p.w <= .00001f) return null;
		float nx = p.x / p.w, ny = p.y / p.w, nz = p.z / p.w;
		// Points outside the [-1,1] clip cube are dropped rather than clamped.
		if (!Float.isFinite(nx) || !Float.isFinite(ny) || nz < -1f || nz > 1f ||
				Math.abs(nx) > 1f || Math.abs(ny) > 1f) {
			return null;
		}
		// NDC becomes pixels with y flipped: in an 800x600 view, (0,0) maps to (400,300) and ny =
		// 1 maps to the top row.
		return new Anchor((nx + 1f) * width * .5f, (1f - ny) * height * .5f);
	}

	static void capture(String item, Matrix4fc model) {
		// Anchors are cleared first, so an inactive session or a profile without customization
		// data leaves none.
		ANCHORS.clear();
		if (!active) return;
		WeaponPresentationProfile profile = WeaponPresentationProfile.forItem(item);
		if (profile == null || !profile.data().has("customization")) return;
		JsonObject points = profile.data().getAsJsonObject("customization")
				.getAsJsonObject("anchors");
		Window window = Minecraft.m_91087_().m_91268_();
		// Anchor points are authored in model pixels, so the model matrix is scaled by 1/16.
		Matrix4f pixelFrame = new Matrix4f(model).scale(.0625f);
		for (Map.Entry<String, JsonElement> entry : points.entrySet()) {
			JsonArray v = entry.getValue().getAsJsonArray();
			Anchor anchor = project(pixelFrame, RenderSystem.getProjectionMatrix(), v.get(0).getAsFloat(), v.get(1).getAsFloat(),
							v.get(2).getAsFloat(), window.m_85445_(), window.m_85446_());
			// Anchors that project off-screen are left out of the map.
			if (anchor != null) ANCHORS.put(entry.getKey(), anchor);
		}
	}
}
