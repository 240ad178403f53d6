/*
 * Game tests for camp access. They check that cutting shirts gives exactly two rags each, that rag
 * and crate recipes need their inputs, and that the tools loot table can supply crate materials.
 * They check that a placed crate records its owner and that invite, accept and revoke control
 * menus, clicks and a cached item handler. They check that fuel, sleep, dismantle and storage
 * rights are granted separately, and that placing and packing a crate by hand neither duplicates
 * nor loses items. Each test applies a LastDaysRules preset and changes blocks or camp records
 * inside try, then puts the captured rules, blocks and records back in finally, even when a
 * require throws.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.LegacyModelBlockEntity;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.menu.StorageBlockMenu;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ParseResults;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class CampAccessGameTests {
    /**
     * Signals failure by throwing IllegalStateException. The game test framework fails the running
     * test on the thrown exception, so every check below stops its test at the first false
     * condition.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Builds a fake player with a fresh random UUID, so players sharing a name still get distinct
     * identities in the camp records. It is put in survival game mode and positioned from pos
     * before the test uses it.
     */
    private static FakePlayer player(ServerLevel level, String name, net.minecraft.core.BlockPos pos) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.m_143403_(GameType.SURVIVAL);
        player.m_146884_(Vec3.m_82539_(pos));
        return player;
    }

    /**
     * Builds a one-item stack by looking up the name in LDItems.ITEMS_BY_NAME. The test methods
     * use it both for held items and, as with item_rag, only to get an item to compare against.
     */
    private static ItemStack item(String id) {
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(id).get());
    }

    /**
     * Checks salvage and crafting, in order: shirt cutting, shirts that store belongings, the
     * fabric and crate recipes, then workshop loot. The rules captured at the start go back into
     * the game rules in finally.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_camp_access_materials")
    public static void allSpareShirtsAndWorkshopMaterialsHaveUsefulRecipes(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        // Captured before the preset is applied, so the finally block can hand it back to the
        // rules.
        GameRules previous = rules.m_46202_();
        net.minecraft.core.BlockPos absolutePos = h.m_177449_(new net.minecraft.core.BlockPos(2, 2, 2));
        FakePlayer crafter = player(level, "CampCraft", absolutePos);

        try {
            // COOP is the preset whose snapshot the rest test expects to have privateCamps
            // switched on.
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            crafter.m_20260_(true);
            // The knife stays in the main hand for every cut. Each donor shirt is swapped into the
            // off hand, and the right-click event is fired for the main hand.
            crafter.m_21008_(InteractionHand.MAIN_HAND, item("sword_knife"));
            // Running tally of expected rags. Seven donors at two each should give 14, which the
            // inventory count must match exactly.
            int scraps = 0;
            String[] donors = {"t_shirt", "t_shirt_red", "t_shirt_green", "t_shirt_blue",
                    "t_shirt_brown", "t_shirt_gray", "t_shirt_black"};
            for (String donor : donors) {
                ItemStack shirt = item(donor);
                crafter.m_21008_(InteractionHand.OFF_HAND, shirt);
                SurvivalResources.cut(new PlayerInteractEvent.RightClickItem(crafter, InteractionHand.MAIN_HAND));
                // The shirt stack itself must be used up by the cut. If it is left intact, that
                // colour has no salvage path.
                require(shirt.m_41619_(), "Colour shirt has no salvage: " + donor);
                scraps += 2;
            }
            // Counts rags across the main inventory list. More than the tally means duplicated
            // salvage, fewer means lost material.
            int inventoryScraps = 0;
            for (ItemStack slot : crafter.m_150109_().f_35974_) {
                if (slot.m_150930_(item("item_rag").m_41720_())) inventoryScraps += slot.m_41613_();
            }
            require(inventoryScraps == scraps, "Cloth salvage duplicated or lost material");

            // A red shirt carries one stored stack in its ItemInventory tag list, so the cut can
            // be checked against belongings it holds.
            ItemStack looseItem = new ItemStack(Items.f_42415_);
            ItemStack redShirt = item("t_shirt_red");
            ListTag stored = new ListTag();
            stored.add(looseItem.m_41739_(new CompoundTag()));
            redShirt.m_41784_().m_128365_("ItemInventory", stored);
            crafter.m_21008_(InteractionHand.OFF_HAND, redShirt);
            // A shirt with contents must be left as one stack with its list still non-empty.
            // Cutting it must not consume it or drop the stored item.
            SurvivalResources.cut(new PlayerInteractEvent.RightClickItem(crafter, InteractionHand.MAIN_HAND));
            // 10 is the compound tag type
            require(redShirt.m_41613_() == 1 && !redShirt.m_41783_().m_128437_("ItemInventory", 10).isEmpty(),
                    "Salvage destroyed stored belongings");

            // A 3 by 3 grid tied to the crafter's menu. It is reused for both recipe lookups, so
            // it is cleared between them.
            TransientCraftingContainer cloth = new TransientCraftingContainer(crafter.f_36095_, 3, 3);
            cloth.m_6836_(0, item("material_fabric"));
            // Fabric alone in slot 0 must resolve to rags_from_fabric and assemble into a stack of
            // 2.
            CraftingRecipe ragRecipe = level.m_7465_().m_44015_(RecipeType.f_44107_, cloth, level).orElseThrow();
            require(ragRecipe.m_6423_().equals(ResourceLocation.parse("lastdays:rags_from_fabric"))
                    && ragRecipe.m_5874_(cloth, level.m_9598_()).m_41613_() == 2,
                    "Fabric has no honest two-rag recipe");
            cloth.m_6211_();
            // Builds the crate pattern: the item the loot check counts as wood in the four
            // corners, the other material in top and bottom centre, rags at the left and right of
            // the middle row, and slot 4 empty.
            for (int slot : new int[]{0,2,6,8}) cloth.m_6836_(slot, new ItemStack(Items.f_42647_));
            for (int center : new int[]{1,7}) cloth.m_6836_(center, new ItemStack(Items.f_42749_));
            for (int middle : new int[]{3,5}) cloth.m_6836_(middle, item("item_rag"));
            CraftingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, cloth, level).orElseThrow();
            require(recipe.m_6423_().equals(ResourceLocation.parse("lastdays:block_wooden_chest"))
                            && recipe.m_5874_(cloth, level.m_9598_()).m_150930_(LDBlocks.BLOCKS_BY_NAME
                            .get("block_wooden_chest").get().m_5456_()),
                    "Found materials cannot form a camp crate");
            // Emptying slot 1, one of the two centre items, must make the same recipe stop
            // matching. This shows those items are required and not optional filler.
            cloth.m_6836_(1, ItemStack.f_41583_);
            require(!recipe.m_5818_(cloth, level),
                    "Crate does not require its fasteners");

            // Loot parameters carry only an origin, the centre of the test position, under the
            // chosen context set.
            LootParams params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(absolutePos))
                    .m_287235_(LootContextParamSets.f_81411_);
            LootTable spawnTools = level.m_7654_().m_278653_().m_278676_(
                    ResourceLocation.parse("lastdays:storage/tools_utility"));
            boolean wood = false, iron = false;
            // Rolls the table with fixed seeds 1 to 256, so the result is repeatable. Any roll may
            // supply wood and another may supply iron; the check only needs both to appear
            // somewhere across all rolls.
            for (int seed = 1; seed <= 256; seed++) {
                for (ItemStack source : spawnTools.m_287214_(params, seed)) {
                    wood |= source.m_150930_(Items.f_42647_);
                    // Either of two items counts as iron here, which includes the item used in the
                    // crate's centre slots.
                    iron |= source.m_150930_(Items.f_42416_) || source.m_150930_(Items.f_42749_);
                }
            }
            require(wood && iron,
                    "Protected-map workshops cannot supply crate materials");
            // Reached only after every require above has passed.
            h.m_177412_();
        } finally {
            // Restores the rules captured before the preset, whether the test passed or threw.
            rules.m_46176_(previous, level.m_7654_());
        }
    }

    /**
     * Follows one crate through its life: placement claim, denial to uninvited players and
     * hoppers, invitation, save round-trip, acceptance, use, revocation, the privacy rule
     * flipping, and invitation expiry. The block, its block entity data, camp records and rules
     * are restored in finally.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_camp_access_storage")
    public static void inviteAcceptRevokeAndCachedInventoryNeverBypassOwner(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        net.minecraft.core.BlockPos absolutePos = h.m_177449_(new net.minecraft.core.BlockPos(2, 2, 2));
        BlockState previousState = level.m_8055_(absolutePos);
        BlockEntity previousTile = level.m_7702_(absolutePos);
        // The old block entity's saved data is kept so the finally block can load it back after
        // the original state is restored.
        CompoundTag previousTag = previousTile == null ? null : previousTile.m_187480_();
        // All three players stand two blocks along z from the crate, so only permissions decide
        // whether they can use it.
        FakePlayer owner = player(level, "CampOwn", absolutePos.m_7918_(0, 0, 2));
        FakePlayer guest = player(level, "CampGuest", absolutePos.m_7918_(0, 0, 2));
        FakePlayer stranger = player(level, "CampThird", absolutePos.m_7918_(0, 0, 2));
        CampData camps = CampData.get(level);
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            Block crateBlock = LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get();
            // Sets the block with flag 3, then calls the block with the owner and a crate stack.
            // The next check expects that call to have recorded the owner's provenance.
            level.m_7731_(absolutePos, crateBlock.m_49966_(), 3);
            crateBlock.m_6402_(level, absolutePos, level.m_8055_(absolutePos), owner, new ItemStack(crateBlock));
            StorageBlockEntity crate = (StorageBlockEntity) level.m_7702_(absolutePos);
            require(!crate.isWorldContainer()
                            && camps.ownedBy(level, absolutePos, owner.m_20148_(),
                            CampRules.id(level.m_8055_(absolutePos))),
                    "Placed crate lost personal provenance");
            // Asking a player-placed crate to generate its block's loot table must leave it empty.
            // Otherwise crafting crates would mint map loot.
            crate.tryGenerateLoot(level, ((StorageBlock) crateBlock).generatedLootTable());
            require(crate.inventory().m_7983_(), "Crafted crate generated free map loot");
            crate.inventory().m_6836_(0, new ItemStack(Items.f_42415_, 3));
            // Menu ids 7, 8 and 9 are arbitrary distinct values. A null menu is how refusal shows
            // for the guest and the stranger before any invitation.
            require(crate.m_7208_(7, guest.m_150109_(), guest) == null
                            && crate.m_7208_(8, stranger.m_150109_(), stranger) == null,
                    "Uninvited player opened private storage");

            // The handler is fetched once and kept. Later checks reuse this same object after
            // permission and rule changes, so access must be decided on each call, not when the
            // handler is fetched.
            net.minecraftforge.items.IItemHandler cached = crate.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN)
                    .orElseThrow(() -> new IllegalStateException("No handler"));
            require(cached.extractItem(0, 1, false).m_41619_()
                            && cached.getStackInSlot(0).m_41619_(),
                    "Hopper bypassed private storage");
            // Game time at this point is the timestamp for invitations and acceptances below,
            // including the expiry check at the end.
            long now = level.m_46467_();

            level.m_7654_().m_129892_().m_230957_(owner.m_20203_(),
                    "lastdays camp invite " + guest.m_20148_() + " storage");
            // Parses, without running, a name-based invite with comma-separated rights. The reader
            // must be fully consumed. The test also expects the three right names to combine to 7.
            ParseResults<CommandSourceStack> result = level.m_7654_().m_129892_().m_82094_().parse(
                    "lastdays camp invite CampGuest storage,sleep,fuel", owner.m_20203_());
            require(!result.getReader().canRead() && CampAccess.parse("storage,sleep,fuel") == 7,
                    "Ordinary invitation command cannot parse separate rights");
            require(!CampAccess.allowed(level, absolutePos, guest, CampAccess.Right.STORAGE),
                    "Pending invitation already granted access");
            // Saves the live data into a new tag and loads it into a separate CampData. Accepting
            // on that copy proves the pending invite survived saving without changing the live
            // records, so the guest still has no access until the command below.
            CampData reloaded = CampData.load(camps.m_7176_(new CompoundTag()));
            require(reloaded.accept(owner.m_20148_(), guest.m_20148_(), now)
                            && reloaded.permits(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.STORAGE),
                    "Pending invitation lost in save");

            // The guest accepts by the owner's UUID through the command. Only after this does the
            // live check grant STORAGE.
            level.m_7654_().m_129892_().m_230957_(guest.m_20203_(),
                    "lastdays camp accept " + owner.m_20148_());
            require(CampAccess.allowed(level, absolutePos, guest, CampAccess.Right.STORAGE),
                    "Guest command could not accept invitation");
            StorageBlockMenu guestMenu = (StorageBlockMenu) crate.m_7208_(9, guest.m_150109_(), guest);
            require(guestMenu != null && guestMenu.m_6875_(guest),
                    "Accepted guest could not use crate");
            // A storage grant must not let the guest remove the crate, and it must not spread to
            // the stranger.
            require(!CampRules.canRemove(level, absolutePos, level.m_8055_(absolutePos), guest)
                            && !CampAccess.allowed(level, absolutePos, stranger, CampAccess.Right.STORAGE),
                    "Storage grant allowed demolition or stranger access");
            // Moving slot 0 through the guest's menu must return a non-empty stack and leave the
            // crate empty. The three stored items end up with the guest.
            require(!guestMenu.m_7648_(guest, 0).m_41619_() && crate.inventory().m_7983_(),
                    "Invited guest could not actually take items");
            // A fresh two-item stack is stocked so the checks after revocation can tell whether
            // anything left the crate.
            crate.inventory().m_6836_(0, new ItemStack(Items.f_42616_, 2));
            level.m_7654_().m_129892_().m_230957_(owner.m_20203_(),
                    "lastdays camp revoke " + guest.m_20148_());
            // The menu opened before revocation is kept open on purpose. It must fail its validity
            // check and refuse slot transfers once access is gone.
            require(!guestMenu.m_6875_(guest) && guestMenu.m_7648_(guest, 0).m_41619_(),
                    "Revoked menu still allowed quick transfer");
            // A plain pickup click must leave both items in the crate and nothing on the cursor.
            guestMenu.m_150399_(0, 0, ClickType.PICKUP, guest);
            require(crate.inventory().m_8020_(0).m_41613_() == 2 && guestMenu.m_142621_().m_41619_(),
                    "Revoked menu still allowed a normal click");
            guestMenu.m_6877_(guest);

            // Turning private camps off must open the cached handler. The extraction is simulated,
            // so the two items stay for the next check.
            rules.m_46170_(LastDaysRules.PRIVATE_CAMPS).m_46246_(false, level.m_7654_());
            require(!cached.extractItem(0, 1, true).m_41619_(),
                    "Public setting did not open existing handler");
            rules.m_46170_(LastDaysRules.PRIVATE_CAMPS).m_46246_(true, level.m_7654_());
            // Turning the rule back on must block a real extraction through the same cached
            // handler.
            require(cached.extractItem(0, 1, false).m_41619_(),
                    "Cached public capability bypassed later privacy setting");

            // A second save and load must still report the owner for this position and block id.
            require(CampData.load(camps.m_7176_(new CompoundTag()))
                            .ownedBy(level, absolutePos, owner.m_20148_(),
                                    CampRules.id(level.m_8055_(absolutePos))),
                    "Owner migration lost provenance");
            // An invite with rights mask 1 is accepted 12,001 ticks after its timestamp, and that
            // acceptance must be refused.
            camps.invite(owner.m_20148_(), guest.m_20148_(), 1, now);
            require(!camps.accept(owner.m_20148_(), guest.m_20148_(), now + 12_001L),
                    "Expired invitation granted permanent access");
            // Inviting oneself must return false.
            require(!camps.invite(owner.m_20148_(), owner.m_20148_(), 15, now),
                    "Owner invited himself");
            h.m_177412_();
        } finally {
            // Cleanup in this order: drop the grant, forget the crate's camp record, restore the
            // block, then load the old block entity data only if a block entity exists there
            // again.
            camps.revoke(owner.m_20148_(), guest.m_20148_());
            camps.forget(level, absolutePos);
            level.m_7731_(absolutePos, previousState, 3);
            if (previousTag != null && level.m_7702_(absolutePos) != null) {
                level.m_7702_(absolutePos).m_142466_(previousTag);
            }
            rules.m_46176_(previous, level.m_7654_());
        }
    }

    /**
     * Runs under the SERVER preset with an owned tent and, two blocks along x, an owned bonfire.
     * It checks that fuel, sleep, dismantle and storage rights each work alone and that sleep
     * access is withdrawn from the guest's respawn point.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_camp_access_rest")
    public static void sleepFuelDemolitionAndRespawnHaveSeparateRights(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        net.minecraft.core.BlockPos absolutePos = h.m_177449_(new net.minecraft.core.BlockPos(2, 2, 2));
        net.minecraft.core.BlockPos relativeFire = absolutePos.m_7918_(2, 0, 0);
        BlockState tentOriginal = level.m_8055_(absolutePos);
        BlockState fireOriginal = level.m_8055_(relativeFire);
        FakePlayer owner = player(level, "RestOwn", absolutePos.m_7918_(0, 0, 2));
        FakePlayer guest = player(level, "RestGuest", absolutePos.m_7918_(0, 0, 2));
        CampData camps = CampData.get(level);
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.SERVER);
            Block tentBlock = LDBlocks.BLOCKS_BY_NAME.get("block_tent").get();
            Block fireBlock = LDBlocks.BLOCKS_BY_NAME.get("block_bonfire").get();
            level.m_7731_(absolutePos, tentBlock.m_49966_(), 3);
            tentBlock.m_6402_(level, absolutePos, level.m_8055_(absolutePos), owner, new ItemStack(tentBlock));
            level.m_7731_(relativeFire, fireBlock.m_49966_(), 3);
            fireBlock.m_6402_(level, relativeFire, level.m_8055_(relativeFire), owner, new ItemStack(fireBlock));
            // The fire's block entity is read after placement so its fuel counter can be compared
            // before and after each use.
            LegacyModelBlockEntity fire = (LegacyModelBlockEntity) level.m_7702_(relativeFire);

            guest.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
            // Uses the fire with the guest's one held item, hitting the top face at the block
            // centre. Without rights, the counter stays at 0 and the item stays in hand.
            level.m_8055_(relativeFire).m_60664_(level, guest, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(relativeFire), Direction.UP, relativeFire, false));
            require(fire.fuelTicks() == 0 && guest.m_21205_().m_41613_() == 1,
                    "Uninvited player altered camp fuel");
            // Each grant below invites with a single right's bit and accepts at once at the
            // current game time.
            camps.invite(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.FUEL.bit, level.m_46467_());
            camps.accept(owner.m_20148_(), guest.m_20148_(), level.m_46467_());
            level.m_8055_(relativeFire).m_60664_(level, guest, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(relativeFire), Direction.UP, relativeFire, false));
            require(fire.fuelTicks() > 0 && guest.m_21205_().m_41619_(),
                    "Fuel permission does not allow actual contribution");
            // A fuel-only grant must not reach the tent's sleep or storage rights.
            require(!CampAccess.allowed(level, absolutePos, guest, CampAccess.Right.SLEEP)
                            && !CampAccess.allowed(level, absolutePos, guest, CampAccess.Right.STORAGE),
                    "Fuel grant implicitly allowed sleep/storage");

            // Points the guest's respawn at the tent before enforcing rest. With no sleep right,
            // enforceRest must clear it.
            guest.m_9158_(level.m_46472_(), absolutePos, 0.0F, false, false);
            CampAccess.enforceRest(guest);
            require(guest.m_8961_() == null, "Unauthorized tent respawn survived revocation");
            camps.invite(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.SLEEP.bit, level.m_46467_());
            camps.accept(owner.m_20148_(), guest.m_20148_(), level.m_46467_());
            // After the sleep grant, the same setup must keep the tent position as the respawn
            // point.
            guest.m_9158_(level.m_46472_(), absolutePos, 0.0F, false, false);
            CampAccess.enforceRest(guest);
            require(absolutePos.equals(guest.m_8961_()), "Authorized guest lost tent respawn");
            CampData reloaded = CampData.load(camps.m_7176_(new CompoundTag()));
            require(reloaded.permits(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.SLEEP),
                    "Rest access lost after save");

            // Revoking and enforcing again must clear the respawn, so a revoked guest has no way
            // back into the camp after death.
            camps.revoke(owner.m_20148_(), guest.m_20148_());
            CampAccess.enforceRest(guest);
            require(guest.m_8961_() == null,
                    "Revocation retained a route into private camp after death");
            camps.invite(owner.m_20148_(), guest.m_20148_(), CampAccess.Right.DISMANTLE.bit, level.m_46467_());
            camps.accept(owner.m_20148_(), guest.m_20148_(), level.m_46467_());
            // The break event is built for the guest on the tent. With a dismantle grant,
            // WorldProtection must leave it uncancelled.
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(
                    level, absolutePos, level.m_8055_(absolutePos), guest);
            WorldProtection.breakBlock(event);
            require(!event.isCanceled(), "Explicitly granted demolition was denied");
            require(!CampAccess.allowed(level, absolutePos, guest, CampAccess.Right.STORAGE),
                    "Demolition grant implicitly allowed storage");

            // A position two blocks along z from the tent with no camp record. Storage there must
            // stay open even to a guest with no storage right.
            net.minecraft.core.BlockPos unownedTentPos = absolutePos.m_7918_(0, 0, 2);
            require(CampAccess.allowed(level, unownedTentPos, guest, CampAccess.Right.STORAGE),
                    "Map object without a camp owner became private");
            // A fresh GameRules holds defaults, so PRIVATE_CAMPS must be off for worlds that never
            // set it.
            GameRules defaultRules = new GameRules();
            require(!defaultRules.m_46207_(LastDaysRules.PRIVATE_CAMPS),
                    "Old worlds were silently locked");
            // The LOCAL preset snapshot must keep privateCamps off, and the COOP snapshot must
            // turn it on.
            require(!WorldSettings.presetSnapshot(LastDaysRules.Preset.LOCAL).m_128471_("privateCamps")
                            && WorldSettings.presetSnapshot(LastDaysRules.Preset.COOP).m_128471_("privateCamps"),
                    "Preset defaults ignore local/network distinction");
            h.m_177412_();
        } finally {
            // Forgets both the tent and fire records before restoring their original block states
            // and the rules.
            camps.revoke(owner.m_20148_(), guest.m_20148_());
            camps.forget(level, absolutePos);
            camps.forget(level, relativeFire);
            level.m_7731_(absolutePos, tentOriginal, 3);
            level.m_7731_(relativeFire, fireOriginal, 3);
            rules.m_46176_(previous, level.m_7654_());
        }
    }

    /**
     * Uses the X and Z of the converted test position at a fixed height of 140. The placement test
     * runs through GameTestEntityChunks with that position.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100, m_177043_ = "lastdays_camp_crate_placement")
    public static void actualProtectedCratePlacementAndPackingConserveItems(GameTestHelper h) {
        net.minecraft.core.BlockPos base = h.m_177449_(new net.minecraft.core.BlockPos(2, 2, 2));
        net.minecraft.core.BlockPos absolutePos = new net.minecraft.core.BlockPos(
                base.m_123341_(), 140, base.m_123343_());
        GameTestEntityChunks.run(h, absolutePos, () -> cratePlacement(h, absolutePos));
    }

    /**
     * Places a crate through the real item-use path, checks the claim and the break permissions,
     * breaks it with drops, and counts only new item entities. The world spawn, three block
     * states, camp record, rules and any new drops are restored or removed in finally.
     */
    private static void cratePlacement(GameTestHelper h, net.minecraft.core.BlockPos absolutePos) {
        ServerLevel level = h.m_177100_();
        GameRules rules = LastDaysRules.rules(level);
        GameRules previous = rules.m_46202_();
        // The shared spawn position and angle are kept because the spawn is moved below and must
        // be put back.
        net.minecraft.core.BlockPos previousSpawn = level.m_220360_();
        float previousAngle = level.m_220361_();
        // UUIDs of item entities already within 4 blocks are recorded, so counting and cleanup
        // touch only drops this test creates.
        HashSet<UUID> existingDrops = new HashSet<>();
        for (ItemEntity drop : level.m_45976_(ItemEntity.class, new AABB(absolutePos).m_82400_(4.0))) {
            existingDrops.add(drop.m_20148_());
        }
        BlockState originalState = level.m_8055_(absolutePos);
        BlockState originalFloor = level.m_8055_(absolutePos.m_7495_());
        BlockState originalRoof = level.m_8055_(absolutePos.m_7494_());
        FakePlayer owner = player(level, "PackOwner", absolutePos.m_7918_(0, 0, 2));
        FakePlayer other = player(level, "PackOther", absolutePos.m_7918_(0, 0, 2));
        CampData camps = CampData.get(level);
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            // Moves the world spawn 1,000 blocks along x and z away from the test position for the
            // rest of the test.
            level.m_8733_(absolutePos.m_7918_(1_000, 0, 1_000), 0.0F);
            // Sets a floor below the target and clears the target and the cell above, so placement
            // lands exactly at absolutePos.
            level.m_7731_(absolutePos.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
            level.m_7731_(absolutePos, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(absolutePos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            Block crateBlock = LDBlocks.BLOCKS_BY_NAME.get("block_wooden_chest").get();
            ItemStack crate = new ItemStack(crateBlock);
            owner.m_21008_(InteractionHand.MAIN_HAND, crate);
            // Aims at the floor's centre raised by 0.5, which is its top face. Clicking UP there
            // places at the floor plus one, the target cell.
            BlockHitResult place = new BlockHitResult(
                    Vec3.m_82512_(absolutePos.m_7495_()).m_82520_(0.0, 0.5, 0.0),
                    Direction.UP, absolutePos.m_7495_(), false);
            crate.m_41661_(new UseOnContext(owner, InteractionHand.MAIN_HAND, place));
            // The one-item stack must be empty after use, the crate must be present, and the owner
            // must hold the claim.
            require(crate.m_41619_() && level.m_8055_(absolutePos).m_60713_(crateBlock)
                            && camps.ownedBy(level, absolutePos, owner.m_20148_(),
                            CampRules.id(level.m_8055_(absolutePos))),
                    "Protected-map crate item was not placed/consumed/claimed");
            StorageBlockEntity crateTile = (StorageBlockEntity) level.m_7702_(absolutePos);
            require(!crateTile.isWorldContainer(), "Personal crate inherited map loot");
            crateTile.inventory().m_6836_(0, new ItemStack(Items.f_42415_, 2));

            // The same break is tested for the other player first, who must be cancelled, and then
            // for the owner, who must not be.
            BlockEvent.BreakEvent deny = new BlockEvent.BreakEvent(
                    level, absolutePos, level.m_8055_(absolutePos), other);
            WorldProtection.breakBlock(deny);
            require(deny.isCanceled(), "Stranger could pack private crate");
            BlockEvent.BreakEvent allow = new BlockEvent.BreakEvent(
                    level, absolutePos, level.m_8055_(absolutePos), owner);
            WorldProtection.breakBlock(allow);
            require(!allow.isCanceled(), "Owner could not pack own crate");
            // Breaks the crate with drops, so the crate item and its two stored items should
            // appear as item entities.
            level.m_46961_(absolutePos, true);

            int packedCrates = 0;
            int packedContents = 0;
            // Looks within 3 blocks and skips drops recorded at the start. Crate items and stored
            // items are summed separately by stack size.
            List<ItemEntity> actualDrops = level.m_6443_(ItemEntity.class,
                    new AABB(absolutePos).m_82400_(3.0),
                    drop -> !existingDrops.contains(drop.m_20148_()));
            for (ItemEntity actualDrop : actualDrops) {
                if (actualDrop.m_32055_().m_150930_(crateBlock.m_5456_())) {
                    packedCrates += actualDrop.m_32055_().m_41613_();
                }
                if (actualDrop.m_32055_().m_150930_(Items.f_42415_)) {
                    packedContents += actualDrop.m_32055_().m_41613_();
                }
            }
            // Exactly one crate and two stored items must drop, and the claim must be gone. The
            // message repeats the ownership lookup so a failure shows all three values.
            require(packedCrates == 1 && packedContents == 2
                            && !camps.ownedBy(level, absolutePos, owner.m_20148_(),
                            CampRules.id(crateBlock.m_49966_())),
                    "Packing duplicated/lost crate, contents or ownership: crates="
                            + packedCrates + " diamonds=" + packedContents + " owned="
                            + camps.ownedBy(level, absolutePos, owner.m_20148_(),
                            CampRules.id(crateBlock.m_49966_())));
            // Counted drops are removed on success. The finally loop also catches new drops within
            // the wider 4-block radius, including those left when a check fails first.
            for (ItemEntity actualDrop : actualDrops) actualDrop.m_146870_();
            h.m_177412_();
        } finally {
            for (ItemEntity drop : level.m_45976_(ItemEntity.class, new AABB(absolutePos).m_82400_(4.0))) {
                if (!existingDrops.contains(drop.m_20148_())) drop.m_146870_();
            }
            // Forgets the claim, restores the target, floor and roof states, then the spawn and
            // rules.
            camps.forget(level, absolutePos);
            level.m_7731_(absolutePos, originalState, 3);
            level.m_7731_(absolutePos.m_7495_(), originalFloor, 3);
            level.m_7731_(absolutePos.m_7494_(), originalRoof, 3);
            level.m_8733_(previousSpawn, previousAngle);
            rules.m_46176_(previous, level.m_7654_());
        }
    }

}
