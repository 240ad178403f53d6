package com.torvatia.lastdays.combat;

import com.google.gson.GsonBuilder;
import com.torvatia.lastdays.animation.CrossbowState;
import com.torvatia.lastdays.animation.WeaponAttachmentEffects;
import com.torvatia.lastdays.item.AmmoItem;
import com.torvatia.lastdays.item.WeaponAttachmentCatalog;
import com.torvatia.lastdays.item.WeaponAttachmentStats;
import com.torvatia.lastdays.network.WeaponAttachmentActionPacket;
import com.torvatia.lastdays.registry.LDItems;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("lastdays")
@PrefixGameTestTemplate(false)
public final class WeaponMechanicsGameTests {
    /**
     * Pairs the fake player with the exact weapon stack under test, so calls act on the stack that
     * sits in the inventory.
     */
    private record Fixture(FakePlayer player, ItemStack weapon) {}

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 40)
    public static void phaseSoundCues(GameTestHelper helper) {
        Fixture fixture = fixture(helper, "ammo_ak74", 12, true);
        List<String> observed = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = evt -> {
            if (evt.getLevel() != helper.m_177100_()) return;
            // Only cues emitted at the fixture player, within a 1.0e-6 tolerance, are recorded, so
            // sounds from other sources in the level do not count.
            if (evt.getPosition().m_82557_(fixture.player.m_20182_()) > 1.0e-6D) return;
            String id = evt.getSound().m_203334_().m_11660_().m_135815_();
            if (id.startsWith("ak74m_")) observed.add(id);
        };
        // The listener goes on the global bus and is unregistered in the finally block, so a
        // failed require cannot leave it collecting into this list during later tests.
        MinecraftForge.EVENT_BUS.addListener(
            EventPriority.NORMAL,
            false,
            PlayLevelSoundEvent.AtPosition.class,
            listener
        );
        try {
            long now = helper.m_177100_().m_46467_();
            begin(fixture, now);
            // Ticks 0..54 inclusive cover the whole tactical reload, so all five cues must appear
            // exactly once and in this order.
            for (int tick = 0; tick <= 54; tick++) {
                WeaponMechanics.advance(fixture.player, fixture.weapon, now + tick);
                WeaponMechanics.advance(fixture.player, fixture.weapon, now + tick);
            }
            require(
                observed.equals(List.of(
                    "ak74m_grasp", "ak74m_detach", "ak74m_stow",
                    "ak74m_take", "ak74m_insert")),
                "Tactical sounds replayed or missing: " + observed
            );
            observed.clear();
            // Starts at now+100, after the first run has finished, so the state left by the
            // earlier reload does not carry over.
            begin(fixture, now + 100L);
            WeaponMechanics.advance(fixture.player, fixture.weapon, now + 110L);
            WeaponMechanics.cancel(fixture.player, fixture.weapon);
            // After cancel, a later advance must not emit the phases the cancelled reload never
            // reached.
            WeaponMechanics.advance(fixture.player, fixture.weapon, now + 200L);
            require(observed.equals(List.of("ak74m_grasp")),
                "Cancellation played future phase sounds");
            observed.clear();
            begin(fixture, now + 300L);
            // One jump of 54 ticks must not replay every cue whose time has already passed; even
            // the first cue is expected to stay silent.
            WeaponMechanics.advance(fixture.player, fixture.weapon, now + 354L);
            require(observed.isEmpty(), "Catch-up replayed stale Foley sounds");
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    /**
     * Builds a fresh stack of the item the catalog lists for the code.
     */
    private static ItemStack attachment(String code) {
        WeaponAttachmentCatalog.Entry entry = WeaponAttachmentCatalog.byCode(code);
        return new ItemStack(LDItems.ITEMS_BY_NAME.get(entry.itemId()).get());
    }

    /**
     * Saves every slot, empty ones included, so comparing two snapshots catches any change to
     * item, count or NBT.
     */
    private static List<CompoundTag> inventorySnapshot(FakePlayer player) {
        List<CompoundTag> result = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            result.add(player.m_150109_().m_8020_(i).m_41739_(new CompoundTag()));
        }
        return result;
    }

    /**
     * Sends the action through encode and decode before applying it, so the test also fails if the
     * wire format drifts, for example by leaving trailing bytes.
     */
    private static void changeAttachment(
        Fixture fixture, String slot, String code, boolean install
    ) {
        WeaponAttachmentActionPacket packet =
            new WeaponAttachmentActionPacket(slot, code, install);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            WeaponAttachmentActionPacket.encode(packet, buffer);
            WeaponAttachmentActionPacket decoded =
                WeaponAttachmentActionPacket.decode(buffer);
            require(
                decoded.equals(packet) && buffer.readableBytes() == 0,
                "Attachment packet framing changed"
            );
            // The decoded copy is applied, not the original, just as a received packet would be.
            WeaponAttachmentActionPacket.apply(fixture.player, decoded);
        } finally {
            buffer.release();
        }
    }

    /**
     * Counts every slot, including the weapon slot and the offhand.
     */
    private static int inventoryAttachments(Fixture fixture, String code) {
        int total = 0;
        Item item = attachment(code).m_41720_();
        for (int i = 0; i < fixture.player.m_150109_().m_6643_(); i++) {
            ItemStack slot = fixture.player.m_150109_().m_8020_(i);
            if (slot.m_150930_(item)) total += slot.m_41613_();
        }
        return total;
    }

    /**
     * Uses an attachment item the way a player would. The first matching stack in slots 1..35 goes
     * to the offhand. For the main-hand case it is swapped into slot 0, where the fixture keeps
     * the weapon, and the weapon moves to the offhand.
     */
    private static InteractionResult useAttachment(
        Fixture fixture, String code, boolean mainHand
    ) {
        Item item = attachment(code).m_41720_();
        int source = -1;
        // Slots 1..35 are the main inventory; slot 40 is the offhand.
        for (int i = 1; i < 36; i++) {
            if (fixture.player.m_150109_().m_8020_(i).m_150930_(item)) {
                source = i;
                break;
            }
        }
        require(source >= 0, "Missing item-use fixture attachment");
        // Kept so a refused use can put the offhand back exactly as it was.
        ItemStack previousOffhand = fixture.player.m_21206_();
        fixture.player.m_150109_().m_6836_(
            40,
            fixture.player.m_150109_().m_8016_(source)
        );
        if (mainHand) {
            fixture.player.m_150109_().m_6836_(
                0,
                fixture.player.m_21206_()
            );
            fixture.player.m_150109_().m_6836_(
                40,
                fixture.weapon
            );
        }
        InteractionResult result = item.m_7203_(
            fixture.player.m_9236_(),
            fixture.player,
            mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND
        ).m_19089_();
        // Swaps back so the weapon returns to slot 0 and whatever stays of the attachment returns
        // to the offhand.
        if (mainHand) {
            fixture.player.m_150109_().m_6836_(
                40,
                fixture.player.m_21205_()
            );
            fixture.player.m_150109_().m_6836_(
                0,
                fixture.weapon
            );
        }
        // On refusal the attachment goes back to its source slot, so the inventory snapshot
        // matches.
        if (result == InteractionResult.FAIL) {
            fixture.player.m_150109_().m_6836_(
                source,
                fixture.player.m_21206_()
            );
            fixture.player.m_150109_().m_6836_(
                40,
                previousOffhand
            );
        } else if (!previousOffhand.m_41619_()
            && !fixture.player.m_150109_().m_36054_(previousOffhand)) {
            fixture.player.m_36176_(previousOffhand, false);
        }
        return result;
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void originalAttachmentRecoil(GameTestHelper helper) {
        // Each row is weapon id, attachment code and the expected recoil multiplier, compared with
        // a 1e-12 tolerance.
        String[][] installed = {
            {"weapon_crossbow", "HANDGRIP", "0.125"},
            {"weapon_pkp", "HANDGRIP", "0.65"},
            {"weapon_m4a1", "HANDGRIP", "0.5625"},
            {"weapon_m4a1_legend", "HANDGRIP", "0.5625"},
            {"weapon_jng90", "HANDGRIP", "0.65"},
            {"weapon_acr", "HANDGRIP", "0.65"},
            {"weapon_m4a1", "BIPOD", "0.4375"},
            {"weapon_m4a1_legend", "BIPOD", "0.4375"},
            {"weapon_svd", "BIPOD", "0.6785714285714286"},
            {"weapon_jng90", "BIPOD", "0.55"},
            {"weapon_acr", "BIPOD", "0.55"}
        };
        List<Object> server = new ArrayList<>();
        for (String[] row : installed) {
            // The fixture is built for an M4A1, then slot 0 is replaced and the record rebuilt, so
            // f.weapon is the row's weapon.
            Fixture f = fixture(helper, "weapon_m4a1", "ammo_stanag", 10, true);
            ItemStack weapon = new ItemStack(LDItems.ITEMS_BY_NAME.get(row[0]).get());
            f.player.m_150109_().m_6836_(0, weapon);
            f = new Fixture(f.player, weapon);
            f.player.m_150109_().m_6836_(1, attachment(row[1]));
            String slot = WeaponAttachmentCatalog.byCode(row[1]).slot();
            ItemStack preview = WeaponAttachmentStats.preview(weapon, slot, row[1]);
            // The preview must come back as a separate stack; the base weapon has to stay as it
            // was created.
            require(!weapon.m_41782_(), "Preview mutated base weapon");
            require(
                Math.abs(WeaponAttachmentStats.forStack(preview).recoil()
                    - Double.parseDouble(row[2])) < 1.0e-12D,
                "Original recoil preview wrong: " + row[0] + "/" + row[1]
            );
            changeAttachment(f, slot, row[1], true);
            WeaponAttachmentEffects effects = WeaponAttachmentStats.forStack(weapon);
            require(
                Math.abs(effects.recoil() - Double.parseDouble(row[2])) < 1.0e-12D
                    && effects.spread() == 1.0D && effects.range() == 1.0D,
                "Installed original recoil wrong");
            // Installing consumes the module from the inventory.
            require(inventoryAttachments(f, row[1]) == 0, "Installed module duplicated");
            // A save-and-load round trip must yield equal effects, so the installed state lives in
            // NBT.
            ItemStack loaded = ItemStack.m_41712_(weapon.m_41739_(new CompoundTag()));
            require(
                WeaponAttachmentStats.forStack(loaded).equals(effects),
                "Serialized module lost recoil"
            );
            changeAttachment(f, slot, row[1], false);
            require(
                inventoryAttachments(f, row[1]) == 1
                    && WeaponAttachmentStats.forStack(weapon).recoil() == 1.0D,
                "Removal failed to restore original recoil/owned module"
            );
            // Writing the code straight into the wrong slot skips the install checks; stats must
            // still ignore a module that is not allowed in that slot.
            weapon.m_41698_("Attachments").m_128359_("Barrel", row[1]);
            require(WeaponAttachmentStats.forStack(weapon).recoil() == 1.0D,
                "Wrong slot supplied recoil bonus");
            // Map.of rejects null values and takes at most ten pairs. "removedRecoil" and
            // "returnedModules" hold values the requires above have just proven.
            server.add(Map.of(
                "item", row[0],
                "code", row[1],
                "installedRecoil", effects.recoil(),
                "previewRecoil", WeaponAttachmentStats.forStack(preview).recoil(),
                "serializedRecoil", WeaponAttachmentStats.forStack(loaded).recoil(),
                "removedRecoil", 1,
                "returnedModules", inventoryAttachments(f, row[1])
            ));
        }
        // Weapons that take both a grip in Handgrip and a bipod in Handgrip2, with the expected
        // combined multiplier for each.
        for (String[] row : new String[][] {
            {"weapon_m4a1", "0.3125"},
            {"weapon_m4a1_legend", "0.3125"},
            {"weapon_jng90", "0.45"},
            {"weapon_acr", "0.45"}
        }) {
            Fixture f = fixture(helper, "weapon_m4a1", "ammo_stanag", 10, true);
            ItemStack weapon = new ItemStack(LDItems.ITEMS_BY_NAME.get(row[0]).get());
            f.player.m_150109_().m_6836_(0, weapon);
            f = new Fixture(f.player, weapon);
            f.player.m_150109_().m_6836_(1, attachment("HANDGRIP"));
            f.player.m_150109_().m_6836_(2, attachment("BIPOD"));
            changeAttachment(f, "Handgrip", "HANDGRIP", true);
            changeAttachment(f, "Handgrip2", "BIPOD", true);
            double multiplier = WeaponAttachmentStats.forStack(weapon).recoil();
            require(
                Math.abs(multiplier - Double.parseDouble(row[1])) < 1.0e-12D,
                "Combined original intended recoil wrong"
            );
            ItemStack loaded = ItemStack.m_41712_(weapon.m_41739_(new CompoundTag()));
            require(
                WeaponAttachmentStats.forStack(loaded).recoil() == multiplier,
                "Combined effect lost on serialization"
            );
            // An empty code previews removal of Handgrip2. The remaining grip alone must give more
            // recoil than both together, but the result is not required to return to 1.0.
            ItemStack withoutBipod = WeaponAttachmentStats.preview(
                weapon,
                "Handgrip2",
                ""
            );
            require(
                WeaponAttachmentStats.forStack(withoutBipod).recoil() > multiplier,
                "Removing bipod preview ignored remaining grip"
            );
            // Removing one slot must leave the other slot's module installed.
            changeAttachment(f, "Handgrip2", "BIPOD", false);
            require(
                WeaponAttachmentCatalog.hasAttachment(
                    weapon,
                    "Handgrip",
                    "HANDGRIP"
                ),
                "Removing bipod removed grip"
            );
            changeAttachment(f, "Handgrip", "HANDGRIP", false);
            require(
                inventoryAttachments(f, "HANDGRIP") == 1
                    && inventoryAttachments(f, "BIPOD") == 1,
                "Combined installation duplicated/lost modules"
            );
            require(
                WeaponAttachmentStats.forStack(weapon).recoil() == 1.0D,
                "Combined removal kept recoil bonus"
            );
            server.add(Map.of(
                "item", row[0],
                "code", "HANDGRIP+BIPOD",
                "installedRecoil", multiplier,
                "serializedRecoil", WeaponAttachmentStats.forStack(loaded).recoil(),
                "removedRecoil", WeaponAttachmentStats.forStack(weapon).recoil(),
                "returnedModules", 2
            ));
        }
        try {
            // Written relative to the working directory. An IOException is rethrown so the test
            // fails rather than passing without a trace.
            Files.writeString(
                Path.of("attachment-recoil-server-trace.json"),
                new GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .toJson(server)
            );
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "weapon_test_empty", m_177042_ = 100)
    public static void attachmentChangesDuringHandling(GameTestHelper helper) {
        for (String magazine : new String[] {"ammo_ak74m", "ammo_ak74"}) {
            for (String action : new String[] {
                "reload_tactical", "reload_empty", "clear_jam", "chamber"
            }) {
                for (boolean cancel : new boolean[] {false, true}) {
                    // Only reload_empty starts with an empty magazine. Tactical reload and
                    // clear_jam start chambered, and chamber starts unchambered so there is
                    // something to chamber.
                    boolean empty = action.equals("reload_empty");
                    boolean chambered =
                        action.equals("reload_tactical") || action.equals("clear_jam");
                    Fixture f = fixture(
                        helper,
                        magazine,
                        empty ? 0 : 29,
                        chambered
                    );
                    // Map.of has no fixed iteration order; this is harmless because each key is a
                    // distinct slot.
                    for (var planned : Map.of(
                        1, "KOBRA", 2, "GP30", 3, "PSO", 4, "SILENCER"
                    ).entrySet()) {
                        f.player.m_150109_().m_6836_(
                            planned.getKey(),
                            attachment(planned.getValue())
                        );
                    }
                    changeAttachment(f, "Sight1", "KOBRA", true);
                    changeAttachment(f, "Handgrip2", "GP30", true);
                    require(
                        inventoryAttachments(f, "KOBRA") == 0
                            && inventoryAttachments(f, "GP30") == 0,
                        "Idle installs did not consume their items"
                    );
                    if (action.equals("clear_jam")) {
                        // The jam flag must be set before begin so that begin picks clear_jam,
                        // which the next require confirms.
                        WeaponMagazineState.edit(f.weapon).m_128379_("Jammed", true);
                    }
                    begin(f, 100L);
                    require(
                        WeaponMagazineState.read(f.weapon).m_128461_("Action").equals(action),
                        "Wrong handling fixture"
                    );
                    // Baselines for the two totals, checked again after every refused change and
                    // after the allowed changes.
                    int roundsBefore = total(helper, f, false);
                    int magsBefore = total(helper, f, true);
                    int duration = WeaponHandlingDefinition.AK74M.clip(action)
                        .durationTicks();
                    // Ticks at or beyond the clip duration are skipped because handling would
                    // already be over. When cancelling, sampling stops after tick 31.
                    for (int tick : new int[] {0, 10, 15, 22, 31, 44, 54, 63}) {
                        if (tick >= duration || (cancel && tick > 31)) continue;
                        WeaponMechanics.advance(f.player, f.weapon, 100 + tick);
                        List<CompoundTag> beforeRejected = inventorySnapshot(f.player);
                        // Nearby entities are counted before the attempts, so a refused change
                        // that spawns one is caught.
                        int drops = helper.m_238399_(
                            EntityType.f_20461_,
                            new BlockPos(2, 2, 2),
                            2.0D
                        ).size();
                        // Covers replacing an occupied slot, removing, and filling an empty slot;
                        // all three must be refused while busy.
                        changeAttachment(f, "Sight1", "PSO", true);
                        changeAttachment(f, "Handgrip2", "GP30", false);
                        changeAttachment(f, "Barrel", "SILENCER", true);
                        // The item-use path is checked from both hands, since it is separate from
                        // the packet path.
                        for (boolean mainHand : new boolean[] {false, true}) {
                            require(
                                useAttachment(f, "PSO", mainHand)
                                    == InteractionResult.FAIL,
                                "Item use bypassed busy guard, mainHand=" + mainHand
                            );
                        }
                        require(
                            inventorySnapshot(f.player).equals(beforeRejected),
                            "Busy attachment operation changed inventory/NBT at "
                                + action + ":" + tick
                        );
                        require(
                            helper.m_238399_(
                                EntityType.f_20461_,
                                new BlockPos(2, 2, 2),
                                2.0D
                            ).size() == drops,
                            "Rejected module operation dropped an item"
                        );
                        require(
                            total(helper, f, false) == roundsBefore
                                && total(helper, f, true) == magsBefore,
                            "Module refusal changed ammunition ownership"
                        );
                    }
                    // Handling ends either by cancel or by advancing exactly to the clip's
                    // duration tick.
                    if (cancel) WeaponMechanics.cancel(f.player, f.weapon);
                    else WeaponMechanics.advance(f.player, f.weapon, 100 + duration);
                    require(!WeaponMagazineState.busy(f.weapon), "Fixture remained busy");
                    // The PSO replaces KOBRA in Sight1 through item use, which returns KOBRA to
                    // the inventory.
                    require(
                        useAttachment(f, "PSO", false).m_19077_(),
                        "Item-use installation remained blocked after handling"
                    );
                    changeAttachment(f, "Handgrip2", "GP30", false);
                    changeAttachment(f, "Barrel", "SILENCER", true);
                    Map<String, String> installed =
                        WeaponAttachmentCatalog.attachments(f.weapon);
                    require(
                        "PSO".equals(installed.get("Sight1"))
                            && "SILENCER".equals(installed.get("Barrel"))
                            && !installed.containsKey("Handgrip2"),
                        "Modules remained locked after "
                            + (cancel ? "cancel" : "completion")
                    );
                    // KOBRA came back when the PSO replaced it and GP30 came back on removal; PSO
                    // and SILENCER were consumed.
                    require(
                        inventoryAttachments(f, "KOBRA") == 1
                            && inventoryAttachments(f, "GP30") == 1
                            && inventoryAttachments(f, "PSO") == 0
                            && inventoryAttachments(f, "SILENCER") == 0,
                        "Allowed module operations duplicated/lost items"
                    );
                    require(
                        total(helper, f, false) == roundsBefore
                            && total(helper, f, true) == magsBefore,
                        "Allowed module changes altered ammunition"
                    );
                    // A copy of the weapon tag, used to prove the preview below writes nothing
                    // back.
                    CompoundTag nbtBefore = f.weapon.m_41783_().m_6426_();
                    List<CompoundTag> inventoryBefore = inventorySnapshot(f.player);
                    ItemStack preview = WeaponAttachmentStats.preview(
                        f.weapon,
                        "Barrel",
                        ""
                    );
                    require(
                        preview != f.weapon
                            && WeaponAttachmentStats.forStack(preview).recoil() == 1.0D,
                        "Preview did not show removal"
                    );
                    require(
                        f.weapon.m_41783_().equals(nbtBefore)
                            && inventorySnapshot(f.player).equals(inventoryBefore),
                        "Preview mutated weapon/inventory"
                    );
                    // A code that does not fit the slot makes the preview return the same stack
                    // instance, and that is how rejection is detected.
                    ItemStack invalidPreview = WeaponAttachmentStats.preview(
                        f.weapon,
                        "Barrel",
                        "GP30"
                    );
                    require(
                        invalidPreview == f.weapon,
                        "Preview accepted wrong-slot attachment"
                    );
                    WeaponAttachmentEffects effects =
                        WeaponAttachmentStats.forStack(f.weapon);
                    // With PSO in Sight1 and SILENCER in Barrel, the expected multipliers are
                    // recoil 0.88, spread 0.95 and range 0.95.
                    require(
                        Math.abs(effects.recoil() - 0.88D) < 1.0e-9D
                            && Math.abs(effects.spread() - 0.95D) < 1.0e-9D
                            && Math.abs(effects.range() - 0.95D) < 1.0e-9D,
                        "Installed silencer did not affect combat stats"
                    );
                    changeAttachment(f, "Barrel", "SILENCER", false);
                    effects = WeaponAttachmentStats.forStack(f.weapon);
                    require(
                        effects.recoil() == 1.0D && effects.spread() == 1.0D
                            && effects.range() == 1.0D,
                        "Removal did not restore combat stats"
                    );
                    // As above, a module written into the wrong slot directly in NBT must not add
                    // a bonus.
                    f.weapon.m_41698_("Attachments")
                        .m_128359_("Barrel", "GP30");
                    effects = WeaponAttachmentStats.forStack(f.weapon);
                    require(
                        effects.recoil() == 1.0D && effects.spread() == 1.0D,
                        "Wrong-slot NBT supplied a combat bonus"
                    );
                    // Clears each fixture before the next iteration, so its items and entities do
                    // not change the next run's counts.
                    cleanup(helper);
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Snapshot of the crossbow state plus the ammunition the player owns. Slot 0, the weapon, is
     * skipped. Loose counts stacks of Items.f_42412_; stored counts the rounds held in ammo items
     * that fire it.
     */
    private static Map<String, Object> crossbowSnapshot(FakePlayer player, ItemStack weapon) {
        CrossbowState state = CrossbowWeaponMechanics.read(weapon);
        int stored = 0;
        int loose = 0;
        for (int i = 1; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(Items.f_42412_)) {
                loose += stack.m_41613_();
            } else if (stack.m_41720_() instanceof AmmoItem ammo
                && ammo.bulletItem() == Items.f_42412_) {
                stored += ammo.getRounds(stack);
            }
        }
        CompoundTag tag = WeaponMagazineState.read(weapon);
        return Map.of(
            "cocked", state.cocked(),
            "loaded", state.loaded(),
            "reserved", WeaponMagazineState.stack(tag, "ArrowReserved").m_41613_(),
            "quiverRounds", stored,
            "loose", loose,
            "action", tag.m_128461_("Action")
        );
    }

}
