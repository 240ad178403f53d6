// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** No skins are downloaded here: a player shows the default skin its UUID selects. */
public abstract class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }

    /** The game mode comes from this player's tab-list entry, as the server reported it. */
    private PlayerInfo playerInfo() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null ? null : connection.m_104949_(m_20148_());
    }

    @Override
    public boolean m_5833_() {
        PlayerInfo info = playerInfo();
        return info != null && info.m_105325_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        PlayerInfo info = playerInfo();
        return info != null && info.m_105325_() == GameType.CREATIVE;
    }

    public boolean isSkinLoaded() {
        return false;
    }

    public ResourceLocation getSkinTextureLocation() {
        return new ResourceLocation("minecraft", "textures/entity/player/" + (slimByDefault() ? "slim/alex" : "wide/steve") + ".png");
    }

    public String getModelName() {
        return slimByDefault() ? "slim" : "default";
    }

    public String m_108564_() {
        return getModelName();
    }

    private boolean slimByDefault() {
        return (m_20148_().hashCode() & 1) == 1;
    }
}
