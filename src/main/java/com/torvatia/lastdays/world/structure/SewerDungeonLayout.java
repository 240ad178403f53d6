/*
 * Holds the fixed layout of a sewer dungeon as offsets from an origin, with its floor at FLOOR, so
 * one table of guards and caches serves both placement and reporting. Guards and caches stand one
 * block above the floor. Marker lets a cache block carry its origin, zone and reward flag in a
 * tag, and on load it accepts the tag only if it matches one of CACHES at that block. managed
 * bounds the volume that belongs to the dungeon, and describe exports the same data as maps and
 * arrays.
 */
package com.torvatia.lastdays.world.structure;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class SewerDungeonLayout {
    /**
     * Written into every Marker tag; changing it makes load reject all markers saved under another
     * value.
     */
    public static final int VERSION = 1;

    public static final int FLOOR = -38;

    /**
     * x and z are offsets from the origin; zone groups a guard with the caches of the same zone,
     * 0, 1 or 2 in the tables.
     */
    public record Guard(int x, int z, int zone) {
        public BlockPos feet(BlockPos origin) {
            return origin.m_7918_(x, FLOOR + 1, z);
        }
    }

    public record Cache(int x, int z, int zone, boolean reward, String placement, String table, String title) {
        public BlockPos at(BlockPos origin) {
            return origin.m_7918_(x, FLOOR + 1, z);
        }

        /**
         * The approach and anchor points are one and two blocks further along x than the cache.
         * role carries the bare table name, and table carries the prefixed id.
         */
        public Map<String, Object> describe() {
            return Map.of(
                    "at", new int[] {x, FLOOR + 1, z},
                    "approach", new int[] {x + 1, FLOOR + 1, z},
                    "anchor", new int[] {x + 2, FLOOR + 1, z},
                    "placement", placement, "role", table,
                    "table", "lastdays:storage/" + table);
        }
    }

    public static final List<Guard> GUARDS = List.of(
            new Guard(54, -34, 0),
            new Guard(44, -40, 0),
            new Guard(48, -4, 1),
            new Guard(48, 8, 1),
            new Guard(8, 6, 2),
            new Guard(-24, 30, 2),
            new Guard(-20, 40, 2));

    /**
     * All three reward caches are in zone 2, the same zone as the last three guards.
     */
    public static final List<Cache> CACHES = List.of(
            new Cache(72, -32, 0, false, "shelter_cache", "sewer_supplies",
                    "Служебная раздевалка"),
            new Cache(40, -32, 0, false, "utility_crate", "sewer_tools",
                    "Запас ремонтной бригады"),
            new Cache(58, 12, 1, false, "utility_crate", "sewer_supplies",
                    "Припасы насосной"),
            new Cache(-2, 10, 2, false, "medical_cabinet", "sewer_first_aid",
                    "Аптечка диспетчерской"),
            new Cache(-28, 40, 2, true, "military_armory", "sewer_armory",
                    "Охраняемый склад · оружие"),
            new Cache(-28, 28, 2, true, "military_primary", "sewer_equipment",
                    "Охраняемый склад · снаряжение"),
            new Cache(-16, 40, 2, true, "medical_cabinet", "sewer_medical",
                    "Охраняемый склад · медицина"));

    private SewerDungeonLayout() {}

    public record Marker(BlockPos origin, int zone, boolean reward) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Version", VERSION);
            tag.m_128356_("Origin", origin.m_121878_());
            tag.m_128405_("Zone", zone);
            tag.m_128379_("Reward", reward);
            return tag;
        }

        public static Marker load(CompoundTag tag, BlockPos at) {
            // A wrong version or a failed Origin check gives null rather than an exception.
            if (tag.m_128451_("Version") != VERSION || !tag.m_128425_("Origin", 4)) {
                return null;
            }
            BlockPos origin = BlockPos.m_122022_(tag.m_128454_("Origin"));
            int zone = tag.m_128451_("Zone");
            boolean reward = tag.m_128471_("Reward");
            // The marker is kept only if some cache with the same zone and reward flag maps,
            // through cache.at, from the stored origin to exactly this block; a tag read at any
            // other block gives null.
            return CACHES.stream().anyMatch(cache -> cache.zone == zone && cache.reward == reward
                    && cache.at(origin).equals(at)) ? new Marker(origin, zone, reward) : null;
        }
    }

    /**
     * The bounds are inclusive on point minus origin: x -110..94, z -78..50, and y
     * FLOOR-2..FLOOR+7, which is -40..-31, so a point at relative y -30 is outside.
     */
    public static boolean managed(BlockPos origin, BlockPos point) {
        int x = point.m_123341_() - origin.m_123341_();
        int y = point.m_123342_() - origin.m_123342_();
        int z = point.m_123343_() - origin.m_123343_();
        return x >= -110 && x <= 94 && z >= -78 && z <= 50 && y >= FLOOR - 2 && y <= FLOOR + 7;
    }

    /**
     * The two reserves bracket the entry column (84, -74) and the exit column (-112, 22) that
     * describe reports.
     */
    public static List<MetroPiece.SurfaceReserve> accessReservations() {
        return List.of(
                new MetroPiece.SurfaceReserve(79, 90, -78, -42),
                new MetroPiece.SurfaceReserve(-116, -101, 2, 40));
    }

    /**
     * Each room is given as four numbers, and guards are exported as x, floor+1, z, zone. Storage
     * reuses Cache.describe, and entry and exit sit 27 above the floor, at y -11.
     */
    public static Map<String, Object> describe() {
        return Map.of(
                "version", VERSION,
                "floorY", FLOOR,
                "entry", new int[] {84, FLOOR + 27, -74},
                "exit", new int[] {-112, FLOOR + 27, 22},
                "rooms", List.of(new int[] {70, -46, 90, -30}, new int[] {38, -44, 60, -28}, new int[] {28, -12, 62, 14},
                        new int[] {-4, -10, 16, 12}, new int[] {-32, 24, -12, 46}),
                "guards", GUARDS.stream().map(guard -> new int[] {guard.x, FLOOR + 1, guard.z, guard.zone}).toList(),
                "storage", CACHES.stream().map(Cache::describe).toList());
    }
}
