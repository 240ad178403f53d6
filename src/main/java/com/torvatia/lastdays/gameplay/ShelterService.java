/*
 * Runs player shelters built around a storage box that carries a shelter plot. A sneak-click with
 * the upgrade tool claims the plot, then adds the bed, the iron door and the bench in turn; the
 * stage is stored in CampData and goes from 0 to 4. The right-click handler guards the door, bed
 * and bench of a claimed shelter through CampAccess rights. Abandoning, whether by the suggested
 * chat command or by removing the box, clears the furnishings and the CampData record.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.menu.ShelterCraftingMenu;
import com.torvatia.lastdays.registry.LDBlocks;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shelters set up around the storage box of an abandoned house. */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class ShelterService {
    /**
     * Only static helpers and event handlers, so instances are never made.
     */
    private ShelterService() {
    }

    /**
     * True only for a shelter-plot box in a server level that has no shelter record at its own
     * position yet.
     */
    public static boolean unclaimedStorage(BlockEntity tile) {
        return tile instanceof StorageBlockEntity storage && storage.shelterPlot() != null
                && tile.m_58904_() instanceof ServerLevel world
                && CampData.get(world).shelter(world, tile.m_58899_()) == null;
    }

    /**
     * Returns the box only if its chunk is loaded and pos is the anchor of the box's own plot;
     * otherwise null, which improve and abandon treat as refusal.
     */
    private static StorageBlockEntity anchor(ServerLevel world, BlockPos pos) {
        return world.m_46805_(pos) && world.m_7702_(pos) instanceof StorageBlockEntity storage
                && storage.shelterPlot() != null
                && storage.shelterPlot().anchor().equals(pos) ? storage : null;
    }

    /**
     * All three conditions are required: the mod enabled, the private-camps rule on, and pos
     * inside some shelter.
     */
    public static boolean privateZone(ServerLevel world, BlockPos pos) {
        return LastDaysRules.enabled(world)
                && LastDaysRules.rules(world).m_46207_(LastDaysRules.PRIVATE_CAMPS)
                && CampData.get(world).shelterAt(world, pos) != null;
    }

    /** True for either half of the door of a shelter that has reached the door stage. */
    public static boolean lockedDoor(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel world)) {
            return false;
        }
        CampData.Shelter home = CampData.get(world).shelterAt(world, pos);
        // Stage 3 or more means the door upgrade is done; door().m_7494_() is the block above, the
        // upper half.
        return home != null && home.stage() >= 3
                && (home.plot().door().equals(pos) || home.plot().door().m_7494_().equals(pos));
    }

    private static void message(Player player, String text) {
        player.m_213846_(Component.m_237113_(text));
    }

    /**
     * Returns true when the click was taken here and false when it was not. Boxes without a plot
     * are never taken.
     */
    public static boolean use(ServerPlayer player, StorageBlockEntity storage, InteractionHand hand) {
        if (storage.shelterPlot() == null) {
            return false;
        }
        ServerLevel world = player.m_284548_();
        CampData data = CampData.get(world);
        CampData.Shelter home = data.shelter(world, storage.m_58899_());
        // Off-hand clicks count as taken but do nothing, so one click never acts twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return true;
        }
        // Sneaking with the tool goes straight to an upgrade attempt, before any ownership hint.
        if (player.m_6144_() && ShelterUpgrades.tool(player.m_21205_())) {
            improve(player, storage.m_58899_());
            return true;
        }
        // A plain click on an unclaimed box only shows a hint and is not taken.
        if (home == null && !player.m_6144_()) {
            player.m_5661_(Component.m_237113_(
                    "Дом можно обустроить: опустошите ящик, затем Shift + ПКМ гвоздодёром."), true);
            return false;
        }
        // A plain click on a claimed box is also not taken; the owner sees an upgrade hint while
        // stages remain.
        if (home != null && !player.m_6144_()) {
            if (home.owner().equals(player.m_20148_()) && home.stage() < 4) {
                player.m_5661_(Component.m_237113_(
                        "Улучшения: Shift + ПКМ по ящику с гвоздодёром."), true);
            }
            return false;
        }
        // From here on the player is sneaking without the tool, so a status report is printed.
        int stage = home == null ? 0 : home.stage();
        message(player, home == null ? "Заброшенный дом: можно оборудовать убежище."
                : "Убежище: улучшений " + stage + "/4.");
        // Non-owners see the status line but no next-step cost or abandon link.
        if (home != null && !home.owner().equals(player.m_20148_())) {
            message(player, "Дом занят другим выжившим. Доступ выдаёт владелец через приглашения лагеря.");
            return true;
        }
        // At stage 4 there is no next stage, so no cost is shown.
        if (stage < 4) {
            message(player, "Далее: " + ShelterUpgrades.stage(stage).title()
                    + ". Нужно: " + ShelterUpgrades.cost(stage) + ".");
        }
        message(player, "Улучшить: Shift + ПКМ по ящику с гвоздодёром. Гвоздодёр остаётся инструментом.");
        if (home != null) {
            // The red text suggests "/lastdays shelter abandon x y z confirm" for this box; it is
            // only filled into chat, so the player must still send it.
            String command = "/lastdays shelter abandon " + storage.m_58899_().m_123341_()
                    + " " + storage.m_58899_().m_123342_() + " " + storage.m_58899_().m_123343_() + " confirm";
            player.m_213846_(Component.m_237113_("[Освободить дом: ящик должен быть пуст. "
                    + "Улучшения и материалы будут потеряны.]")
                    .m_130938_(style -> style.m_131140_(ChatFormatting.RED)
                            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))));
        }
        return true;
    }

    /**
     * Performs the next upgrade. Every check and the block placement come before the material
     * commit, and the placed blocks are restored if that commit fails.
     */
    public static boolean improve(ServerPlayer player, BlockPos pos) {
        ServerLevel world = player.m_284548_();
        GameRules rules = LastDaysRules.rules(world);
        StorageBlockEntity storage = anchor(world, pos);
        // The rules message comes before the other checks, so disabled worlds always explain the
        // refusal.
        if (!LastDaysRules.enabled(world) || !rules.m_46207_(LastDaysRules.SHELTERS)) {
            message(player, "Обустройство убежищ выключено в правилах мира.");
            return false;
        }
        // Silent refusals: no anchor box, dead, creative or spectator, zombie role, no tool, or a
        // squared distance over 36, which is farther than 6 blocks from the box's centre.
        if (storage == null || !player.m_6084_() || player.m_7500_() || player.m_5833_()
                || ZombieRole.isZombie(player) || player.m_20238_(Vec3.m_82512_(pos)) > 36.0D
                || !ShelterUpgrades.tool(player.m_21205_())) {
            return false;
        }
        CampData data = CampData.get(world);
        CampData.Shelter home = data.shelter(world, pos);
        ShelterPlot plot = storage.shelterPlot();
        // No record means stage 0, the claim step itself.
        int stage = home == null ? 0 : home.stage();
        if (home != null && !home.owner().equals(player.m_20148_())) {
            message(player, "Улучшения выполняет владелец дома.");
            return false;
        }
        if (stage == 4) {
            message(player, "Убежище полностью оборудовано.");
            return false;
        }
        // The whole plot area must be loaded before blocks are checked or placed.
        if (!world.m_46832_(plot.min(), plot.max())) {
            return false;
        }
        if (home == null) {
            // The limit is clamped to 0..4; a limit of 0 rejects every new claim, because any
            // count is at least 0.
            int limit = LastDaysRules.bounded(world, LastDaysRules.SHELTER_LIMIT, 0, 4);
            if (data.shelterCount(player.m_20148_()) >= limit) {
                message(player, "Достигнут лимит убежищ: " + limit + ".");
                return false;
            }
            // A claim needs an empty box and no other owner at this position.
            if (!storage.inventory().m_7983_() || data.owner(world, pos) != null) {
                return false;
            }
            // Long arithmetic keeps the squares from overflowing. Example: box at x=100, z=30 and
            // world spawn at 0,0 gives 10000+900=10900, at least 4096, so allowed; within 64
            // blocks horizontally is refused.
            long dx = (long) pos.m_123341_() - world.m_220360_().m_123341_();
            long dz = (long) pos.m_123343_() - world.m_220360_().m_123343_();
            if (dx * dx + dz * dz < 64L * 64L) {
                message(player, "Это место слишком близко к общей точке появления.");
                return false;
            }
        }
        // Insertion order puts the lower half or foot first. Stage 0 plans nothing, so a claim
        // only pays and records.
        LinkedHashMap<BlockPos, BlockState> planned = new LinkedHashMap<>();
        if (stage == 1) {
            // The bed faces opposite to plot.front(), foot on bed() and head on bedHead().
            BlockState bed = Blocks.f_50066_.m_49966_()
                    .m_61124_(BedBlock.f_54117_, plot.front().m_122424_());
            planned.put(plot.bed(), bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
            planned.put(plot.bedHead(), bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        } else if (stage == 2) {
            // Both door halves share the facing of plot.front().
            BlockState door = LDBlocks.BLOCKS_BY_NAME.get("block_iron_door").get().m_49966_()
                    .m_61124_(DoorBlock.f_52726_, plot.front());
            planned.put(plot.door(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            planned.put(plot.door().m_7494_(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        } else if (stage == 3) {
            planned.put(plot.bench(), Blocks.f_50091_.m_49966_());
        }
        // Each planned cell must be air, or at stage 2 an existing door, and hold no living
        // entity.
        for (BlockPos point : planned.keySet()) {
            if (!(world.m_8055_(point).m_60795_()
                    || stage == 2 && world.m_8055_(point).m_60734_() instanceof DoorBlock)
                    || !world.m_6443_(LivingEntity.class, new AABB(point),
                    LivingEntity::m_6084_).isEmpty()) {
                message(player, "Освободите место улучшения: там стоит предмет или персонаж.");
                return false;
            }
            // Support is needed only where the cell below is not itself planned, so the upper door
            // half rests on the lower one.
            if (!planned.containsKey(point.m_7495_()) && !world.m_8055_(point.m_7495_())
                    .m_60783_(world, point.m_7495_(), Direction.UP)) {
                message(player, "Для улучшения нужен целый опорный пол.");
                return false;
            }
        }
        // A null plan means the materials are missing; nothing has been taken or placed yet.
        ExtraInventoryMenu.ConsumptionPlan inventory = ShelterUpgrades.plan(player, stage);
        if (inventory == null) {
            message(player, "Не хватает материалов: " + ShelterUpgrades.cost(stage) + ".");
            return false;
        }
        // Prior states are saved so any failure below can put every cell back.
        LinkedHashMap<BlockPos, BlockState> old = new LinkedHashMap<>();
        planned.keySet().forEach(point -> old.put(point, world.m_8055_(point)));
        for (Map.Entry<BlockPos, BlockState> entry : planned.entrySet()) {
            // A refused set counts as failure only if the cell does not already hold the wanted
            // state.
            if (!world.m_7731_(entry.getKey(), entry.getValue(), 2)
                    && !world.m_8055_(entry.getKey()).equals(entry.getValue())) {
                old.forEach((point, state) -> world.m_7731_(point, state, 2));
                return false;
            }
        }
        // Materials are taken only after all blocks are down; a failed commit restores the old
        // blocks.
        if (!inventory.commit()) {
            old.forEach((point, state) -> world.m_7731_(point, state, 2));
            return false;
        }
        // The record stores stage+1, so a first claim becomes stage 1 and the bench step reaches
        // 4.
        data.equipShelter(world, plot, player.m_20148_(), stage + 1);
        JourneyProgress.shelter(player, stage + 1);
        storage.setLootGenerated();
        storage.setCustomName(Component.m_237113_("Убежище · личное хранение"));
        // Uses up one point of tool durability; if that breaks it, the break is reported for the
        // main hand.
        player.m_21205_().m_41622_(1, player, actor -> actor.m_21190_(InteractionHand.MAIN_HAND));
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // Neighbours are notified only after placement and payment have both succeeded.
        planned.forEach((point, state) -> world.m_46672_(point, state.m_60734_()));
        // The title shown is that of the stage just completed.
        message(player, "Готово: " + ShelterUpgrades.stage(stage).title()
                + ". Право собственности сохраняется после смерти.");
        return true;
    }

    /**
     * Abandons an owned shelter from the command; needs the owner alive, not spectating, within 6
     * blocks, the plot loaded, nobody asleep in its bed and an empty box.
     */
    public static boolean abandon(ServerPlayer player, BlockPos pos) {
        ServerLevel world = player.m_284548_();
        StorageBlockEntity storage = anchor(world, pos);
        CampData data = CampData.get(world);
        CampData.Shelter home = data.shelter(world, pos);
        if (storage == null || home == null || !home.owner().equals(player.m_20148_())
                || !player.m_6084_() || player.m_5833_() || player.m_20238_(Vec3.m_82512_(pos)) > 36.0D) {
            return false;
        }
        if (!world.m_46832_(home.plot().min(), home.plot().max())) {
            return false;
        }
        // Any player in this level sleeping on either bed half blocks the abandon.
        if (world.m_6907_().stream().anyMatch(other -> other.m_21257_()
                .filter(point -> point.equals(home.plot().bed()) || point.equals(home.plot().bedHead())).isPresent())) {
            message(player, "Сначала разбудите спящих в убежище.");
            return false;
        }
        if (!storage.inventory().m_7983_()) {
            message(player, "Сначала заберите всё из ящика убежища.");
            return false;
        }
        // Furnishings go first, then the record, then the box name returns to its unclaimed label.
        removeFurnishings(world, home);
        data.forgetShelter(world, pos);
        storage.setCustomName(Component.m_237113_("Заброшенный дом · место для убежища"));
        // Every online player whose respawn point is on this bed in this dimension loses that
        // respawn point.
        for (ServerPlayer member : world.m_7654_().m_6846_().m_11314_()) {
            BlockPos spawn = member.m_8961_();
            if (spawn != null && member.m_8963_().equals(world.m_46472_())
                    && (spawn.equals(home.plot().bed()) || spawn.equals(home.plot().bedHead()))) {
                member.m_9158_(world.m_46472_(), null, 0.0F, false, false);
            }
        }
        message(player, "Дом освобождён. Материалы улучшений не возвращаются.");
        return true;
    }

    /**
     * Clears the five furnishing cells to air with flag 2, skipping unloaded cells.
     */
    private static void removeFurnishings(ServerLevel world, CampData.Shelter home) {
        ShelterPlot plot = home.plot();
        for (BlockPos pos : List.of(plot.bed(), plot.bedHead(), plot.door(), plot.door().m_7494_(), plot.bench())) {
            if (!world.m_46805_(pos)) {
                continue;
            }
            BlockState state = world.m_8055_(pos);
            // Only a bed, the bench block or the mod's iron door is removed; anything else in
            // those cells stays.
            if (state.m_60713_(Blocks.f_50066_) || state.m_60713_(Blocks.f_50091_)
                    || state.m_60713_(LDBlocks.BLOCKS_BY_NAME.get("block_iron_door").get())) {
                world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /**
     * Same cleanup as abandon when the box is removed, without owner, sleeper or empty-box checks.
     */
    public static void anchorRemoved(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel world)) {
            return;
        }
        CampData data = CampData.get(world);
        CampData.Shelter home = data.shelter(world, pos);
        if (home != null) {
            removeFurnishings(world, home);
            data.forgetShelter(world, pos);
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Only server levels are handled here.
        if (!(event.getLevel() instanceof ServerLevel world)) {
            return;
        }
        BlockPos pos = event.getPos();
        Player player = event.getEntity();
        BlockState state = world.m_8055_(pos);
        // Plot boxes are always allowed use so that their own click handling runs, even for
        // sneaking players.
        if (world.m_7702_(pos) instanceof StorageBlockEntity storage && storage.shelterPlot() != null) {
            // The shelter storage box always handles its own use.
            event.setUseBlock(Event.Result.ALLOW);
            return;
        }
        CampData.Shelter home = CampData.get(world).shelterAt(world, pos);
        if (home == null) {
            return;
        }
        // The door is guarded only once stage 3 is reached and the block is still a door.
        if (home.stage() >= 3 && (pos.equals(home.plot().door()) || pos.equals(home.plot().door().m_7494_()))
                && state.m_60734_() instanceof DoorBlock door) {
            // Both hands are cancelled, which stops the normal toggle; only the code below opens
            // or shuts it.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                return; // only the main hand toggles the door
            }
            // Players with the storage right flip the open state; others get nothing.
            if (CampAccess.check(world, pos, player, CampAccess.Right.STORAGE)) {
                door.m_153165_(player, world, state, pos, !state.m_61143_(DoorBlock.f_52727_));
            }
        } else if (state.m_60713_(Blocks.f_50066_)
                && (pos.equals(home.plot().bed()) || pos.equals(home.plot().bedHead()))) {
            // Bed use is blocked only for players without the sleep right.
            if (!CampAccess.check(world, pos, player, CampAccess.Right.SLEEP)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        } else if (home.stage() >= 4 && pos.equals(home.plot().bench())
                && state.m_60713_(Blocks.f_50091_)) {
            // At stage 4 the bench is replaced by ShelterCraftingMenu, tied to this position, for
            // players holding the storage right.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (player instanceof ServerPlayer actor && CampAccess.check(world, pos, player, CampAccess.Right.STORAGE)) {
                actor.m_5893_(new SimpleMenuProvider((id, inventory, who) ->
                        new ShelterCraftingMenu(id, inventory, pos), Component.m_237115_("container.crafting")));
            }
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Full syntax: /lastdays shelter abandon <position> confirm. Returns 1 on success and 0 on
        // refusal.
        LiteralArgumentBuilder<CommandSourceStack> confirm = Commands.m_82127_("confirm")
                .executes(ctx -> abandon(ctx.getSource().m_81375_(),
                        BlockPosArgument.m_264582_(ctx, "position")) ? 1 : 0);
        // Without the trailing confirm there is no executable node, so the command cannot run.
        LiteralArgumentBuilder<CommandSourceStack> abandon = Commands.m_82127_("abandon")
                .then(Commands.m_82129_("position", BlockPosArgument.m_118239_()).then(confirm));
        event.getDispatcher().register(Commands.m_82127_("lastdays")
                .then(Commands.m_82127_("shelter").then(abandon)));
    }
}
