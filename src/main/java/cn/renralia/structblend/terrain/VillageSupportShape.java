/*
 * Builds a support profile for one 16-by-16 block chunk from village patches, protection boxes and
 * sampled terrain heights, then raises terrain density inside that profile. Each column keeps a
 * support top, a bottom and a strength; NaN tops mark unsupported columns. The build methods
 * sample natural heights within RADIUS of each patch and cap tops by protections. They pick a fill
 * per column, and the highest support wins. Optional fluid rules decide per water body whether its
 * core columns get full support, from dry-land contacts around the body, with caller-supplied
 * caching. requestHeights does a dry run to list the columns a real build may sample, and apply is
 * called per block afterwards.
 */
package cn.renralia.structblend.terrain;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** Per-chunk support fill that raises terrain density under and around village patches. */
public final class VillageSupportShape {
    /**
     * Columns where the patch top sits more than this many blocks above the ground are skipped.
     */
    private static final int MAX_DEPTH = 48;
    private static final int MAX_SHORE_DEPTH = 8;

    /**
     * Columns whose squared distance outside a patch reaches 36 are never touched.
     */
    public static final int RADIUS = 6;
    /** Fluid cores need at least this many land contacts, or one per LAND_CONTACT_DENOMINATOR ring columns. */
    static final int MIN_LAND_CONTACTS = 4, LAND_CONTACT_DENOMINATOR = 4;
    /**
     * Checked in long arithmetic, so extreme heights cannot overflow the difference.
     */
    static final int MAX_LAND_HEIGHT_DIFFERENCE = 2;
    /** Fringe columns at or beyond this squared distance are not sampled. */
    private static final int NO_EFFECT_FRINGE_DISTANCE_SQUARED = 32;
    /** Tops outside this band are always sampled, even on the fringe. */
    private static final int SAFE_FRINGE_TOP_LIMIT = 1 << 20;
    private final int minX, minZ;
    /**
     * Indexed as (z - minZ) * 16 + (x - minX), shared with bottoms and strengths.
     */
    private final float[] tops = new float[256];
    private final int[] bottoms = new int[256];
    private final float[] strengths = new float[256];

    private VillageSupportShape(int minX, int minZ) {
        this.minX = minX;
        this.minZ = minZ;
        Arrays.fill(tops, Float.NaN);
    }

    /**
     * Bounds are inclusive; topY is the height the support should reach.
     */
    public record Patch(int minX, int maxX, int minZ, int maxZ, int topY) {}

    /** Column box whose minY caps the support top of the columns it covers. */
    public record Protection(int minX, int maxX, int minZ, int maxZ, int minY) {
        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /** Patches of one water body that share a single land-eligibility decision. */
    record FluidPiece(List<Patch> core, int originalTop, boolean eligible) {
        FluidPiece {
            // The unmodifiable copy keeps later changes to the caller's list out of the piece.
            core = List.copyOf(core);
        }
    }

    /** Fluid pieces and the columns where fluid cores get no support. */
    record FluidRules(List<FluidPiece> pieces, List<Protection> blocked) {
        FluidRules {
            pieces = List.copyOf(pieces);
            blocked = List.copyOf(blocked);
        }
    }

    public static VillageSupportShape build(int minX, int minZ, int minY,
            List<Patch> patches, List<Protection> protections,
            IntBinaryOperator groundHeight) {
        // Surface equals floor, so no column looks like fluid and only plain land fills apply.
        return buildWithHeights(minX, minZ, minY, patches, protections, (x, z) -> {
            int surface = groundHeight.applyAsInt((int) x, (int) z);
            return pack(surface, surface);
        });
    }

    /** Heights pack the surface in the high word and the floor in the low word. */
    public static VillageSupportShape buildWithHeights(int minX, int minZ, int minY,
            List<Patch> patches, List<Protection> protections,
            LongBinaryOperator heights) {
        return buildWithHeights(minX, minZ, minY, patches, protections, null, heights);
    }

    static VillageSupportShape buildWithHeights(int minX, int minZ, int minY,
            List<Patch> patches, List<Protection> protections, FluidRules fluidRules,
            LongBinaryOperator heights) {
        return buildWithHeights(minX, minZ, minY, patches, protections, fluidRules, null, null, heights);
    }

