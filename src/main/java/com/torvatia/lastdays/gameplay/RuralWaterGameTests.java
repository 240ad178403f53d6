/*
 * Builds two generated survival sites in a protected co-op world, then checks their rainwater
 * collector and, for the rest camp, its fire. The test applies the COOP preset, places each site's
 * cells while recording the blocks they replace, and drives two fake players at the collector
 * through the shared use helper, each holding a marked empty bottle. The rest camp goes on to a
 * fuel, light, boil and drink sequence with the first player's bottle. A finally block writes
 * every recorded block back and restores the rules copied at the start, so those states must be
 * captured before anything is placed.
 */
package com.torvatia.lastdays.gameplay;

import static com.torvatia.lastdays.worldgen.survival.SurvivalSitePlacer.cells;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.gameplay.LastDaysRules.Preset;
import com.torvatia.lastdays.item.RefillableWaterItem;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlacer.Cell;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlanner.Kind;
import com.torvatia.lastdays.worldgen.survival.SurvivalSitePlanner.Site;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class RuralWaterGameTests {
    /**
     * Throwing aborts the test at the first failed check with its reason, while the enclosing
     * finally blocks still restore the world.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    /**
     * Each player starts in survival at the stand position, holding one drink bottle tagged empty.
     * The RuralBottle tag holds the player's UUID, so the drink step can later confirm that the
     * same bottle kept its marker through filling, boiling and drinking.
     */
    private static FakePlayer player(GameTestHelper helper, BlockPos stand) {
        FakePlayer fakePlayer = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "RainCollector"));
        fakePlayer.m_143403_(GameType.SURVIVAL);
        fakePlayer.m_146884_(Vec3.m_82539_(stand));
        ItemStack bottle = new ItemStack(LDItems.ITEMS_BY_NAME.get("drink_bottle_of_water").get());
        bottle.m_41784_().m_128379_("WaterEmpty", true);
        bottle.m_41784_().m_128359_("RuralBottle", fakePlayer.m_20148_().toString());
        fakePlayer.m_21008_(InteractionHand.MAIN_HAND, bottle);
        return fakePlayer;
    }

    /**
     * Simulates a click on the top face of pos with the main-hand item, going through the player's
     * game-mode interaction so the normal block-use path runs; the hit point is the block centre.
     */
    private static void use(FakePlayer player, BlockPos pos) {
        player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(),
                InteractionHand.MAIN_HAND, new BlockHitResult(
                Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Both site kinds are checked inside this one test, so a failure for either kind fails the
     * whole test.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_rural_water")
    public static void generatedRainwaterIsFiniteSharedAndCanBeBoiledUsingFoundFuelAndMatchesOnProtectedTerrain(
            GameTestHelper helper) {
        BlockPos origin = helper.m_177449_(new BlockPos(3, 2, 3));
        GameTestEntityChunks.runRegion(helper, origin, 16, () -> {
            ServerLevel world = helper.m_177100_();
            GameRules rules = LastDaysRules.rules(world);
            // Copy of the rules taken before the preset is applied; the finally block restores it
            // so later tests see the earlier settings.
            GameRules previous = rules.m_46202_();
            // putIfAbsent keeps the first state seen at each position, so where the rest camp
            // overlaps the hunter cache the pre-test block is restored rather than the cache's
            // block.
            Map<BlockPos, BlockState> old = new LinkedHashMap<>();
            try {
                LastDaysRules.apply(world.m_7654_(), Preset.COOP);
                // Stops before any block is placed if building is still allowed, since every later
                // check assumes the protected preset.
                require(!LastDaysRules.building(world), "Protected preset not applied");
                for (Kind kind : new Kind[]{Kind.HUNTER_CACHE, Kind.REST_CAMP}) {
                    Site site = new Site(kind, origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
                    List<Cell> cells = cells(site);
                    BlockPos collector = null, fire = null;
                    for (Cell cell : cells) {
                        old.putIfAbsent(cell.pos(), world.m_8055_(cell.pos()));
                        // Flag 3 both updates neighbours and sends the change to clients, so
                        // interactions see the placed state.
                        world.m_7731_(cell.pos(), cell.state(), 3);
                        // If a site had several matching cells, the last one in the list would be
                        // used as the collector or fire.
                        if (cell.state().m_60713_(Blocks.f_152476_)) collector = cell.pos();
                        if (cell.state().m_60734_() instanceof LegacyBonfireBlock) fire = cell.pos();
                    }
                    require(collector != null, "Dry rural site");
                    // Rest camp holds 2 levels and hunter cache 1; this count also decides whether
                    // the second player's fill must succeed.
                    int units = kind == Kind.REST_CAMP ? 2 : 1;
                    require(world.m_8055_(collector).m_61143_(
                            LayeredCauldronBlock.f_153514_) == units, "Wrong finite rain reserve");
                    // Every block from one above the collector up to three above the origin must
                    // be air. For example, with origin y 64 and collector y 65, heights 66 and 67
                    // are checked.
                    for (int y = collector.m_123342_() + 1; y <= origin.m_123342_() + 3; y++) require(
                            world.m_8055_(new BlockPos(collector.m_123341_(), y, collector.m_123343_())).m_60795_(),
                            "Collector under authored canopy: " + kind + " " + collector + " y=" + y);
                    FakePlayer first = player(helper, collector.m_122024_());
                    FakePlayer second = player(helper, collector.m_122019_());
                    // Held stacks are captured now so the checks read the same stack objects that
                    // the interactions change.
                    ItemStack firstBottle = first.m_21205_();
                    ItemStack secondBottle = second.m_21205_();
                    use(first, collector);
                    // The fill must change the held bottle in place, leaving a single clean,
                    // filled bottle.
                    require(RefillableWaterItem.filled(firstBottle)
                            && !RefillableWaterItem.dirty(firstBottle)
                            && firstBottle.m_41613_() == 1, "Protected source cannot fill existing bottle");
                    use(second, collector);
                    // With 2 levels both players get water; with 1 level the second must stay
                    // empty, so the collector never hands out more than its reserve.
                    require(RefillableWaterItem.filled(secondBottle) == (units == 2),
                            "Two players duplicated or lost finite water");
                    require(world.m_8055_(collector).m_60713_(Blocks.f_50256_), "Spent collector did not empty");
                    // Re-marks the second bottle empty so the next use can only succeed if the
                    // drained collector still produced water.
                    secondBottle.m_41784_().m_128379_("WaterEmpty", true);
                    use(second, collector);
                    require(!RefillableWaterItem.filled(secondBottle), "Empty collector created free water");

                    if (kind == Kind.REST_CAMP) {
                        require(fire != null && world.m_7702_(fire) instanceof LegacyModelBlockEntity,
                                "Camp lost usable mod fire");
                        ItemStack match = new ItemStack(LDItems.ITEMS_BY_NAME.get("item_match").get());
                        first.m_21008_(InteractionHand.MAIN_HAND, match);
                        // A match on an unfuelled fire must not light it and must not take damage,
                        // so its damage stays 0.
                        use(first, fire);
                        require(!world.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT)
                                && match.m_41773_() == 0, "Unfueled camp ignited");
                        // The single stick must be used up and the fire's block entity must then
                        // report positive fuel ticks.
                        ItemStack stick = new ItemStack(Items.f_42398_);
                        first.m_21008_(InteractionHand.MAIN_HAND, stick);
                        use(first, fire);
                        require(stick.m_41619_()
                                && ((LegacyModelBlockEntity) world.m_7702_(fire)).fuelTicks() > 0,
                                "Found branch cannot fuel public camp");
                        // The same match stack is reused; its damage going from 0 to 1 shows
                        // exactly one use was spent on lighting.
                        first.m_21008_(InteractionHand.MAIN_HAND, match);
                        use(first, fire);
                        require(world.m_8055_(fire).m_61143_(LegacyBonfireBlock.LIT)
                                && match.m_41773_() == 1, "Found match cannot light fueled camp");
                        // Tagging the filled bottle dirty lets the next use on the lit fire show
                        // that boiling cleans it.
                        firstBottle.m_41784_().m_128379_("WaterDirty", true);
                        first.m_21008_(InteractionHand.MAIN_HAND, firstBottle);
                        use(first, fire);
                        require(!RefillableWaterItem.dirty(firstBottle), "Camp cannot boil collected water");
                        LastDaysPlayerData data = first.getCapability(LastDaysCapabilities.PLAYER_DATA)
                                .orElseThrow(IllegalStateException::new);
                        // Thirst starts at 6000 and the check after drinking expects 1000.
                        data.setThirst(6000);
                        String marker = firstBottle.m_41783_().m_128461_("RuralBottle");
                        // Calls the item's completion method directly instead of simulating a
                        // timed use, then checks its result.
                        ItemStack returned = firstBottle.m_41720_()
                                .m_5922_(firstBottle, world, first);
                        // The stack returned must be the same object, now empty, with its
                        // RuralBottle marker unchanged, so the bottle is kept for refilling rather
                        // than replaced.
                        require(returned == firstBottle
                                        && !RefillableWaterItem.filled(firstBottle)
                                        && marker.equals(firstBottle.m_41783_().m_128461_("RuralBottle"))
                                        && data.thirst() == 1000,
                                "Rural water loop lost bottle or hydration");
                    }
                    first.m_6915_();
                    second.m_6915_();
                }
                // Success is reported only after both site kinds pass; the finally block still
                // restores blocks and rules afterwards.
                helper.m_177412_();
            } finally {
                // Writes the recorded states back in insertion order with the same update flags
                // used to place them.
                old.forEach((pos, state) -> world.m_7731_(pos, state, 3));
                rules.m_46176_(previous, world.m_7654_());
            }
        });
    }
}
