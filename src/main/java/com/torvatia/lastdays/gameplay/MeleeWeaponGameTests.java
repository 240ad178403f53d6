/*
 * Two game tests attack real targets with melee items held by created players. The first loops
 * over six item names with expected damage values, equips each, hits a pig set to 100 health,
 * compares the health lost with the expected value and checks the stack took wear. The second
 * reads the attack attribute value each of two axes gives, then requires exactly two hits to kill
 * an infected whose max health is 24. Each loop pass creates its own player, stack and target and
 * calls m_146870_ on the target at the end.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Focused GameTests that the ordinary-player path uses its actual held melee weapon. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class MeleeWeaponGameTests {
    /**
     * Turns a failed check into an IllegalStateException carrying the message, which fails the
     * game test.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_melee_weapons")
    public static void ordinaryPlayerAttacksDealWeaponDamageAndWearTheHeldTool(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        // Map.of gives no fixed order, so each entry must pass on its own; the expected damage is
        // per item and compared within 0.01.
        for (Map.Entry<String, Float> entry : Map.of(
                "axe_hatchet", 14.0F, "sword_heaving_ax", 20.0F,
                "sword_machete", 10.0F, "sword_knife", 9.0F,
                "sword_beat_wooden", 10.0F, "sword_stick", 8.0F).entrySet()) {
            FakePlayer player = new FakePlayer(world,
                    new GameProfile(UUID.randomUUID(), "MeleeTest"));
            player.m_150110_().f_35937_ = false;
            player.m_6853_(true);
            ItemStack stack = new ItemStack(LDItems.ITEMS_BY_NAME.get(entry.getKey()).get());
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            // Passes the stack's m_41638_ result for MAINHAND into the player's attribute map; the
            // damage check below relies on those values being present.
            player.m_21204_().m_22178_(
                    stack.m_41638_(EquipmentSlot.MAINHAND));
            player.m_21051_(Attributes.f_22283_).m_22100_(1024.0D);
            Pig target = EntityType.f_20510_.m_20615_(world);
            target.m_21557_(true);
            // Max health and health are raised to 100 so even the largest value in the table, 20,
            // leaves the pig alive and the whole hit is measured.
            target.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
            target.m_21153_(100.0F);
            target.m_146884_(player.m_20182_().m_82520_(1.0D, 0.0D, 0.0D));

            float before = target.m_21223_();
            player.m_5706_(target);
            // Damage is measured as health lost, e.g. the heaving ax expects 100 to 80, a loss of
            // 20.
            float dealt = before - target.m_21223_();
            require(Math.abs(dealt - entry.getValue()) < 0.01D,
                    "Ordinary attack still acts like a fist: " + entry.getKey()
                            + " damage=" + dealt);
            // All three stack checks must pass; the failure message treats them as proof that the
            // held stack itself took wear.
            require(stack.m_41741_() == 1 && stack.m_41763_() && stack.m_41773_() > 0,
                    "Melee attack did not wear its actual held tool: " + entry.getKey());
            target.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_melee_infected_balance")
    public static void axesDefeatOrdinaryInfectedWithMeaningfulChargedBlows(GameTestHelper h) {
        ServerLevel world = h.m_177100_();
        for (String id : List.of("axe_hatchet", "sword_heaving_ax")) {
            FakePlayer player = new FakePlayer(world,
                    new GameProfile(UUID.randomUUID(), "AxeCombat"));
            player.m_150110_().f_35937_ = false;
            player.m_6853_(true);
            ItemStack stack = new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            player.m_21204_().m_22178_(
                    stack.m_41638_(EquipmentSlot.MAINHAND));
            double speed = player.m_21133_(Attributes.f_22283_);
            // Read before the override below: 1.2 for the hatchet and 1.0 for the heaving ax once
            // the item's modifiers are applied.
            require(Math.abs(speed - (id.equals("axe_hatchet") ? 1.2D : 1.0D))
                            < 0.001D,
                    "Axe retained old sluggish charge time");

            InfectedEntity target = LDEntityTypes.INFECTED.get().m_20615_(world);
            target.m_21557_(true);
            target.m_146884_(player.m_20182_().m_82520_(1.0D, 0.0D, 0.0D));
            // The hit count rests on max health 24: with expected = 2, each axe needs at least 12
            // per hit, consistent with the 14 and 20 measured on the pig.
            require(target.m_21233_() == 24.0F, "Expected actual ordinary infected health");
            int expected = 2;
            // Raised to 1024 only after the item value was checked, for the hit loop that the
            // failure message calls charged blows.
            player.m_21051_(Attributes.f_22283_).m_22100_(1024.0D);
            for (int hit = 0; hit < expected; hit++) {
                // Checked before every hit, so a kill on the first hit fails the test just as a
                // survivor after the second does.
                require(target.m_6084_(), "Axe killed before its intended unarmored hit count");
                target.f_19802_ = 0;
                player.m_5706_(target);
            }
            // After the loop the target must be dead and the stack must show wear.
            require(!target.m_6084_() && stack.m_41773_() > 0,
                    "Axe did not defeat an ordinary infected with charged blows: " + id);
            target.m_146870_();
        }
        h.m_177412_();
    }
}
