/*
 * Runs timed maintenance jobs on utility vehicles: installing a battery or wheels, repairing the
 * body, refuelling from a canister, and dismantling a wrecked vehicle. start checks the held item,
 * eligibility and need, then records at most one Action per vehicle in ACTIVE. At the end of each
 * server tick, advance rechecks every job, reports a countdown and applies the result when the
 * job's game time is reached. Logout, damage and attack events cancel the player's job. Job
 * lengths, repair materials, restore amount and salvage returns come from a JSON resource that is
 * read once when the class loads.
 */
package com.torvatia.lastdays.gameplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.item.VehicleSupplyItem;
import com.torvatia.lastdays.menu.ExtraInventoryMenu;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static handlers at the end of the class receive server
 * ticks and player events.
 */
@Mod.EventBusSubscriber(modid = "lastdays")
public final class VehicleMaintenance {
    /**
     * Each title is used in chat messages. The lowercased constant name selects the config
     * section, so REFUEL reads "refuel".
     */
    public enum Kind { BATTERY("Установка аккумулятора"), WHEELS("Установка колёс"),
        REPAIR("Ремонт кузова"), REFUEL("Заправка"), SALVAGE("Разбор остова");
        final String title; Kind(String title) { this.title = title; }
    }

    /**
     * Loaded during class initialisation; if the resource is missing or unreadable, read throws
     * and the class fails to initialise.
     */
    private static final JsonObject CONFIG = read();
    /**
     * The held field stores the exact stack instance, which advance compares by identity. start is
     * the position at launch, and completeAt is the game time at which the job finishes.
     */
    private record Action(WeakReference<ServerPlayer> mechanic, ItemStack held, Kind kind,
                          Vec3 start, long completeAt) {}
    /**
     * Keyed by vehicle, so each vehicle has at most one job. Entries can disappear once nothing
     * else references the vehicle.
     */
    private static final Map<UtilityVehicleEntity, Action> ACTIVE = new WeakHashMap<>();

    private static JsonObject read() {
        try (var input = VehicleMaintenance.class
                .getResourceAsStream("/assets/lastdays/content/vehicle_maintenance.json")) {
            if (input == null) throw new IllegalStateException("Missing vehicle maintenance data");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException error) { throw new IllegalStateException(error); }
    }
    /**
     * Clamps the configured tick count to the range 20 to 1200, so 5 becomes 20 and 3000 becomes
     * 1200. A missing section or "ticks" entry makes this throw.
     */
    public static int duration(Kind kind) {
        return Math.max(20, Math.min(1_200, CONFIG.getAsJsonObject(kind.name().toLowerCase(Locale.ROOT))
                .get("ticks").getAsInt()));
    }
    /**
     * Builds chat text such as "Name ×3, Name ×2" from the configured repair materials, showing
     * each count as written in the config.
     */
    public static String repairCost() {
        return CONFIG.getAsJsonObject("repair").getAsJsonObject("materials").entrySet().stream()
                .map(cost -> new ItemStack(NpcCatalog.item(cost.getKey())).m_41786_().getString()
                        + " ×" + cost.getValue().getAsInt())
                .collect(Collectors.joining(", "));
    }

    private VehicleMaintenance(){}

