/*
 * Compares the biome each loaded chunk holds in every block column at quart y 0 with the biome the
 * generator's source gives for the same world quart coordinates, using a sampler taken from the
 * level. It throws on the first mismatch, so the constant passed flag in the returned map only
 * means no column failed. The probe also counts columns where a lookup with chunk-local indices
 * returns a different holder. That count is reported only and never fails the check.
 */
package com.torvatia.lastdays.worldgen.debug;

import com.torvatia.lastdays.worldgen.PNWChunkGenerator;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

/** Verifies the persisted biome container against the final source on the live server. */
public final class BiomeConsistencyProbe {
	public static Map<String, Object> check(ServerLevel level, PNWChunkGenerator generator,
	                                        Collection<LevelChunk> chunks) {
		var sampler = level.m_7726_().m_214994_().m_224579_();
		Set<String> biomes = new TreeSet<>();
		int cells = 0, surfaceSamples = 0, wrongCoordinateSamples = 0;
		for (LevelChunk chunk : chunks) {
			int startX = chunk.m_7697_().m_45604_(), startZ = chunk.m_7697_().m_45605_();
			for (int z = 0; z < 16; ++z)
				for (int x = 0; x < 16; ++x) {
					int quartX = QuartPos.m_175400_(startX + x), quartZ = QuartPos.m_175400_(startZ + z);
					Holder<Biome> actual = chunk.m_203495_(quartX, 0, quartZ);
					Holder<Biome> expected = generator.m_62218_()
							.m_203407_(quartX, 0, quartZ, sampler);
					if (!actual.equals(expected))
						throw new IllegalStateException("Stale native biome at " + (startX + x) + ","
								+ (startZ + z) + ": " + actual.m_203543_()
								+ " != " + expected.m_203543_());
					++surfaceSamples;
					if (!actual.equals(chunk.m_203495_(x, 0, z))) ++wrongCoordinateSamples;
					// Only columns whose local x and z are both multiples of 4 count as cells, so
					// a full chunk adds 16 cells for its 256 samples. The biome key of each cell
					// goes into a sorted set of names.
					if ((x & 3) == 0 && (z & 3) == 0) {
						++cells;
						biomes.add(actual.m_203543_().orElseThrow().m_135782_().toString());
					}
				}
		}
		return Map.of("passed", true, "chunks", chunks.size(), "quartCells", cells,
				"surfaceSamples", surfaceSamples, "oldCoordinateMismatches", wrongCoordinateSamples,
				"biomes", biomes, "method",
				"persisted native biomes against final settlement-aware source; world quart coordinates");
	}
}
