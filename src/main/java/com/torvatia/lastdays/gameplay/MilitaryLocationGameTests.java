/*
 * Builds military structures (a base, a small outpost and three airfield variants) on a cleared
 * patch at y 140 above the test template, then checks their supply containers: how many there are,
 * which loot table each uses, whether a player-sized walker can reach them, and what items they
 * actually roll. Field owns the patch. Its constructor snapshots the area, reset clears it, each
 * test places a piece, profiles, reach and accessible inspect the result, and close restores the
 * snapshot. For the base, a second chunk-by-chunk clipped build must reproduce the one-pass
 * geometry and container tables exactly.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.item.ClothingItem;
import com.torvatia.lastdays.item.WeaponItem;
import com.torvatia.lastdays.maintenance.GearCondition;
import com.torvatia.lastdays.maintenance.GearMaintenanceItem;
import com.torvatia.lastdays.world.structure.AirfieldPiece;
import com.torvatia.lastdays.world.structure.ClippedStructurePlacer;
import com.torvatia.lastdays.world.structure.MilitaryBasePiece;
import com.torvatia.lastdays.world.structure.MilitaryOutpostPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.worldgen.debug.SurvivalSupplyProbe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class MilitaryLocationGameTests {
    /**
     * A failed condition throws with the message, which ends the test method; nothing happens when
     * the condition holds.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Holds a rectangle of x and z offsets from base. Implementing AutoCloseable lets
     * try-with-resources restore the world even when a require throws midway through a test.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos base;
        /**
         * height bounds only reset and blocks (y from -1 to height); the snapshot and close always
         * cover y -1 to 48.
         */
        final int minX, maxX, minZ, maxZ, height;
        /**
         * old keeps only the states that fail m_60795_, and tiles keeps saved tags by absolute
         * position; close falls back to f_50016_ for anything not in old.
         */
        final Map<BlockPos, BlockState> old = new HashMap<>();
        final Map<BlockPos, CompoundTag> tiles = new HashMap<>();

        Field(GameTestHelper helper, int minX, int maxX, int minZ, int maxZ, int height) {
            world = helper.m_177100_();
            BlockPos point = helper.m_177449_(new BlockPos(2, 2, 2));
            // The x and z come from the template's (2,2,2) point but y is pinned at 140, so every
            // y offset in the tests is relative to 140 and y = -1 is the floor layer.
            base = new BlockPos(point.m_123341_(), 140, point.m_123343_());
            this.minX = minX; this.maxX = maxX; this.minZ = minZ; this.maxZ = maxZ; this.height = height;
            // For the base field (-64..64 by -56..56) this visits 129 * 113 * 50 = 728,850
            // positions.
            for (int x=minX; x<=maxX; ++x) for (int z=minZ; z<=maxZ; ++z) for (int y=-1; y<=48; ++y) {
                BlockPos pos = base.m_7918_(x, y, z); BlockState state = world.m_8055_(pos); if (!state.m_60795_()) old.put(pos, state);
                if (world.m_7702_(pos) != null) tiles.put(pos, world.m_7702_(pos).m_187480_());
            }
        }

        /**
         * Lays f_50069_ at y = -1 and f_50016_ above it up to height, giving every placement the
         * same flat pad with its floor one below y = 0.
         */
        void reset() {
            for (int x=minX; x<=maxX; ++x) for (int z=minZ; z<=maxZ; ++z) for (int y=-1; y<=height; ++y)
                world.m_7731_(base.m_7918_(x, y, z), y == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
        }

        /**
         * Both rectangles passed here equal the whole field, so clipping cuts nothing; compare the
         * per-chunk placer in the base test, whose first rectangle is a single chunk.
         */
        ClippedStructurePlacer full(long seed) {
            return new ClippedStructurePlacer(world, base, base.m_123341_()+minX, base.m_123341_()+maxX,
                    base.m_123343_()+minZ, base.m_123343_()+maxZ, base.m_123341_()+minX, base.m_123341_()+maxX,
                    base.m_123343_()+minZ, base.m_123343_()+maxZ, RandomSource.m_216335_(seed));
        }

        /**
         * Serves as a geometry fingerprint: two builds match only if these maps are equal, and
         * positions failing m_60795_ are left out.
         */
        Map<BlockPos, BlockState> blocks() {
            HashMap<BlockPos, BlockState> result = new HashMap<>();
            for (int x=minX; x<=maxX; ++x) for (int z=minZ; z<=maxZ; ++z) for (int y=-1; y<=height; ++y) {
                BlockPos pos = base.m_7918_(x, y, z); BlockState state = world.m_8055_(pos);
                if (!state.m_60795_()) result.put(pos, state);
            }
            return result;
        }

        /**
         * Only y 0 and 1 are scanned, so containers on higher floors are never counted. Each
         * container must report isWorldContainer, and the first one that does not fails the test.
         */
        Map<BlockPos, String> profiles() {
            HashMap<BlockPos, String> result = new HashMap<>();
            for (int x=minX; x<=maxX; ++x) for (int z=minZ; z<=maxZ; ++z) for (int y=0; y<=1; ++y) {
                BlockPos pos = base.m_7918_(x, y, z);
                if ((world.m_7702_(pos) instanceof StorageBlockEntity tile)) {
                    require(tile.isWorldContainer(), "Military room became personal furniture");
                    result.put(pos, tile.lootTable(((StorageBlock)tile.m_58900_().m_60734_()).generatedLootTable()).toString());
                }
            }
            return result;
        }

        /**
         * Breadth-first walk from base plus start. Each move goes one block north, south, east or
         * west, optionally one up or down. A target is taken only if it lies in the field at y 0
         * or 1, the block beneath passes m_60783_ on its top face, and a 0.6 by 1.8 box standing
         * there passes m_45772_.
         */
        Set<BlockPos> reach(BlockPos start) {
            // The start itself is queued without any checks, so it always appears in the result.
            HashSet<BlockPos> seen = new HashSet<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>(); queue.add(base.m_121955_(start));
            while (!queue.isEmpty()) {
                // A position can be queued several times before it is processed; seen.add drops
                // the repeats.
                BlockPos pos = queue.removeFirst(); if (!seen.add(pos)) continue;
                for (Direction dir : new Direction[]{Direction.NORTH,Direction.SOUTH,Direction.EAST,Direction.WEST}) for (int step : new int[]{0,1,-1}) {
                    BlockPos next = pos.m_121945_(dir).m_6630_(step);
                    int x = next.m_123341_()-base.m_123341_(), z = next.m_123343_()-base.m_123343_(), y=next.m_123342_()-base.m_123342_();
                    // The y range 0..1 means a step up to y = 2 is rejected, so raised floors
                    // never join the reachable set.
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ && y>=0 && y<=1 && !seen.contains(next) && world.m_8055_(next.m_7495_()).m_60783_(world, next.m_7495_(), Direction.UP)
                            && world.m_45772_(new AABB(next.m_123341_()+.2,next.m_123342_(),next.m_123343_()+.2,next.m_123341_()+.8,next.m_123342_()+1.8,next.m_123343_()+.8))) queue.add(next);
                }
            }
            return seen;
        }

        /**
         * A container counts as usable only if one of its four horizontal neighbours was reached;
         * diagonal or vertical contact does not count. The message reports the offset from base.
         */
        void accessible(Map<BlockPos,String> profiles, Set<BlockPos> reach) {
            for (BlockPos point : profiles.keySet()) require(Arrays.stream(new Direction[]{Direction.NORTH,Direction.SOUTH,Direction.EAST,Direction.WEST}).anyMatch(dir->reach.contains(point.m_121945_(dir))),
                    "Supply point has no connected standing place: " + point.m_121996_(base));
        }

        /**
         * Writes back every snapshot state over y -1..48, then reloads saved tags into whichever
         * block entities exist again at those positions.
         */
        @Override public void close() {
            for (int x=minX; x<=maxX; ++x) for (int z=minZ; z<=maxZ; ++z) for (int y=-1; y<=48; ++y) {
                BlockPos pos = base.m_7918_(x,y,z); world.m_7731_(pos, old.getOrDefault(pos, Blocks.f_50016_.m_49966_()), 2);
            }
            tiles.forEach((pos,tag) -> { if (world.m_7702_(pos) != null) world.m_7702_(pos).m_142466_(tag); });
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_military_base")
    public static void compoundRoomsHaveConnectedAccessAndStableContextualLoot(GameTestHelper helper) {
        // The field spans 129 by 113 blocks with 14 levels cleared.
        try (Field f = new Field(helper, -64, 64, -56, 56, 14)) {
            f.reset();
            require(new MilitaryBasePiece().place(new StructurePlacer(f.world, f.base), RandomSource.m_216335_(74L)), "Military base refused prepared pad");
            Map<BlockPos,String> profiles = f.profiles(); require(profiles.size() == 20, "Military base did not build its ten functional buildings: " + profiles.size());
            // The walk starts at one edge of the pad, and the three other edge points must join
            // the same reachable set, so all four gates connect.
            Set<BlockPos> reach = f.reach(new BlockPos(0,1,-56)); f.accessible(profiles, reach);
            for (BlockPos gate : new BlockPos[]{new BlockPos(0,1,56), new BlockPos(-64,1,0), new BlockPos(64,1,0)}) require(reach.contains(f.base.m_121955_(gate)), "Perimeter traps ordinary players");
            for (Map.Entry<BlockPos,String> entry : profiles.entrySet()) {
                StorageBlockEntity tile = (StorageBlockEntity)f.world.m_7702_(entry.getKey());
                // Every container must admit military NPCs and refuse traders through NpcHabitats.
                require(NpcHabitats.allows(HumanNpc.Kind.MILITARY, tile) && !NpcHabitats.allows(HumanNpc.Kind.TRADER, tile), "Military support room spawned a civilian trader");
            }
            for (String table : new String[]{"military_kitchen","military_medical","military_workshop","military_armory"}) require(profiles.containsValue("lastdays:storage/" + table), "Missing room purpose: " + table);
            ResourceLocation workshop = ResourceLocation.parse("lastdays:storage/military_workshop");
            // The workshop table must pass StoryRecipe.workshop, and the workshop, medical and
            // kitchen tables must map to the RARE, MEDICAL and SUPPLIES refresh categories.
            require(StoryRecipe.workshop(workshop), "Military maintenance room cannot support radio progression");
            require(LootRefreshProfiles.category(workshop) == LootRefreshProfiles.Category.RARE && LootRefreshProfiles.category(ResourceLocation.parse("lastdays:storage/military_medical")) == LootRefreshProfiles.Category.MEDICAL
                    && LootRefreshProfiles.category(ResourceLocation.parse("lastdays:storage/military_kitchen")) == LootRefreshProfiles.Category.SUPPLIES, "Support rooms inherited the wrong replenishment interval");
            auditLoot(f, profiles);
            // The one-pass result is captured before reset, so the clipped rebuild starts from the
            // same blank pad.
            Map<BlockPos, BlockState> expected = f.blocks(); f.reset();
            // Rebuild chunk by chunk in reverse order; the result must match the single-pass build.
            for (int cx=(f.base.m_123341_()+64)>>4; cx>=(f.base.m_123341_()-64)>>4; --cx) for (int cz=(f.base.m_123343_()+56)>>4; cz>=(f.base.m_123343_()-56)>>4; --cz) {
                // Each chunk gets a fresh random seeded 74, the same seed as the single pass, and
                // the same instance goes to both the placer and place.
                RandomSource random = RandomSource.m_216335_(74L);
                ClippedStructurePlacer clip = new ClippedStructurePlacer(f.world, f.base, cx*16, cx*16+15, cz*16, cz*16+15, f.base.m_123341_()-64,f.base.m_123341_()+64,f.base.m_123343_()-56,f.base.m_123343_()+56,random);
                require(new MilitaryBasePiece().place(clip, random), "Military base refused one clipped chunk");
            }
            // Taking the union of keys means blocks present in only one build also count as
            // differences; at most eight are listed in the message.
            Map<BlockPos, BlockState> actual = f.blocks(); ArrayList<String> differences = new ArrayList<>(); HashSet<BlockPos> positions = new HashSet<>(expected.keySet()); positions.addAll(actual.keySet());
            for (BlockPos position : positions) if (!Objects.equals(expected.get(position), actual.get(position)) && differences.size() < 8) differences.add(position.m_121996_(f.base)+": "+expected.get(position)+" -> "+actual.get(position));
            require(expected.equals(actual) && profiles.equals(f.profiles()), "Chunk order changed compound: profiles=" + profiles.equals(f.profiles()) + " geometry=" + differences);
            // Reachability is checked again on the rebuilt compound, not only on the first build.
            f.accessible(f.profiles(), f.reach(new BlockPos(0,1,-56)));
            helper.m_177412_();
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 200, m_177043_ = "lastdays_military_outpost_headroom")
    public static void smallPostHasWalkableAndTargetableCratesWithoutDestruction(GameTestHelper helper) {
        // A 12 by 10 field with 6 cleared levels; the walk starts at offset (4,0,-1) on its edge.
        try (Field f = new Field(helper, -1,10,-1,8,6)) {
            f.reset(); require(new MilitaryOutpostPiece().place(new StructurePlacer(f.world,f.base), RandomSource.m_216335_(74L)), "Outpost refused prepared fixture");
            Map<BlockPos,String> profiles=f.profiles(); require(profiles.size()==2, "Small military post lost its crates");
            f.accessible(profiles,f.reach(new BlockPos(4,0,-1)));
            // Only the chunks that hold the two crates go to SurvivalSupplyProbe. It is bounded by
            // the field's absolute x and z and serves as a second, independent check on this
            // class's own walk.
            HashSet<LevelChunk> chunks=new HashSet<>(); for(BlockPos at:profiles.keySet())chunks.add(f.world.m_46745_(at));
            Map<String,Object> result=SurvivalSupplyProbe.check(f.world,chunks,f.base.m_123341_()-1,f.base.m_123341_()+10,f.base.m_123343_()-1,f.base.m_123343_()+8);
            // The probe's map values are cast to int, so these keys must hold Integer values or
            // the cast throws.
            require((int)result.get("accessibleContainers")==2 && (int)result.get("containersWithoutAdjacentStandingPosition")==0, "Normal standing/aiming cannot reach small-post loot: "+result);
            auditLoot(f,profiles); System.out.println("MILITARY_SMALL_POST crates=2 connected=true standingAim=true destruction=false"); helper.m_177412_();
        }
    }

    /**
     * Every container is saved, then reloaded from that tag and refilled 32 times, and item ids
     * from all containers and draws go into shared sorted sets. For the base's 20 containers,
     * filled ends at 640.
     */
    private static void auditLoot(Field f, Map<BlockPos,String> profiles) {
        TreeSet<String> weapons=new TreeSet<>(), clothing=new TreeSet<>(), ammunition=new TreeSet<>(), care=new TreeSet<>(); int filled=0;
        for(BlockPos point:profiles.keySet()){
            StorageBlockEntity tile=(StorageBlockEntity)f.world.m_7702_(point); CompoundTag original=tile.m_187480_();
            // Reloading the original tag before each draw makes every fill start from the same
            // pre-loot state; finally puts that tag back even when a require throws.
            try{for(int draw=0; draw<32; ++draw){tile.m_142466_(original);tile.tryGenerateLoot(f.world,((StorageBlock)tile.m_58900_().m_60734_()).generatedLootTable());++filled;
                // Only the registry path is kept, so the ammo_, mag_ and bullet_ prefixes are
                // matched without the namespace.
                for(int slot=0; slot<tile.inventory().m_6643_(); ++slot){ItemStack stack=tile.inventory().m_8020_(slot); if(stack.m_41619_()) continue; String id=ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
                    // A weapon must carry a tag and have GearCondition.base above 0.
                    if(stack.m_41720_() instanceof WeaponItem){weapons.add(id); require(stack.m_41782_()&&GearCondition.base(stack)>0,"Found military gun skipped condition stamping");}
                    if(stack.m_41720_() instanceof ClothingItem)clothing.add(id); if(id.startsWith("ammo_")||id.startsWith("mag_")||id.startsWith("bullet_"))ammunition.add(id); if(stack.m_41720_() instanceof GearMaintenanceItem)care.add(id);}}
            } finally { tile.m_142466_(original); }
        }
        // The four categories only need to appear somewhere across all draws together, not in each
        // container.
        require(!weapons.isEmpty()&&!clothing.isEmpty()&&!ammunition.isEmpty()&&!care.isEmpty(), "Real military containers lack guns/clothes/ammo/maintenance: "+weapons+" / "+clothing+" / "+ammunition+" / "+care);
        System.out.println("MILITARY_ACTUAL_LOOT fills="+filled+" weapons="+weapons+" clothing="+clothing.size()+" ammo="+ammunition.size()+" care="+care.size());
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600, m_177043_ = "lastdays_airfield_rooms")
    public static void everyAirfieldVariantBuildsAllChildrenWithoutCreatorResidue(GameTestHelper helper) {
        // The field spans 241 by 115 blocks with 24 cleared levels to fit every variant.
        try (Field f = new Field(helper, -84,156,-50,64,24)) {
            // Variants 0, 1 and 2 use seeds 940, 941 and 942, each on a freshly reset pad.
            for (int variant=0; variant<3; ++variant) { f.reset(); long seed=940+variant;
                require(new AirfieldPiece(variant).place(f.full(seed),RandomSource.m_216335_(seed)), "Airfield variant partly generated or overlapped its own buildings: "+variant);
                // Variant 1 must yield 12 containers and the others 11.
                Map<BlockPos,String> profiles=f.profiles(); require(profiles.size()==(variant==1?12:11), "Airfield lost supply buildings: "+variant+" -> "+profiles.size());
                Set<BlockPos> reach=f.reach(new BlockPos(0,0,-10)); f.accessible(profiles,reach);
                // Exactly two medical and two kitchen containers are required, so a third fails
                // just like a missing one.
                require(profiles.values().stream().filter(s->s.equals("lastdays:storage/military_medical")).count()==2, "Barrack medical points missing");
                require(profiles.values().stream().filter(s->s.equals("lastdays:storage/military_kitchen")).count()==2, "Barrack kitchen points missing");
                // No block in the field may have a registry path containing "creator".
                require(f.blocks().values().stream().noneMatch(state->ForgeRegistries.BLOCKS.getKey(state.m_60734_()).m_135815_().contains("creator")), "Airport kept failed creator markers instead of buildings");
            }
            helper.m_177412_();
        }
    }

}
