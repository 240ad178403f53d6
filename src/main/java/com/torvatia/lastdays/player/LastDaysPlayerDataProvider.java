package com.torvatia.lastdays.player;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one player's LastDaysPlayerData for its whole life and exposes it as PLAYER_DATA. The data
 * object outlives invalidation: once the entity's capabilities are revived, the next lookup gets a
 * new handle to the same data, while handles given out earlier stay empty.
 */
public final class LastDaysPlayerDataProvider implements ICapabilitySerializable<CompoundTag> {
    private final LastDaysPlayerData data = new LastDaysPlayerData();
    private LazyOptional<LastDaysPlayerData> handle = LazyOptional.of(() -> data);

    @NotNull @Override public <T> LazyOptional<T> getCapability(@NotNull final Capability<T> capability, @Nullable final Direction side) {
        if (capability != LastDaysCapabilities.PLAYER_DATA) return LazyOptional.empty();
        // An invalidated handle is never reused. The entity asks only while its capabilities are
        // valid, so a lookup after reviveCaps lands here and gets a fresh one.
        if (!handle.isPresent()) handle = LazyOptional.of(() -> data);
        return handle.cast();
    }

    /** Registered as the entity's invalidation listener. */
    public void invalidate() {
        handle.invalidate();
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.save();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.load(tag);
    }
}
