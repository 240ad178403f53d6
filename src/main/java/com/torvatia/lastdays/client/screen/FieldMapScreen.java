/*
 * Draws a square region map from a CompoundTag snapshot and lets the player mark a cell or pick a
 * listed site. Each choice is sent to the server as a FieldMapMarkPacket. The tag holds the region
 * origin (X, Z), a Cells byte grid read in rows of FieldNavigation.SIZE, a Sites list and the
 * current mark in MarkX/MarkZ. receive either opens a new screen or swaps fresh data into an open
 * screen with the same Id, so server replies refresh the map in place. Layout computes a zoomed
 * window around the player, and click handling and drawing both convert between world, cell and
 * pixel coordinates through that same window.
 */
package com.torvatia.lastdays.client.screen;

import com.torvatia.lastdays.navigation.FieldNavigation;
import com.torvatia.lastdays.network.FieldMapMarkPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class FieldMapScreen extends Screen {
    /**
     * Replaced wholesale by receive while the screen is open; the screen itself never edits it, so
     * a new mark appears only once the server sends new data.
     */
    private CompoundTag data;
    private boolean compass;
    /**
     * Divides SIZE to give the cells shown per side; scrolling doubles or halves it from 4, so it
     * stays one of 1, 2, 4 or 8.
     */
    private int zoom = 4;
    /**
     * unit is pixels per cell, left/top the map's top-left pixel, visible the cells per side and
     * startX/startZ the first cell shown; siteIndex can run past the list size and is always
     * wrapped with floorMod before use.
     */
    private int unit, left, top, visible, startX, startZ, siteIndex;
    /**
     * When true, the status line routes to the selected site instead of the marked cell.
     */
    private boolean siteRouting = true;
    /**
     * Any negative MarkX counts as site routing, so a cleared mark of -1 starts routing to site 0.
     */
    public FieldMapScreen(CompoundTag data, boolean compass) {
        super(Component.m_237115_(data.m_128471_("Digital") ? "item.lastdays.item_gps" : "item.lastdays.region_map"));
        this.data = data; this.compass = compass;
        // MarkX of -2 means a site is selected and MarkZ holds its index
        siteRouting = data.m_128451_("MarkX") < 0; siteIndex = data.m_128451_("MarkX") == -2 ? data.m_128451_("MarkZ") : 0;
    }

    /**
     * Invalid tags are dropped; with open false, the update is also dropped unless the current
     * screen is a FieldMapScreen whose Id string matches.
     */
    public static void receive(CompoundTag data, boolean compass, boolean open) {
        if (!FieldNavigation.valid(data)) return;
        var mc = Minecraft.m_91087_();
        if (open) mc.m_91152_(new FieldMapScreen(data, compass));
        else if (mc.f_91080_ instanceof FieldMapScreen s && s.data.m_128342_("Id").equals(data.m_128342_("Id"))) {
            // Layout fields are not recomputed here, so the zoom and visible window stay where the
            // player left them.
            s.data = data; s.compass = compass;
        }
    }

    /**
     * Example: with 32 visible cells on a 480x270 screen, unit = min(448/32, 166/32) = min(14, 5)
     * = 5, the map is 160 px wide and left = (480 - 160) / 2 = 160.
     */
    @Override protected void m_7856_() {
        visible = FieldNavigation.SIZE / zoom;
        // The 32 px keeps a side margin and the 104 px leaves room for the title rows, the text
        // below the map and the buttons; max(1) keeps cells drawable on tiny screens.
        unit = Math.max(1, Math.min((f_96543_ - 32) / visible, (f_96544_ - 104) / visible));
        left = (f_96543_ - visible * unit) / 2; top = 38;
        var p = f_96541_.f_91074_;
        // floorDiv makes positions west or north of the origin give negative cells instead of
        // rounding toward zero; cell 64 is used when there is no player.
        int px = p == null ? 64 : Math.floorDiv(p.m_146903_() - data.m_128451_("X"), FieldNavigation.step(data));
        int pz = p == null ? 64 : Math.floorDiv(p.m_146907_() - data.m_128451_("Z"), FieldNavigation.step(data));
        // Clamping to [0, SIZE - visible] keeps the window inside the grid; a player at cell 5
        // with 32 visible gives 5 - 16 = -11, clamped to 0.
        startX = Math.max(0, Math.min(FieldNavigation.SIZE - visible, px - visible / 2));
        startZ = Math.max(0, Math.min(FieldNavigation.SIZE - visible, pz - visible / 2));
        m_142416_(Button.m_253074_(Component.m_237115_("navigation.lastdays.clear"),
                b -> mark(-1, -1)).m_252987_(f_96543_ / 2 - 144, f_96544_ - 26, 92, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("navigation.lastdays.next_site"),
                b -> { siteIndex++; siteRouting = true; selectSite(); })
                .m_252987_(f_96543_ / 2 - 46, f_96544_ - 26, 92, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 + 52, f_96544_ - 26, 92, 20).m_253136_());
    }

    /**
     * A negative x (the clear button's -1) switches routing back to sites; any real cell switches
     * it off.
     */
    private void mark(int x, int z) {
        siteRouting = x < 0;
        LastDaysNetwork.CHANNEL.sendToServer(new FieldMapMarkPacket(data.m_128342_("Id"), x, z));
    }

    /**
     * Sends -2 as x to mean a site choice, with the index wrapped into the list; an empty list
     * sends nothing.
     */
    private void selectSite() {
        ListTag sites = data.m_128437_("Sites", 10);
        if (!sites.isEmpty()) LastDaysNetwork.CHANNEL.sendToServer(new FieldMapMarkPacket(data.m_128342_("Id"),
                -2, Math.floorMod(siteIndex, sites.size())));
    }

    /**
     * Site markers are tested before the grid, so a click on a marker over a cell selects the site
     * rather than marking the cell.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            ListTag sites = data.m_128437_("Sites", 10);
            for (int i = 0; i < sites.size(); i++) {
                CompoundTag s = sites.m_128728_(i);
                // Same projection and edge clamping as in rendering, so the clickable box sits
                // exactly where the letter is drawn, including sites pinned to the map border.
                int x = left + (int) Math.round((((double) (s.m_128451_("X") - data.m_128451_("X")) / FieldNavigation.step(data)) - startX) * unit);
                int z = top + (int) Math.round((((double) (s.m_128451_("Z") - data.m_128451_("Z")) / FieldNavigation.step(data)) - startZ) * unit);
                x = Math.max(left + 2, Math.min(left + visible * unit - 8, x));
                z = Math.max(top + 2, Math.min(top + visible * unit - 10, z));
                if (mouseX >= x - 1 && mouseX <= x + 7 && mouseY >= z - 1 && mouseY <= z + 9) {
                    siteIndex = i; siteRouting = true; selectSite(); return true;
                }
            }
        }
        if (button == 0 && mouseX >= left && mouseY >= top && mouseX < left + visible * unit
                && mouseY < top + visible * unit) {
            // The pixel offset is cut to an int and then divided by unit; e.g. 23 px right of left
            // with unit 5 gives column 4, so startX + 4.
            mark(startX + (int) (mouseX - left) / unit, startZ + (int) (mouseY - top) / unit);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Scrolling up doubles zoom up to 8 and scrolling down halves it down to 1; the screen is
     * rebuilt only on a real change, which recomputes the window.
     */
    @Override public boolean m_6050_(double x, double y, double delta) {
        int next = delta > 0 ? Math.min(8, zoom * 2) : Math.max(1, zoom / 2);
        if (next != zoom) { zoom = next; m_232761_(); }
        return true;
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        m_280273_(gui);
        int side = visible * unit, bottom = top + side;
        gui.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 6, 0xFFE1D5B9);
        gui.m_280653_(f_96547_, Component.m_237110_("navigation.lastdays.region",
                        data.m_128451_("X"), data.m_128451_("Z"), FieldNavigation.SIZE * FieldNavigation.step(data)),
                f_96543_ / 2, 19, 0xFFBDD5CB);
        gui.m_280509_(left - 3, top - 3, left + side + 3, bottom + 3, 0xFFB9AE80);
        // Filling with COLORS[0] first is why cells with value 0 are skipped below.
        gui.m_280509_(left, top, left + side, bottom, FieldNavigation.COLORS[0]);
        byte[] cells = data.m_128463_("Cells");
        for (int z = 0; z < visible; z++) for (int x = 0; x < visible; x++) {
            // Bytes are read unsigned, so values 128 to 255 are not negative; any value at or
            // beyond COLORS.length is not drawn.
            int color = Byte.toUnsignedInt(cells[(z + startZ) * FieldNavigation.SIZE + x + startX]);
            if (color > 0 && color < FieldNavigation.COLORS.length)
                gui.m_280509_(left + x * unit, top + z * unit, left + (x + 1) * unit,
                        top + (z + 1) * unit, FieldNavigation.COLORS[color]);
        }
        // Faint lines fall every 32 absolute cells, so they stay fixed to the region as the window
        // moves.
        for (int i = 1; i < visible; i++) {
            if ((startX + i) % 32 == 0) gui.m_280315_(left + i * unit, top, bottom - 1, 0x334A5053);
            if ((startZ + i) % 32 == 0) gui.m_280656_(left, left + side - 1, top + i * unit, 0x334A5053);
        }
        gui.m_280056_(f_96547_, "×" + zoom, left + side - 16, top - 11, 0xFFE1D5B9, false);
        gui.m_280653_(f_96547_, Component.m_237115_("navigation.lastdays.north"),
                left + side / 2, top - 11, 0xFFE1D5B9);
        ListTag siteRows = data.m_128437_("Sites", 10);
        // Null when there are no sites, which turns off site routing in the status line.
        CompoundTag selectedSite = siteRows.isEmpty() ? null : siteRows.m_128728_(Math.floorMod(siteIndex,
                siteRows.size()));
        for (int i = 0; i < siteRows.size(); i++) {
            CompoundTag s = siteRows.m_128728_(i);
            double mapX = (double) (s.m_128451_("X") - data.m_128451_("X")) / FieldNavigation.step(data);
            double mapZ = (double) (s.m_128451_("Z") - data.m_128451_("Z")) / FieldNavigation.step(data);
            int x = left + (int) Math.round((mapX - startX) * unit);
            int z = top + (int) Math.round((mapZ - startZ) * unit);
            // Sites outside the window are pinned just inside the nearest map edge instead of
            // being hidden.
            x = Math.max(left + 2, Math.min(left + side - 8, x));
            z = Math.max(top + 2, Math.min(bottom - 10, z));
            boolean selected = selectedSite == s || i == Math.floorMod(siteIndex, Math.max(1, siteRows.size()));
            // Any unlisted Kind is shown as T.
            String letter = s.m_128461_("Kind").equals("airfield") ? "A"
                    : s.m_128461_("Kind").equals("military_base") ? "M"
                    : s.m_128461_("Kind").equals("laboratory") ? "L"
                    : s.m_128461_("Kind").equals("city") ? "C"
                    : s.m_128461_("Kind").equals("village") ? "V" : "T";
            gui.m_280509_(x - 1, z - 1, x + 7, z + 9, 0xDD18231F);
            gui.m_280056_(f_96547_, letter, x, z, selected ? 0xFFFFDF88 : 0xFF9DC9D7, false);
            if (mouseX >= x - 1 && mouseX <= x + 7 && mouseY >= z - 1 && mouseY <= z + 9) {
                gui.m_280557_(f_96547_, Component.m_237115_("navigation.lastdays.site."
                        + s.m_128461_("Kind")).m_130946_(" · X " + s.m_128451_("X") + " Z " + s.m_128451_("Z")), mouseX, mouseY);
            }
        }
        var player = f_96541_.f_91074_;
        // The player counts as here only in the map's Dimension and inside the grid; with no
        // player both coordinates are -1 and fail the bounds check.
        boolean here = player != null && f_96541_.f_91073_.m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"));
        double playerX = player == null ? -1 : (player.m_20185_() - data.m_128451_("X")) / FieldNavigation.step(data);
        double playerZ = player == null ? -1 : (player.m_20189_() - data.m_128451_("Z")) / FieldNavigation.step(data);
        here = here && playerX >= 0 && playerZ >= 0
                && playerX < FieldNavigation.SIZE && playerZ < FieldNavigation.SIZE;
        int markX = data.m_128451_("MarkX"), markZ = data.m_128451_("MarkZ");
        // The 0 to 127 check keeps the cross off for the -1 clear and -2 site values.
        boolean marked = markX >= 0 && markZ >= 0 && markX < 128 && markZ < 128;
        if (marked && markX >= startX && markX < startX + visible && markZ >= startZ && markZ < startZ + visible) {
            // Two 7-pixel diagonals through the centre of the marked cell form an X.
            int mx = left + (markX - startX) * unit + unit / 2, mz = top + (markZ - startZ) * unit + unit / 2;
            for (int i = -3; i <= 3; i++) { gui.m_280509_(mx + i, mz + i, mx + i + 1, mz + i + 1, 0xFFFF967D);
                gui.m_280509_(mx + i, mz - i, mx + i + 1, mz - i + 1, 0xFFFF967D); }
        }
        if (here && playerX >= startX && playerZ >= startZ && playerX < startX + visible && playerZ < startZ + visible) {
            int px = left + (int) ((playerX - startX) * unit), pz = top + (int) ((playerZ - startZ) * unit);
            gui.m_280509_(px - 2, pz - 2, px + 3, pz + 3, 0xFFFFE2A0);
            if (compass) {
                // sin gives x and -cos gives z, so bearing 0 points up the screen and 90 points
                // right; the needle runs from radius 3 to 8.
                double angle = Math.toRadians(FieldNavigation.bearing(player.m_146908_()));
                for (int i = 3; i < 9; i++) gui.m_280509_(px + (int) Math.round(Math.sin(angle) * i),
                        pz + (int) Math.round(-Math.cos(angle) * i),
                        px + (int) Math.round(Math.sin(angle) * i) + 2,
                        pz + (int) Math.round(-Math.cos(angle) * i) + 2, 0xFFFFE2A0);
            }
        }
        gui.m_280653_(f_96547_, Component.m_237115_("navigation.lastdays.sites_hint"),
                f_96543_ / 2, bottom + 10, 0xFFBDD5CB);
        // Later assignments win: the base text is overridden by the marked-cell course, which is
        // overridden again by site routing.
        Component status = !here ? Component.m_237115_("navigation.lastdays.outside")
                : compass ? Component.m_237110_("navigation.lastdays.heading",
                Math.round(FieldNavigation.bearing(player.m_146908_())))
                : Component.m_237115_("navigation.lastdays.no_compass");
        if (here && marked) {
            // Targets the centre of the marked cell in blocks; e.g. origin X 1000, step 4, markX
            // 10 gives 1000 + 10.5 * 4 = 1042 minus the player's X.
            double dx = data.m_128451_("X") + (markX + 0.5D) * FieldNavigation.step(data) - player.m_20185_();
            double dz = data.m_128451_("Z") + (markZ + 0.5D) * FieldNavigation.step(data) - player.m_20189_();
            status = compass ? Component.m_237110_("navigation.lastdays.course", Math.round(Math.hypot(dx, dz)),
                    Math.round(FieldNavigation.course(dx, dz)))
                    : Component.m_237110_("navigation.lastdays.distance", Math.round(Math.hypot(dx, dz)));
        }
        // Unlike the mark, site routing does not need the player inside the map region; it uses
        // the site's raw world coordinates.
        if (siteRouting && selectedSite != null && player != null) {
            double dx = selectedSite.m_128451_("X") - player.m_20185_(), dz = selectedSite.m_128451_("Z") - player.m_20189_();
            MutableComponent name = Component.m_237115_("navigation.lastdays.site." + selectedSite.m_128461_("Kind"));
            status = compass ? Component.m_237110_("navigation.lastdays.site_course", name,
                    Math.round(Math.hypot(dx, dz)), Math.round(FieldNavigation.course(dx, dz)))
                    : Component.m_237110_("navigation.lastdays.site_distance", name,
                    Math.round(Math.hypot(dx, dz)));
        }
        // A set Waypoint flag swaps the controls hint for a literal line with the waypoint
        // coordinates.
        gui.m_280653_(f_96547_, data.m_128471_("Waypoint")
                        ? Component.m_237113_("Метка: X " + data.m_128451_("WaypointX") + " · Z " + data.m_128451_("WaypointZ"))
                        : Component.m_237115_("navigation.lastdays.controls"),
                f_96543_ / 2, bottom + 22, 0xFFBDD5CB);
        gui.m_280653_(f_96547_, status, f_96543_ / 2, bottom + 34, 0xFFFFE2A0);
        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }
}
