// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Llama extends AbstractChestedHorse {
    private int strength = 1;

    public Llama(EntityType<? extends Llama> type, Level level) { super(type, level); }
    public int m_30823_() { return strength; }
    private void setStrength(int strength) { this.strength = Math.max(1, Math.min(5, strength)); }
    @Override public int m_7488_() { return m_30502_() ? strength : 0; }
    @Override public boolean m_6741_() { return false; }
    @Override public boolean m_7482_() { return true; }
    /**
     * The id only has to end in "_carpet", so moss_carpet also counts here; the game accepts only
     * items in the wool carpets tag.
     */
    @Override public boolean m_6010_(ItemStack stack) { net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()); return id != null && id.m_135815_().endsWith("_carpet"); }
    @Override public void m_7380_(CompoundTag tag) { tag.m_128405_("Strength", strength); super.m_7380_(tag); }
    @Override public void m_7378_(CompoundTag tag) { setStrength(tag.m_128451_("Strength")); super.m_7378_(tag); }
}
