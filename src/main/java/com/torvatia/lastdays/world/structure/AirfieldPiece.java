/*
 * Builds an airfield on the given placer: it checks the launch site and a clear volume, lays two
 * 160-block ground strips with random foundation blocks, then places barracks, a fire station and
 * hangars through TriggeredLayout, and finishes with a vehicle bay and loot chest. The variant
 * picks one extra building. Every piece goes through the same placer, so all coordinates are
 * relative to one shared origin. A false result means a check or a sub-piece failed.
 */
package com.torvatia.lastdays.world.structure;

import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// Airfield with barracks, a fire station and three hangars. Variant 1 adds a fourth hangar,
/// variant 2 a second fire station.
public final class AirfieldPiece implements StructurePiece {
    public static final int VARIANTS = 3;
    /**
     * Variant 1 puts its extra hangar here, 36 past the third hangar at 84, which keeps the 12,
     * 48, 84 spacing.
     */
    private static final int VARIANT_HANGAR_X = 120;
    private static final int SHIFT_X = 0;
    private static final int SHIFT_Z = 0;

    private final int variant;

    public AirfieldPiece() {
        this(0);
    }

    public AirfieldPiece(int variant) {
        // Any int is accepted because normalizeVariant folds it into 0..VARIANTS-1 before it is
        // stored.
        this.variant = normalizeVariant(variant);
    }

    @Override
    public Map<String, String> generationParameters() {
        // The variant goes in as a decimal string next to a fixed layout version, in an immutable
        // map.
        return Map.of("layoutVersion", "4", "variant", Integer.toString(variant));
    }

    @Override
    public boolean place(StructurePlacer placer, RandomSource random) {
        StructurePlacer field = placer.offset(SHIFT_X, 0, SHIFT_Z);
        // Both checks run before any block is written. The volume starts at (-84, 0, -50) and
        // spans 241 x 24 x 115, so it covers x -84..156 and z -50..64.
        if (!StructureLaunchConditions.hasValidAirfieldLaunchSite(field)
                || !field.offset(-84, 0, -50).hasClearVolume(241, 24, 115)) return false;
        BlockState wood = StructureBlocks.modBlock("block_wood");

        // absoluteX runs from -80 to 79. Each column fills one cell in the strip at z 0..19 and
        // one in the strip at z -50..-31. Where y=1 holds the wood block, the cell below it at y=0
        // is overwritten.
        for (int x = 0; x < 160; ++x) {
            int absoluteX = x - 80;
            for (int z = 0; z < 20; ++z) {
                if (field.get(absoluteX, 1, z).m_60713_(wood.m_60734_())) field.set(absoluteX, 0, z, Blocks.f_50016_.m_49966_());
                if (field.get(absoluteX, 1, z - 50).m_60713_(wood.m_60734_())) field.set(absoluteX, 0, z - 50, Blocks.f_50016_.m_49966_());

                // There is one draw per (x, z), used for both strips, so the two strips match cell
                // for cell.
                BlockState foundation = randomFieldBlock(random);
                field.set(absoluteX, -1, z, foundation);
                field.set(absoluteX, -1, z - 50, foundation);
            }
        }

        // The && chain short-circuits: after the first piece that fails, the later ones are not
        // tried and the method returns false.
        boolean placed = place(field, new AirfieldBarrackPiece(), -68, 28, random)
                && place(field, new AirfieldBarrackPiece(), -68, 42, random)
                && place(field, new AirfieldFireStationPiece(), -44, 28, random)
                && place(field, new AirfieldHangarPiece(), 12, 28, random)
                && place(field, new AirfieldHangarPiece(), 48, 28, random)
                && place(field, new AirfieldHangarPiece(), 84, 28, random);
        if (!placed) return false;

        // Variant 0 adds nothing. Only one of these two lines can act, because the normalized
        // variant is a single value.
        if (variant == 1 && !place(field, new AirfieldHangarPiece(), VARIANT_HANGAR_X, 28, random)) return false;
        if (variant == 2 && !place(field, new AirfieldFireStationPiece(), -80, -24, random)) return false;

        // In the vehicle bay, a floor at y=-1 spans x -34..-26 and z 20..26, and four layers above
        // it are cleared. Then the chest and the bay marker are set at 180 degrees.
        field.box(-34, -1, 20, -26, -1, 26, Blocks.f_50222_.m_49966_());
        field.clear(-34, 0, 20, -26, 3, 26);
        field.setLoot(-34, 0, 24, StructureBlocks.modBlock("block_wooden_chest"), "lastdays:storage/vehicle_parts");
        field.markVehicleBay(-34, 0, 24, -30, 0, 23, 180.0F);
        return true;
    }

    private static int normalizeVariant(int variant) {
        // Java's % keeps the sign of the left operand, so -1 % 3 is -1 and becomes 2, while 4
        // becomes 1.
        int normalized = variant % VARIANTS;
        return normalized < 0 ? normalized + VARIANTS : normalized;
    }

    private static boolean place(StructurePlacer field, StructurePiece piece, int x, int z, RandomSource random) {
        // Every sub-piece is routed through TriggeredLayout along with the marker id that fits its
        // type.
        return TriggeredLayout.place(field, piece, x, z, random, markerIdFor(piece));
    }

    private static BlockState randomFieldBlock(RandomSource random) {
        // The block depends on three bounded draws. For example, category 1 with woodBias 1
        // matches no branch and falls through to the last return. Category 0 always does.
        int category = random.m_188503_(5);
        int woodBias = random.m_188503_(2);
        int gravelBias = random.m_188503_(1);

        if (category == 1 && woodBias == 0) return Blocks.f_50079_.m_49966_();
        if (category == 2 && woodBias == 0) return Blocks.f_50652_.m_49966_();
        if (category == 3) return StructureBlocks.modBlock("block_dirt");
        if (category == 4 && gravelBias == 0) return Blocks.f_49994_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    private static String markerIdFor(StructurePiece piece) {
        // The type checks run in this order. Any piece type not listed gets the general airfield
        // id.
        if (piece instanceof AirfieldBarrackPiece) return "block_house_creator_barrack";
        if (piece instanceof AirfieldFireStationPiece) return "block_house_creator_fire_station";
        if (piece instanceof AirfieldHangarPiece) return "block_house_creator_hangar";
        if (piece instanceof BankPiece) return "block_house_creator_bank";
        if (piece instanceof HangarBuildingPiece) return "block_house_creator_hangar_building";
        return "block_airfield_creator";
    }
}
