/*
 * Provides an entity-interaction handler with an empty body, so calling it has no effect.
 */
package com.torvatia.lastdays.maintenance;

import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class TechnicianRepairEvents {
    // Intentionally a no-op.
    public static void interact(PlayerInteractEvent.EntityInteract event) {}
}
