/*
 * Checks the structure placers that build the mod's pieces block by block. StructurePlacer writes
 * relative to an origin. ClippedStructurePlacer adds bounds and expands a marker block into a
 * whole piece. HalfTurnStructurePlacer wraps another placer and turns its coordinates and facings.
 * StructurePalette hands out named blocks. Each test pads its own site, builds or tries to build,
 * then reads blocks and block entities back through id and worldContainer. A refused site is made
 * by putting one block inside a piece's footprint, and the tests check that the block is still
 * there afterwards.
 */
package com.torvatia.lastdays.world.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import example.HostStart;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class StructurePlacementTest {
    private static ServerLevel level() throws Exception { return HostStart.boot().server().m_129783_(); }

    /** Stone at y-1 and air from y to y+9 over [x1..x2] x [z1..z2] around the origin. */
    private static void pad(ServerLevel level, BlockPos origin, int x1, int z1, int x2, int z2) {
        // The box runs from (x1,-1,z1) to (x2,9,z2) relative to origin. The layer below the
        // origin's y gets one state and the ten layers from y up another, and each test picks
        // bounds that cover its piece plus a margin.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(x1, -1, z1), origin.m_7918_(x2, 9, z2)))
            level.m_7731_(p, p.m_123342_() < origin.m_123342_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
    }

    /**
     * Gives the registry id of the block at pos, such as lastdays:block_planks, so assertions
     * compare plain strings.
     */
    private static String id(ServerLevel level, BlockPos pos) { return ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()).toString(); }

    private static void worldContainer(ServerLevel level, BlockPos pos, String table) {
        // Fails with the position as the message when pos holds no StorageBlockEntity.
        StorageBlockEntity storage = assertInstanceOf(StorageBlockEntity.class, level.m_7702_(pos), pos::toString);
        assertTrue(storage.isWorldContainer(), pos::toString);
        // The table comes from lootTable, which is given the block's generatedLootTable, and the
        // resulting id must equal table, e.g. lastdays:storage/fridge.
        assertEquals(table, storage.lootTable(((StorageBlock) level.m_8055_(pos).m_60734_()).generatedLootTable()).toString());
    }

    @Test
    void placedHouseLaysItsBlocksAndWorldLootAndAMarkerBuildsItsPiece() throws Exception {
        ServerLevel level = level();
        BlockPos house = new BlockPos(4000, 100, 4000), shop = new BlockPos(4040, 100, 4000);
        pad(level, house, -1, -2, 16, 10);
        assertTrue(new StructurePlacer(level, house).placePiece(new AbandonedHousePiece(), RandomSource.m_216335_(3)));
        assertEquals("lastdays:block_tile_0", id(level, house.m_7918_(0, -1, 0)));
        assertEquals("lastdays:block_planks", id(level, house.m_7918_(2, 0, 2)));
        // The wall at (0,1,1) may be either wood or planks, so the check does not depend on which
        // one the roll picks.
        assertTrue(Set.of("lastdays:block_wood", "lastdays:block_planks").contains(id(level, house.m_7918_(0, 1, 1))));
        assertInstanceOf(DoorBlock.class, level.m_8055_(house.m_7918_(3, 1, 0)).m_60734_());
        // The fridge at (1,1,1) is the same spot WorldgenFeaturesTest checks from the chunk
        // centre.
        worldContainer(level, house.m_7918_(1, 1, 1), "lastdays:storage/fridge");
        worldContainer(level, house.m_7918_(5, 1, 2), "lastdays:storage/residential_clothing");
        worldContainer(level, house.m_7918_(1, 1, 4), "lastdays:storage/house");

        pad(level, shop, -1, -2, 23, 13);
        BlockState marker = StructureBlocks.modBlock("block_house_creator_shop");
        // The clipped placer is bounded to x -8..30 and z -8..20 around the shop and has its own
        // random. Setting one marker block at the origin builds the whole shop instead of leaving
        // the marker there.
        new ClippedStructurePlacer(level, shop, shop.m_123341_() - 8, shop.m_123341_() + 30, shop.m_123343_() - 8, shop.m_123343_() + 20, RandomSource.m_216335_(5))
                .set(0, 0, 0, marker);
        assertFalse(level.m_8055_(shop).m_60713_(marker.m_60734_()), "the marker stayed");
        // The expanded shop's fridge at (10,1,9) must be a world container, like the house's.
        assertEquals("lastdays:block_fridge", id(level, shop.m_7918_(10, 1, 9)));
        assertTrue(((StorageBlockEntity) level.m_7702_(shop.m_7918_(10, 1, 9))).isWorldContainer());
    }

    @Test
    void turnsPalettesAndRefusedSites() throws Exception {
        ServerLevel level = level();
        BlockPos origin = new BlockPos(4100, 100, 4000);
        pad(level, origin, -1, -1, 20, 20);
        StructurePlacer plain = new StructurePlacer(level, origin);
        // Palettes are looked up by name with their own random. A missing entry or a missing
        // palette throws IllegalStateException whose message names it.
        StructurePalette outpost = StructurePalette.named("military_outpost", RandomSource.m_216335_(1));
        assertEquals("lastdays:block_tile_6", ForgeRegistries.BLOCKS.getKey(outpost.block("sandbag").m_60734_()).toString());
        assertEquals("Missing structure palette block: wall", assertThrows(IllegalStateException.class, () -> outpost.wall()).getMessage());
        assertEquals("Missing structure palette: nowhere", assertThrows(IllegalStateException.class, () -> StructurePalette.named("nowhere", RandomSource.m_216335_(1))).getMessage());

        // This site at y 200 is never padded. The outpost must refuse it and must not write the
        // block under the origin.
        BlockPos air = new BlockPos(4100, 200, 4100);
        assertFalse(new MilitaryOutpostPiece().place(new StructurePlacer(level, air), RandomSource.m_216335_(1)), "built over air");
        assertTrue(level.m_8055_(air.m_7918_(0, -1, 0)).m_60795_());
        // One block at (10,3,10) lies inside the outpost when it is built from (1,0,1). The
        // refusal must leave (2,0,2) unwritten.
        level.m_7731_(origin.m_7918_(10, 3, 10), Blocks.f_50069_.m_49966_(), 2);
        assertFalse(new MilitaryOutpostPiece().place(plain.offset(1, 0, 1), RandomSource.m_216335_(1)), "built through a block");
        assertTrue(level.m_8055_(origin.m_7918_(2, 0, 2)).m_60795_());
        // Two boxes are given: the first is x 0..20, z 0..20 from origin, and the second narrows x
        // to 0..10. Built from (1,0,1), the outpost's volume does not fit the narrower box, so
        // hasClearVolume fails even though the site is padded.
        StructurePlacer reserved = new ClippedStructurePlacer(level, origin.m_7918_(1, 0, 1), origin.m_123341_(), origin.m_123341_() + 20, origin.m_123343_(), origin.m_123343_() + 20,
                origin.m_123341_(), origin.m_123341_() + 10, origin.m_123343_(), origin.m_123343_() + 20, RandomSource.m_216335_(1));
        assertFalse(reserved.hasClearVolume(MilitaryOutpostPiece.WIDTH, 8, MilitaryOutpostPiece.DEPTH), "the piece left its reserved bounds");
        // placeRetail throws when its site is refused; it does not return false.
        assertThrows(IllegalStateException.class, () -> new StructurePlacer(level, air).placeRetail(0, 0, 0, RetailBuildingPiece.Kind.values()[0], RandomSource.m_216335_(1)));
        // setLoot rejects a table name that is not a valid id with a RuntimeException.
        assertThrows(RuntimeException.class, () -> plain.setLoot(2, 0, 2, StructureBlocks.modBlock("block_fridge"), "Not A Table"));

        BlockPos turnAt = origin.m_7918_(0, 0, 40);
        // The 5 by 4 pad matches the half-turn placer's width of 5 and depth of 4.
        pad(level, turnAt, 0, 0, 4, 3);
        StructurePlacer straight = new StructurePlacer(level, turnAt);
        // Local x maps to 5-1-x and local z to 4-1-z, so (0,0,0) lands at (4,0,3), and the stair's
        // north facing turns to south.
        StructurePlacer turned = new HalfTurnStructurePlacer(straight, 5, 4);
        BlockState stairs = Blocks.f_50157_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH);
        turned.set(0, 0, 0, stairs);
        assertEquals(Direction.SOUTH, level.m_8055_(turnAt.m_7918_(4, 0, 3)).m_61143_(StairBlock.f_56841_));
        // get reads through the same mapping and gives the state back in the caller's frame, still
        // facing north.
        assertEquals(stairs, turned.get(0, 0, 0));
        // Offsets turn too: (1,1,1) becomes (3,1,2) from the straight origin, since 5-1-1 is 3 and
        // 4-1-1 is 2.
        assertEquals(turnAt.m_7918_(3, 1, 2), turned.offset(1, 1, 1).at(0, 0, 0));
        // Written through the plain placer, the marker stays a single block; only the clipped
        // placer expanded one above.
        straight.set(0, 0, 0, StructureBlocks.modBlock("block_house_creator_shop"));
        assertEquals("lastdays:block_house_creator_shop", id(level, turnAt), "a plain placer expanded a marker");
    }

    @Test
    void retailChecksItsBackWallRowButNotTheStreetInFront() throws Exception {
        ServerLevel level = level();
        BlockPos back = new BlockPos(4200, 100, 4000), front = new BlockPos(4240, 100, 4000);
        for (BlockPos origin : new BlockPos[] {back, front}) pad(level, origin, -1, -2, 23, 15);
        // The footprint is x 0..21, z -1..13: a block in row z -1 refuses the site, one at z 14 (the street) does not.
        level.m_7731_(back.m_7918_(5, 1, -1), Blocks.f_50075_.m_49966_(), 2);
        level.m_7731_(front.m_7918_(5, 1, 14), Blocks.f_50075_.m_49966_(), 2);
        // The refused GROCERY build throws, and the iron block in row z -1 is still there
        // afterwards.
        assertThrows(IllegalStateException.class, () -> new StructurePlacer(level, back).placeRetail(0, 0, 0, RetailBuildingPiece.Kind.GROCERY, RandomSource.m_216335_(1)));
        assertEquals("minecraft:iron_block", id(level, back.m_7918_(5, 1, -1)));
        // Here the iron block stands in the street, so the build completes and its door stands at
        // (10,1,13), the footprint's last row.
        new StructurePlacer(level, front).placeRetail(0, 0, 0, RetailBuildingPiece.Kind.GROCERY, RandomSource.m_216335_(1));
        assertInstanceOf(DoorBlock.class, level.m_8055_(front.m_7918_(10, 1, 13)).m_60734_());
    }

    @Test
    void supermarketHallAndStoreroomCanBeWalkedInto() throws Exception {
        ServerLevel level = level();
        BlockPos market = new BlockPos(4300, 100, 4000);
        // The pad spans x -1..38 and z -8..26. The two air checks show that the storeroom doorway
        // and the hall behind the entrance were left open.
        pad(level, market, -1, -8, 38, 26);
        assertTrue(new StructurePlacer(level, market).placePiece(new SupermarketPiece(), RandomSource.m_216335_(1)));
        assertTrue(level.m_8055_(market.m_7918_(28, 1, 22)).m_60795_(), "storeroom behind its doorway");
        assertTrue(level.m_8055_(market.m_7918_(18, 1, 1)).m_60795_(), "hall floor behind the entrance");
    }

    @Test
    void hangarBuildingChecksTheSideItIsBuiltOn() throws Exception {
        ServerLevel level = level();
        BlockPos west = new BlockPos(4400, 100, 4000), east = new BlockPos(4480, 100, 4000);
        for (BlockPos origin : new BlockPos[] {west, east}) pad(level, origin, -33, -1, 34, 35);
        // The hangar stands on x -32..1: a block in its west wall refuses the site, one at x 10 does not.
        level.m_7731_(west.m_7918_(-31, 1, 5), Blocks.f_50075_.m_49966_(), 2);
        level.m_7731_(east.m_7918_(10, 1, 5), Blocks.f_50075_.m_49966_(), 2);
        // Both sites get the same pad over x -33..34 and z -1..35, so only the iron block's
        // position decides whether the hangar builds.
        assertFalse(new StructurePlacer(level, west).placePiece(new HangarBuildingPiece(), RandomSource.m_216335_(1)));
        assertEquals("minecraft:iron_block", id(level, west.m_7918_(-31, 1, 5)));
        assertTrue(new StructurePlacer(level, east).placePiece(new HangarBuildingPiece(), RandomSource.m_216335_(1)));
    }
}
