// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** The client's own player. The server moves the server's player by this one's input; this one takes the server's state each tick. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    private final ClientRecipeBook recipeBook;
    private float sentYaw, sentPitch;
    private int sentSlot;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection, ClientRecipeBook recipeBook) {
        super(level, profile);
        this.f_108617_ = connection;
        this.recipeBook = recipeBook;
    }

    public ClientRecipeBook m_108631_() {
        return recipeBook;
    }

    private ServerPlayer server() {
        return f_108617_ == null ? null : f_108617_.serverPlayer();
    }

    /** Closing a menu also closes the server player's (the close packet's part), and the open screen. */
    @Override
    public void m_6915_() {
        ServerPlayer server = server();
        if (server != null) server.m_6915_();
        super.m_6915_();
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * What the client sends each tick: a turn or hotbar slot chosen on this side since the last one sent, and the held movement keys
     * as the server player's input (sneaking moves at 0.3 of the speed), by which the server moves it.
     */
    public void sendInput(Options keys) {
        ServerPlayer server = server();
        if (server == null) return;
        if (m_146908_() != sentYaw || m_146909_() != sentPitch) {
            server.m_146922_(m_146908_());
            server.m_146926_(m_146909_());
            server.m_5616_(m_146908_());
        }
        if (m_150109_().f_35977_ != sentSlot) server.m_150109_().f_35977_ = m_150109_().f_35977_;
        boolean sneak = keys.f_92090_.m_90857_();
        float scale = sneak ? 0.3F : 1.0F;
        server.f_20902_ = ((keys.f_92085_.m_90857_() ? 1 : 0) - (keys.f_92087_.m_90857_() ? 1 : 0)) * scale;
        server.f_20900_ = ((keys.f_92086_.m_90857_() ? 1 : 0) - (keys.f_92088_.m_90857_() ? 1 : 0)) * scale;
        server.m_6862_(keys.f_92089_.m_90857_());
        server.m_20260_(sneak);
    }

    /** Takes the server player's state as its packets carry it: place, turn, motion, health, food, experience, abilities, item in use, unlocked recipes, open menu. */
    public void follow(ServerPlayer server) {
        m_20234_(server.m_19879_());
        sentSlot = server.m_150109_().f_35977_;
        m_7678_(server.m_20185_(), server.m_20186_(), server.m_20189_(), sentYaw = server.m_146908_(), sentPitch = server.m_146909_());
        m_20256_(server.m_20184_());
        m_6853_(server.m_20096_());
        m_20260_(server.m_6144_());
        m_21153_(server.m_21223_());
        CompoundTag tag = new CompoundTag();
        server.m_36324_().m_38719_(tag);
        server.m_150110_().m_35945_(tag);
        m_36324_().m_38715_(tag);
        m_150110_().m_35950_(tag);
        f_36078_ = server.f_36078_;
        f_36079_ = server.f_36079_;
        f_36080_ = server.f_36080_;
        if (recipeBook != null) recipeBook.copyOverData(server.recipeBook());
        if (!server.m_6117_()) m_5810_();
        else if (!m_6117_()) m_6672_(server.m_7655_());
        // A menu the server closed (its open one is another) closes here too, with its screen.
        if (f_36096_ != f_36095_ && f_36096_.f_38840_ != server.f_36096_.f_38840_) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen && screen.m_6262_() == f_36096_) minecraft.m_91152_(null);
            super.m_6915_();
        }
    }
}
