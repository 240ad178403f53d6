/*
 * Sends a player to the evacuation haven dimension and checks that arrival puts them in a level
 * the haven check recognises, that an attack event on them is cancelled and that a new zombie is
 * refused when added to that level. The finally block moves the player back to the centre of the
 * cell they joined at, so code after this test finds them in the original level.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;

class SafeHavenTest {
    @Test
    void rescuedPlayersReachAProtectedHavenWithoutMonsters() throws Exception {
        ServerPlayer player = TestPlayers.join("Evacuee", 1160, 0);
        ServerLevel world = player.m_284548_();
        ServerLevel haven = player.m_20194_().m_129880_(EvacuationHaven.DIMENSION);
        assertNotNull(haven, "the safe haven dimension is missing");
        try {
            assertTrue(EvacuationHaven.arrive(player, 0));
            assertTrue(player.m_9236_() == haven && EvacuationHaven.isHaven(player.m_9236_()));
            // The damage source comes from the haven level's own damage sources with 5 damage, and
            // the event is posted on the Forge bus so any registered handler can cancel it.
            LivingAttackEvent attack = new LivingAttackEvent(player, haven.m_269111_().m_269264_(), 5F);
            MinecraftForge.EVENT_BUS.post(attack);
            assertTrue(attack.isCanceled(), "the haven let the player be hurt");
            Zombie zombie = EntityType.f_20501_.m_20615_(haven);
            zombie.m_6034_(0.5, 64, 0.5);
            // Adding the entity returns false when the level refuses it, which is what the
            // assertion reads as the haven keeping monsters out.
            assertFalse(haven.m_7967_(zombie), "a monster joined the haven");
        } finally {
            player.m_8999_(world, 1160.5, 64, 0.5, 0F, 0F);
        }
    }
}
