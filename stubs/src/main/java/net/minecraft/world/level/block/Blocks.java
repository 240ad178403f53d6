// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// The vanilla blocks this mod names, registered under minecraft:<name>.
public class Blocks {
    public static final Block f_50016_ = reg("air", new Block(p().air()));
    public static final Block f_50069_ = reg("stone", new Block(p()));
    public static final Block f_50122_ = reg("granite", new Block(p()));
    public static final Block f_50175_ = reg("polished_granite", new Block(p()));
    public static final Block f_50281_ = reg("polished_diorite", new Block(p()));
    public static final Block f_50334_ = reg("andesite", new Block(p()));
    public static final Block f_50387_ = reg("polished_andesite", new Block(p()));
    public static final Block f_50440_ = reg("grass_block", new SnowyDirtBlock(p()));
    public static final Block f_50493_ = reg("dirt", new Block(p()));
    public static final Block f_50546_ = reg("coarse_dirt", new Block(p()));
    public static final Block f_50599_ = reg("podzol", new SnowyDirtBlock(p()));
    public static final Block f_50652_ = reg("cobblestone", new Block(p()));
    public static final Block f_50705_ = reg("oak_planks", new Block(p()));
    public static final Block f_50741_ = reg("spruce_planks", new Block(p()));
    public static final Block f_50742_ = reg("birch_planks", new Block(p()));
    public static final Block f_50745_ = reg("dark_oak_planks", new Block(p()));
    public static final Block f_50752_ = reg("bedrock", new Block(p()));
    /**
     * Water is a plain block carrying a water fluid state here, where vanilla uses a LiquidBlock.
     */
    public static final Block f_49990_ = reg("water", new Block(p().liquid(FluidState.WATER)));
    /**
     * Sand and gravel do not fall here; vanilla makes them falling blocks.
     */
    public static final Block f_49992_ = reg("sand", new Block(p()));
    public static final Block f_49994_ = reg("gravel", new Block(p()));
    public static final Block f_49999_ = reg("oak_log", new RotatedPillarBlock(p()));
    public static final Block f_50000_ = reg("spruce_log", new RotatedPillarBlock(p()));
    public static final Block f_50001_ = reg("birch_log", new RotatedPillarBlock(p()));
    public static final Block f_50005_ = reg("stripped_spruce_log", new RotatedPillarBlock(p()));
    public static final Block f_50050_ = reg("oak_leaves", new LeavesBlock(p()));
    public static final Block f_50051_ = reg("spruce_leaves", new LeavesBlock(p()));
    public static final Block f_50052_ = reg("birch_leaves", new LeavesBlock(p()));
    public static final Block f_50058_ = reg("glass", new AbstractGlassBlock(p()) {});
    public static final Block f_50061_ = reg("dispenser", new DispenserBlock(p()));
    public static final Block f_50062_ = reg("sandstone", new Block(p()));
    public static final Block f_50066_ = reg("white_bed", new BedBlock(p()));
    public static final Block f_50017_ = reg("light_blue_bed", new BedBlock(p()));
    public static final Block f_50018_ = reg("yellow_bed", new BedBlock(p()));
    public static final Block f_50021_ = reg("gray_bed", new BedBlock(p()));
    public static final Block f_50025_ = reg("blue_bed", new BedBlock(p()));
    public static final Block f_50027_ = reg("green_bed", new BedBlock(p()));
    public static final Block f_50028_ = reg("red_bed", new BedBlock(p()));
    public static final Block f_50034_ = reg("grass", shaped(p().noCollission().m_280170_(), 2, 0, 2, 14, 13, 14));
    public static final Block f_50035_ = reg("fern", shaped(p().noCollission().m_280170_(), 2, 0, 2, 14, 13, 14));
    public static final Block f_50041_ = reg("white_wool", new Block(p()));
    public static final Block f_50098_ = reg("yellow_wool", new Block(p()));
    public static final Block f_50105_ = reg("blue_wool", new Block(p()));
    public static final Block f_50107_ = reg("green_wool", new Block(p()));
    public static final Block f_50108_ = reg("red_wool", new Block(p()));
    public static final Block f_50111_ = reg("dandelion", shaped(p().noCollission(), 5, 0, 5, 11, 10, 11));
    public static final Block f_50112_ = reg("poppy", shaped(p().noCollission(), 5, 0, 5, 11, 10, 11));
    public static final Block f_50070_ = reg("wither_rose", shaped(p().noCollission(), 5, 0, 5, 11, 10, 11));
    public static final Block f_50075_ = reg("iron_block", new Block(p()));
    public static final Block f_50076_ = reg("bricks", new Block(p()));
    public static final Block f_50078_ = reg("bookshelf", new Block(p()));
    public static final Block f_50079_ = reg("mossy_cobblestone", new Block(p()));
    public static final Block f_50080_ = reg("obsidian", new Block(p()));
    public static final Block f_50083_ = reg("fire", shaped(p().noCollission().m_280170_().m_60953_(s -> 15), 0, 0, 0, 16, 1, 16));
    public static final Block f_50084_ = reg("soul_fire", shaped(p().noCollission().m_280170_().m_60953_(s -> 10), 0, 0, 0, 16, 1, 16));
    public static final Block f_50087_ = reg("chest", new ChestBlock(p()));
    public static final Block f_50091_ = reg("crafting_table", menu(p(), "crafting", CraftingMenu::new));
    public static final Block f_50092_ = reg("wheat", new CropBlock(p()));
    public static final Block f_50093_ = reg("farmland", new FarmBlock(p()));
    public static final Block f_50094_ = reg("furnace", new FurnaceBlock(p()));
    public static final Block f_50095_ = reg("oak_sign", new StandingSignBlock(p()));
    public static final Block f_50154_ = reg("oak_door", new DoorBlock(p(), BlockSetType.OAK));
    public static final Block f_50155_ = reg("ladder", new LadderBlock(p()));
    public static final Block f_50156_ = reg("rail", new RailBlock(p()));
    public static final Block f_50157_ = reg("cobblestone_stairs", new StairBlock(p()));
    /**
     * An anonymous subclass that adds nothing, where vanilla uses LeverBlock and ButtonBlock with
     * their own use and redstone behaviour.
     */
    public static final Block f_50164_ = reg("lever", new FaceAttachedHorizontalDirectionalBlock(p().noCollission()) {});
    /**
     * A fixed shape and nothing else, where vanilla's PressurePlateBlock also gives redstone power
     * when pressed.
     */
    public static final Block f_50165_ = reg("stone_pressure_plate", shaped(p().noCollission(), 1, 0, 1, 15, 1, 15));
    public static final Block f_50166_ = reg("iron_door", new DoorBlock(p(), BlockSetType.f_271132_));
    public static final Block f_50168_ = reg("spruce_pressure_plate", shaped(p().noCollission(), 1, 0, 1, 15, 1, 15));
    public static final Block f_50124_ = reg("stone_button", new FaceAttachedHorizontalDirectionalBlock(p().noCollission()) {});
    public static final Block f_50128_ = reg("cactus", shaped(p().m_60955_(), 1, 0, 1, 15, 16, 15));
    /**
     * Fences and walls are one fixed post with no links to neighbours, unlike vanilla, whose
     * shapes follow their connections.
     */
    public static final Block f_50132_ = reg("oak_fence", shaped(p().m_60955_(), 6, 0, 6, 10, 24, 10));
    public static final Block f_50203_ = reg("light_blue_stained_glass", new AbstractGlassBlock(p()) {});
    public static final Block f_50207_ = reg("gray_stained_glass", new AbstractGlassBlock(p()) {});
    public static final Block f_50208_ = reg("light_gray_stained_glass", new AbstractGlassBlock(p()) {});
    public static final Block f_50209_ = reg("cyan_stained_glass", new AbstractGlassBlock(p()) {});
    public static final Block f_50216_ = reg("oak_trapdoor", new TrapDoorBlock(p()));
    public static final Block f_50221_ = reg("dark_oak_trapdoor", new TrapDoorBlock(p()));
    public static final Block f_50222_ = reg("stone_bricks", new Block(p()));
    public static final Block f_50223_ = reg("mossy_stone_bricks", new Block(p()));
    public static final Block f_50224_ = reg("cracked_stone_bricks", new Block(p()));
    public static final Block f_50183_ = reg("iron_bars", new IronBarsBlock(p()));
    public static final Block f_50184_ = reg("chain", new RotatedPillarBlock(p().m_60955_()));
    public static final Block f_50185_ = reg("glass_pane", new IronBarsBlock(p()));
    public static final Block f_50186_ = reg("melon", new Block(p()));
    public static final Block f_50192_ = reg("oak_fence_gate", new FenceGateBlock(p()));
    public static final Block f_50193_ = reg("brick_stairs", new StairBlock(p()));
    public static final Block f_50194_ = reg("stone_brick_stairs", new StairBlock(p()));
    public static final Block f_50201_ = reg("enchanting_table", new EnchantmentTableBlock(p()));
    public static final Block f_50255_ = reg("brewing_stand", entity(p().m_60953_(s -> 1), BrewingStandBlockEntity::new));
    public static final Block f_50256_ = reg("cauldron", new Block(p().m_60955_()));
    public static final Block f_50261_ = reg("redstone_lamp", new Block(p()));
    public static final Block f_50265_ = reg("ender_chest", entity(p().m_60953_(s -> 7), EnderChestBlockEntity::new));
    public static final Block f_50269_ = reg("spruce_stairs", new StairBlock(p()));
    public static final Block f_50270_ = reg("birch_stairs", new StairBlock(p()));
    public static final Block f_50273_ = reg("beacon", entity(p().m_60953_(s -> 15), BeaconBlockEntity::new));
    public static final Block f_50274_ = reg("cobblestone_wall", shaped(p().m_60955_(), 6, 0, 6, 10, 24, 10));
    public static final Block f_50276_ = reg("flower_pot", shaped(p().m_60955_(), 5, 0, 5, 11, 6, 11));
    public static final Block f_50247_ = reg("potted_dead_bush", shaped(p().m_60955_(), 5, 0, 5, 11, 6, 11));
    public static final Block f_50249_ = reg("carrots", new CropBlock(p()));
    public static final Block f_50250_ = reg("potatoes", new CropBlock(p()));
    /**
     * Anvils here only open the repair menu; vanilla's AnvilBlock also falls and has a facing.
     */
    public static final Block f_50322_ = reg("anvil", menu(p().m_60955_(), "repair", AnvilMenu::new));
    public static final Block f_50323_ = reg("chipped_anvil", menu(p().m_60955_(), "repair", AnvilMenu::new));
    public static final Block f_50324_ = reg("damaged_anvil", menu(p().m_60955_(), "repair", AnvilMenu::new));
    public static final Block f_50325_ = reg("trapped_chest", new ChestBlock(p()));
    public static final Block f_50330_ = reg("redstone_block", new Block(p()));
    public static final Block f_50332_ = reg("hopper", new HopperBlock(p()));
    public static final Block f_50283_ = reg("quartz_pillar", new RotatedPillarBlock(p()));
    public static final Block f_50284_ = reg("quartz_stairs", new StairBlock(p()));
    public static final Block f_50286_ = reg("dropper", new DispenserBlock(p()));
    public static final Block f_50287_ = reg("white_terracotta", new Block(p()));
    public static final Block f_50288_ = reg("orange_terracotta", new Block(p()));
    public static final Block f_50291_ = reg("yellow_terracotta", new Block(p()));
    public static final Block f_50296_ = reg("cyan_terracotta", new Block(p()));
    public static final Block f_50298_ = reg("blue_terracotta", new Block(p()));
    public static final Block f_50300_ = reg("green_terracotta", new Block(p()));
    public static final Block f_50301_ = reg("red_terracotta", new Block(p()));
    public static final Block f_50373_ = reg("dark_oak_stairs", new StairBlock(p()));
    public static final Block f_50376_ = reg("iron_trapdoor", new TrapDoorBlock(p()));
    public static final Block f_50386_ = reg("sea_lantern", new Block(p().m_60953_(s -> 15)));
    public static final Block f_50335_ = reg("hay_block", new RotatedPillarBlock(p()));
    public static final Block f_50343_ = reg("gray_carpet", shaped(p(), 0, 0, 0, 16, 1, 16));
    public static final Block f_50348_ = reg("brown_carpet", shaped(p(), 0, 0, 0, 16, 1, 16));
    public static final Block f_50349_ = reg("green_carpet", shaped(p(), 0, 0, 0, 16, 1, 16));
    public static final Block f_50351_ = reg("black_carpet", shaped(p(), 0, 0, 0, 16, 1, 16));
    public static final Block f_50398_ = reg("oak_slab", new SlabBlock(p()));
    public static final Block f_50399_ = reg("spruce_slab", new SlabBlock(p()));
    public static final Block f_50403_ = reg("dark_oak_slab", new SlabBlock(p()));
    public static final Block f_50404_ = reg("stone_slab", new SlabBlock(p()));
    public static final Block f_50405_ = reg("smooth_stone_slab", new SlabBlock(p()));
    public static final Block f_50409_ = reg("cobblestone_slab", new SlabBlock(p()));
    public static final Block f_50410_ = reg("brick_slab", new SlabBlock(p()));
    public static final Block f_50411_ = reg("stone_brick_slab", new SlabBlock(p()));
    public static final Block f_50413_ = reg("quartz_slab", new SlabBlock(p()));
    public static final Block f_50470_ = reg("smooth_stone", new Block(p()));
    public static final Block f_50471_ = reg("smooth_sandstone", new Block(p()));
    public static final Block f_50472_ = reg("smooth_quartz", new Block(p()));
    public static final Block f_50474_ = reg("spruce_fence_gate", new FenceGateBlock(p()));
    public static final Block f_50479_ = reg("spruce_fence", shaped(p().m_60955_(), 6, 0, 6, 10, 24, 10));
    /**
     * Spruce and dark oak doors use the oak set type here; vanilla gives each wood its own set
     * type.
     */
    public static final Block f_50484_ = reg("spruce_door", new DoorBlock(p(), BlockSetType.OAK));
    public static final Block f_50488_ = reg("dark_oak_door", new DoorBlock(p(), BlockSetType.OAK));
    public static final Block f_50450_ = reg("magma_block", new Block(p().m_60953_(s -> 3)));
    public static final Block f_50524_ = reg("red_shulker_box", entity(p().m_60955_(), ShulkerBoxBlockEntity::new));
    public static final Block f_50535_ = reg("cyan_glazed_terracotta", new Block(p()));
    public static final Block f_50537_ = reg("blue_glazed_terracotta", new Block(p()));
    public static final Block f_50542_ = reg("white_concrete", new Block(p()));
    public static final Block f_50543_ = reg("orange_concrete", new Block(p()));
    public static final Block f_50494_ = reg("yellow_concrete", new Block(p()));
    public static final Block f_50497_ = reg("gray_concrete", new Block(p()));
    public static final Block f_50498_ = reg("light_gray_concrete", new Block(p()));
    public static final Block f_50499_ = reg("cyan_concrete", new Block(p()));
    public static final Block f_50501_ = reg("blue_concrete", new Block(p()));
    public static final Block f_50503_ = reg("green_concrete", new Block(p()));
    public static final Block f_50504_ = reg("red_concrete", new Block(p()));
    public static final Block f_50505_ = reg("black_concrete", new Block(p()));
    public static final Block f_50637_ = reg("smooth_quartz_stairs", new StairBlock(p()));
    public static final Block f_50604_ = reg("brick_wall", shaped(p().m_60955_(), 6, 0, 6, 10, 24, 10));
    public static final Block f_50609_ = reg("stone_brick_wall", shaped(p().m_60955_(), 6, 0, 6, 10, 24, 10));
    public static final Block f_50613_ = reg("sandstone_wall", shaped(p().m_60955_(), 6, 0, 6, 10, 24, 10));
    public static final Block f_50617_ = reg("loom", menu(p(), "loom", LoomMenu::new));
    public static final Block f_50618_ = reg("barrel", new BarrelBlock(p()));
    /**
     * Smoker and blast furnace share FurnaceBlock here, so they get a plain furnace entity;
     * vanilla gives each its own block class and entity type.
     */
    public static final Block f_50619_ = reg("smoker", new FurnaceBlock(p()));
    public static final Block f_50620_ = reg("blast_furnace", new FurnaceBlock(p()));
    public static final Block f_50621_ = reg("cartography_table", menu(p(), "cartography_table", CartographyTableMenu::new));
    public static final Block f_50623_ = reg("grindstone", new GrindstoneBlock(p()));
    public static final Block f_50624_ = reg("lectern", new LecternBlock(p()));
    public static final Block f_50625_ = reg("smithing_table", menu(p(), "upgrade", SmithingMenu::new));
    public static final Block f_50679_ = reg("stonecutter", menu(p().m_60955_(), "stonecutter", StonecutterMenu::new));
    public static final Block f_50681_ = reg("lantern", new LanternBlock(p().m_60953_(s -> 15)));
    public static final Block f_50683_ = reg("campfire", new CampfireBlock(p()));
    public static final Block f_50684_ = reg("soul_campfire", new CampfireBlock(p()));
    /**
     * One grass-like shape with no age or growth, unlike vanilla's SweetBerryBushBlock.
     */
    public static final Block f_50685_ = reg("sweet_berry_bush", shaped(p().noCollission().m_280170_(), 2, 0, 2, 14, 13, 14));
    public static final Block f_50715_ = reg("composter", new Block(p()));
    public static final Block f_50729_ = reg("lodestone", new Block(p()));
    public static final Block f_50730_ = reg("blackstone", new Block(p()));
    public static final Block f_50708_ = reg("polished_blackstone_slab", new SlabBlock(p()));
    public static final Block f_152476_ = reg("water_cauldron", new LayeredCauldronBlock(p()));
    public static final Block f_152481_ = reg("tuff", new Block(p()));
    /**
     * Powder snow never collides here; vanilla lets entities wearing leather boots stand on it.
     */
    public static final Block f_152499_ = reg("powder_snow", new Block(p().noCollission()));
    public static final Block f_152504_ = reg("lightning_rod", shaped(p().m_60955_(), 6, 0, 6, 10, 16, 10));
    public static final Block f_152543_ = reg("moss_carpet", shaped(p(), 0, 0, 0, 16, 1, 16));
    public static final Block f_152544_ = reg("rooted_dirt", new Block(p()));
    public static final Block f_152550_ = reg("deepslate", new RotatedPillarBlock(p()));
    public static final Block f_152555_ = reg("polished_deepslate", new Block(p()));
    public static final Block f_152589_ = reg("deepslate_bricks", new Block(p()));
    public static final Block f_220864_ = reg("mud", new Block(p()));
    /**
     * Snow is one fixed 2-pixel layer, where vanilla's SnowLayerBlock stacks layers with a shape
     * per layer count.
     */
    public static final Block SNOW = reg("snow", shaped(p().m_280170_(), 0, 0, 0, 16, 2, 16));
    public static final Block ICE = reg("ice", new Block(p()));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(p()));
    public static final Block PACKED_ICE = reg("packed_ice", new Block(p()));
    public static final Block AIR = f_50016_;
    public static final Block STONE = f_50069_;
    public static final Block GRAVEL = f_49994_;
    public static final Block GRASS_BLOCK = f_50440_;
    public static final Block COARSE_DIRT = f_50546_;
    public static final Block PODZOL = f_50599_;
    public static final Block WATER = f_49990_;

    // The vanilla block tags, over the blocks present here.
    static {
        // Tags hold only the blocks listed below; vanilla fills block tags from data-pack files,
        // so its tags hold more blocks.
        java.util.Map<net.minecraft.tags.TagKey<Block>, java.util.List<net.minecraft.core.Holder<Block>>> tags = new java.util.HashMap<>();
        tag(tags, net.minecraft.tags.BlockTags.f_144274_, f_50440_, f_50493_, f_50546_, f_50599_, f_152544_, f_220864_);
        tag(tags, net.minecraft.tags.BlockTags.f_13029_, f_49992_);
        tag(tags, net.minecraft.tags.BlockTags.f_13035_, f_50050_, f_50051_, f_50052_);
        tag(tags, net.minecraft.tags.BlockTags.f_13106_, f_49999_, f_50000_, f_50001_, f_50005_);
        tag(tags, net.minecraft.tags.BlockTags.f_13105_, f_49999_, f_50000_, f_50001_, f_50005_);
        tag(tags, net.minecraft.tags.BlockTags.f_13082_, f_50155_);
        tag(tags, net.minecraft.tags.BlockTags.f_13090_, f_50222_, f_50223_, f_50224_);
        tag(tags, net.minecraft.tags.BlockTags.f_13102_, f_50216_, f_50221_);
        tag(tags, net.minecraft.tags.BlockTags.f_13079_, f_50075_);
        BuiltInRegistries.f_256975_.m_205997_(tags);
    }

    private static void tag(java.util.Map<net.minecraft.tags.TagKey<Block>, java.util.List<net.minecraft.core.Holder<Block>>> tags, net.minecraft.tags.TagKey<Block> tag, Block... blocks) {
        tags.put(tag, java.util.Arrays.stream(blocks).map(BuiltInRegistries.f_256975_::m_263177_).toList());
    }

    private static BlockBehaviour.Properties p() { return BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F); }

    private static Block reg(String name, Block block) { return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", name), block); }

    // A block with one fixed shape, in pixels.
    private static Block shaped(BlockBehaviour.Properties properties, double x1, double y1, double z1, double x2, double y2, double z2) {
        VoxelShape shape = Block.m_49796_(x1, y1, z1, x2, y2, z2);
        return new Block(properties) {
            @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape; }
        };
    }

    interface WorkMenu { AbstractContainerMenu create(int id, Inventory inventory, ContainerLevelAccess access); }

    // A work block whose use opens its vanilla menu at that position.
    private static Block menu(BlockBehaviour.Properties properties, String title, WorkMenu menu) {
        return new Block(properties) {
            @Override public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
                return new SimpleMenuProvider((id, inventory, player) -> menu.create(id, inventory, ContainerLevelAccess.m_39289_(level, pos)), Component.m_237115_("container." + title));
            }
            @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
                if (level.f_46443_) return InteractionResult.SUCCESS;
                player.m_5893_(m_7246_(state, level, pos));
                return InteractionResult.CONSUME;
            }
        };
    }

    // A block carrying a vanilla block entity; menus open from it and brewing stands tick on the server.
    private static Block entity(BlockBehaviour.Properties properties, BlockEntityType.BlockEntitySupplier<?> factory) {
        return new BaseEntityBlock(properties.m_60955_()) {
            @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }
            @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
            @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
                // Only brewing stands tick here; vanilla beacons and shulker boxes have tickers
                // too.
                return level.f_46443_ ? null : (l, p, s, e) -> { if (e instanceof BrewingStandBlockEntity b) BrewingStandBlockEntity.m_155285_(l, p, s, b); };
            }
            @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
                if (level.f_46443_) return InteractionResult.SUCCESS;
                // A chest or box lid under a solid block cannot open.
                BlockEntity lidded = level.m_7702_(pos);
                // Shulker boxes face the same solid-block-above test as ender chests, where
                // vanilla checks whether the box's opening lid would collide.
                if ((lidded instanceof EnderChestBlockEntity || lidded instanceof ShulkerBoxBlockEntity) && level.m_8055_(pos.m_7494_()).m_60796_(level, pos.m_7494_())) return InteractionResult.CONSUME;
                MenuProvider menu = m_7246_(state, level, pos);
                if (menu != null) player.m_5893_(menu);
                else if (level.m_7702_(pos) instanceof EnderChestBlockEntity chest) {
                    player.m_36327_().m_40105_(chest);
                    player.m_5893_(new SimpleMenuProvider((id, inventory, p) -> net.minecraft.world.inventory.ChestMenu.m_39237_(id, inventory, p.m_36327_()), Component.m_237115_("container.enderchest")));
                }
                return InteractionResult.CONSUME;
            }
        };
    }
}