    static VillageSupportShape buildWithHeights(int minX, int minZ, int minY,
            List<Patch> patches, List<Protection> protections, FluidRules fluidRules,
            Function<FluidPiece, Boolean> cachedLandEligibility,
            BiConsumer<FluidPiece, Boolean> cacheLandEligibility, LongBinaryOperator heights) {
        // Keyed by identity because equal-valued patch records must still be told apart; patches
        // outside every piece get no entry and so never count as land in fluid.
        Map<Patch, Boolean> landEligibility = new IdentityHashMap<>();
        if (fluidRules != null) {
            Map<Long, Long> sampled = new HashMap<>();
            var uncached = heights;
            // Memoised per column so eligibility checks and the fill loop never sample the same
            // column twice.
            heights = (x, z) -> sampled.computeIfAbsent(
                    column((int) x, (int) z), ignored -> uncached.applyAsLong(x, z));
            var active = Collections.<Patch>newSetFromMap(new IdentityHashMap<>());
            active.addAll(patches);
            for (FluidPiece piece : fluidRules.pieces) {
                if (piece.core.stream().noneMatch(active::contains)) continue;
                boolean eligible = piece.eligible;
                // A piece flagged ineligible stays ineligible; only eligible ones are confirmed by
                // cache or by counting land contacts.
                if (eligible) {
                    var cached = cachedLandEligibility == null
                            ? null : cachedLandEligibility.apply(piece);
                    if (cached != null) eligible = cached;
                    else {
                        eligible = landEligible(piece, minY, heights);
                        if (cacheLandEligibility != null) cacheLandEligibility.accept(piece, eligible);
                    }
                }
                for (Patch patch : piece.core) landEligibility.put(patch, eligible);
            }
        }
        var shape = new VillageSupportShape(minX, minZ);
        var hardLimit = new int[256];
        // Each protection lowers the cap to one below its minY, and overlaps keep the lowest, so a
        // box with minY 70 limits tops to 69.
        Arrays.fill(hardLimit, Integer.MAX_VALUE);
        for (Protection protection : protections) {
            for (int z = Math.max(minZ, protection.minZ);
                    z <= Math.min(minZ + 15, protection.maxZ); z++) {
                for (int x = Math.max(minX, protection.minX);
                        x <= Math.min(minX + 15, protection.maxX); x++) {
                    int i = (z - minZ << 4) | (x - minX);
                    hardLimit[i] = Math.min(hardLimit[i], protection.minY - 1);
                }
            }
        }
        boolean effect = false;
        var naturalTops = new long[256];
        var sampledTops = new boolean[256];
        for (Patch patch : patches) {
            for (int z = Math.max(minZ, patch.minZ - RADIUS);
                    z <= Math.min(minZ + 15, patch.maxZ + RADIUS); z++) {
                // Distance outside the patch along z, zero for rows inside it.
                int coreDz = Math.max(Math.max(patch.minZ - z, 0), z - patch.maxZ);
                for (int x = Math.max(minX, patch.minX - RADIUS);
                        x <= Math.min(minX + 15, patch.maxX + RADIUS); x++) {
                    int coreDx = Math.max(Math.max(patch.minX - x, 0), x - patch.maxX);
                    int coreDistanceSquared = coreDx * coreDx + coreDz * coreDz;
                    if (coreDistanceSquared >= RADIUS * RADIUS) continue;
                    int local = (z - minZ << 4) | (x - minX);
                    int top = Math.min(patch.topY, hardLimit[local]);
                    if (top < minY) continue;
                    // Fringe offsets such as 5 by 3 (squared 34) are skipped unless the top lies
                    // beyond plus or minus 2^20.
                    boolean nearOrExtreme = coreDistanceSquared < NO_EFFECT_FRINGE_DISTANCE_SQUARED
                            || top < -SAFE_FRINGE_TOP_LIMIT || top > SAFE_FRINGE_TOP_LIMIT;
                    if (!nearOrExtreme) continue;
                    if (!sampledTops[local]) {
                        naturalTops[local] = heights.applyAsLong(x, z);
                        sampledTops[local] = true;
                    }
                    // Floor is the solid bottom and surface the fluid top, so fluidExtension is
                    // positive only over fluid.
                    int ground = floor(naturalTops[local]);
                    int depth = top - ground;
                    int fluidExtension = surface(naturalTops[local]) - ground;
                    /** Shallow shores over fluid are filled like land when the gap is at most
                     *  MAX_SHORE_DEPTH and the top reaches the fluid surface. */
                    boolean shallowShore = fluidExtension > 0
                            && top >= surface(naturalTops[local])
                            && depth >= 1 && depth <= MAX_SHORE_DEPTH;
                    // Full support only on core columns of an eligible piece, outside blocked
                    // boxes, with the top at most one below the fluid surface.
                    boolean landInFluid = coreDistanceSquared == 0 && fluidExtension > 0
                            && Boolean.TRUE.equals(landEligibility.get(patch))
                            && depth >= 1 && top >= surface(naturalTops[local]) - 1L
                            && !blocked(fluidRules, x, z);
                    // Plain fills are skipped over fluid deeper than two blocks or when the gap is
                    // two blocks or less.
                    if (ground < minY || (!landInFluid && !shallowShore
                            && (fluidExtension > 2 || depth <= 2))
                            || depth > MAX_DEPTH) continue;
                    // Squared distance 9 gives 1 - 3/6 = 0.5.
                    double falloff = 1 - Math.sqrt(coreDistanceSquared) / RADIUS;
                    double strength = SlopeVariation.fillWeight(falloff, x, z);
                    float support;
                    if (landInFluid) {
                        strength = 1;
                        support = top;
                    } else if (shallowShore) {
                        /** Rounded to whole blocks; shores that end up below one block are skipped. */
                        support = (float) Math.min(top, ground + Math.floor(
                                depth * strength + 0.5));
                        if (support < ground + 1) continue;
                    } else {
                        // Depth 10 at strength 0.05 fills 0.5 blocks, below the 0.75 cutoff.
                        support = (float) (ground + depth * strength);
                        /** Skip fills too small to matter. */
                        if (support - ground < 0.75) continue;
                    }
                    // Highest support wins; on ties the stronger fill wins, otherwise the earlier
                    // patch stays.
                    if (Float.isNaN(shape.tops[local])
                            || support > shape.tops[local]
                            || support == shape.tops[local]
                            && (float) strength > shape.strengths[local]) {
                        shape.tops[local] = support;
                        // The fade zone starts two blocks below ground but never below minY.
                        shape.bottoms[local] = Math.max(minY, ground - 2);
                        shape.strengths[local] = (float) strength;
                        effect = true;
                    }
                }
            }
        }
        // Null tells callers that no column gained support.
        return effect ? shape : null;
    }

