/*
 * Sends structure pieces and chunk generation either straight to Minecraft code or, when the
 * WorldgenApi engine reports active, through a WorldgenApi context that sees blocks only as text
 * state ids. Each path wraps its target in a Blocks adapter that converts ids with stateId and
 * parse and limits writes through writable. The engine's generate call receives the plain
 * behaviour as a callback. Its result is returned for pieces, and for chunks a false result
 * throws.
 */
package com.torvatia.lastdays.world.structure;

import com.torvatia.lastdays.api.worldgen.WorldgenApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Linked-граница Minecraft для external worldgen. Engine API получает только
 * строковые state IDs без повторов свойств и не видит MC types.
 */
public final class GenerationBridge {
    private GenerationBridge() {}

    /**
     * When the engine is inactive, the piece places itself directly. Otherwise the adapter takes
     * coordinates in the placer's local frame, and the context carries the world position of local
     * (0,0,0) as its origin.
     */
    public static boolean piece(StructurePiece piece, StructurePlacer placer, RandomSource random) {
        if (!WorldgenApi.engine().active()) return piece.place(placer, random);
        BlockPos origin = placer.at(0, 0, 0);
        WorldgenApi.Blocks blocks = new WorldgenApi.Blocks() {
            @Override public String get(int x, int y, int z) { return placer.stateId(x, y, z); }
            @Override public boolean writable(int x, int y, int z) {
                // A write is allowed only if the placer accepts it and, when a world is attached,
                // the world y lies within the world's height bounds, lower bound inclusive and
                // upper bound exclusive.
                int wy = placer.at(x, y, z).m_123342_();
                return placer.acceptsWrite(x, y, z) && (placer.world() == null || wy >= placer.world().m_141937_() && wy < placer.world().m_151558_());
            }
            @Override public boolean set(int x, int y, int z, String state) {
                if (!writable(x, y, z)) return false;
                placer.set(x, y, z, parse(state));
                return true;
            }
        };
        WorldgenApi.Context context = WorldgenApi.Context.create(
                piece.generationId(), placer.generationSeed(), origin.m_123341_(),
                origin.m_123342_(), origin.m_123343_(), blocks, piece.generationParameters());
        return WorldgenApi.engine().generate(context, () -> piece.place(placer, random));
    }

    /**
     * Chunk callbacks use x and z local to the chunk (0–15) but an absolute y, which is why the
     * origin is given as (ox, 0, oz). A read outside the chunk throws, while a write outside
     * returns false.
     */
    public static void chunk(String target, ChunkAccess chunk, long seed, Runnable vanilla) {
        if (!WorldgenApi.engine().active()) { vanilla.run(); return; }
        int ox = chunk.m_7697_().m_45604_(), oz = chunk.m_7697_().m_45605_();
        WorldgenApi.Blocks blocks = new WorldgenApi.Blocks() {
            @Override public boolean writable(int x, int y, int z) {
                return x >= 0 && x < 16 && z >= 0 && z < 16 && y >= chunk.m_141937_() && y < chunk.m_151558_();
            }
            @Override public String get(int x, int y, int z) {
                if (!writable(x, y, z)) throw new IllegalArgumentException("Chunk callback read outside its chunk");
                return stateId(chunk.m_8055_(new BlockPos(ox + x, y, oz + z)));
            }
            @Override public boolean set(int x, int y, int z, String state) {
                if (!writable(x, y, z)) return false;
                chunk.m_6978_(new BlockPos(ox + x, y, oz + z), parse(state), false);
                return true;
            }
        };
        // The context parameters pass the chunk's vertical bounds as decimal strings.
        WorldgenApi.Context context = WorldgenApi.Context.create(target, seed, ox, 0, oz, blocks,
                Map.of("minY", Integer.toString(chunk.m_141937_()), "maxYExclusive", Integer.toString(chunk.m_151558_())));
        // The engine may not leave a chunk silently ungenerated: a false result throws with the
        // target and the chunk position.
        if (!WorldgenApi.engine().generate(context, () -> { vanilla.run(); return true; }))
            throw new IllegalStateException("Chunk generator refused: " + target + " at " + chunk.m_7697_());
    }

    /**
     * A snapshot proxy id wins when one exists. Otherwise the id is the registry name followed by
     * name=value pairs sorted as text, so one state always yields one string whatever order the
     * property map returns. For example, a state with b=x and a=1 becomes "ns:block[a=1,b=x]", and
     * a state with no properties is the bare registry name.
     */
    public static String stateId(BlockState state) {
        String proxy = StructureSnapshotBlockIds.idFor(state);
        if (proxy != null) return proxy;
        List<String> values = new ArrayList<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet())
            values.add(e.getKey().m_61708_() + "=" + propertyName(e.getKey(), e.getValue()));
        Collections.sort(values);
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        return values.isEmpty() ? id : id + "[" + String.join(",", values) + "]";
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String propertyName(Property property, Comparable value) {
        return property.m_6940_(value);
    }

    /**
     * Only lowercase ids with an optional bracketed property list pass the pattern. Pairs are
     * applied in the order written. A repeated name or a pair without exactly one '=' throws.
     * Because split uses -1, "a=" yields an empty value that is passed on to apply, while "a=b=c"
     * yields three parts and is rejected.
     */
    public static BlockState parse(String text) {
        if (text == null || !text.matches("[a-z0-9_.-]+:[a-z0-9_./-]+(?:\\[[a-z0-9_=,.-]+\\])?"))
            throw new IllegalArgumentException("Malformed block state: " + text);
        int start = text.indexOf('[');
        String id = start < 0 ? text : text.substring(0, start);
        BlockState state = StructureBlocks.block(id);
        if (start < 0) return state;
        Set<String> used = new HashSet<>();
        for (String pair : text.substring(start + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=", -1);
            if (kv.length != 2 || !used.add(kv[0])) throw new IllegalArgumentException("Malformed/duplicate property: " + pair);
            Property<?> property = state.m_60734_().m_49965_().m_61081_(kv[0]);
            if (property == null) throw new IllegalArgumentException("Unknown property: " + pair + " on " + id);
            state = apply(state, property, kv[1]);
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to the property's own type, and a value the
     * property cannot parse throws, naming both the property and the value.
     */
    private static <T extends Comparable<T>> BlockState apply(BlockState state, Property<T> property, String value) {
        return state.m_61124_(property, property.m_6215_(value)
                .orElseThrow(() -> new IllegalArgumentException("Invalid " + property.m_61708_() + "=" + value)));
    }
}
