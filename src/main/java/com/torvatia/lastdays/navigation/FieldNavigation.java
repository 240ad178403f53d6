/*
 * Keeps a per-item terrain map and waypoint in a "LastDaysFieldMap" tag on the stack, and sends it
 * to the owning player. Opening a map runs initialize, survey, the landmark update and then send,
 * in that order. The first call creates a 128×128 grid centred on the player, and survey must come
 * after it because it rejects invalid data. Surveying fills cells with terrain class indices into
 * COLORS. mark turns a clicked cell or a listed site into waypoint coordinates that waypoint later
 * reads back. Digital maps use 128-block cells and are never surveyed.
 */
package com.torvatia.lastdays.navigation;

import com.torvatia.lastdays.gameplay.LaboratoryStory;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.item.LaboratoryGpsItem;
import com.torvatia.lastdays.item.NavigationItem;
import com.torvatia.lastdays.network.FieldMapSnapshotPacket;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.registry.LDItems;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public final class FieldNavigation {

    /**
     * Side length of the grid in cells; "Cells" is a row-major byte array of SIZE*SIZE entries,
     * indexed row*SIZE+column.
     */
    public static final int SIZE = 128;
    /**
     * STEP is the number of blocks per cell on non-digital maps, so REGION is 1024 blocks per
     * side.
     */
    public static final int STEP = 8, REGION = SIZE * STEP;
    public static final String TAG = "LastDaysFieldMap";

    /** Palette indexed by the terrain classes written to the map cells. */
    public static final int[] COLORS = {
            0xFF29332D, 0xFF4C8298, 0xFF84916A, 0xFF46654A, 0xFFB9AE80,
            0xFF8A8D83, 0xFFDDE3DE, 0xFF585651, 0xFFA19787, 0xFFAD643F
    };

    private FieldNavigation() {}

    /**
     * Snaps the coordinate down to a multiple of STEP, then backs off half a region, so the
     * coordinate lands near the middle; e.g. -3 gives floorDiv -1, so -8 - 512 = -520.
     */
    public static int regionOrigin(int coordinate) {
        return Math.floorDiv(coordinate, STEP) * STEP - REGION / 2;
    }

    /** Compass bearing in degrees, 0 = north. */
    public static double bearing(double yaw) {
        // Java's % keeps the sign, so 360 is added and the remainder taken again; yaw 0 gives 180,
        // and yaw -270 gives -90, then 270.
        return ((yaw + 180.0) % 360.0 + 360.0) % 360.0;
    }

    /**
     * Heading from an offset, with -z as 0 and +x as 90; dx=0, dz=-1 gives 0, and dx=1, dz=0 gives
     * 90, always within [0, 360).
     */
    public static double course(double dx, double dz) {
        return (Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0;
    }

    /**
     * Map-capable stacks are the laboratory GPS and any NavigationItem whose compass() is false;
     * compass-type navigation items are excluded.
     */
    public static boolean map(ItemStack stack) {
        return stack.m_41720_() instanceof LaboratoryGpsItem
                || stack.m_41720_() instanceof NavigationItem item && !item.compass();
    }

    /**
     * Digital (GPS) maps use 128-block cells, covering 16384 blocks per side, versus 1024 for STEP
     * maps.
     */
    public static int step(CompoundTag data) {
        return data.m_128471_("Digital") ? 128 : STEP;
    }

    public static CompoundTag data(ItemStack stack) {
        return stack.m_41784_().m_128469_(TAG);
    }

    /**
     * Data counts as usable only with an Id, a full-size Cells array and a non-empty dimension;
     * anything else is rebuilt by initialize.
     */
    public static boolean valid(CompoundTag data) {
        return data.m_128403_("Id")
                && data.m_128463_("Cells").length == SIZE * SIZE
                && !data.m_128461_("Dimension").isEmpty();
    }

    /**
     * Returns existing valid data untouched; otherwise it replaces the whole tag, dropping any old
     * sites, marks and waypoint.
     */
    public static CompoundTag initialize(ServerPlayer player, ItemStack stack) {
        CompoundTag data = data(stack);
        if (valid(data)) return data;
        data = new CompoundTag();
        data.m_128362_("Id", UUID.randomUUID());
        data.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        boolean digital = stack.m_41720_() instanceof LaboratoryGpsItem;
        data.m_128379_("Digital", digital);
        int step = digital ? 128 : STEP;
        // Origin for a STEP map with player x=100: floorDiv gives 12, then 96 - 512 = -416, so the
        // player sits in column (100+416)/8 = 64, the centre.
        data.m_128405_("X", Math.floorDiv(player.m_146903_(), step) * step - SIZE * step / 2);
        data.m_128405_("Z", Math.floorDiv(player.m_146907_(), step) * step - SIZE * step / 2);
        // All-zero cells mean unsurveyed, because survey only ever writes classes 1 to 9.
        data.m_128382_("Cells", new byte[SIZE * SIZE]);
        // -1 in MarkX/MarkZ means no mark, matching mark's clear case.
        data.m_128405_("MarkX", -1);
        data.m_128405_("MarkZ", -1);
        stack.m_41784_().m_128365_(TAG, data);
        return data;
    }

    /**
     * Returns true only if a cell changed; it does nothing for digital maps or when the map's
     * dimension differs from the player's.
     */
    public static boolean survey(ServerPlayer player, ItemStack stack) {
        if (!map(stack) || !player.m_6084_() || ZombieRole.isZombie(player)) return false;
        CompoundTag data = data(stack);
        if (!valid(data)
                || !data.m_128461_("Dimension")
                        .equals(player.m_9236_().m_46472_().m_135782_().toString())) return false;
        if (data.m_128471_("Digital")) return false;
        int originX = data.m_128451_("X"), originZ = data.m_128451_("Z");
        byte[] cells = data.m_128463_("Cells");
        boolean changed = false;
        // Covers cells whose blocks lie within 80 blocks of the player, clamped to the grid, so at
        // most 21 columns and 21 rows per call.
        int minColumn = Math.max(0, Math.floorDiv(player.m_146903_() - 80 - originX, STEP));
        int maxColumn = Math.min(SIZE - 1, Math.floorDiv(player.m_146903_() + 80 - originX, STEP));
        int minRow = Math.max(0, Math.floorDiv(player.m_146907_() - 80 - originZ, STEP));
        int maxRow = Math.min(SIZE - 1, Math.floorDiv(player.m_146907_() + 80 - originZ, STEP));
        for (int row = minRow; row <= maxRow; row++)
        for (int column = minColumn; column <= maxColumn; column++) {
            // Each cell is sampled once, at its centre block (offset STEP/2 = 4).
            int blockX = originX + column * STEP + STEP / 2;
            int blockZ = originZ + row * STEP + STEP / 2;
            LevelChunk chunk = player.m_284548_().m_7726_()
                    .m_7131_(blockX >> 4, blockZ >> 4);
            // A missing chunk is skipped, and the cell keeps its previous class.
            if (chunk == null) continue;
            int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, blockX & 15, blockZ & 15);
            BlockPos pos = new BlockPos(blockX, y, blockZ);
            BlockState state = chunk.m_8055_(pos);
            // When the first state check on the surface block passes, the block below it is
            // classified instead.
            if (state.m_60795_()) state = chunk.m_8055_(pos.m_7495_());
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            String id = key == null ? "" : key.m_135815_();
            // The first match wins, so order matters: the first fluid tag gives 1, the second 9,
            // then two block tags 3, snow/ice ids 6, one tag 4, asphalt/road ids 7, one tag or
            // bricks/concrete ids 8, one tag 2, and everything else 5.
            int color = state.m_60819_().m_205070_(FluidTags.f_13131_) ? 1 :
                    state.m_60819_().m_205070_(FluidTags.f_13132_) ? 9 :
                    state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_) ? 3 :
                    id.contains("snow") || id.equals("ice") || id.endsWith("_ice") ? 6 :
                    state.m_204336_(BlockTags.f_13029_) ? 4 :
                    id.contains("asphalt") || id.contains("road") ? 7 :
                    state.m_204336_(BlockTags.f_13090_) || id.contains("bricks") || id.contains("concrete") ? 8 :
                            state.m_204336_(BlockTags.f_144274_) ? 2 : 5;
            int index = row * SIZE + column;
            if (cells[index] != (byte) color) {
                cells[index] = (byte) color;
                changed = true;
            }
        }
        // The array is written back and the inventory notified only when at least one byte
        // differed, which avoids needless updates.
        if (changed) {
            data.m_128382_("Cells", cells);
            player.m_150109_().m_6596_();
        }
        return changed;
    }

    /**
     * True for the story GPS flag, or a survival compass or the vanilla item counted in the
     * inventory, or either of them held in the hand checked by m_21206_.
     */
    public static boolean hasCompass(ServerPlayer player) {
        return LaboratoryStory.hasGps(player)
                || SurvivorInventory.count(player,
                        LDItems.ITEMS_BY_NAME.get("survival_compass").get()) > 0
                || SurvivorInventory.count(player, Items.f_42522_) > 0
                || player.m_21206_().m_150930_(LDItems.ITEMS_BY_NAME.get("survival_compass").get())
                || player.m_21206_().m_150930_(Items.f_42522_);
    }

    public static void open(ServerPlayer player, ItemStack stack) {
        if (!player.m_6084_() || ZombieRole.isZombie(player) || !map(stack)) return;
        initialize(player, stack);
        survey(player, stack);
        landmarks(player, stack);
        send(player, stack, true);
    }

    private static void landmarks(ServerPlayer player, ItemStack stack) {
        MapLandmarks.update(player, stack);
    }

    /**
     * Fake players get nothing sent; real players receive the map data, the compass flag and
     * whether the client should open the screen.
     */
    static void send(ServerPlayer player, ItemStack stack, boolean open) {
        if (player instanceof FakePlayer) return;
        LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new FieldMapSnapshotPacket(data(stack).m_6426_(), hasCompass(player), open));
    }

    /**
     * The lambda stores into a one-element array because it cannot assign a local. It always
     * returns false, and the second hand is checked last, so a match found there overwrites any
     * earlier one.
     */
    public static BlockPos waypoint(ServerPlayer player) {
        BlockPos[] result = new BlockPos[1];
        Predicate<ItemStack> inspect = stack -> {
            if (!map(stack)) return false;
            CompoundTag data = data(stack);
            if (valid(data) && data.m_128471_("Waypoint") && data.m_128461_("Dimension")
                    .equals(player.m_9236_().m_46472_().m_135782_().toString())) {
                // Only X and Z are stored, so the player's own Y is used for the height.
                result[0] = new BlockPos(data.m_128451_("WaypointX"), player.m_146904_(),
                        data.m_128451_("WaypointZ"));
            }
            return false;
        };
        SurvivorInventory.mutateFirstAvailable(player, inspect);
        inspect.test(player.m_21206_());
        return result[0];
    }

    /** x == -2 selects site number z, x == -1 and z == -1 clears the mark, otherwise (x, z) is a cell. */
    public static boolean mark(ServerPlayer player, UUID id, int x, int z) {
        // Accepts only the three forms in the javadoc above; any other pair, or a player failing
        // these checks, returns false before any stack is touched.
        if (!player.m_6084_() || player.m_5833_() || ZombieRole.isZombie(player)
                || !(x == -2 && z >= 0 || x == -1 && z == -1
                || x >= 0 && z >= 0 && x < SIZE && z < SIZE)) return false;
        // The target map must be in a hand and carry the same Id as the request, so a request for
        // a rebuilt or swapped map is ignored.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (!map(stack)) continue;
            CompoundTag data = data(stack);
            if (!valid(data) || !id.equals(data.m_128342_("Id")) || !data.m_128461_("Dimension")
                    .equals(player.m_9236_().m_46472_().m_135782_().toString())) continue;
            if (x == -2) {
                ListTag sites = data.m_128437_("Sites", 10);
                // An index past the stored Sites list fails without changing anything.
                if (z >= sites.size()) return false;
                CompoundTag site = sites.m_128728_(z);
                data.m_128405_("WaypointX", site.m_128451_("X"));
                data.m_128405_("WaypointZ", site.m_128451_("Z"));
                data.m_128379_("Waypoint", true);
                // Laboratory sites also set the story target, using the published coordinates,
                // which already include publish's laboratory offset.
                if (site.m_128461_("Kind").equals("laboratory")) {
                    LaboratoryStory.selectMapTarget(player, site.m_128451_("X"), site.m_128451_("Z"));
                }
            } else {
                // For the clear case the waypoint flag goes false and the old coordinates stay but
                // are ignored.
                data.m_128379_("Waypoint", x >= 0);
                if (x >= 0) {
                    // Cell centre in blocks: with origin -416 and STEP 8, cell 64 gives -416 + 512
                    // + 4 = 100.
                    data.m_128405_("WaypointX", data.m_128451_("X") + x * step(data) + step(data) / 2);
                    data.m_128405_("WaypointZ", data.m_128451_("Z") + z * step(data) + step(data) / 2);
                }
            }
            // The raw request is stored, so -2 with a site index is kept as well, and the client
            // sees it through the send below.
            data.m_128405_("MarkX", x);
            data.m_128405_("MarkZ", z);
            player.m_150109_().m_6596_();
            send(player, stack, false);
            // Only the first matching hand is updated.
            return true;
        }
        return false;
    }
}
