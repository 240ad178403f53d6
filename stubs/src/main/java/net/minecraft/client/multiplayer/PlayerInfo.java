// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

/** A tab-list entry; no skin is ever downloaded here, so the default skin of the UUID is reported. */
public class PlayerInfo {
    private final GameProfile profile;
    private final GameType gameMode;

    public PlayerInfo(GameProfile profile, GameType gameMode) {
        this.profile = profile;
        this.gameMode = gameMode;
    }

    public GameType m_105325_() {
        return gameMode;
    }

    public boolean m_105335_() {
        return false;
    }

    public String m_105336_() {
        return (profile.getId().hashCode() & 1) == 1 ? "slim" : "default";
    }

    public ResourceLocation m_105337_() {
        return new ResourceLocation("minecraft", "textures/entity/player/"
                + ("slim".equals(m_105336_()) ? "slim/alex" : "wide/steve") + ".png");
    }
}
