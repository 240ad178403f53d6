// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/** The item of a block: using it on a block places the block (a Forge place event may refuse it). */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() { return block; }

    @Override public String m_5524_() { return m_40614_().m_7705_(); }

    @Override public InteractionResult m_6225_(UseOnContext context) { return m_40576_(new BlockPlaceContext(context)); }

    /**
     * Unlike Minecraft, placement here skips the survival and collision check, the block state
     * stored in the stack tag, the placement sound, the game event and the advancement trigger.
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState replaced = level.m_8055_(pos);
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        BlockState against = level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_()));
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, player))) {
            level.m_7731_(pos, replaced, 11);
            return InteractionResult.FAIL;
        }
        BlockState placed = level.m_8055_(pos);
        CompoundTag data = m_186336_(stack);
        // Minecraft merges this data only on the server, and not into operator-only block entities
        // for players who aren't operators; here it always merges.
        if (data != null && level.m_7702_(pos) != null) {
            CompoundTag merged = level.m_7702_(pos).m_187482_();
            merged.m_128391_(data);
            level.m_7702_(pos).m_142466_(merged);
        }
        placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public static CompoundTag m_186336_(ItemStack stack) { return stack.m_41737_("BlockEntityTag"); }

    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        if (tag.m_128456_()) {
            stack.m_41749_("BlockEntityTag");
            return;
        }
        tag.m_128359_("id", String.valueOf(BuiltInRegistries.registry(Registries.BLOCK_ENTITY_TYPE).m_7981_(type)));
        stack.m_41784_().m_128365_("BlockEntityTag", tag);
    }
}
