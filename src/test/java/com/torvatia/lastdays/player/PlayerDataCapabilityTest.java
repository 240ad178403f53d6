/*
 * Tests the player data capability. The LastDaysPlayerData object survives capability invalidation
 * and revival, is copied onto the new body when Forge's clone event fires, and is kept through a
 * save and load. On death it is reset only while LastDaysRules.ENABLED is on. lived() joins a
 * player and gives it thirst 3210, karma 7 and an extra stack. respawn() builds the new body,
 * invalidates the old body's capabilities and posts the clone event, and callers revive the old
 * body afterwards.
 */
package com.torvatia.lastdays.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class PlayerDataCapabilityTest {
    private static LastDaysPlayerData data(ServerPlayer player) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
    }

    // The respawned (or travelled) body the host makes for the same profile, cloned from the old one on the Forge bus.
    private static ServerPlayer respawn(ServerPlayer old, boolean death) {
        ServerPlayer next = new ServerPlayer(old.m_20194_(), old.m_284548_(), old.m_36316_());
        // The old body is invalidated before the event is posted, so the clone handler must still
        // reach the old data on an invalidated player.
        old.invalidateCaps();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(next, old, death));
        return next;
    }

    private static LastDaysPlayerData lived(String name, int x) throws Exception {
        LastDaysPlayerData data = data(TestPlayers.join(name, x, 0));
        data.setThirst(3210);
        data.setKarma(7);
        data.setExtraStack(0, new ItemStack(Items.f_42415_, 2));
        return data;
    }

    @Test
    void dataOutlivesInvalidationAndFollowsTheRespawnClone() throws Exception {
        LastDaysPlayerData data = lived("Life", 420);
        ServerPlayer player = TestPlayers.start().server().m_6846_().m_11255_("Life");
        LazyOptional<LastDaysPlayerData> first = player.getCapability(LastDaysCapabilities.PLAYER_DATA);
        player.invalidateCaps();
        // After invalidation, both the earlier handle and a fresh lookup are empty. Reviving then
        // gives a new handle to the same data object, while the earlier handle stays empty.
        assertFalse(first.isPresent() || player.getCapability(LastDaysCapabilities.PLAYER_DATA).isPresent());
        player.reviveCaps();
        LazyOptional<LastDaysPlayerData> second = player.getCapability(LastDaysCapabilities.PLAYER_DATA);
        assertNotSame(first, second);
        assertSame(data, second.orElseThrow(IllegalStateException::new));
        assertFalse(first.isPresent(), "an invalidated handle came back");

        LastDaysPlayerData next = data(respawn(player, true));
        // respawn() leaves the old body invalidated, so it is revived before the player is used
        // again.
        player.reviveCaps();
        assertNotSame(data, next);
        // The clone is a separate object that carries the copied thirst, karma and extra stack.
        assertEquals(3210, next.thirst());
        assertEquals(7, next.karma());
        assertEquals(2, next.getExtraStack(0).m_41613_());
    }

    @Test
    void deathUnderTheModeStartsANewLifeWhileTravelAndSavesKeepIt() throws Exception {
        lived("Mortal", 430);
        ServerPlayer player = TestPlayers.start().server().m_6846_().m_11255_("Mortal");
        ServerPlayer loaded = new ServerPlayer(player.m_20194_(), player.m_284548_(), player.m_36316_());
        // Writing the player to a tag and loading that tag into a fresh body must keep the data.
        loaded.m_20258_(player.m_20240_(new CompoundTag()));
        assertEquals(3210, data(loaded).thirst(), "the saved player lost its data");

        // The mode is on only inside this try-with-resources block, and closing it restores the
        // previous value.
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            LastDaysPlayerData travelled = data(respawn(player, false));
            player.reviveCaps();
            assertEquals(3210, travelled.thirst());
            assertEquals(7, travelled.karma());
            // A death clone under the mode resets thirst and karma to 0 and empties the extra
            // stack, while the travel clone above keeps all three.
            LastDaysPlayerData reborn = data(respawn(player, true));
            player.reviveCaps();
            assertEquals(0, reborn.thirst());
            assertEquals(0, reborn.karma());
            assertTrue(reborn.getExtraStack(0).m_41619_(), "equipment outlived the death");
        }
    }
}
