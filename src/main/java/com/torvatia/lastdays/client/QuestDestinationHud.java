/*
 * Draws an on-screen marker for the current contract's destination by splitting work across two
 * render events. capture runs at the AFTER_LEVEL stage and stores the combined projection and pose
 * matrix, the camera position and yaw, the dimension and a timestamp in static fields, or clears
 * the matrix when there is no level or no contract. draw runs after the GUI, reads those fields
 * and picks the awareness marker with id -2 when TaskGuidance is ready, otherwise -1. It projects
 * that marker to the screen, clamps it into a margin box, and prints an icon, a label and the
 * distance. draw depends on capture having run recently in the same dimension.
 */
package com.torvatia.lastdays.client;

import com.torvatia.lastdays.navigation.FieldNavigation;
import com.torvatia.lastdays.network.NearbyAwarenessPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "lastdays", value = Dist.CLIENT)
public final class QuestDestinationHud {
    private static Matrix4f projectionView;
    private static Vec3 camera;
    private static ResourceLocation dimension;
    private static long frameTime;
    private static float cameraYaw;

    private QuestDestinationHud() {
    }

    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || ClientFactionProgress.data().contract().isEmpty()) {
            // Clearing the matrix is enough to switch draw off, because draw checks it before
            // reading any of the other snapshot fields.
            projectionView = null;
            return;
        }
        // Projection times pose gives one matrix from camera-relative positions to clip space. The
        // event's matrix is copied first, so the mul does not change it.
        projectionView = new Matrix4f(event.getProjectionMatrix()).mul(
                event.getPoseStack().m_85850_().m_252922_());
        camera = event.getCamera().m_90583_();
        cameraYaw = event.getCamera().m_90590_();
        dimension = mc.f_91073_.m_46472_().m_135782_();
        // draw compares this against the same clock and rejects a snapshot more than 500 older.
        frameTime = Util.m_137550_();
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Any one of these checks hides the marker, including a missing snapshot, one taken in
        // another dimension, or one older than 500.
        if (!ObjectiveTracker.visible() || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null
                || mc.f_91066_.f_92062_ || !ClientPlayerData.enabled() || ClientPlayerData.zombieRole()
                || mc.f_91074_.m_5833_()
                || projectionView == null || !mc.f_91073_.m_46472_().m_135782_().equals(dimension)
                || Util.m_137550_() - frameTime > 500) return;
        // This flag picks the marker id, the color and the label source, and it enables the
        // last-known suffix.
        boolean returning = TaskGuidance.ready();
        NearbyAwarenessPacket.Marker target = ClientNearbyAwareness.events().stream()
                .filter(m -> m.id() == (returning ? -2 : -1)).findFirst().orElse(null);
        if (target == null) return;
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        Vec3 point = Vec3.m_82512_(target.position());
        // The point is made relative to the camera because the captured matrix expects
        // camera-relative input.
        var relative = point.m_82546_(camera);
        Vector4f clip = projectionView.transform(new Vector4f(
                (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1.0F));
        // A w near or below zero puts the point at or behind the camera, where dividing by w would
        // flip or blow up the coordinates.
        boolean behind = clip.w <= 0.0001F;
        // The 540 keeps the modulo operand positive before the shift into -180..180. For example,
        // course 10 and bearing 350 give (10 - 350 + 540) % 360 - 180 = 20.
        double bearing = FieldNavigation.bearing(cameraYaw);
        // Signed horizontal angle from the view direction to the target, in degrees
        double offset = (FieldNavigation.course(point.f_82479_ - mc.f_91074_.m_20185_(),
                point.f_82481_ - mc.f_91074_.m_20189_())
                - bearing + 540.0) % 360.0 - 180.0;
        double x;
        double y;
        if (behind) {
            // A point behind the camera is pinned 12 from the left or right edge at mid height,
            // and the sign of offset picks the side.
            x = offset < 0 ? 12 : width - 12.0;
            y = height / 2.0;
        } else {
            // This is the perspective divide to -1..1 followed by mapping to pixels, with y
            // inverted. For example, clip.x / clip.w = 0.5 on a width of 400 gives x = 300.
            x = (clip.x / clip.w * 0.5 + 0.5) * width;
            y = (0.5 - clip.y / clip.w * 0.5) * height;
        }
        if (!Double.isFinite(x) || !Double.isFinite(y)) return;
        // The band starts 12 below the compass content and never above 48, and it ends 88 above
        // the bottom. maxY is lifted to minY so the range is never inverted.
        int minY = Math.max(48, FieldCompassHud.contentBottom() + 12);
        int maxY = Math.max(minY, height - 88);
        // outside marks a point that will be clamped, which replaces the diamond with an arrow.
        boolean outside = behind || x < 72 || x > width - 72.0
                || y < minY || y > maxY;
        int sx = (int) Math.max(72, Math.min(width - 72.0, x));
        int sy = (int) Math.max(minY, Math.min(maxY, y));
        GuiGraphics g = event.getGuiGraphics();
        int color = returning ? 0xFF92D9A7 : 0xFFFFD58A;
        String icon = outside ? (offset < 0 ? "◀" : "▶") : "◆";
        // Vertical overflow overrides the side arrow, but only for points in front of the camera.
        if (!behind && y < minY) icon = "▲";
        else if (!behind && y > maxY) icon = "▼";
        g.m_280137_(mc.f_91062_, icon, sx, sy, color);
        // The distance is horizontal only. The height difference is added only when it exceeds 3.
        int distance = (int) Math.round(Math.hypot(point.f_82479_ - mc.f_91074_.m_20185_(),
                point.f_82481_ - mc.f_91074_.m_20189_()));
        int dy = target.position().m_123342_() - mc.f_91074_.m_146904_();
        String location = distance + " м" + (Math.abs(dy) > 3
                ? (dy > 0 ? " ↑" : " ↓") + Math.abs(dy) + " м" : "");
        String label = returning ? TaskGuidance.issuer() : TaskGuidance.next().getString();
        if (returning && target.phase() == 0) {
            label += " · " + Component.m_237115_("quest.lastdays.last_known").getString();
        }
        // The label is trimmed to 168 before it is measured, so the background below fits the
        // drawn text.
        label = mc.f_91062_.m_92834_(label, 168);
        g.m_280168_().m_85836_();
        // The text block is drawn 11 below the icon at 0.8 scale, so the following coordinates are
        // in that scaled space.
        g.m_280168_().m_252880_(sx, sy + 11, 0);
        g.m_280168_().m_85841_(0.8F, 0.8F, 1.0F);
        // half is half of the wider line plus 4. The box then spans -2..22, covering rows drawn at
        // 0 and 11.
        int half = Math.max(mc.f_91062_.m_92895_(label), mc.f_91062_.m_92895_(location)) / 2 + 4;
        g.m_280509_(-half, -2, half, 22, 0xA0141B1D);
        g.m_280137_(mc.f_91062_, label, 0, 0, color);
        g.m_280137_(mc.f_91062_, location, 0, 11, 0xFFE1D5B9);
        g.m_280168_().m_85849_();
    }
}
