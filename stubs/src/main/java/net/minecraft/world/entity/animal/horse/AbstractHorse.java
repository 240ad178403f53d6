// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Slot 0 holds the saddle, slot 1 the armour (or carpet), the rest is the chest. */
public abstract class AbstractHorse extends Animal {
    private static final UUID ARMOR_MODIFIER = UUID.fromString("556E1665-8B10-40C8-8F9D-CF9B1667F295");
    protected SimpleContainer f_30520_;
    private boolean tamed;
    private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); m_30625_(); }
    public static AttributeSupplier.Builder m_30627_() {
        // Minecraft's base horse attributes also include jump strength, which this stub leaves
        // out.
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 53.0).m_22268_(Attributes.f_22279_, 0.225);
    }
    protected int m_7506_() { return 2; }
    protected void m_30625_() {
        SimpleContainer old = f_30520_;
        // Changes to the equipment slots update the armour at once, as the horse listens to its own inventory.
        f_30520_ = new SimpleContainer(m_7506_()) { @Override public void m_6596_() { m_7493_(); } };
        if (old != null) for (int i = 0; i < Math.min(old.m_6643_(), f_30520_.m_6643_()); i++) f_30520_.m_6836_(i, old.m_8020_(i));
    }
    public boolean m_149511_(Container container) { return f_30520_ != container; }
    public boolean hasInventoryChanged(Container container) { return m_149511_(container); }
    public boolean m_30614_() { return tamed; }
    public void m_30651_(boolean tamed) { this.tamed = tamed; }
    public void m_30586_(UUID owner) { this.owner = owner; }
    public boolean m_6741_() { return m_6084_() && !m_6162_() && tamed; }
    public boolean m_6254_() { return !f_30520_.m_8020_(0).m_41619_(); }
    public boolean m_7482_() { return false; }
    public boolean m_7481_() { return !f_30520_.m_8020_(1).m_41619_(); }
    public boolean m_6010_(ItemStack stack) { return armorValue(stack) > 0; }
    protected static int armorValue(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null || !id.m_135815_().endsWith("_horse_armor")) return 0;
        return switch (id.m_135815_()) { case "leather_horse_armor" -> 3; case "golden_horse_armor" -> 7; case "diamond_horse_armor" -> 11; default -> 5; };
    }
    /**
     * Unlike Minecraft, this stub gives null for other slot numbers instead of deferring to the
     * entity's slot access. Its setter also accepts any stack, where Minecraft rejects a
     * non-saddle in slot 0 and non-armour in slot 1.
     */
    public SlotAccess m_141942_(int slot) {
        int index = slot == 400 ? 0 : slot == 401 ? 1 : slot >= 500 ? slot - 500 + 2 : -1;
        if (index < 0 || index >= f_30520_.m_6643_()) return null;
        return new SlotAccess() {
            public ItemStack m_142196_() { return f_30520_.m_8020_(index); }
            public boolean m_142104_(ItemStack stack) { f_30520_.m_6836_(index, stack); m_7493_(); return true; }
        };
    }
    public void m_213583_(Player player) {
        if (!m_9236_().f_46443_ && (!m_20160_() || m_20365_(player)) && m_30614_() && player instanceof ServerPlayer sp) sp.m_6658_(this, f_30520_);
    }
    // Applies the worn armour as an armour modifier; called whenever the equipment slots change.
    protected void m_7493_() {
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        if (armor == null) return;
        armor.m_22120_(ARMOR_MODIFIER);
        int value = m_7482_() ? armorValue(f_30520_.m_8020_(1)) : 0;
        if (value > 0) armor.m_22118_(new AttributeModifier(ARMOR_MODIFIER, "Horse armor bonus", value, AttributeModifier.Operation.ADDITION));
    }
    @Override public void m_8119_() { super.m_8119_(); if (!m_9236_().f_46443_) m_7493_(); }
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) { return null; }
    /**
     * Minecraft stores the saddle under its own SaddleItem key and also saves temper and breeding
     * state. This stub puts every nonempty slot, saddle included, into one Items list.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", tamed);
        if (owner != null) tag.m_128362_("Owner", owner);
        ListTag items = new ListTag();
        for (int i = 0; i < f_30520_.m_6643_(); i++) {
            ItemStack s = f_30520_.m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag t = s.m_41739_(new CompoundTag());
            t.m_128405_("Slot", i);
            items.add(t);
        }
        tag.m_128365_("Items", items);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        tamed = tag.m_128471_("Tame");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        m_30625_();
        for (Tag raw : tag.m_128437_("Items", 10)) {
            CompoundTag t = (CompoundTag) raw;
            int slot = t.m_128451_("Slot");
            if (slot >= 0 && slot < f_30520_.m_6643_()) f_30520_.m_6836_(slot, ItemStack.m_41712_(t));
        }
        m_7493_();
    }
}
