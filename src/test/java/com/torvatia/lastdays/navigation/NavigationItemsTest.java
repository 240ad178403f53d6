/*
 * Tests the navigation items. The region map and the GPS list settlement sites planned by the
 * world generator, a held map surveys the surface into a grid of cells, and marks set a waypoint
 * that NearbyAwareness shows. The first two tests share one lazily built server made from the
 * pnw:post_nuclear_world preset through planned(). Each spawns a player holding the item with
 * holding() and drives the item through use(), which steps that server until the off-thread site
 * listing appears in the item's data. The third test runs on the TestPlayers server, calls
 * FieldNavigation directly, and then checks the course, bearing and regionOrigin helpers.
 */
package com.torvatia.lastdays.navigation;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.client.screen.FieldMapScreen;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementDataStore;
import com.torvatia.lastdays.worldgen.settlements.PNWSettlementInfo;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class NavigationItemsTest {
    /**
     * The second server is created once and kept for the whole run. planned() is synchronized so
     * only one caller can create it, and later tests see the world changes of earlier ones.
     */
    private static MinecraftServer pnw;

    /** A server whose overworld comes from the pnw:post_nuclear_world preset, as the start makes it with -Dlevel-type. */
    private static synchronized ServerLevel planned() throws Exception {
        if (pnw == null) {
            TestPlayers.start();
            // The world lives in its own pnw-navigation/world folder under the game directory,
            // apart from the TestPlayers world, and is created with seed 0.
            pnw = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("pnw-navigation/world"), true);
            WorldLoader.createLevels(pnw, new ResourceLocation("pnw:post_nuclear_world"), 0L);
            pnw.m_5705_(() -> true);
        }
        return pnw.m_129783_();
    }

    /** A player of the level's server standing at x, z on the surface, holding the item in the main hand. */
    private static ServerPlayer holding(ServerLevel level, String name, int x, int z, String id) {
        // nameUUIDFromBytes is deterministic, so the same name always yields the same profile id.
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        // The player stands at the centre of block column x, z.
        player.m_6034_(x + .5, level.m_220360_().m_123342_(), z + .5);
        level.m_7654_().m_6846_().join(player);
        player.m_21008_(InteractionHand.MAIN_HAND, item(id));
        return player;
    }

    /** Uses the held item as a right click does, then runs the server until the condition holds (the site checks finish off-thread). */
    private static CompoundTag use(ServerPlayer player, BooleanSupplier done) throws Exception {
        ItemStack held = player.m_21205_();
        held.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        // Polls for up to 30 seconds (30e9 ns), stepping the player's server and sleeping 10 ms
        // each round. The assert after the loop fails the test if the deadline came first.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            player.m_20194_().m_5705_(() -> true);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean(), "the map never listed its sites");
        // Data is read from the stack captured before the use. The first test reads this tag again
        // after a network click, so it relies on the tag reflecting later changes to the stack.
        return FieldNavigation.data(held);
    }

    private static List<CompoundTag> sites(CompoundTag data) {
        // 10 is the NBT compound tag id, so the Sites list is read as compounds.
        return data.m_128437_("Sites", 10).stream().map(CompoundTag.class::cast).toList();
    }

    /** The planned settlement a published row stands for (laboratory rows are shown at their entrance, 8 east and 2 south). */
    private static boolean planned(CompoundTag row, List<PNWSettlementInfo> plan) {
        // A laboratory row must match a planned laboratory shifted 8 in x and 2 in z. For example,
        // one planned at (100, 40) must appear as (108, 42). Other kinds must match exactly.
        int shift = row.m_128461_("Kind").equals("laboratory") ? 1 : 0;
        return plan.stream().anyMatch(s -> s.settlementType().equals(row.m_128461_("Kind"))
                && s.x() + 8 * shift == row.m_128451_("X") && s.z() + 2 * shift == row.m_128451_("Z"));
    }

    private static List<PNWSettlementInfo> plan(ServerLevel level) {
        // The plan is looked up by the generator's configured seed, so the cast fails if the
        // overworld does not use PNWChunkGenerator.
        return PNWSettlementDataStore.getInstance().getSettlements(((PNWChunkGenerator) level.m_7726_().m_8481_()).configuredSeed());
    }

    @Test
    void mapListsThePlannedSitesNearestAirfieldsFirstAndItsScreenRoutesTheCompassToOne() throws Exception {
        ServerLevel level = planned();
        ServerPlayer scout = holding(level, "MapReader", 0, 0, "region_map");
        CompoundTag data = use(scout, () -> !sites(FieldNavigation.data(scout.m_21205_())).isEmpty());
        List<CompoundTag> rows = sites(data);
        List<PNWSettlementInfo> plan = plan(level);
        // The map must list between 10 and 20 rows, and each row must trace back to a planned
        // settlement.
        assertTrue(rows.size() >= 10 && rows.size() <= 20, rows::toString);
        assertTrue(rows.stream().allMatch(r -> planned(r, plan)), "a site the planner never planned: " + rows);
        // The two airfields nearest the scout by straight-line distance must be the first two
        // rows, in order of distance.
        List<String> airfields = plan.stream().filter(s -> s.settlementType().equals("airfield"))
                .sorted(Comparator.comparingDouble(s -> Math.hypot(s.x() - scout.m_20185_(), s.z() - scout.m_20189_())))
                .limit(2).map(s -> s.x() + "," + s.z()).toList();
        assertEquals(airfields, rows.subList(0, 2).stream().map(r -> r.m_128451_("X") + "," + r.m_128451_("Z")).toList());
        assertTrue(rows.stream().anyMatch(r -> r.m_128461_("Kind").equals("city")));

        // Using the map also opened FieldMapScreen on the client. The button whose message equals
        // the translated next_site label is picked from the screen's children.
        FieldMapScreen screen = assertInstanceOf(FieldMapScreen.class, Minecraft.m_91087_().f_91080_);
        String next = Component.m_237115_("navigation.lastdays.next_site").getString();
        AbstractWidget button = screen.m_6702_().stream().filter(w -> w instanceof AbstractWidget b && b.m_6035_().getString().equals(next))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        // With the scout as local sender, the packet sent by the button click is handled as coming
        // from the scout. The finally block resets the sender and closes the screen even if the
        // click throws.
        LastDaysNetwork.CHANNEL.setLocalSender(() -> scout);
        try {
            // Clicks with mouse button 0, two pixels inside the button's top-left corner.
            screen.m_6375_(button.m_252754_() + 2, button.m_252907_() + 2, 0);
        } finally {
            LastDaysNetwork.CHANNEL.setLocalSender(() -> null);
            Minecraft.m_91087_().m_91152_(null);
        }
        assertTrue(data.m_128471_("Waypoint"));
        // One press marks grid cell (-2, 1) and sets the waypoint to the second row's position at
        // the scout's height, so the press moves the compass from the first site to the second.
        assertEquals(List.of(-2, 1), List.of(data.m_128451_("MarkX"), data.m_128451_("MarkZ")));
        BlockPos waypoint = new BlockPos(rows.get(1).m_128451_("X"), scout.m_146904_(), rows.get(1).m_128451_("Z"));
        assertEquals(waypoint, FieldNavigation.waypoint(scout));
        // The waypoint must also appear among the scout's awareness markers, with id -4.
        assertTrue(NearbyAwareness.markers(scout).stream().anyMatch(m -> m.id() == -4L && m.position().equals(waypoint)));
    }

    @Test
    void gpsListsTheLaboratoriesItsLocatorPlansOnADigitalGridItNeverSurveys() throws Exception {
        ServerLevel level = planned();
        ServerPlayer seeker = holding(level, "Seeker", 200, -300, "item_gps");
        CompoundTag data = use(seeker, () -> sites(FieldNavigation.data(seeker.m_21205_())).stream().anyMatch(r -> r.m_128461_("Kind").equals("laboratory")));
        assertTrue(data.m_128471_("Digital"));
        // Standing at (200, -300), the GPS grid origin is 128 - 8192 = -8064 in x and -384 - 8192
        // = -8576 in z.
        assertEquals(List.of(128 - 8192, -384 - 8192), List.of(data.m_128451_("X"), data.m_128451_("Z")));
        List<PNWSettlementInfo> plan = plan(level);
        assertTrue(sites(data).stream().allMatch(r -> planned(r, plan)), sites(data)::toString);
        // The GPS does not survey: survey returns false for it.
        assertFalse(FieldNavigation.survey(seeker, seeker.m_21205_()));
        assertTrue(FieldNavigation.mark(seeker, data.m_128342_("Id"), 3, 5));
        // A mark at cell (3, 5) puts the waypoint at the cell's centre, 64 into a 128-block cell.
        // That gives x = -8064 + 3 * 128 + 64 = -7616 and z = -8576 + 5 * 128 + 64 = -7872.
        assertEquals(List.of(data.m_128451_("X") + 3 * 128 + 64, data.m_128451_("Z") + 5 * 128 + 64),
                List.of(data.m_128451_("WaypointX"), data.m_128451_("WaypointZ")));
        assertTrue(FieldNavigation.hasCompass(seeker), "the GPS does not count as a compass");
    }

    @Test
    void heldMapSurveysTheLoadedSurfaceAndOnlyItsHolderMarksItInItsDimension() throws Exception {
        ServerPlayer surveyor = TestPlayers.join("Surveyor", 700, 0);
        ServerPlayer other = TestPlayers.join("Other", 720, 0);
        ServerLevel level = surveyor.m_284548_();
        ItemStack map = item("region_map");
        surveyor.m_21008_(InteractionHand.MAIN_HAND, map);
        CompoundTag data = FieldNavigation.initialize(surveyor, map);
        // floorDiv(700, 8) = 87, so x = 87 * 8 + 4 = 700. cx and cz turn x and z = 4 into 8-block
        // cell indices relative to the map's origin.
        int x = Math.floorDiv(700, 8) * 8 + 4, cx = (x - data.m_128451_("X")) / 8, cz = (4 - data.m_128451_("Z")) / 8;
        BlockPos top = new BlockPos(x, level.m_151558_() - 4, 4);
        level.m_7731_(top, Blocks.f_50440_.m_49966_(), 3);
        // The second block sits 8 blocks east of the first at the same height, so it falls in the
        // neighbouring cell.
        level.m_7731_(top.m_7918_(8, 0, 0), Blocks.f_49990_.m_49966_(), 3);
        assertTrue(FieldNavigation.survey(surveyor, map));
        byte[] cells = FieldNavigation.data(map).m_128463_("Cells");
        // Cells are indexed cz * 128 + cx. The first block's cell reads 2, its east neighbour
        // reads 1, and cell 0 reads 0.
        assertEquals(List.of((byte) 2, (byte) 1, (byte) 0), List.of(cells[cz * 128 + cx], cells[cz * 128 + cx + 1], cells[0]));
        // A second survey with nothing changed must return false.
        assertFalse(FieldNavigation.survey(surveyor, map), "an unchanged surface reported a change");

        UUID id = data.m_128342_("Id");
        // Each of these marks must fail: one by a player not holding the map, one with an unknown
        // map id, one at x = 128 (past the last cell), and one at x = -2.
        assertFalse(FieldNavigation.mark(other, id, 1, 1) || FieldNavigation.mark(surveyor, UUID.randomUUID(), 1, 1)
                || FieldNavigation.mark(surveyor, id, 128, 1) || FieldNavigation.mark(surveyor, id, -2, 0));
        // (127, 127) and (-1, -1) are accepted. After the (-1, -1) mark the map has no waypoint,
        // so -1 clears it.
        assertTrue(FieldNavigation.mark(surveyor, id, 127, 127) && FieldNavigation.mark(surveyor, id, -1, -1));
        assertFalse(FieldNavigation.data(map).m_128471_("Waypoint"));
        // The tag is the item's live data, so rewriting Dimension makes both mark and survey
        // refuse. It is then restored from the level's key.
        data.m_128359_("Dimension", "minecraft:the_nether");
        assertFalse(FieldNavigation.mark(surveyor, id, 1, 1) || FieldNavigation.survey(surveyor, map));
        data.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // hasCompass is false with no compass item, and true once a compass sits in inventory slot
        // 5 rather than in a hand.
        assertFalse(FieldNavigation.hasCompass(surveyor));
        surveyor.m_150109_().m_6836_(5, item("survival_compass"));
        assertTrue(FieldNavigation.hasCompass(surveyor));
        surveyor.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // With the main hand emptied, mark fails even with the correct map id.
        assertFalse(FieldNavigation.mark(surveyor, id, 1, 1), "a map no longer held took a mark");
        // course turns a (dx, dz) offset into degrees: negative z gives 0, +x gives 90, +z gives
        // 180 and -x gives 270.
        assertEquals(List.of(0.0, 90.0, 180.0, 270.0), List.of(FieldNavigation.course(0, -10), FieldNavigation.course(10, 0), FieldNavigation.course(0, 10), FieldNavigation.course(-10, 0)));
        // These results fit (a + 180) mod 360: 180 gives 0, -90 gives 90, and -400 gives -220,
        // which wraps to 140.
        assertEquals(List.of(0.0, 90.0, 140.0), List.of(FieldNavigation.bearing(180), FieldNavigation.bearing(-90), FieldNavigation.bearing(-400)));
        // Regions -1 and 0 start at -520 and -512, 8 blocks apart.
        assertEquals(List.of(-520, -512), List.of(FieldNavigation.regionOrigin(-1), FieldNavigation.regionOrigin(0)));
    }
}
