/*
 * Decides whether a player may use a camp object at a position, using owner-granted rights held in
 * CampData, and enforces sleep rights on respawn points and beds. Access is open unless the level
 * is a ServerLevel, the mod's rules are enabled, the private-camps rule is on and the position has
 * an owner. Only then do the owner's grants decide. Rights are bit flags: parse turns command text
 * into a mask and describe turns a mask back into labels. Event handlers re-run the sleep check on
 * login, on death and every 20 ticks.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class CampAccess {
    /**
     * Each bit is a distinct power of two, so rights combine into one int mask with OR. The label
     * is the text shown to players in chat.
     */
    public enum Right {
        STORAGE(1, "хранение"),
        SLEEP(2, "сон"),
        FUEL(4, "обслуживание костра"),
        DISMANTLE(8, "демонтаж");

        public final int bit;
        public final String label;

        Right(int bit, String label) {
            this.bit = bit;
            this.label = label;
        }
    }

    private CampAccess() {
    }

    public static boolean privateOwned(Level world, BlockPos pos) {
        // The order of the && terms matters: the pattern binding gives a ServerLevel only after
        // the instanceof test, and CampData is only consulted once the rules say private camps are
        // active.
        return world instanceof ServerLevel server
                && LastDaysRules.enabled(server)
                && LastDaysRules.rules(server).m_46207_(LastDaysRules.PRIVATE_CAMPS)
                && CampData.get(server).owner(server, pos) != null;
    }

    public static boolean allowed(Level world, BlockPos pos, Player player, Right right) {
        // Unowned positions, and all positions while private camps are off, are open to everyone.
        // The cast below holds because privateOwned only returns true for a ServerLevel.
        if (!privateOwned(world, pos)) return true;
        ServerLevel server = (ServerLevel) world;
        CampData data = CampData.get(server);
        // The player must be in this very level object, so a player in another dimension is
        // refused even when they hold the right.
        return player.m_9236_() == world && data.permits(data.owner(server, pos), player.m_20148_(), right);
    }

    public static boolean storage(BlockEntity tile, Player player) {
        // The sewer encounter check runs first and can refuse access whatever camp rights the
        // player has; an unclaimed shelter box is refused too.
        if (tile instanceof StorageBlockEntity storage && !SewerEncounters.access(storage, player, false)
                || ShelterService.unclaimedStorage(tile))
            return false;
        // A missing tile, or one not yet placed in a level, skips the camp check and is allowed.
        return tile == null || tile.m_58904_() == null || allowed(tile.m_58904_(), tile.m_58899_(), player, Right.STORAGE);
    }

    public static boolean check(Level world, BlockPos pos, Player player, Right right) {
        if (allowed(world, pos, player, right)) return true;
        // Tells the refused player which right is missing, using the Right's label, before
        // returning false.
        player.m_5661_(Component.m_237113_("Владелец лагеря не разрешил: " + right.label + "."), true);
        return false;
    }

    // Clears a respawn point or wakes the player when the camp owner has not granted sleep rights.
    public static void enforceRest(ServerPlayer player) {
        // Rules and camp data are read from the level the server returns here, not from the
        // player's current level.
        ServerLevel world = player.f_8924_.m_129783_();
        if (!LastDaysRules.enabled(world) || !LastDaysRules.rules(world).m_46207_(LastDaysRules.PRIVATE_CAMPS)) return;
        CampData data = CampData.get(world);
        BlockPos spawn = player.m_8961_();
        if (spawn != null) {
            // Respawn points are looked up by dimension id string plus position. A null owner
            // means no camp there, and the point is left alone.
            UUID owner = data.restOwner(player.m_8963_().m_135782_().toString(), spawn);
            if (owner != null && !data.permits(owner, player.m_20148_(), Right.SLEEP))
                player.m_9158_(player.m_8963_(), null, 0f, false, false);
        }
        BlockPos bed = player.m_21257_().orElse(null);
        if (bed != null) {
            UUID owner = data.restOwner(player.m_9236_().m_46472_().m_135782_().toString(), bed);
            if (owner != null && !data.permits(owner, player.m_20148_(), Right.SLEEP))
                player.m_6145_(true, true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, and only when the player's tick counter is a multiple of 20,
        // so at most once every 20 ticks per player.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0)
            enforceRest(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) enforceRest(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) enforceRest(player);
    }

    // Returns 0 if any listed right is unknown; "all" sets every right bit.
    public static int parse(String text) {
        // 15 is 1|2|4|8, every bit in Right. The match is exact, so "ALL" falls through to
        // valueOf, which throws and yields 0.
        if (text.equals("all")) return 15;
        // Example: "storage, sleep" gives 1|2 = 3, and repeating a right changes nothing.
        // "storage,bogus" gives 0, and so does an empty string, because its single empty token is
        // not a Right name.
        int mask = 0;
        for (String value : text.split(",")) {
            try {
                mask |= Right.valueOf(value.trim().toUpperCase(Locale.ROOT)).bit;
            } catch (IllegalArgumentException error) {
                return 0;
            }
        }
        return mask;
    }

    public static String describe(int mask) {
        // Labels follow the enum's declaration order, and bits outside the enum are ignored. For
        // example, 5 gives "хранение, обслуживание костра" and 0 gives an empty string.
        return Arrays.stream(Right.values())
                .filter(right -> (mask & right.bit) != 0)
                .map(right -> right.label)
                .collect(Collectors.joining(", "));
    }
}
