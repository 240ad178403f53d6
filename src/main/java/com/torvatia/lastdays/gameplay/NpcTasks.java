/*
 * Runs NPC contracts: it decides whether a player may talk to an NPC, builds the dialogue snapshot
 * sent to the client, and carries out client actions (accept, complete, abandon, bandit join or
 * leave) against the faction state in the player data capability. Accepting plans a route: one leg
 * per stage, each with a target position and a required amount scaled by experience. Progress then
 * moves forward in two ways: the player tick handler credits scouting and confirmed clears near
 * the target, and death events credit kills that match the current objective. A contract ends by
 * completion, by abandonment, or by failure from validate or the event handlers (player death,
 * issuer death or attack, a destroyed target block). Shared world records come from TaskSites.get
 * and QuestIssuerLedger.get.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.BanditCommanderEntity;
import com.torvatia.lastdays.entity.HumanNpc;
import com.torvatia.lastdays.entity.InfectedEntity;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;
import com.torvatia.lastdays.network.LastDaysNetwork;
import com.torvatia.lastdays.network.NpcTaskSnapshotPacket;
import com.torvatia.lastdays.player.LastDaysCapabilities;
import com.torvatia.lastdays.player.LastDaysPlayerData;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Every member is static and the class keeps no fields; the handlers are subscribed on the Forge
 * event bus for the lastdays mod.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class NpcTasks {
    private NpcTasks() {}

    /**
     * All three rule checks must pass: the mod rules must be on for the player's level, and both
     * the NPC_TASKS and NPCS game rules must be set.
     */
    public static boolean enabled(Player player) {
        return LastDaysRules.enabled(player.m_9236_()) && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.NPC_TASKS)
            && LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.NPCS);
    }
    /**
     * Military hostility is checked first and ends the call early. The long chain then requires:
     * the player is not in the zombie role, the NPC was spawned naturally (LastDaysRankNatural),
     * it is not a commander or helicopter NPC, this player has not attacked it, it has no living
     * target, m_7962_ is null, and it is not busy with a quest for someone else.
     */
    public static boolean canTalk(Player player, HumanNpc npc) {
        if (MilitarySecurity.hostile(npc, player)) return false;
        if (!(enabled(player) && !ZombieRole.isZombie(player) && !player.m_7500_() && !player.m_5833_()
            && player.m_6084_() && npc.m_6084_() && npc.enabled() && player.m_9236_() == npc.m_9236_()
            && !(player.m_20280_(npc) > 64.0D) && player.m_142582_(npc) && npc.getPersistentData().m_128471_("LastDaysRankNatural")
            && !(npc instanceof BanditCommanderEntity) && !npc.getPersistentData().m_128403_("Commander")
            && !npc.getPersistentData().m_128403_("Helicopter")
            && !npc.attackedBy(player) && (npc.m_5448_() == null || !npc.m_5448_().m_6084_())
            && npc.m_7962_() == null
            && !npc.questBusyFor(player))) return false;
        // Karma serves as the reputation here and defaults to 0 when the capability is missing.
        int questReputation = player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.karma()).orElse(0);
        // Bandits use parley when bandit allegiance is on, and otherwise need karma of -25 or
        // lower; every other NPC kind needs karma of 0 or more. For example, karma 0 lets a player
        // talk to survivors but not to bandits when allegiance is off.
        boolean reputationAllowed = npc.kind() == HumanNpc.Kind.BANDIT
            ? (BanditAllegiance.enabled(player) ? BanditAllegiance.parley(player) : questReputation <= -25)
            : questReputation >= 0;
        // When faction standing is enabled, trust with the NPC's group must be at least -20, so
        // -21 blocks the talk.
        return reputationAllowed
            && (!FactionStanding.enabled(player) || FactionStanding.trust(player, FactionStanding.group(npc)) >= -20);
    }
    /**
     * A successful open marks quest contact, awards the NPC_CONTACT step and sends the snapshot
     * with open set to true; a refused open sends nothing.
     */
    public static boolean open(ServerPlayer player, HumanNpc npc) {
        if (!canTalk(player, npc)) return false;
        npc.touchQuest(player); JourneyProgress.award(player, JourneyProgress.Step.NPC_CONTACT);
        send(player, npc, true); return true;
    }
    /**
     * Describes the first stage of the task.
     */
    public static String description(NpcTaskCatalog.Task task, int amount) { return description(task, 0, amount); }
    /**
     * The amount is passed in rather than read from the task, so callers can show route-scaled
     * numbers. Multi-stage tasks get a one-based prefix: stage index 1 of 3 gives "Этап 2/3: ".
     */
    public static String description(NpcTaskCatalog.Task task, int stage, int amount) {
        var objective = task.stage(stage);
        String text = switch (objective.type()) {
            case DELIVERY -> "Принесите " + amount + " × " + new ItemStack(NpcCatalog.item(objective.item())).m_41786_().getString() + ".";
            // An unknown hunt key falls back to the generic infected wording, which matches the
            // default branch of huntTarget.
            case HUNT -> "Уничтожьте " + amount + " × " + switch (objective.item()) {
                case "bandit" -> "враждебный бандит";
                case "military" -> "враждебный военный";
                case "runner" -> "бегун";
                case "screamer" -> "кричун";
                default -> "заражённый";
            } + ". Засчитываются только естественно появившиеся противники.";
            case CLEAR_DUNGEON -> "Уничтожьте " + amount + " заражённых в секторе или подтвердите полную зачистку на месте.";
            case CLEAR_BASE -> "Уничтожьте " + amount + " врагов у цели или подтвердите полную зачистку на месте.";
            // Scout text is chosen by site key; any unknown site reads as a point deep in a
            // dungeon.
            case SCOUT -> switch (objective.site()) {
                case "base" -> "Разведайте отмеченный военный объект.";
                case "signal" -> "Доберитесь до отмеченного узла связи.";
                case "workshop" -> "Доберитесь до отмеченной мастерской.";
                default -> "Доберитесь до отмеченной точки в глубине подземелья.";
            };
        };
        return task.stages().size() > 1 ? "Этап " + (stage + 1) + "/" + task.stages().size() + ": " + text : text;
    }
    /**
     * Splits level time into 24000-unit days with floorDiv, so 47999 is day 1 and 48000 is day 2.
     */
    private static long day(Player player) { return Math.floorDiv(player.m_9236_().m_46467_(), 24000L); }
    /**
     * Reads the NPC's remaining task stock for today, keyed by the NPC's UUID; without player data
     * the result is 0, which unavailable reports as exhausted for the day.
     */
    public static int available(Player player, HumanNpc npc) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA)
            .map(data -> data.factions().stock(npc.m_20148_(), day(player))).orElse(0);
    }
    private static int count(Player player, String item) { return SurvivorInventory.count(player, NpcCatalog.item(item)); }
    /**
     * The current objective's amount goes through the faction state's own scaling; without player
     * data the task's catalog amount is used instead.
     */
    public static int required(Player player, NpcTaskCatalog.Task task) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> {
            var reality = data.factions();
            return reality.required(reality.objective(task).amount());
        }).orElse(task.amount());
    }
    /**
     * Delivery progress is the carried item count capped at the requirement (requires 5, carries 8
     * → 5), so surplus items never read as extra progress; every other objective type reports the
     * shared kill counter.
     */
    public static int progress(Player player, NpcTaskCatalog.Task task) {
        return player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> {
            var objective = data.factions().objective(task);
            return objective.type() == NpcTaskCatalog.Type.DELIVERY
                ? Math.min(required(player, task), count(player, objective.item()))
                : data.factions().kills();
        }).orElse(0);
    }

    /** Picks a target and a required amount for every stage; null when a needed site is missing. */
    private static List<FactionProgress.Leg> route(ServerPlayer player, NpcTaskCatalog.Task task) {
        ArrayList<FactionProgress.Leg> legs = new ArrayList<>();
        // previous and previousSite carry the last chosen target forward, so later stages can
        // reuse it or pick a site relative to it.
        BlockPos previous = null;
        String previousSite = "";
        // Experience drives the amount bonuses below and defaults to 0 without player data.
        int experience = player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(data -> data.reputation().experience()).orElse(0);
        for (var stage : task.stages()) {
            BlockPos target = null;
            // range stays -1 unless a fresh combat site is looked up, so a reused target skips the
            // defender cap below.
            int range = -1;
            boolean combat = stage.type() == NpcTaskCatalog.Type.CLEAR_BASE || stage.type() == NpcTaskCatalog.Type.CLEAR_DUNGEON;
            // Stages with no site keep a null target, which leaves the proximity logic in tick and
            // death without a target for that leg.
            if (!stage.site().isEmpty()) {
                if (previous != null && stage.site().equals(previousSite)) {
                    target = previous; // Adjacent commitments may share the base/dungeon already selected above.
                } else {
                    var sites = TaskSites.get(player.m_284548_());
                    // Combat stages take the nearest combat site. Other stages take the nearest
                    // available site, passing the previous target along with 32 once a previous
                    // target exists, or 0 for the first pick.
                    var site = combat
                        ? sites.nearestCombat(player.m_284548_(), player.m_20183_(), stage.site())
                        : sites.nearestAvailable(player.m_284548_(), player.m_20183_(), stage.site(), previous, previous == null ? 0 : 32);
                    // A single missing site voids the whole route; unavailable turns that into its
                    // explanatory message and accept refuses.
                    if (site == null) return null;
                    target = site.pos();
                    // The site's defender count becomes the upper bound on the kills a clear stage
                    // may demand.
                    if (combat) range = sites.defenders(player.m_284548_(), site);
                }
                previous = target; previousSite = stage.site();
            }
            // Each type adds an experience bonus to the catalog amount and then caps it. For a
            // delivery with amount 10 and experience 2600, the bonus is min(10, 2600/500=5),
            // giving 15, with a cap of 64. When m_41459_ returns 1 the amount stays as given.
            int base = switch (stage.type()) {
                case DELIVERY -> NpcCatalog.item(stage.item()).m_41459_() == 1 ? stage.amount()
                    : Math.min(64, stage.amount() + Math.min(stage.amount(), experience / 500));
                case HUNT -> switch (stage.item()) {
                    // Runner and screamer hunts cap at 4: amount 2 with experience 3000 gives
                    // 2+2=4.
                    case "runner", "screamer" -> Math.min(4, stage.amount() + experience / 1500);
                    case "bandit", "military" -> Math.min(6, stage.amount() + experience / 1000);
                    // The generic infected hunt gains one per 250 experience and caps at 32:
                    // amount 10 with experience 1000 gives 14.
                    default -> Math.min(32, stage.amount() + experience / 250);
                };
                case CLEAR_DUNGEON -> Math.min(6, stage.amount() + experience / 500);
                case CLEAR_BASE -> Math.min(10, stage.amount() + experience / 400);
                case SCOUT -> 1;
            };
            // A base requiring 10 with only 7 defenders found is lowered to 7, so a clear can
            // still be finished.
            if (combat && range >= 0) base = Math.min(base, range);
            legs.add(new FactionProgress.Leg(base, target));
        }
        // Returns an unmodifiable copy, so callers cannot change the planned legs.
        return List.copyOf(legs);
    }

    /**
     * Returns the first blocking reason as player-facing text, checked in this order; an empty
     * string means the task can be taken. It throws when the player data is missing.
     */
    private static String unavailable(ServerPlayer player, HumanNpc npc, NpcTaskCatalog.Task task) {
        var state = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).factions();
        if (!state.contract().isEmpty()) return "Сначала завершите или отмените текущее поручение.";
        if (state.cooldown(npc.m_20148_()) > 0) return "Этот НПЦ готовит новые поручения. У других можно взять задание.";
        if (available(player, npc) == 0) return "На сегодня поручения этого НПЦ закончились; обновление на следующий игровой день.";
        if (player.m_9236_().m_46791_() == Difficulty.PEACEFUL
            && task.stages().stream().anyMatch(s -> s.type() == NpcTaskCatalog.Type.HUNT
                || s.type() == NpcTaskCatalog.Type.CLEAR_BASE || s.type() == NpcTaskCatalog.Type.CLEAR_DUNGEON))
            return "Для боевого задания нужны включённые враги.";
        // Because && binds tighter than ||, any CLEAR_DUNGEON stage counts as needing infected on
        // its own, and so does any HUNT whose item is neither bandit nor military.
        if (!LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.INFECTED) && task.stages().stream().anyMatch(s -> s.type() == NpcTaskCatalog.Type.HUNT && !Set.of("bandit", "military").contains(s.item()) || s.type() == NpcTaskCatalog.Type.CLEAR_DUNGEON))
            return "В настройках отключены заражённые, нужные для этого задания.";
        // Planning the route here is the final check, and it is the costliest one.
        if (route(player, task) == null) return "Нет подходящего объекта: он ещё не найден или уже зачищен. Исследуйте мир.";
        return "";
    }
    public static boolean accept(ServerPlayer player, HumanNpc npc, String id) {
        var task = NpcTaskCatalog.find(id);
        var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
        // The task's faction group must match the NPC's group, so an NPC cannot hand out another
        // faction's work.
        if (task == null || data == null || !canTalk(player, npc) || task.group() != FactionStanding.group(npc)) return false;
        String reason = unavailable(player, npc, task);
        if (!reason.isEmpty()) { player.m_5661_(Component.m_237113_(reason), true); return false; }
        var legs = route(player, task);
        // The route is planned again here after unavailable has passed, and this second result is
        // what gets stored.
        if (legs == null) return false;
        // Reward scale is 1 plus one step per 1000 experience, clamped to the range 1 to 3: 1500
        // gives 2 and 5000 gives 3.
        int scale = Math.max(1, Math.min(3, 1 + data.reputation().experience() / 1000));
        // The contract id is recorded first, then the first leg's destination, the NPC's position
        // as the return point, the dimension, and the first leg's requirement, then the issuer's
        // name and dimension.
        data.factions().accept(id);
        data.factions().destination(legs.get(0).target(), npc.m_20183_(), player.m_9236_().m_46472_().m_135782_().toString(), legs.get(0).required());
        data.factions().identifyIssuer(npc.m_5446_().getString(), npc.m_9236_().m_46472_().m_135782_().toString());
        npc.m_21530_();
        // The issuer UUID, all legs and the scale are stored for use by later stages and by
        // complete.
        data.factions().operation(npc.m_20148_(), legs, scale);
        // Registers the issuer in the ledger so its death can later fail the contract through
        // dead().
        QuestIssuerLedger.get(player.m_20194_()).watch(npc.m_20148_());
        npc.touchQuest(player); JourneyProgress.award(player, JourneyProgress.Step.NPC_CONTACT);
        JourneyProgress.award(player, JourneyProgress.Step.QUEST_ACCEPT);
        LastDaysNetwork.syncLocalStats(player); return true;
    }
    public static boolean complete(ServerPlayer player, HumanNpc npc, String id) {
        var task = NpcTaskCatalog.find(id);
        var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
        // Completion needs the matching active contract on its final stage, this NPC as a living
        // issuer according to the ledger, a matching group, and progress at or above the
        // requirement.
        if (task == null || data == null || !canTalk(player, npc) || !id.equals(data.factions().contract()) || !data.factions().lastStage()
            || !npc.m_20148_().equals(data.factions().issuer()) || QuestIssuerLedger.get(player.m_20194_()).dead(data.factions().issuer())
            || task.group() != FactionStanding.group(npc) || progress(player, task) < required(player, task)) return false;
        var finalStage = data.factions().objective(task);
        var costs = new ArrayList<ExtraInventoryMenu.MaterialCost>();
        // Only a final delivery stage consumes items, taking exactly the required count.
        if (finalStage.type() == NpcTaskCatalog.Type.DELIVERY) {
            costs.add(new ExtraInventoryMenu.MaterialCost(Ingredient.m_43929_(NpcCatalog.item(finalStage.item())), required(player, task)));
        }
        int scale = data.factions().rewardScale();
        // Each reward stack is multiplied by the stored scale and capped at 64: a reward of 24 at
        // scale 3 gives 64, not 72.
        var rewards = task.rewards().stream().map(item -> new ItemStack(NpcCatalog.item(item.item()), Math.min(64, item.count() * scale))).toList();
        var plan = SurvivorInventory.planExchange(player, costs, rewards);
        // A null or failed plan returns before any contract state changes, so the contract stays
        // active and can be turned in again.
        if (plan == null || !plan.commit()) return false;
        // The NPC cooldown is the TASK_COOLDOWN rule clamped to 1..1440 and multiplied by 1200, so
        // a rule value of 5 gives 6000.
        data.factions().settle(day(player), LastDaysRules.bounded(player.m_9236_(), LastDaysRules.TASK_COOLDOWN, 1, 1440) * 1200);
        data.factions().end("COMPLETED", "Награда получена.");
        FactionStanding.add(player, task.group(), task.trust());
        JourneyProgress.award(player, JourneyProgress.Step.QUEST_COMPLETE);
        if (task.stages().size() > 1) JourneyProgress.award(player, JourneyProgress.Step.OPERATION);
        // Experience and karma are granted only when the REPUTATION rule is on; trust and journey
        // steps are granted regardless.
        if (LastDaysRules.rules(player.m_9236_()).m_46207_(LastDaysRules.REPUTATION)) { data.reputation().addExperience(task.experience() * scale); data.setKarma(data.karma() + task.karma()); }
        player.m_150109_().m_6596_(); player.f_36095_.m_38946_(); LastDaysNetwork.syncLocalStats(player); return true;
    }
    /** Cancels the active contract without a reward. */
    public static boolean abandon(ServerPlayer player, String id) {
        var data = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElse(null);
        // Requires a living player and an id equal to the active contract; there is no NPC or
        // canTalk check, so a contract can be dropped from anywhere.
        if (data == null || !player.m_6084_() || id.isEmpty() || !id.equals(data.factions().contract())) return false;
        data.factions().end("CANCELLED", "Вы отказались от поручения. Награда не выдана.");
        LastDaysNetwork.syncLocalStats(player); return true;
    }

    /**
     * Does nothing without an active contract. A task no longer found in the catalog is named by
     * its raw id in the message.
     */
    private static void fail(ServerPlayer player, String reason) {
        var state = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).factions();
        if (state.contract().isEmpty()) return;
        var task = NpcTaskCatalog.find(state.contract());
        String title = task == null ? state.contract() : task.title();
        state.end("FAILED", reason);
        player.m_213846_(Component.m_237113_("Поручение провалено: " + title + ". " + reason));
        LastDaysNetwork.syncLocalStats(player);
    }

    /**
     * Returns true only when a contract exists and survives every check; each failure ends the
     * contract through fail before returning false.
     */
    private static boolean validate(ServerPlayer player) {
        var state = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).factions();
        if (state.contract().isEmpty()) return false;
        // The issuer is registered with the ledger on every validation pass.
        QuestIssuerLedger.get(player.m_20194_()).watch(state.issuer());
        if (QuestIssuerLedger.get(player.m_20194_()).dead(state.issuer())) { fail(player, "Квестодатель погиб."); return false; }
        // Searches every server level for the issuer entity. The first match can still fail the
        // contract on attack or hostility; otherwise it refreshes the issuer's name, dimension and
        // return position, and the search stops.
        for (var world : player.m_20194_().m_129785_()) if (state.issuer() != null && world.m_8791_(state.issuer()) instanceof HumanNpc npc) {
            if (npc.attackedBy(player)) { fail(player, "Вы напали на квестодателя."); return false; }
            if (FactionRelations.hostile(player, npc)) { fail(player, "Квестодатель стал вашим врагом."); return false; }
            state.identifyIssuer(npc.m_5446_().getString(), world.m_46472_().m_135782_().toString());
            state.returnAt(npc.m_20183_()); break;
        }
        var task = NpcTaskCatalog.find(state.contract());
        var target = state.target();
        // The target block is checked only while work remains (not the last stage, or progress
        // below the requirement) and only when the player is in the contract's dimension.
        if (task != null && target != null && (!state.lastStage() || progress(player, task) < required(player, task))
            && player.m_9236_().m_46472_().m_135782_().toString().equals(state.dimension())) {
            // Chunk coordinates are block coordinates shifted right by 4, so x = -17 falls in
            // chunk -2. A null chunk skips the check, so the contract fails only when a present
            // chunk lacks the storage block.
            LevelChunk chunk = player.m_284548_().m_7726_().m_7131_(target.m_123341_() >> 4, target.m_123343_() >> 4);
            if (chunk != null && !(chunk.m_7702_(target) instanceof StorageBlockEntity)) {
                fail(player, "Объект текущего этапа уничтожен.");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the tag the client dialogue reads. It holds NPC and bandit flags, stock, cooldown and
     * trust per faction group, then either the details of the active contract or, when there is
     * none, the list of offered tasks. It throws if the player data is missing.
     */
    public static CompoundTag snapshot(ServerPlayer player, HumanNpc npc) {
        var tag = new CompoundTag(); var state = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).factions();
        tag.m_128379_("BanditNpc", npc.kind() == HumanNpc.Kind.BANDIT);
        tag.m_128359_("BanditStatus", BanditAllegiance.status(player));
        tag.m_128379_("BanditMember", BanditAllegiance.member(player));
        tag.m_128379_("CanJoinBandits", npc.kind() == HumanNpc.Kind.BANDIT && canTalk(player, npc) && BanditAllegiance.canJoin(player));
        tag.m_128405_("NpcId", npc.m_19879_());
        tag.m_128359_("PostWarning", MilitarySecurity.dialogueStatus(npc, player));
        tag.m_128359_("Group", FactionStanding.group(npc).title());
        tag.m_128379_("CanTalk", canTalk(player, npc));
        tag.m_128405_("Stock", available(player, npc));
        tag.m_128405_("Cooldown", state.cooldown(npc.m_20148_()));
        for (var group : FactionProgress.Group.values()) tag.m_128405_(group.name(), state.trust(group));
        var active = NpcTaskCatalog.find(state.contract());
        tag.m_128359_("Active", active == null ? "" : active.id());
        if (active != null) {
            tag.m_128359_("ActiveTitle", active.title());
            tag.m_128359_("ActiveDetail", description(active, state.stage(), required(player, active)) + "\n\n" + active.detail());
            tag.m_128359_("ActiveGroup", active.group().title());
            tag.m_128405_("Progress", progress(player, active)); tag.m_128405_("Required", required(player, active));
            // Ready and CanComplete are hints for the client; complete re-checks its own
            // conditions on the server.
            tag.m_128379_("Ready", state.lastStage() && progress(player, active) >= required(player, active));
            tag.m_128379_("Delivery", state.objective(active).type() == NpcTaskCatalog.Type.DELIVERY);
            tag.m_128379_("TargetKnown", state.target() != null);
            tag.m_128359_("IssuerName", state.issuerName());
            tag.m_128359_("ReturnDimension", state.returnDimension());
            if (state.returnAt() != null) tag.m_128356_("ReturnAt", state.returnAt().m_121878_());
            tag.m_128379_("CanComplete", npc.m_20148_().equals(state.issuer()) && canTalk(player, npc) && state.lastStage() && active.group() == FactionStanding.group(npc) && progress(player, active) >= required(player, active));
        }
        var choices = new ListTag();
        // Offers appear only while no contract is active, drawn from the NPC's faction group.
        for (var task : active == null ? NpcTaskCatalog.forGroup(FactionStanding.group(npc)) : List.<NpcTaskCatalog.Task>of()) {
            var item = new CompoundTag(); item.m_128359_("Id", task.id()); item.m_128359_("Title", task.title());
            var legs = route(player, task);
            String detail = task.detail();
            // Each stage shows its route-scaled amount, or the catalog amount when the route
            // cannot be planned.
            for (int i = 0; i < task.stages().size(); i++) detail += "\n" + description(task, i, legs == null ? task.stage(i).amount() : legs.get(i).required());
            if (legs != null && legs.get(0).target() != null) detail += "\nЦель: " + legs.get(0).target().m_123344_();
            item.m_128359_("Detail", detail);
            // The route is planned again inside unavailable, so each offered task plans twice per
            // snapshot.
            String why = unavailable(player, npc, task);
            item.m_128359_("Unavailable", why); item.m_128379_("Available", why.isEmpty());
            // Uses the same 1 to 3 scale formula as accept, so the reward shown matches what
            // accept will store.
            int rewardScale = Math.max(1, Math.min(3, 1 + player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).reputation().experience() / 1000));
            item.m_128359_("Reward", task.rewards().stream().map(reward -> new ItemStack(NpcCatalog.item(reward.item())).m_41786_().getString() + " ×" + Math.min(64, reward.count() * rewardScale)).collect(Collectors.joining(", ")));
            item.m_128405_("Trust", task.trust()); item.m_128405_("Experience", task.experience() * rewardScale); choices.add(item);
        }
        tag.m_128365_("Choices", choices); return tag;
    }
    public static void send(ServerPlayer player, HumanNpc npc, boolean open) {
        // Sends nothing when f_8906_ is null or the player is a FakePlayer.
        if (player.f_8906_ != null && !(player instanceof FakePlayer)) LastDaysNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NpcTaskSnapshotPacket(snapshot(player, npc), open));
    }
    /**
     * Action codes: 0 refreshes the view, 1 accepts, 2 completes, 3 abandons, 4 joins the bandits,
     * 5 leaves them; the token carries the task id.
     */
    public static void action(ServerPlayer player, int entityId, int action, String token) {
        // Abandoning is handled before validation and canTalk, so it works even when the NPC would
        // refuse to talk; the view is refreshed only if the entity id still resolves to a
        // HumanNpc.
        if (action == 3) { abandon(player, token); if (player.m_284548_().m_6815_(entityId) instanceof HumanNpc viewed) send(player, viewed, false); return; }
        // Validation runs for every remaining action and may fail the contract, but it stops only
        // a completion.
        if (!validate(player) && action == 2) return;
        if (!(player.m_284548_().m_6815_(entityId) instanceof HumanNpc npc)) return;
        // When talking is refused, the view is refreshed only while the m_20280_ value is at most
        // 64.
        if (!canTalk(player, npc)) { if (player.m_20280_(npc) <= 64.0D) send(player, npc, false); return; }
        // A refresh (0) counts as a success, so it never shows a failure message.
        boolean success = action == 0;
        switch (action) {
            case 1 -> success = accept(player, npc, token);
            case 2 -> success = complete(player, npc, token);
            case 3 -> success = abandon(player, token);
            case 4 -> success = BanditAllegiance.join(player, npc);
            case 5 -> success = npc.kind() == HumanNpc.Kind.BANDIT && BanditAllegiance.leave(player);
            default -> { }
        }
        npc.touchQuest(player); send(player, npc, false);
        if (!success && action != 0) {
            var reason = NpcTaskCatalog.find(token);
            // Failed bandit actions show the allegiance status and failed accepts show the
            // unavailable reason; any other failure falls back to the generic hint.
            String statementReason = action >= 4 ? BanditAllegiance.status(player)
                : action == 1 && reason != null ? unavailable(player, npc, reason) : "";
            player.m_5661_(Component.m_237113_(statementReason.isEmpty()
                ? "Поручение не изменено. Проверьте цель, припасы и место для награды." : statementReason), true);
        }
    }

    /**
     * Moves to the next stage only once the current requirement is met. The next stage's
     * description goes to chat only when state.advance() returns true, while stats are synced
     * whenever the requirement is met.
     */
    private static void advance(ServerPlayer player, NpcTaskCatalog.Task task) {
        var state = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).factions();
        if (progress(player, task) < required(player, task)) return;
        if (state.advance()) player.m_213846_(Component.m_237113_(task.title() + ": " + description(task, state.stage(), required(player, task))));
        LastDaysNetwork.syncLocalStats(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // The handler runs once per tick, in the END phase, for living server players who are not
        // in the zombie role and have NPC tasks enabled.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
            && player.m_6084_() && !player.m_7500_() && !player.m_5833_() && !ZombieRole.isZombie(player) && enabled(player)) {
            player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
                // The state ticks every time. Validation runs when f_19797_ is a multiple of 20,
                // and a failed or absent contract stops the handler for this tick.
                var state = data.factions(); state.tick(); if (player.f_19797_ % 20 == 0 && !validate(player)) return;
                var task = NpcTaskCatalog.find(state.contract()); var target = state.target();
                if (task == null || target == null || !player.m_9236_().m_46472_().m_135782_().toString().equals(state.dimension())) return;
                // The player must be within 4 blocks vertically of the target and pass the
                // m_123331_ limit of 64.0; otherwise nothing is credited.
                if (Math.abs(player.m_20186_() - target.m_123342_()) > 4.0D || player.m_20183_().m_123331_(target) > 64.0D) return;
                var objective = state.objective(task).type();
                // Scouting credits one kill only while kills is below 1, so standing at the site
                // keeps it from counting again.
                if (objective == NpcTaskCatalog.Type.SCOUT && state.kills() < 1) { state.creditKill(1); advance(player, task); }
                else if ((objective == NpcTaskCatalog.Type.CLEAR_DUNGEON || objective == NpcTaskCatalog.Type.CLEAR_BASE) && player.f_19797_ % 20 == 0 && state.kills() < required(player, task)) {
                    int remaining = TaskSites.get(player.m_284548_()).remainingAt(player.m_284548_(), target, objective == NpcTaskCatalog.Type.CLEAR_BASE ? "base" : "dungeon");
                    // An empty site confirms the clear at the full requirement, so a site cleared
                    // by other means still finishes the stage.
                    if (remaining == 0) { state.confirmClear(required(player, task)); advance(player, task); }
                }
            });
        }
    }

    /**
     * Lowest priority lets other handlers cancel the death first; a canceled death changes no
     * contract.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void questDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel world)) return;
        // A dead player fails only their own contract.
        if (event.getEntity() instanceof ServerPlayer dead) fail(dead, "Вы погибли.");
        if (event.getEntity() instanceof HumanNpc npc) {
            // The NPC's death is recorded in the ledger, and every online player whose issuer it
            // was has their contract failed.
            QuestIssuerLedger.get(world.m_7654_()).died(npc.m_20148_());
            for (var player : world.m_7654_().m_6846_().m_11314_()) {
                // A dead player awaiting respawn has no data (its capabilities are invalidated).
                if (npc.m_20148_().equals(player.getCapability(LastDaysCapabilities.PLAYER_DATA).map(d -> d.factions().issuer()).orElse(null))) fail(player, "Квестодатель погиб.");
            }
        }
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void issuerHurt(LivingHurtEvent event) {
        // Only positive damage whose source entity is a server player counts. It fails the
        // contract only when the hurt NPC is that player's own issuer, and it throws if the player
        // data is missing.
        if (!event.isCanceled() && !(event.getAmount() <= 0.0F) && event.getEntity() instanceof HumanNpc npc
            && event.getSource().m_7639_() instanceof ServerPlayer player) {
            var state = player.getCapability(LastDaysCapabilities.PLAYER_DATA).orElseThrow(IllegalStateException::new).factions();
            if (npc.m_20148_().equals(state.issuer())) fail(player, "Вы напали на квестодателя.");
        }
    }

    /**
     * Runner and screamer are matched by exact entity type. Bandit and military must be HumanNpcs
     * of that kind that are hostile to this player. Any other key accepts any InfectedEntity or
     * vanilla Zombie.
     */
    private static boolean huntTarget(ServerPlayer player, String item, LivingEntity entity) {
        return switch (item) {
            case "runner" -> entity instanceof InfectedEntity infected && infected.m_6095_() == LDEntityTypes.INFECTED_RUNNER.get();
            case "screamer" -> entity instanceof InfectedEntity infected && infected.m_6095_() == LDEntityTypes.INFECTED_SCREAMER.get();
            case "bandit", "military" -> entity instanceof HumanNpc npc && FactionRelations.hostile(player, npc) && npc.kind() == (item.equals("bandit") ? HumanNpc.Kind.BANDIT : HumanNpc.Kind.MILITARY);
            default -> entity instanceof InfectedEntity || entity instanceof Zombie;
        };
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // The killer must be a server player who passes the same conditions as the tick handler,
        // and the victim must carry the LastDaysRankNatural flag, so NPCs spawned any other way
        // never count.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !enabled(player) || !player.m_6084_()
            || player.m_7500_() || player.m_5833_() || ZombieRole.isZombie(player)
            || !event.getEntity().getPersistentData().m_128471_("LastDaysRankNatural")) return;
        player.getCapability(LastDaysCapabilities.PLAYER_DATA).ifPresent(data -> {
            var state = data.factions(); var task = NpcTaskCatalog.find(state.contract());
            // No credit is given without a contract, without a nonce, once the requirement is met,
            // or when the victim already bears a contract-kill tag.
            if (task == null || state.nonce() == null || progress(player, task) >= required(player, task)
                || event.getEntity().getPersistentData().m_128403_("LastDaysContractKill")) return;
            var type = state.objective(task).type();
            if (type == NpcTaskCatalog.Type.DELIVERY || type == NpcTaskCatalog.Type.SCOUT) return;
            var entity = event.getEntity(); boolean infected = entity instanceof InfectedEntity || entity instanceof Zombie;
            if (type == NpcTaskCatalog.Type.HUNT && !huntTarget(player, state.objective(task).item(), entity)) return;
            if (type == NpcTaskCatalog.Type.CLEAR_DUNGEON || type == NpcTaskCatalog.Type.CLEAR_BASE) {
                var target = state.target();
                if (target == null || !player.m_9236_().m_46472_().m_135782_().toString().equals(state.dimension())
                    || entity.m_20183_().m_123331_(target) > 112.0D * 112.0D) return;
                // A dungeon clear counts only infected victims within 14 blocks vertically of the
                // target.
                if (type == NpcTaskCatalog.Type.CLEAR_DUNGEON && (!infected || Math.abs(entity.m_20186_() - target.m_123342_()) > 14.0D)) return;
                // A base clear accepts infected victims or HumanNpcs hostile to this player.
                if (type == NpcTaskCatalog.Type.CLEAR_BASE && !infected && !(entity instanceof HumanNpc npc && FactionRelations.hostile(player, npc))) return;
            } else if (type != NpcTaskCatalog.Type.HUNT && !infected) return;
            // Tags the victim with the contract nonce so that a second death event for the same
            // entity adds no credit.
            entity.getPersistentData().m_128362_("LastDaysContractKill", state.nonce());
            // The requirement is passed along with the credit, and advance then checks whether the
            // stage is finished.
            state.creditKill(required(player, task)); advance(player, task);
        });
    }
}
