package com.torvatia.lastdays.world.structure;

import java.util.Locale;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * One placeable part of a structure. Lambdas serve as pieces too, so only place is abstract.
 */
@FunctionalInterface
public interface StructurePiece {
    /**
     * Writes the piece through the placer, relative to its origin. False means nothing usable was
     * placed.
     */
    boolean place(StructurePlacer placer, RandomSource random);

    /**
     * Namespaced id handed to the worldgen engine. The default is the class name without its
     * "Piece" suffix in snake case, so HospitalPiece gives "lastdays:hospital". A lambda or nested
     * class takes the name of the class it was written in.
     */
    default String generationId() {
        String name = getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        if (name.indexOf('$') >= 0) name = name.substring(0, name.indexOf('$'));
        if (name.endsWith("Piece") && name.length() > 5) name = name.substring(0, name.length() - 5);
        String path = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return "lastdays:" + (path.isEmpty() ? "piece" : path);
    }

    /**
     * Extra string settings for the worldgen engine; never null, empty unless a piece adds some.
     */
    default Map<String, String> generationParameters() {
        return Map.of();
    }
}
