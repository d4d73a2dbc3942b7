/*
 * The combat zone of a challenge: the blocks within radius of a centre block, along all three axes,
 * in one dimension. A point is inside when it lies in one of those blocks, so a centre at x 10 with
 * radius 2 holds x from 8.0 up to, but not including, 13.0. The box, radius included, must stay
 * within the world's 30,000,000-block limit on every axis, else the constructor refuses it.
 */
package com.sx.sporeaimod;

import java.util.Objects;

public record ChallengeArea(String dimension, int x, int y, int z, int radius) {
    private static final long LIMIT = 30_000_000L;

    /** Tells whether the chunk at chunkX, chunkZ of the dimension is loaded. */
    @FunctionalInterface
    public interface ChunkCheck {
        boolean loaded(String dimension, int chunkX, int chunkZ);
    }

    public ChallengeArea {
        Objects.requireNonNull(dimension);
        if (radius < 1 || Math.abs((long) x) + radius > LIMIT || Math.abs((long) y) + radius > LIMIT
                || Math.abs((long) z) + radius > LIMIT)
            throw new IllegalArgumentException("challenge area out of bounds");
    }

    public boolean contains(String dimension, double x, double y, double z) {
        return this.dimension.equals(dimension) && within(x, this.x) && within(y, this.y) && within(z, this.z);
    }

    private boolean within(double value, int centre) {
        return value >= centre - radius && value < centre + radius + 1;
    }

    /** Whether the two boxes share a block; areas in different dimensions never overlap. */
    public boolean overlaps(ChallengeArea other) {
        return dimension.equals(other.dimension) && Math.abs(x - other.x) <= radius + other.radius
                && Math.abs(y - other.y) <= radius + other.radius && Math.abs(z - other.z) <= radius + other.radius;
    }

    /** Whether every chunk under the area passes the check. */
    public boolean allChunksLoaded(ChunkCheck check) {
        for (int chunkX = Math.floorDiv(x - radius, 16); chunkX <= Math.floorDiv(x + radius, 16); chunkX++)
            for (int chunkZ = Math.floorDiv(z - radius, 16); chunkZ <= Math.floorDiv(z + radius, 16); chunkZ++)
                if (!check.loaded(dimension, chunkX, chunkZ)) return false;
        return true;
    }
}
