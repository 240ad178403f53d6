/*
 * Game tests for a beacon menu adapter. Each test builds a Field that places a block at a fixed
 * offset and creates survival fake players. It then opens either the block's own menu, by using
 * it, or a native BeaconMenu that already holds a payment and reads shared container data. Every
 * opened menu must come back as a SurvivalBeaconMenu; the tests then drive payments, effect
 * updates, closes and reopens, and check which items were kept, consumed or returned. Field
 * snapshots each position the first time it writes it, and close() restores those positions after
 * the players are handled.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.menu.SurvivalBeaconMenu;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class SurvivalBeaconGameTests {
    /**
     * Fails the running test by throwing IllegalStateException with the message whenever the
     * condition is false.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Snapshot of one position. blockEntity is null when no block entity stood there, and close()
     * then skips loading data.
     */
    private record Cell(BlockState state, CompoundTag blockEntity) {}

    /**
     * Test fixture shared by the methods below. The constructor places the block at pos before
     * creating the customer, so the snapshot of pos is taken from the untouched world. Every
     * player it creates is tracked for hidden() and close().
     */
    private static final class Field implements AutoCloseable {
        final ServerLevel level;
        final BlockPos pos;
        final Map<BlockPos, Cell> old = new LinkedHashMap<>();
        final List<FakePlayer> players = new ArrayList<>();
        final FakePlayer customer;
        /**
         * One data object backs every controlled menu this field opens, so writing a slot later
         * also changes what an already open menu reads. The validation test relies on this when it
         * raises slot 0 to 4.
         */
        final SimpleContainerData data = new SimpleContainerData(3);

        Field(GameTestHelper helper) {
            level = helper.m_177100_();
            // The relative offset (6, 6, 6) is converted by the helper into the world position
            // that every later call uses.
            pos = helper.m_177449_(new BlockPos(6, 6, 6));
            set(pos, Blocks.f_50273_);
            // Slots 1 and 2 start at -1 before any menu reads them; slot 0 stays 0 until
            // controlled() writes a tier.
            data.m_8050_(1, -1);
            data.m_8050_(2, -1);
            customer = player();
        }

        // Remembers the first state seen at each position so close() can restore it.
        void set(BlockPos at, Block block) {
            // A snapshot is taken only when the position is absent, so writing a position twice
            // still restores the first state. The customer test replaces pos and then places the
            // block again. The block entity tag is read before the write below replaces it.
            old.computeIfAbsent(
                    at.m_7949_(),
                    key -> new Cell(
                            level.m_8055_(key),
                            level.m_7702_(key) == null ? null : level.m_7702_(key).m_187480_()));
            level.m_7731_(at, block.m_49966_(), 3);
        }

        /**
         * Builds four square layers under pos, where layer d spans -d..d on x and z. That gives
         * 3x3, 5x5, 7x7 and 9x9, or 164 blocks. The first test depends on this to see level 4.
         */
        void pyramid() {
            for (int depth = 1; depth <= 4; depth++) {
                for (int x = -depth; x <= depth; x++) {
                    for (int z = -depth; z <= depth; z++) {
                        set(pos.m_7918_(x, -depth, z), Blocks.f_50075_);
                    }
                }
            }
            // Clear the column above the beacon so the beam can reach the sky.
            for (int y = pos.m_123342_() + 1; y < level.m_151558_(); y++) {
                set(new BlockPos(pos.m_123341_(), y, pos.m_123343_()), Blocks.f_50016_);
            }
        }

        /**
         * A random UUID keeps several customers distinct within one test. Each player is placed
         * one block along x from pos, inside the range the distance check in the customer test
         * expects.
         */
        FakePlayer player() {
            FakePlayer created = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "BeaconCustomer"));
            created.m_143403_(GameType.SURVIVAL);
            created.m_146884_(Vec3.m_82539_(pos.m_7918_(1, 0, 0)));
            players.add(created);
            return created;
        }

        /**
         * Goes through the block state's use call with a hit on the top face, as a real click
         * would. It then requires that the player's open menu was swapped for the adapter.
         */
        SurvivalBeaconMenu physical(FakePlayer player) {
            level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            require(player.f_36096_ instanceof SurvivalBeaconMenu,
                    "Native physical beacon not adapted");
            return (SurvivalBeaconMenu) player.f_36096_;
        }

        /**
         * Writes the tier into slot 0 of the shared data. It then opens a native BeaconMenu whose
         * payment slot is filled before the adapter sees it, which tests that the adaptation keeps
         * a pre-filled item.
         */
        SurvivalBeaconMenu controlled(FakePlayer player, int tier, ItemStack payment) {
            data.m_8050_(0, tier);
            player.m_5893_(new SimpleMenuProvider((id, inventory, who) -> {
                BeaconMenu nativeMenu = new BeaconMenu(
                        id, inventory, data, ContainerLevelAccess.m_39289_(level, pos));
                nativeMenu.m_38853_(0).m_269060_(payment);
                return nativeMenu;
            }, Component.m_237113_("Controlled native beacon")));
            require(player.f_36096_ instanceof SurvivalBeaconMenu,
                    "Pre-filled beacon not adapted");
            return (SurvivalBeaconMenu) player.f_36096_;
        }

        /**
         * Puts the stack into inventory slot 0, finds the menu slot backed by that same inventory
         * index, and quick-moves from it. A non-empty result is required. The first test pays 2
         * and expects 1 in the payment slot and 1 left in slot 0.
         */
        void pay(SurvivalBeaconMenu menu, FakePlayer player, Item item, int count) {
            player.m_150109_().m_6836_(0, new ItemStack(item, count));
            for (Slot slot : menu.f_38839_) {
                if (slot.f_40218_ == player.m_150109_() && slot.m_150661_() == 0) {
                    require(!menu.m_7648_(player, slot.f_40219_).m_41619_(),
                            "Payment did not route");
                    return;
                }
            }
            throw new IllegalStateException("No belt slot");
        }

        // Only the first six inventory slots may be touched by the beacon flow.
        void hidden() {
            for (FakePlayer player : players) {
                for (int i = 6; i < 36; i++) {
                    require(player.m_150109_().m_8020_(i).m_41619_(), "Hidden beacon inventory write " + i);
                }
            }
        }

        @Override
        public void close() {
            // Players are handled before any block is restored, so their menus are dealt with
            // while the test block still stands.
            players.forEach(ServerPlayer::m_6915_);
            for (Map.Entry<BlockPos, Cell> entry : old.entrySet()) {
                // Positions are restored in the order they were first written. Saved block entity
                // data is loaded only when a snapshot exists and the restored state has a block
                // entity again.
                level.m_7731_(entry.getKey(), entry.getValue().state(), 3);
                if (entry.getValue().blockEntity() != null && level.m_7702_(entry.getKey()) != null) {
                    level.m_7702_(entry.getKey()).m_142466_(entry.getValue().blockEntity());
                }
            }
        }
    }

    /**
     * A null argument becomes an empty Optional, which the tests use to send a missing primary or
     * secondary effect.
     */
    private static void update(SurvivalBeaconMenu menu, MobEffect primary, MobEffect secondary) {
        menu.m_219972_(Optional.ofNullable(primary), Optional.ofNullable(secondary));
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 450, m_177043_ = "lastdays_beacon_physical")
    public static void realPyramidTicksNativeDataAndRetainsPaidEffectsAcrossReopen(GameTestHelper helper) {
        // withRegion hands over a release callback. The work runs later in a delayed task, so the
        // finally block below must call release itself.
        GameTestEntityChunks.withRegion(helper, helper.m_177449_(new BlockPos(6, 6, 6)), 16, release -> {
            Field field = new Field(helper);
            field.pyramid();
            // Waits 180 ticks so the block at pos can tick and count the pyramid before the menu
            // is opened. The long failure message dumps level, tag, beam, base tag, time, forced
            // chunks, state, height and color to diagnose a wrong level.
            helper.m_177306_(180L, () -> {
                try {
                    SurvivalBeaconMenu menu = field.physical(field.customer);
                    require(menu instanceof BeaconMenu && menu.m_39056_() == 4,
                            "Native ticking pyramid did not reach4: levels="
                                    + menu.m_39056_() + ", tag=" + field.level.m_7702_(field.pos)
                                            .m_187480_() + ", beam="
                                    + ((BeaconBlockEntity) field.level.m_7702_(field.pos))
                                            .m_58702_().size()
                                    + ", baseTag=" + field.level.m_8055_(field.pos.m_7495_())
                                            .m_204336_(BlockTags.f_13079_)
                                    + ", time=" + field.level.m_46467_()
                                    + ", forced=" + field.level.m_8902_().size()
                                    + ", state=" + field.level.m_8055_(field.pos)
                                    + ", height=" + field.level.m_6924_(
                                            Heightmap.Types.WORLD_SURFACE,
                                            field.pos.m_123341_(), field.pos.m_123343_())
                                    + ", color=" + Arrays.toString(
                                            field.level.m_8055_(field.pos)
                                                    .getBeaconColorMultiplier(field.level, field.pos, field.pos)));
                    require(!((BeaconBlockEntity) field.level.m_7702_(field.pos))
                            .m_58702_().isEmpty(), "Native beam not active");
                    // Paying two items must move only one into the payment slot, leaving one in
                    // inventory slot 0.
                    field.pay(menu, field.customer, Items.f_42616_, 2);
                    require(menu.m_38853_(0).m_7993_().m_41613_() == 1
                            && field.customer.m_150109_().m_8020_(0).m_41613_() == 1,
                            "Native payment limit bypassed");
                    // Confirming both effects must consume the payment (m_39059_ false) without
                    // taking the remaining inventory item. The block entity tag must then hold
                    // both effect ids.
                    update(menu, MobEffects.f_19596_, MobEffects.f_19605_);
                    require(!menu.m_39059_()
                            && menu.m_39057_() == MobEffects.f_19596_
                            && menu.m_39058_() == MobEffects.f_19605_
                            && field.customer.m_150109_().m_8020_(0).m_41613_() == 1,
                            "Native source effect/cost differs");
                    CompoundTag tag = field.level.m_7702_(field.pos).m_187480_();
                    require(tag.m_128451_("Primary") == MobEffect.m_19459_(MobEffects.f_19596_)
                            && tag.m_128451_("Secondary") == MobEffect.m_19459_(MobEffects.f_19605_),
                            "Actual beacon did not persist effect data");
                    // Once the payment is consumed, a second update must leave the primary effect
                    // unchanged.
                    update(menu, MobEffects.f_19598_, null);
                    require(menu.m_39057_() == MobEffects.f_19596_,
                            "Replay without payment changed effect");
                    // Closing and reopening through the block must show level 4 and both effects
                    // again, with no payment reappearing.
                    field.customer.m_6915_();
                    menu = field.physical(field.customer);
                    require(menu.m_39056_() == 4
                            && menu.m_39057_() == MobEffects.f_19596_
                            && menu.m_39058_() == MobEffects.f_19605_
                            && !menu.m_39059_(), "Reopen lost paid state or minted payment");
                    field.hidden();
                    helper.m_177412_();
                } finally {
                    field.close();
                    release.run();
                }
            });
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_beacon_validation")
    public static void prefilledTierPaymentCursorAndEffectValidationPreserveUnpaidItem(
            GameTestHelper helper) {
        // runRegion runs the body directly, so try-with-resources is enough to restore the world.
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(6, 6, 6)), 16, () -> {
            try (Field field = new Field(helper)) {
                // Fills slots 0..5 with full stacks so that nothing can be moved back into the
                // customer's visible inventory.
                for (int i = 0; i < 6; i++) {
                    field.customer.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
                }
                SurvivalBeaconMenu menu = field.controlled(field.customer, 1,
                        new ItemStack(Items.f_42415_));
                field.hidden();
                require(menu.m_39059_() && menu.m_38853_(0).m_6641_() == 1,
                        "Pre-filled payment lost");
                // Each of these five item types must be accepted by the payment slot, while the
                // item checked next must be rejected.
                for (Item item : new Item[] {
                    Items.f_42416_, Items.f_42417_, Items.f_42418_,
                    Items.f_42415_, Items.f_42616_
                }) {
                    require(menu.m_38853_(0).m_5857_(new ItemStack(item)),
                            "Native payment type rejected");
                }
                require(!menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42534_)),
                        "Invalid payment accepted");
                // Four attempts at tier 1 that the test treats as invalid: a lone effect, a pair,
                // an empty primary and another lone effect. After all four, the payment must
                // remain and both effects must stay null.
                update(menu, MobEffects.f_19600_, null);
                update(menu, MobEffects.f_19596_, MobEffects.f_19605_);
                update(menu, null, MobEffects.f_19605_);
                update(menu, MobEffects.f_19614_, null);
                require(menu.m_39059_() && menu.m_39057_() == null
                        && menu.m_39058_() == null,
                        "Invalid tier/effect/empty-primary consumed payment");
                // With slots 0..5 full, quick-moving the payment must return empty and keep the
                // item in the slot.
                require(menu.m_7648_(field.customer, 0).m_41619_() && menu.m_39059_(),
                        "Full inventory deleted payment");
                // While the cursor holds an item, a confirm must not consume the payment.
                menu.m_142503_(new ItemStack(Items.f_42410_));
                update(menu, MobEffects.f_19596_, null);
                require(menu.m_39059_(), "Carried item did not block stale confirm");
                // Freeing two slots gives both the payment and the carried item room. The second
                // close must not hand either out again, so each is counted exactly once.
                field.customer.m_150109_().m_6836_(0, ItemStack.f_41583_);
                field.customer.m_150109_().m_6836_(1, ItemStack.f_41583_);
                field.customer.m_6915_();
                field.customer.m_6915_();
                require(SurvivorInventory.count(field.customer, Items.f_42415_) == 1
                        && SurvivorInventory.count(field.customer, Items.f_42410_) == 1,
                        "Unpaid/cursor close lost or duplicated items");
                // At tier 0 the confirm must be refused. Raising the shared slot 0 to 4 then
                // reaches the open menu: a mismatched pair is still refused, while the same effect
                // in both slots is accepted.
                menu = field.controlled(field.customer, 0, new ItemStack(Items.f_42417_));
                update(menu, MobEffects.f_19596_, null);
                require(menu.m_39059_(), "Unpowered beacon consumed payment");
                field.data.m_8050_(0, 4);
                update(menu, MobEffects.f_19596_, MobEffects.f_19598_);
                require(menu.m_39059_(), "Mismatched upgrade consumed payment");
                update(menu, MobEffects.f_19600_, MobEffects.f_19600_);
                require(!menu.m_39059_()
                        && menu.m_39057_() == MobEffects.f_19600_
                        && menu.m_39058_() == MobEffects.f_19600_,
                        "Native primary-II application failed");
                field.hidden();
                helper.m_177412_();
            }
        });
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300, m_177043_ = "lastdays_beacon_customers")
    public static void sharedBeaconEffectsPrivatePaymentsAuthorityAndCreativeNativeRemainCorrect(
            GameTestHelper helper) {
        GameTestEntityChunks.runRegion(helper, helper.m_177449_(new BlockPos(6, 6, 6)), 16, () -> {
            try (Field field = new Field(helper)) {
                // Two customers hold separate menus over the same data and position. The other
                // player must fail m_6875_ on the customer's menu.
                SurvivalBeaconMenu owned = field.controlled(
                        field.customer, 4, new ItemStack(Items.f_42415_));
                FakePlayer other = field.player();
                SurvivalBeaconMenu shared = field.controlled(
                        other, 4, new ItemStack(Items.f_42417_));
                require(!owned.m_6875_(other), "Other customer owns payment");
                // Confirming on one menu consumes only its own payment. The other menu keeps its
                // item but already reads the chosen primary effect through the shared data.
                update(owned, MobEffects.f_19596_, MobEffects.f_19605_);
                require(!owned.m_39059_() && shared.m_39059_()
                        && shared.m_39057_() == MobEffects.f_19596_,
                        "Private payments or shared effects differ");
                // After both close, the consumed payment is gone, while the unpaid item is
                // returned to its owner.
                field.customer.m_6915_();
                other.m_6915_();
                require(SurvivorInventory.count(field.customer, Items.f_42415_) == 0
                        && SurvivorInventory.count(other, Items.f_42417_) == 1,
                        "Paid/unpaid customer close differs");

                owned = field.controlled(field.customer, 1, new ItemStack(Items.f_42616_));
                // Moving 15 blocks away must make the menu fail m_6875_, refuse the update and the
                // quick move, and leave the cursor empty after a pickup click on the payment slot.
                field.customer.m_146884_(Vec3.m_82539_(field.pos.m_7918_(15, 0, 0)));
                update(owned, MobEffects.f_19598_, null);
                require(!owned.m_6875_(field.customer) && owned.m_39059_()
                        && owned.m_7648_(field.customer, 0).m_41619_(), "Distant beacon writable");
                owned.m_150399_(0, 0, ClickType.PICKUP, field.customer);
                require(owned.m_142621_().m_41619_(), "Stale click took payment");
                field.customer.m_6915_();

                field.customer.m_146884_(Vec3.m_82539_(field.pos.m_7918_(1, 0, 0)));
                owned = field.controlled(field.customer, 1, new ItemStack(Items.f_42416_));
                // pos was already recorded by the constructor, so this replacement and the later
                // reset do not disturb the snapshot close() restores.
                field.set(field.pos, Blocks.f_50016_);
                update(owned, MobEffects.f_19598_, null);
                require(!owned.m_6875_(field.customer) && owned.m_39059_(),
                        "Removed beacon accepted payment");
                field.customer.m_6915_();
                field.set(field.pos, Blocks.f_50273_);

                // In creative mode the use call must leave the exact BeaconMenu class open, so the
                // adapter applies only to survival players.
                field.customer.m_143403_(GameType.CREATIVE);
                field.level.m_8055_(field.pos).m_60664_(field.level, field.customer, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.m_82512_(field.pos), Direction.UP, field.pos, false));
                require(field.customer.f_36096_.getClass() == BeaconMenu.class,
                        "Creative beacon replaced");
                field.hidden();
                helper.m_177412_();
            }
        });
    }
}
