// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

/** A server player's game mode and its use-item / use-item-on-block paths (with the Forge interaction events). */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }
    public GameType m_9290_() { return gameMode; }
    public boolean m_143473_(GameType type) {
        if (type == gameMode) return false;
        gameMode = type;
        var a = f_9245_.m_150110_();
        a.f_35937_ = type == GameType.CREATIVE;
        a.f_35936_ = a.f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.f_35935_ = type == GameType.SPECTATOR || type == GameType.CREATIVE && a.f_35935_;
        a.f_35938_ = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        return true;
    }
    public boolean m_9295_() { return gameMode == GameType.CREATIVE; }
    /**
     * Does nothing here, where vanilla advances the player's block-breaking progress on each call.
     */
    public void m_7712_() { }


    /** Block first (unless sneaking with items in hand), then the held item, as the interaction event allows. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (gameMode == GameType.SPECTATOR) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        boolean bypass = player.m_6144_() && holding;
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !bypass) {
            InteractionResult result = state.m_60664_(level, player, hand, hit);
            if (result.m_19077_()) return result;
        }
        if (event.getUseItem() == Event.Result.ALLOW || !stack.m_41619_() && event.getUseItem() != Event.Result.DENY) {
            if (player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
            if (m_9295_()) { int count = stack.m_41613_(); InteractionResult r = stack.m_41661_(context); stack.m_41764_(count); return r; }
            return stack.m_41661_(context);
        }
        return InteractionResult.PASS;
    }
}
