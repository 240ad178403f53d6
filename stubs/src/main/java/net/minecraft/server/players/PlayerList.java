// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

// The players on a server; they join into their level and are saved to playerdata/<uuid>.dat.
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public int m_11312_() { return 10; }
    // Server operators (by profile id) have every permission level.
    public void op(com.mojang.authlib.GameProfile profile) { ops.add(profile.getId()); }
    public boolean isOp(com.mojang.authlib.GameProfile profile) { return ops.contains(profile.getId()); }
    public boolean m_11316_() { return false; }

    /** A player joins: what was saved of it in this world (playerdata/<uuid>.dat) is read back first. */
    public void join(ServerPlayer player) {
        File file = file(player);
        if (file.isFile()) {
            try {
                player.m_20258_(NbtIo.m_128937_(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        server.m_129927_().m_11029_(player.m_36316_());
        player.m_284548_().m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.m_146870_();
        players.remove(player);
    }

    /**
     * A dead player comes back as the given new one (the client's respawn button): copied from the old, placed at its
     * respawn point while that still offers a spot (else the point is lost) or at the world spawn, then the respawn event.
     */
    public ServerPlayer respawn(ServerPlayer old, ServerPlayer player) {
        players.remove(old);
        old.m_284548_().m_143261_(old, Entity.RemovalReason.DISCARDED);
        player.m_20234_(old.m_19879_());
        player.restoreFrom(old, false);
        ServerLevel level = old.m_8961_() == null ? null : server.m_129880_(old.m_8963_());
        Optional<Vec3> spot = level == null ? Optional.empty() : Player.m_36130_(level, old.m_8961_(), old.m_8962_(), old.respawnForced(), false);
        if (spot.isEmpty()) {
            level = server.m_129783_();
            player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
            spot = Optional.of(new Vec3(level.m_220360_().m_123341_() + 0.5, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5));
        }
        player.m_284535_(level);
        player.m_7678_(spot.get().f_82479_, spot.get().f_82480_, spot.get().f_82481_, player.m_8962_(), 0.0F);
        players.add(player);
        level.m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    private File file(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat").toFile();
    }

    private void save(ServerPlayer player) {
        File file = file(player);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void m_11302_() { for (ServerPlayer player : players) save(player); }
}
