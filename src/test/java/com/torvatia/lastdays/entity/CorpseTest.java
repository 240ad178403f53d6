/*
 * Checks what happens to a dead player's items with and without the LastDays mode. The `killed`
 * helper gives a player three chocolate bars and two rags, kills it and confirms it is dead.
 * `near` lists entities of a given type within 3 blocks of a player's position. With the mode on,
 * the items must stay in a corpse entity and be taken back through the corpse menu. With the mode
 * off they drop on the ground. A second player must also be close enough to open a corpse, and a
 * corpse that still holds loot cannot be buried.
 */
package com.torvatia.lastdays.entity;

import static com.torvatia.lastdays.TestPlayers.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.menu.CorpseMenu;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CorpseTest {
    // The named player, carrying three chocolate bars and two rags, killed where it stands.
    private static ServerPlayer killed(String name, int x) throws Exception {
        ServerPlayer victim = TestPlayers.join(name, x, 0);
        // Chocolate goes into inventory slot 2 and rags into slot 7, five items in all.
        victim.m_150109_().m_6836_(2, item("food_snickers").m_255036_(3));
        victim.m_150109_().m_6836_(7, item("item_rag").m_255036_(2));
        victim.m_6074_();
        assertTrue(victim.m_21224_());
        return victim;
    }

    private static <T extends net.minecraft.world.entity.Entity> List<T> near(ServerPlayer player, Class<T> type) {
        // Expands the player's block position by 3 blocks on every side.
        return player.m_284548_().m_45976_(type, new AABB(player.m_20183_()).m_82400_(3));
    }

    private static int count(CorpseEntity corpse, Item item) { return corpse.inventory().m_18947_(item); }

    @Test
    void deadPlayersItemsStayInItsCorpseAndAreTakenBackThroughItsMenu() throws Exception {
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            // Finds the index of the first outwear equipment slot. The assertion below expects the
            // corpse to keep the worn shirt under that same index.
            int outwear = EquipmentSlotCatalog.firstSlotOfType(EquipmentSlotType.OUTWEAR);
            ServerPlayer victim = TestPlayers.join("Victim", 900, 0);
            // Throws if the player has no capability data, rather than silently leaving the shirt
            // out.
            victim.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).setExtraStack(outwear, item("t_shirt_gray"));
            killed("Victim", 900);
            Item snickers = item("food_snickers").m_41720_();
            CorpseEntity corpse = near(victim, CorpseEntity.class).get(0);
            assertTrue(corpse.inventory().m_8020_(outwear).m_150930_(item("t_shirt_gray").m_41720_()), "the worn shirt is not in its corpse slot");
            assertEquals(3, count(corpse, snickers));
            assertEquals(2, count(corpse, item("item_rag").m_41720_()));
            // No item entities may lie near the corpse, because every item must be inside it.
            assertTrue(near(victim, ItemEntity.class).isEmpty(), "items fell beside the corpse");
            ServerPlayer friend = TestPlayers.join("Friend", 900, 2);
            // The friend joins 2 blocks away from the corpse and opens it.
            corpse.m_6096_(friend, InteractionHand.MAIN_HAND);
            CorpseMenu menu = (CorpseMenu) friend.f_36096_;
            assertTrue(menu.corpse() == corpse);
            // The loose items are expected in the last section of the menu.
            int loose = menu.sectionCount() - 1;
            assertEquals(Component.m_237115_("container.lastdays.corpse_items").getString(), menu.sections().get(loose).title().getString());
            // Clicking the section button adds the section index to `SECTION_BUTTON`, which
            // switches the menu to the loose items.
            assertTrue(menu.m_6366_(friend, CorpseMenu.SECTION_BUTTON + loose));
            for (int slot = 0; slot < 27; slot++)
                if (menu.m_38853_(slot).m_7993_().m_150930_(snickers)) menu.m_150399_(slot, 0, ClickType.QUICK_MOVE, friend);
            assertEquals(3, SurvivorInventory.count(friend, snickers));
            assertEquals(0, count(corpse, snickers));
            friend.m_6915_();
            // Removes the dead victim from the player list so it does not remain in later tests.
            TestPlayers.start().server().m_6846_().leave(victim);
        }
    }

    @Test
    void withoutTheModeItemsDropAndAFarPlayerCannotOpenACorpse() throws Exception {
        // The mode is off here, so no corpse may appear.
        ServerPlayer victim = killed("Faller", 920);
        assertTrue(near(victim, CorpseEntity.class).isEmpty());
        List<ItemEntity> drops = near(victim, ItemEntity.class);
        // 3 chocolate bars plus 2 rags give 5 dropped items.
        assertEquals(5, drops.stream().mapToInt(d -> d.m_32055_().m_41613_()).sum());
        // Discards the dropped items so they do not show up in the corpse checks below.
        drops.forEach(ItemEntity::m_146870_);
        try (AutoCloseable mode = TestPlayers.rule(LastDaysRules.ENABLED, true)) {
            ServerPlayer other = killed("Straggler", 940);
            CorpseEntity corpse = near(other, CorpseEntity.class).get(0);
            ServerPlayer far = TestPlayers.join("Distant", 940, 12);
            corpse.m_6096_(far, InteractionHand.MAIN_HAND);
            // The far player's open menu is still its own inventory menu, so nothing opened at 12
            // blocks.
            assertTrue(far.f_36096_ == far.f_36095_, "a corpse opened from twelve blocks");
            far.m_20260_(true);
            // Places the player right beside the corpse and crouching, holding the sapper shovel.
            far.m_6034_(940.5, 64, 1.5);
            far.m_21008_(InteractionHand.MAIN_HAND, item("shovel_sapper"));
            TestPlayers.start().run("tick 0");
            corpse.m_6096_(far, InteractionHand.MAIN_HAND);
            far.m_20260_(false);
            // The player must be told, through the bury-loot message, that the burial was refused.
            assertEquals(List.of("[Distant] " + Component.m_237115_("utility.lastdays.bury_loot").getString()), TestPlayers.start().run("tick 0"));
            // The corpse must still exist with its two rags, so a corpse holding loot is not
            // buried.
            assertTrue(corpse.m_6084_() && count(corpse, item("item_rag").m_41720_()) == 2, "a corpse with loot was buried");
            for (ServerPlayer dead : List.of(victim, other)) TestPlayers.start().server().m_6846_().leave(dead);
        }
    }
}
