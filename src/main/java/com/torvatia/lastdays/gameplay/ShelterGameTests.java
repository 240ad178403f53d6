/*
 * Game tests that build two prefab shelter houses on a chunk-aligned patch of the test level, then
 * drive shelter claiming, four upgrade stages, access rights, protection and abandonment against
 * them. Each test wraps its body in a Field. On construction, a Field records the blocks, block
 * entity tags, camp save data and game rules of the patch, applies the COOP preset, generates one
 * upright and one half-turned house, and creates three survival fake players. The tests call
 * ShelterService, CampAccess, CampData and the menu classes directly and check each result with
 * require, which throws on the first failed condition. Closing the Field through
 * try-with-resources puts the blocks, tags, camp data and rules back, and this also happens when a
 * check throws.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.combat.WeaponRaycast;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.menu.SurvivalCraftingMenu;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.HalfTurnStructurePlacer;
import com.torvatia.lastdays.world.structure.ShelterHousePiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkHooks;

/** Game tests for shelter construction, upgrades, access and protection. */
@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class ShelterGameTests {

    /**
     * Checks that a finished house cannot be broken by anyone and stays private when map
     * destruction is on. It also checks that gunfire is stopped only while private camps are
     * enabled, that existing access survives disabling shelter building, and that an old tent-only
     * camp save loads as a rest point rather than a house.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_shelter_protection")
    public static void protectedFootprintRulesAndLegacyCampMigration(GameTestHelper h) {
        BlockPos base = origin(h);
        GameTestEntityChunks.runRegion(h, base, 32, 400, () -> {
            // The Field is closed at the end of this try block, so the fixture is restored before
            // the helper's final call below.
            try (Field f = new Field(h, base)) {
                f.finish();
                // Four positions across the footprint, including the bed and the anchor. Each one
                // is tried by both the owner and a stranger, so even the owner cannot demolish a
                // claimed house.
                for (BlockPos position : List.of(f.plot.at(0, 2, 1),
                    f.plot.at(2, 4, 2), f.plot.bed(), f.plot.anchor())) {
                    for (FakePlayer actor : List.of(f.owner, f.stranger)) {
                        // The event carries the block's current state and goes straight to the
                        // protection handler, which refuses by cancelling it.
                        BlockEvent.BreakEvent attempt = new BlockEvent.BreakEvent(
                            f.world, position, f.world.m_8055_(position), actor);
                        WorldProtection.breakBlock(attempt);
                        require(attempt.isCanceled(), "Protected house could be demolished: " + position);
                    }
                }
                // Turning the destruction rule on must not remove privacy; privateZone is asked
                // about an interior point of the plot.
                f.rules.m_46170_(LastDaysRules.DESTRUCTION).m_46246_(true, f.world.m_7654_());
                require(ShelterService.privateZone(f.world, f.plot.at(2, 4, 2)),
                    "Private house lost protection when map destruction enabled");

                // The owner is placed three blocks outside the house, level with the glass, and
                // aimed at the centre of the glass block.
                BlockPos glass = f.plot.at(0, 2, 2);
                f.owner.m_146884_(Vec3.m_82539_(f.plot.at(-3, 1, 2)));
                Vec3 shot = Vec3.m_82512_(glass).m_82546_(f.owner.m_146892_());
                // Yaw is atan2(z, x) in degrees minus 90. A shot vector of (0, 0, 1) gives
                // atan2(1, 0) = 90, so yaw is 0, which faces +Z. Pitch is the negated elevation
                // angle: a level shot gives 0, and a shot upward gives a negative pitch.
                f.owner.m_146922_((float) (Math.toDegrees(Math.atan2(shot.f_82481_, shot.f_82479_)) - 90.0D));
                f.owner.m_5616_(f.owner.m_146908_());
                f.owner.m_146926_((float) -Math.toDegrees(Math.atan2(
                    shot.f_82480_, Math.hypot(shot.f_82479_, shot.f_82481_))));
                // With private camps on, fire must report a shot (true) and still leave the
                // original block at the glass position.
                require(WeaponRaycast.fire(f.world, f.owner, 1, 6.0D, 0.0F, 1)
                    && f.world.m_8055_(glass).m_60713_(Blocks.f_50058_),
                    "Gunfire destroyed private shelter glass");
                // With PRIVATE_CAMPS off, the same shot must leave the glass position empty. The
                // rule is switched back on right after, so later checks see the preset value.
                f.rules.m_46170_(LastDaysRules.PRIVATE_CAMPS).m_46246_(false, f.world.m_7654_());
                require(WeaponRaycast.fire(f.world, f.owner, 1, 6.0D, 0.0F, 1)
                    && f.world.m_8055_(glass).m_60795_(),
                    "Disabled private protection prevented ordinary permitted glass destruction");
                f.rules.m_46170_(LastDaysRules.PRIVATE_CAMPS).m_46246_(true, f.world.m_7654_());

                // Disabling SHELTERS must refuse a new claim on the second house, while the
                // existing claim on the first house still grants the owner storage access.
                f.rules.m_46170_(LastDaysRules.SHELTERS).m_46246_(false, f.world.m_7654_());
                require(!ShelterService.improve(f.owner, f.other.anchor())
                        && CampAccess.allowed(f.world, f.plot.anchor(), f.owner,
                        CampAccess.Right.STORAGE),
                    "Disabled construction destroyed existing access");

                // A hand-built save in the older layout: a Camps list with one entry holding the
                // owner UUID, the dimension id, a packed long position and a tent block id, with
                // no shelter fields.
                CompoundTag oldCamp = new CompoundTag();
                ListTag camps = new ListTag();
                CompoundTag camp = new CompoundTag();
                camp.m_128362_("Owner", f.owner.m_20148_());
                camp.m_128359_("Dimension", f.world.m_46472_().m_135782_().toString());
                camp.m_128356_("Position", f.base.m_121878_());
                camp.m_128359_("Block", "lastdays:block_tent");
                camps.add(camp);
                oldCamp.m_128365_("Camps", camps);
                // Loading must keep the owner as the rest owner at that position and count zero
                // shelters for them, so the tent is not read as a house.
                CampData migrated = CampData.load(oldCamp);
                require(migrated.restOwner(f.world.m_46472_().m_135782_().toString(), f.base)
                        .equals(f.owner.m_20148_())
                        && migrated.shelterCount(f.owner.m_20148_()) == 0,
                    "Old tent save was reinterpreted as house / lost owner");
                // Every preset's settings snapshot must have shelters switched on and shelterLimit
                // set to 1.
                for (LastDaysRules.Preset preset : LastDaysRules.Preset.values()) {
                    CompoundTag snapshot = WorldSettings.presetSnapshot(preset);
                    require(snapshot.m_128471_("shelters")
                            && snapshot.m_128451_("shelterLimit") == 1,
                        "Preset lacks shelter controls");
                }
            }
            // Reached only if every require passed, and only after the Field has restored the
            // patch.
            h.m_177412_();
        });
    }

    /**
     * Runs all four stages paid only from the pockets of worn clothing while an extra-inventory
     * menu is open. It checks that payment acts on the live pocket contents, leaves unrelated
     * items alone and still holds after the menu closes.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_shelter_pocket_costs")
    public static void allFourShelterStagesConsumeLiveClothingPocketsAndPersistAfterClose(GameTestHelper h) {
        BlockPos base = origin(h);
        GameTestEntityChunks.runRegion(h, base, 32, 400, () -> {
            try (Field f = new Field(h, base)) {
                for (int stage = 0; stage < 4; stage++) {
                    // Each pass equips a fresh garment holding this stage's materials and opens a
                    // new menu, so the cast below sees the menu that pocketMaterials opened.
                    int slot = f.pocketMaterials(stage);
                    ExtraInventoryMenu menu = (ExtraInventoryMenu) f.owner.f_36096_;
                    // A tagged stack of two is pushed into the open menu after the materials. It
                    // must be fully absorbed (left empty) and still be present after payment,
                    // which shows the upgrade edits the live pockets and not an earlier copy.
                    ItemStack proof = new ItemStack(Items.f_42415_, 2);
                    proof.m_41784_().m_128359_("Shelter", "keep");
                    require(menu.receiveFromContainer(proof) && proof.m_41619_(), "Live pocket edit failed");
                    require(ShelterService.improve(f.owner, f.plot.anchor()),
                        "Pocket-funded shelter stage failed " + stage);
                    // Every option of every ingredient must be gone from the menu, not only the
                    // first option that pocketMaterials used.
                    for (ShelterUpgrades.Material material : ShelterUpgrades.stage(stage).materials()) {
                        for (ItemStack option : material.ingredient().m_43908_()) {
                            require(menu.countAvailable(option.m_41720_()) == 0,
                                "Paid pocket material remained");
                        }
                    }
                    require(menu.countAvailable(Items.f_42415_) == 2,
                        "Upgrade overwrote live pocket changes");
                    // Closing the menu must not bring back the pockets as they were before payment.
                    f.owner.m_6915_();
                    // After the menu closes, counting through SurvivorInventory must still find
                    // exactly the two tagged items.
                    require(SurvivorInventory.count(f.owner, Items.f_42415_) == 2,
                        "Menu close restored stale pocket contents");
                    // The garment in the returned equipment slot must keep its custom name after
                    // its pockets were charged.
                    ItemStack garment = f.owner.getCapability(
                        LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
                        .getExtraStack(slot);
                    require(garment.m_41786_().getString().equals("Строительные припасы"),
                        "Carrier name lost");
                    // Slots 1 to 5 hold the 64-item belt filler from pocketMaterials and must be
                    // unchanged. Slots 6 to 35 were cleared and must stay empty, so no material
                    // was moved into the main inventory.
                    for (int belt = 1; belt < 6; belt++) {
                        require(f.owner.m_150109_().m_8020_(belt).m_150930_(Items.f_42329_)
                                && f.owner.m_150109_().m_8020_(belt).m_41613_() == 64,
                            "Unrelated belt changed");
                    }
                    for (int pockets = 6; pockets < 36; pockets++) {
                        require(f.owner.m_150109_().m_8020_(pockets).m_41619_(),
                            "Upgrade wrote hidden belongings");
                    }
                }
                // After four stages the shelter record reports stage 4, and the bed and bench
                // positions hold their placed blocks.
                require(CampData.get(f.world).shelter(f.world, f.plot.anchor()).stage() == 4
                        && f.world.m_8055_(f.plot.bed()).m_60713_(Blocks.f_50066_)
                        && f.world.m_8055_(f.plot.bench()).m_60713_(Blocks.f_50091_),
                    "Pocket costs did not install actual furnishings");
            }
            h.m_177412_();
        });
    }

    /**
     * Shows that a claim one material short, and a bed upgrade with the bed spot blocked, both
     * fail without charging the pockets or changing the recorded stage.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_shelter_pocket_refusal")
    public static void missingPocketMaterialsAndObstructedBedNeverTakeAnyPayment(GameTestHelper h) {
        BlockPos base = origin(h);
        GameTestEntityChunks.runRegion(h, base, 32, 400, () -> {
            try (Field f = new Field(h, base)) {
                int slot = f.pocketMaterials(0);
                ExtraInventoryMenu menu = (ExtraInventoryMenu) f.owner.f_36096_;
                ShelterUpgrades.Material first = ShelterUpgrades.stage(0).materials().get(0);
                // Takes one item of the first option of the first material out of the pockets; the
                // fixture check confirms exactly one came out.
                ItemStack missing = menu.extractMatching(first.ingredient().m_43908_()[0], 1);
                require(missing.m_41613_() == 1, "Missing-material fixture failed");
                // A copy of the garment taken before the attempt. Comparing against it afterwards
                // exposes any partial deduction from its pockets.
                ItemStack before = f.owner.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new).getExtraStack(slot).m_41777_();
                require(!ShelterService.improve(f.owner, f.plot.anchor())
                        && ItemStack.m_41728_(before, f.owner.getCapability(
                            LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
                            .getExtraStack(slot))
                        && CampData.get(f.world).shelter(f.world, f.plot.anchor()) == null,
                    "Missing cost partially charged or claimed house");
                // Putting the single item back must make the same claim succeed, so the shortfall
                // was the only cause of the failure.
                require(menu.receiveFromContainer(missing)
                        && ShelterService.improve(f.owner, f.plot.anchor()),
                    "Restored material did not allow claim");

                // Stage 1 materials go into a new garment. The bed position is then filled with
                // the solid floor block at flag 2, so the furniture cannot be placed.
                slot = f.pocketMaterials(1);
                before = f.owner.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(IllegalStateException::new).getExtraStack(slot).m_41777_();
                f.world.m_7731_(f.plot.bed(), Blocks.f_50069_.m_49966_(), 2);
                // The refused upgrade must leave the garment equal to its copy and the stage at 1.
                require(!ShelterService.improve(f.owner, f.plot.anchor())
                        && ItemStack.m_41728_(before, f.owner.getCapability(
                            LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
                            .getExtraStack(slot))
                        && CampData.get(f.world).shelter(f.world, f.plot.anchor()).stage() == 1,
                    "Blocked bed charged pocket costs");
            }
            h.m_177412_();
        });
    }

    /**
     * Checks the ConsumptionPlan rules. A plan is refused once the pockets change or its menu
     * closes, it commits only once, and native offhand items never pay for it.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_shelter_plan_authority")
    public static void stagedCostsRejectChangedBelongingsClosedMenusAndReplay(GameTestHelper h) {
        BlockPos base = origin(h);
        GameTestEntityChunks.runRegion(h, base, 32, 400, () -> {
            try (Field f = new Field(h, base)) {
                f.pocketMaterials(0);
                ExtraInventoryMenu menu = (ExtraInventoryMenu) f.owner.f_36096_;
                // A plan made before the pockets changed must not commit.
                ExtraInventoryMenu.ConsumptionPlan stale =
                    ShelterUpgrades.plan(f.owner, 0);
                require(stale != null, "Pocket plan missing");
                // Picking up one extra item after planning changes the pockets. The stale plan
                // must not commit, and both the four planned items and the new one must stay.
                menu.receiveFromContainer(new ItemStack(Items.f_42415_));
                require(!stale.commit() && menu.countAvailable(Items.f_42749_) == 4
                        && menu.countAvailable(Items.f_42415_) == 1,
                    "Stale plan overwrote pickup or took costs");
                ExtraInventoryMenu.ConsumptionPlan fresh =
                    ShelterUpgrades.plan(f.owner, 0);
                // A new plan commits once and then refuses a replay; the four items are gone after
                // the first commit.
                require(fresh != null && fresh.commit() && !fresh.commit()
                        && menu.countAvailable(Items.f_42749_) == 0,
                    "Fresh payment or replay guard failed");

                // A plan must not commit once its menu has been closed.
                f.pocketMaterials(0);
                // The plan is made with the menu open, and the menu is closed before commit. The
                // four items must still be counted in the player's belongings.
                ExtraInventoryMenu.ConsumptionPlan closed = ShelterUpgrades.plan(f.owner, 0);
                f.owner.m_6915_();
                require(closed != null && !closed.commit()
                        && SurvivorInventory.count(f.owner, Items.f_42749_) == 4, "Closed cache charged belongings");

                // Clears the main inventory, so the offhand stack below is the only source of the
                // material.
                f.owner.m_150109_().m_6211_();
                // Items in the offhand alone must not pay for a plan.
                f.owner.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42616_, 4));
                // A cost of four of the offhand item. With only the offhand holding them, planning
                // must return null and leave all four there.
                ExtraInventoryMenu.MaterialCost fallbackOnly =
                    new ExtraInventoryMenu.MaterialCost(
                        Ingredient.m_43929_(Items.f_42616_), 4);
                require(SurvivorInventory.planConsumption(f.owner, List.of(fallbackOnly)) == null
                        && f.owner.m_21206_().m_41613_() == 4,
                    "Plan consumed native offhand");
                // Four more in main slot 20 make the plan possible. Committing must empty slot 20
                // and leave the offhand stack of four untouched.
                f.owner.m_150109_().m_6836_(20, new ItemStack(Items.f_42616_, 4));
                ExtraInventoryMenu.ConsumptionPlan legacy =
                    SurvivorInventory.planConsumption(f.owner, List.of(fallbackOnly));
                require(legacy != null && legacy.commit()
                        && f.owner.m_150109_().m_8020_(20).m_41619_()
                        && f.owner.m_21206_().m_41613_() == 4,
                    "Legacy recovery payment lost or charged offhand");
            }
            h.m_177412_();
        });
    }

    /**
     * Exercises a stage-0 claim and three upgrades paid from the main inventory. It covers
     * all-or-nothing costs, refusal for an obstructed or unsupported bed, the reusable tool, the
     * one-house limit and a far-away request.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_shelter_costs")
    public static void realHouseFourStagesAtomicCostsLimitAndBlockedFurniture(GameTestHelper h) {
        BlockPos base = origin(h);
        GameTestEntityChunks.runRegion(h, base, 32, 400, () -> {
            try (Field f = new Field(h, base)) {
                StorageBlockEntity storage = f.storage();
                // The building-materials loot table is rolled with seeds 0 to 63 at the anchor.
                // Each roll must total between 3 and 6 of the timber item.
                LootTable lootTable = f.world.m_7654_().m_278653_().m_278676_(
                    ResourceLocation.parse("lastdays:storage/building_materials"));
                LootParams parameters = new LootParams.Builder(f.world)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(f.plot.anchor()))
                    .m_287235_(LootContextParamSets.f_81411_);
                for (int attempt = 0; attempt < 64; attempt++) {
                    int timber = lootTable.m_287214_(parameters, attempt).stream()
                        .filter(stack -> stack.m_150930_(Items.f_42647_)).mapToInt(ItemStack::m_41613_).sum();
                    require(timber >= 3 && timber <= 6,
                        "Building-material source lacks bounded useful timber: " + timber);
                }
                // Before any claim, the storage block must give no menu, and its item handler must
                // hand an inserted stack back whole.
                require(storage.m_7208_(1, f.owner.m_150109_(), f.owner) == null,
                    "Unclaimed placeholder gave free storage");
                IItemHandler unclaimedHandler = storage.getCapability(
                    ForgeCapabilities.ITEM_HANDLER).orElseThrow(IllegalStateException::new);
                require(unclaimedHandler.insertItem(0, new ItemStack(Items.f_42415_), false).m_150930_(Items.f_42415_),
                    "Unclaimed placeholder accepted hopper storage");

                f.materials(0);
                // Slot 1 is one item short. The whole inventory is serialised before and after the
                // attempt, so even a partial deduction from another slot breaks the equality.
                f.owner.m_150109_().m_8020_(1).m_41774_(1);
                ListTag shortInventory = f.owner.m_150109_().m_36026_(new ListTag());
                require(!ShelterService.improve(f.owner, f.plot.anchor())
                        && shortInventory.equals(f.owner.m_150109_().m_36026_(new ListTag()))
                        && CampData.get(f.world).shelter(f.world, f.plot.anchor()) == null,
                    "Failed claim spent resources / granted house");
                // Adding the one item back must make the claim go through.
                f.owner.m_150109_().m_8020_(1).m_41769_(1);
                require(ShelterService.improve(f.owner, f.plot.anchor()),
                    "Sufficient civilian materials did not claim site");
                // The claim must turn the storage into a non-world container with an empty
                // inventory while keeping its plot.
                require(!storage.isWorldContainer() && storage.inventory().m_7983_()
                        && storage.shelterPlot() != null,
                    "Claim retained free world loot / lost source");
                // countExcept, which excludes this anchor, must stay at zero, so the house was not
                // counted as a portable camp.
                require(CampData.get(f.world).countExcept(f.world, f.plot.anchor(), f.owner.m_20148_()) == 0,
                    "Shelter consumed portable camp quota");

                f.materials(1);
                // A block on the bed spot must make the stage-1 upgrade refuse and leave the
                // serialised inventory unchanged.
                f.world.m_7731_(f.plot.bed(), Blocks.f_50069_.m_49966_(), 2);
                ListTag beforeBlocked = f.owner.m_150109_().m_36026_(new ListTag());
                require(!ShelterService.improve(f.owner, f.plot.anchor())
                        && beforeBlocked.equals(f.owner.m_150109_().m_36026_(new ListTag())),
                    "Obstructed bed consumed ingredients");
                // Clears the bed spot, then saves and removes the block under it. The upgrade must
                // again refuse with nothing spent, and the saved floor state is put back
                // afterwards.
                f.world.m_7731_(f.plot.bed(), Blocks.f_50016_.m_49966_(), 2);
                BlockState support = f.world.m_8055_(f.plot.bed().m_7495_());
                f.world.m_7731_(f.plot.bed().m_7495_(), Blocks.f_50016_.m_49966_(), 2);
                require(!ShelterService.improve(f.owner, f.plot.anchor())
                        && beforeBlocked.equals(f.owner.m_150109_().m_36026_(new ListTag())),
                    "Missing support floor consumed bed materials");
                f.world.m_7731_(f.plot.bed().m_7495_(), support, 2);

                // Stage 0 is already done, so stages 1 to 3 follow. After each one, slots 1 to 35
                // must all be empty, because materials() placed exactly the required counts there.
                for (int stage = 1; stage < 4; stage++) {
                    f.materials(stage);
                    require(ShelterService.improve(f.owner, f.plot.anchor()),
                        "Upgrade failed " + stage);
                    for (int moved = 1; moved < 36; moved++) {
                        require(f.owner.m_150109_().m_8020_(moved).m_41619_(),
                            "Wrong material deduction at stage " + stage);
                    }
                }
                require(f.world.m_8055_(f.plot.bed()).m_60713_(Blocks.f_50066_)
                        && f.world.m_8055_(f.plot.bedHead()).m_60713_(Blocks.f_50066_),
                    "Sleeping place has missing half");
                require(f.world.m_8055_(f.plot.door()).m_60734_() instanceof DoorBlock
                        && f.world.m_8055_(f.plot.bench()).m_60713_(Blocks.f_50091_),
                    "Door/workplace absent");
                // The main-hand tool from the Field constructor must still be a single item that
                // ShelterUpgrades.tool accepts after four stages.
                require(f.owner.m_21205_().m_41613_() == 1
                        && ShelterUpgrades.tool(f.owner.m_21205_()),
                    "Reusable crowbar was consumed");

                // A second house is over the owner's limit.
                f.owner.m_146884_(Vec3.m_82512_(f.other.anchor()).m_82520_(1.0D, 0.0D, 0.0D));
                // With one house already owned, a claim on the second house with full stage-0
                // materials must be refused and spend nothing. The owner stands one block from
                // that anchor, so distance is not the reason for the refusal.
                f.materials(0);
                ListTag beforeSecond = f.owner.m_150109_().m_36026_(new ListTag());
                require(!ShelterService.improve(f.owner, f.other.anchor())
                        && beforeSecond.equals(f.owner.m_150109_().m_36026_(new ListTag())),
                    "Second home bypassed limit / spent costs");
                // A claim a million blocks away must fail, and the chunk count read before and
                // after the call must match.
                int chunksBeforeAbsent = f.world.m_7726_().m_8482_();
                require(!ShelterService.improve(f.owner, new BlockPos(1_000_000, 140, 1_000_000))
                        && chunksBeforeAbsent == f.world.m_7726_().m_8482_(),
                    "Request loaded remote map");
            }
            h.m_177412_();
        });
    }

    /**
     * Uses owner, guest and stranger against a finished house. The stranger is kept out, an
     * invitation gives the guest door, workplace and bed rights, these rights survive a save and
     * reload, and revoking them invalidates the open workplace and clears the respawn.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_shelter_access")
    public static void threeActorsSavedAccessRestDoorAndCachedWorkplaceRevocation(GameTestHelper h) {
        BlockPos base = origin(h);
        GameTestEntityChunks.runRegion(h, base, 32, 400, () -> {
            try (Field f = new Field(h, base)) {
                f.finish();
                CampData data = CampData.get(f.world);
                // Before any invitation, the guest may not sleep and the stranger gets no storage
                // menu.
                require(!CampAccess.allowed(f.world, f.plot.bedHead(), f.guest, CampAccess.Right.SLEEP)
                        && f.storage().m_7208_(2, f.stranger.m_150109_(), f.stranger) == null,
                    "Stranger accessed private furnishings");
                // A stranger's door click must be cancelled, and the door property stays false.
                PlayerInteractEvent.RightClickBlock denied = f.click(f.stranger, f.plot.door());
                require(denied.isCanceled() && !f.world.m_8055_(f.plot.door())
                        .m_61143_(DoorBlock.f_52727_), "Stranger opened protected door");
                // Invites with 3 at the current game time, then accepts at the same time; both
                // calls must succeed.
                require(data.invite(f.owner.m_20148_(), f.guest.m_20148_(), 3, f.world.m_46467_())
                        && data.accept(f.owner.m_20148_(), f.guest.m_20148_(), f.world.m_46467_()),
                    "Existing camp invitation did not cover shelter");

                // The guest's main-hand click opens the door. An off-hand event for the same block
                // follows and must leave the door open.
                f.click(f.guest, f.plot.door());
                require(f.world.m_8055_(f.plot.door()).m_61143_(DoorBlock.f_52727_),
                    "Invited guest could not open door");
                // The off-hand event of the same click must not toggle the door a second time.
                PlayerInteractEvent.RightClickBlock offhand = new PlayerInteractEvent.RightClickBlock(
                    f.guest, InteractionHand.OFF_HAND, f.plot.door(),
                    new BlockHitResult(Vec3.m_82512_(f.plot.door()), Direction.NORTH,
                    f.plot.door(), false));
                ShelterService.interact(offhand);
                require(f.world.m_8055_(f.plot.door()).m_61143_(DoorBlock.f_52727_),
                    "Second-hand packet toggled door twice");
                // The owner's click toggles the door again, so the redstone check below starts
                // with the property false.
                f.click(f.owner, f.plot.door());

                // A block is placed one step in front of the door with flag 3. The door must not
                // open because of it, and the block is removed afterwards.
                BlockPos redstone = f.plot.door().m_121945_(f.plot.front());
                f.world.m_7731_(redstone, Blocks.f_50330_.m_49966_(), 3);
                require(!f.world.m_8055_(f.plot.door()).m_61143_(DoorBlock.f_52727_),
                    "Redstone bypassed private door");
                f.world.m_7731_(redstone, Blocks.f_50016_.m_49966_(), 3);

                // An invited guest may use the owner's workplace through the same saved access.
                f.click(f.guest, f.plot.bench());
                // The guest's bench click must open a SurvivalCraftingMenu that is valid for the
                // guest.
                require(f.guest.f_36096_ instanceof SurvivalCraftingMenu,
                    "Shelter workplace did not open shared inventory");
                SurvivalCraftingMenu shared = (SurvivalCraftingMenu) f.guest.f_36096_;
                require(shared.m_6875_(f.guest), "Invited guest could not use equipped workplace");
                // Lay the crate recipe out on the 3x3 grid and let the menu resolve the result.
                shared.m_38853_(1).m_5852_(new ItemStack(Items.f_42647_));
                // Slot 0 is the result and slots 1 to 9 are the grid in rows. Corners get the
                // first item, top and bottom middle get the second, left and right middle get a
                // rag, and the centre stays empty.
                shared.m_38853_(3).m_5852_(new ItemStack(Items.f_42647_));
                shared.m_38853_(7).m_5852_(new ItemStack(Items.f_42647_));
                shared.m_38853_(9).m_5852_(new ItemStack(Items.f_42647_));
                shared.m_38853_(2).m_5852_(new ItemStack(Items.f_42749_));
                shared.m_38853_(8).m_5852_(new ItemStack(Items.f_42749_));
                shared.m_38853_(4).m_5852_(new ItemStack(NpcCatalog.item("item_rag")));
                shared.m_38853_(6).m_5852_(new ItemStack(NpcCatalog.item("item_rag")));
                // Reporting a change on slot 1's container makes the menu recompute slot 0 from
                // the grid.
                shared.m_6199_(shared.m_38853_(1).f_40218_);
                // The result must be the wooden chest block item. Taking slot 0 must return a
                // non-empty stack and leave all nine grid slots empty.
                require(shared.m_38853_(0).m_7993_()
                        .m_150930_(LDBlocks.BLOCK_ITEMS_BY_NAME.get("block_wooden_chest").get()),
                    "Equipped workplace did not resolve the real 3x3 crate recipe");
                require(!shared.m_7648_(f.guest, 0).m_41619_(),
                    "Native craft result could not be collected");
                for (int slot = 1; slot <= 9; slot++) {
                    require(shared.m_38853_(slot).m_7993_().m_41619_(),
                        "Native craft did not consume exactly its grid ingredients");
                }
                // The bed head must yield a respawn position. The guest's respawn is set there,
                // and enforceRest must keep it while access is granted.
                require(Player.m_36130_(
                    f.world, f.plot.bedHead(), 0.0F, false, true).isPresent(),
                    "Equipped bed has no actual safe respawn position");
                f.guest.m_9158_(f.world.m_46472_(), f.plot.bedHead(), 0.0F, false, false);
                CampAccess.enforceRest(f.guest);
                require(f.plot.bedHead().equals(f.guest.m_8961_()),
                    "Authorized sleeping guest lost respawn");

                // Camp data is saved to a tag and the storage tag is captured. A new CampData is
                // loaded from the save and registered under lastdays_camps, replacing the live
                // one, and the storage tag is then reapplied.
                CompoundTag saved = data.m_7176_(new CompoundTag());
                // Reload the camp data from its saved form, as after a server restart.
                CompoundTag storedProvenance = f.storage().m_187482_();
                CampData loaded = CampData.load(saved);
                loaded.m_77762_();
                f.world.m_7654_().m_129783_().m_8895_()
                    .m_164855_("lastdays_camps", loaded);
                f.storage().m_142466_(storedProvenance);
                // After the reload the shelter is still stage 4, and the guest's already open menu
                // stays valid.
                require(loaded.shelter(f.world, f.plot.anchor()).stage() == 4
                        && shared.m_6875_(f.guest),
                    "Restart lost improvements / accepted rights");

                // Revoking on the reloaded data must let enforceRest clear the guest's respawn.
                // The cached menu must stop being valid, and taking its result must yield nothing.
                loaded.revoke(f.owner.m_20148_(), f.guest.m_20148_());
                CampAccess.enforceRest(f.guest);
                require(f.guest.m_8961_() == null && !shared.m_6875_(f.guest)
                        && shared.m_7648_(f.guest, 0).m_41619_(),
                    "Revocation left cached workbench or spawn available");

                // Four items go in guest slot 9. Slot 10 is the first menu slot after the result
                // and the nine grid slots. A pickup click there and a recipe-book placement must
                // both leave the serialised guest inventory unchanged.
                f.guest.m_150109_().m_6836_(9, new ItemStack(Items.f_42647_, 4));
                ListTag guestInventory = f.guest.m_150109_().m_36026_(new ListTag());
                shared.m_150399_(10, 0, ClickType.PICKUP, f.guest);
                Recipe<?> recipeBook = f.world.m_7465_().m_44043_(
                    ResourceLocation.parse("minecraft:crafting_table")).orElseThrow();
                shared.m_6951_(false, recipeBook, f.guest);
                require(guestInventory.equals(f.guest.m_150109_().m_36026_(new ListTag())),
                    "Cached click/recipe-book request moved revoked guest belongings");

                // A new FakePlayer built from the owner's profile has the same UUID and stands
                // where the owner is; storage access must still be granted to it.
                FakePlayer freshLife = new FakePlayer(f.world, f.owner.m_36316_());
                freshLife.m_143403_(GameType.SURVIVAL);
                freshLife.m_146884_(f.owner.m_20182_());
                require(CampAccess.allowed(f.world, f.plot.anchor(), freshLife, CampAccess.Right.STORAGE),
                    "New life with same UUID lost house");
                f.guest.m_6915_();
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 500, m_177043_ = "lastdays_shelter_provenance")
    public static void generatedMarkerRotationsForgeryAndConservativeAbandonment(GameTestHelper h) {
        BlockPos base = origin(h);
        GameTestEntityChunks.runRegion(h, base, 32, 400, () -> {
            try (Field f = new Field(h, base)) {
                // The upright plot has sign 1 and the half-turned one sign -1, and the rotated
                // plot's contains must include its own bed head.
                require(f.plot.sign() == 1
                        && f.other.sign() == -1
                        && f.other.contains(f.other.bedHead()), "Rotated footprint incorrect");
                // The sign at plot offset (1, 0, -1) must exist, and its first line must contain
                // the expected word.
                SignBlockEntity sign = (SignBlockEntity) f.world.m_7702_(f.plot.at(1, 0, -1));
                require(sign != null && sign.m_277118_()
                        && sign.m_277142_().m_277138_(0, false).getString()
                            .contains("дом"), "House has no readable generated designation");
                // A sign built with no level, as during generation, must still get its notice text
                // from initializeNotice.
                SignBlockEntity protoSign = new SignBlockEntity(BlockPos.f_121853_, Blocks.f_50095_.m_49966_());
                require(protoSign.m_58904_() == null, "Proto-sign regression fixture unexpectedly has a level");
                ShelterHousePiece.initializeNotice(protoSign);
                require(protoSign.m_277118_() && protoSign.m_277142_().m_277138_(1, false)
                        .getString().contains("обустроить"),
                    "Unattached worldgen sign could not initialize text");
                // The decoy storage block goes at base + (12, 1, 3), inside the recorded region,
                // so the Field's restore resets it.
                BlockPos placedDecoy = base.m_7918_(12, 1, 3);
                // A placed storage block carrying a copied shelter tag must lose it on placement.
                Block storageBlock = LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get();
                f.world.m_7731_(placedDecoy, storageBlock.m_49966_(), 2);
                StorageBlockEntity decoy = (StorageBlockEntity) f.world.m_7702_(placedDecoy);
                // The forged tag copies the real storage tag and places its plot at placedDecoy
                // minus (1, 1, 4), the same offset the real storage has from base. For example, a
                // decoy at base + (12, 1, 3) gives base + (11, 0, -1). The fixture check confirms
                // the tag took hold before placement.
                CompoundTag forgedStation = f.storage().m_187482_();
                forgedStation.m_128365_("ShelterPlot", new ShelterPlot(placedDecoy.m_7918_(-1, -1, -4), 1).save());
                decoy.m_142466_(forgedStation);
                require(decoy.shelterPlot() != null,
                    "Forged-tag fixture is not exercising placement cleanup");
                // Running the block's placed-by handler with the owner and an item stack must
                // strip the plot and must not mark the block as world loot.
                storageBlock.m_6402_(f.world, placedDecoy,
                    f.world.m_8055_(placedDecoy), f.owner, new ItemStack(storageBlock));
                require(decoy.shelterPlot() == null && !decoy.isWorldContainer(),
                    "Placed item created a designated site / world loot");
                // Finishes the house and puts three items in its storage. The owner's abandonment
                // must then refuse and keep all three, and a stranger may not abandon at all.
                f.finish();
                f.storage().inventory().m_6836_(0, new ItemStack(Items.f_42415_, 3));
                require(!ShelterService.abandon(f.owner, f.plot.anchor())
                        && f.storage().inventory().m_8020_(0).m_41613_() == 3,
                    "Abandonment lost stored items");
                require(!ShelterService.abandon(f.stranger, f.plot.anchor()),
                    "Stranger abandoned another player's home");

                // With the storage empty, the owner's abandonment succeeds and neither refunds nor
                // takes any items.
                f.storage().inventory().m_6211_();
                ListTag beforeRelease = f.owner.m_150109_().m_36026_(new ListTag());
                require(ShelterService.abandon(f.owner, f.plot.anchor())
                        && beforeRelease.equals(f.owner.m_150109_().m_36026_(new ListTag())),
                    "Release refunded or consumed materials unexpectedly");
                // The shelter record must be gone and the bed, door and bench positions empty. The
                // storage keeps its plot and still gives no menu, so the site can be claimed again
                // with stage-0 materials.
                require(CampData.get(f.world).shelter(f.world, f.plot.anchor()) == null
                        && f.world.m_8055_(f.plot.bed()).m_60795_()
                        && f.world.m_8055_(f.plot.door()).m_60795_()
                        && f.world.m_8055_(f.plot.bench()).m_60795_(),
                    "Release left improvements or stale owner");
                require(f.storage().shelterPlot() != null
                        && f.storage().m_7208_(4, f.owner.m_150109_(), f.owner) == null,
                    "Released site became free storage / lost designation");

                f.materials(0);
                require(ShelterService.improve(f.owner, f.plot.anchor()),
                    "Released house could not be reclaimed with fresh materials");
            }
            h.m_177412_();
        });
    }

    /**
     * Turns relative (130, 2, 2) into an absolute position, rounds x and z down to the chunk start
     * with >> 4 then << 4, adds 14 and fixes y at 140. Absolute x 1000 gives 62 << 4 = 992, plus
     * 14 = 1006. Absolute x -5 gives -1 << 4 = -16, plus 14 = -2, because >> rounds toward
     * negative infinity.
     */
    private static BlockPos origin(GameTestHelper helper) {
        BlockPos chunk = helper.m_177449_(new BlockPos(130, 2, 2));
        return new BlockPos(((chunk.m_123341_() >> 4) << 4) + 14, 140,
            ((chunk.m_123343_() >> 4) << 4) + 14);
    }

    /**
     * Throwing ends the test body, and try-with-resources restores the fixture as the exception
     * leaves.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Fixture that owns the test patch. It is built at the start of a test body and closed at the
     * end, and it records what it changes so close can put it back.
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel world;
        final BlockPos base;
        final GameRules rules;
        /**
         * A copy of the rules taken before the COOP preset is applied; restore writes it back into
         * rules.
         */
        final GameRules previous;
        /**
         * Camp data saved to a tag before the test and reloaded in restore.
         */
        final CompoundTag camps;
        /**
         * Original block states and block entity tags for every recorded position.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<BlockPos, CompoundTag> tiles = new HashMap<>();
        /**
         * plot belongs to the upright house and other to the half-turned one.
         */
        final ShelterPlot plot;
        final ShelterPlot other;
        final FakePlayer owner;
        final FakePlayer guest;
        final FakePlayer stranger;

        Field(GameTestHelper h, BlockPos base) {
            // Rules and camp data are captured before the preset is applied and before anything is
            // built, so restore returns the state from before the test.
            this.world = h.m_177100_();
            this.base = base;
            this.rules = LastDaysRules.rules(world);
            this.previous = rules.m_46202_();
            this.camps = CampData.get(world).m_7176_(new CompoundTag());
            LastDaysRules.apply(world.m_7654_(), LastDaysRules.Preset.COOP);
            // The region runs x -1..25, z -2..7, y -1..6 relative to base, 27 × 10 × 8 = 2160
            // positions. Each is recorded, then reset with flag 2: the y -1 layer to a solid floor
            // and every higher layer to the empty block.
            for (int x = -1; x <= 25; x++) {
                for (int z = -2; z <= 7; z++) {
                    for (int y = -1; y <= 6; y++) {
                        BlockPos position = base.m_7918_(x, y, z);
                        blocks.put(position, world.m_8055_(position));
                        // Tags are saved only where a block entity exists.
                        if (world.m_7702_(position) != null) {
                            tiles.put(position, world.m_7702_(position).m_187480_());
                        }
                        world.m_7731_(position, y == -1 ? Blocks.f_50069_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            // One upright house and one half-turned house next to it.
            require(new ShelterHousePiece().place(new StructurePlacer(world, base), RandomSource.m_216335_(71L)),
                "Shelter prefab refused flat fixture");
            // The second house is built at base + (18, 0, 0) through HalfTurnStructurePlacer with
            // 7 and 6. The fixed seeds 71 and 72 make both placements repeatable.
            require(new ShelterHousePiece().place(new HalfTurnStructurePlacer(
                new StructurePlacer(world, base.m_7918_(18, 0, 0)), 7, 6), RandomSource.m_216335_(72L)),
                "Rotated shelter prefab refused fixture");
            // Plots are read back from the storage blocks the prefabs placed, at base + (1, 1, 4)
            // and base + (23, 1, 1), and the second plot must report sign -1.
            plot = storage().shelterPlot();
            other = ((StorageBlockEntity) world.m_7702_(base.m_7918_(23, 1, 1))).shelterPlot();
            require(plot != null && other != null && other.sign() == -1,
                "Generation lost exact rotated plot metadata");
            // Players are created after generation. Only the owner gets the crowbar item in the
            // main hand, which the later inventory resets leave alone because they start at slot
            // 1.
            owner = player("ShelterOwner");
            guest = player("ShelterGuest");
            stranger = player("ShelterStranger");
            owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NpcCatalog.item("item_crowbar")));
        }

        /**
         * A survival fake player with a random UUID, placed at base + (2, 1, 3).
         */
        FakePlayer player(String name) {
            FakePlayer fake = new FakePlayer(world, new GameProfile(UUID.randomUUID(), name));
            fake.m_143403_(GameType.SURVIVAL);
            fake.m_146884_(Vec3.m_82539_(base.m_7918_(2, 1, 3)));
            return fake;
        }

        /**
         * Looked up fresh on each call from base + (1, 1, 4).
         */
        StorageBlockEntity storage() {
            return (StorageBlockEntity) world.m_7702_(base.m_7918_(1, 1, 4));
        }

        /**
         * Clears slots 1 to 35 and lays out the stage's materials from slot 1, each as the first
         * option of its ingredient at the required count. Three materials, for example, fill slots
         * 1, 2 and 3.
         */
        void materials(int stageIndex) {
            for (int slot = 1; slot < 36; slot++) {
                owner.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
            int slot = 1;
            for (ShelterUpgrades.Material material : ShelterUpgrades.stage(stageIndex).materials()) {
                ItemStack stack = material.ingredient().m_43908_()[0].m_41777_();
                stack.m_41764_(material.count());
                owner.m_150109_().m_6836_(slot++, stack);
            }
        }

        /**
         * Fills the belt with unrelated items, puts the stage materials into the pockets of the
         * roomiest clothing, equips it and opens the extra inventory. Returns the equipment slot.
         */
        int pocketMaterials(int stageIndex) {
            // Closes any open menu before the inventory is rewritten and a new garment is
            // equipped.
            owner.m_6915_();
            for (int slot = 1; slot < 36; slot++) {
                owner.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
            for (int slot = 1; slot < 6; slot++) {
                owner.m_150109_().m_6836_(slot, new ItemStack(Items.f_42329_, 64));
            }
            // The registered clothing item with the most pocket slots.
            Item clothing = LDItems.ITEMS_BY_NAME.values().stream().map(object -> object.get())
                .filter(item -> item instanceof InventoryClothingItem)
                .max(Comparator.comparingInt(item -> ((InventoryClothingItem) item).storageSlots()))
                .orElseThrow();
            InventoryClothingItem carrier = (InventoryClothingItem) clothing;
            ItemStack equipment = new ItemStack(clothing);
            equipment.m_41714_(Component.m_237113_("Строительные припасы"));
            ItemStackInventory pockets = new ItemStackInventory(equipment, carrier.storageSlots());
            // Materials go into the last pockets: with S pockets and M materials, the first goes
            // to S - M. For example, 12 pockets and 3 materials use pockets 9, 10 and 11.
            int pocket = carrier.storageSlots()
                - ShelterUpgrades.stage(stageIndex).materials().size();
            for (ShelterUpgrades.Material material : ShelterUpgrades.stage(stageIndex).materials()) {
                ItemStack stack = material.ingredient().m_43908_()[0].m_255036_(material.count());
                pockets.m_6836_(pocket++, stack);
            }
            // The garment is equipped in the first equipment slot of its type. The extra-inventory
            // menu is then opened, so callers can cast the owner's container menu to
            // ExtraInventoryMenu.
            int slot = EquipmentSlotCatalog.firstSlotOfType(carrier.slotType());
            owner.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new)
                .setExtraStack(slot, equipment);
            NetworkHooks.openScreen(owner, new SimpleMenuProvider(
                (id, inventory, ignored) -> new ExtraInventoryMenu(id, inventory),
                Component.m_237113_("Припасы")));
            return slot;
        }

        /**
         * Claims and upgrades through all four stages from the main inventory, failing the test if
         * any stage is refused.
         */
        void finish() {
            for (int stage = 0; stage < 4; stage++) {
                materials(stage);
                require(ShelterService.improve(owner, plot.anchor()), "Failed legal shelter upgrade " + stage);
            }
        }

        /**
         * A main-hand right click at the block centre on the north face. The event is returned so
         * callers can read whether it was cancelled.
         */
        PlayerInteractEvent.RightClickBlock click(FakePlayer actor, BlockPos block) {
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                actor, InteractionHand.MAIN_HAND, block,
                new BlockHitResult(Vec3.m_82512_(block), Direction.NORTH, block, false));
            ShelterService.interact(event);
            return event;
        }

        /**
         * Both shelter records are dropped first, then the blocks are reset with flag 2, then
         * saved tags are reapplied where a block entity exists again. Finally the camp data from
         * the start is reloaded and registered under lastdays_camps, and the rules copy is written
         * back.
         */
        private void restore() {
            CampData.get(world).forgetShelter(world, plot.anchor());
            CampData.get(world).forgetShelter(world, other.anchor());
            blocks.forEach((block, state) -> world.m_7731_(block, state, 2));
            tiles.forEach((block, tag) -> {
                if (world.m_7702_(block) != null) world.m_7702_(block).m_142466_(tag);
            });
            CampData restored = CampData.load(camps);
            restored.m_77762_();
            world.m_7654_().m_129783_().m_8895_().m_164855_("lastdays_camps", restored);
            rules.m_46176_(previous, world.m_7654_());
        }

        @Override
        public void close() {
            // Menus are closed before restore, so anything written on close happens before the
            // patch is reset.
            owner.m_6915_();
            guest.m_6915_();
            stranger.m_6915_();
            restore();
        }
    }
}
