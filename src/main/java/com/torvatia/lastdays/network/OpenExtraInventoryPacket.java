/*
 * Client-to-server request to open the extra inventory screen, carrying a storage scroll row
 * offset. The server looks up the sending player, turns away anyone in the zombie role, and opens
 * an ExtraInventoryMenu through NetworkHooks with the offset passed in unchanged.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.gameplay.ZombieRole;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public final class OpenExtraInventoryPacket {
    private final int storageScrollRowOffset;

    /**
     * Requests the menu at row offset 0.
     */
    public OpenExtraInventoryPacket() {
        this(0);
    }

    public OpenExtraInventoryPacket(int storageScrollRowOffset) {
        this.storageScrollRowOffset = storageScrollRowOffset;
    }
    public static void encode(OpenExtraInventoryPacket packet, FriendlyByteBuf buffer) {
        // The offset is the packet's only field, written with m_130130_ and read back with the
        // matching m_130242_ in decode.
        buffer.m_130130_(packet.storageScrollRowOffset);
    }

    public static OpenExtraInventoryPacket decode(FriendlyByteBuf buffer) {
        return new OpenExtraInventoryPacket(buffer.m_130242_());
    }

    public static void handle(OpenExtraInventoryPacket packet,
                              Supplier<NetworkEvent.Context> context) {
        // Nothing opens when there is no sending player or the sender is a zombie. The anonymous
        // MenuProvider gives the title from the translation key and builds the menu from the
        // window id, the player's inventory and the received offset.
        ServerPlayer player=context.get().getSender();if(player!=null&&!ZombieRole.isZombie(player))NetworkHooks.openScreen(player,new MenuProvider(){public Component m_5446_(){return Component.m_237115_("container.lastdays.extra_inventory");}@Nullable public AbstractContainerMenu m_7208_(int id,Inventory inventory,Player viewer){return new ExtraInventoryMenu(id,inventory,packet.storageScrollRowOffset);}});
    }
}
