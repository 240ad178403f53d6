/*
 * Checks that movement keys held on a client reach a vehicle on the server. The test lays a stone
 * floor, spawns a fuelled utility vehicle with the server driver seated in it, and builds a client
 * level whose local player has the driver's id and rides a client-side vehicle. The channel's
 * local sender is set to the server driver, so sent packets count as that player's. clientTick
 * fires one client tick and then one server tick per step, so each key state that is sent gets
 * handled before the next one. The finally block undoes every change, including the rules saved at
 * the start.
 */
package com.torvatia.lastdays.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.registry.LDEntityTypes;
import example.HostStart;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class VehicleInputSendTest {
    private static void clientTick(HostStart start, int ticks) {
        for (int i = 0; i < ticks; i++) {
            LastDaysClientEvents.ForgeBus.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            start.run("tick 1");
        }
    }

    @Test
    void driversKeysReachTheVehicleOnTheServer() throws Exception {
        HostStart start = HostStart.boot();
        ServerLevel level = start.server().m_129783_();
        // A copy taken before the rules command and the preset, restored in the finally block.
        GameRules rules = LastDaysRules.rules(level), saved = rules.m_46202_();
        start.run("as Motorist /lastdays rules");
        ServerPlayer driver = start.server().m_6846_().m_11255_("Motorist");
        Minecraft mc = Minecraft.m_91087_();
        BlockPos base = new BlockPos(-600, 100, -600);
        UtilityVehicleEntity car = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(level);
        try {
            LastDaysRules.apply(start.server(), LastDaysRules.Preset.COOP);
            // Fills the layer just below base from (-8, -8) to (8, 40) around it: 17 blocks wide
            // and 49 long, reaching mostly toward +z, the direction the forward check expects.
            for (BlockPos p : BlockPos.m_121940_(base.m_7918_(-8, -1, -8), base.m_7918_(8, -1, 40))) {
                level.m_46865_(p);
                level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3);
            }
            // Writes the car's data to a tag, sets condition, fuel, battery and wheels, and reads
            // it back so the car starts out able to drive.
            CompoundTag tag = car.m_20240_(new CompoundTag());
            tag.m_128405_("Condition", 100); tag.m_128405_("Fuel", 1000);
            tag.m_128379_("Battery", true); tag.m_128379_("Wheels", true);
            car.m_20258_(tag);
            car.m_7678_(base.m_123341_() + .5, base.m_123342_(), base.m_123343_() + .5, 0, 0);
            level.m_7967_(car);
            // The driver starts 2 blocks behind the car on z, and the assertion confirms the mount
            // worked.
            driver.m_6034_(car.m_20185_(), car.m_20186_(), car.m_20189_() - 2);
            assertTrue(driver.m_20329_(car));

            ClientLevel clientLevel = new ClientLevel();
            // The local player gets the server driver's id and name so that the two players match.
            LocalPlayer local = new LocalPlayer(clientLevel, new GameProfile(driver.m_20148_(), "Motorist"), null, null);
            local.m_7998_(LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(clientLevel), true);
            mc.m_91156_(clientLevel, local);
            mc.m_91152_(null);
            // Packets sent from the client are handed to the server as coming from driver.
            LastDaysNetwork.CHANNEL.setLocalSender(() -> driver);

            double z = car.m_20189_();
            mc.f_91066_.f_92085_.m_7249_(true);
            clientTick(start, 20);
            // After 20 ticks with the key down, speed must be positive and the car must have gone
            // more than 1 block along z.
            assertTrue(car.speed() > 0 && car.m_20189_() > z + 1, "forward key did not drive the vehicle: " + car.speed());
            mc.f_91066_.f_92085_.m_7249_(false);
            mc.f_91066_.f_92089_.m_7249_(true);
            clientTick(start, 15);
            // 15 ticks of the jump key must bring the speed to exactly 0.
            assertEquals(0, car.speed(), "jump did not brake");
        } finally {
            // Releases both keys and detaches the client level and the sender before the car
            // leaves, so no later tick keeps sending input.
            mc.f_91066_.f_92085_.m_7249_(false);
            mc.f_91066_.f_92089_.m_7249_(false);
            mc.m_91156_(null, null);
            LastDaysNetwork.CHANNEL.setLocalSender(() -> null);
            car.forceExit(driver);
            car.m_146870_();
            rules.m_46176_(saved, start.server());
        }
    }
}
