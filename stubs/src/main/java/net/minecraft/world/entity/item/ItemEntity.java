// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.item.ItemExpireEvent;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age, pickupDelay, health = 5;
    private UUID thrower, target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_32045_(stack);
        m_146922_(f_19796_.m_188501_() * 360.0F);
        lifespan = 6000;
    }
    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { item = stack; }
    public int m_32059_() { return age; }
    public void m_32060_() { pickupDelay = 10; }
    public void m_32061_() { pickupDelay = 0; }
    public void m_32010_(int delay) { pickupDelay = delay; }
    public boolean m_32063_() { return pickupDelay > 0; }
    public void m_32052_(UUID thrower) { this.thrower = thrower; }
    public void m_266426_(UUID target) { this.target = target; }
    public static boolean m_32026_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && a.m_41613_() + b.m_41613_() <= a.m_41741_() && ItemStack.m_150942_(a, b);
    }
    @Override public boolean m_6087_() { return false; }

    /**
     * Unlike the game's tick, this one never merges with nearby item entities and never rises in
     * water or lava. Ground friction is also fixed at 0.588 (0.6 × 0.98) rather than taken from
     * the block underneath, so items slide on ice just as they do on stone.
     */
    @Override public void m_8119_() {
        if (item.m_41619_()) { m_146870_(); return; }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        float friction = m_20096_() ? 0.588F : 0.98F;
        m_20256_(m_20184_().m_82542_(friction, 0.98, friction));
        if (m_20096_() && m_20184_().f_82480_ < 0) m_20256_(m_20184_().m_82542_(1.0, -0.5, 1.0));
        if (age != -32768) age++;
        if (!m_9236_().f_46443_ && age >= lifespan) {
            ItemExpireEvent event = new ItemExpireEvent(this, 6000);
            if (MinecraftForge.EVENT_BUS.post(event)) lifespan += event.getExtraLife(); else m_146870_();
        }
    }

    /** A player touching the item picks it up (after the delay) unless a pickup handler cancels it. */
    @Override public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0) return;
        int hook = ForgeEventFactory.onItemPickup(this, player);
        if (hook < 0) return;
        ItemStack copy = item.m_41777_();
        int count = item.m_41613_();
        if (target != null && !target.equals(player.m_20148_()) && lifespan - age > 200) return;
        // After take, the game also awards the item-picked-up statistic and calls the player's
        // onItemPickup; this stub does neither.
        if (hook == 1 || count <= 0 || player.m_150109_().m_36054_(item)) {
            copy.m_41764_(copy.m_41613_() - item.m_41613_());
            ForgeEventFactory.firePlayerItemPickupEvent(player, this, copy);
            player.m_7938_(this, count);
            if (item.m_41619_()) { m_146870_(); item.m_41764_(count); }
        }
    }

    @Override protected void m_8097_() { }
    @Override public void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) health);
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }
    @Override public void m_7378_(CompoundTag tag) {
        health = tag.m_128448_("Health");
        age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (item.m_41619_()) m_146870_();
    }
}
