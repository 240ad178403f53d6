/*
 * Runs two in-game checks against a live server level, switching to the cooperative rules preset
 * and putting the earlier rules back in a finally block. The first saves a box of blocks and block
 * entities, then builds each civic building kind in it in turn. For each kind it checks every
 * storage cabinet's facing against its room and walks the rooms with a gameplay probe, then
 * restores the saved box. The second places a medical box and has a fresh player take a bag
 * holding bandages from it. It then moves more bandages in through the box's menu and checks they
 * reach the bag's pockets without loss or duplication.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.StorageBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDBlocks;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.CivicBuildingPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.torvatia.lastdays.worldgen.debug.CivicGameplayProbe;
import com.torvatia.lastdays.worldgen.debug.InventoryTransferProbe;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays") @PrefixGameTestTemplate(false)
public final class CivicFurnitureGameTests {
    /**
     * Fails the running test by throwing, so a failed condition aborts the test body and goes
     * straight to its finally cleanup.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 600,
            m_177043_ = "lastdays_civic_front_access")
    public static void sourceGeometryFurnitureFacesRoomsAndAllCivicLootCanBeWalkedTo(GameTestHelper helper) {
        var level = helper.m_177100_();
        // Only the x and z of this absolute position are kept; the height is forced to 170, so
        // pieces are built at a fixed height wherever the test structure lies.
        var relative = helper.m_177449_(new BlockPos(514, 2, 2));
        var origin = new BlockPos(relative.m_123341_(), 170, relative.m_123343_());
        // The current game rules are copied before the cooperative preset is applied, so the
        // finally block can put them back.
        var oldRules = LastDaysRules.rules(level).m_46202_();
        LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
        var blocks = new HashMap<BlockPos, BlockState>();
        var entities = new HashMap<BlockPos, CompoundTag>();
        // The saved box spans origin offsets -2..37 in x, -2..20 in y and -2..23 in z, which is 40
        // by 23 by 26 positions; anything a piece places outside it is not restored.
        var from = origin.m_7918_(-2, -2, -2);
        var to = origin.m_7918_(37, 20, 23);
        for (var pos : BlockPos.m_121940_(from, to)) {
            // Stores a separate immutable copy as the key, because the positions yielded by this
            // iteration are reused between steps.
            var key = pos.m_7949_();
            blocks.put(key, level.m_8055_(key));
            // Block entity data is saved with the state so container contents can be reloaded
            // after restoration.
            if (level.m_7702_(key) != null)
                entities.put(key, level.m_7702_(key).m_187480_());
        }
        try {
            int checked = 0;
            // Every kind is built on the same origin, so the box is wiped first to keep one kind's
            // blocks from affecting the next.
            for (var kind : CivicBuildingPiece.Kind.values()) {
                // Resets every saved position to one default block state below the origin height
                // and another at or above it, giving every kind identical starting terrain.
                for (var pos : blocks.keySet())
                    level.m_7731_(pos, pos.m_123342_() < origin.m_123342_()
                            ? Blocks.f_50069_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 2);
                // A fixed seed of 42 makes each kind generate the same way on every run.
                check(new CivicBuildingPiece(kind).place(
                        new StructurePlacer(level, origin), RandomSource.m_216335_(42L)),
                        "Production civic piece refused fixture: " + kind);
                for (var container : CivicBuildingPiece.storage(kind)) {
                    // The "at" entry is an offset from the origin, read as x, y, z.
                    var value = (int[]) container.get("at");
                    var placed = origin.m_7918_(value[0], value[1], value[2]);
                    var facing = level.m_8055_(placed).m_61143_(StorageBlock.FACING);
                    // Hospital cabinets face west. Police office cabinets face west and other
                    // police rooms face south. For other kinds, office faces south and staff faces
                    // east. Any other room faces west when its x offset is 8, else south, so a
                    // storeroom cabinet at x offset 8 must face west.
                    var expected = kind == CivicBuildingPiece.Kind.HOSPITAL ? Direction.WEST
                            : kind == CivicBuildingPiece.Kind.POLICE
                                    ? container.get("room").equals("office") ? Direction.WEST : Direction.SOUTH
                                    : container.get("room").equals("office") ? Direction.SOUTH
                                            : container.get("room").equals("staff") ? Direction.EAST
                                                    : value[0] == 8 ? Direction.WEST : Direction.SOUTH;
                    check(facing == expected, "Cabinet faces a wall instead of its room: "
                            + kind + " " + container + " actual=" + facing);
                    checked++;
                }
                // The description is re-based for the probe: the origin is added, and the
                // entrance's y offset is made absolute, so an entrance y of 1 at origin height 170
                // becomes 171.
                var described = CivicBuildingPiece.describe(kind, origin.m_123341_(), origin.m_123343_());
                described.put("origin", new int[] {origin.m_123341_(), origin.m_123342_(), origin.m_123343_()});
                var oldEntrance = (int[]) described.get("entrance");
                described.put("entrance", new int[] {
                        oldEntrance[0], origin.m_123342_() + oldEntrance[1], oldEntrance[2]});
                // The probe must pass and report exactly as many containers as the kind's storage
                // list, so a cabinet it skips or cannot reach fails the test.
                var proof = CivicGameplayProbe.check(level, List.of(described));
                check(Boolean.TRUE.equals(proof.get("passed"))
                        && ((Integer) proof.get("containers")) == CivicBuildingPiece.storage(kind).size(),
                        "Native civic room tour incomplete: " + kind);
                System.out.println("CIVIC_FRONT_ACCESS kind=" + kind
                        + " containers=" + proof.get("containers")
                        + " walks=" + proof.get("noJumpWalks")
                        + " transfers=" + proof.get("menuTransfers"));
            }
            // Twenty is the combined cabinet count over all civic kinds; changing any kind's
            // storage list changes this total.
            check(checked == 20, "Not all civic supplies were inspected");
            // Success is marked before cleanup; the finally block restores the level whether or
            // not a check threw.
            helper.m_177412_();
        } finally {
            // Block states are written back first so block entities exist again before their saved
            // data is loaded into them.
            blocks.forEach((pos, state) -> level.m_7731_(pos, state, 2));
            entities.forEach((pos, tag) -> {
                if (level.m_7702_(pos) != null)
                    level.m_7702_(pos).m_142466_(tag);
            });
            LastDaysRules.rules(level).m_46176_(oldRules, level.m_7654_());
        }
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100,
            m_177043_ = "lastdays_medical_carrier_probe_receipt")
    public static void medicalSuppliesReceiptIncludesAutoEquippedBackpackAndItsPockets(GameTestHelper helper) {
        var level = helper.m_177100_();
        var relative = helper.m_177449_(new BlockPos(514, 2, 2));
        // Same x and z derivation as the first test, but at height 250, outside the first test's
        // box at 168 to 190.
        var at = new BlockPos(relative.m_123341_(), 250, relative.m_123343_());
        // The original state and block entity data here are saved for the finally block.
        var oldSource = level.m_8055_(at);
        var oldSourceBlock = level.m_7702_(at) == null ? null : level.m_7702_(at).m_187480_();
        var oldRules = LastDaysRules.rules(level).m_46202_();
        try {
            LastDaysRules.apply(level.m_7654_(), LastDaysRules.Preset.COOP);
            level.m_7731_(at, LDBlocks.BLOCKS_BY_NAME.get("block_medical_box").get().m_49966_(), 2);
            var source = (StorageBlockEntity) level.m_7702_(at);
            var backpackStack = new ItemStack(LDItems.ITEMS_BY_NAME.get("backpack_cascade_black").get());
            var backpack = (InventoryClothingItem) backpackStack.m_41720_();
            // Views the backpack stack's own storage, so the three bandages in slot 0 live inside
            // the bag stack itself.
            var supplies = new ItemStackInventory(backpackStack, backpack.storageSlots());
            supplies.m_6836_(0, new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 3));
            // A custom tag that later checks use to prove the equipped bag is this stack and not a
            // fresh one.
            backpackStack.m_41784_().m_128359_("ProbeIdentity", "medical-carrier");
            // The box gets a copy, so backpackStack stays untouched as the reference for the
            // item-and-tags comparison.
            source.inventory().m_6836_(0, backpackStack.m_41777_());
            // A fresh player with a random id; it must be neither creative nor spectator so
            // ordinary survival handling applies.
            var player = new ServerPlayer(level.m_7654_(), level,
                    new GameProfile(UUID.randomUUID(), "CarrierReceipt"));
            check(!player.m_7500_() && !player.m_5833_(),
                    "Receipt probe requires an ordinary survivor");
            InventoryTransferProbe.take(source, player, Vec3.m_82539_(at.m_122013_(2)), 0);
            var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA)
                    .orElseThrow(() -> new IllegalStateException("Missing carrier data"));
            // The bag is expected in the first extra equipment slot of its own type, not in the
            // ordinary inventory.
            var slot = EquipmentSlotCatalog.firstSlotOfType(backpack.slotType());
            // Matching item and tags against the reference means the pocket contents and identity
            // tag survived the take, and box slot 0 must be empty.
            check(ItemStack.m_150942_(data.getExtraStack(slot), backpackStack)
                    && source.inventory().m_8020_(0).m_41619_(),
                    "Auto-equipped bag or actual contained bandages were lost");
            check(!player.m_150109_().m_36063_(backpackStack),
                    "Fixture no longer exercises the old false native-inventory-only assumption");
            var bandage = LDItems.ITEMS_BY_NAME.get("med_bandage").get();
            // Two more bandages go in box slot 1; with the three already in the bag this gives the
            // five counted below.
            source.inventory().m_6836_(1, new ItemStack(bandage, 2));
            // The menu is closed in finally even if the move check fails.
            var menu = source.m_7208_(2, player.m_150109_(), player);
            check(menu != null && menu.m_6875_(player), "Pocket receipt menu unavailable");
            try {
                // Quick-moves box slot 1; a non-empty result with an empty box slot means the
                // bandages left the box.
                check(!menu.m_7648_(player, 1).m_41619_()
                        && source.inventory().m_8020_(1).m_41619_(),
                        "Medical supplies did not move into equipped pockets");
            } finally { menu.m_6877_(player); }
            // A separate menu over the player's extra inventory counts pocket contents: 3 + 2 = 5
            // bandages, with none in the ordinary inventory.
            var later = new ExtraInventoryMenu(-1, player.m_150109_());
            try {
                check(later.countAvailable(bandage) == 5
                        && !player.m_150109_().m_36063_(new ItemStack(bandage)),
                        "Pocket receipt lost/duplicated supplies or used only native belt checks");
            } finally { later.m_6877_(player); }
            // Reading the identity tag back from the equipped stack shows the bag was not replaced
            // while receiving.
            check(data.getExtraStack(slot).m_41784_().m_128461_("ProbeIdentity")
                    .equals("medical-carrier"), "Carrier identity lost during pocket receipt");
            System.out.println("CIVIC_CARRIER_RECEIPT autoEquippedBackpack=true"
                    + " containedBandages=5 pocketReceipt=true identityPreserved=true closeReopen=true");
            helper.m_177412_();
        } finally {
            level.m_7731_(at, oldSource, 2);
            if (oldSourceBlock != null && level.m_7702_(at) != null) level.m_7702_(at).m_142466_(oldSourceBlock);
            LastDaysRules.rules(level).m_46176_(oldRules, level.m_7654_());
        }
    }
}
