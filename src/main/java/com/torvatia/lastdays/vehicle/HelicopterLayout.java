package com.torvatia.lastdays.vehicle;

import net.minecraft.world.phys.Vec3;

public final class HelicopterLayout {
    public static final int PASSENGERS = 8;

    private HelicopterLayout() {
    }

    // Seats alternate left/right; each pair of seats is one row, rows 12 pixels apart.
    public static Vec3 seat(int index) {
        // Example: seat 7 is in row 3, at x = 13/16 and z = (-6 + 36)/16 = 1.875.
        return new Vec3(index % 2 == 0 ? -13.0 / 16.0 : 13.0 / 16.0, 1.0, (-6 + (index / 2) * 12) / 16.0);
    }
}
