// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private static final TagKey<DamageType> BYPASSES_ARMOR = new TagKey<>(Registries.f_268580_, new ResourceLocation("minecraft", "bypasses_armor"));
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health, lastHurt, absorption, speed;
    private boolean dead, jumping, swinging;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp, noJumpDelay;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private BlockPos sleepingPos;
    public int f_20919_, f_20916_;
    public float f_20883_, f_20884_, f_20885_, f_20886_, f_20900_, f_20901_, f_20902_;
    // Mojang-named copies read by the mod's client preview code.
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        // A type nobody gave attributes to (EntityAttributeCreationEvent not fired yet) gets the plain defaults.
        this.attributes = new AttributeMap(supplier != null ? supplier : (this instanceof Mob ? Mob.m_21552_().m_22266_(Attributes.f_22281_) : m_21183_()).m_22265_());
        this.health = m_21233_();
        this.f_20885_ = m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        // Forge's extra base attributes, such as swim speed, entity gravity and step height, are
        // not added here, unlike Forge, which adds them to every living entity.
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.ARMOR_TOUGHNESS);
    }

    @Override protected void m_8097_() { }
    @Override public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        absorption = tag.m_128457_("AbsorptionAmount");
        f_20919_ = tag.m_128448_("DeathTime");
        if (tag.m_128441_("Attributes")) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        effects.clear();
        for (Tag t : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance e = MobEffectInstance.m_19560_((CompoundTag) t);
            if (e != null) effects.put(e.m_19544_(), e);
        }
        ListTag eq = tag.m_128437_("Equipment", 10);
        for (Tag t : eq) {
            CompoundTag c = (CompoundTag) t;
            equipment.put(EquipmentSlot.m_20747_(c.m_128461_("Slot")), ItemStack.m_41712_(c.m_128469_("Item")));
        }
        if (tag.m_128441_("SleepingX")) sleepingPos = new BlockPos(tag.m_128451_("SleepingX"), tag.m_128451_("SleepingY"), tag.m_128451_("SleepingZ"));
    }
    @Override public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!effects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : effects.values()) list.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
        ListTag eq = new ListTag();
        equipment.forEach((slot, stack) -> {
            if (stack.m_41619_()) return;
            CompoundTag c = new CompoundTag();
            c.m_128359_("Slot", slot.m_20751_());
            c.m_128365_("Item", stack.m_41739_(new CompoundTag()));
            eq.add(c);
        });
        if (!eq.isEmpty()) tag.m_128365_("Equipment", eq);
        if (sleepingPos != null) { tag.m_128405_("SleepingX", sleepingPos.m_123341_()); tag.m_128405_("SleepingY", sleepingPos.m_123342_()); tag.m_128405_("SleepingZ", sleepingPos.m_123343_()); }
    }

    // attributes and health
    public AttributeMap m_21204_() { return attributes; }
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0, Math.min(m_21233_(), health)); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public void m_7911_(float amount) { absorption = Math.max(0, amount); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    @Override public boolean m_6087_() { return !m_213877_(); }
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount > 0 && health > 0) m_21153_(health + amount);
    }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    // damage
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Minecraft, this hurt applies no knockback, shield blocking, Totem of Undying
        // rescue or hurt sound.
        if (m_6673_(source) || m_9236_() == null || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_5803_()) m_5796_();
        boolean full;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20916_ = 10;
            full = true;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (full) f_19864_ = true;
        if (m_21224_()) m_6667_(source);
        return true;
    }
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        // Only armor reduces the damage here: the Resistance effect and Protection enchantments
        // are not applied and worn armor loses no durability, unlike Minecraft, which does all
        // three.
        amount = m_21161_(source, amount);
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        amount -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount != 0) m_21153_(health - amount);
    }
    // Armour reduces damage as: damage * (1 - clamp(armor - damage / (2 + toughness / 4), armor / 5, 20) / 25).
    protected float m_21161_(DamageSource source, float amount) {
        if (source.m_269533_(BYPASSES_ARMOR)) return amount;
        float armor = m_21230_(), toughness = (float) m_21133_(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(armor / 5.0F, Math.min(armor - amount / f, 20.0F));
        return amount * (1.0F - g / 25.0F);
    }
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        m_20124_(Pose.DYING);
        if (m_9236_() instanceof ServerLevel) m_6668_(source);
    }
    protected void m_6668_(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        Collection<ItemEntity> old = captureDrops(drops);
        // Counts as hit by a player whenever the last attacker is a player, however long ago;
        // Minecraft instead uses a countdown that starts at each player hit.
        boolean hitByPlayer = lastHurtByMob instanceof Player;
        m_7625_(source, hitByPlayer);
        // Looting is always passed as 0 and the doMobLoot game rule is not checked, unlike
        // Minecraft, which reads the killer's Looting level and honours that rule.
        m_7472_(source, 0, hitByPlayer);
        m_5907_();
        m_21226_();
        captureDrops(old);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, hitByPlayer)))
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
    }
    /** The entity type's own loot table, <namespace>:entities/<path>, rolled into the drops. */
    protected void m_7625_(DamageSource source, boolean hitByPlayer) {
        ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(m_6095_());
        if (type == null || !(m_9236_() instanceof ServerLevel level)) return;
        // Only the origin parameter is supplied; Minecraft also passes this entity, the damage
        // source and, when known, the killer.
        LootParams params = new LootParams.Builder(level).m_287286_(LootContextParams.f_81460_, m_20182_())
                .m_287235_(new LootContextParamSet(Set.of(LootContextParams.f_81460_)));
        level.m_7654_().m_278653_().m_278676_(new ResourceLocation(type.m_135827_(), "entities/" + type.m_135815_()))
                .m_287214_(params, f_19796_.m_188505_()).forEach(this::m_19983_);
    }
    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) { }
    protected void m_5907_() { }
    protected void m_21226_() { }
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }
    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Unlike Minecraft, neither the Jump Boost effect nor the Forge fall event changes this
        // damage, and no landing sound plays.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = f_19797_; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    /**
     * Peaceful difficulty is not checked here, unlike Minecraft, where no player can be attacked
     * on Peaceful.
     */
    public boolean m_6779_(LivingEntity target) { return !(target instanceof Player p && (p.m_5833_() || p.m_7500_())) && target.m_6084_(); }
    public boolean m_7327_(Entity target) { return false; }

    // effects
    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        // Unlike Minecraft with Forge, no immunity check and no Forge effect event runs before a
        // new effect is stored.
        if (old == null) { effects.put(effect.m_19544_(), effect); effect.m_19544_().m_6385_(this, attributes, effect.m_19564_()); return true; }
        return old.m_19558_(effect);
    }
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance e = effects.remove(effect);
        if (e != null) effect.m_6386_(this, attributes, e.m_19564_());
        return e != null;
    }
    protected void m_21217_() {
        for (MobEffectInstance e : List.copyOf(effects.values())) if (!e.m_19552_(this)) m_21195_(e.m_19544_());
    }

    // equipment
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack getOffhandItem() { return m_21206_(); }
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { m_21008_(hand, stack); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }
    /**
     * Does nothing here; Minecraft broadcasts the item-break animation for the slot.
     */
    public void m_21166_(EquipmentSlot slot) { }
    public void m_21190_(InteractionHand hand) { }
    public void m_6674_(InteractionHand hand) { swinging = true; }
    public void m_21011_(InteractionHand hand, boolean broadcast) { m_6674_(hand); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    /** Equipment changed since the last tick: the old stack's attribute modifiers for that slot come off, the new stack's go on. */
    private void updateEquipmentModifiers() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.f_41583_), now = m_6844_(slot);
            // No Forge equipment-change event is posted when a slot changes, unlike Forge.
            if (ItemStack.m_41728_(last, now)) continue;
            last.m_41638_(slot).forEach((attribute, modifier) -> { AttributeInstance i = attributes.m_22146_(attribute); if (i != null) i.m_22130_(modifier); });
            attributes.m_22178_(now.m_41638_(slot));
            lastEquipment.put(slot, now.m_41777_());
        }
    }
    public void m_21053_(ItemEntity item) { }

    // item use
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public ItemStack m_21211_() { return useItem; }
    public int m_21212_() { return useItemRemaining; }
    public InteractionHand m_7655_() { return usedHand; }
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
        usedHand = hand;
    }
    protected void m_142106_(ItemStack stack) {
        if (stack.m_41619_()) return;
        LivingEntityUseItemEvent.Tick event = new LivingEntityUseItemEvent.Tick(this, stack, useItemRemaining);
        useItemRemaining = MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getDuration();
        if (useItemRemaining > 0) stack.m_41720_().m_5929_(m_9236_(), this, stack, useItemRemaining);
        if (--useItemRemaining <= 0 && !m_9236_().f_46443_) m_8095_();
    }
    protected void m_8095_() {
        if (useItem.m_41619_()) return;
        ItemStack copy = useItem.m_41777_();
        ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, copy, useItemRemaining, result);
        MinecraftForge.EVENT_BUS.post(event);
        if (result != useItem || event.getResultStack() != result) m_21008_(usedHand, event.getResultStack());
        m_5810_();
    }
    public void m_21253_() {
        if (!useItem.m_41619_()) {
            LivingEntityUseItemEvent.Stop event = new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining);
            if (!MinecraftForge.EVENT_BUS.post(event)) useItem.m_41720_().m_5551_(useItem, m_9236_(), this, event.getDuration());
        }
        m_5810_();
    }
    public void m_5810_() { useItem = ItemStack.f_41583_; useItemRemaining = 0; }
    public boolean m_21254_() { return m_6117_() && useItem.m_41720_().m_6164_(useItem) == net.minecraft.world.item.UseAnim.BLOCK; }

    // sleeping
    public Optional<BlockPos> m_21257_() { return Optional.ofNullable(sleepingPos); }
    public void m_21250_(BlockPos pos) { sleepingPos = pos; }
    public boolean m_5803_() { return sleepingPos != null; }
    public void m_5802_(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = m_9236_().m_8055_(pos);
        if (state.m_60734_().isBed(state, m_9236_(), pos, this)) state.m_60734_().setBedOccupied(state, m_9236_(), pos, this, true);
        m_21250_(pos); m_20124_(Pose.SLEEPING);
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5); m_20256_(Vec3.f_82478_);
    }
    public void m_5796_() {
        if (sleepingPos != null && m_9236_().m_46805_(sleepingPos)) {
            net.minecraft.world.level.block.state.BlockState state = m_9236_().m_8055_(sleepingPos);
            if (state.m_60734_().isBed(state, m_9236_(), sleepingPos, this)) state.m_60734_().setBedOccupied(state, m_9236_(), sleepingPos, this, false);
        }
        // Unlike Minecraft, the entity is not moved off the bed to a stand-up spot when it wakes.
        sleepingPos = null; m_20124_(Pose.STANDING);
    }
    /** Eating: the food's effects apply and one item is used up (players also gain the food value). */
    public ItemStack m_5584_(Level level, ItemStack food) {
        net.minecraft.world.food.FoodProperties props = food.getFoodProperties(this);
        if (props != null && !level.f_46443_)
            for (var pair : props.m_38749_()) if (level.f_46441_.m_188501_() < pair.getSecond()) m_7292_(new MobEffectInstance(pair.getFirst()));
        if (!(this instanceof Player p && p.m_150110_().f_35937_)) food.m_41774_(1);
        return food;
    }

    // movement
    public boolean m_6162_() { return false; }
    // On a climbable block, or in an open trapdoor above a ladder that faces the same way.
    public boolean m_6147_() {
        if (m_9236_() == null) return false;
        net.minecraft.world.level.block.state.BlockState feet = m_9236_().m_8055_(m_20183_()), below = m_9236_().m_8055_(m_20183_().m_7495_());
        return feet.m_204336_(net.minecraft.tags.BlockTags.f_13082_) || feet.m_60734_() instanceof net.minecraft.world.level.block.TrapDoorBlock && feet.m_61143_(net.minecraft.world.level.block.TrapDoorBlock.f_57514_)
            && below.m_60713_(net.minecraft.world.level.block.Blocks.f_50155_) && below.m_61143_(net.minecraft.world.level.block.LadderBlock.f_54337_) == feet.m_61143_(net.minecraft.world.level.block.TrapDoorBlock.f_54117_);
    }
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public void m_6862_(boolean jumping) { this.jumping = jumping; }
    protected float m_6118_() { return 0.42F; }
    protected void m_6135_() { Vec3 m = m_20184_(); m_20334_(m.f_82479_, m_6118_(), m.f_82481_); }
    public float m_6080_() { return f_20885_; }
    public void m_5616_(float rot) { f_20885_ = rot; }
    public void m_5618_(float rot) { f_20883_ = rot; }
    public boolean m_21515_() { return !m_9236_().f_46443_; }
    protected void m_6140_() { }
    public void m_7023_(Vec3 input) {
        double gravity = m_20068_() ? 0 : 0.08;
        boolean wet = m_20069_();
        // Ground friction is fixed at that of an ordinary block, so ice or slime slow the entity
        // like stone, unlike Minecraft, which reads each block's friction.
        float friction = m_20096_() ? 0.546F : 0.91F;
        float moveSpeed = wet ? 0.02F : m_20096_() ? m_6113_() : 0.02F; // on ground of ordinary friction (0.6) the speed as it is
        m_19920_(moveSpeed, input);
        if (m_6147_()) { Vec3 m = m_20184_(); m_20334_(m.f_82479_, Math.max(m.f_82480_, -0.15), m.f_82481_); }
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 m = m_20184_();
        if (f_19862_ && m_6147_()) m = new Vec3(m.f_82479_, 0.2, m.f_82481_);
        double dy = wet ? m.f_82480_ * 0.8 - gravity / 16 : (m.f_82480_ - gravity) * 0.98;
        float f = wet ? 0.8F : friction;
        m_20334_(m.f_82479_ * f, dy, m.f_82481_ * f);
    }
    public void m_19920_(float amount, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.m_82541_() : input).m_82490_(amount);
        double s = Math.sin(Math.toRadians(m_146908_())), c = Math.cos(Math.toRadians(m_146908_()));
        m_20256_(m_20184_().m_82520_(v.f_82479_ * c - v.f_82481_ * s, v.f_82480_, v.f_82481_ * c + v.f_82479_ * s));
    }
    public void m_8107_() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 m = m_20184_();
        m_20334_(Math.abs(m.f_82479_) < 0.003 ? 0 : m.f_82479_, Math.abs(m.f_82480_) < 0.003 ? 0 : m.f_82480_, Math.abs(m.f_82481_) < 0.003 ? 0 : m.f_82481_);
        if (m_21515_() && !m_21224_()) m_6140_();
        if (jumping && m_20096_() && noJumpDelay == 0) { m_6135_(); noJumpDelay = 10; }
        f_20900_ *= 0.98F; f_20902_ *= 0.98F;
        if (!m_21224_() && !m_20159_() && m_21515_()) m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        m_6138_();
    }
    protected void m_6138_() {
        if (m_9236_() == null) return;
        for (Entity other : m_9236_().m_6249_(this, m_20191_(), e -> e.m_6094_())) m_7324_(other);
    }
    protected void m_7324_(Entity other) {
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05; dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        if (!m_20160_() && m_6094_()) m_5997_(-dx, 0, -dz);
        if (!other.m_20160_()) other.m_5997_(dx, 0, dz);
    }
    @Override public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (!m_9236_().f_46443_) updateEquipmentModifiers();
        f_20884_ = f_20883_; f_20886_ = f_20885_;
        if (f_19802_ > 0) f_19802_--;
        if (f_20916_ > 0) f_20916_--;
        if (m_6117_()) {
            if (m_21120_(usedHand).m_41720_() == useItem.m_41720_() && !m_21120_(usedHand).m_41619_()) { useItem = m_21120_(usedHand); m_142106_(useItem); } else m_5810_();
        }
        if (!m_9236_().f_46443_) m_21217_();
        if (m_21224_()) m_6153_(); else m_8107_();
        swinging = false;
    }

    // sounds
    protected SoundEvent m_7515_() { return null; }
    /**
     * Hurt and death sounds are null here, where Minecraft's base class gives the generic hurt and
     * death sounds.
     */
    protected SoundEvent m_5592_() { return null; }
    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected float m_6121_() { return 1.0F; }
    /**
     * Pitch is fixed here; Minecraft adds a random spread of up to 0.2 either way around 1.0 or
     * 1.5.
     */
    public float m_6100_() { return m_6162_() ? 1.5F : 1.0F; }

}
