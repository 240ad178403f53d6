/*
 * Game tests that install and remove weapon attachments by sending each action through an
 * encode/decode round trip of WeaponAttachmentActionPacket and then applying it. The Field fixture
 * builds fake survival players, fills their clothing pockets, finds item drops thrown by those
 * players, and closes menus and discards those drops when the test ends. Parts are tagged with a
 * marker under "AttachmentInventory" so that ItemStack.matches can show that a part comes back
 * with its own name and NBT. Every test runs its body through GameTestEntityChunks.runRegion
 * around the fixture position, then checks that inventory slots 6 to 35 stayed empty.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.item.InventoryClothingItem;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ItemStackInventory;
import com.torvatia.lastdays.network.AttachmentStockPacket;
import com.torvatia.lastdays.network.WeaponAttachmentActionPacket;
import com.torvatia.lastdays.player.EquipmentSlotCatalog;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDItems;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class AttachmentInventoryGameTests {
    /**
     * Throws instead of calling a helper fail method, so a failed check aborts the test with the
     * given reason.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    /**
     * Builds one attachment item from the catalog entry for code, with a display name and an
     * "AttachmentInventory" NBT string both taken from marker; exact-match checks later depend on
     * that tag surviving each move.
     */
    private static ItemStack part(String code, String marker) {
        var entry = WeaponAttachmentCatalog.byCode(code);
        ItemStack s = new ItemStack(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get());
        s.m_41714_(Component.m_237113_("Деталь " + marker));
        s.m_41784_().m_128359_("AttachmentInventory", marker);
        return s;
    }

    /**
     * Fake players are expected to carry the player-data capability; a missing capability throws
     * rather than returning null.
     */
    private static LastDaysPlayerData data(FakePlayer p) {
        return p.getCapability(LastDaysCapabilities.PLAYER_DATA)
                .orElseThrow(IllegalStateException::new);
    }

    /**
     * Sends the action the same way the network would: encode, decode, require the decoded packet
     * to equal the original with no unread bytes left, then apply it for the player; the buffer is
     * released even when a check throws.
     */
    private static void action(FakePlayer p, String slot, String code, boolean install) {
        WeaponAttachmentActionPacket packet = new WeaponAttachmentActionPacket(slot, code, install);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            WeaponAttachmentActionPacket.encode(packet, buf);
            var decoded = WeaponAttachmentActionPacket.decode(buf);
            require(decoded.equals(packet) && buf.readableBytes() == 0, "Action packet framing changed");
            WeaponAttachmentActionPacket.apply(p, decoded);
        } finally {
            buf.release();
        }
    }

    /**
     * Per-test fixture; close() must run so that players' open menus are closed and stray drops
     * are discarded before the next test.
     */
    private static final class Field implements AutoCloseable {
        final GameTestHelper h; final List<FakePlayer> players = new ArrayList<>();
        final InventoryClothingItem cloth;
        /**
         * Picks the registered clothing item with the most storage slots; orElseThrow fails
         * construction if no InventoryClothingItem is registered.
         */
        Field(GameTestHelper h) {
            this.h = h;
            cloth = (InventoryClothingItem) LDItems.ITEMS_BY_NAME.values().stream()
                    .map(RegistryObject::get)
                    .filter(item -> item instanceof InventoryClothingItem)
                    .max(Comparator.comparingInt(item ->
                            ((InventoryClothingItem) item).storageSlots()))
                    .orElseThrow();
        }
        /**
         * Slot 0 holds the requested weapon, so it is the main-hand item, and slots 1 to 5 hold
         * full filler stacks, which leaves the hotbar with no free cell; slots 6 to 35 start empty
         * so that hidden() can detect parts leaking into them.
         */
        FakePlayer player(String weapon) {
            FakePlayer p = new FakePlayer(h.m_177100_(),
                    new GameProfile(UUID.randomUUID(), "PocketAttachment"));
            p.m_143403_(GameType.SURVIVAL);
            p.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2))));
            p.m_150109_().m_6836_(0, new ItemStack(LDItems.ITEMS_BY_NAME.get(weapon).get()));
            for (int i = 1; i < 6; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_41905_, 64));
            players.add(p);
            return p;
        }
        /**
         * Equips the chosen garment in the first equipment slot of its type and returns its
         * storage; full packs every cell with 64-count filler, and earlier also equips a fully
         * packed garment in a lower-numbered slot.
         */
        ItemStackInventory pockets(FakePlayer p, boolean full, boolean earlier) {
            ItemStack clothing = new ItemStack(cloth);
            ItemStackInventory in = new ItemStackInventory(clothing, cloth.storageSlots());
            if (full) for (int i = 0; i < in.m_6643_(); i++) {
                in.m_6836_(i, new ItemStack(Items.f_41905_, 64));
            }
            int inventorySlot = EquipmentSlotCatalog.firstSlotOfType(cloth.slotType());
            data(p).setExtraStack(inventorySlot, clothing);
            if (earlier) {
                // A completely filled garment in an earlier equipment slot, searched before the pockets above
                InventoryClothingItem first = (InventoryClothingItem) LDItems.ITEMS_BY_NAME
                        .values().stream()
                        .map(RegistryObject::get)
                        .filter(item -> item instanceof InventoryClothingItem cloth
                                && EquipmentSlotCatalog.firstSlotOfType(cloth.slotType())
                                < inventorySlot)
                        .max(Comparator.comparingInt(item ->
                                ((InventoryClothingItem) item).storageSlots()))
                        .orElseThrow();
                ItemStack clothing2 = new ItemStack(first);
                ItemStackInventory in2 = new ItemStackInventory(clothing2, first.storageSlots());
                for (int i = 0; i < in2.m_6643_(); i++) {
                    in2.m_6836_(i, new ItemStack(Items.f_41905_, 64));
                }
                data(p).setExtraStack(
                        EquipmentSlotCatalog.firstSlotOfType(first.slotType()), clothing2);
            }
            return in;
        }
        /**
         * Opens ExtraInventoryMenu through NetworkHooks and reads the player's current container
         * menu back, so the cast fails if the menu did not open.
         */
        ExtraInventoryMenu open(FakePlayer p) {
            NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, ply) ->
                    new ExtraInventoryMenu(id, inv), Component.m_237113_("Детали")));
            return (ExtraInventoryMenu) p.f_36096_;
        }
        /**
         * Keeps only item entities within six blocks of the fixture point whose saved "Thrower"
         * UUID belongs to one of this fixture's players, so drops from other sources are ignored.
         */
        List<ItemEntity> drops() {
            return h.m_177100_().m_45976_(ItemEntity.class,
                    new AABB(h.m_177449_(new BlockPos(2, 2, 2))).m_82400_(6)).stream()
                    .filter(item -> {
                        CompoundTag tag = item.m_20240_(new CompoundTag());
                        return tag.m_128403_("Thrower") && players.stream().anyMatch(player ->
                                player.m_20148_().equals(tag.m_128342_("Thrower")));
                    })
                    .toList();
        }
        /**
         * Slots 0 to 5 are the weapon and filler cells; any item in 6 to 35 means a returned part
         * landed in the player's ordinary inventory.
         */
        void hidden(FakePlayer p) {
            for (int i = 6; i < 36; i++) {
                require(p.m_150109_().m_8020_(i).m_41619_(),
                        "Attachment entered hidden inventory " + i);
            }
        }
        /**
         * Closes each player's menu before discarding their drops, so that any items the menu
         * hands back still get collected by drops().
         */
        @Override public void close() {
            players.forEach(ServerPlayer::m_6915_);
            drops().forEach(Entity::m_146870_);
        }
    }

    /**
     * For every catalog entry, the part sits in the last cell of full pockets that come after
     * another full garment, so it is reached only by searching storage.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_attachment_all_pockets")
    public static void allFifteenAttachmentsRoundTripTaggedItemsFromOffscreenPocketsAndSavedWeaponMetadata(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                int pass = 0;
                // pass counts entries; it also decides which rounds open the menu, so the
                // off-screen check runs on the first, third and every other entry.
                for (var entry : WeaponAttachmentCatalog.entries()) {
                    FakePlayer p = f.player(entry.compatibleWeapons().get(0));
                    ItemStackInventory inv = f.pockets(p, true, true);
                    ItemStack expected = part(entry.code(), entry.code());
                    // The last cell is where the part has to be found, since every other cell in
                    // both garments holds filler.
                    inv.m_6836_(inv.m_6643_() - 1, expected.m_41777_());
                    if (pass % 2 == 0) {
                        ExtraInventoryMenu menu = f.open(p);
                        // storageMaxScrollRows() > 0 and no visible slot holding the part show
                        // that the part is out of view in the open menu, so a stock that only
                        // counted visible slots would fail the next check.
                        require(menu.storageMaxScrollRows() > 0 && menu.f_38839_.stream()
                                .noneMatch(slot -> slot.m_7993_().m_150930_(expected.m_41720_())),
                                "Attachment fixture is not off-screen");
                    }
                    require(WeaponAttachments.stock(p).get(entry.code()) == 1, "Stock missed pocket item");
                    action(p, entry.slot(), entry.code(), true);
                    require(WeaponAttachmentCatalog.hasAttachment(p.m_21205_(), entry.slot(), entry.code())
                            && SurvivorInventory.count(p, expected.m_41720_()) == 0,
                            "Pocket attachment not installed exactly once");
                    // Replaces the held weapon with a copy rebuilt from its saved NBT, so removal
                    // has to work from the stored attachment data alone.
                    ItemStack saved = ItemStack.m_41712_(p.m_21205_().m_41739_(new CompoundTag()));
                    p.m_21008_(InteractionHand.MAIN_HAND, saved);
                    // Removing twice proves the second removal does nothing: stock must be exactly
                    // 1 and nothing may be dropped.
                    action(p, entry.slot(), entry.code(), false);
                    action(p, entry.slot(), entry.code(), false);
                    require(WeaponAttachments.stock(p).get(entry.code()) == 1 && f.drops().isEmpty(),
                            "Removal lost/duplicated attachment");
                    // Closes the menu before extracting so that the returned part is counted in
                    // inventory storage.
                    p.m_6915_();
                    ItemStack returned = SurvivorInventory.extractFirstAvailable(p,
                            s -> s.m_150930_(expected.m_41720_()), 1);
                    require(ItemStack.m_41728_(expected, returned),
                            "Saved weapon lost detached attachment name/NBT: " + entry.code());
                    f.hidden(p);
                    pass++;
                }
                // Fifteen is the catalog size these tests were built around; adding or removing
                // entries makes this fail on purpose.
                require(pass == 15, "Attachment coverage changed: " + pass);
                h.m_177412_();
            }
        });
    }

    /**
     * Full pockets with the old scope in the last cell: installing it frees that cell, the new
     * scope is moved into it, and installing the new scope must return the old one into the cell
     * that the incoming part frees.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_attachment_replace_capacity")
    public static void replacementUsesSpaceFreedByInputAndKeepsEachPartMetadata(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                FakePlayer p = f.player("weapon_ak74m");
                ItemStackInventory inv = f.pockets(p, true, false);
                ItemStack old = part("PSO", "old scope");
                inv.m_6836_(inv.m_6643_() - 1, old.m_41777_());
                ExtraInventoryMenu menu = f.open(p);
                action(p, "Sight1", "PSO", true);
                ItemStack incoming = part("KOBRA", "new scope");
                ItemStack original = incoming.m_41777_();
                // receiveFromContainer must take the whole stack into the single free pocket cell,
                // so incoming ends empty.
                require(menu.receiveFromContainer(incoming) && incoming.m_41619_(),
                        "Replacement source did not fill final pocket cell");
                action(p, "Sight1", "KOBRA", true);
                // PSO stock 1 and KOBRA stock 0 mean the old scope came back and the new one was
                // consumed rather than copied, with nothing dropped.
                require(WeaponAttachmentCatalog.hasAttachment(p.m_21205_(), "Sight1", "KOBRA")
                        && WeaponAttachments.stock(p).get("PSO") == 1
                        && WeaponAttachments.stock(p).get("KOBRA") == 0 && f.drops().isEmpty(),
                        "Replacement rejected input-freed cell or copied input");
                ItemStack returned = SurvivorInventory.extractFirstAvailable(p,
                        s -> s.m_150930_(old.m_41720_()), 1);
                require(ItemStack.m_41728_(old, returned), "Replacement lost old part metadata");
                action(p, "Sight1", "KOBRA", false);
                returned = SurvivorInventory.extractFirstAvailable(p,
                        s -> s.m_150930_(original.m_41720_()), 1);
                require(ItemStack.m_41728_(original, returned),
                        "New installed part lost metadata on removal");
                p.m_6915_();
                f.hidden(p);
                h.m_177412_();
            }
        });
    }

    // Cancels spawning of dropped parts tagged "drop"
    public static final class RejectAttachmentDrop {
        @SubscribeEvent
        public void join(EntityJoinLevelEvent event) {
            // Only item entities whose stack has a tag with "AttachmentInventory" equal to "drop"
            // are cancelled, which matches the marker used by the full-return test.
            if (event.getEntity() instanceof ItemEntity item && item.m_32055_().m_41782_()
                    && item.m_32055_().m_41783_().m_128461_("AttachmentInventory")
                    .equals("drop")) event.setCanceled(true);
        }
    }

    /**
     * Runs twice, first with the ground drop cancelled and then with it allowed, with pockets and
     * hotbar full so a removed part has no free cell.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_attachment_full_return")
    public static void fullPocketsDropOneExactPartAndRejectedSpawnLeavesInstalledOwnershipUntouched(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                for (boolean reject : List.of(true, false)) {
                    FakePlayer p = f.player("weapon_ak74m");
                    f.pockets(p, true, false);
                    ItemStack expected = part("PSO", "drop");
                    // The part starts in the offhand, so installing it must consume that hand.
                    p.m_21008_(InteractionHand.OFF_HAND, expected.m_41777_());
                    f.open(p);
                    action(p, "Sight1", "PSO", true);
                    require(p.m_21206_().m_41619_(), "Offhand source not consumed");
                    // Snapshots of the weapon and of the saved player data let the rejected branch
                    // prove that nothing changed.
                    ItemStack before = p.m_21205_().m_41777_();
                    CompoundTag belongings = data(p).save();
                    RejectAttachmentDrop guard = new RejectAttachmentDrop();
                    // The guard is registered only for the rejected pass and unregistered in
                    // finally, so a failed check cannot leave later tests unable to drop items.
                    if (reject) MinecraftForge.EVENT_BUS.register(guard);
                    try {
                        action(p, "Sight1", "PSO", false);
                        if (reject) {
                            // With the drop cancelled, replacing PSO by KOBRA would also have to
                            // return PSO, so the install must leave both the weapon and the
                            // offhand part unchanged.
                            ItemStack incoming = part("KOBRA", "incoming stays");
                            p.m_21008_(InteractionHand.OFF_HAND, incoming.m_41777_());
                            action(p, "Sight1", "KOBRA", true);
                            require(ItemStack.m_41728_(before, p.m_21205_())
                                    && ItemStack.m_41728_(incoming, p.m_21206_()),
                                    "Rejected old-part return consumed replacement input");
                            p.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
                        }
                    } finally {
                        if (reject) MinecraftForge.EVENT_BUS.unregister(guard);
                    }
                    if (reject) {
                        require(ItemStack.m_41728_(before, p.m_21205_())
                                && belongings.equals(data(p).save()) && f.drops().isEmpty(),
                                "Rejected ground return changed installed item/belongings");
                        // Emptying belt slot 1 gives the retry a cell, and the exact tagged part
                        // must land there.
                        p.m_150109_().m_6836_(1, ItemStack.f_41583_);
                        action(p, "Sight1", "PSO", false);
                        require(ItemStack.m_41728_(expected, p.m_150109_().m_8020_(1)),
                                "Retry did not return exact part to freed belt cell");
                    } else {
                        // Without the guard the part is dropped once, carrying its NBT, and is no
                        // longer on the weapon; a second removal must not add another drop.
                        require(f.drops().size() == 1 && ItemStack.m_41728_(expected,
                                        f.drops().get(0).m_32055_())
                                && !WeaponAttachmentCatalog.hasAttachment(p.m_21205_(), "Sight1", "PSO"),
                                "Full removal lost exact drop or retained installed copy");
                        action(p, "Sight1", "PSO", false);
                        require(f.drops().size() == 1, "Repeated remove duplicated ground part");
                    }
                    p.m_6915_();
                    f.hidden(p);
                }
                h.m_177412_();
            }
        });
    }

    /**
     * Uses the part item directly from either hand; for the main hand the weapon is first moved to
     * the offhand so that it is still held.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_attachment_held_use")
    public static void heldItemUseWorksInEitherHandAndReturnsActualRemainingHandStack(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                for (InteractionHand hand : InteractionHand.values()) {
                    FakePlayer p = f.player("weapon_ak74m");
                    f.pockets(p, false, false);
                    // weapon keeps the same stack reference after it moves to the offhand, so the
                    // later hasAttachment check reads the stack the player is holding.
                    ItemStack weapon = p.m_21205_();
                    ItemStack expected = part("PSO", hand.name());
                    if (hand == InteractionHand.MAIN_HAND) {
                        p.m_21008_(InteractionHand.OFF_HAND, weapon);
                        p.m_21008_(hand, expected.m_41777_());
                    } else p.m_21008_(hand, expected.m_41777_());
                    ItemStack source = p.m_21120_(hand);
                    var result = source.m_41720_().m_7203_(h.m_177100_(), p, hand);
                    // The result must consume the action, and both the hand and the stack in the
                    // result must be empty; a result still holding the old part would put the
                    // consumed part back in the player's hand.
                    require(result.m_19089_().m_19077_() && p.m_21120_(hand).m_41619_()
                            && result.m_19095_().m_41619_()
                            && WeaponAttachmentCatalog.hasAttachment(weapon, "Sight1", "PSO"),
                            "Held use restored consumed attachment from stale result object");
                    // The remove call from WeaponAttachments must return the part with its
                    // original hand-name marker.
                    require(WeaponAttachments.remove(p, weapon, "Sight1"),
                            "Held weapon could not remove part");
                    ItemStack returned = SurvivorInventory.extractFirstAvailable(p,
                            s -> s.m_150930_(expected.m_41720_()), 1);
                    require(ItemStack.m_41728_(expected, returned), "Held use lost metadata");
                    p.m_6915_();
                    f.hidden(p);
                }
                h.m_177412_();
            }
        });
    }

    /**
     * Two players each wear empty pockets, but only p holds the part, so stock and every rejected
     * action can be checked per owner.
     */
    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 300,
            m_177043_ = "lastdays_attachment_stock_authority")
    public static void ownStockPacketsAreBoundedAndInvalidBusyMissingOrSpectatorActionsCannotMutateBelongings(GameTestHelper h) {
        GameTestEntityChunks.runRegion(h, h.m_177449_(new BlockPos(2, 2, 2)), 16, () -> {
            try (Field f = new Field(h)) {
                FakePlayer p = f.player("weapon_ak74m");
                FakePlayer other = f.player("weapon_ak74m");
                ItemStackInventory mine = f.pockets(p, false, false);
                f.pockets(other, false, false);
                ItemStack expected = part("PSO", "owned");
                mine.m_6836_(0, expected.m_41777_());
                f.open(p);
                require(WeaponAttachments.stock(p).get("PSO") == 1
                        && WeaponAttachments.stock(other).get("PSO") == 0,
                        "Stock crossed player ownership");
                UUID nonce = UUID.randomUUID();
                // Encoding p's stock with a random nonce and decoding it must give an equal packet
                // and use up all the bytes.
                var packet = new AttachmentStockPacket(nonce, WeaponAttachments.stock(p));
                var buf = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    AttachmentStockPacket.encode(packet, buf);
                    require(AttachmentStockPacket.decode(buf).equals(packet)
                            && buf.readableBytes() == 0, "Stock packet roundtrip changed");
                } finally { buf.release(); }
                buf = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    // A stream giving a nonce and then an entry count of 65 with no entries must
                    // make decode throw IllegalArgumentException before it reads entries.
                    buf.m_130077_(nonce);
                    buf.m_130130_(65);
                    boolean rejected = false;
                    try { AttachmentStockPacket.decode(buf); } catch (IllegalArgumentException expectedReject) {
                        rejected = true;
                    }
                    require(rejected, "Oversized stock packet accepted");
                } finally { buf.release(); }
                // Each action that follows is invalid for a different reason: PSO in the wrong
                // slot, an unknown code, a player who owns no PSO, a weapon whose magazine state
                // shows a reload in progress, and a spectator.
                CompoundTag before = data(p).save();
                ItemStack gun = p.m_21205_();
                action(p, "Barrel", "PSO", true);
                action(p, "Sight1", "missing", true);
                action(other, "Sight1", "PSO", true);
                // Writing "reload_empty" under "Action" in the magazine state marks the weapon as
                // busy for the next install.
                WeaponMagazineState.edit(gun).m_128359_("Action", "reload_empty");
                action(p, "Sight1", "PSO", true);
                require(!WeaponAttachmentCatalog.hasAttachment(gun, "Sight1", "PSO"),
                        "Busy weapon accepted part");
                // The busy marker is removed again, so the spectator check and the creative
                // install are not blocked by the reload state.
                WeaponMagazineState.read(gun).m_128473_("Action");
                p.m_143403_(GameType.SPECTATOR);
                action(p, "Sight1", "PSO", true);
                p.m_143403_(GameType.SURVIVAL);
                require(before.equals(data(p).save())
                        && WeaponAttachments.stock(p).get("PSO") == 1
                        && WeaponAttachments.stock(other).get("PSO") == 0
                        && f.drops().isEmpty(), "Invalid action consumed another owner's part or changed belongings");
                p.m_6915_();
                // In creative mode, installing and then removing must still put the part back in
                // the ordinary inventory list rather than dropping or deleting it.
                p.m_143403_(GameType.CREATIVE);
                action(p, "Sight1", "PSO", true);
                action(p, "Sight1", "PSO", false);
                require(p.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(expected.m_41720_())),
                        "Creative lost ordinary inventory attachment return");
                // Only other is checked here, because in creative mode p's part may correctly come
                // back into slots 6 to 35.
                f.hidden(other);
                h.m_177412_();
            }
        });
    }
}
