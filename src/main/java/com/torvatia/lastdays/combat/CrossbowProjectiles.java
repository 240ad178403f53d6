/*
 * Spawns the projectile for a crossbow shot from the round in the weapon's LOADED slot, and
 * returns the new AbstractArrow, or null when the shot does not happen. The entity is configured
 * and passed to m_7967_ before CrossbowWeaponMechanics.fireArrow removes the round. If fireArrow
 * spends nothing, the spawned arrow goes through m_146870_ and the caller gets null.
 */
package com.torvatia.lastdays.combat;

import com.torvatia.lastdays.animation.VanillaArrowFlight;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CrossbowProjectiles {
    private CrossbowProjectiles() {
    }

    public static AbstractArrow fire(ServerPlayer player, ItemStack weapon, int damage, float spread) {
        if (!CrossbowWeaponMechanics.supports(weapon)
                || player.m_21205_() != weapon
                || !player.m_6084_()
                || player.m_5833_()
                || player.m_20142_()
                || WeaponMagazineState.busy(weapon)
                || !CrossbowWeaponMechanics.read(weapon).loaded()) {
            return null;
        }

        var loaded = WeaponMagazineState.stack(WeaponMagazineState.read(weapon), CrossbowWeaponMechanics.LOADED);
        // Only a stack of exactly one Items.f_42412_ is accepted, which is the shape that
        // startReload reserves and the seat event stores.
        if (!loaded.m_150930_(Items.f_42412_) || loaded.m_41613_() != 1) {
            return null;
        }

        AbstractArrow arrow = ((ArrowItem) loaded.m_41720_()).m_6394_(player.m_284548_(), loaded, player);
        float velocity = VanillaArrowFlight.CROSSBOW_SPEED;
        // Damage is divided by the launch velocity before it is passed to m_36781_. For example, a
        // damage of 9 with a velocity of 3 sets 3.
        arrow.m_36781_(damage / velocity);
        arrow.m_36793_(true);
        arrow.f_36705_ = AbstractArrow.Pickup.ALLOWED;
        arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, velocity, spread);

        if (!player.m_284548_().m_7967_(arrow)) {
            return null;
        }

        if (CrossbowWeaponMechanics.fireArrow(player, weapon).m_41619_()) {
            arrow.m_146870_();
            return null;
        }
        return arrow;
    }
}