    /** Requests every column that building this shape could sample. */
    static void requestHeights(int minX, int minZ, int minY, List<Patch> patches,
            List<Protection> protections, FluidRules fluidRules, BiConsumer<Integer, Integer> request) {
        requestHeights(minX, minZ, minY, patches, protections, fluidRules, null, request);
    }

    static void requestHeights(int minX, int minZ, int minY, List<Patch> patches,
            List<Protection> protections, FluidRules fluidRules,
            Function<FluidPiece, Boolean> cachedLandEligibility,
            BiConsumer<Integer, Integer> request) {
        /** A dry build run reports the natural columns the shape samples. */
        buildWithHeights(minX, minZ, minY, patches, protections, (x, z) -> {
            request.accept((int) x, (int) z); return 0L;
        });
        /** Land rings of eligible, uncached pieces touching these patches. */
        var active = Collections.<Patch>newSetFromMap(new IdentityHashMap<>());
        active.addAll(patches);
        // fluidRules must be non-null here; each eligible, uncached piece touching these patches
        // has its whole ring requested, covering all columns landEligible could read.
        for (FluidPiece piece : fluidRules.pieces) {
            if (!piece.eligible || (cachedLandEligibility != null &&
                    cachedLandEligibility.apply(piece) != null) ||
                    piece.core.stream().noneMatch(active::contains)) continue;
            for (long column : landColumns(piece)) {
                request.accept((int) (column >> 32), (int) column);
            }
        }
    }

