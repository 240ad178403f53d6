/*
 * Keeps, per storage-block site, which utility vehicle is assigned and a generation counter,
 * stored as level saved data. trySpawn derives a site key from dimension, seed and position,
 * records the parking spot, and spawns a vehicle whose UUID is fixed by key and generation. retire
 * clears the vehicle, bumps the generation and stamps the retire time so a respawn must wait.
 * current compares a vehicle's persistent site marker with the assigned UUID, and load and m_7176_
 * carry both maps through NBT lists.
 */
package com.torvatia.lastdays.gameplay;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.entity.UtilityVehicleEntity;
import com.torvatia.lastdays.registry.LDEntityTypes;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VehicleSites extends SavedData
{
    /**
     * A null vehicle marks a retired site; retiredAt is only written to disk for such rows, and
     * generation feeds the next vehicle UUID.
     */
    private record Assignment(UUID vehicle, long generation, long retiredAt)
    {
    }

    private final Map<UUID, Assignment> assigned = new HashMap<>();
    /**
     * Updated on every trySpawn call that passes its first checks, even when no vehicle results.
     */
    private final Map<UUID, BlockPos> locations = new HashMap<>();

    public List<BlockPos> knownLocations()
    {
        return List.copyOf(locations.values());
    }

    public static VehicleSites get(ServerLevel world)
    {
        return world.m_7654_().m_129783_().m_8895_()
                .m_164861_(VehicleSites::load, VehicleSites::new, "lastdays_vehicle_sites");
    }

    /**
     * Retired rows are excluded, so only live assignments count toward the vehicle limit.
     */
    public int count() { return (int)assigned.values().stream().filter(row -> row.vehicle() != null).count(); }

    public static boolean current(UtilityVehicleEntity car)
    {
        if (!(car.m_9236_() instanceof ServerLevel world) || car.m_213877_()) return false;
        CompoundTag marker = car.getPersistentData();
        // Vehicles carrying no site marker are never tied to a site and count as current.
        if (!marker.m_128403_("LastDaysVehicleSite")) return true;
        Assignment row = get(world).assigned.get(marker.m_128342_("LastDaysVehicleSite"));
        // After a retire and respawn the site holds a newer UUID, so the old vehicle is no longer
        // current.
        return row != null && car.m_20148_().equals(row.vehicle());
    }

    public static boolean retire(UtilityVehicleEntity car)
    {
        if (!current(car)) return false;
        CompoundTag marker = car.getPersistentData();
        // current has already passed, so a vehicle without a marker is accepted without touching
        // any row.
        if (!marker.m_128403_("LastDaysVehicleSite")) return true;
        ServerLevel world = (ServerLevel)car.m_9236_();
        VehicleSites data = get(world);
        UUID key = marker.m_128342_("LastDaysVehicleSite");
        Assignment row = data.assigned.get(key);
        // row is non-null because current found it; the clamp keeps the increment from
        // overflowing, e.g. generation 3 becomes 4, changing the next spawned UUID.
        data.assigned.put(key, new Assignment(null, Math.min(Long.MAX_VALUE - 1L, row.generation()) + 1L,
                world.m_7654_().m_129783_().m_46467_()));
        data.m_77762_();
        return true;
    }

    // Stable site id derived from dimension, seed and storage position.
    private static UUID site(ServerLevel world, BlockPos pos)
    {
        return UUID.nameUUIDFromBytes((world.m_46472_().m_135782_() + ":" + world.m_7328_() + ":" + pos.m_121878_())
                .getBytes(StandardCharsets.UTF_8));
    }

    public static UtilityVehicleEntity trySpawn(ServerLevel world, StorageBlockEntity source)
    {
        VehicleBay bay = source.vehicleBay();
        if (bay == null || !source.isWorldContainer() || source.m_58904_() != world || !LastDaysRules.enabled(world)
                || !LastDaysRules.rules(world).m_46207_(LastDaysRules.VEHICLES)
                || !world.m_46805_(bay.parking()) || !world.m_143340_(bay.parking())) return null;

        VehicleSites data = get(world);
        UUID key = site(world, source.m_58899_());
        // put returns the previous position, so the data is only marked when the site is new or
        // its parking moved.
        if (!bay.parking().equals(data.locations.put(key, bay.parking()))) data.m_77762_();
        Assignment previous = data.assigned.get(key);
        long generation = previous == null ? 0L : previous.generation();
        if (previous != null)
        {
            // A site with a live vehicle never spawns a second one.
            if (previous.vehicle() != null) return null;
            int minutes = LastDaysRules.bounded(world, LastDaysRules.VEHICLE_RESPAWN, 0, 10080);
            long now = world.m_7654_().m_129783_().m_46467_();
            // 1200 ticks per minute
            if (minutes == 0 || now < previous.retiredAt() || now - previous.retiredAt() < minutes * 1200L) return null;
            Vec3 parking = Vec3.m_82512_(bay.parking());
            // 1024 is a squared distance, so a living non-spectator player within 32 blocks of the
            // parking point blocks the respawn.
            for (ServerPlayer player : world.m_6907_()) if (player.m_6084_() && !player.m_5833_() && player.m_20238_(parking) < 1024.0D) return null;
        }
        // The count covers only live assignments, so a limit of 0 stops every spawn.
        if (data.count() >= LastDaysRules.bounded(world, LastDaysRules.VEHICLE_LIMIT, 0, 64)) return null;

        // Generation 0 adds no suffix; the same key and generation always yield the same UUID,
        // which lets the next check adopt a vehicle already in the world instead of duplicating
        // it.
        UUID vehicle = UUID.nameUUIDFromBytes(("lastdays:utility_vehicle:" + key
                + (generation == 0L ? "" : ":" + generation)).getBytes(StandardCharsets.UTF_8));
        if (world.m_8791_(vehicle) instanceof UtilityVehicleEntity present)
        {
            data.assigned.put(key, new Assignment(vehicle, generation, 0L)); data.m_77762_();
            return present;
        }

        UtilityVehicleEntity car = LDEntityTypes.UTILITY_VEHICLE.get().m_20615_(world);
        // variety lies in 0..35; e.g. 10 gives Condition 65, Fuel 1600 and wheels, while multiples
        // of 4 spawn without wheels.
        int variety = Math.floorMod(Objects.hash(key, generation), 36);
        // The fresh entity's own save data is overwritten field by field and read back, so the
        // fixed UUID takes effect.
        CompoundTag tag = car.m_20240_(new CompoundTag());
        tag.m_128362_("UUID", vehicle);
        tag.m_128405_("Condition", 55 + variety);
        tag.m_128405_("Fuel", 1200 + variety * 40);
        tag.m_128379_("Battery", true);
        tag.m_128379_("Wheels", variety % 4 != 0);
        tag.m_128379_("Locked", false);
        car.m_20258_(tag);
        Vec3 point = Vec3.m_82539_(bay.parking());
        car.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, bay.yaw(), 0.0F);
        car.m_6853_(true);
        AABB box = car.m_20191_();
        // The first test covers the box grown by one block horizontally; any failure returns null
        // without recording an assignment, so a later call can retry.
        if (!world.m_46832_(BlockPos.m_274561_(box.f_82288_ - 1, box.f_82289_, box.f_82290_ - 1),
                BlockPos.m_274561_(box.f_82291_ + 1, box.f_82292_, box.f_82293_ + 1))
                || !world.m_45756_(car, box)
                || !world.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_).isEmpty()) return null;
        // Every corner of the vehicle must rest on a sturdy floor.
        for (double dx : new double[] { box.f_82288_ + .1, box.f_82291_ - .1 })
        {
            for (double dz : new double[] { box.f_82290_ + .1, box.f_82293_ - .1 })
            {
                // Each sample is inset 0.1 from a corner and taken just below the vehicle's base
                // height.
                BlockPos floor = BlockPos.m_274561_(dx, car.m_20186_() - .1, dz);
                if (!world.m_8055_(floor).m_60783_(world, floor, Direction.UP)) return null;
            }
        }
        // The marker must be set before the entity is added so current can match it later.
        car.getPersistentData().m_128362_("LastDaysVehicleSite", key);
        if (!world.m_7967_(car)) return null;
        // Recorded only after the add succeeds; retiredAt resets to 0 for a live row.
        data.assigned.put(key, new Assignment(vehicle, generation, 0L));
        data.m_77762_();
        return car;
    }

    public static VehicleSites load(CompoundTag tag)
    {
        VehicleSites data = new VehicleSites();
        // Type 10 selects compound entries; rows without Site, or with neither Vehicle nor
        // RetiredAt, are dropped and negative numbers clamp to 0.
        for (Tag value : tag.m_128437_("Assigned", 10))
        {
            CompoundTag row = (CompoundTag)value;
            if (row.m_128403_("Site") && (row.m_128403_("Vehicle") || row.m_128441_("RetiredAt")))
                data.assigned.put(row.m_128342_("Site"), new Assignment(row.m_128403_("Vehicle") ? row.m_128342_("Vehicle") : null,
                        Math.max(0L, row.m_128454_("Generation")), Math.max(0L, row.m_128454_("RetiredAt"))));
        }
        for (Tag value : tag.m_128437_("KnownSites", 10))
        {
            CompoundTag row = (CompoundTag)value;
            if (row.m_128403_("Site")) data.locations.put(row.m_128342_("Site"), BlockPos.m_122022_(row.m_128454_("Parking")));
        }
        return data;
    }

    private void dataLocations(ListTag rows)
    {
        locations.forEach((id, pos) ->
        {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Site", id); row.m_128356_("Parking", pos.m_121878_()); rows.add(row);
        });
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        ListTag rows = new ListTag();
        assigned.forEach((site, assignment) ->
        {
            CompoundTag row = new CompoundTag();
            // RetiredAt is written only when there is no vehicle, matching what load accepts.
            row.m_128362_("Site", site); row.m_128356_("Generation", assignment.generation());
            if (assignment.vehicle() != null) row.m_128362_("Vehicle", assignment.vehicle());
            else row.m_128356_("RetiredAt", assignment.retiredAt());
            rows.add(row);
        });
        tag.m_128365_("Assigned", rows);
        ListTag sites = new ListTag(); dataLocations(sites); tag.m_128365_("KnownSites", sites);
        return tag;
    }
}
