/*
 * Runs timed NPC events around storage containers: supply battles, caravans that carry tagged
 * cargo to a second container, and rescues of a wounded survivor. All of this state lives in one
 * saved object per server. Every 20 game ticks the server tick handler calls advance to move each
 * battle from WARNING to ACTIVE to COOLDOWN, then calls schedule to try to start a new event near
 * players. The death handler marks members dead through killed. Each spawned NPC stores its battle
 * id under EVENT_ID, and the static queries find its battle by that id. Couriers or patients that
 * are not loaded when their battle ends are recorded so that consumePendingCargo and expirePatient
 * can finish the work later.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.registry.LDEntityTypes;
import com.torvatia.lastdays.registry.LDItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lastdays")
public final class WorldEvents extends SavedData {
    public static final String EVENT_ID = "LastDaysSupplyBattle";
    /**
     * clock counts event ticks and moves only inside advance, so it stops while events are
     * disabled. A nextAttempt of 0 means schedule has not yet set a first time. nextId starts at
     * 1, which is why canFight can treat an id of 0 as "not in an event".
     */
    private long clock; private long nextAttempt; private long nextId = 1;
    /**
     * lastTick holds the last game time the tick handler processed, so a repeated time is skipped.
     * Long.MIN_VALUE ensures the first tick always runs.
     */
    private long survivorDeliveries; private long banditDeliveries; private long lastTick = Long.MIN_VALUE;
    /**
     * Maps a rescue patient's UUID to its battle id when the rescue timed out while the patient
     * was not loaded. startRescue counts these toward its cap of 256.
     */
    private final Map<UUID, Long> expiredPatients = new HashMap<>();
    /**
     * Maps a courier's UUID to its battle id when a caravan was decided while the courier was not
     * loaded. startCaravan counts these toward its cap of 256.
     */
    private final Map<UUID, Long> pendingCargo = new HashMap<>();
    /**
     * start and load both cap this list at 32 battles, and advance removes battles whose cooldown
     * has ended.
     */
    private final List<Battle> battles = new ArrayList<>();

    /**
     * If rescues are disabled, the method returns before removing the entry, so the patient stays
     * pending until rescues are enabled again. The patient is killed only if it is still wounded
     * and still tagged with the same battle id.
     */
    public void expirePatient(HumanNpc npc) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || !rescueEnabled(world)) return;
        Long id = expiredPatients.remove(npc.m_20148_());
        if (id == null) return;
        m_77762_();
        if (npc.rescueWounded() && npc.getPersistentData().m_128454_(WorldEvents.EVENT_ID) == id) npc.m_6469_(npc.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    /**
     * Rescues need the general event rules plus both the RESCUES and TRAUMA rules.
     */
    public static boolean rescueEnabled(ServerLevel world) {
        return enabled(world) && LastDaysRules.rules(world).m_46207_(LastDaysRules.RESCUES)
            && LastDaysRules.rules(world).m_46207_(LastDaysRules.TRAUMA);
    }

    /**
     * The healer must be alive, in the same level, within the distance limit, visible to the NPC,
     * not hostile to it and not one of its attackers. The NPC must be wounded and alive.
     */
    public static boolean canRescue(HumanNpc npc, Player healer) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || !rescueEnabled(world) || !npc.rescueWounded()
            || !npc.m_6084_() || !healer.m_6084_() || healer.m_5833_() || healer.m_9236_() != world
            || healer.m_20280_(npc) > 9 || !healer.m_142582_(npc)
            || FactionRelations.hostile(npc, healer) || npc.attackedBy(healer)) return false;
        // The battle must be an unsettled, unrescued RESCUE that is not in cooldown, whose carrier
        // is this NPC and is still recorded as alive.
        long id = npc.getPersistentData().m_128454_(EVENT_ID);
        return get(world).battles.stream().anyMatch(b -> b.id == id && b.kind == Kind.RESCUE
            && b.phase != Phase.COOLDOWN && !b.settled && !b.rescued && npc.m_20148_().equals(b.carrier)
            && b.members.stream().anyMatch(m -> m.id.equals(b.carrier) && m.alive));
    }

    public static boolean rescue(HumanNpc npc, Player healer) {
        if (!canRescue(npc, healer)) return false;
        ServerLevel world = (ServerLevel) npc.m_9236_();
        WorldEvents state = get(world);
        long id = npc.getPersistentData().m_128454_(EVENT_ID);
        // orElseThrow cannot fail here, because canRescue has just found this battle.
        Battle battle = state.battles.stream().filter(b -> b.id == id).findFirst().orElseThrow();
        // rescued is set before settle so that canRescue refuses any second attempt, even after
        // the battle has settled.
        battle.rescued = true;
        npc.setRescueWounded(false); npc.m_5634_(12.0F);
        npc.m_6593_(Component.m_237113_("Спасённый выживший"));
        state.settle(world, battle, Outcome.SURVIVORS);
        FactionStanding.add(healer, FactionProgress.Group.SURVIVORS, 10);
        // Faction standing is always granted. Karma and reputation experience are also granted
        // when the REPUTATION rule is on and the m_7500_ check on the healer is false.
        if (!healer.m_7500_() && LastDaysRules.rules(world).m_46207_(LastDaysRules.REPUTATION)) {
            healer.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
                data.setKarma(data.karma() + 10); data.reputation().addExperience(25);
            });
        }
        if (healer instanceof ServerPlayer player) LastDaysNetwork.syncLocalStats(player);
        return true;
    }

    /**
     * The entry is removed before the cargo is taken, so each pending courier is handled once even
     * if its stack is already gone.
     */
    public void consumePendingCargo(HumanNpc npc) {
        Long id = pendingCargo.remove(npc.m_20148_());
        if (id == null) return;
        consumeCargo(npc, id);
        m_77762_();
    }

    /**
     * Always resolves through the server's m_129783_ level, so every ServerLevel argument gets the
     * same single instance.
     */
    public static WorldEvents get(ServerLevel world) {
        return world.m_7654_().m_129783_().m_8895_().m_164861_(
            WorldEvents::load, WorldEvents::new, "lastdays_world_events");
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change the live list.
     */
    public List<Battle> battles() { return List.copyOf(battles); }
    /**
     * Any kind other than BANDIT reports the survivor delivery count.
     */
    public long delivery(HumanNpc.Kind kind) { return kind == HumanNpc.Kind.BANDIT ? banditDeliveries : survivorDeliveries; }
    public static boolean enabled(ServerLevel world) { return LastDaysRules.enabled(world) && LastDaysRules.rules(world).m_46207_(LastDaysRules.NPCS) && LastDaysRules.rules(world).m_46207_(LastDaysRules.EVENTS); }

    /**
     * Blocks a point while any battle that is not in cooldown has its center closer than the 6400
     * limit, which is 80 squared.
     */
    public static boolean reserved(ServerLevel world, BlockPos point) {
        return get(world).battles.stream().anyMatch(b -> b.phase != Phase.COOLDOWN && b.center.m_123331_(point) < 6400);
    }
    /**
     * An NPC with no EVENT_ID, or whose battle no longer exists, is always enabled. It is disabled
     * only while its battle is outside cooldown and either events as a whole or the rule for its
     * battle's kind are off.
     */
    public static boolean actorEnabled(HumanNpc npc) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || !npc.getPersistentData().m_128441_(EVENT_ID)) return true;
        long id = npc.getPersistentData().m_128454_(EVENT_ID);
        return get(world).battles.stream().noneMatch(b -> b.id == id && b.phase != Phase.COOLDOWN
            && (!enabled(world) || (b.kind == Kind.CARAVAN && !LastDaysRules.rules(world).m_46207_(LastDaysRules.CARAVANS))
                || (b.kind == Kind.RESCUE && !rescueEnabled(world))));
    }

    /**
     * Only a survivor-kind NPC that is a living member of an ACTIVE caravan gets a target. The
     * approach point is preferred over the container itself, and null means no event travel.
     */
    public static BlockPos travelDestination(HumanNpc npc) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || !enabled(world)
            || npc.kind() != HumanNpc.Kind.SURVIVOR) return null;
        long id = npc.getPersistentData().m_128454_(EVENT_ID);
        return get(world).battles.stream().filter(b -> b.id == id && b.kind == Kind.CARAVAN
            && b.phase == Phase.ACTIVE && b.members.stream().anyMatch(m -> m.id.equals(npc.m_20148_()) && m.alive))
            .map(b -> b.approach != null ? b.approach : b.destination).findFirst().orElse(null);
    }

    /**
     * Untagged NPCs, NPCs of unknown battles and NPCs in cooldown may always fight. During WARNING
     * they never may. During ACTIVE they may only while actorEnabled holds, because && binds
     * tighter than ||.
     */
    public static boolean canFight(HumanNpc npc) {
        if (!(npc.m_9236_() instanceof ServerLevel world) || !npc.getPersistentData().m_128441_(EVENT_ID)) return true;
        long id = npc.getPersistentData().m_128454_(EVENT_ID);
        Battle battle = get(world).battles.stream().filter(b -> b.id == id).findFirst().orElse(null);
        return battle == null || battle.phase == Phase.COOLDOWN || actorEnabled(npc) && battle.phase != Phase.WARNING;
    }
    /**
     * Two NPCs from the same battle stop fighting each other once that battle reaches cooldown. An
     * id of 0 means the NPC belongs to no event.
     */
    public static boolean canFight(HumanNpc npc, LivingEntity target) {
        if (!canFight(npc)) return false;
        if (!(target instanceof HumanNpc other) || !(npc.m_9236_() instanceof ServerLevel world)) return true;
        long id = npc.getPersistentData().m_128454_(EVENT_ID);
        return id == 0 || other.getPersistentData().m_128454_(EVENT_ID) != id
            || get(world).battles.stream().noneMatch(b -> b.id == id && b.phase == Phase.COOLDOWN);
    }

    /**
     * Only players within 192 blocks of the center, compared as 192*192, receive the message, with
     * the center's coordinate string appended.
     */
    private void announce(ServerLevel world, Battle battle, String text) {
        Vec3 point = Vec3.m_82512_(battle.center);
        for (ServerPlayer player : world.m_6907_())
            if (player.m_20238_(point) <= 192 * 192) player.m_213846_(Component.m_237113_("Last Days: " + text + " [" + battle.center.m_123344_() + "]"));
    }

    public boolean start(ServerLevel world, BlockPos center, List<BlockPos> positions) {
        return start(world, center, positions, null, Kind.SUPPLY_BATTLE);
    }

    /**
     * The destination must lie between 16 and 48 blocks from the center, compared in squares. For
     * example, 20 blocks gives 400, which is within 256..2304. It must also be within 2 blocks of
     * height and pass the same container filters that start applies to the center.
     */
    public boolean startCaravan(ServerLevel world, BlockPos center, BlockPos destination, List<BlockPos> positions) {
        double distance = center.m_123331_(destination);
        if (!LastDaysRules.rules(world).m_46207_(LastDaysRules.CARAVANS)
            || pendingCargo.size() + battles.stream().filter(b -> b.kind == Kind.CARAVAN && b.phase != Phase.COOLDOWN).count() >= 256
            || distance < 16 * 16 || distance > 48 * 48
            || Math.abs(center.m_123342_() - destination.m_123342_()) > 2 || !world.m_46832_(center, destination)
            || !(world.m_7702_(destination) instanceof StorageBlockEntity storage)
            || !storage.isWorldContainer() || storage.sewerSite() != null || DungeonStores.marked(storage)) return false;
        return start(world, center, positions, destination, Kind.CARAVAN);
    }

    public boolean startRescue(ServerLevel world, BlockPos center, List<BlockPos> positions) {
        // The cap counts timed-out patients still pending plus live rescues, so stale entries can
        // keep new rescues from starting.
        if (!rescueEnabled(world) || expiredPatients.size()
            + battles.stream().filter(b -> b.kind == Kind.RESCUE && b.phase != Phase.COOLDOWN).count() >= 256) return false;
        return start(world, center, positions, null, Kind.RESCUE);
    }

    private boolean start(ServerLevel world, BlockPos center, List<BlockPos> positions, BlockPos destination, Kind kind) {
        LastDaysRules.rules(world);
        // Each side has 1 to 4 fighters, and positions must hold exactly twice that. With 3
        // fighters, six positions are needed: indices 0–2 become survivors (or military) and
        // indices 3–5 become bandits.
        int fighters = LastDaysRules.bounded(world, LastDaysRules.EVENT_FIGHTERS, 1, 4);
        // The 160-block spacing check includes battles in cooldown. An EVENT_LIMIT of 0 stops
        // every new event.
        if (!enabled(world) || positions.size() != fighters * 2 || battles.size() >= 32
            || battles.stream().filter(b -> b.phase != Phase.COOLDOWN).count() >= LastDaysRules.bounded(world, LastDaysRules.EVENT_LIMIT, 0, 4)
            || battles.stream().anyMatch(b -> b.center.m_123331_(center) < 160 * 160) || !world.m_46805_(center)
            || !(world.m_7702_(center) instanceof StorageBlockEntity storage)
            || !storage.isWorldContainer() || storage.sewerSite() != null || DungeonStores.marked(storage)
            || !OutdoorEventSites.streetLevel(world, center)) return false;
        // Population limits are checked for the whole squad at once, against both the local count
        // within an 80-block inflated box and the world count.
        int local = world.m_6443_(HumanNpc.class, new AABB(center).m_82400_(80), LivingEntity::m_6084_).size();
        int total = 0;
        for (Entity entity : world.m_8583_()) if (entity instanceof HumanNpc npc && npc.m_6084_()) total++;
        if (local + positions.size() > LastDaysRules.bounded(world, LastDaysRules.NPC_LOCAL_LIMIT, 0, 64)
            || total + positions.size() > LastDaysRules.bounded(world, LastDaysRules.NPC_WORLD_LIMIT, 0, 2048)) return false;
        // Supply battles sometimes field a military patrol in place of the survivor squad.
        boolean militaryPatrol = kind == Kind.SUPPLY_BATTLE && world.f_46441_.m_188503_(3) == 0;
        // Validation finishes for every position before anything is added to the world, so a
        // failure here leaves nothing behind.
        List<HumanNpc> actors = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            BlockPos feet = positions.get(i);
            if (!world.m_143340_(feet) || !world.m_46805_(feet) || center.m_123331_(feet) > 64
                || !OutdoorEventSites.walkable(world, feet)) return false;
            var type = i < fighters ? (militaryPatrol ? LDEntityTypes.NPC_MILITARY.get() : LDEntityTypes.NPC_SURVIVOR.get()) : LDEntityTypes.NPC_BANDIT.get();
            HumanNpc npc = type.m_20615_(world);
            if (npc == null) return false;
            // Временное место нужно только для проверки блоков и коллизий.
            npc.m_146884_(Vec3.m_82539_(feet));
            if (!world.m_45786_(npc) || actors.stream().anyMatch(a -> a.m_20191_().m_82381_(npc.m_20191_()))) return false;
            // Do not spawn right next to a player or where a nearby player is looking.
            for (ServerPlayer player : world.m_6907_()) if (!player.m_5833_() && (player.m_20280_(npc) < 32 * 32
                || player.m_20280_(npc) < 128 * 128 && (!world.m_46832_(player.m_20183_(), feet)
                || player.m_20252_(1.0F).m_82526_(npc.m_20191_().m_82399_().m_82546_(player.m_146892_()).m_82541_()) > .15
                && player.m_142582_(npc)))) return false;
            // A center closer than 48 blocks to the m_220360_ position rejects the event. The
            // check does not depend on i, so it fails on the first position.
            if (center.m_123331_(world.m_220360_()) < 48 * 48) return false;
            npc.m_6853_(true);
            actors.add(npc);
        }
        // For caravans, the first actor is the courier. The up to 8 approach points nearest to it
        // are tried in order, and the first reachable path whose every node is walkable outdoors
        // is taken. The end node of that path becomes the approach point.
        BlockPos approach = null;
        if (kind == Kind.CARAVAN) {
            HumanNpc courier = actors.get(0);
            List<BlockPos> endpoints = OutdoorEventSites.approaches(world, destination).stream()
                .sorted(Comparator.comparingDouble(at -> courier.m_20238_(Vec3.m_82539_(at))))
                .limit(8).toList();
            Path path = null;
            for (BlockPos endpoint : endpoints) {
                Path candidate = courier.m_21573_().m_148218_(endpoint, 1, 64);
                if (candidate == null || !candidate.m_77403_()) continue;
                boolean outdoors = true;
                for (int node = 0; node < candidate.m_77398_(); node++)
                    if (!OutdoorEventSites.walkable(world, candidate.m_77396_(node))) {
                        outdoors = false;
                        break;
                    }
                if (outdoors) {
                    path = candidate;
                    break;
                }
            }
            // No acceptable path aborts before any actor is spawned.
            if (path == null) return false;
            approach = path.m_77406_();
        }
        // The warning lasts EVENT_WARNING seconds, converted to ticks. For example, 30 seconds
        // gives a deadline of clock + 600.
        Battle battle = new Battle(nextId++, center.m_7949_(), clock + LastDaysRules.bounded(world, LastDaysRules.EVENT_WARNING, 10, 300) * 20L);
        battle.approach = approach;
        battle.kind = kind; if (destination != null) battle.destination = destination.m_7949_();
        List<HumanNpc> added = new ArrayList<>();
        for (int i = 0; i < actors.size(); i++) {
            HumanNpc npc = actors.get(i);
            // The id is stored before finalize-spawn and gear setup, so anything that inspects
            // EVENT_ID during those calls already sees the battle.
            npc.getPersistentData().m_128356_(EVENT_ID, battle.id);
            ForgeEventFactory.onFinalizeSpawn(npc, world, world.m_6436_(npc.m_20183_()),
                MobSpawnType.EVENT, null, null);
            npc.initializeGear();
            if (i == 0 && battle.kind == Kind.CARAVAN) {
                battle.carrier = npc.m_20148_();
                // The courier carries exactly 4 bandages tagged with the battle id. consumeCargo
                // accepts only that exact stack.
                ItemStack cargo = new ItemStack(LDItems.ITEMS_BY_NAME.get("med_bandage").get(), 4);
                cargo.m_41784_().m_128356_("LastDaysCaravanCargo", battle.id);
                npc.m_35311_().m_19173_(cargo);
            }
            // The rescue patient is the first actor: marked wounded, set to 6 health and given a
            // visible name.
            if (i == 0 && kind == Kind.RESCUE) {
                battle.carrier = npc.m_20148_(); npc.setRescueWounded(true);
                npc.m_21153_(6.0F); npc.m_6593_(Component.m_237113_("Раненый выживший"));
                npc.m_20340_(true);
            }
            // If one add fails, every actor already added is removed and the battle is never
            // registered. nextId has already advanced, so that id is skipped.
            if (!world.m_7967_(npc)) {
                added.forEach(Entity::m_146870_); m_77762_(); return false;
            }
            added.add(npc);
            // Members are recorded in spawn order, and any index at or beyond fighters is a
            // bandit.
            battle.members.add(new Member(npc.m_20148_(), i >= fighters));
        }
        battles.add(battle); m_77762_();
        announce(world, battle, battle.kind == Kind.RESCUE ? "Выживший ранен. Найдите его и помогите бинтом или тряпкой." : battle.kind == Kind.CARAVAN ? "Караван готовится к выходу. Защитите груз по пути к [" + destination.m_123341_() + ", " + destination.m_123343_() + "]." : "Группы сходятся у склада. Скоро начнётся бой.");
        return true;
    }

    /**
     * Settled battles are ignored, so deaths after the outcome do not change the record. A UUID
     * appearing in several battles is marked dead in each.
     */
    public void killed(UUID id) {
        for (Battle battle : battles) if (!battle.settled) for (Member member : battle.members)
            if (member.id.equals(id) && member.alive) { member.alive = false; m_77762_(); }
    }

    /**
     * Each call advances at most 1200 ticks, so a long gap cannot skip several phases at once.
     */
    public void advance(ServerLevel world, int ticks) {
        if (!enabled(world) || ticks <= 0) return;
        int elapsed = Math.min(ticks, 1200);
        clock += elapsed;
        m_77762_();
        for (Battle battle : battles) {
            // While a battle's kind is disabled, its deadline is pushed forward by the elapsed
            // ticks. A caravan with 600 ticks left keeps 600 left no matter how long caravans stay
            // off.
            if (battle.kind == Kind.CARAVAN && battle.phase != Phase.COOLDOWN
                && !LastDaysRules.rules(world).m_46207_(LastDaysRules.CARAVANS)) {
                battle.deadline += elapsed;
                continue;
            }
            if (battle.kind == Kind.RESCUE && battle.phase != Phase.COOLDOWN && !rescueEnabled(world)) {
                battle.deadline += elapsed;
                continue;
            }
            if (battle.phase == Phase.WARNING && clock >= battle.deadline) {
                // ACTIVE lasts EVENT_DURATION minutes at 1200 ticks per minute. Caravan survivors
                // start walking as the phase begins.
                battle.phase = Phase.ACTIVE; battle.deadline = clock + LastDaysRules.bounded(world, LastDaysRules.EVENT_DURATION, 1, 60) * 1200L;
                if (battle.kind == Kind.CARAVAN) for (Member member : battle.members)
                    if (!member.bandit && member.alive && world.m_8791_(member.id) instanceof HumanNpc npc)
                        npc.travelTo(battle.approach != null ? battle.approach : battle.destination);
                announce(world, battle, battle.kind == Kind.RESCUE ? "Раненому нужна помощь. Бандиты приближаются. Время на помощь: " + LastDaysRules.bounded(world, LastDaysRules.EVENT_DURATION, 1, 60) + " мин." : battle.kind == Kind.CARAVAN ? "Караван отправился к точке доставки." : "Началась перестрелка за склад.");
            }
            if (battle.phase != Phase.ACTIVE) continue;
            int survivors = battle.count(false), bandits = battle.count(true);
            // A caravan with living survivors and a living carrier is checked for members standing
            // in loaded positions.
            if (battle.kind == Kind.CARAVAN && survivors > 0
                && battle.members.stream().anyMatch(m -> m.id.equals(battle.carrier) && m.alive)) {
                boolean ticking = battle.members.stream().anyMatch(m -> m.alive
                    && world.m_8791_(m.id) instanceof HumanNpc npc && world.m_143340_(npc.m_20183_()));
                // With nobody loaded the caravan resolves by a seeded roll after the estimated travel time.
                if (!ticking) {
                    // offscreenTicks keeps adding up across unloaded stretches and is never reset
                    // when members load again.
                    battle.offscreenTicks = Math.min(72000, battle.offscreenTicks + elapsed);
                    // Travel time is the distance in blocks times 20, clamped to 600..2400 ticks.
                    // At 48 blocks that gives 960.
                    int travelTime = Math.max(600, Math.min(2400, (int) Math.ceil(Math.sqrt(
                        battle.center.m_123331_(battle.destination)) * 20)));
                    if (battle.offscreenTicks >= travelTime) {
                        // The seed combines the battle id with the packed center, so a given
                        // battle always rolls the same result. Survivors win with chance
                        // survivors/(survivors+bandits): with 2 survivors and 1 bandit, rolls 0
                        // and 1 go to survivors.
                        int roll = new Random(battle.id ^ battle.center.m_121878_()).nextInt(survivors + bandits);
                        settle(world, battle, roll < survivors ? Outcome.SURVIVORS : Outcome.BANDITS);
                        continue;
                    }
                }
            }
            // Rescues never reach the generic branches below. A dead patient means a bandit win if
            // any bandit is alive, otherwise ABORTED. Running out of time kills the patient now,
            // or records it for expirePatient if it is not loaded.
            if (battle.kind == Kind.RESCUE) {
                boolean patientAlive = battle.members.stream().anyMatch(m -> m.id.equals(battle.carrier) && m.alive);
                if (!patientAlive) { settle(world, battle, bandits > 0 ? Outcome.BANDITS : Outcome.ABORTED); continue; }
                if (clock >= battle.deadline) {
                    settle(world, battle, Outcome.ABORTED);
                    if (world.m_8791_(battle.carrier) instanceof HumanNpc patient)
                        patient.m_6469_(patient.m_269291_().m_287172_(), Float.MAX_VALUE);
                    else expiredPatients.put(battle.carrier, battle.id);
                }
                continue;
            }
            // Supply battles have a null carrier, which is why cargoLost is limited to caravans.
            boolean cargoLost = battle.kind == Kind.CARAVAN && battle.members.stream()
                .noneMatch(m -> m.id.equals(battle.carrier) && m.alive);
            // arrived means the courier is within 9 of the target point (3 blocks squared).
            // Because of short-circuiting, consumeCargo removes the cargo only once the courier is
            // that close.
            boolean arrived = battle.kind == Kind.CARAVAN
                && world.m_8791_(battle.carrier) instanceof HumanNpc courier
                && courier.m_20238_(Vec3.m_82539_(battle.approach != null
                    ? battle.approach : battle.destination)) <= 9 && consumeCargo(courier, battle.id);
            // Losses are checked first, then arrival or a supply battle with no bandits left, then
            // the deadline. At the deadline, a battle with loaded members ends in a draw and an
            // unloaded one uses the seeded roll.
            if (survivors == 0 || cargoLost) {
                settle(world, battle, bandits > 0 ? Outcome.BANDITS : Outcome.DRAW);
            } else if (arrived || battle.kind == Kind.SUPPLY_BATTLE && bandits == 0) {
                settle(world, battle, Outcome.SURVIVORS);
            } else if (clock >= battle.deadline) {
                boolean loaded = battle.members.stream().anyMatch(m -> m.alive
                    && world.m_8791_(m.id) instanceof HumanNpc npc && world.m_143340_(npc.m_20183_()));
                if (loaded) {
                    settle(world, battle, Outcome.DRAW);
                } else {
                    int roll = new Random(battle.id ^ battle.center.m_121878_()).nextInt(survivors + bandits);
                    settle(world, battle, roll < survivors ? Outcome.SURVIVORS : Outcome.BANDITS);
                }
            }
        }
        // Battles are removed only after their cooldown deadline, so until then reserved and the
        // spacing check in start still count them.
        battles.removeIf(b -> b.phase == Phase.COOLDOWN && clock >= b.deadline);
    }

    /**
     * Only the first stack that is a bandage, carries this battle's id and holds exactly 4 items
     * counts, and its whole slot is removed. A split or partly used stack is never taken.
     */
    private static boolean consumeCargo(HumanNpc courier, long id) {
        for (int slot = 0; slot < courier.m_35311_().m_6643_(); slot++) {
            ItemStack cargo = courier.m_35311_().m_8020_(slot);
            if (cargo.m_150930_(LDItems.ITEMS_BY_NAME.get("med_bandage").get()) && cargo.m_41782_()
                && cargo.m_41783_().m_128454_("LastDaysCaravanCargo") == id && cargo.m_41613_() == 4) {
                courier.m_35311_().m_8016_(slot);
                return true;
            }
        }
        return false;
    }

    /**
     * Repeat calls do nothing once settled. The cooldown lasts EVENT_MINUTES at 1200 ticks per
     * minute.
     */
    private void settle(ServerLevel world, Battle battle, Outcome outcome) {
        if (battle.settled) return;
        battle.settled = true; battle.outcome = outcome; battle.phase = Phase.COOLDOWN;
        battle.deadline = clock + LastDaysRules.bounded(world, LastDaysRules.EVENT_MINUTES, 1, 1440) * 1200L;
        // Курьер не загружен: груз будет снят, когда он снова появится в мире.
        if ((outcome == Outcome.SURVIVORS || outcome == Outcome.BANDITS) && battle.kind == Kind.CARAVAN
            && world.m_8791_(battle.carrier) == null && battle.members.stream()
            .anyMatch(m -> m.id.equals(battle.carrier) && m.alive))
            pendingCargo.put(battle.carrier, battle.id);
        // DRAW and ABORTED leave both delivery counters unchanged.
        if (outcome == Outcome.SURVIVORS) survivorDeliveries++; else if (outcome == Outcome.BANDITS) banditDeliveries++;
        for (Member member : battle.members) if (member.alive && world.m_8791_(member.id) instanceof HumanNpc npc) npc.m_6710_(null);
        // After an arrival, the cargo is already gone, so this second consumeCargo finds nothing
        // and the courier simply keeps walking to the point.
        if (battle.kind == Kind.CARAVAN && outcome == Outcome.SURVIVORS
            && world.m_8791_(battle.carrier) instanceof HumanNpc courier) {
            consumeCargo(courier, battle.id);
            courier.travelTo(battle.approach != null ? battle.approach : battle.destination);
        } else if (battle.kind == Kind.CARAVAN && outcome == Outcome.BANDITS
            && world.m_8791_(battle.carrier) instanceof HumanNpc courier)
            consumeCargo(courier, battle.id);
        m_77762_();
        announce(world, battle, battle.kind == Kind.RESCUE ? (outcome == Outcome.SURVIVORS ? "Выживший спасён. Торговцы получили припасы." : "Спасти раненого не удалось.") : outcome == Outcome.SURVIVORS ? (battle.kind == Kind.CARAVAN ? "Караван доставил припасы торговцам." : "Выжившие удержали склад: торговцы получили припасы.") : outcome == Outcome.BANDITS ? "Бандиты захватили склад: пополнен бандитский обмен." : "Бой закончился без победителя.");
    }

    private void schedule(ServerLevel world) {
        // The first call only sets a time one interval ahead. Because load raises nextAttempt to
        // at least clock, this path runs only while both values are 0.
        if (nextAttempt == 0) { nextAttempt = clock + LastDaysRules.bounded(world, LastDaysRules.EVENT_MINUTES, 1, 1440) * 1200L; m_77762_(); return; }
        if (clock < nextAttempt) return;
        nextAttempt = clock + LastDaysRules.bounded(world, LastDaysRules.EVENT_MINUTES, 1, 1440) * 1200L; m_77762_();
        // Only living players who fail both the m_7500_ and the spectator checks draw events. With
        // none, the full interval stays in effect.
        List<ServerPlayer> players = world.m_6907_().stream().filter(player -> player.m_6084_() && !player.m_7500_() && !player.m_5833_()).toList();
        if (players.isEmpty()) return;
        // Try supply sites near each active player until one event starts.
        for (ServerPlayer player : players) {
            int tried = 0;
            for (BlockPos center : OutdoorEventSites.suppliesNear(world, player, 112)) {
                // At most 24 supply sites are tried per player. Approach points must be within 64
                // of the center, matching the check in start, and a random subset of the right
                // size is used.
                if (++tried > 24) break;
                ArrayList<BlockPos> positions = new ArrayList<>(OutdoorEventSites.approaches(world, center).stream()
                    .filter(at -> center.m_123331_(at) <= 64).toList());
                int count = LastDaysRules.bounded(world, LastDaysRules.EVENT_FIGHTERS, 1, 4) * 2;
                if (positions.size() < count) continue;
                Collections.shuffle(positions, new Random(world.f_46441_.m_188505_()));
                positions = new ArrayList<>(positions.subList(0, count));
                // Order of attempts: a rescue with 1 in 3 odds, then a caravan with even odds
                // across up to 8 destinations, then a plain supply battle.
                if (rescueEnabled(world) && world.f_46441_.m_188503_(3) == 0 && startRescue(world, center, positions)) return;
                if (LastDaysRules.rules(world).m_46207_(LastDaysRules.CARAVANS) && world.f_46441_.m_188499_())
                    for (BlockPos destination : findDestinations(world, center))
                        if (startCaravan(world, center, destination, positions)) return;
                if (start(world, center, positions)) return;
            }
        }
        // When no site worked, the next try comes 400 ticks later instead of after the full
        // interval.
        nextAttempt = clock + 400;
    }

    /**
     * Scans the 7 by 7 chunks around the center's chunk and skips any chunk the lookup returns as
     * null. Uses the same filters as startCaravan, and also excludes laboratory containers and
     * points without approaches. Stops at 8 results.
     */
    private static List<BlockPos> findDestinations(ServerLevel world, BlockPos center) {
        List<BlockPos> result = new ArrayList<>();
        int cx = center.m_123341_() >> 4, cz = center.m_123343_() >> 4;
        for (int x = cx - 3; x <= cx + 3; x++) for (int z = cz - 3; z <= cz + 3; z++) {
            var chunk = world.m_7726_().m_7131_(x, z);
            if (chunk == null) continue;
            for (var tile : chunk.m_62954_().values()) {
                BlockPos point = tile.m_58899_();
                double distance = center.m_123331_(point);
                if (tile instanceof StorageBlockEntity storage && storage.isWorldContainer()
                    && storage.sewerSite() == null && !DungeonStores.marked(storage)
                    && !LaboratoryEncounters.marked(storage)
                    && distance >= 16 * 16 && distance <= 48 * 48
                    && Math.abs(center.m_123342_() - point.m_123342_()) <= 2 && world.m_46832_(center, point)
                    && OutdoorEventSites.streetLevel(world, point) && !OutdoorEventSites.approaches(world, point).isEmpty()) {
                    result.add(point.m_7949_());
                    if (result.size() >= 8) return result;
                }
            }
        }
        return result;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase. The lastTick guard plus the modulo-20 check run advance and
        // schedule once per 20 game ticks.
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel world = event.getServer().m_129783_();
        WorldEvents state = get(world); long now = world.m_46467_();
        if (now == state.lastTick) return; state.lastTick = now;
        if (now % 20 == 0 && enabled(world)) { state.advance(world, 20); state.schedule(world); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof HumanNpc npc && npc.m_9236_() instanceof ServerLevel world
            && npc.getPersistentData().m_128441_(EVENT_ID)) get(world).killed(npc.m_20148_());
    }

    public static WorldEvents load(CompoundTag tag) {
        WorldEvents state = new WorldEvents();
        // Loaded values are clamped: negative counters become 0, nextAttempt is never below clock
        // and nextId is at least 1.
        state.clock = Math.max(0, tag.m_128454_("Clock")); state.nextAttempt = Math.max(state.clock, tag.m_128454_("NextAttempt")); state.nextId = Math.max(1, tag.m_128454_("NextId"));
        state.survivorDeliveries = Math.max(0, tag.m_128454_("SurvivorDeliveries")); state.banditDeliveries = Math.max(0, tag.m_128454_("BanditDeliveries"));
        ListTag expired = tag.m_128437_("ExpiredPatients", 10);
        // Lists are capped at 256 entries each, 32 battles and 8 members per battle, where 8 is
        // the largest squad of 4 fighters per side.
        for (int i = 0; i < Math.min(256, expired.size()); i++) {
            CompoundTag entry = expired.m_128728_(i); if (entry.m_128403_("Patient"))
                state.expiredPatients.put(entry.m_128342_("Patient"), entry.m_128454_("Id"));
        }
        ListTag pending = tag.m_128437_("PendingCargo", 10);
        for (int i = 0; i < Math.min(256, pending.size()); i++) {
            CompoundTag entry = pending.m_128728_(i); if (entry.m_128403_("Carrier"))
                state.pendingCargo.put(entry.m_128342_("Carrier"), entry.m_128454_("Id"));
        }
        ListTag list = tag.m_128437_("Battles", 10);
        for (int i = 0; i < Math.min(32, list.size()); i++) {
            CompoundTag data = list.m_128728_(i);
            Battle battle = new Battle(data.m_128454_("Id"), NbtUtils.m_129239_(data.m_128469_("Center")), data.m_128454_("Deadline"));
            // A battle with an unknown phase, outcome or kind name is dropped. A missing Kind
            // defaults to SUPPLY_BATTLE.
            try { battle.phase = Phase.valueOf(data.m_128461_("Phase")); battle.outcome = Outcome.valueOf(data.m_128461_("Outcome")); }
            catch (IllegalArgumentException ignored) { continue; }
            if (data.m_128441_("Kind")) try {
                battle.kind = Kind.valueOf(data.m_128461_("Kind"));
            } catch (IllegalArgumentException ignored) { continue; }
            // Caravans without a carrier or destination, and rescues without a carrier, are
            // dropped, because advance and settle rely on those fields.
            if (battle.kind == Kind.CARAVAN) {
                if (!data.m_128403_("Carrier") || !data.m_128441_("Destination")) continue;
                battle.carrier = data.m_128342_("Carrier"); battle.destination = NbtUtils.m_129239_(data.m_128469_("Destination"));
            }
            if (data.m_128425_("Approach", 10)) battle.approach = NbtUtils.m_129239_(data.m_128469_("Approach"));
            battle.offscreenTicks = Math.max(0, Math.min(72000, data.m_128451_("OffscreenTicks")));
            if (battle.kind == Kind.RESCUE) {
                if (!data.m_128403_("Carrier")) continue;
                battle.carrier = data.m_128342_("Carrier"); battle.rescued = data.m_128471_("Rescued");
            }
            battle.settled = data.m_128471_("Settled");
            ListTag members = data.m_128437_("Members", 10);
            for (int m = 0; m < Math.min(8, members.size()); m++) {
                CompoundTag entry = members.m_128728_(m); if (!entry.m_128403_("Id")) continue;
                Member member = new Member(entry.m_128342_("Id"), entry.m_128471_("Bandit"));
                member.alive = entry.m_128471_("Alive"); battle.members.add(member);
            }
            state.battles.add(battle);
        }
        return state;
    }

    /**
     * Writes every field that load reads. Kind is always written, so a reload never falls back to
     * the default.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("Clock", clock); tag.m_128356_("NextAttempt", nextAttempt); tag.m_128356_("NextId", nextId);
        tag.m_128356_("SurvivorDeliveries", survivorDeliveries); tag.m_128356_("BanditDeliveries", banditDeliveries);
        ListTag expired = new ListTag();
        expiredPatients.forEach((patient, id) -> { CompoundTag entry = new CompoundTag(); entry.m_128362_("Patient", patient); entry.m_128356_("Id", id); expired.add(entry); });
        tag.m_128365_("ExpiredPatients", expired);
        ListTag pending = new ListTag();
        pendingCargo.forEach((carrier, id) -> { CompoundTag entry = new CompoundTag(); entry.m_128362_("Carrier", carrier); entry.m_128356_("Id", id); pending.add(entry); });
        tag.m_128365_("PendingCargo", pending);
        ListTag list = new ListTag();
        for (Battle battle : battles) {
            CompoundTag data = new CompoundTag(); data.m_128356_("Id", battle.id); data.m_128365_("Center", NbtUtils.m_129224_(battle.center));
            data.m_128359_("Phase", battle.phase.name()); data.m_128359_("Outcome", battle.outcome.name());
            data.m_128356_("Deadline", battle.deadline); data.m_128379_("Settled", battle.settled);
            data.m_128359_("Kind", battle.kind.name()); if (battle.kind == Kind.RESCUE) {
                data.m_128362_("Carrier", battle.carrier); data.m_128379_("Rescued", battle.rescued);
            }
            if (battle.kind == Kind.CARAVAN) { data.m_128362_("Carrier", battle.carrier); data.m_128365_("Destination", NbtUtils.m_129224_(battle.destination)); }
            if (battle.approach != null) data.m_128365_("Approach", NbtUtils.m_129224_(battle.approach));
            data.m_128405_("OffscreenTicks", battle.offscreenTicks);
            ListTag members = new ListTag();
            for (Member member : battle.members) {
                CompoundTag entry = new CompoundTag(); entry.m_128362_("Id", member.id);
                entry.m_128379_("Bandit", member.bandit); entry.m_128379_("Alive", member.alive); members.add(entry);
            }
            data.m_128365_("Members", members); list.add(data);
        }
        tag.m_128365_("Battles", list); return tag;
    }

    /**
     * A battle moves WARNING, ACTIVE, COOLDOWN in order. Outcome stays NONE until settle.
     */
    public enum Kind { SUPPLY_BATTLE, CARAVAN, RESCUE }
    public enum Phase { WARNING, ACTIVE, COOLDOWN }
    public enum Outcome { NONE, SURVIVORS, BANDITS, DRAW, ABORTED }
    public static final class Member { final UUID id; final boolean bandit; boolean alive = true; Member(UUID id, boolean bandit) { this.id=id; this.bandit=bandit; } }
    /**
     * deadline means the end of whichever phase is current: the warning, the fight, or the
     * cooldown.
     */
    public static final class Battle {
        final long id; final BlockPos center; final List<Member> members = new ArrayList<>();
        Kind kind = Kind.SUPPLY_BATTLE; BlockPos destination; BlockPos approach; UUID carrier; boolean rescued; int offscreenTicks; Phase phase = Phase.WARNING; Outcome outcome = Outcome.NONE;
        long deadline; boolean settled;
        Battle(long id, BlockPos center, long deadline) { this.id=id; this.center=center; this.deadline=deadline; }
        public BlockPos center() { return center; } public Kind kind() { return kind; }
        public BlockPos destination() { return destination; } public UUID carrier() { return carrier; }
        public Phase phase() { return phase; } public Outcome outcome() { return outcome; } public long id() { return id; }
        public List<UUID> participants() { return members.stream().map(m -> m.id).toList(); }
        /**
         * Counts living members on one side. advance passes false for survivors and true for
         * bandits.
         */
        int count(boolean bandit) { return (int) members.stream().filter(m -> m.bandit == bandit && m.alive).count(); }
    }
}
