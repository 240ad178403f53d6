/*
 * Tests the mod's network channel in three ways. Setting changes sent as a client are checked on
 * the server and synced back to ClientWorldSettings, every registered message survives an
 * encode/decode round trip, and decoders clamp or reject values out of range. change() sends a
 * ChangeSettingPacket with the local sender set to the player, then scans the next tick's console
 * output for that player's refusal line. encode() and decode() go straight through the channel's
 * codec. The rule tests copy the game rules first and write the copy back in finally, so later
 * tests start from the original values.
 */
package com.torvatia.lastdays.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatia.lastdays.gameplay.ClientWorldSettings;
import com.torvatia.lastdays.gameplay.LastDaysRules;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import example.HostStart;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

class LastDaysNetworkTest {
    /**
     * This is the line the server sends on a refused change. change() searches the output for it
     * prefixed with the player's bracketed name.
     */
    private static final String REFUSED = "Настройка отклонена: нет прав или значение вне допустимого диапазона.";

    private static ServerPlayer player(HostStart start, String name) {
        // A console command is first run as the given name, then the player is fetched from the
        // server's list by that name.
        start.run("as " + name + " /lastdays rules");
        return start.server().m_6846_().m_11255_(name);
    }

    /** Sends the setting change as the player's client would; true unless the player was told it was refused. */
    private static boolean change(HostStart start, ServerPlayer player, String setting, int value) {
        // The sender is reset to null in finally, so later sends are not attributed to this
        // player.
        LastDaysNetwork.CHANNEL.setLocalSender(() -> player);
        try {
            LastDaysNetwork.CHANNEL.sendToServer(new ChangeSettingPacket(setting, value));
        } finally {
            LastDaysNetwork.CHANNEL.setLocalSender(() -> null);
        }
        // tick 0 lets the queued packet be handled and returns the console lines. The result is
        // true whenever no refusal line for this player appears.
        return !start.run("tick 0").contains("[" + player.m_36316_().getName() + "] " + REFUSED);
    }

    private static ByteBuf encode(Object message) {
        ByteBuf buffer = Unpooled.buffer();
        LastDaysNetwork.CHANNEL.encodeMessage(message, new FriendlyByteBuf(buffer));
        return buffer;
    }

    private static Object decode(Object message) {
        ByteBuf buffer = encode(message);
        Object copy = LastDaysNetwork.CHANNEL.decodeMessage(new FriendlyByteBuf(buffer));
        // Every byte must be consumed, so a decoder that reads less than its encoder wrote fails
        // here.
        assertEquals(0, buffer.readableBytes(), message + " leaves bytes unread");
        return copy;
    }

    @Test
    void settingChangeFromAnEditorIsAppliedAndSyncedBack() throws Exception {
        HostStart start = HostStart.boot();
        GameRules rules = start.server().m_129783_().m_46469_();
        GameRules saved = rules.m_46202_();
        try {
            start.run("op Editor");
            assertTrue(change(start, player(start, "Editor"), "foodRate", 150));
            assertEquals(150, rules.m_46215_(LastDaysRules.FOOD_RATE));
            assertTrue(ClientWorldSettings.canEdit());
            assertEquals(150, ClientWorldSettings.integer("foodRate"));
            // A player who was not opped is refused and the rule stays at 150. The client copy now
            // reports that editing is not allowed, yet still holds 150.
            assertFalse(change(start, player(start, "Reader"), "foodRate", 50));
            assertEquals(150, rules.m_46215_(LastDaysRules.FOOD_RATE));
            assertFalse(ClientWorldSettings.canEdit());
            assertEquals(150, ClientWorldSettings.integer("foodRate"));
        } finally {
            rules.m_46176_(saved, start.server());
        }
    }

    @Test
    void settingsAreCheckedBeforeAnyRuleChanges() throws Exception {
        HostStart start = HostStart.boot();
        GameRules rules = start.server().m_129783_().m_46469_();
        GameRules saved = rules.m_46202_();
        try {
            start.run("op Warden");
            ServerPlayer warden = player(start, "Warden");
            // These must all be refused: 401 for foodRate, 2 for the boolean pvp, an unknown
            // setting name, and a preset index one past the last. The rules must still equal the
            // saved copy afterwards.
            assertFalse(change(start, warden, "foodRate", 401));
            assertFalse(change(start, warden, "pvp", 2));
            assertFalse(change(start, warden, "noSuchSetting", 1));
            assertFalse(change(start, warden, "preset", LastDaysRules.Preset.values().length));
            assertEquals(saved.m_46163_(), rules.m_46163_());
            // Picking HARDCORE by ordinal sets the thirst rate to 6, and the client's settings
            // then match that preset.
            assertTrue(change(start, warden, "preset", LastDaysRules.Preset.HARDCORE.ordinal()));
            assertEquals(6, rules.m_46215_(LastDaysRules.THIRST_RATE));
            assertTrue(ClientWorldSettings.matchesPreset(LastDaysRules.Preset.HARDCORE));
            assertFalse(change(start, warden, "fire", 1));
            // The rule forced on here must read false after keepInventory is turned on, so that
            // change also resets it.
            rules.m_46170_(GameRules.f_46131_).m_46246_(true, null);
            assertTrue(change(start, warden, "keepInventory", 1));
            assertEquals(List.of(true, false), List.of(rules.m_46207_(GameRules.f_46133_), rules.m_46207_(GameRules.f_46131_)));
            // Once the client copy is cleared, a view request must be accepted and must resync
            // everything, including keepInventory.
            ClientWorldSettings.clear();
            assertTrue(change(start, warden, "view", 0));
            assertTrue(ClientWorldSettings.received() && ClientWorldSettings.bool("keepInventory"));
        } finally {
            rules.m_46176_(saved, start.server());
        }
    }

