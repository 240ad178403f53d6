/*
 * Lock picking for legacy iron doors and marked storage caches. A lock's difficulty comes from the
 * door's `LOCKED` property (always 2) or from the cache's persistent data keys
 * `WorldLockDifficulty` and `WorldLockOpened`. `interact` resolves the clicked position, checks
 * camp, shelter and sewer gating and the held tool, then opens a `LockMenu`. `unlock` repeats the
 * reach and difficulty checks before clearing the lock, and any positive damage to a player with
 * that menu open interrupts it.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.LegacyIronDoorBlock;
import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.menu.LockMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class WorldLocks {
    private WorldLocks() { }

    /**
     * A cache counts as marked whenever the difficulty key exists, whether or not it has been
     * opened.
     */
    public static boolean cacheMarked(StorageBlockEntity block) {
        return block.getPersistentData().m_128441_("WorldLockDifficulty");
    }

    /**
     * The first mark wins, so re-marking never resets an opened cache. Difficulty is clamped to 1
     * through 3: 5 becomes 3 and 0 becomes 1.
     */
    public static void markCache(StorageBlockEntity block, int difficulty) {
        if (cacheMarked(block)) return;
        block.getPersistentData().m_128405_("WorldLockDifficulty", Math.max(1, Math.min(
                3, difficulty)));
        block.getPersistentData().m_128379_("WorldLockOpened", false);
        block.m_6596_();
    }

    /**
     * Unmarked storage is never locked; a marked one stays locked until `unlock` sets the opened
     * flag.
     */
    public static boolean locked(StorageBlockEntity block) {
        return cacheMarked(block) && !block.getPersistentData().m_128471_("WorldLockOpened");
    }

    /**
     * A legacy door's upper half maps to its other half, so both halves share one target for
     * difficulty, reach and the menu. Any other block is returned unchanged.
     */
    public static BlockPos anchor(Level level, BlockPos position) {
        BlockState state = level.m_8055_(position);
        return state.m_60734_() instanceof LegacyIronDoorBlock
                && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                ? position.m_7495_() : position;
    }

    /**
     * 0 means there is nothing to pick. Locked legacy doors always return 2, and a locked cache
     * returns its stored 1 to 3.
     */
    public static int difficulty(Level level, BlockPos position) {
        if (!level.m_46805_(position)) return 0;
        BlockState state = level.m_8055_(position);
        if (state.m_60734_() instanceof LegacyIronDoorBlock
                && state.m_61143_(LegacyIronDoorBlock.LOCKED)) return 2;
        if (level.m_7702_(position) instanceof StorageBlockEntity block && locked(block)) {
            return block.getPersistentData().m_128451_("WorldLockDifficulty");
        }
        return 0;
    }

    /**
     * Returns 1 for a lockpick and 0 for a crowbar. It returns -1 for a null id, another
     * namespace, an empty stack or any other item, and `interact` treats -1 as no tool.
     */
    public static int tool(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !id.m_135827_().equals("lastdays") || stack.m_41619_()) return -1;
        return switch (id.m_135815_()) {
            case "item_lockpick" -> 1;
            case "item_crowbar" -> 0;
            default -> -1;
        };
    }

    /**
     * Checks, in order, the player's state, the block check, the 25.0 limit on `m_20238_` to the
     * block centre, camp storage rights, the private shelter zone and sewer loot gating. It then
     * checks chunks and line of sight.
     */
    public static boolean reachable(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.m_284548_();
        if (!player.m_6084_() || player.m_5833_() || ZombieRole.active(player) || player.m_20159_()
                || !level.m_46805_(position) || player.m_20238_(Vec3.m_82512_(position)) > 25.0
                || !CampAccess.allowed(level, position, player, CampAccess.Right.STORAGE)
                || ShelterService.privateZone(level, position)) return false;
        BlockEntity block = level.m_7702_(position);
        if (block instanceof StorageBlockEntity storage
                && !SewerEncounters.canLootWithoutLock(level, storage)) return false;
        // Every chunk between the player and the target must be loaded
        BlockPos from = player.m_20183_();
        // Positions are turned into chunk coordinates with `>> 4`, which floors negatives too: x
        // from -1 to 40 scans chunks -1 to 2. Taking min and max lets the player stand on either
        // side.
        for (int x = Math.min(from.m_123341_(), position.m_123341_()) >> 4; x
                <= Math.max(from.m_123341_(), position.m_123341_()) >> 4; x++) {
            for (int z = Math.min(from.m_123343_(), position.m_123343_()) >> 4; z
                    <= Math.max(from.m_123343_(), position.m_123343_()) >> 4; z++) {
                if (!level.m_7232_(x, z)) return false;
            }
        }
        Vec3 end = Vec3.m_82512_(position);
        BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(), end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss counts as clear, and a hit counts only if its anchor is the target, so hitting a
        // door's upper half still reaches the door.
        return hit.m_6662_() == HitResult.Type.MISS
                || anchor(level, hit.m_82425_()).equals(position);
    }

    public static void interact(ServerPlayer player, BlockPos requested, InteractionHand hand) {
        // The requested position is anchored first, so clicks on a door's upper half act on the
        // door's shared target.
        BlockPos target = anchor(player.m_9236_(), requested);
        ServerLevel level = player.m_284548_();
        if (!CampAccess.check(level, target, player, CampAccess.Right.STORAGE)
                || ShelterService.privateZone(level, target)) return;
        BlockEntity block = level.m_7702_(target);
        // Storage still gated by sewer encounters goes to `SewerEncounters.access` instead of the
        // lock menu.
        if (block instanceof StorageBlockEntity storage
                && !SewerEncounters.canLootWithoutLock(level, storage)) {
            SewerEncounters.access(storage, player, true);
            return;
        }
        int difficulty = difficulty(level, target);
        int tool = tool(player.m_21120_(hand));
        // Unlocked targets return silently before the tool check, so the need-tool message appears
        // only at a real lock.
        if (difficulty == 0) return;
        if (tool < 0) {
            player.m_5661_(Component.m_237115_("lock.lastdays.need_tool"), true);
            return;
        }
        if (!reachable(player, target)) return;
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, actor)
                -> new LockMenu(id, inventory, target, hand, tool, difficulty),
                Component.m_237115_("lock.lastdays.title")),
                open -> {
                    // Target, off-hand flag, tool and difficulty are written in this order, and
                    // the reader must take them in the same order.
                    open.m_130064_(target);
                    open.writeBoolean(hand == InteractionHand.OFF_HAND);
                    open.m_130130_(tool);
                    open.m_130130_(difficulty);
                });
    }

    /**
     * Reach and difficulty are re-checked here rather than taken from the open menu, so a lock
     * opened or walked away from meanwhile returns `false`.
     */
    public static boolean unlock(ServerPlayer player, BlockPos position) {
        if (!reachable(player, position)) return false;
        if (difficulty(player.m_9236_(), position) == 0) return false;
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(position);
        if (state.m_60734_() instanceof LegacyIronDoorBlock door) {
            // Both the given position and the one above are cleared, and only where that exact
            // door block still stands.
            for (BlockPos part : new BlockPos[]{position, position.m_7494_()}) {
                BlockState current = level.m_8055_(part);
                if (current.m_60734_() == door) level.m_7731_(part, current.m_61124_(
                        LegacyIronDoorBlock.LOCKED, false), 2);
            }
            door.m_153165_(player, level, level.m_8055_(position), position, true);
        } else if (level.m_7702_(position) instanceof StorageBlockEntity storage) {
            storage.getPersistentData().m_128379_("WorldLockOpened", true);
            storage.m_6596_();
        }
        // The journey step is awarded only when the lock now reads 0.
        if (difficulty(level, position) == 0) {
            JourneyProgress.award(player, JourneyProgress.Step.LOCK);
        }
        return true;
    }

    /**
     * Any positive damage to a server player with a `LockMenu` open sends the interrupted message
     * and ends the attempt.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent event) {
        if (event.getAmount() > 0.0F
                && event.getEntity() instanceof ServerPlayer player
                && player.f_36096_ instanceof LockMenu) {
            player.m_5661_(Component.m_237115_("lock.lastdays.interrupted"), true);
            player.m_6915_();
        }
    }
}
