/*
 * Tests the filming stage commands under /ldcinema, which answer only while the lastdays.cinema
 * system property is true and only for an operator. The filming helper wraps each test body: it
 * sets the property and makes CineCam an operator. In its finally block it sends CineCam back with
 * leave, clears the property and restores the overworld's rules and difficulty. The battle test
 * follows one take from prepare through start to leave, and the holdout test checks the refusals
 * and the first night wave.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import example.HostStart;
import java.util.List;
import java.util.concurrent.Callable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CinemaStageTest {
    private static final String READY = "[CineCam] Сцена подготовлена и остановлена. Камера и запись — вручную. /ldcinema открывает кнопки управления.";

    /** Runs the body with filming switched on (-Dlastdays.cinema=true), the op CineCam joined, and the world's rules and difficulty put back afterwards. */
    private static void filming(Callable<?> body) throws Exception {
        HostStart start = HostStart.boot();
        MinecraftServer server = start.server();
        // Rules and difficulty are captured before the property is set so that the scenes' changes
        // can be undone in finally.
        GameRules saved = server.m_129783_().m_46469_().m_46202_();
        Difficulty difficulty = server.m_129783_().m_46791_();
        System.setProperty("lastdays.cinema", "true");
        try {
            start.run("op CineCam");
            body.call();
        } finally {
            // leave runs before the property is cleared, while the command still answers.
            start.run("as CineCam /ldcinema leave");
            System.clearProperty("lastdays.cinema");
            server.m_129783_().m_46469_().m_46176_(saved, server);
            server.m_129827_(difficulty, true);
        }
    }

    private static List<Mob> actors(ServerLevel stage) {
        // A box grown 110 blocks round a single block position, filtered by
        // CinematicDirector.actor, so only cast members are counted.
        return stage.m_6443_(Mob.class, new AABB(BlockPos.f_121853_).m_82400_(110), CinematicDirector::actor);
    }

    @Test
    void battleSceneIsPreparedStartedAndLeft() throws Exception {
        HostStart start = HostStart.boot();
        MinecraftServer server = start.server();
        filming(() -> {
            ServerPlayer camera = server.m_6846_().m_11255_("CineCam");
            Vec3 home = camera.m_20182_();
            GameType mode = camera.f_8941_.m_9290_();
            // Preparing a scene moves the camera into the stage dimension in spectator mode.
            assertTrue(start.run("as CineCam /ldcinema battle").contains(READY));
            ServerLevel stage = server.m_129880_(CinematicDirector.DIMENSION);
            assertSame(stage, camera.m_284548_());
            assertEquals(GameType.SPECTATOR, camera.f_8941_.m_9290_());
            List<Mob> cast = actors(stage);
            // The humans form two sides of four each, split by the sign of z.
            assertEquals(4, cast.stream().filter(m -> m instanceof HumanNpc && m.m_20189_() < 0).count());
            assertEquals(4, cast.stream().filter(m -> m instanceof HumanNpc && m.m_20189_() > 0).count());
            // Each actor answers true to m_21525_ while the scene waits; start turns every one to
            // false, and leave turns them back to true.
            assertTrue(cast.stream().allMatch(Mob::m_21525_));
            assertFalse(LastDaysRules.rules(stage).m_46207_(LastDaysRules.DESTRUCTION));

            assertTrue(start.run("as CineCam /ldcinema start").contains("[CineCam] Сцена запущена. Для нового дубля: /ldcinema reset"));
            assertTrue(cast.stream().noneMatch(Mob::m_21525_));
            // Every human's target is a human on the opposite side of z = 0.
            assertTrue(cast.stream().filter(m -> m instanceof HumanNpc).allMatch(m -> m.m_5448_() instanceof HumanNpc target && Math.signum(target.m_20189_()) != Math.signum(m.m_20189_())));

            start.run("as CineCam /ldcinema leave");
            assertSame(server.m_129783_(), camera.m_284548_());
            // x and z must come back exactly, while y may differ by up to one block.
            assertEquals(List.of(home.f_82479_, home.f_82481_), List.of(camera.m_20185_(), camera.m_20189_()));
            assertEquals(home.f_82480_, camera.m_20186_(), 1.0);
            assertEquals(mode, camera.f_8941_.m_9290_());
            assertTrue(cast.stream().allMatch(Mob::m_21525_));
            return null;
        });
    }

    @Test
    void stageIsHiddenOrRefusedAndHoldoutSendsWaves() throws Exception {
        HostStart start = HostStart.boot();
        start.run("op CineCam");
        // Without the property, even an operator gets Unknown command.
        assertTrue(start.run("as CineCam /ldcinema").contains("[CineCam] Unknown command"));
        filming(() -> {
            // CineGuest is never made an operator, so the command stays hidden from them even
            // while filming.
            assertTrue(start.run("as CineGuest /ldcinema").contains("[CineGuest] Unknown command"));
            assertTrue(start.run("as CineCam /ldcinema start").contains("[CineCam] Сначала выбери сцену: /ldcinema"));
            assertTrue(start.run("as CineCam /ldcinema holdout").contains(READY));
            ServerLevel stage = start.server().m_129880_(CinematicDirector.DIMENSION);
            // The time within the day is at most one tick past 13000 once the holdout is prepared.
            assertTrue(stage.m_46468_() % 24000L - 13000L <= 1, "night falls for the holdout");
            assertEquals(3, actors(stage).size());
            // 80 ticks without start bring no wave, so the waves wait for start.
            assertFalse(start.run("tick 80").contains("[CineCam] Волна 1 / 3"));
            start.run("as CineCam /ldcinema start");
            // 60 ticks after start, the first of three waves arrives and nine infected are among
            // the actors.
            assertTrue(start.run("tick 60").contains("[CineCam] Волна 1 / 3"));
            assertEquals(9, actors(stage).stream().filter(m -> m instanceof InfectedEntity).count());
            return null;
        });
    }
}