    static boolean landEligible(FluidPiece piece, int minY, LongBinaryOperator heights) {
        if (!piece.eligible) return false;
        var columns = landColumns(piece);
        int range = columns.size();
        // With a 3-by-3 core the ring is 25 columns, so required is max(4, ceil(25 / 4)) = 7.
        int required = Math.max(MIN_LAND_CONTACTS,
                (int) ((range + LAND_CONTACT_DENOMINATOR - 1L)
                        / LAND_CONTACT_DENOMINATOR));
        if (range < required) return false;
        int contacts = 0, remaining = range;
        for (long column : columns) {
            --remaining;
            long sample = heights.applyAsLong((int) (column >> 32), (int) column);
            int terrain = floor(sample);
            /** A contact is dry terrain at or above minY within MAX_LAND_HEIGHT_DIFFERENCE
             * of the fluid's original top. */
            if (terrain < minY || surface(sample) != terrain
                    || Math.abs((long) terrain - piece.originalTop)
                            > MAX_LAND_HEIGHT_DIFFERENCE) {
                // Gives up as soon as the columns left cannot reach the required count.
                if (contacts + remaining < required) return false;
                continue;
            }
            // Returns true as soon as enough contacts are found, leaving later columns unsampled.
            if (++contacts >= required) return true;
        }
        return false;
    }

    /**
     * Union of every core patch grown by one block, core columns included, with the set removing
     * overlaps.
     */
    static Set<Long> landColumns(FluidPiece piece) {
        var columns = new HashSet<Long>();
        for (Patch patch : piece.core) {
            for (int z = patch.minZ - 1; z <= patch.maxZ + 1; z++) {
                for (int x = patch.minX - 1; x <= patch.maxX + 1; x++) {
                    columns.add(column(x, z));
                }
            }
        }
        return columns;
    }

    private static boolean blocked(FluidRules rules, int x, int z) {
        for (Protection protection : rules.blocked) {
            if (protection.contains(x, z)) return true;
        }
        return false;
    }

    private static long column(int x, int z) {
        // Masking z stops a negative z from sign-extending over x: x = 1, z = -1 packs to
        // 0x00000001_FFFFFFFF.
        return ((long) x << 32) | (z & 0xffff_ffffL);
    }

    private static long pack(int surface, int floor) {
        return ((long) surface << 32) | (floor & 0xffff_ffffL);
    }

    /**
     * The arithmetic shift keeps negative surfaces negative.
     */
    private static int surface(long pair) { return (int) (pair >> 32); }
    private static int floor(long pair) { return (int) pair; }

    public boolean contains(int x, int z) {
        return x >= minX && x < minX + 16 && z >= minZ && z < minZ + 16;
    }

    /**
     * Maximum bounds are inclusive, and the chunk spans minX to minX + 15.
     */
    public boolean intersects(int minBlockX, int maxBlockX, int minBlockZ, int maxBlockZ) {
        return maxBlockX >= minX && minBlockX < minX + 16
                && maxBlockZ >= minZ && minBlockZ < minZ + 16;
    }

    /**
     * With top 70, bottom 60 and strength 1: y = 69 yields 4.0, y = 70 yields 2.0, y = 61 yields
     * 2.0, and y = 60 yields 0, leaving density as it was.
     */
    public double apply(double density, int x, int y, int z) {
        if (x < minX || x >= minX + 16 || z < minZ || z >= minZ + 16) return density;
        int local = (z - minZ << 4) | (x - minX);
        float top = tops[local];
        if (Float.isNaN(top) || y > top || y < bottoms[local]) return density;
        double upperFade = clamp((top + 1.0 - y) / 2.0);
        double lowerFade = clamp((y - bottoms[local]) / 2.0);
        // Taking the maximum means support can only raise density, never lower it.
        return Math.max(density, 4.0 * strengths[local] * upperFade * lowerFade);
    }

    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }
}
