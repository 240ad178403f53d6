/*
 * Checks that the built-in walk pathfinding treats a lit bonfire as a fire hazard and routes
 * around it. Once the bonfire is put out, its cell must lose that hazard. A stone floor corridor
 * with open air above is built far from the template, and each cell's original state is recorded
 * first. A survivor NPC then looks for a path eight blocks east, past a lit bonfire in its direct
 * line. The finally block removes the mob, writes back every recorded state and restores the saved
 * rules.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Native pathfinding over actual camp state. A lit bonfire must be routed around, and
 * the same cell must lose its fire hazard after extinguishing.
 */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CampNavigationGameTests {
    /**
     * Throws IllegalStateException with the message when the condition is false, failing the test.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_camp_navigation")
    public static void nativeRouteAvoidsBurningCampAndAllowsExtinguishedCamp(GameTestHelper h) {
        // Works 512 blocks out on x and z from the template's cell.
        var feet = h.m_177449_(new BlockPos(2, 2, 2)).m_7918_(512, 0, 512);
        var level = h.m_177100_(); var rules = LastDaysRules.rules(level); var previous = rules.m_46202_();
        var original = new HashMap<BlockPos, BlockState>();
        var mob = LDEntityTypes.NPC_SURVIVOR.get().m_20615_(level);
        try {
            // Shift binds looser than minus, so this is (x - 40) >> 4. For x = 1000 it spans chunk
            // indices 60 to 65, covering 40 blocks on each side of feet on both axes.
            for (int cx = feet.m_123341_() - 40 >> 4; cx <= feet.m_123341_() + 40 >> 4; cx++)
                for (int cz = feet.m_123343_() - 40 >> 4; cz <= feet.m_123343_() + 40 >> 4; cz++) level.m_6325_(cx, cz);
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            // Stone floor with open air above across the whole test corridor; originals are kept for restoring.
            for (int dx = -2; dx <= 10; dx++) for (int dz = -4; dz <= 4; dz++) for (int dy = -1; dy <= 3; dy++) {
                // Each position is visited once, so the map keeps its state from before any write
                // here.
                var pos = feet.m_7918_(dx, dy, dz); original.put(pos, level.m_8055_(pos));
                level.m_7731_(pos, dy == -1 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            mob.m_146884_(Vec3.m_82539_(feet)); mob.m_6853_(true);
            // The bonfire sits four blocks east on the start row, halfway to the target at +8, so
            // a straight path would cross it.
            var fire = feet.m_7918_(4, 0, 0); var block = (LegacyBonfireBlock)LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get();
            var lit = block.m_49966_().m_61124_(LegacyBonfireBlock.LIT, true); level.m_7731_(fire, lit, 3);
            // Asks the evaluator directly what type the cell has, before any route is computed.
            require(WalkNodeEvaluator.m_77604_(level, fire.m_122032_()) == BlockPathTypes.DAMAGE_FIRE,
                    "Burning camp is invisible to native path hazard evaluation");
            // Requests a path from the mob's navigation to the cell eight blocks east of feet.
            var route = mob.m_21573_().m_7864_(feet.m_7918_(8, 0, 0), 0);
            require(route != null && route.m_77403_(), "Safe route around camp unavailable");
            boolean detoured = false;
            // Every node is checked. None may share the fire's x and z, and at least one must
            // leave the start row on z, which is the detour the test expects.
            for (int i = 0; i < route.m_77398_(); i++) {
                var node = route.m_77375_(i);
                require(node.f_77271_ != fire.m_123341_() || node.f_77273_ != fire.m_123343_(), "Native route crosses burning camp");
                detoured |= node.f_77273_ != feet.m_123343_();
            }
            require(detoured, "Expected a real detour around burning camp");
            // Same state with only LIT cleared, so the hazard change can come only from that
            // property.
            level.m_7731_(fire, lit.m_61124_(LegacyBonfireBlock.LIT, false), 3);
            require(WalkNodeEvaluator.m_77604_(level, fire.m_122032_()) != BlockPathTypes.DAMAGE_FIRE,
                    "Extinguished camp retained fire hazard");
            // Marks success inside try; the finally block still restores the corridor and rules.
            h.m_177412_();
        } finally {
            mob.m_146870_();
            // Writes back every recorded state; the order does not matter because each position is
            // written once.
            original.forEach((pos, state) -> level.m_7731_(pos, state, 3));
            rules.m_46176_(previous, level.m_7654_());
        }
    }
}
