/*
 * Works out the attachment effects for a weapon stack and builds preview copies for attachment
 * changes. forStack keeps only the installed codes that the catalog knows, that sit in their own
 * slot and that fit this weapon, then passes them with the effects JSON to
 * WeaponAttachmentEffects.resolve. The effects JSON is loaded once at class initialization.
 */
package com.torvatia.lastdays.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.animation.WeaponAttachmentEffects;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class WeaponAttachmentStats {
    private static final JsonObject DATA = load();
    private WeaponAttachmentStats() {}

    public static WeaponAttachmentEffects forStack(ItemStack stack) {
        // Non-weapon stacks get three 1.0 values without reading the effects data.
        if (!(stack.m_41720_() instanceof WeaponItem weapon)) return new WeaponAttachmentEffects(1.0, 1.0, 1.0);
        // Mismatched codes are dropped, e.g. a code stored under "scope" whose catalog slot is
        // "muzzle" has no effect.
        var installed = WeaponAttachmentCatalog.attachments(stack).entrySet().stream()
                .filter(entry -> {
                    var attachment = WeaponAttachmentCatalog.byCode(entry.getValue());
                    return attachment != null && attachment.slot().equals(entry.getKey()) && attachment.accepts(weapon.itemId());
                })
                .map(Map.Entry::getValue).toList();
        return WeaponAttachmentEffects.resolve(DATA, installed, weapon.itemId());
    }

    /**
     * A blank code means removal; a non-blank code that is unknown, belongs to another slot or
     * does not fit the weapon returns the original stack unchanged.
     */
    public static ItemStack preview(ItemStack stack, String slot, String code) {
        if (!(stack.m_41720_() instanceof WeaponItem weapon)) return stack;
        if (!code.isBlank()) {
            var attachment = WeaponAttachmentCatalog.byCode(code);
            if (attachment == null || !attachment.slot().equals(slot) || !attachment.accepts(weapon.itemId())) return stack;
        }
        // Only the copy is changed, so the caller's stack keeps its real attachments.
        var copy = stack.m_41777_(); var tag = copy.m_41698_("Attachments");
        if (code.isBlank()) tag.m_128473_(slot); else tag.m_128359_(slot, code);
        return copy;
    }

    private static JsonObject load() {
        try (var stream = WeaponAttachmentStats.class.getResourceAsStream("/assets/lastdays/content/weapon_attachment_effects.json")) {
            // A missing resource throws during class initialization, as does any read error.
            if (stream == null) throw new IllegalStateException("Missing attachment effects");
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) { throw new IllegalStateException(exception); }
    }
}
