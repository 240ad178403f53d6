/*
 * Sets up the mod's single Forge network channel, registers the packet types on it with their
 * encoder, decoder and main-thread handler, and offers server-side helpers that build and send
 * sync packets to players. Packet ids come from a static counter in the order register calls
 * messageBuilder, so that call order is part of the wire format and must be identical on client
 * and server. Most send helpers first skip players whose f_8906_ is null and FakePlayer instances.
 * Helpers that read the LastDaysCapabilities.PLAYER_DATA capability send nothing from it when it
 * is absent. The visual helpers turn equipment and carried items into small display-only stack
 * arrays for other clients to render.
 */
package com.torvatia.lastdays.network;

import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.gameplay.CorpseAppearance;
import com.torvatia.lastdays.gameplay.FoodClock;
import com.torvatia.lastdays.gameplay.FoodSpoilage;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.gameplay.NpcTaskCatalog;
import com.torvatia.lastdays.gameplay.NpcTasks;
import com.torvatia.lastdays.gameplay.WorldSettings;
import com.torvatia.lastdays.item.EquipmentSlotType;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.SharedInventoryMenu;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.player.MountedEquipment;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

public final class LastDaysNetwork {
    /**
     * The client and server acceptance checks below both test exact string equality against this
     * value, so a peer with a different string is refused when connecting; a change to the packet
     * list or to any packet layout should go with a new value.
     */
    private static final String PROTOCOL_VERSION = "61";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("lastdays", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * Next id to hand out; it starts at 0 and only grows through nextPacketId, so the first
     * registered packet gets 0, the second 1, and so on.
     */
    private static int packetId;

    private LastDaysNetwork() {
    }

    /**
     * Must run once, before any packet is sent, and in the same order on both sides: each
     * messageBuilder call takes the next id, so inserting a packet in the middle shifts the id of
     * every packet after it. The direction marks which side may receive each message, and
     * consumerMainThread has Forge run the handler on the game thread rather than the network
     * thread.
     */
    public static void register() {
        CHANNEL.messageBuilder(WeaponUnloadPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(WeaponUnloadPacket::encode)
                .decoder(WeaponUnloadPacket::decode)
                .consumerMainThread(WeaponUnloadPacket::handle)
                .add();
        CHANNEL.messageBuilder(NearbyAwarenessPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NearbyAwarenessPacket::encode)
                .decoder(NearbyAwarenessPacket::decode)
                .consumerMainThread(NearbyAwarenessPacket::handle)
                .add();
        CHANNEL.messageBuilder(CarriedCompassPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CarriedCompassPacket::encode)
                .decoder(CarriedCompassPacket::decode)
                .consumerMainThread(CarriedCompassPacket::handle)
                .add();
        CHANNEL.messageBuilder(ThirdPersonAimPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ThirdPersonAimPacket::encode)
                .decoder(ThirdPersonAimPacket::decode)
                .consumerMainThread(ThirdPersonAimPacket::handle)
                .add();
        CHANNEL.messageBuilder(RequestAttachmentStockPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestAttachmentStockPacket::encode)
                .decoder(RequestAttachmentStockPacket::decode)
                .consumerMainThread(RequestAttachmentStockPacket::handle)
                .add();
        CHANNEL.messageBuilder(AttachmentStockPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AttachmentStockPacket::encode)
                .decoder(AttachmentStockPacket::decode)
                .consumerMainThread(AttachmentStockPacket::handle)
                .add();
        CHANNEL.messageBuilder(FieldMapSnapshotPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FieldMapSnapshotPacket::encode)
                .decoder(FieldMapSnapshotPacket::decode)
                .consumerMainThread(FieldMapSnapshotPacket::handle)
                .add();
        CHANNEL.messageBuilder(FieldMapMarkPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(FieldMapMarkPacket::encode)
                .decoder(FieldMapMarkPacket::decode)
                .consumerMainThread(FieldMapMarkPacket::handle)
                .add();
        CHANNEL.messageBuilder(VehicleInputPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(VehicleInputPacket::encode)
                .decoder(VehicleInputPacket::decode)
                .consumerMainThread(VehicleInputPacket::handle)
                .add();
        CHANNEL.messageBuilder(SyncFactionProgressPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncFactionProgressPacket::encode)
                .decoder(SyncFactionProgressPacket::decode)
                .consumerMainThread(SyncFactionProgressPacket::handle)
                .add();
        CHANNEL.messageBuilder(NpcTaskActionPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(NpcTaskActionPacket::encode).decoder(NpcTaskActionPacket::decode)
                .consumerMainThread(NpcTaskActionPacket::handle).add();
        CHANNEL.messageBuilder(NpcTaskSnapshotPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NpcTaskSnapshotPacket::encode).decoder(NpcTaskSnapshotPacket::decode)
                .consumerMainThread(NpcTaskSnapshotPacket::handle).add();
        CHANNEL.messageBuilder(ZombieAbilityPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(ZombieAbilityPacket::encode)
                .decoder(ZombieAbilityPacket::decode)
                .consumerMainThread(ZombieAbilityPacket::handle)
                .add();
        CHANNEL.messageBuilder(StoryActionPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(StoryActionPacket::encode).decoder(StoryActionPacket::decode)
                .consumerMainThread(StoryActionPacket::handle).add();
        CHANNEL.messageBuilder(StorySnapshotPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StorySnapshotPacket::encode).decoder(StorySnapshotPacket::decode)
                .consumerMainThread(StorySnapshotPacket::handle).add();
        CHANNEL.messageBuilder(SyncSettingsPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncSettingsPacket::encode).decoder(SyncSettingsPacket::decode)
                .consumerMainThread(SyncSettingsPacket::handle).add();
        CHANNEL.messageBuilder(ChangeSettingPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChangeSettingPacket::encode).decoder(ChangeSettingPacket::decode)
                .consumerMainThread(ChangeSettingPacket::handle).add();
        CHANNEL.messageBuilder(SyncFoodClockPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncFoodClockPacket::encode).decoder(SyncFoodClockPacket::decode)
                .consumerMainThread(SyncFoodClockPacket::handle).add();
        CHANNEL.messageBuilder(SyncWorldRulesPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncWorldRulesPacket::encode).decoder(SyncWorldRulesPacket::decode)
                .consumerMainThread(SyncWorldRulesPacket::handle).add();
        CHANNEL.messageBuilder(WeaponHandlingStatePacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WeaponHandlingStatePacket::encode).decoder(WeaponHandlingStatePacket::decode)
                .consumerMainThread(WeaponHandlingStatePacket::handle).add();
        CHANNEL.messageBuilder(SyncLocalStatsPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncLocalStatsPacket::encode)
                .decoder(SyncLocalStatsPacket::decode)
                .consumerMainThread(SyncLocalStatsPacket::handle)
                .add();
        CHANNEL.messageBuilder(SyncVisualEquipmentPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncVisualEquipmentPacket::encode)
                .decoder(SyncVisualEquipmentPacket::decode)
                .consumerMainThread(SyncVisualEquipmentPacket::handle)
                .add();
        CHANNEL.messageBuilder(ShotVisualPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShotVisualPacket::encode)
                .decoder(ShotVisualPacket::decode)
                .consumerMainThread(ShotVisualPacket::handle)
                .add();
        CHANNEL.messageBuilder(HitMarkerPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HitMarkerPacket::encode).decoder(HitMarkerPacket::decode)
                .consumerMainThread(HitMarkerPacket::handle).add();
        CHANNEL.messageBuilder(OpenExtraInventoryPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(OpenExtraInventoryPacket::encode).decoder(OpenExtraInventoryPacket::decode)
                .consumerMainThread(OpenExtraInventoryPacket::handle).add();
        CHANNEL.messageBuilder(ToggleWeaponLaserPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(ToggleWeaponLaserPacket::encode).decoder(ToggleWeaponLaserPacket::decode)
                .consumerMainThread(ToggleWeaponLaserPacket::handle).add();
        CHANNEL.messageBuilder(WeaponInputPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(WeaponInputPacket::encode).decoder(WeaponInputPacket::decode)
                .consumerMainThread(WeaponInputPacket::handle).add();
        CHANNEL.messageBuilder(WeaponAttachmentActionPacket.class, nextPacketId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(WeaponAttachmentActionPacket::encode)
                .decoder(WeaponAttachmentActionPacket::decode)
                .consumerMainThread(WeaponAttachmentActionPacket::handle)
                .add();
    }

    /**
     * Sends three groups in order: the rule packets from syncRules, then the faction snapshot,
     * then the personal stats. The faction and stats parts each need the PLAYER_DATA capability,
     * so a player without it still receives the rule packets.
     */
    public static void syncLocalStats(ServerPlayer player) {
        if (player.f_8906_ == null || player instanceof FakePlayer) return;
        syncRules(player);
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            CompoundTag factions = data.factions().clientSnapshot();
            NpcTaskCatalog.Task task = NpcTaskCatalog.find(data.factions().contract());
            // When the current contract resolves to a catalog task, this player's progress on it
            // is written into the faction snapshot under DeliveryProgress; with no contract or an
            // unknown one, the snapshot goes out without that entry.
            if (task != null) factions.m_128405_("DeliveryProgress", NpcTasks.progress(player, task));
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncFactionProgressPacket(factions));
        });
        // The argument order must match the SyncLocalStatsPacket constructor; reordering here
        // without changing it there would send values under the wrong fields.
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncLocalStatsPacket(data.thirst(), data.temperature(), data.karma(),
                        data.bleeding(), data.fractured(), data.painReliefTicks(), data.spawnGraceTicks(),
                        data.wetness(), data.reputation().experience(), data.infectionTicks(), data.zombieRole(),
                        data.zombieEnergy(), data.pounceCooldown(), data.roarCooldown(),
                        data.recoveryTicks(), data.healingTicks())));
    }

    /**
     * Broadcasts the player's display equipment, accessories and zombie role to every client
     * tracking the player and to the player itself, keyed by the player's m_20148_ so receivers
     * can tell whose appearance it is.
     */
    public static void syncVisualEquipment(ServerPlayer player) {
        if (player.f_8906_ == null || player instanceof FakePlayer) return;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new SyncVisualEquipmentPacket(player.m_20148_(), visualEquipment(data),
                        visualAccessories(player), data.zombieRole())));
    }

    /**
     * Uses the same tracking-plus-self audience as the equipment sync, so the shooter receives its
     * own shot visual as well.
     */
    public static void sendShotVisual(ServerPlayer player, ShotVisualPacket packet) {
        if (player.f_8906_ == null || player instanceof FakePlayer) return;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
    }

    /**
     * Sends the weapon's handling state only to the player holding it; weapons for which
     * WeaponMagazineState.id returns null send nothing.
     */
    public static void sendHandlingState(ServerPlayer player, ItemStack weapon, long now) {
        UUID owner = WeaponMagazineState.id(weapon);
        if (owner == null || player.f_8906_ == null || player instanceof FakePlayer) {
            return;
        }
        // The state tag comes from calling m_6426_ on what WeaponMagazineState.read returns, and
        // the packet is keyed by the weapon's id rather than by the player.
        CompoundTag state = WeaponMagazineState.read(weapon).m_6426_();
        // Elapsed time is only added while an Action string is set. For now 1000 and StartTick 960
        // it sends ElapsedTicks 40; a StartTick later than now is clamped to 0 instead of going
        // negative, and the long result is cast to int after the clamp.
        if (!state.m_128461_("Action").isEmpty()) {
            state.m_128405_("ElapsedTicks",
                    (int) Math.max(0L, now - state.m_128454_("StartTick")));
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new WeaponHandlingStatePacket(owner, state));
    }

    /**
     * Goes only to the given player, with no f_8906_ or FakePlayer check of its own.
     */
    public static void sendHitMarker(ServerPlayer player, boolean headshot) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HitMarkerPacket(headshot));
    }

    /**
     * Sends dataOwner's appearance to target alone, built the same way as in syncVisualEquipment;
     * nothing is sent if dataOwner lacks the capability.
     */
    public static void syncVisualEquipmentTo(ServerPlayer target, ServerPlayer dataOwner) {
        dataOwner.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> target),
                new SyncVisualEquipmentPacket(dataOwner.m_20148_(), visualEquipment(data),
                        visualAccessories(dataOwner), data.zombieRole())));
    }

    /**
     * Stats, which include the rules and faction packets, go out before the appearance broadcast.
     */
    public static void syncAllLocal(ServerPlayer player) {
        syncLocalStats(player);
        syncVisualEquipment(player);
    }

    /**
     * Sends three packets: the per-player settings snapshot, the food clock and the boolean world
     * rules. The food clock is read from the level returned by m_129783_ on the player's server,
     * not from the player's current level, while the game rules are looked up through the player's
     * m_9236_.
     */
    public static void syncRules(ServerPlayer player) {
        if (player.f_8906_ == null || player instanceof FakePlayer) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncSettingsPacket(WorldSettings.snapshot(player)));
        ServerLevel level = player.m_284548_().m_7654_().m_129783_();
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncFoodClockPacket(
                FoodClock.get(level).age(),
                level.m_46467_(),
                LastDaysRules.bounded(level, LastDaysRules.FOOD_RATE, 0, 400),
                FoodSpoilage.enabled(level)));
        GameRules rules = LastDaysRules.rules(player.m_9236_());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncWorldRulesPacket(
                rules.m_46207_(LastDaysRules.ENABLED),
                rules.m_46207_(LastDaysRules.THIRST),
                rules.m_46207_(LastDaysRules.DESTRUCTION),
                rules.m_46207_(LastDaysRules.BUILDING),
                rules.m_46207_(LastDaysRules.PVP)));
    }

    /**
     * Builds one entry per equipment slot; every entry starts as ItemStack.f_41583_ so none is
     * null, and only the indices listed in VISUAL_EQUIPMENT_SLOTS are then filled from the
     * player's extra stacks.
     */
    private static ItemStack[] visualEquipment(LastDaysPlayerData data) {
        ItemStack[] visuals = new ItemStack[LastDaysPlayerData.EQUIPMENT_SLOT_COUNT];
        for (int i = 0; i < visuals.length; i++) visuals[i] = ItemStack.f_41583_;
        for (int slot : LastDaysPlayerData.VISUAL_EQUIPMENT_SLOTS) {
            visuals[slot] = visualStack(data.getExtraStack(slot));
        }
        return visuals;
    }

    /**
     * Reduces a stack to its item with a count of 1; the fresh ItemStack carries none of the
     * source's count or extra data, and an m_41619_ stack maps to f_41583_.
     */
    private static ItemStack visualStack(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        return new ItemStack(stack.m_41720_(), 1);
    }

    /**
     * Fills eight fixed accessory positions, each starting as f_41583_: 0 watch, 1 radio, 2 flask,
     * 3 sapper shovel, 4 holster item, 5 sling item, 6 and 7 grenades. A position is written only
     * while it is still empty, so the first matching stack found wins.
     */
    private static ItemStack[] visualAccessories(ServerPlayer player) {
        ItemStack[] accessories = new ItemStack[8];
        for (int i = 0; i < accessories.length; i++) accessories[i] = ItemStack.f_41583_;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            // Extra stack 6 is shown as the watch only when MountedEquipment accepts it for the
            // WATCH slot; otherwise position 0 stays empty.
            ItemStack watch = data.getExtraStack(6);
            if (MountedEquipment.accepts(EquipmentSlotType.WATCH, watch))
                accessories[0] = CorpseAppearance.visualCopy(watch);
        });
        // When the player's f_36096_ is a SharedInventoryMenu, its personal inventory view is
        // scanned; otherwise a temporary ExtraInventoryMenu with id -1 is built over the player's
        // m_150109_ just to walk its stacks.
        ExtraInventoryMenu visible = player.f_36096_ instanceof SharedInventoryMenu shared
                ? shared.personalInventory() : new ExtraInventoryMenu(-1, player.m_150109_());
        Consumer<ItemStack> inspect = stack -> {
            if (stack.m_41619_()) return;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Items outside the lastdays namespace are ignored entirely, even ones that would fit
            // a holster or sling.
            if (key == null || !key.m_135827_().equals("lastdays")) return;
            int slot = switch (key.m_135815_()) {
                case "item_radio" -> 1;
                case "drink_flask" -> 2;
                case "shovel_sapper" -> 3;
                // The first grenade stack takes position 6, and a later one goes to 7.
                case "item_grenade_f1" -> accessories[6].m_41619_() ? 6 : 7;
                default -> -1;
            };
            // Items with no fixed position may show in the holster or sling, but not the stacks
            // held as m_21205_ or m_21206_. The test compares references, so an equal but separate
            // stack still qualifies. The holster is tried before the sling.
            if (slot < 0 && stack != player.m_21205_() && stack != player.m_21206_()) {
                if (MountedEquipment.accepts(EquipmentSlotType.HOLSTER, stack)) {
                    slot = 4;
                } else if (MountedEquipment.accepts(EquipmentSlotType.SLING, stack)) {
                    slot = 5;
                }
            }
            if (slot >= 0 && accessories[slot].m_41619_()) {
                accessories[slot] = CorpseAppearance.visualCopy(stack);
            }
            // Example: a first stack of 3 grenades sets position 6 in the step above and position
            // 7 here. A later single grenade is then mapped to 7, finds it taken, and does not
            // appear.
            if (key.m_135815_().equals("item_grenade_f1") && stack.m_41613_() > 1
                    && accessories[7].m_41619_()) {
                // A stack of several grenades also fills the second grenade slot.
                accessories[7] = CorpseAppearance.visualCopy(stack);
            }
        };
        // Inventory stacks are inspected first and m_21206_ last. Because positions fill
        // first-come, an inventory item beats the same kind in m_21206_, and the m_21206_ stack
        // can fill a named position but never the holster or sling.
        visible.forEachAvailableStack(inspect);
        inspect.accept(player.m_21206_());
        return accessories;
    }

    /**
     * Returns the current counter and then increments it, so ids run 0, 1, 2 in registration
     * order.
     */
    private static int nextPacketId() {
        return packetId++;
    }
}
