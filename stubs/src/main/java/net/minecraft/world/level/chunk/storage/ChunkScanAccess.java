// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

@FunctionalInterface
public interface ChunkScanAccess {
    CompletableFuture<Void> m_196358_(ChunkPos pos, StreamTagVisitor visitor);
}
