/*
 * Builds the /ldstory command tree, whose subcommands teleport a player to a laboratory stop, a
 * known story site or their recorded starting point, or cancel a pending move. Every move first
 * claims a random token in a per-server pending map. Chunk loading and the laboratory search run
 * asynchronously, and each callback is moved back onto the server thread with execute, where it
 * rechecks through active that the same token is still pending. Cancelling drops the token, so
 * stale callbacks stop and fail stays silent. move finally picks a free spot near the target,
 * remembers the first departure point for back, teleports and clears the token.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.world.structure.LaboratoryLayout;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Story travel commands.
 *
 * <p>These commands only move players. They do not give items, complete objectives or create
 * traders and landing sites; the player continues the story through ordinary gameplay.</p>
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class StoryTravelCommands {
    /**
     * A laboratory destination: id is the command literal, offset is added to the located
     * laboratory origin, and yaw is the facing applied on arrival.
     */
    private record Stop(String id, String title, BlockPos offset, float yaw) {
    }

    /**
     * Each entry becomes one goto literal and one help row, in this order.
     */
    private static final List<Stop> STOPS = List.of(
        new Stop("entrance", "Вход в лабораторию", LaboratoryLayout.ENTRANCE, 0.0F),
        new Stop("archive", "Архив", new BlockPos(8, -17, 27), -90.0F),
        new Stop("power", "Энергоблок", new BlockPos(30, -17, 30), 0.0F),
        new Stop("clinic", "Медицинский сектор", new BlockPos(32, -17, 46), 90.0F),
        new Stop("sample", "Станция образца", new BlockPos(4, -17, 51), 0.0F),
        new Stop("antidote", "Станция противоядия", new BlockPos(10, -17, 51), 0.0F));

    /**
     * Where a player stood before their first outbound move; back restores this position, yaw and
     * pitch.
     */
    private record ReturnPoint(ResourceKey<Level> dimension, Vec3 position, float yaw, float pitch) {
    }

    private static final class TravelState {
        /**
         * Player UUID to the token of the move being prepared; holding at most one per player is
         * how begin refuses overlapping moves.
         */
        final Map<UUID, UUID> pending = new HashMap<>();
        /**
         * Player UUID to saved departure point, kept across several goto moves until a back
         * succeeds; nothing here persists it beyond this in-memory map.
         */
        final Map<UUID, ReturnPoint> returns = new HashMap<>();
    }

    /**
     * Lets targetable run the same action for the command's own player or for a named one.
     */
    @FunctionalInterface
    private interface Travel {
        int run(CommandSourceStack source, ServerPlayer player);
    }

    /**
     * Weak keys let a server instance that is no longer referenced elsewhere drop its travel
     * state.
     */
    private static final Map<MinecraftServer, TravelState> STATES = new WeakHashMap<>();

    private static TravelState state(MinecraftServer server) {
        return STATES.computeIfAbsent(server, ignored -> new TravelState());
    }

    private StoryTravelCommands() {
    }

    /** Players need edit rights in the world; other sources need permission level 2. */
    private static boolean allowed(CommandSourceStack source) {
        // A player source must also not be removed; active calls this again after every
        // asynchronous step, so losing rights mid-search aborts the move.
        return source.m_81373_() instanceof ServerPlayer player
            ? !player.m_213877_() && WorldSettings.canEdit(player)
            : source.m_6761_(2);
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Both the root and list print help; the requires check on the root makes every subcommand
        // unreachable without it.
        var root = Commands.m_82127_("ldstory").requires(StoryTravelCommands::allowed)
            .executes(context -> help(context.getSource()));
        root.then(Commands.m_82127_("list").executes(context -> help(context.getSource())));

        var go = Commands.m_82127_("goto");
        for (Stop stop : STOPS) {
            // Each lambda captures its own stop, so the six literals map to distinct offsets.
            go.then(targetable(stop.id(), (source, player) -> laboratory(source, player, stop)));
        }
        // These four kinds share ordinary, which branches on the string, so the literals must
        // match those branches exactly.
        for (String kind : List.of("workshop", "signal", "landing", "trader")) {
            go.then(targetable(kind, (source, player) -> ordinary(source, player, kind)));
        }
        root.then(go);
        root.then(targetable("back", StoryTravelCommands::back));
        // Cancel only removes the pending token; a step already in flight then fails active, and
        // fail finds no token, so nothing more is printed.
        root.then(targetable("cancel", (source, player) -> {
            boolean removed = state(source.m_81377_()).pending.remove(player.m_20148_()) != null;
            source.m_288197_(() -> Component.m_237113_(removed
                ? "Переход отменён."
                : "Ожидающего перехода нет."), false);
            return removed ? 1 : 0;
        }));
        event.getDispatcher().register(root);
    }

    /**
     * Adds a literal that acts on the source's own player, plus an optional player argument that
     * selects exactly one other player.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> targetable(
        String name, Travel action) {
        // Without the argument the player comes from the source, so a source with no player gets a
        // command error here.
        return Commands.m_82127_(name)
            .executes(context -> action.run(context.getSource(), context.getSource().m_81375_()))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(context -> action.run(context.getSource(), EntityArgument.m_91474_(context, "player"))));
    }

    private static int help(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Переходы Last Days — нажмите строку или используйте /ldstory goto <точка> [игрок]."), false);
        for (Stop stop : STOPS) {
            source.m_288197_(() -> link(stop.title(), "/ldstory goto " + stop.id()), false);
        }
        // Map.of has no defined iteration order, so these four rows may appear in any order.
        for (var row : Map.of(
            "workshop", "Ближайшая известная мастерская",
            "signal", "Точка связи",
            "landing", "Подготовленная площадка",
            "trader", "Ближайший загруженный торговец").entrySet()) {
            source.m_288197_(() -> link(row.getValue(), "/ldstory goto " + row.getKey()), false);
        }
        source.m_288197_(() -> link("Вернуться в исходную точку", "/ldstory back"), false);
        source.m_288197_(() -> Component.m_237113_("/ldstory cancel [игрок] — отменить ожидание. Переходы не выдают предметы и не завершают задания."), false);
        return 1;
    }

    /**
     * Builds an aqua line whose click runs the command, so the clicking player goes through the
     * same permission check.
     */
    private static Component link(String title, String command) {
        return Component.m_237113_(title + " · " + command)
            .m_130938_(style -> style.m_131140_(net.minecraft.ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                    Component.m_237113_("Телепортироваться; прохождение продолжаете сами"))));
    }

    /**
     * Returns null after reporting why when the player is dead or removed or already has a pending
     * move; otherwise stores and returns a fresh token. Callers must stop on null.
     */
    private static UUID begin(CommandSourceStack source, ServerPlayer player) {
        TravelState travel = state(source.m_81377_());
        if (!player.m_6084_() || player.m_213877_()) {
            source.m_81352_(Component.m_237113_("Игрок сейчас недоступен."));
            return null;
        }
        if (travel.pending.containsKey(player.m_20148_())) {
            source.m_81352_(Component.m_237113_("Уже готовится переход. Для отмены: /ldstory cancel " + player.m_36316_().getName()));
            return null;
        }
        // A fresh random token per move lets later callbacks tell whether their move is still the
        // current one, even after a cancel followed by a new command.
        UUID token = UUID.randomUUID();
        travel.pending.put(player.m_20148_(), token);
        return token;
    }

    /**
     * Checked after every asynchronous wait: the source must still be allowed, the token must
     * still be pending, and the player list must map the UUID to this exact object, so a player
     * who reconnected meanwhile aborts the move.
     */
    private static boolean active(CommandSourceStack source, ServerPlayer player, UUID token) {
        return allowed(source)
            && token.equals(state(source.m_81377_()).pending.get(player.m_20148_()))
            && player.m_6084_()
            && !player.m_213877_()
            && source.m_81377_().m_6846_().m_11259_(player.m_20148_()) == player;
    }

    /**
     * Clears and reports only while this token is still pending, so a cancelled or already
     * finished move produces no second message.
     */
    private static void fail(CommandSourceStack source, ServerPlayer player, UUID token, String message) {
        if (token.equals(state(source.m_81377_()).pending.get(player.m_20148_()))) {
            state(source.m_81377_()).pending.remove(player.m_20148_());
            source.m_81352_(Component.m_237113_(message));
        }
    }

    /**
     * Resolves the laboratory origin, loads its area, verifies the structure marker, then moves to
     * the origin plus the stop offset. Returning 1 only means the work was scheduled.
     */
    private static int laboratory(CommandSourceStack source, ServerPlayer player, Stop stop) {
        UUID token = begin(source, player);
        if (token == null) {
            return 0;
        }
        // Laboratory travel always targets the overworld, whatever level the player is in.
        ServerLevel world = source.m_81377_().m_129783_();
        LaboratoryProgress chapter = StoryService.progress(player).laboratory();
        // A stored origin is reused only when the chapter's dimension string equals the
        // overworld's id; otherwise a search around the player starts.
        BlockPos selected = chapter.origin() != null && chapter.dimension().equals(world.m_46472_().m_135782_().toString())
            ? chapter.origin() : null;
        source.m_288197_(() -> Component.m_237113_("Ищу лабораторию для перехода: " + stop.title() + ". Можно отменить: /ldstory cancel."), false);

        CompletableFuture<java.util.List<BlockPos>> search = selected == null
            ? LaboratoryLocator.find(world, player.m_20183_())
            : CompletableFuture.completedFuture(List.of(selected));
        // whenComplete may run off the server thread, so execute moves the rest back before the
        // world or the maps are touched.
        search.whenComplete((origins, error) -> source.m_81377_().execute(() -> {
            if (!active(source, player, token)) {
                fail(source, player, token, "Переход отменён: игрок недоступен.");
                return;
            }
            if (error != null || origins == null || origins.isEmpty()) {
                fail(source, player, token, "Подходящая лаборатория не найдена. Продвиньтесь в новую область и повторите команду.");
                return;
            }
            // Only the first origin in the list is used.
            BlockPos origin = origins.get(0);
            BlockPos destination = origin.m_121955_(stop.offset());
            // Loads chunks spanning x from origin-1 to origin+40 and z from origin-1 to origin+58
            // before the anchor block entity is read.
            load(world, origin.m_7918_(-1, 0, -1), origin.m_7918_(40, 0, 58))
                .whenComplete((ok, loadError) -> source.m_81377_().execute(() -> {
                    if (!active(source, player, token)) {
                        fail(source, player, token, "Переход отменён: игрок недоступен.");
                        return;
                    }
                    if (loadError != null) {
                        fail(source, player, token, "Не удалось подготовить местность. Игрок остался на месте.");
                        return;
                    }
                    // Teleports only if the anchor holds a marked storage block entity that
                    // records this same origin; otherwise the player stays and nothing is rebuilt.
                    BlockPos anchor = origin.m_121955_(LaboratoryLayout.ANCHOR);
                    BlockEntity blockEntity = world.m_7702_(anchor);
                    if (!(blockEntity instanceof StorageBlockEntity storage)
                        || !LaboratoryEncounters.marked(storage)
                        || !LaboratoryEncounters.origin(storage).equals(origin)) {
                        fail(source, player, token, "Постройка на выбранных координатах не подтверждена. Телепортации нет; местность и этапы сюжета не перестраиваются.");
                        return;
                    }
                    move(source, player, token, world, destination, stop.yaw(), false, stop.title());
                }));
        }));
        return 1;
    }

    /**
     * Resolves the point before claiming a token, so an unknown point never leaves a pending move.
     * Uses the player's own level, not the source's.
     */
    private static int ordinary(CommandSourceStack source, ServerPlayer player, String kind) {
        ServerLevel world = player.m_284548_();
        BlockPos point = null;
        // Ordinary moves keep the player's current yaw.
        float yaw = player.m_146908_();

        if (kind.equals("trader")) {
            HumanNpc nearest = null;
            // Picks the closest living trader among the level's entities by squared distance; on a
            // tie the first one seen is kept.
            for (Entity entity : world.m_8583_()) {
                if (entity instanceof HumanNpc npc
                    && npc.kind() == HumanNpc.Kind.TRADER
                    && npc.m_6084_()
                    && (nearest == null || npc.m_20280_(player) < nearest.m_20280_(player))) {
                    nearest = npc;
                }
            }
            if (nearest != null) {
                point = nearest.m_20183_();
            }
        } else if (kind.equals("landing")) {
            StoryProgress progress = StoryService.progress(player);
            // The stored landing is used only when it belongs to this level; no search replaces
            // it.
            if (progress.landingDimension().equals(world.m_46472_().m_135782_().toString())) {
                point = progress.landing();
            }
        } else if (kind.equals("signal")) {
            // Prefer the signal point stored in story progress; otherwise use the nearest signal site.
            StoryProgress progress = StoryService.progress(player);
            if (progress.signalDimension().equals(world.m_46472_().m_135782_().toString())) {
                point = progress.signal();
            }
            if (point == null) {
                // The stored workshop is excluded from the search only when the story dimension
                // matches this level, and StoryRecipe supplies the minimum distance.
                BlockPos excluded = progress.dimension().equals(world.m_46472_().m_135782_().toString())
                    ? progress.workshop() : null;
                TaskSites.Site site = TaskSites.get(world).nearest(
                    player.m_20183_(), kind, excluded, StoryRecipe.signalMinDistance());
                if (site != null) {
                    // Sites are entered two blocks along +z from the site position.
                    point = site.pos().m_7918_(0, 0, 2);
                }
            }
        } else {
            TaskSites.Site site = TaskSites.get(world).nearest(player.m_20183_(), kind);
            if (site != null) {
                point = site.pos().m_7918_(0, 0, 2);
            }
        }

        if (point == null) {
            source.m_81352_(Component.m_237113_("Точка пока неизвестна: " + kind + ". Команда не создаёт торговцев и не подготавливает площадку вместо игрока."));
            return 0;
        }
        UUID token = begin(source, player);
        if (token == null) {
            return 0;
        }
        BlockPos destination = point;
        float angle = yaw;
        // Loads a 7x7 block square centred on the point.
        load(world, point.m_7918_(-3, 0, -3), point.m_7918_(3, 0, 3))
            .whenComplete((ok, error) -> source.m_81377_().execute(() -> {
                if (error != null) {
                    fail(source, player, token, "Не удалось загрузить точку перехода.");
                    return;
                }
                move(source, player, token, world, destination, angle, false, kind);
            }));
        return 1;
    }

    /**
     * Uses the point saved by the first outbound move; move with returning set restores its pitch
     * and deletes it after arrival.
     */
    private static int back(CommandSourceStack source, ServerPlayer player) {
        ReturnPoint saved = state(source.m_81377_()).returns.get(player.m_20148_());
        if (saved == null) {
            source.m_81352_(Component.m_237113_("Исходная точка не записана. Она сохраняется до возврата или остановки сервера."));
            return 0;
        }
        // The saved dimension may no longer be loaded on this server, so this can return null.
        ServerLevel world = source.m_81377_().m_129880_(saved.dimension());
        if (world == null) {
            source.m_81352_(Component.m_237113_("Исходное измерение недоступно."));
            return 0;
        }
        UUID token = begin(source, player);
        if (token == null) {
            return 0;
        }
        // Sub-block offsets are dropped here, and move recentres on the block or a nearby safe
        // one, so the return spot can differ slightly from the saved position.
        BlockPos pos = BlockPos.m_274446_(saved.position());
        load(world, pos.m_7918_(-3, 0, -3), pos.m_7918_(3, 0, 3))
            .whenComplete((ok, error) -> source.m_81377_().execute(() -> {
                if (error != null) {
                    fail(source, player, token, "Не удалось загрузить исходную точку.");
                    return;
                }
                move(source, player, token, world, pos, saved.yaw(), true, "Исходная точка");
            }));
        return 1;
    }

    /**
     * Requests every chunk column between min and max (only x and z matter) and joins them into
     * one future that fails if any chunk is unavailable or the whole load exceeds 120 seconds.
     */
    private static CompletableFuture<Void> load(ServerLevel world, BlockPos min, BlockPos max) {
        try {
            java.util.ArrayList<CompletableFuture<?>> futures = new java.util.ArrayList<>();
            // The arithmetic shift floors negatives: x from -3 to 3 gives chunks -1 and 0, so a
            // 7x7 area needs up to four chunks.
            for (int x = min.m_123341_() >> 4; x <= max.m_123341_() >> 4; x++) {
                for (int z = min.m_123343_() >> 4; z <= max.m_123343_() >> 4; z++) {
                    futures.add(world.m_7726_().m_8431_(x, z, ChunkStatus.f_62326_, true)
                        .thenAccept(result -> {
                            // An empty left side means the chunk could not be provided; throwing
                            // makes this future, and so the joined one, exceptional.
                            if (result.left().isEmpty()) {
                                throw new IllegalStateException("Destination chunk unavailable");
                            }
                        }));
                }
            }
            return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .orTimeout(120, TimeUnit.SECONDS);
        } catch (RuntimeException error) {
            // A synchronous exception becomes a failed future, so callers handle both kinds of
            // failure in the same whenComplete.
            return CompletableFuture.failedFuture(error);
        }
    }

    /**
     * Final server-thread step for every travel: checks the token, finds a spot, records
     * departure, teleports and clears pending state; returning switches between outbound and back
     * handling.
     */
    private static void move(CommandSourceStack source, ServerPlayer player, UUID token, ServerLevel world,
                             BlockPos destination, float yaw, boolean returning, String label) {
        if (!active(source, player, token)) {
            fail(source, player, token, "Переход отменён: игрок недоступен.");
            return;
        }
        BlockPos safe = null;
        // Searches rings of Chebyshev radius 0 to 3 around the destination, trying the same
        // height, one up and one down at each radius before widening. Radius r adds 8r cells per
        // height, at most 147 candidates in total, and the first cell that passes wins.
        search:
        for (int radius = 0; radius <= 3; radius++) {
            for (int dy : new int[] {0, 1, -1}) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Interior cells were already tried at smaller radii, so each radius tests
                        // only its ring.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        BlockPos at = destination.m_7918_(dx, dy, dz);
                        // A cell must pass SpawnSafety, let the player's standing box placed there
                        // fit without collision, and have no other living non-spectator entity in
                        // its block box inflated by 0.2.
                        if (SpawnSafety.safeAt(world, at)
                            && world.m_45756_(player, player.m_6972_(Pose.STANDING).m_20393_(Vec3.m_82539_(at)))
                            && world.m_6443_(LivingEntity.class, new AABB(at).m_82400_(0.2),
                                entity -> entity != player && entity.m_6084_() && !entity.m_5833_()).isEmpty()) {
                            safe = at;
                            break search;
                        }
                    }
                }
            }
        }
        if (safe == null) {
            fail(source, player, token, "Рядом с точкой нет свободного безопасного места. Игрок остался на месте.");
            return;
        }

        TravelState travel = state(source.m_81377_());
        if (!returning) {
            // putIfAbsent keeps the earliest departure, so after chained goto moves back returns
            // to where the first one started.
            travel.returns.putIfAbsent(player.m_20148_(), new ReturnPoint(
                player.m_9236_().m_46472_(), player.m_20182_(), player.m_146908_(), player.m_146909_()));
        }
        // Dismounts the player before the teleport.
        player.m_8127_();
        // Arrives at the block centre on x and z; back reuses the saved pitch, while other moves
        // set it to 0.
        player.m_8999_(world, safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D,
            yaw, returning ? travel.returns.get(player.m_20148_()).pitch() : 0.0F);
        // Resets fall distance so a fall in progress before the teleport is not applied after
        // arrival.
        player.f_19789_ = 0.0F;
        // Pending is cleared only after a successful teleport, and the saved point only after back
        // arrives, so a failed back can be retried.
        travel.pending.remove(player.m_20148_());
        if (returning) {
            travel.returns.remove(player.m_20148_());
        }
        BlockPos at = safe;
        source.m_288197_(() -> Component.m_237113_(label + ": " + at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_()
            + ". Предметы не выдавались; охрана не изменялась."), false);
    }
}
