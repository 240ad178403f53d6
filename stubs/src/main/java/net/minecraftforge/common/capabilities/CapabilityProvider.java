// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base of objects carrying capabilities (entities, block entities, stacks): {@link #gatherCapabilities()} posts
 * AttachCapabilitiesEvent on the Forge bus and keeps what listeners attached.
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) { this.baseClass = baseClass; }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps.clear();
        caps.putAll(event.getCapabilities());
        listeners.clear();
        listeners.addAll(event.getListeners());
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider p : caps.values()) {
            LazyOptional<T> found = p.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        listeners.forEach(Runnable::run);
    }

    public void reviveCaps() { valid = true; }

    /** Saved form of every serializable attachment, keyed by its id. */
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        // Gives an empty tag even when nothing is attached, unlike Forge, which returns null when
        // no capabilities were gathered.
        CompoundTag out = new CompoundTag();
        caps.forEach((id, p) -> { if (p instanceof INBTSerializable<?> s) out.m_128365_(id.toString(), ((INBTSerializable<Tag>) s).serializeNBT()); });
        return out;
    }

    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        caps.forEach((id, p) -> {
            if (p instanceof INBTSerializable<?> s && tag.m_128441_(id.toString())) ((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128423_(id.toString()));
        });
    }
}
