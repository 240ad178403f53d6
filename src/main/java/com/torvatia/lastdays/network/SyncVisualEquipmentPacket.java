/*
 * Server-to-client sync of one player's visible gear: equipment stacks for the slots in
 * VISUAL_EQUIPMENT_SLOTS, eight accessory stacks and a zombie-role flag. On arrival,
 * ClientPlayerData gets the gear first and then the zombie visual state.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record SyncVisualEquipmentPacket(UUID playerId, ItemStack[] equipment, ItemStack[] accessories, boolean zombieRole) {
    public SyncVisualEquipmentPacket(UUID id, ItemStack[] equipment, ItemStack[] accessories) { this(id, equipment, accessories, false); }
    public static void encode(SyncVisualEquipmentPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId); buffer.writeBoolean(packet.zombieRole);
        // Only indices listed in VISUAL_EQUIPMENT_SLOTS are sent. The equipment array must cover
        // each of those indices, and the accessories array must hold at least eight entries.
        for (int slot : LastDaysPlayerData.VISUAL_EQUIPMENT_SLOTS) buffer.m_130055_(packet.equipment[slot]);
        for (int slot = 0; slot < 8; slot++) buffer.m_130055_(packet.accessories[slot]);
    }
    public static SyncVisualEquipmentPacket decode(FriendlyByteBuf buffer) {
        UUID playerId = buffer.m_130259_();
        boolean zombieRole = buffer.readBoolean();
        ItemStack[] equipment = new ItemStack[LastDaysPlayerData.EQUIPMENT_SLOT_COUNT];
        // Every slot is first set to ItemStack.f_41583_, so slots that are not sent stay non-null
        // in the full EQUIPMENT_SLOT_COUNT array.
        for (int i = 0; i < equipment.length; i++) equipment[i] = ItemStack.f_41583_;
        // Stacks are read back into the same indices in the same iteration order used by encode.
        for (int slot : LastDaysPlayerData.VISUAL_EQUIPMENT_SLOTS) equipment[slot] = buffer.m_130267_();
        ItemStack[] accessories = new ItemStack[8];
        for (int slot = 0; slot < accessories.length; slot++) accessories[slot] = buffer.m_130267_();
        return new SyncVisualEquipmentPacket(playerId, equipment, accessories, zombieRole);
    }
    public static void handle(SyncVisualEquipmentPacket packet, Supplier<NetworkEvent.Context> context) {
        ClientPlayerData.updateEquipment(packet.playerId,packet.equipment,packet.accessories);ClientPlayerData.updateZombieVisual(packet.playerId,packet.zombieRole);
    }
}
