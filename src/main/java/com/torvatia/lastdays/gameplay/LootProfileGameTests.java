/*
 * Exercises the loot renewal categories end to end in one game test. It switches on the server
 * preset, sets short supplies, medical and rare intervals, and places a fridge, a medical box and
 * a military armory. Each container is forced into an emptied state, and the test steps world time
 * forward, checking each container's loot cycle counter. It also covers reloading from a saved
 * tag, player-placed items, personal storage, open inventories and disabling one category or all
 * of them. The finally block puts back the time, the game rules and the food clock data, so tests
 * that run later see the world as it was.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.world.structure.StructurePlacer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class LootProfileGameTests {
    /**
     * Throws, so a failed check ends the game test with this message and skips the remaining steps
     * but still runs the finally cleanup.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Looks up the block by registry name and casts it to StorageBlock, which throws if the name
     * maps to another block type. It places the block through StructurePlacer, then requires a
     * StorageBlockEntity marked as a world container before generating loot from the block's own
     * table.
     */
    private static StorageBlockEntity place(
            ServerLevel world,
            BlockPos pos,
            String id
    ) {
        var block = (StorageBlock) LDBlocks.BLOCKS_BY_NAME.get(id).get();
        new StructurePlacer(world, pos).set(0, 0, 0, block.m_49966_());
        var storage = (StorageBlockEntity) world.m_7702_(pos);
        require(storage != null && storage.isWorldContainer(),
                "Structure container lost provenance: " + id);
        storage.tryGenerateLoot(world, block.generatedLootTable());
        return storage;
    }

    /**
     * Puts the container into a known baseline: slots 0 to 26 are removed, loot is flagged as
     * generated, both timestamps are set to since, and the cycle is reset to 0. The returned tag
     * is kept so later steps can reload the same baseline before each check.
     */
    private static CompoundTag emptied(
            StorageBlockEntity storage,
            long since
    ) {
        var tag = storage.m_187482_();
        for (int slot = 0; slot < 27; slot++) tag.m_128473_("Slot" + slot);
        tag.m_128379_("LootGenerated", true);
        tag.m_128356_("EmptiedAt", since);
        tag.m_128356_("LastNearbyAt", since);
        tag.m_128356_("LootCycle", 0L);
        storage.m_142466_(tag);
        return tag;
    }

    @GameTest(
            m_177046_ = "weapon_test_empty",
            m_177042_ = 100,
            m_177043_ = "lastdays_loot_profiles"
    )
    public static void categoryTimersPersistenceAndPlayerStorage(
            GameTestHelper helper
    ) {
        var world = helper.m_177100_();
        var server = world.m_7654_();
        var rules = LastDaysRules.rules(world);
        // Snapshot of the rule values, written back in the finally block.
        var previous = rules.m_46202_();
        long originalTime = world.m_46467_();
        long start = originalTime + 10_000L;
        // The food clock's saved data is captured as a tag here so it can be rebuilt after the
        // test.
        var oldFood = FoodClock.get(server.m_129783_()).m_7176_(new CompoundTag());
        var data = (ServerLevelData) world.m_6106_();
        var foodPos = helper.m_177449_(new BlockPos(1, 1, 1));
        var medicalPos = helper.m_177449_(new BlockPos(3, 1, 1));
        var rarePos = helper.m_177449_(new BlockPos(5, 1, 1));

        try {
            LastDaysRules.apply(server, LastDaysRules.Preset.SERVER);
            // The server preset must give the three categories 45, 90 and 180 minutes.
            require(LootRefreshProfiles.minutes(world,
                    ResourceLocation.parse("lastdays:storage/fridge")) == 45
                    && LootRefreshProfiles.minutes(world,
                    ResourceLocation.parse("lastdays:storage/medical")) == 90
                    && LootRefreshProfiles.minutes(world,
                    ResourceLocation.parse("lastdays:storage/military_armory")) == 180,
                    "Preset categories lack distinct renewal times");
            require(LootRefreshProfiles.category(
                            ResourceLocation.parse("other:custom"))
                            == LootRefreshProfiles.Category.SUPPLIES,
                    "Unknown table has no safe supplies fallback");

            // Supplies at 1 minute, and the commands below set medical to 2 and rare to 4, which
            // is 1200, 2400 and 4800 ticks at 20 ticks per second.
            rules.m_46170_(LastDaysRules.LOOT_MINUTES)
                    .m_151489_(1, server);
            var source = server.m_129893_().m_81324_();
            require(server.m_129892_().m_230957_(source,
                            "lastdays set medicalLootMinutes 2") == 1
                            && server.m_129892_().m_230957_(source,
                            "lastdays set rareLootMinutes 4") == 1,
                    "Category interval commands failed");

            data.m_6253_(start);
            var food = place(world, foodPos, "block_fridge");
            var medical = place(world, medicalPos, "block_medical_box");
            var rare = place(world, rarePos, "block_military_armory");
            var foodTag = emptied(food, start);
            var medicalTag = emptied(medical, start);
            var rareTag = emptied(rare, start);

            // 1600 ticks is past 1200 but short of 2400, so only the supplies container may renew.
            data.m_6253_(start + 1600L);
            food.tickRefresh(world);
            medical.tickRefresh(world);
            rare.tickRefresh(world);
            require(food.lootCycle() == 1L && medical.lootCycle() == 0L
                    && rare.lootCycle() == 0L,
                    "Medical or rare loot renewed at supplies interval");

            // A save and reload happens between checks, so medical must still renew at 3200, which
            // is past 2400, while rare at 4800 must not.
            var medicalSaved = medical.m_187482_();
            medical.m_142466_(medicalSaved);
            data.m_6253_(start + 3200L);
            medical.tickRefresh(world);
            rare.tickRefresh(world);
            require(medical.lootCycle() == 1L && rare.lootCycle() == 0L,
                    "Reload lost category deadline");

            data.m_6253_(start + 6400L);
            rare.tickRefresh(world);
            require(rare.lootCycle() == 1L,
                    "Expired rare container never renewed");
            // Reloading right after a renewal must not count the same expiry again.
            var refreshed = rare.m_187482_();
            rare.m_142466_(refreshed);
            rare.tickRefresh(world);
            require(rare.lootCycle() == 1L,
                    "Reload duplicated rare loot cycle");

            // A baseline with one stack in slot 0 stands for a player's item, and a renewal must
            // neither run nor replace it.
            rare.m_142466_(rareTag);
            rare.inventory().m_6836_(0, new ItemStack(Items.f_42415_));
            rare.tickRefresh(world);
            require(rare.lootCycle() == 0L
                            && rare.inventory().m_8020_(0).m_150930_(Items.f_42415_),
                    "Category refresh replaced stored player item");
            rare.m_142466_(rareTag);
            rare.setLootGenerated();
            rare.tickRefresh(world);
            require(rare.lootCycle() == 0L,
                    "Personal storage renewed rare loot");
            // Without the WorldContainer key the container is treated as of unknown origin, and it
            // must not renew.
            var unknown = rareTag.m_6426_();
            unknown.m_128473_("WorldContainer");
            rare.m_142466_(unknown);
            rare.tickRefresh(world);
            require(rare.lootCycle() == 0L,
                    "Unknown legacy container renewed rare loot");

            // A test player holds the medical inventory open during the tick. The viewer is
            // removed afterwards so later steps see the container closed.
            var viewer = helper.m_246554_();
            medical.m_142466_(medicalTag);
            medical.inventory().m_5856_(viewer);
            medical.tickRefresh(world);
            require(medical.lootCycle() == 0L,
                    "Open medical container renewed");
            medical.inventory().m_5785_(viewer);

            // Time is still start + 6400, so medical, at 2 minutes, renews while rare, now at 0,
            // must not.
            rules.m_46170_(
                    LastDaysRules.RARE_LOOT_MINUTES).m_151489_(0, server);
            rare.m_142466_(rareTag);
            rare.tickRefresh(world);
            medical.m_142466_(medicalTag);
            medical.tickRefresh(world);
            require(rare.lootCycle() == 0L && medical.lootCycle() == 1L,
                    "Disabling rare profile affected medical supplies");

            // A base of 0 switches off every category, whatever the medical and rare values are.
            rules.m_46170_(
                    LastDaysRules.LOOT_MINUTES).m_151489_(0, server);
            food.m_142466_(foodTag);
            medical.m_142466_(medicalTag);
            rare.m_142466_(rareTag);
            food.tickRefresh(world);
            medical.tickRefresh(world);
            rare.tickRefresh(world);
            require(food.lootCycle() == 0L && medical.lootCycle() == 0L
                            && rare.lootCycle() == 0L,
                    "One-shot master switch ignored category settings");
        } finally {
            // Cleanup runs even after a failed require and restores the blocks, the world time,
            // the rules and the food clock saved under lastdays_food_clock.
            world.m_7731_(foodPos, Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(medicalPos, Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(rarePos, Blocks.f_50016_.m_49966_(), 3);
            data.m_6253_(originalTime);
            rules.m_46176_(previous, server);
            var restoreFood = FoodClock.load(oldFood);
            restoreFood.m_77762_();
            server.m_129783_().m_8895_()
                    .m_164855_("lastdays_food_clock", restoreFood);
        }
        // Reached only when every require has passed, since each failure throws.
        helper.m_177412_();
    }
}
