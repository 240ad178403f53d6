// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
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

    public void join(ServerPlayer player) {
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

    private void save(ServerPlayer player) {
        File file = server.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat").toFile();
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void m_11302_() { for (ServerPlayer player : players) save(player); }
}
