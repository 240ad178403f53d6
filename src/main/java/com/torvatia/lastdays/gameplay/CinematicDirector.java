/*
 * Builds and runs repeatable filming scenes in a separate "cinema" dimension, driven by the
 * /ldcinema command tree and gated by a system property or a marker file. The player's request
 * flows into prepare, which records a return point, wipes and rebuilds the stage around CENTER,
 * and spawns actors tagged "ldcinema" in a paused state. control then pauses or unpauses those
 * actors and gives each one a first target, while the server tick pauses them again whenever the
 * scene is stopped. In the holdout scene the tick also spawns three waves and stops the scene
 * after 3600 ticks. The scene name, tick count and wave number are kept as per-level saved data.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.combat.WeaponMagazineState;
import com.torvatia.lastdays.entity.CombatHelicopterEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;
import com.torvatia.lastdays.world.structure.SewerServiceWingPiece;
import com.torvatia.lastdays.world.structure.StructurePlacer;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class CinematicDirector extends SavedData {
    /**
     * Key of the dimension "lastdays:cinema"; every stage operation first checks that a level
     * belongs to it.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("lastdays", "cinema"));
    /**
     * Origin of the stage: structure offsets, spawn points, home radii and the 110-block actor
     * search box are all measured from here.
     */
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);
    /**
     * An empty scene means nothing has been prepared yet, so control shows the menu instead of
     * starting.
     */
    private String scene = "";
    private boolean running;
    /**
     * Ticks counted only while running; it drives wave timing, periodic saves and the automatic
     * stop at 3600.
     */
    private int elapsed;
    /**
     * Number of holdout waves already spawned, 0 to 3.
     */
    private int wave;
    /**
     * Read once when the class loads, so creating or deleting the marker file only takes effect
     * after a restart.
     */
    private static final boolean PROFILE_FILE = Files.isRegularFile(FMLPaths.GAMEDIR.get().resolve("config/lastdays-cinema.enabled"));

    // Filming tools are active only with the system property or the marker file in config.
    private static boolean profile() { return Boolean.getBoolean("lastdays.cinema") || PROFILE_FILE; }
    /**
     * True only when filming is enabled and the level is the cinema dimension.
     */
    public static boolean filmingWorld(ServerLevel world) { return profile() && world.m_46472_().equals(DIMENSION); }
    /**
     * An actor is an entity in the filming world that carries the "ldcinema" tag added by mark.
     */
    public static boolean actor(Entity entity) { return entity.m_9236_() instanceof ServerLevel world && (filmingWorld(world) && entity.m_19880_().contains("ldcinema")); }
    /**
     * Loads the director from this level's data storage under "lastdays_cinema", or creates a new
     * one if none is stored.
     */
    private static CinematicDirector get(ServerLevel world) { return world.m_8895_().m_164861_(CinematicDirector::load, CinematicDirector::new, "lastdays_cinema"); }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The whole tree is refused unless filming is enabled and the source has permission level
        // 2 or passes the second server check.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("ldcinema")
                .requires(source -> profile() && (source.m_6761_(2) || source.m_81377_().m_129792_()))
                .executes(context -> menu(context.getSource().m_81375_()));
        // These names must match the list checked in prepare, or the subcommand falls back to the
        // menu.
        for (String scene : List.of("battle", "holdout", "boss", "tunnels")) {
            root.then(Commands.m_82127_(scene).executes(context -> prepare(context.getSource().m_81375_(), scene)));
        }
        root.then(Commands.m_82127_("start").executes(context -> control(context.getSource().m_81375_(), true)));
        root.then(Commands.m_82127_("stop").executes(context -> control(context.getSource().m_81375_(), false)));
        // Rebuilds the last prepared scene; if none was prepared, prepare receives an empty name
        // and shows the menu.
        root.then(Commands.m_82127_("reset").executes(context -> { ServerPlayer player = context.getSource().m_81375_(); return inStage(player) ? prepare(player, get(player.m_284548_()).scene) : 0; }));
        root.then(Commands.m_82127_("watch").executes(context -> { ServerPlayer player = context.getSource().m_81375_(); if (!inStage(player)) return 0; player.m_143403_(GameType.SPECTATOR); view(player, 0); return 1; }));
        root.then(Commands.m_82127_("actor").executes(context -> { ServerPlayer player = context.getSource().m_81375_(); if (!inStage(player)) return 0; player.m_6021_(0.5D, 65D, -25.5D); player.m_143403_(GameType.SURVIVAL); player.m_213846_(Component.m_237113_("Режим участника. Съёмочный набор: /ldcinema kit. Старт сцены: /ldcinema start.")); return 1; }));
        root.then(Commands.m_82127_("kit").executes(context -> kit(context.getSource().m_81375_())));
        root.then(Commands.m_82127_("leave").executes(context -> leave(context.getSource().m_81375_())));
        for (int i = 0; i < 3; i++) {
            // A per-iteration copy is needed because the lambda cannot capture the changing loop
            // variable; shot1 to shot3 map to view indexes 0 to 2.
            int shot = i;
            root.then(Commands.m_82127_("shot" + (i + 1)).executes(context -> { ServerPlayer player = context.getSource().m_81375_(); if (!inStage(player)) return 0; player.m_143403_(GameType.SPECTATOR); view(player, shot); return 1; }));
        }
        event.getDispatcher().register(root);
    }

    /**
     * The command string is appended to "/ldcinema ", so an empty string opens the root menu.
     */
    private static Component button(String text, String command) {
        return Component.m_237113_(text).m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ldcinema " + command)));
    }

    private static int menu(ServerPlayer p) {
        p.m_213846_(Component.m_237113_("Съёмочная площадка · отдельное измерение. Подготовка меняет правила этого съёмочного мира; используй отдельный профиль. Бой начинается только по кнопке «Старт»."));
        // Each row pairs a visible label with the subcommand its button runs.
        for (String[] row : new String[][]{{"Военные, бандиты и вертолёт","battle"},{"Удержание · три волны","holdout"},{"Тяжеловес","boss"},{"Тоннели и тайники","tunnels"},{"▶ Старт","start"},{"Ⅱ Стоп","stop"},{"↻ Повтор сцены","reset"},{"Наблюдатель","watch"},{"Участник","actor"},{"Снаряжение для участника","kit"},{"Общий план","shot1"},{"Боковой план","shot2"},{"Крупный план","shot3"},{"Вернуться из съёмочной площадки","leave"}}) p.m_213846_(button(row[0], row[1]));
        return 1;
    }

    @SubscribeEvent public static void welcome(PlayerEvent.PlayerLoggedInEvent event) {
        if (profile() && event.getEntity() instanceof ServerPlayer player) player.m_213846_(button("Съёмочные пресеты Last Days · открыть меню", ""));
    }

    /**
     * Actors that are loaded from disk while the scene is stopped are paused again so they stay
     * still.
     */
    @SubscribeEvent public static void restorePaused(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() && event.getEntity() instanceof Mob mob && (actor(mob) && !get((ServerLevel) mob.m_9236_()).running)) mob.m_21557_(true);
    }

    /**
     * Reports the reason when it refuses, so callers can return 0 without sending their own
     * message.
     */
    private static boolean inStage(ServerPlayer player) { if (filmingWorld(player.m_284548_())) return true; player.m_213846_(Component.m_237113_("Сначала выбери сцену: /ldcinema")); return false; }
    private static int prepare(ServerPlayer player, String scene) {
        // Unknown or empty scene names show the menu instead of building anything.
        if (!List.of("battle","holdout","boss","tunnels").contains(scene)) return menu(player);
        // The dimension is absent when the server has not registered it.
        ServerLevel world = player.f_8924_.m_129880_(DIMENSION); if (world == null) { player.m_213846_(Component.m_237113_("Измерение съёмки отсутствует. Нужна новая сборка и перезапуск клиента.")); return 0; }
        // The LOCAL preset is applied to the whole server, not just the filming world.
        LastDaysRules.apply(player.f_8924_, LastDaysRules.Preset.LOCAL);
        // Turns off the two destruction rules and one vanilla rule in this world so takes can be
        // repeated on an unchanged set.
        GameRules rules = LastDaysRules.rules(world); rules.m_46170_(LastDaysRules.DESTRUCTION).m_46246_(false, player.f_8924_); rules.m_46170_(LastDaysRules.HELICOPTER_DESTRUCTION).m_46246_(false, player.f_8924_); rules.m_46170_(GameRules.f_46132_).m_46246_(false, player.f_8924_);
        // Peaceful difficulty would remove the hostile actors, so it is raised to normal.
        if (world.m_46791_() == Difficulty.PEACEFUL) player.f_8924_.m_129827_(Difficulty.NORMAL, true);
        // The return point is saved only when coming from outside the filming world, so preparing
        // again on set keeps the original place for leave.
        if (!filmingWorld(player.m_284548_())) { CompoundTag back = new CompoundTag(); back.m_128359_("Dimension", player.m_284548_().m_46472_().m_135782_().toString()); back.m_128347_("X", player.m_20185_()); back.m_128347_("Y", player.m_20186_()); back.m_128347_("Z", player.m_20189_()); back.m_128405_("Mode", player.f_8941_.m_9290_().m_46392_()); player.getPersistentData().m_128365_("LastDaysCinemaReturn", back); }
        // Each scene gets its own time of day: 13000 for holdout, 18000 for boss and 6000
        // otherwise, and the weather call clears the sky for 12000 ticks.
        player.m_143403_(GameType.SPECTATOR); player.m_8999_(world,0.5D,72D,-30.5D,0F,12F); world.m_8615_(scene.equals("holdout") ? 13000L : scene.equals("boss") ? 18000L : 6000L); world.m_8606_(12000,0,false,false);
        // Entities are copied into a list first so they can be discarded without changing the
        // collection being iterated; every non-player entity in the dimension goes.
        ArrayList<Entity> entities = new ArrayList<>(); world.m_8583_().forEach(entities::add); entities.stream().filter(entity -> !(entity instanceof Player)).forEach(Entity::m_146870_);
        // The director is reset to stopped with no elapsed ticks or waves and marked dirty so the
        // change is saved.
        CinematicDirector director = get(world); director.scene = scene; director.running = false; director.elapsed = 0; director.wave = 0; director.m_77762_();
        // Empties the area from -34 to 34 on x, 1 to 13 on y and -34 to 72 on z around CENTER,
        // then lays a floor at y 0.
        StructurePlacer stage = new StructurePlacer(world, CENTER); stage.clear(-34,1,-34,34,13,72); stage.box(-34,0,-34,34,0,72,Blocks.f_50224_.m_49966_());
        if (scene.equals("tunnels")) {
            // Builds the walls of a corridor from z -30 to 68, hollows a 3-wide, 4-high passage
            // through it and relays the floor.
            stage.box(-3,0,-30,3,6,68,Blocks.f_50223_.m_49966_()); stage.clear(-1,1,-30,1,4,68); stage.box(-3,0,-30,3,0,68,Blocks.f_50470_.m_49966_());
            // A fixed seed of 911 makes the service wing lay out the same way on every take.
            StructurePlacer wings = stage.offset(-72,12,0); wings.placePiece(new SewerServiceWingPiece(), RandomSource.m_216335_(911L));
            // The storage block of each wing room is filled, and any mobs that seeding returns are
            // tagged and paused.
            for (int z : SewerServiceWingPiece.CENTERS) if (world.m_7702_(wings.at(94,-11,z + 6)) instanceof StorageBlockEntity store) DungeonStores.seedForFilming(world,store).forEach(mob -> mark(mob,true));
            stage.setSign(0,1,-28,Direction.NORTH,"Служебные сектора","Комнаты справа","Припасы в глубине","Выход позади");
        } else { scenery(stage);
        // Four military NPCs stand at x -12, -6, 0 and 6 on z -16, facing four bandits on z 17;
        // the helicopter is given a sortie from an offset of (-46, 28, -22) toward CENTER.
        if (scene.equals("battle")) { for (int i = 0; i < 4; i++) { human(world, LDEntityTypes.NPC_MILITARY.get(), -12 + i * 6, -16); human(world, LDEntityTypes.NPC_BANDIT.get(), -12 + i * 6, 17); } CombatHelicopterEntity helicopter = LDEntityTypes.COMBAT_HELICOPTER.get().m_20615_(world); if (helicopter != null) { helicopter.configureSortie(CENTER.m_7918_(-46,28,-22), CENTER, null, 0); mark(helicopter,true); world.m_7967_(helicopter); } }
        else if (scene.equals("holdout")) { for (int i = 0; i < 3; i++) human(world, LDEntityTypes.NPC_MILITARY.get(), -6 + i * 6, -4); }
        else { infected(world, LDEntityTypes.HEAVY_INFECTED.get(),0,18,true); infected(world, LDEntityTypes.INFECTED.get(),-12,15,true); infected(world, LDEntityTypes.INFECTED.get(),12,15,true); human(world, LDEntityTypes.NPC_MILITARY.get(),0,-12); } }
        // Ends on the wide shot and returns the menu's result of 1.
        view(player, 0); player.m_213846_(Component.m_237113_("Сцена подготовлена и остановлена. Камера и запись — вручную. /ldcinema открывает кнопки управления.")); return menu(player);
    }

    private static void scenery(StructurePlacer placer) {
        // Two 8-wide buildings at x -24 and x 18, each with a doorway cut in the z -4 wall and
        // window gaps in both side walls.
        for (int x : new int[]{-24, 18}) { placer.hollowBox(x,1,-4,x + 7,6,5,Blocks.f_50076_.m_49966_(),Blocks.f_50016_.m_49966_()); placer.clear(x + 2,1,-4,x + 4,3,-4); placer.clear(x,3,0,x,4,2); placer.clear(x + 7,3,0,x + 7,4,2); }
        // Rows of cover at z -10 and z 10, each with a single block two steps behind it.
        for (int z : new int[]{-10,10}) for (int x : new int[]{-16,-6,4,14}) { placer.box(x,1,z,x + 3,1,z,Blocks.f_50274_.m_49966_()); placer.set(x,1,z + 2,Blocks.f_50618_.m_49966_()); }
        placer.set(-20,1,22,Blocks.f_50683_.m_49966_()); placer.set(22,1,-20,Blocks.f_50683_.m_49966_());
    }

    /**
     * The tag is what actor, control and tick use to find these mobs again.
     */
    private static void mark(Mob mob, boolean paused) { mob.m_20049_("ldcinema"); mob.m_21530_(); mob.m_21557_(paused); }
    private static HumanNpc human(ServerLevel world, EntityType<HumanNpc> type, int x, int z) {
        // initializeGear runs first, so the rifle set below replaces whatever it put in the main
        // hand.
        HumanNpc npc = type.m_20615_(world); if (npc == null) return null; npc.m_7678_(x + 0.5D,65D,z + 0.5D,0F,0F); npc.initializeGear();
        // Each magazine stack is set to a count of 1, so every copy is one magazine.
        ItemStack gun = new ItemStack(LDItems.ITEMS_BY_NAME.get("weapon_ak74m").get()); ItemStack mag = new ItemStack(LDItems.ITEMS_BY_NAME.get("ammo_ak74m").get()); mag.m_41721_(1);
        // The rifle gets an id before its state is edited, then starts with a loaded magazine and
        // a chambered round.
        WeaponMagazineState.ensureId(gun); CompoundTag state = WeaponMagazineState.edit(gun); WeaponMagazineState.put(state,"Magazine",mag); state.m_128379_("Chamber",true); npc.m_8061_(EquipmentSlot.MAINHAND,gun);
        // The NPC gets four spare magazines, is paused, and is limited to 32 blocks around CENTER.
        for (int i = 0; i < 4; i++) npc.m_35311_().m_19173_(mag.m_41777_()); mark(npc,true); world.m_7967_(npc); npc.m_21446_(CENTER,32); return npc;
    }
    /**
     * Infected face yaw 180 and roam within 48 blocks; null is returned when creation or adding to
     * the world fails.
     */
    private static InfectedEntity infected(ServerLevel world, EntityType<? extends InfectedEntity> type, int x, int z, boolean paused) { InfectedEntity mob = type.m_20615_(world); if (mob == null) return null; mob.m_7678_(x + 0.5D,65D,z + 0.5D,180F,0F); mark(mob,paused); mob.m_21446_(CENTER,48); return world.m_7967_(mob) ? mob : null; }

    private static int control(ServerPlayer player, boolean start) {
        // Starting an already running scene returns at once, so targets are not handed out a
        // second time.
        if (!inStage(player)) return 0; CinematicDirector director = get(player.m_284548_()); if (director.scene.isEmpty()) return menu(player); if (start && director.running) return 1; director.running = start; director.m_77762_();
        // Only tagged actors within 110 blocks of CENTER are affected.
        List<Mob> actors = player.m_284548_().m_6443_(Mob.class, new AABB(CENTER).m_82400_(110), CinematicDirector::actor);
        // On start, each live actor targets the nearest other live actor it may attack, by squared
        // distance; the helicopter uses its own rule for this.
        for (Mob mob : actors) { mob.m_21557_(!start); if (start && mob.m_6084_()) actors.stream().filter(other -> other != mob && other.m_6084_() && (mob instanceof CombatHelicopterEntity helicopter ? helicopter.canAttackTarget(other) : mob.m_6779_(other))).min(Comparator.comparingDouble(mob::m_20280_)).ifPresent(mob::m_6710_); }
        player.m_213846_(Component.m_237113_(start ? "Сцена запущена. Для нового дубля: /ldcinema reset" : "Сцена остановлена. Таймер волн и ИИ поставлены на паузу.")); return 1;
    }

    /**
     * Each row holds x, y, z, yaw and pitch, and the tunnel scene has its own three camera
     * positions; shot must be 0 to 2.
     */
    private static void view(ServerPlayer player, int shot) { boolean tunnel=get(player.m_284548_()).scene.equals("tunnels"); double[][] views=tunnel?new double[][]{{0.5,67,-26,0,0},{5.5,67,21,270,0},{17.5,67,50,270,0}}:new double[][]{{0.5,76,-30,0,18},{-28.5,69,0,270,8},{8.5,67,-11,30,5}}; double[] params=views[shot]; player.m_8999_(player.m_284548_(),params[0],params[1],params[2],(float)params[3],(float)params[4]); }
    /**
     * Ids with no registered item are skipped, ammo stacks are set to one magazine each, and any
     * item that does not fit is dropped at the player.
     */
    private static int kit(ServerPlayer player) { if (!inStage(player)) return 0; for (String id : List.of("weapon_ak74m","ammo_ak74m","ammo_ak74m","ammo_ak74m","med_bandage","med_bandage","kit_weapon_repair","item_lockpick")) { var entry=LDItems.ITEMS_BY_NAME.get(id); if (entry != null) { ItemStack stack=new ItemStack(entry.get()); if (id.startsWith("ammo_")) stack.m_41721_(1); if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack,false); } } player.m_150109_().m_36054_(new ItemStack(Items.f_42580_,16)); player.m_213846_(Component.m_237113_("Съёмочное снаряжение добавлено в инвентарь. Оружие нужно зарядить обычным способом.")); return 1; }
    /**
     * Stops the scene first so the actors are left paused; if the saved dimension does not
     * resolve, the player goes to the overworld spawn. The return record is deleted afterwards.
     */
    private static int leave(ServerPlayer player) { if (!inStage(player)) return 0; control(player,false); CompoundTag back=player.getPersistentData().m_128469_("LastDaysCinemaReturn"); ResourceLocation dimension=ResourceLocation.m_135820_(back.m_128461_("Dimension")); ServerLevel world=dimension == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,dimension)); if (world == null) { world=player.f_8924_.m_129783_(); BlockPos spawn=world.m_220360_(); player.m_8999_(world,spawn.m_123341_() + 0.5D,spawn.m_123342_(),spawn.m_123343_() + 0.5D,0F,0F); } else player.m_8999_(world,back.m_128459_("X"),back.m_128459_("Y"),back.m_128459_("Z"),0F,0F); player.m_143403_(GameType.m_46393_(back.m_128451_("Mode"))); player.getPersistentData().m_128473_("LastDaysCinemaReturn"); return 1; }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Nothing advances while no player is in the dimension; a stopped scene re-pauses its
        // actors every 20 game ticks.
        if (event.phase != TickEvent.Phase.END || !profile()) return; ServerLevel world = event.getServer().m_129880_(DIMENSION); if (world == null || world.m_6907_().isEmpty()) return; CinematicDirector director = get(world); if (!director.running) { if (world.m_46467_() % 20L == 0L) for (Mob mob : world.m_6443_(Mob.class,new AABB(CENTER).m_82400_(110), CinematicDirector::actor)) mob.m_21557_(true); return; } director.elapsed++;
        // Wave n starts once elapsed reaches 60 + 400n (60, 460, 860) and has 9 + 3n mobs. Index i
        // % 3 chooses the west edge, the east edge or the far z 28 edge, with positions spread by
        // i * 7; for example i = 5 lands at x 17, z 28.
        if (director.scene.equals("holdout") && director.wave < 3 && director.elapsed >= 60 + director.wave * 400) { int count=9 + director.wave * 3; for (int i=0;i<count;i++){ int edge=i % 3; int x=edge == 0 ? -28 : edge == 1 ? 28 : -18 + (i * 7 % 36); int z=edge == 2 ? 28 : -16 + (i * 7 % 40); EntityType<? extends InfectedEntity> type=director.wave == 2 && i == 0 ? LDEntityTypes.HEAVY_INFECTED.get() : i == 1 ? LDEntityTypes.INFECTED_RUNNER.get() : LDEntityTypes.INFECTED.get(); InfectedEntity mob=infected(world,type,x,z,false); if (mob != null) mob.followRescueSignal(CENTER.m_7494_(),new UUID(911L,911L),i);} director.wave++; for (ServerPlayer player : world.m_6907_()) player.m_213846_(Component.m_237113_("Волна "+director.wave+" / 3")); }
        // Saves every 20 running ticks; after 3600 ticks the scene stops itself and pauses all
        // actors.
        if (director.elapsed % 20 == 0) director.m_77762_(); if (director.elapsed >= 3600) { director.running=false; for (Mob mob : world.m_6443_(Mob.class,new AABB(CENTER).m_82400_(110),CinematicDirector::actor)) mob.m_21557_(true); director.m_77762_(); }
    }

    /**
     * Only the scene, elapsed ticks and wave are written; running is not stored.
     */
    public CompoundTag m_7176_(CompoundTag tag) { tag.m_128359_("Scene",scene); tag.m_128405_("Elapsed",elapsed); tag.m_128405_("Wave",wave); return tag; }
    /**
     * Elapsed is clamped to at least 0 and wave to 0–3; running keeps its default of false, so a
     * reloaded scene starts stopped.
     */
    public static CinematicDirector load(CompoundTag tag) { CinematicDirector director=new CinematicDirector(); director.scene=tag.m_128461_("Scene"); director.elapsed=Math.max(0,tag.m_128451_("Elapsed")); director.wave=Math.max(0,Math.min(3,tag.m_128451_("Wave"))); return director; }
}
