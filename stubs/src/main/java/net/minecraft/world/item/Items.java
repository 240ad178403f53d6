// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

/** The vanilla items this mod names, registered as minecraft:<name> when the class loads. */
public final class Items {
    private Items() { }

    public static final Item f_41852_ = reg("air", plain());
    public static final Item f_41905_ = reg("stone", plain());
    public static final Item f_41922_ = reg("cobblestone", plain());
    public static final Item f_41837_ = reg("oak_log", plain());
    public static final Item f_41960_ = reg("crafting_table", plain());
    public static final Item f_42027_ = reg("glass_pane", plain());
    public static final Item f_42141_ = reg("chest", plain());
    public static final Item f_42197_ = reg("white_carpet", plain());
    public static final Item f_42225_ = reg("red_shulker_box", box());
    public static final Item f_42228_ = reg("white_shulker_box", box());
    public static final Item f_42229_ = reg("orange_shulker_box", box());
    public static final Item f_42265_ = reg("shulker_box", box());
    public static final Item f_42329_ = reg("dirt", plain());
    public static final Item f_42371_ = reg("cobblestone_slab", plain());
    public static final Item f_42383_ = reg("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    public static final Item f_42386_ = reg("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42388_ = reg("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties()));
    public static final Item f_42390_ = reg("diamond_pickaxe", new DiggerItem(1.0F, -2.8F, Tiers.DIAMOND, new Item.Properties()));
    public static final Item f_42393_ = reg("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties()));
    public static final Item f_42398_ = reg("stick", plain());
    public static final Item f_42399_ = reg("bowl", plain());
    public static final Item f_42400_ = reg("mushroom_stew", returning(new Item.Properties().m_41487_(1).m_41489_(food(6, 0.6F)), f_42399_));
    public static final Item f_42404_ = reg("wheat_seeds", plain());
    public static final Item f_42405_ = reg("wheat", plain());
    public static final Item f_42406_ = reg("bread", new Item(new Item.Properties().m_41489_(food(5, 0.6F))));
    public static final Item f_42410_ = reg("apple", new Item(new Item.Properties().m_41489_(food(4, 0.3F))));
    public static final Item f_42412_ = reg("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42413_ = reg("coal", plain());
    public static final Item f_42415_ = reg("diamond", plain());
    public static final Item f_42416_ = reg("iron_ingot", plain());
    public static final Item f_42417_ = reg("gold_ingot", plain());
    public static final Item f_42418_ = reg("netherite_ingot", plain());
    public static final Item f_42423_ = reg("wooden_axe", new AxeItem(Tiers.WOOD, 6.0F, -3.2F, new Item.Properties()));
    public static final Item f_42446_ = reg("bucket", new BucketItem(new Item.Properties().m_41487_(16)));
    public static final Item f_42448_ = reg("lava_bucket", new BucketItem(new Item.Properties().m_41487_(1).m_41495_(f_42446_)));
    public static final Item f_42450_ = reg("saddle", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42451_ = reg("redstone", plain());
    public static final Item f_42455_ = reg("milk_bucket", returning(new Item.Properties().m_41487_(1).m_41495_(f_42446_), f_42446_));
    public static final Item f_42468_ = reg("diamond_helmet", new ArmorItem(EquipmentSlot.HEAD, 3, new Item.Properties().m_41503_(363)));
    public static final Item f_42469_ = reg("diamond_chestplate", new ArmorItem(EquipmentSlot.CHEST, 8, new Item.Properties().m_41503_(528)));
    public static final Item f_42470_ = reg("diamond_leggings", new ArmorItem(EquipmentSlot.LEGS, 6, new Item.Properties().m_41503_(495)));
    public static final Item f_42471_ = reg("diamond_boots", new ArmorItem(EquipmentSlot.FEET, 3, new Item.Properties().m_41503_(429)));
    public static final Item f_42473_ = reg("lead", plain());
    public static final Item f_42485_ = reg("porkchop", new Item(new Item.Properties().m_41489_(food(3, 0.3F))));
    public static final Item f_42486_ = reg("cooked_porkchop", new Item(new Item.Properties().m_41489_(food(8, 0.8F))));
    public static final Item f_42494_ = reg("blue_dye", new DyeItem(DyeColor.BLUE, new Item.Properties()));
    public static final Item f_42497_ = reg("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item f_42501_ = reg("sugar", plain());
    public static final Item f_42516_ = reg("paper", plain());
    public static final Item f_42517_ = reg("book", plain());
    public static final Item f_42518_ = reg("glass", plain());
    public static final Item f_42521_ = reg("egg", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42522_ = reg("compass", plain());
    public static final Item f_42524_ = reg("clock", plain());
    public static final Item f_42534_ = reg("lapis_lazuli", plain());
    public static final Item f_42573_ = reg("filled_map", new MapItem(new Item.Properties()));
    public static final Item f_42579_ = reg("beef", new Item(new Item.Properties().m_41489_(food(3, 0.3F))));
    public static final Item f_42580_ = reg("cooked_beef", new Item(new Item.Properties().m_41489_(food(8, 0.8F))));
    /**
     * Raw chicken and rotten flesh carry no hunger effect in this stub, unlike Minecraft, where
     * eating either one may give the eater hunger.
     */
    public static final Item f_42581_ = reg("chicken", new Item(new Item.Properties().m_41489_(food(2, 0.3F))));
    public static final Item f_42582_ = reg("cooked_chicken", new Item(new Item.Properties().m_41489_(food(6, 0.6F))));
    public static final Item f_42583_ = reg("rotten_flesh", new Item(new Item.Properties().m_41489_(food(4, 0.1F))));
    public static final Item f_42588_ = reg("nether_wart", plain());
    public static final Item f_42589_ = reg("potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42590_ = reg("glass_bottle", plain());
    public static final Item f_42593_ = reg("blaze_powder", plain());
    public static final Item f_42594_ = reg("flint", plain());
    public static final Item f_42613_ = reg("fire_charge", new FireChargeItem(new Item.Properties()));
    public static final Item f_42615_ = reg("written_book", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42616_ = reg("emerald", plain());
    public static final Item f_42619_ = reg("carrot", new Item(new Item.Properties().m_41489_(food(3, 0.6F))));
    public static final Item f_42620_ = reg("potato", new Item(new Item.Properties().m_41489_(food(1, 0.3F))));
    public static final Item f_42647_ = reg("oak_planks", plain());
    public static final Item f_42651_ = reg("iron_horse_armor", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42658_ = reg("mutton", new Item(new Item.Properties().m_41489_(food(2, 0.3F))));
    public static final Item f_42659_ = reg("cooked_mutton", new Item(new Item.Properties().m_41489_(food(6, 0.8F))));
    public static final Item f_42660_ = reg("white_banner", new BannerItem(new Item.Properties().m_41487_(16)));
    public static final Item f_42676_ = reg("map", plain());
    public static final Item f_42690_ = reg("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42697_ = reg("rabbit", new Item(new Item.Properties().m_41489_(food(3, 0.3F))));
    public static final Item f_42698_ = reg("cooked_rabbit", new Item(new Item.Properties().m_41489_(food(5, 0.6F))));
    public static final Item f_42720_ = reg("flower_banner_pattern", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42728_ = reg("black_banner", new BannerItem(new Item.Properties().m_41487_(16)));
    public static final Item f_42740_ = reg("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    public static final Item f_42749_ = reg("iron_nugget", plain());
    public static final Item f_42787_ = reg("honey_bottle", returning(new Item.Properties().m_41487_(16).m_41489_(food(6, 0.1F)).m_41495_(f_42590_), f_42590_));
    public static final Item f_42788_ = reg("honey_block", plain());
    public static final Item f_151035_ = reg("cobbled_deepslate", plain());
    public static final Item f_151050_ = reg("raw_iron", plain());
    public static final Item f_151052_ = reg("copper_ingot", plain());
    public static final Item f_265914_ = reg("coast_armor_trim_smithing_template", plain());
    public static final Item f_265918_ = reg("netherite_upgrade_smithing_template", plain());

    public static final Item IRON_HELMET = reg("iron_helmet", new ArmorItem(EquipmentSlot.HEAD, 2, new Item.Properties().m_41503_(165)));
    public static final Item IRON_CHESTPLATE = reg("iron_chestplate", new ArmorItem(EquipmentSlot.CHEST, 6, new Item.Properties().m_41503_(240)));
    public static final Item IRON_LEGGINGS = reg("iron_leggings", new ArmorItem(EquipmentSlot.LEGS, 5, new Item.Properties().m_41503_(225)));
    public static final Item IRON_BOOTS = reg("iron_boots", new ArmorItem(EquipmentSlot.FEET, 2, new Item.Properties().m_41503_(195)));
    public static final Item APPLE = f_42410_, COPPER_INGOT = f_151052_, EMERALD = f_42616_, IRON_INGOT = f_42416_,
            REDSTONE = f_42451_, SHIELD = f_42740_, STONE = f_41905_;

    // The vanilla item tags, over the items present here.
    static {
        net.minecraft.core.Registry<Item> items = BuiltInRegistries.f_257033_;
        java.util.function.Function<String, net.minecraft.tags.TagKey<Item>> tag = name -> net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256913_, new net.minecraft.resources.ResourceLocation("minecraft", name));
        // Only planks, logs and logs_that_burn are filled here, each with the single item
        // oak_planks or oak_log; every other tag holds nothing, whereas Minecraft fills many tags
        // with many items.
        items.m_205997_(java.util.Map.of(tag.apply("planks"), java.util.List.of(items.m_263177_(f_42647_)),
                tag.apply("logs"), java.util.List.of(items.m_263177_(f_41837_)), tag.apply("logs_that_burn"), java.util.List.of(items.m_263177_(f_41837_))));
    }

    /**
     * Items made here have no block to place, so stone, dirt, chest, crafting_table and the like
     * cannot be placed, unlike Minecraft, where they are block items.
     */
    private static Item plain() { return new Item(new Item.Properties()); }
    private static FoodProperties food(int nutrition, float saturation) {
        return new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_();
    }
    /** A shulker box: refused inside other container items. */
    private static Item box() {
        // A shulker box here is a plain item rather than a block item, so it cannot be placed;
        // refusing to go inside container items matches Minecraft.
        return new Item(new Item.Properties().m_41487_(1)) {
            @Override public boolean m_142095_() { return false; }
        };
    }
    /** Consumed on use; hands back the leftover item (bowl, bucket, bottle). */
    private static Item returning(Item.Properties properties, Item leftover) {
        return new Item(properties) {
            @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
                ItemStack rest = super.m_5922_(stack, level, entity);
                if (entity instanceof Player player && player.m_150110_().f_35937_) return rest;
                if (!m_41472_()) rest.m_41774_(1);
                if (rest.m_41619_()) return new ItemStack(leftover);
                if (entity instanceof Player player && !player.m_150109_().m_36054_(new ItemStack(leftover))) {
                    player.m_36176_(new ItemStack(leftover), false);
                }
                return rest;
            }
            @Override public UseAnim m_6164_(ItemStack stack) { return leftover == f_42399_ ? UseAnim.EAT : UseAnim.DRINK; }
            @Override public int m_8105_(ItemStack stack) { return leftover == f_42590_ ? 40 : 32; }
            // Use always starts, even for the stew when the player is full; in Minecraft the stew,
            // as food, fails to start unless the player can eat, while milk and honey start at
            // once.
            @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                player.m_6672_(hand);
                return InteractionResultHolder.m_19096_(player.m_21120_(hand));
            }
        };
    }
    private static Item reg(String name, Item item) { return Registry.m_122961_(BuiltInRegistries.f_257033_, name, item); }
}