    @Test
    void everyRegisteredMessageComesThroughTheChannelUnchanged() throws Exception {
        HostStart.boot();
        // A fixed UUID and a non-ASCII string in the tag cover string encoding beyond ASCII.
        UUID id = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Day", 3);
        tag.m_128359_("Name", "Пост");
        ItemStack[] equipment = new ItemStack[LastDaysPlayerData.EQUIPMENT_SLOT_COUNT], accessories = new ItemStack[8];
        Arrays.fill(equipment, ItemStack.f_41583_);
        Arrays.fill(accessories, new ItemStack(Items.f_41905_, 2));
        equipment[LastDaysPlayerData.VISUAL_EQUIPMENT_SLOTS[0]] = new ItemStack(Items.f_41922_, 1);
        List<Object> messages = List.of(new WeaponUnloadPacket(id, true),
            new NearbyAwarenessPacket(new ResourceLocation("lastdays", "haven"), true, 24, -1, 3,
                List.of(new NearbyAwarenessPacket.Marker(9L, new BlockPos(1, -60, 7), 6, 1))),
            new CarriedCompassPacket(true, false), new ThirdPersonAimPacket(42, id, true), new RequestAttachmentStockPacket(id),
            new AttachmentStockPacket(id, Map.of("LASER", 3)), new FieldMapSnapshotPacket(tag, true, false),
            new FieldMapMarkPacket(id, -300, 512), new VehicleInputPacket(-1, 1, true), new SyncFactionProgressPacket(tag),
            new NpcTaskActionPacket(17, 2, "deliver_bandages"), new NpcTaskSnapshotPacket(tag, true), new ZombieAbilityPacket(200),
            new StoryActionPacket(4, "K-117"), new StorySnapshotPacket(tag, false), new SyncSettingsPacket(tag),
            new ChangeSettingPacket("foodRate", 150), new SyncFoodClockPacket(24_000L, 96_000L, 150, true),
            new SyncWorldRulesPacket(true, false, true, false, true), new WeaponHandlingStatePacket(id, tag),
            new SyncLocalStatsPacket(1, 2, -3, 4, true, 5, 6, 7, 8, 9, false, 10, 11, 12, 13, 14),
            new SyncVisualEquipmentPacket(id, equipment, accessories, true),
            new ShotVisualPacket(42, true, new ResourceLocation("lastdays", "weapon_ak74"), null, InteractionHand.OFF_HAND),
            new HitMarkerPacket(true), new OpenExtraInventoryPacket(3), new ToggleWeaponLaserPacket(),
            new WeaponInputPacket(WeaponInputPacket.RELOAD, true), new WeaponAttachmentActionPacket("Fore_End", "LASER", false));
        // The list holds one instance of each message class. The number of distinct classes must
        // equal the channel's message count, so a newly registered message with no case here fails
        // the test.
        assertEquals(LastDaysNetwork.CHANNEL.messageCount(), messages.stream().map(Object::getClass).distinct().count());
        for (Object message : messages) {
            Object copy = decode(message);
            assertEquals(message.getClass(), copy.getClass());
            // Re-encoding the copy must give the same bytes. This catches fields that decoding
            // drops or alters, even for types without a value equals.
            assertArrayEquals(ByteBufUtil.getBytes(encode(message)), ByteBufUtil.getBytes(encode(copy)), message.toString());
            // Records are also compared with equals, except SyncVisualEquipmentPacket: a record's
            // equals compares its array fields by reference.
            if (message instanceof Record && !(message instanceof SyncVisualEquipmentPacket)) assertEquals(message, copy);
        }
    }

    @Test
    void decodersClampOrRefuseOutOfRangeValues() throws Exception {
        HostStart.boot();
        UUID id = new UUID(1, 2);
        NearbyAwarenessPacket clamped = (NearbyAwarenessPacket) decode(
            new NearbyAwarenessPacket(new ResourceLocation("overworld"), false, 100, 0, 9, List.of()));
        // A range of 100 comes back as 48 and a disposition of 9 as 4, so the decoder clamps both.
        assertEquals(List.of(48, 4), List.of(clamped.range(), clamped.disposition()));
        Map<String, Integer> many = new HashMap<>();
        // Both 65 distinct keys and a single count of 1,000,001 must make decoding throw
        // IllegalArgumentException.
        for (int i = 0; i < 65; i++) many.put("A" + i, 1);
        for (Map<String, Integer> counts : List.of(many, Map.of("LASER", 1_000_001)))
            assertThrows(IllegalArgumentException.class, () -> decode(new AttachmentStockPacket(id, counts)));
    }
}