    public static boolean busy(UtilityVehicleEntity car) { return ACTIVE.containsKey(car); }
    private static void tell(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_(text), true);
    }

    /**
     * A supply item decides the kind by its kind string, and an unknown string gives null without
     * checking salvage. SALVAGE applies only when m_6144_ is true and the stack matches the
     * disassembly tool.
     */
    private static Kind kind(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41720_() instanceof VehicleSupplyItem supply) return switch (supply.kind()) {
            case "vehicle_battery" -> Kind.BATTERY; case "vehicle_wheel_set" -> Kind.WHEELS;
            case "vehicle_repair_kit" -> Kind.REPAIR; case "vehicle_fuel_canister" -> Kind.REFUEL;
            default -> null;
        };
        return player.m_6144_() && stack.m_150930_(NpcCatalog.item("tool_gear_disassembly")) ? Kind.SALVAGE : null;
    }
    public static boolean handles(ServerPlayer player) { return kind(player) != null; }

    /**
     * Checked both at start and on every tick in advance, so any of these conditions changing
     * during a job aborts it. SALVAGE checks canDismantle instead of canUse, and the vehicle's
     * absolute speed must stay below 0.005.
     */
    private static boolean eligible(ServerPlayer player, UtilityVehicleEntity car, Kind kind) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && !ZombieRole.isZombie(player) && !player.m_6117_() && player.m_20202_() == null
                && player.m_9236_() == car.m_9236_() && car.enabled() && !car.m_213877_()
                && (kind == Kind.SALVAGE ? car.canDismantle(player) : car.canUse(player))
                && car.m_20197_().isEmpty()
                && Math.abs(car.speed()) < 0.005 && player.m_20280_(car) <= 16
                && player.m_142582_(car);
    }

    /**
     * Also rechecked each tick. If the tank fills or the battery appears during the job, the job
     * ends as interrupted. REPAIR counts as needed only while repairPlan finds the materials.
     */
    private static boolean needed(ServerPlayer player, UtilityVehicleEntity car, Kind kind) {
        return switch (kind) {
            case BATTERY -> !car.battery(); case WHEELS -> !car.wheels();
            case REPAIR -> car.condition() < 100 && repairPlan(player) != null;
            case REFUEL -> car.fuel() < UtilityVehicleEntity.TANK && VehicleSupplyItem.fuel(player.m_21205_()) > 0;
            case SALVAGE -> car.condition() == 0 && car.cargo().m_7983_() && VehicleSites.current(car);
        };
    }

    /**
     * Returns false only when the held item maps to no kind, letting the caller handle the click.
     * Every other path returns true after sending a message.
     */
    public static boolean start(ServerPlayer player, UtilityVehicleEntity car) {
        Kind kind = kind(player); if (kind == null) return false;
        Action old = ACTIVE.get(car);
        if (old != null) { tell(player, old.mechanic.get() == player ? "Работа уже идёт."
                : "Другой выживший уже обслуживает машину."); return true; }
        if (!eligible(player, car, kind)) {
            tell(player, kind == Kind.SALVAGE
                    ? "Нужны право демонтажа и пустая стоящая машина без пассажиров."
                    : "Нужны доступ, свободная стоящая машина и безопасное расстояние.");
            return true;
        }
        if (!needed(player, car, kind)) {
            tell(player, kind == Kind.SALVAGE
                    ? "Разбирается только остов с кузовом 0%. Сначала заберите всё из багажника."
                    : kind == Kind.REPAIR ? "Для ремонта: " + repairCost() + "; кузов должен быть повреждён."
                    : kind == Kind.REFUEL ? "Канистра пуста или бак уже полон."
                    : "Эта деталь уже установлена.");
            return true;
        }
        // Drop any maintenance this player still has running on another machine.
        cancel(player);
        // Starting at game time 1000 with a 100-tick duration gives completeAt 1100.
        ACTIVE.put(car, new Action(new WeakReference<>(player), player.m_21205_(), kind,
                player.m_20182_(), car.m_9236_().m_46467_() + duration(kind)));
        // Seconds use integer division, so 110 ticks are shown as 5 sec.
        tell(player, kind.title + " · " + duration(kind) / 20 + " сек. "
                + (kind == Kind.SALVAGE ? "Машина и топливо будут потеряны. " : "")
                + "Не отходите и не меняйте предмет.");
        return true;
    }

    /**
     * Each configured amount is clamped to 1 to 64. A null plan is treated as "materials
     * unavailable" by needed and by advance.
     */
    private static ExtraInventoryMenu.ConsumptionPlan repairPlan(ServerPlayer player) {
        List<ExtraInventoryMenu.MaterialCost> costs = CONFIG.getAsJsonObject("repair")
                .getAsJsonObject("materials").entrySet().stream().map(cost ->
                new ExtraInventoryMenu.MaterialCost(Ingredient.m_43929_(NpcCatalog.item(cost.getKey())),
                        Math.max(1, Math.min(64, cost.getValue().getAsInt())))).toList();
        return SurvivorInventory.planConsumption(player, costs);
    }

    /**
     * Removes every job whose mechanic is this player.
     */
    public static void cancel(ServerPlayer player) {
        ACTIVE.entrySet().removeIf(entry -> entry.getValue().mechanic.get() == player);
    }
    public static void cancel(UtilityVehicleEntity car) { ACTIVE.remove(car); }

    /**
     * Iterates over a copy of the entries so that ACTIVE.remove inside the loop does not disturb
     * the iteration.
     */
    public static void advance() {
        for (Map.Entry<UtilityVehicleEntity, Action> entry : List.copyOf(ACTIVE.entrySet())) {
            UtilityVehicleEntity car = entry.getKey(); Action action = entry.getValue();
            ServerPlayer player = action.mechanic.get();
            // A job aborts if the mechanic is gone, the exact held stack was replaced or is now
            // empty, salvage lost m_6144_, the m_82557_ value from the start position exceeds 1,
            // or the work is no longer needed.
            if (player == null || !eligible(player, car, action.kind) || player.m_21205_() != action.held
                    || action.held.m_41619_() || (action.kind == Kind.SALVAGE && !player.m_6144_())
                    || player.m_20182_().m_82557_(action.start) > 1
                    || !needed(player, car, action.kind)) {
                ACTIVE.remove(car);
                if (player != null) tell(player, "Обслуживание прервано. Материалы не потрачены.");
                continue;
            }
            long now = car.m_9236_().m_46467_();
            if (now < action.completeAt) {
                // Sends a message on game-time multiples of 20 and rounds up: with 21 ticks left,
                // (21+19)/20 shows 2 sec.
                if (now % 20 == 0) tell(player, action.kind.title + " · осталось "
                        + (action.completeAt - now + 19) / 20 + " сек.");
                continue;
            }
            // The job is removed before its effect runs, so a failed completion cannot leave it
            // active. complete=false ends the job without a reward or a message.
            ACTIVE.remove(car); boolean complete = true;
            switch (action.kind) {
                case BATTERY -> { car.installBattery(); action.held.m_41774_(1); }
                case WHEELS -> { car.installWheels(); action.held.m_41774_(1); }
                case REPAIR -> {
                    // Materials are planned again at completion because the inventory may have
                    // changed. If commit fails, the body is not repaired and the configured
                    // restore amount is clamped to 1 to 100.
                    ExtraInventoryMenu.ConsumptionPlan materials = repairPlan(player);
                    if (materials == null || !materials.commit()) complete = false;
                    else car.repairBody(Math.max(1, Math.min(100, CONFIG.getAsJsonObject("repair")
                            .get("restore").getAsInt())));
                }
                // Pours the smaller of the canister's content and the tank's free room. A canister
                // holding 800 with 300 room left pours 300 and keeps 500.
                case REFUEL -> { int poured = Math.min(VehicleSupplyItem.fuel(action.held), UtilityVehicleEntity.TANK - car.fuel());
                    car.addFuel(poured); VehicleSupplyItem.fuel(action.held,
                            VehicleSupplyItem.fuel(action.held) - poured); }
                case SALVAGE -> {
                    // If retiring the vehicle's site fails, the vehicle is kept and nothing is
                    // consumed.
                    if (!VehicleSites.retire(car)) { complete = false; break; }
                    car.m_146870_(); action.held.m_41622_(1, player,
                            breaker -> breaker.m_21190_(InteractionHand.MAIN_HAND));
                    for (Map.Entry<String, JsonElement> reward : CONFIG.getAsJsonObject("salvage")
                            .getAsJsonObject("returns").entrySet()) {
                        // Each return count is clamped to 1 to 64. Whatever
                        // SurvivorInventory.insert leaves in the stack is passed to m_36176_.
                        ItemStack material = new ItemStack(NpcCatalog.item(reward.getKey()),
                                Math.max(1, Math.min(64, reward.getValue().getAsInt())));
                        SurvivorInventory.insert(player, material);
                        if (!material.m_41619_()) player.m_36176_(material, false);
                    }
                    player.m_150109_().m_6596_(); player.f_36095_.m_38946_();
                    player.f_36096_.m_38946_();
                    tell(player, "Остов разобран. Материалы собраны; детали и топливо утрачены.");
                    // Skips the journey award and the ownership claim that other kinds receive.
                    continue;
                }
            }
            if (!complete) continue;
            JourneyProgress.award(player, JourneyProgress.Step.VEHICLE_SERVICE);
            // Ownership is read before claim so that lockMessage is sent only when the vehicle had
            // no owner before this job.
            boolean firstClaim = car.owner() == null; car.claim(player);
            if (firstClaim) VehicleAccess.lockMessage(player, car);
            player.m_150109_().m_6596_(); player.f_36095_.m_38946_();
            tell(player, "Готово: " + action.kind.title + ".");
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, once per server tick.
        if (event.phase == TickEvent.Phase.END) advance();
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }
    @SubscribeEvent public static void damage(LivingDamageEvent event) {
        // Only damage with a positive amount cancels the job.
        if (event.getAmount() > 0 && event.getEntity() instanceof ServerPlayer player) cancel(player);
    }
    @SubscribeEvent public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }
}
