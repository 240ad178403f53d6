/*
 * Describes one shot for client-side visuals: shooter entity id, silenced flag, weapon registry
 * id, an optional per-weapon UUID and the firing hand. forWeapon builds it,
 * ClientWeaponVisuals.handleShot receives it, and matchesHeld decides whether a held stack is the
 * weapon that fired.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.client.ClientWeaponVisuals;
import com.torvatia.lastdays.combat.WeaponMagazineState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record ShotVisualPacket(int shooterId, boolean silenced, ResourceLocation itemId, UUID weaponId, InteractionHand hand) {
    /**
     * Four-field form; the hand defaults to MAIN_HAND.
     */
    public ShotVisualPacket(int shooter, boolean silenced, ResourceLocation item, UUID weapon) { this(shooter, silenced, item, weapon, InteractionHand.MAIN_HAND); }

    public static ShotVisualPacket forWeapon(LivingEntity shooter, boolean silenced, ItemStack source) {
        ShotVisualPacket old = forWeapon(shooter.m_19879_(), silenced, source);
        // OFF_HAND is chosen only when source is the same object as shooter.m_21206_(); an equal
        // but separate stack counts as MAIN_HAND.
        return new ShotVisualPacket(old.shooterId, old.silenced, old.itemId, old.weaponId,
                shooter.m_21206_() == source ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    public static ShotVisualPacket forWeapon(int shooterId, boolean silenced, ItemStack source) {
        return new ShotVisualPacket(shooterId, silenced, ForgeRegistries.ITEMS.getKey(source.m_41720_()), WeaponMagazineState.id(source));
    }

    public static void encode(ShotVisualPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.shooterId);
        buffer.writeBoolean(packet.silenced);
        buffer.m_130085_(packet.itemId);
        // A presence flag goes before the UUID, so a weapon without an id costs only one false
        // boolean.
        buffer.writeBoolean(packet.weaponId != null);
        if (packet.weaponId != null) buffer.m_130077_(packet.weaponId);
        // The hand travels as a single boolean, true meaning OFF_HAND.
        buffer.writeBoolean(packet.hand == InteractionHand.OFF_HAND);
    }

    public static ShotVisualPacket decode(FriendlyByteBuf buffer) {
        int shooter = buffer.m_130242_();
        boolean silenced = buffer.readBoolean();
        ResourceLocation item = buffer.m_130281_();
        UUID weapon = buffer.readBoolean() ? buffer.m_130259_() : null;
        return new ShotVisualPacket(shooter, silenced, item, weapon, buffer.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    public boolean matchesHeld(ItemStack held, boolean local) {
        if (!itemId.equals(ForgeRegistries.ITEMS.getKey(held.m_41720_()))) return false;
        UUID heldId = WeaponMagazineState.id(held);
        // With an id, the held stack must carry the same id. A non-local holder whose stack has no
        // id also matches: weaponId A against heldId null passes when local is false and fails
        // when local is true.
        if (weaponId != null) return weaponId.equals(heldId) || !local && heldId == null;
        // Without an id, the shot matches only stacks that WeaponMagazineState does not handle
        // actions for.
        return !WeaponMagazineState.handlesActions(held);
    }

    public static void handle(ShotVisualPacket packet, Supplier<NetworkEvent.Context> context) {
        ClientWeaponVisuals.handleShot(packet);
    }
}
