/*
 * Game test for timed death loot, run on a fake player. It applies the SERVER preset with a
 * one-minute loot time and feeds a drops event through SurvivalEvents. It then checks the lifespan
 * and expiry tags, that different batches do not merge, reload with a negative age, that pickup
 * strips the markers, expiry on the world clock, and that expired loot is refused when it joins
 * again. The finally block discards the items and restores the world time and the game rules.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class DeathLootGameTests {
    /**
     * A failed check throws, which makes the game test fail with the given message.
     */
    private static void require(final boolean value, final String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_death_loot")
    public static void expiryReloadAndNormalPickup(final GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        ServerLevel world = server.m_129783_();
        // The rules are copied before any change and the time is saved, so the finally block can
        // restore both.
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        ServerLevelData worldData = (ServerLevelData) world.m_6106_();
        long time = world.m_46467_();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DeathLoot"));
        BlockPos pos = h.m_177449_(new BlockPos(2, 2, 2));
        player.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        ArrayList<ItemEntity> items = new ArrayList<>();

        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.SERVER);
            // One minute gives the expected lifespan of 1200 ticks and an expiry of the current
            // time plus 1200.
            rules.m_46170_(LastDaysRules.DEATH_LOOT_MINUTES).m_151489_(1, server);
            ItemEntity vanilla = new ItemEntity(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    new ItemStack(Items.f_42416_, 2));
            items.add(vanilla);

            LastDaysPlayerData data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing data"));
            ItemStack equipment = new ItemStack(Items.f_42415_);
            equipment.m_41784_().m_128359_("Serial", "kept");
            data.setExtraStack(0, equipment);
            // The check expects the handler to add the extra equipment as a second drop and empty
            // the slot, so two items and an empty slot 0 prove nothing was lost or duplicated.
            SurvivalEvents.drops(new LivingDropsEvent(player, player.m_269291_().m_269264_(), items, 0, false));
            require(items.size() == 2 && data.getExtraStack(0).m_41619_(),
                    "Death drop collection lost or duplicated equipment");
            for (ItemEntity item : items) {
                require(item.lifespan == 1200 && item.m_32055_().m_41783_().m_128454_(DeathLoot.EXPIRES) == time + 1200L,
                        "Death lifetime not applied to all inventories");
            }

            // Same item type but a separate 30-minute batch. The differing tags must stop a merge
            // with the first drop.
            ItemEntity sameType = new ItemEntity(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    new ItemStack(Items.f_42416_));
            ArrayList<ItemEntity> separate = new ArrayList<>();
            separate.add(sameType);
            DeathLoot.configure(separate, 30);
            require(!ItemEntity.m_32026_(vanilla.m_32055_(), sameType.m_32055_()),
                    "Different death timers could merge");

            // The drop is added to the level and then saved, so the restored copy is rebuilt from
            // that saved tag with its lifespan and count.
            level.m_7967_(vanilla);
            CompoundTag save = new CompoundTag();
            vanilla.m_7380_(save);
            ItemEntity restored = new ItemEntity(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    ItemStack.f_41583_);
            restored.m_7378_(save);
            require(restored.lifespan == 1200 && restored.m_32055_().m_41613_() == 2,
                    "Lifetime or quantity lost during reload");
            ItemEntity longLived = new ItemEntity(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    new ItemStack(Items.f_42417_));
            ArrayList<ItemEntity> longer = new ArrayList<>();
            longer.add(longLived);
            DeathLoot.configure(longer, 60);
            CompoundTag wrapped = new CompoundTag();
            longLived.m_7380_(wrapped);
            // Age -25536 simulates a wrapped negative age. On joining, age resets to 0, and
            // lifespan becomes 0 plus 72000 ticks, which is 60 minutes times 1200, because no time
            // has passed since configure.
            wrapped.m_128376_("Age", (short) -25536);
            longLived.m_7378_(wrapped);
            level.m_7967_(longLived);
            require(longLived.m_32059_() == 0 && longLived.lifespan == 72000,
                    "Wrapped vanilla age broke a long lifetime");
            longLived.m_146870_();

            // Slot 0 holds 3 unmarked items of the same type. After the 2-count marked drop is
            // picked up, the total must be 5 with no marker left, and the drop must be gone.
            player.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 3));
            vanilla.m_32061_();
            vanilla.m_6123_(player);
            int count = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_150930_(Items.f_42416_)) {
                    count += stack.m_41613_();
                    require(stack.m_41783_() == null || !stack.m_41783_().m_128441_(DeathLoot.BATCH),
                            "Pickup retained death marker");
                }
            }
            require(count == 5 && vanilla.m_213877_(), "Pickup duplicated or lost items");

            level.m_7967_(items.get(1));
            // Advancing the clock by 1200 reaches the expiry of items.get(1), so a single tick
            // call must discard it.
            worldData.m_6253_(time + 1200L);
            DeathLoot.tick(level);
            require(items.get(1).m_213877_(), "Death items did not expire on world clock");
            // restored was saved with the same expiry, so when it joins after the clock moved, the
            // join must be cancelled and the item discarded.
            EntityJoinLevelEvent reloadEvent = new EntityJoinLevelEvent(restored, level);
            DeathLoot.joined(reloadEvent);
            require(reloadEvent.isCanceled() && restored.m_213877_(),
                    "Expired unloaded loot became available again");
            // The original equipment stack must still hold its own tag, so marking the dropped
            // copy did not change it.
            require(equipment.m_41783_().m_128461_("Serial").equals("kept"),
                    "Death tracking modified original equipment");
        } finally {
            // Runs even after a failed check, so no test item stays in the level and the time and
            // rules go back to their saved values.
            items.forEach(Entity::m_146870_);
            worldData.m_6253_(time);
            rules.m_46176_(previous, server);
        }
        // Reached only when every check has passed and the cleanup has run.
        h.m_177412_();
    }
}
