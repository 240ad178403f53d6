// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    public static void openScreen(ServerPlayer player, MenuProvider provider) { openScreen(player, provider, buf -> { }); }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) { openScreen(player, provider, buf -> buf.m_130064_(pos)); }

    /** Opens the menu on the server side; the extra data's bytes go to the client with the open screen, for the menu type's factory. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        ByteBuf buffer = Unpooled.buffer();
        try {
            extraData.accept(new FriendlyByteBuf(buffer));
            player.openScreen(provider, ByteBufUtil.getBytes(buffer));
        } finally {
            buffer.release();
        }
    }

    /** The spawn packet of a mod entity (nothing is sent here). */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return new Packet<>() { }; }
}
