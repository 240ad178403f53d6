/*
 * Draws the navigation strip at the top centre of the screen, plus a small clock panel in the
 * top-right corner. Each frame, beginFrame clears the recorded boss-bar bottom, reserveBoss raises
 * it for every boss bar drawn, and draw then places the strip just below the lowest one. The strip
 * shows the cardinal letters and markers from ClientNearbyAwareness within ±65 degrees of the
 * player's bearing. It also prints a title line for the marker closest to the centre and ticks the
 * centre when the aimed entity matches the nearby target. contentBottom lets other overlays stack
 * under the strip.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.item.FieldClockItem;
import com.torvatia.lastdays.item.LaboratoryGpsItem;
import com.torvatia.lastdays.item.NavigationItem;
import com.torvatia.lastdays.navigation.AimedIdentity;
import com.torvatia.lastdays.navigation.FieldNavigation;
import com.torvatia.lastdays.network.NearbyAwarenessPacket;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class FieldCompassHud {
    /**
     * Lowest boss-bar edge seen in the current frame, or 0 when there are none; it is only valid
     * between RenderGuiEvent.Pre and Post of the same frame.
     */
    private static int bossBottom;

    private FieldCompassHud() {
    }

    /**
     * Uses the same top edge as draw, plus 28 for the strip and title line. With no boss bars this
     * is max(4, 4) + 28 = 32.
     */
    public static int contentBottom() {
        return Math.max(4, bossBottom + 4) + 28;
    }

    @SubscribeEvent
    public static void beginFrame(RenderGuiEvent.Pre event) {
        // Cleared first so that boss bars from a previous frame do not push the strip down after
        // they disappear.
        bossBottom = 0;
    }

    // Keeps the compass strip below any boss bars drawn this frame.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void reserveBoss(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Lowest priority lets this listener read the y after other listeners have moved the bar;
        // the extra 5 adds a small gap.
        bossBottom = Math.max(bossBottom, event.getY() + 5);
    }

    /**
     * Checks a persistent flag first, then scans two inventory lists. It stops at the first
     * compass found, so an empty inventory without the flag returns false.
     */
    private static boolean carriedCompass(Player player) {
        if (player.getPersistentData().m_128471_("LastDaysCarriedCompass"))
            return true;
        for (var stack : player.m_150109_().f_35974_)
            if (isCompass(stack))
                return true;
        for (var stack : player.m_150109_().f_35976_)
            if (isCompass(stack))
                return true;
        return false;
    }

    /**
     * Accepts laboratory GPS items, navigation items whose compass() is true, and one vanilla
     * item.
     */
    private static boolean isCompass(ItemStack stack) {
        return stack.m_41720_() instanceof LaboratoryGpsItem
                || stack.m_41720_() instanceof NavigationItem item
                && item.compass()
                || stack.m_150930_(Items.f_42522_);
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        var minecraft = Minecraft.m_91087_();
        // Skips all drawing when there is no player, or when either of the two client states that
        // LastDaysHud.active also checks is set, so the two overlays hide together.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_)
            return;
        // Draws the clock panel independently of the compass, so it appears even when no compass
        // is carried. The panel is right-aligned 7 pixels from the screen edge and sized to the
        // text width.
        if (minecraft.f_91074_.getPersistentData().m_128471_("LastDaysCarriedClock")) {
            var hud = event.getGuiGraphics();
            int right = minecraft.m_91268_().m_85445_() - 7;
            String time = FieldClockItem.time(minecraft.f_91073_);
            int width = minecraft.f_91062_.m_92895_(time);
            hud.m_280509_(right - width - 5, 5, right + 3, 19, 0xCC161B1E);
            hud.m_280056_(minecraft.f_91062_, time, right - width, 8, 0xFFE1D5B9, false);
        }
        if (!carriedCompass(minecraft.f_91074_))
            return;
        var graphics = event.getGuiGraphics();
        // Stays 0, so every x below is an offset from the strip centre that was set by the
        // translation.
        int width = 0;
        int centerX = minecraft.m_91268_().m_85445_() / 2;
        // Sits 4 pixels below the lowest boss bar, and never closer than 4 pixels to the top.
        int y = Math.max(4, bossBottom + 4);
        double bearing = FieldNavigation.bearing(minecraft.f_91074_.m_146908_());
        // Pushes a transform for centring and 0.8 scaling; the matching pop at the end must stay
        // paired with it.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_85841_(.80f, .80f, 1f);
        var events = ClientNearbyAwareness.events();
        // The band is 144 units wide and grows from 14 to 24 units tall when there are markers, to
        // make room for the glyph row.
        graphics.m_280509_(-width - 72, 0, width + 72, events.isEmpty() ? 14 : 24, 0xCC161B1E);
        // Cardinal directions within the visible 65-degree half-span.
        for (int degree = 0; degree < 4; degree++) {
            // Maps the angle difference into -180..180. For example, with bearing 350, north gives
            // (0 - 350 + 540) % 360 - 180 = 10, so its letter is drawn 10 units right of centre.
            double relative = (degree * 90 - bearing + 540) % 360 - 180;
            if (Math.abs(relative) > 65)
                continue;
            String key = switch (degree) {
                case 0 -> "north";
                case 1 -> "east";
                case 2 -> "south";
                default -> "west";
            };
            graphics.m_280653_(minecraft.f_91062_, Component.m_237115_("navigation.lastdays." + key),
                    width + (int) relative, 3, 0xFFE1D5B9);
        }
        graphics.m_280509_(width, 0, width + 1, 3, 0xFFFFE2A0);
        var occupied = new HashSet<Integer>();
        NearbyAwarenessPacket.Marker focused = null;
        // Starting at 9 means a marker becomes focused only if it lies within 9 degrees of the
        // centre line.
        double nearest = 9;
        boolean leftGoal = false;
        boolean rightGoal = false;
        for (var marker : events) {
            double dx = marker.position().m_123341_() + .5 - minecraft.f_91074_.m_20185_();
            double dz = marker.position().m_123343_() + .5 - minecraft.f_91074_.m_20189_();
            double target = FieldNavigation.course(dx, dz);
            double relative = (target - bearing + 540) % 360 - 180;
            // Markers outside the visible span show a single edge arrow per side, however many lie
            // there.
            if (Math.abs(relative) > 65) {
                if (relative < 0 && !leftGoal) {
                    graphics.m_280137_(minecraft.f_91062_, "<", width - 68, 13, 0xFFE3C17F);
                    leftGoal = true;
                }
                if (relative > 0 && !rightGoal) {
                    graphics.m_280137_(minecraft.f_91062_, ">", width + 68, 13, 0xFFE3C17F);
                    rightGoal = true;
                }
                continue;
            }
            // Only one marker is drawn per 10-degree slot.
            int bucket = (int) Math.floor((relative + 65) / 10);
            if (!occupied.add(bucket))
                continue;
            int x = width + (int) Math.round(relative);
            int color = marker.kind() == 2 ? 0xFF92D9A7
                    : marker.kind() == 1 ? 0xFF8FC8E8
                    : 0xFFE3C17F;
            String glyph = marker.kind() == 5 ? "◎"
                    : marker.kind() == 4 ? "↩"
                    : marker.kind() == 3 ? "◎"
                    : marker.kind() == 2 ? "+"
                    : marker.kind() == 1 ? "◆"
                    : "!";
            // More than 3 blocks above or below replaces the kind glyph with an up or down arrow,
            // but the kind colour is kept.
            int verticalDifference = marker.position().m_123342_() - minecraft.f_91074_.m_146904_();
            if (Math.abs(verticalDifference) > 3)
                glyph = verticalDifference > 0 ? "↑" : "↓";
            graphics.m_280137_(minecraft.f_91062_, glyph, x, 13, color);
            // Among drawn markers, the one with the smallest absolute angle becomes the title;
            // ties keep the earlier marker.
            if (Math.abs(relative) < nearest) {
                nearest = Math.abs(relative);
                focused = marker;
            }
        }
        if (focused != null) {
            String title = switch (focused.kind()) {
                case 1 -> "Караван";
                case 2 -> "Раненый";
                case 3 -> "Цель задания";
                case 4 -> "Сдача задания";
                case 5 -> "Лаборатория";
                case 6 -> "Метка карты";
                default -> "Перестрелка";
            };
            // One id of kind 3 gets its own title in place of the generic objective title.
            if (focused.id() == -3L && focused.kind() == 3)
                title = "Эвакуация";
            // Horizontal distance only, measured from the block centre to the player; height is
            // reported separately in the suffix.
            int distanceMeters = (int) Math.round(Math.hypot(
                    focused.position().m_123341_() + .5 - minecraft.f_91074_.m_20185_(),
                    focused.position().m_123343_() + .5 - minecraft.f_91074_.m_20189_()));
            int verticalDifference = focused.position().m_123342_() - minecraft.f_91074_.m_146904_();
            // Phase 0 appends a qualifier, and kind 4 uses a different wording from the other
            // kinds.
            if (focused.phase() == 0)
                title += focused.kind() == 4
                        ? " · последнее место"
                        : " · скоро";
            String height = focused.kind() == 6 ? ""
                    : Math.abs(verticalDifference) > 3
                    ? (verticalDifference > 0 ? " ↑" : " ↓") + Math.abs(verticalDifference) + " м"
                    : "";
            String suffix = " · " + distanceMeters + " м" + height;
            // Trims the title so that the title and suffix together fit within 144 units; the
            // suffix with the distance is never cut.
            String line = minecraft.f_91062_.m_92834_(title, Math.max(0, 144 - minecraft.f_91062_.m_92895_(suffix)))
                    + suffix;
            graphics.m_280137_(minecraft.f_91062_, line, width, 25, 0xFFE1D5B9);
        }
        var near = ClientNearbyAwareness.current();
        // Draws a small coloured tick above the centre only when the nearby target id is
        // non-negative and equals the entity the player is aiming at.
        if (near != null && near.target() >= 0 && near.target() == AimedNameTags.lookedAt()) {
            int identifier = near.disposition() == AimedIdentity.HOSTILE ? 0xFFF17367
                    : near.disposition() == AimedIdentity.FRIEND ? 0xFF92D9A7 : 0xFFE3C17F;
            graphics.m_280509_(width - 2, -3, width + 3, 0, identifier);
        }
        // Restores the transform pushed before the band was drawn.
        graphics.m_280168_().m_85849_();
    }
}
