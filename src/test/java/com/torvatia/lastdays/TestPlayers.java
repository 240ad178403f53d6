package com.torvatia.lastdays;

import com.torvatia.lastdays.registry.LDItems;
import example.HostStart;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

/** Console players joined through the start, each standing on its own stone floor in loaded chunks. */
public final class TestPlayers {
    private TestPlayers() { }

    public static HostStart start() throws Exception { return HostStart.boot(); }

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
}
