/*
 * Searches outward from the parking spot of each fuel-station vehicle bay for a road surface
 * outside the station, using real block collision shapes. surface reads and caches each column's
 * top block. clear checks the 3x3 window around a column for flatness and room for a vehicle box
 * in both orientations. search runs a breadth-first walk over paved columns until it reaches
 * asphalt that PNWRoadNetwork counts as road beyond a rectangle around the station.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.block.entity.StorageBlockEntity;
import com.torvatia.lastdays.worldgen.PNWChunkGenerator;
import com.torvatia.lastdays.worldgen.PNWRoadNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Native vehicle-hitbox clearance from each fuel bay to a road surface outside the station.
 */
public final class VehicleAccessClearanceProbe {
    /**
     * top is the block's y plus its collision shape's highest point; id is the block's registry
     * name.
     */
    private record Surface(double top, String id) {}
    private VehicleAccessClearanceProbe() {}
    /**
     * Bounds are inclusive and limit both the sources and how far the walk may go.
     */
    public static Map<String, Object> check(ServerLevel world, Collection<LevelChunk> chunks, int minX, int maxX, int minZ, int maxZ) {
        ArrayList<Map<String, Object>> reports = new ArrayList<>();
        for (LevelChunk chunk : chunks) for (BlockEntity tile : chunk.m_62954_().values()) if (tile instanceof StorageBlockEntity source && source.vehicleBay() != null && source.isWorldContainer() && source.m_58899_().m_123341_() >= minX && source.m_58899_().m_123341_() <= maxX && source.m_58899_().m_123343_() >= minZ && source.m_58899_().m_123343_() <= maxZ) {
            // A source is kept only when the block at m_122029_ next to it is loaded and holds a
            // fuel-station StorageBlockEntity.
            BlockPos fuel = source.m_58899_().m_122029_(); if (!world.m_46805_(fuel) || !(world.m_7702_(fuel) instanceof StorageBlockEntity station) || !station.isFuelStation()) continue;
            reports.add(search(world, source, minX, maxX, minZ, maxZ));
        }
        return Map.of("stations", reports, "method", "Native collision shapes; paved centre, loaded 3x3 support within one block, cardinal neighbours, both cardinal vehicle bounds. " + "Read-only: no entities, items or block edits.", "limits", "Clearance and connected surface only. Turning while moving, steering, real network riders and natural restoration are unverified.");
    }
    /**
     * Paved means any asphalt variant, the border block or one of the five listed vanilla blocks.
     */
    private static boolean paved(String id) { return id.startsWith("lastdays:block_asphalt") || id.equals("lastdays:block_border") || Set.of("minecraft:coarse_dirt","minecraft:gray_concrete","minecraft:black_concrete","minecraft:white_concrete","minecraft:yellow_concrete").contains(id); }
    private static Map<String, Object> search(ServerLevel world, StorageBlockEntity source, int minX, int maxX, int minZ, int maxZ) {
        HashMap<Long, Surface> surfaces = new HashMap<>(); HashMap<Long, Boolean> clear = new HashMap<>(); BlockPos start = source.vehicleBay().parking(); BlockPos origin = source.m_58899_().m_7918_(-23, -1, -11);
        // If there is no room at the parking spot itself, the report fails with an empty route.
        if (!clear(world, start.m_123341_(), start.m_123343_(), surfaces)) return Map.of("source", List.of(source.m_58899_().m_123341_(),source.m_58899_().m_123342_(),source.m_58899_().m_123343_()), "passed", false, "status", "starting clearance blocked", "route", List.of(), "steps", 0, "visited", 0);
        long seed = world.m_7726_().m_8481_() instanceof PNWChunkGenerator generator ? generator.configuredSeed() : world.m_7328_(); PNWRoadNetwork roads = PNWRoadNetwork.forSeed(seed);
        ArrayDeque<BlockPos> pending = new ArrayDeque<>(); HashMap<BlockPos, BlockPos> previous = new HashMap<>(); pending.add(start); previous.put(start, null); BlockPos target = null;
        // The walk stops once 4096 columns are known. A target is asphalt within its road type's
        // surfaceBlockRange and outside x origin−4..origin+31 and z origin−4..origin+25; the start
        // itself can qualify.
        while (!pending.isEmpty() && previous.size() < 4096) { BlockPos point = pending.remove(); Surface floor = surface(world, point.m_123341_(), point.m_123343_(), surfaces); var road = roads.nearestRoad(point.m_123341_(), point.m_123343_()); if (floor != null && floor.id().startsWith("lastdays:block_asphalt") && road.isRoad() && road.distance() <= road.type().surfaceBlockRange() && (point.m_123341_() < origin.m_123341_() - 4 || point.m_123341_() > origin.m_123341_() + 31 || point.m_123343_() < origin.m_123343_() - 4 || point.m_123343_() > origin.m_123343_() + 25)) { target = point; break; }
            // Neighbours stay two blocks inside the bounds, so clear's 3x3 window stays within
            // them. Each must be paved, have a top within 1.01 of the current top and pass clear,
            // which is cached per column.
            for (Direction direction : Direction.Plane.HORIZONTAL) { BlockPos next = point.m_121945_(direction); if (next.m_123341_() < minX + 2 || next.m_123341_() > maxX - 2 || next.m_123343_() < minZ + 2 || next.m_123343_() > maxZ - 2 || previous.containsKey(next)) continue; Surface nextFloor = surface(world, next.m_123341_(), next.m_123343_(), surfaces); if (floor == null || nextFloor == null || !paved(nextFloor.id()) || Math.abs(nextFloor.top() - floor.top()) > 1.01) continue; long key = ChunkPos.m_45589_(next.m_123341_(), next.m_123343_()); if (!clear.computeIfAbsent(key, ignored -> clear(world, next.m_123341_(), next.m_123343_(), surfaces))) continue; previous.put(next, point); pending.add(next); } }
        // The route follows previous back to the start, whose parent is null, and is reversed.
        // Each point is a block centre at the surface top; with no target the route is empty.
        ArrayList<List<Double>> route = new ArrayList<>(); for (; target != null; target = previous.get(target)) { Surface floor = surface(world, target.m_123341_(), target.m_123343_(), surfaces); route.add(List.of(target.m_123341_() + 0.5D, floor.top(), target.m_123343_() + 0.5D)); } Collections.reverse(route);
        return Map.of("source", List.of(source.m_58899_().m_123341_(),source.m_58899_().m_123342_(),source.m_58899_().m_123343_()), "passed", !route.isEmpty(), "visited", previous.size(), "route", route, "steps", Math.max(0, route.size() - 1));
    }
    private static Surface surface(ServerLevel world, int x, int z, Map<Long, Surface> cache) {
        long key = ChunkPos.m_45589_(x, z); if (cache.containsKey(key)) return cache.get(key);
        // An unloaded chunk returns null without caching, so the column is read again later.
        if (!world.m_7232_(x >> 4, z >> 4)) return null;
        // The column is read one block below the MOTION_BLOCKING_NO_LEAVES height.
        BlockPos pos = new BlockPos(x, world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z); BlockState state = world.m_8055_(pos); VoxelShape shape = state.m_60812_(world, pos);
        // A block with an empty collision shape gives null, and that null is cached.
        Surface result = shape.m_83281_() ? null : new Surface(pos.m_123342_() + shape.m_83297_(Direction.Axis.Y), BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        cache.put(key, result); return result;
    }
    private static boolean clear(ServerLevel world, int x, int z, Map<Long, Surface> cache) {
        // Every one of the nine columns must have a surface, and their tops may differ by at most
        // 1.01.
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE; for (int dx=-1; dx<=1; dx++) for (int dz=-1; dz<=1; dz++) { Surface floor=surface(world,x+dx,z+dz,cache); if(floor==null) return false; low=Math.min(low,floor.top()); high=Math.max(high,floor.top()); } if(high-low>1.01) return false;
        // A 2.3 by 4.65 footprint is tested along z and then along x, rising 2.65 from the highest
        // of the nine tops. For axis 0 the half-extents are 1.15 in x and 2.325 in z.
        for (int axis=0; axis<2; axis++) { double w=(axis==0?2.3D:4.65D)/2, l=(axis==0?4.65D:2.3D)/2; if(!world.m_45772_(new AABB(x+0.5-w,high,z+0.5-l,x+0.5+w,high+2.65D,z+0.5+l))) return false; }
        return true;
    }
}
