/*
 * The menu wraps the beacon's reagents container. When no beacon block entity is found at the
 * position, it uses an empty two-slot container instead. A data slot carries a status: 2 when
 * charged, 1 when ready, 0 otherwise. The client reads it through status().
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.block.entity.RescueBeaconBlockEntity;
import com.torvatia.lastdays.gameplay.StoryProgress;
import com.torvatia.lastdays.gameplay.StoryService;
import com.torvatia.lastdays.registry.LDMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;

/// Two-slot reagent menu of the rescue beacon; button 1 registers the beacon
/// and calls the rescue.
public final class RescueBeaconMenu extends StorageBlockMenu {
    private final RescueBeaconBlockEntity beacon;
    private int status;
    public RescueBeaconMenu(int id, Inventory inventory, BlockPos pos) {
        this(id, inventory, inventory.f_35978_.m_9236_().m_7702_(pos) instanceof RescueBeaconBlockEntity blockEntity ? blockEntity : null);
    }
    public RescueBeaconMenu(int id, Inventory inventory, RescueBeaconBlockEntity beacon) {
        super((MenuType) LDMenuTypes.RESCUE_BEACON.get(), id, inventory, beacon == null ? new SimpleContainer(2) : beacon.reagents, beacon);
        this.beacon = beacon;
        m_38895_(new DataSlot() {
            // With a beacon the value is computed on each read. Without one it holds the last
            // received value.
            @Override public int m_6501_() { return beacon == null ? status : beacon.charged() ? 2 : beacon.ready() ? 1 : 0; }
            @Override public void m_6422_(int value) { status = value; }
        });
    }
    public int status() { return status; }
    @Override public boolean m_6366_(Player player, int button) {
        // Every button other than 1 goes to the parent menu.
        if (button != 1) return super.m_6366_(player, button);
        // Acts only for a server player, with a valid menu, an empty carried stack and an existing
        // beacon.
        if (m_6875_(player) && m_142621_().m_41619_() && beacon != null && player instanceof ServerPlayer server) {
            StoryProgress story = StoryService.progress(server);
            // Register this beacon unless it is already the marker in the current dimension.
            if (story.marker() == null || !story.marker().equals(beacon.m_58899_()) || !story.landingDimension().equals(server.m_9236_().m_46472_().m_135782_().toString()))
                StoryService.placeBeacon(server, beacon.m_58899_(), player.m_6350_());
            // When the call fails, the player gets a fixed hint about reagents and a clear landing
            // area. The click still returns true.
            if (!StoryService.callRescue(server)) server.m_5661_(Component.m_237113_(
                    "Положите образец и противоядие из одной лаборатории. Для посадки освободите площадку 7×7 и пространство над ней."), false);
            m_38946_();
            return true;
        }
        return false;
    }
}
