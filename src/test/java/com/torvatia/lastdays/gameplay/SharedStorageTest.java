/*
 * Covers how container blocks choose their menu. For a survival player each of three container
 * blocks opens a shared world-container menu wrapping that block's own container, while a creative
 * player keeps the block's usual menu. A generated shelter house box gives no menu and accepts no
 * items until a first upgrade claims the house.
 */
package com.torvatia.lastdays.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.LifeRules;
import com.torvatia.lastdays.TestPlayers;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.menu.WorldContainerMenu;
import com.torvatia.lastdays.world.structure.ShelterHousePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.Test;

class SharedStorageTest {
    @Test
    void hopperDispenserAndDropperOpenAsTheSharedPocketInventoryForSurvivorsOnly() throws Exception {
        ServerPlayer player = TestPlayers.join("Hopper", 720, 40);
        BlockPos pos = player.m_20183_().m_7918_(0, 0, 1);
        try {
            // Each pass replaces the block at the same spot; the menu is closed and the inventory
            // cleared at the end so the next block starts with no open menu and no leftover items.
            for (Block block : new Block[] {Blocks.f_50332_, Blocks.f_50061_, Blocks.f_50286_}) {
                player.m_284548_().m_7731_(pos, block.m_49966_(), 3);
                Container box = (Container) player.m_284548_().m_7702_(pos);
                // Three of one item in slot 0 let the quick-move below be checked by count.
                box.m_6836_(0, new ItemStack(Items.f_42410_, 3));
                TestPlayers.use(player, pos);
                WorldContainerMenu menu = assertInstanceOf(WorldContainerMenu.class, player.f_36096_, block.toString());
                // The menu holds the very container the block entity returned, and its external
                // slot count equals that container's size, so menu slot 0 is the block's slot 0.
                assertSame(box, menu.m_39261_());
                assertEquals(box.m_6643_(), menu.externalSlotCount());
                // Quick-moving menu slot 0 must empty the block slot and put all three items into
                // the player's inventory.
                menu.m_7648_(player, 0);
                assertTrue(box.m_8020_(0).m_41619_());
                assertEquals(3, player.m_150109_().m_18947_(Items.f_42410_));
                player.m_6915_();
                player.m_150109_().m_6211_();
            }
            // The last block placed is still at pos, so switching to creative checks the
            // survival-only rule on it.
            player.m_143403_(GameType.CREATIVE);
            TestPlayers.use(player, pos);
            assertFalse(player.f_36096_ instanceof WorldContainerMenu, "a creative player lost the block's own menu");
        } finally {
            // Runs even after a failed assertion, so the player is not left in creative or with a
            // menu open.
            player.m_6915_();
            player.m_143403_(GameType.SURVIVAL);
        }
    }

    @Test
    void anUnclaimedShelterBoxGivesNoStorageUntilItsHouseIsClaimed() throws Exception {
        ServerPlayer owner = TestPlayers.join("Claimant", 760, 400);
        ServerLevel level = owner.m_284548_();
        BlockPos base = new BlockPos(760, 64, 402);
        // A 7 by 6 stone floor under the house footprint gives the structure ground, and the fixed
        // seed 7 makes the generated house the same on every run.
        for (int x = 0; x <= 6; x++) for (int z = 0; z <= 5; z++) level.m_7731_(base.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
        assertTrue(new ShelterHousePiece().place(new StructurePlacer(level, base), RandomSource.m_216335_(7L)));
        // Offset (1,1,4) from base is where the house's storage box is looked up and where the
        // upgrade is applied.
        BlockPos anchor = base.m_7918_(1, 1, 4);
        owner.m_6034_(base.m_123341_() + 2.5, base.m_123342_() + 1, base.m_123343_() + 3.5);
        StorageBlockEntity box = (StorageBlockEntity) level.m_7702_(anchor);
        // Before the claim, asking the box for a menu yields null.
        assertNull(box.m_7208_(1, owner.m_150109_(), owner));
        ItemStack offered = new ItemStack(Items.f_42415_);
        // Insertion through the item handler returns the very stack offered, meaning nothing was
        // accepted.
        assertSame(offered, box.getCapability(ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new).insertItem(0, offered, false));

        // A crowbar in hand and the stage 0 materials from slot 1 onward, each as its first
        // ingredient stack sized to the required count, supply the first upgrade.
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NpcCatalog.item("item_crowbar")));
        int slot = 1;
        for (ShelterUpgrades.Material material : ShelterUpgrades.stage(0).materials())
            owner.m_150109_().m_6836_(slot++, material.ingredient().m_43908_()[0].m_255036_(material.count()));
        try (LifeRules rules = new LifeRules()) {
            assertTrue(ShelterService.improve(owner, anchor));
        }
        // After the claim the same box returns a storage menu.
        assertInstanceOf(StorageBlockMenu.class, box.m_7208_(1, owner.m_150109_(), owner));
    }
}
