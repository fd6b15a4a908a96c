package cn.renralia.structblend.terrain;

import java.util.OptionalInt;
import java.util.function.Predicate;

/**
 * Predicate for a heightmap column scanned from the top down. One predicate resolves the surface
 * and a second resolves the floor, both from one walk; the first matching index of each is kept.
 */
public final class ColumnHeightScan<T> implements Predicate<T> {
    private final Predicate<T> surfacePredicate;
    private final Predicate<T> floorPredicate;
    private final int topExclusive;
    private final int scanSize;
    private int visited;
    private int surfaceIndex = -1;
    private int floorIndex = -1;

    public ColumnHeightScan(Predicate<T> surfacePredicate, Predicate<T> floorPredicate,
                            int topExclusive, int scanSize) {
        this.surfacePredicate = surfacePredicate;
        this.floorPredicate = floorPredicate;
        this.topExclusive = topExclusive;
        this.scanSize = scanSize;
    }

    @Override
    public boolean test(T state) {
        // Indexes count from 0 at the top of the walk. Each call advances one position whether or
        // not it matches.
        int index = visited++;
        if (surfaceIndex < 0 && surfacePredicate.test(state)) {
            surfaceIndex = index;
        }
        if (floorIndex < 0 && floorPredicate.test(state)) {
            floorIndex = index;
        }
        // Stop once both heights are known.
        return surfaceIndex >= 0 && floorIndex >= 0;
    }

    public boolean accepts(OptionalInt terminalHeight) {
        // More calls than scanSize means the walk ran past the column, and the result is rejected.
        if (visited > scanSize) {
            return false;
        }
        boolean bothFound = surfaceIndex >= 0 && floorIndex >= 0;
        if (terminalHeight.isPresent()) {
            // Both heights must be found, and the terminal height must match the last visited
            // index: with topExclusive 320 and 10 visits it must be 311.
            return bothFound && visited > 0
                    && terminalHeight.getAsInt() == topExclusive - visited + 1;
        }
        // Without a terminal height, the walk must have covered all scanSize positions without
        // finding both.
        return !bothFound && visited == scanSize;
    }

    public OptionalInt surfaceHeight() {
        // Index 5 with topExclusive 320 gives 315.
        return surfaceIndex < 0 ? OptionalInt.empty() : OptionalInt.of(topExclusive - surfaceIndex);
    }

    public OptionalInt floorHeight() {
        return floorIndex < 0 ? OptionalInt.empty() : OptionalInt.of(topExclusive - floorIndex);
    }

    public int visited() {
        return visited;
    }
}
