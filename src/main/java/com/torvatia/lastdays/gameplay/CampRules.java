/*
 * Holds the server-side rules for camp blocks. It decides which states count as camps, whether a
 * player may place or remove one, and records or forgets ownership in CampData after placement or
 * removal. A camp's identity in CampData is the registry-id string from id. Placement is refused
 * near spawn and once the player has reached the bounded CAMP_LIMIT.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyBonfireBlock;
import com.torvatia.lastdays.block.LegacyTentBlock;
import com.torvatia.lastdays.block.StorageBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** Server placement/removal decisions for camp blocks. */
public final class CampRules {
    private CampRules() {}

    /**
     * Turns the block's registry key into text such as "lastdays:block_tent". String.valueOf turns
     * a null key into the text "null" rather than throwing.
     */
    public static String id(net.minecraft.world.level.block.state.BlockState state) {
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    /**
     * Any tent or bonfire block counts. A StorageBlock counts only when its id is
     * lastdays:block_wooden_chest.
     */
    public static boolean camp(net.minecraft.world.level.block.state.BlockState state) {
        return state.m_60734_() instanceof LegacyTentBlock || state.m_60734_() instanceof LegacyBonfireBlock
                || (state.m_60734_() instanceof StorageBlock && id(state).equals("lastdays:block_wooden_chest"));
    }

    public static boolean canPlace(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.state.BlockState replaced, Player player) {
        // Fails fast when camps are disabled by rule, when the state is not a camp, or when the
        // replaced state does not pass the m_60795_ check.
        if (!LastDaysRules.rules(level).m_46207_(LastDaysRules.CAMPS) || !camp(state) || !replaced.m_60795_()) return false;
        // Camps need tagged natural ground below and free space above.
        var below = level.m_8055_(pos.m_7495_());
        // Either of the two block tags is enough for the ground.
        if (!below.m_204336_(BlockTags.f_144274_) && !below.m_204336_(BlockTags.f_13029_)) return false;
        if (!level.m_8055_(pos.m_7494_()).m_60795_()) return false;
        if (!level.m_7966_(player, pos)) return false;
        var spawn = level.m_220360_();
        // The offsets are widened to long so that squaring large coordinate gaps cannot overflow.
        // Offsets 10 and 12 give 244, which is under 256 and refused; 16 and 0 give 256, which is
        // allowed. So nothing goes strictly inside a 16-block radius of spawn.
        long dx = (long)pos.m_123341_() - spawn.m_123341_(), dz = (long)pos.m_123343_() - spawn.m_123343_();
        if (dx * dx + dz * dz < 256L) return false;
        // The limit is clamped to 0..64; at 0 the strict comparison below can never pass, so no
        // camp can be placed.
        int limit = LastDaysRules.bounded(level, LastDaysRules.CAMP_LIMIT, 0, 64);
        // The count must be strictly below the limit. With a limit of 1, placement is allowed only
        // while CampData.countExcept reports 0 for this player, excluding this position.
        return CampData.get(level).countExcept(level, pos, player.m_20148_()) < limit;
    }

    public static boolean canRemove(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state, Player player) {
        // No recorded owner means removal is refused, as it is for a camp placed without a claim.
        var data = CampData.get(level); var owner = data.owner(level, pos);
        return camp(state) && owner != null && data.permits(owner, player.m_20148_(), CampAccess.Right.DISMANTLE);
    }

    public static void placed(Level level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state, LivingEntity placer) {
        // Claims only on the server, only for player placers and only for camp states; other
        // placers leave no ownership.
        if (level instanceof ServerLevel server && placer instanceof Player player && camp(state))
            CampData.get(server).claim(server, pos, player.m_20148_(), id(state));
    }

    public static void removed(Level level, BlockPos pos) {
        // Client-side levels are ignored; only the server's CampData forgets the position.
        if (level instanceof ServerLevel server) CampData.get(server).forget(server, pos);
    }
}
