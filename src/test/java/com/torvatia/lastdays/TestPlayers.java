package com.torvatia.lastdays;

import com.torvatia.lastdays.registry.LDItems;
import example.HostStart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

/** Console players joined through the start, each standing on its own stone floor in loaded chunks. */
public final class TestPlayers {
    private TestPlayers() { }

    public static HostStart start() throws Exception { return HostStart.boot(); }

    /** The start's client variant (in the client tests' JVM of their own). */
    public static HostStart client() {
        try {
            return HostStart.boot("client");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins (or finds) the named player, clears its inventory and puts it at x,64,z facing south (+z). */
    public static ServerPlayer join(String name, int x, int z) throws Exception {
        HostStart start = start();
        ServerPlayer player = start.server().m_6846_().m_11255_(name);
        if (player == null) {
            start.run("as " + name + " /lastdays rules");
            player = start.server().m_6846_().m_11255_(name);
        }
        ServerLevel level = player.m_284548_();
        for (int dz = -1; dz <= 2; dz++) level.m_6325_(x >> 4, (z >> 4) + dz);
        level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        player.m_7678_(x + 0.5, 64, z + 0.5, 0F, 0F);
        player.m_150109_().m_6211_();
        return player;
    }

    public static ItemStack item(String id) { return new ItemStack((ItemLike) LDItems.ITEMS_BY_NAME.get(id).get()); }

    /** Right-clicks the block's top face with the main hand through the player's game mode, as a click arriving at the server. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /** Sets a boolean game rule of the server; closing puts the old value back. */
    public static AutoCloseable rule(GameRules.Key<GameRules.BooleanValue> key, boolean value) throws Exception {
        var server = start().server();
        GameRules.BooleanValue rule = server.m_129783_().m_46469_().m_46170_(key);
        boolean was = rule.m_46223_();
        rule.m_46246_(value, server);
        return () -> rule.m_46246_(was, server);
    }

    /** Runs the server for the given ticks; returns what was sent back meanwhile. */
    public static java.util.List<String> tick(int ticks) throws Exception { return start().run("tick " + ticks); }

    public static com.torvatia.lastdays.player.LastDaysPlayerData data(ServerPlayer player) {
        return player.getCapability(com.torvatia.lastdays.player.LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new);
    }

    /** A main-hand right click on the entity as the server handles it: the interaction event, then the entity's own interaction. */
    public static InteractionResult interact(ServerPlayer player, net.minecraft.world.entity.Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)))
            return InteractionResult.FAIL;
        return target.m_6096_(player, InteractionHand.MAIN_HAND);
    }
}
