/*
 * Game test for SpawnSafety. It builds small block columns, checks safeAt on several layouts, and
 * drives relocate through the stay, move and threat-avoid cases. It then checks the grace ticks
 * produced by start, attack, SurvivalEvents.advance and the respawn handler. It finishes with a
 * SyncLocalStatsPacket round trip through a buffer. The game rules are copied first and restored
 * in a finally block, together with every touched block.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.network.SyncLocalStatsPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.LastDaysPlayerEvents;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SpawnSafetyGameTests {
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_spawn")
    public static void safeFeetRelocationAndFairGrace(GameTestHelper h) {
        // The checks run inside GameTestEntityChunks.runRegion, around the same column the ready
        // method builds on.
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16,
                () -> safeFeetRelocationAndFairGraceReady(h));
    }

    private static void safeFeetRelocationAndFairGraceReady(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        GameRules rules = LastDaysRules.rules(level);
        // Copy of the rules taken before the SERVER preset is applied, and written back at the
        // end.
        GameRules previous = rules.m_46202_();
        BlockPos column = h.m_177449_(new BlockPos(2, 2, 2));
        BlockPos farColumn = column.m_7918_(12, 0, 0);
        // One shared height for both columns, one above the higher of their two heightmap tops.
        // This lets feet and far sit on the same level that relocate's pass 0 searches.
        int y = Math.max(
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, column.m_123341_(), column.m_123343_()),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, farColumn.m_123341_(), farColumn.m_123343_())) + 1;
        BlockPos feet = new BlockPos(column.m_123341_(), y, column.m_123343_());
        BlockPos alternative = feet.m_7918_(2, 0, 0);
        BlockPos far = feet.m_7918_(12, 0, 0);
        Zombie threat = EntityType.f_20501_.m_20615_(level);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SpawnSafety"));
        FakePlayer other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "SpawnTarget"));
        player.m_150110_().f_35937_ = false;
        LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(() -> new IllegalStateException("Missing data"));
        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.SERVER);
            level.m_7731_(feet.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(feet, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            require(SpawnSafety.safeAt(level, feet), "Clear solid spawn rejected");
            // With the feet in a slab at half-block height, safeAt fails on the non-empty shape.
            // relocate must therefore succeed through supported and leave y unchanged.
            level.m_7731_(feet, Blocks.f_50404_.m_49966_(), 3);
            player.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_() + 0.5, feet.m_123343_() + 0.5);
            require(SpawnSafety.relocate(player) && player.m_20186_() == feet.m_123342_() + 0.5,
                    "Valid slab spawn unnecessarily relocated");
            level.m_7731_(feet, Blocks.f_49990_.m_49966_(), 3);
            require(!SpawnSafety.safeAt(level, feet), "Underwater spawn considered safe");
            level.m_7731_(feet, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(feet.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
            require(!SpawnSafety.safeAt(level, feet), "Blocked head considered safe");
            level.m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            // Leaves the feet column with hazardous ground, so the next relocate has to move the
            // player.
            level.m_7731_(feet.m_7495_(), Blocks.f_50450_.m_49966_(), 3);
            require(!SpawnSafety.safeAt(level, feet), "Hazardous ground considered safe");
            level.m_7731_(alternative.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(alternative, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(alternative.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            // The player stands on the hazardous column; the radius 2 ring includes alternative,
            // so a safe spot other than feet must be found.
            player.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
            require(SpawnSafety.relocate(player) && SpawnSafety.safeAt(level, player.m_20183_())
                    && !player.m_20183_().equals(feet), "Unsafe spawn not relocated");
            require(threat != null, "Threat fixture missing");
            level.m_7731_(far.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(far.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            // The zombie stands where the player ended up, so candidates near it fail clear. far,
            // 12 blocks from feet on an even offset, gives relocate a prepared spot out of reach,
            // and the player must end at a squared distance of at least 64.
            threat.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            level.m_7967_(threat);
            require(SpawnSafety.relocate(player) && player.m_20280_(threat) >= 64,
                    "Spawn remained beside hostile mob");
            // The zombie is removed before start, and the stored grace must be 200 ticks, which is
            // 10 under the SERVER preset multiplied by 20.
            threat.m_146870_();
            SpawnSafety.start(player);
            require(data.spawnGraceTicks() == 200, "Configured spawn grace not granted");
            // An attack on the protected player must be cancelled.
            LivingAttackEvent incoming = new LivingAttackEvent(player,
                    player.m_269291_().m_269264_(), 2);
            SpawnSafety.attack(incoming);
            require(incoming.isCanceled(), "Grace did not protect new player");
            // An attack by the protected player on other must be cancelled too.
            LivingAttackEvent outgoing = new LivingAttackEvent(other,
                    player.m_269291_().m_269075_(player), 2);
            SpawnSafety.attack(outgoing);
            require(outgoing.isCanceled(), "Invulnerable player could attack others");
            // One advance removes exactly one grace tick.
            SurvivalEvents.advance(player, data);
            require(data.spawnGraceTicks() == 199, "Grace timer did not advance");
            // A respawn with the true flag must not renew the grace.
            LastDaysPlayerEvents.ForgeBus.syncOnRespawn(new PlayerEvent.PlayerRespawnEvent(player, true));
            require(data.spawnGraceTicks() == 199, "Returning from End renewed spawn grace");
            // SAFE_SPAWN is turned off before the death respawn so no relocation runs, yet the
            // full 200 ticks must still be restored.
            rules.m_46170_(LastDaysRules.SAFE_SPAWN).m_46246_(false, server);
            LastDaysPlayerEvents.ForgeBus.syncOnRespawn(new PlayerEvent.PlayerRespawnEvent(player, false));
            require(data.spawnGraceTicks() == 200, "Death respawn did not grant configured grace");
            // With the ticks at zero, the same kind of attack must go through.
            data.setSpawnGraceTicks(0);
            LivingAttackEvent expired = new LivingAttackEvent(player,
                    player.m_269291_().m_269264_(), 2);
            SpawnSafety.attack(expired);
            require(!expired.isCanceled(), "Expired grace remained active");
            // A SPAWN_GRACE of 0 makes start store 0 ticks.
            rules.m_46170_(LastDaysRules.SPAWN_GRACE).m_151489_(0, server);
            SpawnSafety.start(player);
            require(data.spawnGraceTicks() == 0, "Disabled extra grace still granted");
            // Encodes and decodes one packet and requires equality; the buffer is released in its
            // own finally.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                SyncLocalStatsPacket packet = new SyncLocalStatsPacket(
                        10, 0, 0, 1, false, 0, 123);
                SyncLocalStatsPacket.encode(packet, buffer);
                require(packet.equals(SyncLocalStatsPacket.decode(buffer)),
                        "Grace sync lost values");
            } finally {
                buffer.release();
            }
        } finally {
            // Cleanup runs even after a failed require: the zombie is removed, all nine touched
            // positions become air, and the copied rules are written back.
            if (threat != null) {
                threat.m_146870_();
            }
            for (BlockPos pos : new BlockPos[]{
                    feet.m_7495_(), feet, feet.m_7494_(),
                    alternative.m_7495_(), alternative, alternative.m_7494_(),
                    far.m_7495_(), far, far.m_7494_()}) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            rules.m_46176_(previous, server);
        }
        // Reached only when every require passed and the cleanup finished.
        h.m_177412_();
    }
}
