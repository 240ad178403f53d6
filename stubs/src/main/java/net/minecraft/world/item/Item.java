// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final FoodProperties food;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.food = properties.food;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    @Override public Item m_5456_() { return this; }

    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public boolean m_41465_() { return maxDamage > 0; }
    int getMaxStackSize(ItemStack stack) { return m_41459_(); }
    int getMaxDamage(ItemStack stack) { return m_41462_(); }
    boolean isDamageable(ItemStack stack) { return m_41465_(); }

    public Item m_41469_() { return craftingRemainingItem; }
    public boolean m_41470_() { return craftingRemainingItem != null; }

    public boolean m_41472_() { return food != null; }
    public FoodProperties m_41473_() { return food; }
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return m_41473_(); }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); }
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        FoodProperties eaten = getFoodProperties(stack, player);
        if (eaten != null && (eaten.m_38747_() || player.m_36324_().m_38702_() < 20 || player.m_150110_().f_35934_)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }
    public final InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return m_7203_(level, player, hand); }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }
    /** Eating: a player's food data takes the nutrition; the stack loses one unless in creative. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Minecraft's eating also applies the food's status effects and plays the eating sound;
        // this stub does neither.
        FoodProperties eaten = getFoodProperties(stack, entity);
        if (eaten == null) return stack;
        if (entity instanceof Player player) {
            player.m_36324_().m_38707_(eaten.m_38744_(), eaten.m_38745_());
            if (player.m_150110_().f_35937_) return stack;
        }
        stack.m_41774_(1);
        return stack;
    }
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) { }
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) { }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { }
    public void m_7836_(ItemStack stack, Level level, Player player) { }
    public boolean m_142095_() { return true; }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    /**
     * Fast food takes 16 ticks in Minecraft; this stub gives every food 32.
     */
    public int m_8105_(ItemStack stack) {
        return food == null ? 0 : 32;
    }
    public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { }

    /** The block the player looks at within 5 blocks, seen from the eyes. */
    protected static BlockHitResult m_41435_(Level level, Player player, ClipContext.Fluid fluid) {
        // Forge measures this distance from the player's block reach attribute instead of a fixed
        // value.
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(5.0D));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return ImmutableMultimap.of();
    }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.m_41728_(oldStack, newStack);
    }
    /** Client render hooks: nothing draws here, so nothing is asked for. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) { }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        FoodProperties food;
        Item craftingRemainingItem;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = size;
            return this;
        }
        public Properties m_41503_(int durability) {
            maxDamage = durability;
            maxStackSize = 1;
            return this;
        }
        public Properties m_41489_(FoodProperties food) { this.food = food; return this; }
        public Properties m_41495_(Item remainder) { craftingRemainingItem = remainder; return this; }
        /**
         * The call is ignored here; in Minecraft it marks the item as not repairable.
         */
        public Properties setNoRepair() { return this; }
    }
}
