/*
 * Shows a utility vehicle's cargo through the inherited storage layout and adds service buttons
 * 200 to 203, which act only for a ServerPlayer. If the entity id does not resolve to a
 * UtilityVehicleEntity, a 9-slot placeholder container is used and car stays null. That makes
 * m_6875_ false, so every action is refused. Each service takes a matching item or fuel through
 * SurvivorInventory, changes the vehicle, claims it for the player and marks the inventory
 * changed; otherwise a message goes back.
 */
package com.torvatia.lastdays.menu;

import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.gameplay.NpcCatalog;
import com.torvatia.lastdays.gameplay.SurvivorInventory;
import com.torvatia.lastdays.gameplay.VehicleMaintenance;
import com.torvatia.lastdays.item.VehicleSupplyItem;
import com.torvatia.lastdays.registry.LDMenuTypes;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** Storage UI for a utility vehicle's cargo, with service actions for the vehicle. */
public final class VehicleCargoMenu extends StorageBlockMenu {
    private final UtilityVehicleEntity car;

    public VehicleCargoMenu(int id, Inventory inv, UtilityVehicleEntity car) {
        super(LDMenuTypes.VEHICLE_CARGO.get(), id, inv,
                car == null ? new SimpleContainer(9) : car.cargo(), null);
        this.car = car;
    }

    public VehicleCargoMenu(int id, Inventory inv, int entityId) {
        this(id, inv, inv.f_35978_.m_9236_().m_6815_(entityId)
                instanceof UtilityVehicleEntity auto ? auto : null);
    }

    public UtilityVehicleEntity car() { return car; }

    @Override
    public boolean m_6875_(Player player) {
        // Besides the vehicle's own state, requires the same level and an m_20280_ distance of at
        // most 64 before the inherited check.
        return car != null && !car.m_213877_() && car.enabled() && car.canUse(player)
                && player.m_9236_() == car.m_9236_()
                && player.m_20280_(car) <= 64.0 && super.m_6875_(player);
    }
    @Override
    public boolean m_6366_(Player player, int id) {
        // 200: wheels, 201: fuel, 202: body repair, 203: get in.
        if (id >= 200 && id <= 203) {
            // Service needs a stopped, idle vehicle: no passengers per m_20197_, absolute speed at
            // most 0.005, no maintenance in progress, an empty m_142621_ stack and a passing
            // m_142582_ test.
            if (player instanceof ServerPlayer server && m_6875_(server) && m_142621_().m_41619_()
                    && car.m_20197_().isEmpty() && !(Math.abs(car.speed()) > 0.005)
                    && !VehicleMaintenance.busy(car) && player.m_142582_(car)) {
                boolean done = false;
                // Wheels consume one vehicle_wheel_set item and apply only when wheels() is false.
                if (id == 200 && !car.wheels()) {
                    ItemStack part = SurvivorInventory.extractFirstAvailable(server,
                            stack -> stack.m_150930_(NpcCatalog.item("vehicle_wheel_set")), 1);
                    if (!part.m_41619_()) { car.installWheels(); done = true; }
                } else if (id == 201 && car.fuel() < UtilityVehicleEntity.TANK) {
                    // Takes only what fits: min(available, TANK - fuel). Example: an item holding
                    // 30 with 10 missing adds 10 and leaves 20 on the item.
                    done = SurvivorInventory.mutateFirstAvailable(server, stack -> {
                        int available = VehicleSupplyItem.fuel(stack);
                        if (available <= 0) return false;
                        int amount = Math.min(available, UtilityVehicleEntity.TANK - car.fuel());
                        car.addFuel(amount);
                        VehicleSupplyItem.fuel(stack, available - amount);
                        return true;
                    });
                } else if (id == 202 && car.condition() < 100) {
                    // One vehicle_repair_kit restores 50 condition via repairBody(50); this is
                    // offered only below 100.
                    ItemStack kit = SurvivorInventory.extractFirstAvailable(server,
                            stack -> stack.m_150930_(NpcCatalog.item("vehicle_repair_kit")), 1);
                    if (!kit.m_41619_()) { car.repairBody(50); done = true; }
                } else if (id == 203 && car.operational()) {
                    car.claim(server);
                    server.m_6915_();
                    return server.m_20329_(car);
                }
                // When no branch applies, such as a full tank or wheels already fitted, done stays
                // false and the same message is sent.
                if (done) {
                    car.claim(server);
                    server.m_150109_().m_6596_();
                    m_38946_();
                } else server.m_5661_(Component.m_237113_(
                            "\u041d\u0443\u0436\u0435\u043d \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0432 \u043a\u0430\u0440\u043c\u0430\u043d\u0430\u0445; \u043e\u0431\u0441\u043b\u0443\u0436\u0438\u0432\u0430\u043d\u0438\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u0443 \u0441\u0442\u043e\u044f\u0449\u0435\u0439 \u043c\u0430\u0448\u0438\u043d\u044b."), true);
                return done;
            }
            // In-range ids that fail the preconditions are refused without a message.
            return false;
        }
        return super.m_6366_(player, id);
    }
}
