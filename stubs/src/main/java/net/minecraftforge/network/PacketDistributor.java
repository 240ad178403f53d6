// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who a client-bound message goes to. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    /** The entity itself if it is a player (no other client tracks anything here). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> e instanceof ServerPlayer p ? List.of(p) : List.of());
    private final Function<T, List<ServerPlayer>> recipients;

    private PacketDistributor(Function<T, List<ServerPlayer>> recipients) { this.recipients = recipients; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> recipients.apply(input.get())); }

    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }
}
