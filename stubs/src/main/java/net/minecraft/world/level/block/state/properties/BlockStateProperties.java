// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.EnumSet;
import java.util.List;
import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61368_ = new BooleanProperty("north");
    public static final BooleanProperty f_61369_ = new BooleanProperty("east");
    public static final BooleanProperty f_61370_ = new BooleanProperty("south");
    public static final BooleanProperty f_61371_ = new BooleanProperty("west");
    public static final BooleanProperty f_61435_ = new BooleanProperty("hanging");
    public static final EnumProperty<Direction.Axis> f_61365_ = new EnumProperty<>("axis", Direction.Axis.class, List.of(Direction.Axis.values()));
    // The properties below back the vanilla block classes' own constants.
    public static final DirectionProperty HORIZONTAL_FACING = new DirectionProperty("facing", EnumSet.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final BooleanProperty OPEN = new BooleanProperty("open");
    public static final BooleanProperty LIT = new BooleanProperty("lit");
    public static final BooleanProperty WATERLOGGED = new BooleanProperty("waterlogged");
    public static final BooleanProperty PERSISTENT = new BooleanProperty("persistent");
    public static final BooleanProperty HAS_BOOK = new BooleanProperty("has_book");
    public static final BooleanProperty SNOWY = new BooleanProperty("snowy");
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = new EnumProperty<>("hinge", DoorHingeSide.class, List.of(DoorHingeSide.values()));
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new EnumProperty<>("half", DoubleBlockHalf.class, List.of(DoubleBlockHalf.values()));
    public static final EnumProperty<Half> HALF = new EnumProperty<>("half", Half.class, List.of(Half.values()));
    public static final EnumProperty<BedPart> BED_PART = new EnumProperty<>("part", BedPart.class, List.of(BedPart.values()));
    public static final EnumProperty<SlabType> SLAB_TYPE = new EnumProperty<>("type", SlabType.class, List.of(SlabType.values()));
    public static final EnumProperty<ChestType> CHEST_TYPE = new EnumProperty<>("type", ChestType.class, List.of(ChestType.values()));
    public static final EnumProperty<AttachFace> ATTACH_FACE = new EnumProperty<>("face", AttachFace.class, List.of(AttachFace.values()));
    public static final EnumProperty<RailShape> RAIL_SHAPE = new EnumProperty<>("shape", RailShape.class, List.of(RailShape.values()));
    public static final IntegerProperty LEVEL_CAULDRON = new IntegerProperty("level", 1, 3);
    public static final IntegerProperty ROTATION_16 = new IntegerProperty("rotation", 0, 15);
    public static final IntegerProperty AGE_7 = new IntegerProperty("age", 0, 7);
    public static final IntegerProperty MOISTURE = new IntegerProperty("moisture", 0, 7);
}
