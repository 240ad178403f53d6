// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    private final ClientRecipeBook recipeBook;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection, ClientRecipeBook recipeBook) {
        super(level, profile);
        this.f_108617_ = connection;
        this.recipeBook = recipeBook;
    }

    public ClientRecipeBook m_108631_() {
        return recipeBook;
    }
}
