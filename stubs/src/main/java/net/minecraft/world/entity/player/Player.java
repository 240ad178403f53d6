// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.EnumSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;

public abstract class Player extends LivingEntity {
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private AbstractContainerMenu lastSyncedMenu;
    private int enchantmentSeed, sleepCounter, attackStrengthTicker;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_, f_36079_;
    public float f_36080_;
    // Mojang-named views of the menu fields, kept in step by syncMenus().
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        // A profile without an id gets a random UUID here, whereas Minecraft derives a fixed
        // offline UUID from the profile name, so the same name always maps to the same id.
        m_20084_(profile.getId() != null ? profile.getId() : java.util.UUID.randomUUID());
        this.f_36095_ = this.inventoryMenu = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = this.containerMenu = this.lastSyncedMenu = f_36095_;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yaw, 0.0F);
        enchantmentSeed = f_19796_.m_188502_();
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_)
                .m_22266_(Attributes.LUCK).m_22266_(ForgeMod.BLOCK_REACH.get()).m_22266_(ForgeMod.ENTITY_REACH.get());
    }

    /** Whichever of the two menu fields was assigned since the last sync wins. */
    protected void syncMenus() {
        if (containerMenu != lastSyncedMenu) f_36096_ = containerMenu;
        else if (f_36096_ != lastSyncedMenu) containerMenu = f_36096_;
        lastSyncedMenu = f_36096_;
    }

    public GameProfile m_36316_() { return profile; }
    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    public PlayerEnderChestContainer m_36327_() { return enderChest; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    public abstract boolean m_5833_();
    public abstract boolean m_7500_();
    public boolean m_36326_() { return abilities.f_35938_; }
    /**
     * This ignores pos, face and stack: without build rights this stub always refuses, while
     * Minecraft still allows an item whose adventure-mode CanPlaceOn tag names the block.
     */
    public boolean m_36204_(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.f_35938_; }
    public boolean canReach(Vec3 pos, double padding) { double r = m_21133_(ForgeMod.BLOCK_REACH.get()) + padding; return m_146892_().m_82557_(pos) < r * r; }
    public boolean canReach(BlockPos pos, double padding) { return canReach(Vec3.m_82512_(pos), padding); }
    public boolean m_36325_() { return m_21223_() > 0.0F && m_21223_() < m_21233_(); }
    /**
     * Nothing removes from the set, so every part counts as shown here; Minecraft reads the synced
     * model-customisation flags the client sends.
     */
    public boolean m_36170_(PlayerModelPart part) { return shownParts.contains(part); }
    @Override public HumanoidArm m_5737_() { return mainArm; }
    public void m_36163_(HumanoidArm arm) { mainArm = arm; }
    public int m_36322_() { return enchantmentSeed; }
    /** Pays the levels of an enchantment and draws a new enchantment seed. */
    public void onEnchantmentPerformed(ItemStack stack, int levels) { f_36078_ = Math.max(0, f_36078_ - levels); enchantmentSeed = f_19796_.m_188502_(); }
    public void m_36399_(float exhaustion) { if (!abilities.f_35934_ && !m_9236_().f_46443_) foodData.m_38703_(exhaustion); }
    public void m_6278_(Stat<?> stat, int amount) { }
    public void m_36246_(Stat<?> stat) { m_6278_(stat, 1); }
    @Override public boolean m_20310_(int level) { return false; }

    // experience
    public int m_36323_() { return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2; }
    public void m_6756_(int points) {
        f_36080_ += (float) points / m_36323_();
        f_36079_ = Math.max(0, f_36079_ + points);
        while (f_36080_ < 0.0F) { float f = f_36080_ * m_36323_(); if (f_36078_ > 0) { m_6749_(-1); f_36080_ = 1.0F + f / m_36323_(); } else { m_6749_(-1); f_36080_ = 0.0F; } }
        while (f_36080_ >= 1.0F) { f_36080_ = (f_36080_ - 1.0F) * m_36323_(); m_6749_(1); f_36080_ /= m_36323_(); }
    }
    public void m_6749_(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) { f_36078_ = 0; f_36080_ = 0.0F; f_36079_ = 0; }
    }

    // menus
    public OptionalInt m_5893_(MenuProvider provider) { return OptionalInt.empty(); }
    public void m_7662_(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) { }
    public void m_6658_(AbstractHorse horse, Container container) { }
    public void m_6915_() { syncMenus(); f_36096_ = containerMenu = lastSyncedMenu = f_36095_; }
    public void closeContainer() { m_6915_(); }

    // chat
    public void m_5661_(Component message, boolean actionBar) { }
    public void m_213846_(Component message) { m_5661_(message, false); }

    // items
    /** A toss: the dropped item goes through ItemTossEvent before it enters the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        java.util.Collection<ItemEntity> old = captureDrops(new java.util.ArrayList<>());
        ItemEntity item = m_7197_(stack, false, includeThrower);
        captureDrops(old);
        if (item == null) return null;
        ItemTossEvent event = new ItemTossEvent(item, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        if (!m_9236_().f_46443_) m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }
    public ItemEntity drop(ItemStack stack, boolean includeThrower) { return m_36176_(stack, includeThrower); }
    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrower) item.m_32052_(m_20148_());
        if (randomly) {
            float f = f_19796_.m_188501_() * 0.5F, a = f_19796_.m_188501_() * (float) (Math.PI * 2);
            item.m_20334_(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            Vec3 look = m_20252_(1.0F);
            item.m_20334_(look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3);
        }
        if (captureDrops() != null) captureDrops().add(item);
        else if (!m_9236_().f_46443_) m_9236_().m_7967_(item);
        return item;
    }
    public void m_7938_(Entity entity, int amount) { }
    @Override public ItemStack m_5584_(Level level, ItemStack food) {
        foodData.m_38712_(food.m_41720_(), food, this);
        return super.m_5584_(level, food);
    }
    /**
     * This stub drops everything as it is, while Minecraft first destroys items carrying Curse of
     * Vanishing.
     */
    @Override protected void m_5907_() { if (!m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) inventory.m_36071_(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    // combat
    public float m_36333_() { return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0); }
    public float m_36403_(float partial) { return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partial) / m_36333_())); }
    public void m_36334_() { attackStrengthTicker = 0; }
    /** A melee hit: attack damage scaled by how charged the swing is (x1.5 when falling), then the held item is worn. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // Only base damage, charge scaling and the 1.5x crit are modelled: full charge on a 1.0
        // attack gives 1.0, or 1.5 as a falling crit. Minecraft also adds enchantment damage,
        // knockback, sweeping and fire aspect, checks blindness and posts CriticalHitEvent.
        float damage = (float) m_21133_(Attributes.f_22281_);
        float strength = m_36403_(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        m_36334_();
        if (damage <= 0) return;
        if (strength > 0.9F && f_19789_ > 0.0F && !m_20096_() && !m_6147_() && !m_20069_() && !m_20159_() && !m_20142_() && target instanceof LivingEntity) damage *= 1.5F;
        if (!target.m_6469_(m_269291_().m_269075_(this), damage)) return;
        ItemStack stack = m_21205_();
        if (target instanceof LivingEntity living && !stack.m_41619_()) {
            stack.m_41720_().m_7579_(stack, living, this);
            if (stack.m_41619_()) m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        m_36399_(0.1F);
    }
    /**
     * Minecraft scales damage that scales with difficulty before passing it on (none on peaceful,
     * half plus one on easy, 1.5x on hard); this stub passes the amount unchanged.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        if (abilities.f_35934_ && !source.m_269533_(BYPASS)) return false;
        return super.m_6469_(source, amount);
    }
    private static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> BYPASS = new net.minecraft.tags.TagKey<>(net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation("minecraft", "bypasses_invulnerability"));
    public boolean m_7307_(Player other) { return false; }

    // sleeping
    public Either<BedSleepingProblem, Unit> m_7720_(BlockPos pos) {
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(this, Optional.of(pos));
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStatus() != null) return Either.left(event.getResultStatus());
        m_5802_(pos);
        return Either.right(Unit.INSTANCE);
    }
    public void m_6145_(boolean wakeImmediately, boolean updateLevel) {
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        m_5796_();
        sleepCounter = wakeImmediately ? 0 : 100;
    }
    @Override public void m_5802_(BlockPos pos) { super.m_5802_(pos); sleepCounter = 0; }
    public boolean isSleepingLongEnough() { return m_5803_() && sleepCounter >= 100; }
    /**
     * keepSpawnBlock is ignored and respawn anchors get no special case; in Minecraft an anchor
     * needs charge and uses one up when the block is not kept.
     */
    public static Optional<Vec3> m_36130_(ServerLevel level, BlockPos pos, float angle, boolean forced, boolean keepSpawnBlock) {
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
        // A block that sleeps like a bed names its own respawn point; a vanilla bed or a forced spawn takes the first free spot around.
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.BedBlock) && state.isBed(level, pos, null))
            return state.m_60734_().getRespawnPosition(state, net.minecraft.world.entity.EntityType.f_20532_, level, pos, angle, null);
        if (!forced && !(state.m_60734_() instanceof net.minecraft.world.level.block.BedBlock)) return Optional.empty();
        for (BlockPos p : new BlockPos[] {pos, pos.m_7494_(), pos.m_122012_(), pos.m_122019_(), pos.m_122029_(), pos.m_122024_()}) {
            if (level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_())
                return Optional.of(Vec3.m_82539_(p));
        }
        return Optional.empty();
    }

    /**
     * Minecraft also shrinks swimming, elytra-flying and riptide poses to 0.6 by 0.6 and the dying
     * pose to 0.2 by 0.2; here those poses fall to the superclass.
     */
    @Override public EntityDimensions m_6972_(Pose pose) {
        return pose == Pose.CROUCHING ? EntityDimensions.m_20395_(0.6F, 1.5F) : pose == Pose.SLEEPING ? EntityDimensions.m_20398_(0.2F, 0.2F) : super.m_6972_(pose);
    }
    @Override protected float m_6431_(Pose pose, EntityDimensions dims) { return pose == Pose.SLEEPING ? 0.2F : pose == Pose.CROUCHING ? 1.27F : 1.62F; }
    @Override public void m_20260_(boolean down) { super.m_20260_(down); if (!m_5803_() && !m_20159_()) m_20124_(down ? Pose.CROUCHING : Pose.STANDING); }
    public double m_6049_() { return -0.35; }

    // A player walks at its movement speed (the attribute with its modifiers).
    @Override public void m_8107_() {
        m_7910_((float) m_21133_(Attributes.f_22279_));
        super.m_8107_();
        if (m_21224_() || m_5833_() || m_9236_().f_46443_) return;
        for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), e -> !e.m_213877_())) e.m_6123_(this);
    }
    /**
     * Unlike Minecraft, a sleeper is never woken here when the sleeping-time check fails, and the
     * pose is not updated from the player's state each tick.
     */
    @Override public void m_8119_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        syncMenus();
        super.m_8119_();
        if (m_5803_() && sleepCounter < 100) sleepCounter++;
        attackStrengthTicker++;
        if (!m_9236_().f_46443_) {
            foodData.m_38711_(this);
            if (f_36096_ != null && !f_36096_.m_6875_(this)) m_6915_();
        }
        cooldowns.m_41518_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_); tag.m_128405_("XpTotal", f_36079_); tag.m_128350_("XpP", f_36080_); tag.m_128405_("XpSeed", enchantmentSeed);
        foodData.m_38719_(tag);
        abilities.m_35945_(tag);
        tag.m_128365_("EnderItems", enderChest.m_7927_());
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel"); f_36079_ = tag.m_128451_("XpTotal"); f_36080_ = tag.m_128457_("XpP"); enchantmentSeed = tag.m_128451_("XpSeed");
        foodData.m_38715_(tag);
        abilities.m_35950_(tag);
        if (tag.m_128441_("EnderItems")) enderChest.m_7797_(tag.m_128437_("EnderItems", 10));
    }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    /**
     * This returns the bare name; Minecraft's display name also gets team formatting plus a hover
     * and click event.
     */
    @Override public Component m_5446_() { return m_7755_(); }
}
