/*
 * One game test drives the food system from end to end against the shared overworld. It applies
 * the LOCAL rule preset and stamps a raw egg and a canned item. It then moves overworld time
 * through enabled, disabled and rate-doubled spans while checking FoodClock age and
 * FoodSpoilage.state. Later checks cover item save and reload, tooltip side effects, migration of
 * the CreatedGameTime key, stamping of dropped and fridge-loot food, and a SyncFoodClockPacket
 * round trip. World time, the clock's saved data and every rule are snapshotted first and written
 * back in the finally block, because the test changes overworld state that other tests share.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.RottenFoodItem;
import com.torvatia.lastdays.network.SyncFoodClockPacket;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime checks for perishable food. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class FoodGameTests {
    /**
     * Throws instead of returning, so a failed check aborts the test and goes straight to the
     * restoring finally block.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_food")
    public static void shelfLifePersistenceAndPausedAge(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerLevel overworld = level.m_7654_().m_129783_();
        GameRules rules = LastDaysRules.rules(level);
        // Copy of every rule value, handed back in the finally block so that the preset and the
        // toggles below do not leak into other tests.
        GameRules previous = rules.m_46202_();
        ServerLevelData data = (ServerLevelData) overworld.m_6106_();
        long oldTime = overworld.m_46467_();
        // Serialised copy of the clock, taken before any time moves; the finally block rebuilds
        // the saved data from it.
        CompoundTag oldClock = FoodClock.get(overworld).m_7176_(new CompoundTag());
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.LOCAL);
            // All later age checks are relative to this value, since the clock need not start at
            // zero.
            long start = FoodClock.get(overworld).age();

            ItemStack food = new ItemStack(
                    LDItems.ITEMS_BY_NAME.get("food_raw_egg").get());
            ItemStack canned = new ItemStack(
                    LDItems.ITEMS_BY_NAME.get("food_canned_pig").get());
            RottenFoodItem foodItem = (RottenFoodItem) food.m_41720_();
            RottenFoodItem cannedItem = (RottenFoodItem) canned.m_41720_();
            // 45 minutes is 54000 ticks at 1200 ticks per minute, while a shelf life of 0 makes
            // state() return 0, which keeps canned food from spoiling.
            require(foodItem.shelfLifeMinutes() == 45
                    && cannedItem.shelfLifeMinutes() == 0,
                    "Food categories lack distinct shelf lives");
            FoodSpoilage.stamp(food, level);
            FoodSpoilage.stamp(canned, level);
            // birth is the clock age that stamp wrote; later stamps must leave it untouched.
            long birth = food.m_41783_().m_128454_(FoodSpoilage.CREATED);

            // Moving overworld time 1200 ticks past oldTime must add exactly 1200 to the clock.
            // With a 45-minute shelf life, 1200 ticks of age give state 1200 / 54000 × 35000 ≈
            // 777, hence fresh > 0.
            data.m_6253_(oldTime + 1200L);
            require(FoodClock.get(overworld).age() == start + 1200L, "Food clock failed to advance");
            int fresh = FoodSpoilage.state(food, level, foodItem.shelfLifeMinutes());
            require(fresh > 0, "Fresh food did not age");
            // A second stamp returns early because the CREATED key is already present, so moving
            // food cannot reset its age.
            FoodSpoilage.stamp(food, level);
            require(food.m_41783_().m_128454_(FoodSpoilage.CREATED) == birth,
                    "Moving food refreshed its age");

            // Round trip through the stack's saved tag form; the birth value must survive for the
            // state to stay unchanged.
            ItemStack reloaded = ItemStack.m_41712_(food.m_41739_(new CompoundTag()));
            require(FoodSpoilage.state(reloaded, level, foodItem.shelfLifeMinutes()) == fresh,
                    "Saving food reset its freshness");

            // With spoilage off, 4800 more world ticks must add no age, and state() returns 0 for
            // any stack because enabled() is false.
            rules.m_46170_(LastDaysRules.FOOD_SPOILAGE).m_46246_(false, level.m_7654_());
            data.m_6253_(oldTime + 6000L);
            require(FoodClock.get(overworld).age() == start + 1200L && FoodSpoilage.state(
                    food, level, foodItem.shelfLifeMinutes()) == 0,
                    "Disabled spoilage advanced or applied effects");

            rules.m_46170_(LastDaysRules.FOOD_SPOILAGE).m_46246_(true, level.m_7654_());
            // Re-enabled for 1200 world ticks; the expected start + 2400 counts only the two
            // enabled spans of 1200 each and none of the 4800 disabled ticks.
            data.m_6253_(oldTime + 7200L);
            require(FoodClock.get(overworld).age() == start + 2400L,
                    "Re-enabling spoilage aged food through disabled time");

            // Rate 200 doubles the clock: 600 world ticks add 1200 ticks of food age.
            rules.m_46170_(LastDaysRules.FOOD_RATE).m_151489_(200, level.m_7654_());
            // 600 world ticks at rate 200 take the age from start + 2400 to start + 3600.
            data.m_6253_(oldTime + 7800L);
            require(FoodClock.get(overworld).age() == start + 3600L, "Food rate setting incorrect");

            // A clock rebuilt from its own saved tag must report the same age.
            FoodClock restored = FoodClock.load(FoodClock.get(overworld).m_7176_(new CompoundTag()));
            require(restored.age() == start + 3600L, "Food clock persistence failed");

            // 28000 more world ticks pass with the rate still at 200; the egg needs more than
            // 54000 ticks of age past its birth for its state to pass 35000, one full shelf life.
            data.m_6253_(oldTime + 7800L + 28000L);
            require(FoodSpoilage.state(food, level, foodItem.shelfLifeMinutes()) > 35000,
                    "Fresh food never expired");
            require(FoodSpoilage.state(canned, level, cannedItem.shelfLifeMinutes()) == 0,
                    "Canned food spoiled as fresh meat");

            // Serialised snapshot compared after the tooltip is built, so any tag write made while
            // building the text fails the check.
            CompoundTag before = food.m_41739_(new CompoundTag());
            foodItem.m_7373_(food, level, new ArrayList<>(),
                    TooltipFlag.f_256752_);
            require(before.equals(food.m_41739_(new CompoundTag())),
                    "Tooltip mutated food data");

            ItemStack legacy = new ItemStack(
                    LDItems.ITEMS_BY_NAME.get("food_raw_egg").get());
            // Old format: an absolute world time 3000 ticks in the past. stamp turns it into the
            // clock age minus 3000 and deletes the old key.
            legacy.m_41784_().m_128356_("CreatedGameTime",
                    overworld.m_46467_() - 3000L);
            FoodSpoilage.stamp(legacy, level);
            long legacyAge = FoodClock.get(overworld).age()
                    - legacy.m_41783_().m_128454_(FoodSpoilage.CREATED);
            require(legacyAge == 3000L && !legacy.m_41783_().m_128441_("CreatedGameTime"),
                    "Legacy food age not migrated");

            // Dropped items take the server-side birth path immediately.
            ItemStack dropStack = new ItemStack(
                    LDItems.ITEMS_BY_NAME.get("food_crabmeat").get());
            BlockPos drop = helper.m_177449_(new BlockPos(2, 2, 2));
            // Adding the entity to the level must stamp its stack at once; the entity is removed
            // afterwards so it does not stay in the test area.
            ItemEntity item = new ItemEntity(level,
                    drop.m_123341_(), drop.m_123342_(), drop.m_123343_(), dropStack);
            level.m_7967_(item);
            require(item.m_32055_().m_41783_()
                    .m_128441_(FoodSpoilage.CREATED), "Dropped food lacked server birth stamp");
            item.m_146870_();

            // Samples the fridge loot table until it yields food.
            BlockPos cabinetPos = helper.m_177449_(new BlockPos(4, 2, 4));
            // Places a fridge; the block entity at that position is then cast to
            // StorageBlockEntity.
            level.m_7731_(cabinetPos, LDBlocks.BLOCKS_BY_NAME
                    .get("block_fridge").get().m_49966_(), 3);
            StorageBlockEntity cabinet =
                    (StorageBlockEntity) level.m_7702_(cabinetPos);
            boolean foundContainerFood = false;
            // Loot is random, so up to 16 rolls are tried, stopping at the first roll that holds
            // food; each roll first loads an empty tag into the cabinet.
            for (int sample = 0; sample < 16 && !foundContainerFood; sample++) {
                cabinet.m_142466_(new CompoundTag());
                cabinet.tryGenerateLoot(level,
                        ResourceLocation.fromNamespaceAndPath("lastdays",
                                "storage/fridge"));
                // Only slots 0 to 8 are inspected, and every food stack found there must already
                // carry the CREATED stamp.
                for (int slot = 0; slot < 9; slot++) {
                    ItemStack stack = cabinet.inventory().m_8020_(slot);
                    if (stack.m_41720_() instanceof RottenFoodItem) {
                        foundContainerFood = true;
                        require(stack.m_41783_() != null
                                && stack.m_41783_().m_128441_(FoodSpoilage.CREATED),
                                "Container loot born without food stamp");
                    }
                }
            }
            require(foundContainerFood, "Fridge samples contained no food");

            // The netty buffer is reference counted, so it is released in a finally block whether
            // or not the check passes.
            FriendlyByteBuf packetBytes = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // Decoding must give a packet equal to the encoded one, built from 1234, 9000, 50
                // and true.
                SyncFoodClockPacket packet = new SyncFoodClockPacket(1234L, 9000L, 50, true);
                SyncFoodClockPacket.encode(packet, packetBytes);
                require(packet.equals(SyncFoodClockPacket.decode(packetBytes)),
                        "Food clock packet lost values");
            } finally {
                packetBytes.release();
            }
        } finally {
            // Restores world time, rebuilds the clock from the saved tag, calls m_77762_ on it and
            // registers it under lastdays_food_clock in place of the live one, then puts every
            // rule back.
            data.m_6253_(oldTime);
            FoodClock restore = FoodClock.load(oldClock);
            restore.m_77762_();
            overworld.m_8895_().m_164855_("lastdays_food_clock", restore);
            rules.m_46176_(previous, level.m_7654_());
        }
        // Reached only if no check threw, and only after all shared state has been restored.
        helper.m_177412_();
    }
}
