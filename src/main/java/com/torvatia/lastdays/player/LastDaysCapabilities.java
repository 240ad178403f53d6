/*
 * Holds the capability handle for per-player LastDaysPlayerData, obtained from CapabilityManager
 * through an anonymous CapabilityToken.
 */
package com.torvatia.lastdays.player;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class LastDaysCapabilities {
    public static final Capability<LastDaysPlayerData> PLAYER_DATA = CapabilityManager.get(new CapabilityToken<>() {});
    private LastDaysCapabilities() {}
}
