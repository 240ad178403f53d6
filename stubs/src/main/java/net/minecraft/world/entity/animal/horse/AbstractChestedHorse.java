// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractChestedHorse extends AbstractHorse {
    private static final java.util.function.Supplier<net.minecraft.world.item.Item> CHEST = () -> net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation("chest"));
    private boolean chest;

    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) { super(type, level); }
    public boolean m_30502_() { return chest; }
    /**
     * Minecraft's setter only sets the chest flag and rebuilds the inventory in a separate call;
     * this stub rebuilds it here at once.
     */
    public void m_30504_(boolean chest) { this.chest = chest; m_30625_(); }
    public int m_7488_() { return 5; }
    @Override protected int m_7506_() { return chest ? 2 + 3 * m_7488_() : 2; }
    @Override public SlotAccess m_141942_(int slot) {
        if (slot != 499) return super.m_141942_(slot);
        return new SlotAccess() {
            public ItemStack m_142196_() { return chest ? new ItemStack(CHEST.get()) : ItemStack.f_41583_; }
            public boolean m_142104_(ItemStack stack) {
                if (stack.m_41619_()) { if (chest) { m_30504_(false); } return true; }
                if (!stack.m_150930_(CHEST.get())) return false;
                if (!chest) m_30504_(true);
                return true;
            }
        };
    }
    @Override public void m_7380_(CompoundTag tag) { tag.m_128379_("ChestedHorse", chest); super.m_7380_(tag); }
    @Override public void m_7378_(CompoundTag tag) { chest = tag.m_128471_("ChestedHorse"); super.m_7378_(tag); }
}
