/*
 * Works out, for one 16x16 chunk, how natural terrain should be raised, cut, underpinned or
 * cleared around rigid jigsaw structure pieces and desert pyramids. prepare gathers eligible
 * structure starts, anchors each start to the ground, and turns the pieces' foundation masks into
 * world-space Segment rectangles and ClearanceBox areas. assignSegments then gives each column its
 * nearest segment, and columns samples natural heights through HeightSamples to fill the
 * per-column arrays, returning null when no column changes. Anchors, masks, compactness tests,
 * pyramid bases and marine-platform results are cached in weak-keyed maps shared by all threads.
 * When a ChunkHeightBatch is given, up to six prediction passes run on copies of the plan first,
 * so the missing heights can be fetched in batches before the real pass.
 */
package cn.renralia.structblend.terrain;

import cn.renralia.structblend.Config;
import cn.renralia.structblend.mixin.JigsawStructureAccessor;
import cn.renralia.structblend.mixin.PoolPieceAccessor;
import cn.renralia.structblend.mixin.SinglePoolElementInvoker;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Every per-column array holds 256 entries indexed as (localZ << 4) | localX, so local x 3 and
 * local z 2 map to index 35; the public accessors take world coordinates and subtract the chunk
 * origin.
 */
public final class SurfaceBlendPlan {
    /** The default blend radius around a structure footprint. */
    public static final int RADIUS = 16;

    /** The extended blend radius used for broad underpinned foundations. */
    public static final int BROAD_SUPPORT_RADIUS = 24;

    /** Horizontal distance within which structure pieces can affect a chunk. */
    public static final int REFERENCE_RADIUS = Math.max(RADIUS, BROAD_SUPPORT_RADIUS);

    /** The larger of the reference radius and the village support radius. */
    public static final int MAX_REFERENCE_RADIUS = Math.max(REFERENCE_RADIUS, VillageSupportShape.RADIUS);

    private static final int RADIUS_SQUARED = RADIUS * RADIUS;

    /** Radius over which shallow-water underpins fade out. */
    private static final int WATER_SUPPORT_RADIUS = 6;

    /**
     * Compared against squared distances in columns, so a non-broad shallow-water underpin reaches
     * only columns closer than 6 blocks (squared distance under 36).
     */
    private static final int WATER_SUPPORT_RADIUS_SQUARED =
            WATER_SUPPORT_RADIUS * WATER_SUPPORT_RADIUS;

    /**
     * Clearance fades from full strength at a box edge to zero at 4 blocks, with a smoothstep
     * curve.
     */
    private static final int CLEARANCE_RADIUS = 4;
    private static final int CLEARANCE_RADIUS_SQUARED = CLEARANCE_RADIUS * CLEARANCE_RADIUS;
    /**
     * Sets how far a piece bottom, a support Y or a foundation may sit from the anchor height and
     * still count as ground level; beyond it a lower foundation is treated as deep support.
     */
    private static final int GROUND_LEVEL_TOLERANCE = 4;
    /**
     * Largest gap allowed between a foundation top and the surface for a surface-entrance start or
     * a water-surface piece.
     */
    private static final int SURFACE_ENTRANCE_TOLERANCE = 6;
    /**
     * Deepest water under a foundation that an underpin may fill, measured from the foundation top
     * down to the ocean floor.
     */
    private static final int MAX_WATER_SUPPORT_DEPTH = 48;
    /**
     * A wet anchor also counts as valid when its foundation top sits from 2 below the seabed up to
     * this many blocks above it.
     */
    private static final int MAX_SUBMERGED_SEABED_GAP = 12;
    /**
     * Deep-support foundations more than this many blocks (plus the ground tolerance) below the
     * anchor are dropped.
     */
    private static final int MAX_DEEP_SUPPORT_DEPTH = 48;
    /**
     * Upper bound on batch prediction rounds in prepare; the loop can stop sooner when the batch
     * flush reports false.
     */
    private static final int MAX_PREDICTION_PASSES = 6;

    /**
     * Cached for starts that have no usable anchor, so their pieces are not examined again on
     * later chunks.
     */
    private static final Anchor NO_ANCHOR = new Anchor(false, 0, false, 0);
    /**
     * Shared result for every pyramid site where no sampled column is wet.
     */
    private static final PyramidBase DRY_PYRAMID = new PyramidBase(false, 0);
    /**
     * Guava weak keys compare by identity and drop an entry once its StructureStart is collected,
     * so these caches do not keep finished starts alive.
     */
    private static final ConcurrentMap<StructureStart, Anchor> ANCHORS =
            new MapMaker().weakKeys().makeMap();
    private static final ConcurrentMap<StructureStart, Boolean> COMPACT_RIGID =
            new MapMaker().weakKeys().makeMap();
    private static final ConcurrentMap<StructureStart, Boolean> MARINE_PLATFORMS =
            new MapMaker().weakKeys().makeMap();
    private static final ConcurrentMap<StructureStart, PyramidBase> PYRAMID_BASES =
            new MapMaker().weakKeys().makeMap();
    /**
     * Two-level cache: the outer key is the template manager the piece came from, the inner key is
     * the pool element, so the same element under another manager gets its own mask.
     */
    private static final ConcurrentMap<StructureTemplateManager, ConcurrentMap<SinglePoolElement, FoundationMask>> ELEMENT_MASKS =
            new MapMaker().weakKeys().makeMap();

    /**
     * World-space rectangle with inclusive bounds; foundationY is one above the top foundation
     * block, which is why columns subtracts one before comparing it with terrain.
     */
    private record Segment(
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            int foundationY,
            boolean deepSupport,
            boolean allowUnderpin,
            boolean broadFoundation) {}

    /**
     * Inclusive world-space area where terrain above floorY is to be cleared, with strength fading
     * outward over CLEARANCE_RADIUS.
     */
    private record ClearanceBox(int minX, int maxX, int minZ, int maxZ, int floorY) {}

    /**
     * groundLift is 0 or 1, so groundY is the foundation top or one block above it; for example
     * foundationY 70 with lift 1 gives groundY 70.
     */
    private record Anchor(boolean valid, int foundationY, boolean wet, int groundLift) {
        int groundY() {
            return foundationY - 1 + groundLift;
        }
    }

    private final int minX;
    private final int minZ;
    /**
     * Natural height used for each column after sea-floor substitution; stays 0 for columns
     * columns never visits.
     */
    private final float[] natural = new float[256];
    /**
     * NaN marks a column whose height is left alone; only changes of at least 0.75 blocks replace
     * it.
     */
    private final float[] target = new float[256];
    private final boolean[] deepSupport = new boolean[256];
    private final boolean[] broadSupport = new boolean[256];
    /**
     * assignSegments seeds this with 1 for broad columns; columns then overwrites it with the real
     * fill or shallow-water weight.
     */
    private final float[] underpinStrength = new float[256];
    /**
     * Y of the top foundation block an underpin builds up to; meaningful only where
     * underpinStrength is above zero.
     */
    private final int[] underpinTop = new int[256];
    private final float[] clearanceStrength = new float[256];
    private final int[] clearanceFloor = new int[256];
    /**
     * Set only for columns inside a footprint whose foundation top sits 0 to 2 blocks above
     * natural terrain.
     */
    private final int[] contactTop = new int[256];

    /**
     * Sentinels: NaN target means no change, MAX_VALUE floor means no clearance box has reached
     * the column yet, MIN_VALUE contact means no contact.
     */
    private SurfaceBlendPlan(ChunkPos pos) {
        this.minX = pos.getMinBlockX();
        this.minZ = pos.getMinBlockZ();
        Arrays.fill(this.target, Float.NaN);
        Arrays.fill(this.clearanceFloor, Integer.MAX_VALUE);
        Arrays.fill(this.contactTop, Integer.MIN_VALUE);
    }

    /**
     * Copies every array so a prediction pass can run columns on a throwaway plan without changing
     * the one returned later.
     */
    private SurfaceBlendPlan(SurfaceBlendPlan other) {
        this.minX = other.minX;
        this.minZ = other.minZ;
        System.arraycopy(other.natural, 0, this.natural, 0, 256);
        System.arraycopy(other.target, 0, this.target, 0, 256);
        System.arraycopy(other.deepSupport, 0, this.deepSupport, 0, 256);
        System.arraycopy(other.broadSupport, 0, this.broadSupport, 0, 256);
        System.arraycopy(other.underpinStrength, 0, this.underpinStrength, 0, 256);
        System.arraycopy(other.underpinTop, 0, this.underpinTop, 0, 256);
        System.arraycopy(other.clearanceStrength, 0, this.clearanceStrength, 0, 256);
        System.arraycopy(other.clearanceFloor, 0, this.clearanceFloor, 0, 256);
        System.arraycopy(other.contactTop, 0, this.contactTop, 0, 256);
    }

    /**
     * For every column of this chunk within a segment's radius, keeps the segment at the smallest
     * squared distance and copies its foundation and support flags; the three caller arrays carry
     * per-column results on to columns. Example: a segment spanning x 10..20 with the column's z
     * inside it gives a column at x 5 dx 5, dz 0 and squared distance 25, inside the 256 limit of
     * radius 16.
     */
    private void assignSegments(
            List<Segment> segments,
            int[] bestDistance,
            int[] foundationY,
            boolean[] canUnderpin) {
        // 24 squared plus one, i.e. 577, means no segment; it is at or beyond every radius, so
        // columns skips such columns unless they carry clearance.
        Arrays.fill(bestDistance, REFERENCE_RADIUS * REFERENCE_RADIUS + 1);
        for (Segment segment : segments) {
            // Only segments that allow underpinning and have a broad foundation reach 24 blocks;
            // the rest reach 16.
            int structureRadius =
                    segment.allowUnderpin && segment.broadFoundation
                            ? BROAD_SUPPORT_RADIUS
                            : RADIUS;
            // The scan rectangle is clipped to the chunk, so segments near but outside it still
            // shape the edge columns.
            for (int z = Math.max(minZ, segment.minZ - structureRadius);
                    z <= Math.min(minZ + 15, segment.maxZ + structureRadius);
                    z++) {
                // Distance from the column to the rectangle along z, zero when the column lies
                // within the rectangle's z range.
                int dz = z < segment.minZ ? segment.minZ - z : Math.max(0, z - segment.maxZ);
                for (int x = Math.max(minX, segment.minX - structureRadius);
                        x <= Math.min(minX + 15, segment.maxX + structureRadius);
                        x++) {
                    int dx = x < segment.minX ? segment.minX - x : Math.max(0, x - segment.maxX);
                    int distanceSquared = dx * dx + dz * dz;
                    // Strict comparison: a column exactly radius blocks away (squared 256 for
                    // radius 16) gets nothing.
                    if (distanceSquared >= structureRadius * structureRadius) continue;
                    int index = ((z - minZ) << 4) | (x - minX);
                    // On equal distance the lower foundation wins, so with two equally near pieces
                    // the column follows the lower one.
                    if (distanceSquared < bestDistance[index]
                            || (distanceSquared == bestDistance[index]
                                    && segment.foundationY < foundationY[index])) {
                        bestDistance[index] = distanceSquared;
                        foundationY[index] = segment.foundationY;
                        deepSupport[index] = segment.deepSupport;
                        canUnderpin[index] = segment.allowUnderpin;
                        broadSupport[index] = segment.allowUnderpin && segment.broadFoundation;
                        underpinStrength[index] = broadSupport[index] ? 1.0F : 0.0F;
                    }
                }
            }
        }
    }

    /**
     * Convenience form without batching; every missing height is computed directly during the
     * single pass.
     */
    public static SurfaceBlendPlan prepare(
            ChunkAccess chunk,
            StructureManager structureManager,
            NoiseBasedChunkGenerator generator,
            RandomState randomState) {
        return prepare(chunk, structureManager, generator, randomState, null);
    }

    /**
     * Returns null for void-floored generators, for chunks no eligible piece reaches, and when no
     * column ends up changed; the result is owned by the caller.
     */
    public static SurfaceBlendPlan prepare(
            ChunkAccess chunk,
            StructureManager structureManager,
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            ChunkHeightBatch heightBatch) {
        if (isVoidFloored(generator)) return null;
        ChunkPos pos = chunk.getPos();
        int chunkMinX = pos.getMinBlockX();
        int chunkMinZ = pos.getMinBlockZ();
        List<Segment> segments = new ArrayList<>();
        List<ClearanceBox> clearanceBoxes = new ArrayList<>();
        // The predicate accepts every structure; isEligible does the real filtering.
        for (StructureStart start : structureManager.startsForStructure(pos.x(), pos.z(), structure -> true)) {
            if (!isEligible(start, structureManager)) continue;
            // A rejected marine platform contributes neither segments nor clearance.
            if (shouldRejectMarinePlatform(start, generator, randomState, chunk)) continue;
            // Desert pyramids use a sampled base height instead of an anchor and skip all
            // per-piece handling below.
            if (isDesertPyramid(start)) {
                appendDesertPyramid(segments, start, generator, chunk, randomState, chunkMinX, chunkMinZ);
                continue;
            }
            Anchor anchor = anchorFor(start, generator, chunk, randomState);
            if (!anchor.valid()) continue;
            // Underground-step starts are treated as surface entrances: they may use submerged
            // deep support but never underpinning, since allowUnderpin is passed as the negation.
            boolean surfaceEntrance =
                    start.getStructure().step() == GenerationStep.Decoration.UNDERGROUND_STRUCTURES;
            for (StructurePiece piece : start.getPieces()) {
                // Only rigid single-pool pieces have a template mask; the same test is repeated
                // inside supportMask.
                if (!(piece instanceof PoolElementStructurePiece poolPiece)) continue;
                if (poolPiece.getElement().getProjection() != StructureTemplatePool.Projection.RIGID
                        || !(poolPiece.getElement() instanceof SinglePoolElement)) {
                    continue;
                }
                BoundingBox box = poolPiece.getBoundingBox();
                // Pieces more than REFERENCE_RADIUS (24) blocks from every edge of the chunk
                // cannot reach any of its columns.
                if (!box.intersects(
                        chunkMinX - REFERENCE_RADIUS,
                        chunkMinZ - REFERENCE_RADIUS,
                        chunkMinX + 15 + REFERENCE_RADIUS,
                        chunkMinZ + 15 + REFERENCE_RADIUS)) {
                    continue;
                }
                FoundationMask mask = supportMask(
                        poolPiece,
                        anchor,
                        generator,
                        chunk,
                        randomState);
                if (mask == null) {
                    continue;
                }
                // Clearance is requested when the piece bottom is no more than 6 blocks below the
                // anchor foundation and the piece rises at least 2 above it; with foundationY 70
                // that means minY of at least 64 and maxY of at least 72. The cleared floor is the
                // higher of the anchor ground and two below the piece bottom.
                int bodyTop = box.minY() - 2;
                int headroomTop = anchor.foundationY() + 2;
                if (box.minY() >= anchor.foundationY() - GROUND_LEVEL_TOLERANCE - 2
                        && box.maxY() >= headroomTop) {
                    int headroomBottom = Math.max(anchor.groundY(), bodyTop);
                    if (clearBodyOnly) {
                        appendClearance(clearanceBoxes, poolPiece, mask, headroomBottom, chunkMinX, chunkMinZ);
                    } else {
                        clearanceBoxes.add(new ClearanceBox(
                                box.minX(), box.maxX(), box.minZ(), box.maxZ(), headroomBottom));
                    }
                }
                // Uses the piece origin without the mask layer, and a wider band of 11 blocks, so
                // pieces whose templates start a little off the ground still qualify.
                int supportY = poolPiece.getPosition().getY();
                boolean nearFoundation =
                        Math.abs(supportY - anchor.foundationY()) <= GROUND_LEVEL_TOLERANCE + 7;
                // A submerged support piece belongs to a surface-entrance start and hangs below
                // ground level: with foundationY 70 its bottom lies from 18 up to but not
                // including 66, and its top reaches 66 or higher.
                boolean submergedSupport =
                        surfaceEntrance
                                && box.minY() < anchor.foundationY() - GROUND_LEVEL_TOLERANCE
                                && box.minY() >= anchor.foundationY() - MAX_DEEP_SUPPORT_DEPTH - GROUND_LEVEL_TOLERANCE
                                && box.maxY() >= anchor.foundationY() - GROUND_LEVEL_TOLERANCE;
                if (!nearFoundation && !submergedSupport) continue;
                // submergedSupport lets appendSegments accept a deep foundation, and the wet flag
                // widens which masks count as broad.
                appendSegments(
                        segments,
                        poolPiece,
                        mask,
                        anchor.foundationY(),
                        submergedSupport,
                        !surfaceEntrance,
                        anchor.wet(),
                        chunkMinX,
                        chunkMinZ);
            }
        }
        // Nothing to blend or clear, so no plan object is built.
        if (segments.isEmpty() && clearanceBoxes.isEmpty()) return null;
        SurfaceBlendPlan plan = new SurfaceBlendPlan(pos);
        // Scratch arrays filled once by assignSegments and only read afterwards, so every
        // prediction pass and the final pass see the same nearest-segment data.
        int[] bestDistance = new int[256];
        int[] foundationY = new int[256];
        boolean[] canUnderpin = new boolean[256];
        plan.assignSegments(segments, bestDistance, foundationY, canUnderpin);
        // Overlapping boxes combine per column as the strongest fade and the lowest floor.
        // Example: squared distance 4 gives distance 2/4 = 0.5, blend 0.5 and strength 0.25 × 2.0
        // = 0.5; squared distance 1 gives blend 0.75 and strength 0.84375.
        for (ClearanceBox box : clearanceBoxes) {
            for (int z = Math.max(chunkMinZ, box.minZ - CLEARANCE_RADIUS);
                    z <= Math.min(chunkMinZ + 15, box.maxZ + CLEARANCE_RADIUS);
                    z++) {
                int dz = z < box.minZ ? box.minZ - z : Math.max(0, z - box.maxZ);
                for (int x = Math.max(chunkMinX, box.minX - CLEARANCE_RADIUS);
                        x <= Math.min(chunkMinX + 15, box.maxX + CLEARANCE_RADIUS);
                        x++) {
                    int dx = x < box.minX ? box.minX - x : Math.max(0, x - box.maxX);
                    int distanceSquared = dx * dx + dz * dz;
                    if (distanceSquared >= CLEARANCE_RADIUS_SQUARED) continue;
                    double distance = Math.sqrt(distanceSquared) / CLEARANCE_RADIUS;
                    double blend = 1.0 - distance;
                    float strength = (float) (blend * blend * (3.0 - 2.0 * blend));
                    int index = ((z - chunkMinZ) << 4) | (x - chunkMinX);
                    plan.clearanceStrength[index] = Math.max(plan.clearanceStrength[index], strength);
                    plan.clearanceFloor[index] = Math.min(plan.clearanceFloor[index], box.floorY);
                }
            }
        }
        // Each prediction pass runs columns on a copy with a predicting HeightSamples, which
        // records heights the batch lacks as requests instead of computing them one by one; flush
        // then fetches them, and the loop ends early once flush returns false.
        if (heightBatch != null) {
            for (int pass = 0; pass < MAX_PREDICTION_PASSES; pass++) {
                HeightSamples probe = new HeightSamples(
                        generator,
                        chunk,
                        randomState,
                        chunkMinX,
                        chunkMinZ,
                        heightBatch,
                        true);
                HeightQueryDiagnostics.withoutCounters(() -> columns(
                        new SurfaceBlendPlan(plan),
                        bestDistance,
                        foundationY,
                        canUnderpin,
                        probe,
                        generator));
                HeightQueryDiagnostics.predictionPass();
                // After the first pass, the fine 4-block grid of every touched 8-block quadrant is
                // requested too, ahead of any steep-relief lookup that would need it.
                if (pass == 0 && speculativeFineGrid) probe.requestFineGrid();
                if (!heightBatch.flush()) break;
            }
        }
        // Final pass on the real plan: heights still absent from the batch are computed through
        // SurfaceHeightCache, so no placeholder values reach the result.
        return columns(plan, bestDistance, foundationY, canUnderpin, new HeightSamples(
                generator,
                chunk,
                randomState,
                chunkMinX,
                chunkMinZ,
                heightBatch,
                false), generator);
    }

    /**
     * Returns null for pieces that cannot support terrain: non-rigid or non-single elements, empty
     * masks, masks with no vertical body unless the anchor is wet and the base is solid and broad,
     * open bases on a dry anchor, and loose wood resting at a water surface.
     */
    private static FoundationMask supportMask(
            PoolElementStructurePiece piece,
            Anchor anchor,
            NoiseBasedChunkGenerator generator,
            ChunkAccess chunkAccess,
            RandomState randomState) {
        if (piece.getElement().getProjection() != StructureTemplatePool.Projection.RIGID
                || !(piece.getElement() instanceof SinglePoolElement single)) {
            return null;
        }
        FoundationMask mask = maskFor(piece, single);
        if (mask.isEmpty()
                || (!mask.hasVerticalBody()
                            && (!anchor.wet() || !mask.hasSolidBase() || !mask.isBroad()))
                || (mask.hasOpenBase() && !anchor.wet())
                || isLooseWoodAtWaterSurface(mask, piece, generator, chunkAccess, randomState)) {
            return null;
        }
        return mask;
    }

    /**
     * Lists the pieces this plan already supports, only for starts whose terrain adaptation is not
     * NONE; returns an immutable empty list when there are none, and a fresh ArrayList otherwise.
     */
    public static List<PoolElementStructurePiece> coveredPieces(
            ChunkAccess chunk,
            StructureManager structureManager,
            NoiseBasedChunkGenerator generator,
            RandomState randomState) {
        if (!replaceVanillaBeard || isVoidFloored(generator)) return List.of();
        ChunkPos pos = chunk.getPos();
        List<PoolElementStructurePiece> covered = List.of();
        for (StructureStart start : structureManager.startsForStructure(pos.x(), pos.z(),
                structure -> structure.terrainAdaptation() != TerrainAdjustment.NONE)) {
            if (!isEligible(start, structureManager) || isDesertPyramid(start)) continue;
            if (shouldRejectMarinePlatform(start, generator, randomState, chunk)) continue;
            Anchor anchor = anchorFor(start, generator, chunk, randomState);
            if (!anchor.valid()) continue;
            for (StructurePiece piece : start.getPieces()) {
                if (!(piece instanceof PoolElementStructurePiece poolPiece)
                        || !piece.isCloseToChunk(pos, 12)) continue;
                FoundationMask mask =
                        supportMask(poolPiece, anchor, generator, chunk, randomState);
                if (mask == null) continue;
                BoundingBox box = poolPiece.getBoundingBox();
                // Stricter than prepare: origin plus mask layer must be within 4 of the anchor
                // foundation, the bottom no more than 6 below it and the top at least 2 above it.
                int supportY = poolPiece.getPosition().getY() + mask.layer();
                if (Math.abs(supportY - anchor.foundationY()) > GROUND_LEVEL_TOLERANCE
                        || box.minY() < anchor.foundationY() - GROUND_LEVEL_TOLERANCE - 2
                        || box.maxY() < anchor.foundationY() + 2) continue;
                // The list is allocated only when the first covered piece is found.
                if (covered.isEmpty()) covered = new ArrayList<>();
                covered.add(poolPiece);
            }
        }
        return covered;
    }

    /** Runtime switch; when disabled, no pieces are reported as covered. */
    static volatile boolean replaceVanillaBeard = true;

    /** When set, the first prediction pass also requests the fine grid around touched coarse cells. */
    static volatile boolean speculativeFineGrid = true;

    /** Clears the cached masks, anchors and marine-platform results for tests. */
    static void clearMaskCachesForTest() {
        FoundationMask.clearCacheForTest();
        ELEMENT_MASKS.clear();
        ANCHORS.clear();
        MARINE_PLATFORMS.clear();
    }

    /** When set, clearance follows the mask's body runs instead of the whole bounding box. */
    static volatile boolean clearBodyOnly = true;

    /**
     * Computes each column's natural height, fill or cut target, underpin, contact and clearance
     * from the nearest-segment arrays and the height samples, writing into plan; returns the plan
     * if any column changed and null otherwise.
     */
    private static SurfaceBlendPlan columns(
            SurfaceBlendPlan plan,
            int[] bestDistance,
            int[] foundationY,
            boolean[] canUnderpin,
            HeightSamples heightSamples,
            NoiseBasedChunkGenerator generator) {
        // Sea level serves as the water line that cuts may not go below and that clearance floors
        // are raised to.
        int waterLine = generator.getSeaLevel();
        boolean modified = false;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int index = (localZ << 4) | localX;
                int distanceSquared = bestDistance[index];
                boolean columnBroadSupport = plan.broadSupport[index];
                int columnRadius =
                        columnBroadSupport ? BROAD_SUPPORT_RADIUS : RADIUS;
                int columnRadiusSquared = columnRadius * columnRadius;
                // Columns beyond their own radius are skipped unless a clearance box reaches them;
                // a broad column uses 24, others 16.
                if (distanceSquared >= columnRadiusSquared
                        && plan.clearanceStrength[index] == 0.0F) continue;
                // In a prediction pass this can be the 0.0 placeholder; such results are discarded
                // because that plan copy is thrown away.
                double measuredNatural = heightSamples.at(localX, localZ);
                double natural = measuredNatural;
                // Top foundation block Y, one below the stored segment foundationY.
                int foundation = foundationY[index] - 1;
                boolean shallowWaterUnderpin = false;
                // Shallow-water underpin: the column must allow underpinning, natural height must
                // be at most one above sea level, and the column must lie within 6 blocks, or
                // within its full radius when broad. The water must be over 2 blocks deep, the
                // foundation no more than 1 below the floor and at most 48 above it, and the
                // column wet; natural height then drops to the floor.
                if (canUnderpin[index]
                        && measuredNatural <= waterLine + 1
                        && distanceSquared < (columnBroadSupport
                                ? columnRadiusSquared
                                : WATER_SUPPORT_RADIUS_SQUARED)) {
                    double oceanFloor = heightSamples.groundAt(localX, localZ);
                    shallowWaterUnderpin =
                            measuredNatural - oceanFloor > 2.0
                                    && foundation >= oceanFloor - 1.0
                                    && foundation - oceanFloor <= MAX_WATER_SUPPORT_DEPTH
                                    && heightSamples.wetAt(localX, localZ, measuredNatural);
                    if (shallowWaterUnderpin) {
                        natural = oceanFloor;
                    }
                }
                // Near a deep-support or raised foundation, a wet column is measured from its
                // ground instead of its water surface; groundAt already equals the surface above
                // sea level, so the wet test runs only when the two differ.
                if (distanceSquared < columnRadiusSquared
                        && (plan.deepSupport[index] || foundation > measuredNatural)) {
                    double oceanFloor = heightSamples.groundAt(localX, localZ);
                    if (oceanFloor != natural) {
                        if (heightSamples.wetAt(localX, localZ, measuredNatural)) {
                            natural = oceanFloor;
                        }
                    } else if (HeightQueryDiagnostics.ENABLED) {
                        HeightQueryDiagnostics.floorReplacementSkipped();
                    }
                }
                plan.natural[index] = (float) natural;
                double localRadius = Math.sqrt(distanceSquared);
                // Fill weight applies only when raising terrain or when broad support wants fill
                // regardless; otherwise it is zero.
                double fillAmount =
                        distanceSquared < columnRadiusSquared
                                        && (columnBroadSupport || foundation > natural)
                                ? SlopeVariation.fillWeight(localRadius, columnRadius, plan.minX + localX,
                                        plan.minZ + localZ)
                                : 0.0;
                // Broad columns use the fill weight as underpin strength; shallow-water columns
                // fade with smoothstep over 6 blocks, for example squared distance 9 gives 3/6 =
                // 0.5, blend 0.5 and strength 0.5.
                if (distanceSquared < columnRadiusSquared
                        && (columnBroadSupport || shallowWaterUnderpin)) {
                    int limit = columnBroadSupport ? columnRadius : WATER_SUPPORT_RADIUS;
                    double distance = localRadius / limit;
                    double blend = 1.0 - distance;
                    plan.underpinStrength[index] =
                            (float) (columnBroadSupport
                                    ? fillAmount
                                    : blend * blend * (3.0 - 2.0 * blend));
                    plan.underpinTop[index] = foundation;
                    modified = true;
                }
                // Contact is marked only inside the footprint itself (distance 0) where the
                // foundation sits 0 to 2 blocks above the ground.
                if (distanceSquared == 0
                        && !plan.deepSupport[index]
                        && foundation >= natural
                        && foundation - natural <= 2.0) {
                    plan.contactTop[index] = foundation;
                    modified = true;
                }
                // Fill reaches the full column radius; a cut reaches 1.5 times its depth, clamped
                // between 16 and the column radius. With radius 24 a 12-block cut gives ceil(18) =
                // 18; a 20-block cut gives 30, clamped to 24; with radius 16 the result is always
                // 16.
                int cutLimit =
                        foundation >= natural
                                ? columnRadius
                                : Math.max(
                                        RADIUS,
                                        Math.min(
                                                columnRadius,
                                                (int) Math.ceil(1.5 * (natural - foundation))));
                // Deep-support columns are never cut down towards their low foundation.
                if (distanceSquared < cutLimit * cutLimit
                        && !(plan.deepSupport[index] && foundation <= natural)) {
                    double amount =
                            foundation > natural
                                    ? fillAmount
                                    : SlopeVariation.cutWeight(
                                            localRadius,
                                            cutLimit,
                                            plan.minX + localX,
                                            plan.minZ + localZ);
                    // Linear blend from natural towards the foundation, then roughened with
                    // position-based variation.
                    double candidate = natural + (foundation - natural) * amount;
                    candidate = SlopeVariation.roughen(candidate, natural, foundation, amount, plan.minX + localX,
                            plan.minZ + localZ);
                    // Changes under 0.75 blocks are ignored. A cut on land above sea level stops
                    // at sea level; a cut where the interpolated height is below sea level but the
                    // exact surface is not is cancelled, and the 0.75 test is then repeated.
                    if (Math.abs(candidate - natural) >= 0.75) {
                        if (candidate < natural) {
                            if (natural >= waterLine) {
                                candidate = Math.max(candidate, waterLine);
                            } else if (heightSamples.exactSurfaceAt(localX, localZ) >= waterLine) {
                                candidate = natural;
                            }
                        }
                        if (Math.abs(candidate - natural) >= 0.75) {
                            plan.target[index] = (float) candidate;
                            modified = true;
                        }
                    } else if (HeightQueryDiagnostics.ENABLED
                            && candidate < natural
                            && natural < waterLine) {
                        HeightQueryDiagnostics.smallCutCheckSkipped();
                    }
                }
                // Clearance never digs below sea level, and is dropped for columns whose terrain
                // is already at or below the floor.
                if (plan.clearanceStrength[index] > 0.0F) {
                    plan.clearanceFloor[index] = Math.max(plan.clearanceFloor[index], waterLine);
                    if (natural > plan.clearanceFloor[index]) {
                        modified = true;
                    } else {
                        plan.clearanceStrength[index] = 0.0F;
                    }
                }
            }
        }
        // Returning null lets callers skip chunks where every column kept its natural height.
        return modified ? plan : null;
    }

    /** Values outside the inclusive 0..1 range are clamped. */
    public static void setSlopeIrregularity(double value) {
        // Stored on SlopeVariation, so it affects every plan built afterwards.
        SlopeVariation.irregularity = Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * None of the accessors check bounds; callers should test contains first, since coordinates
     * outside this chunk map to another column or past the array.
     */
    public float natural(int worldX, int worldZ) {
        return natural[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    /**
     * NaN where the column keeps its natural height.
     */
    public float target(int worldX, int worldZ) {
        return target[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    public boolean deepSupport(int worldX, int worldZ) {
        return deepSupport[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    public float underpinStrength(int worldX, int worldZ) {
        return underpinStrength[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    public int underpinTop(int worldX, int worldZ) {
        return underpinTop[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    public boolean broadSupport(int worldX, int worldZ) {
        return broadSupport[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    public float clearanceStrength(int worldX, int worldZ) {
        return clearanceStrength[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    /**
     * Integer.MAX_VALUE where no clearance box reached the column; where clearance applies it is
     * at least sea level.
     */
    public int clearanceFloor(int worldX, int worldZ) {
        return clearanceFloor[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    /**
     * Integer.MIN_VALUE where the column has no contact.
     */
    public int contactTop(int worldX, int worldZ) {
        return contactTop[((worldZ - minZ) << 4) | (worldX - minX)];
    }

    /**
     * Half-open: minX through minX + 15 inclusive.
     */
    public boolean contains(int worldX, int worldZ) {
        return worldX >= minX && worldX < minX + 16 && worldZ >= minZ && worldZ < minZ + 16;
    }

    /**
     * Takes inclusive block bounds and reports whether that area overlaps this chunk.
     */
    public boolean intersects(int minBlockX, int maxBlockX, int minBlockZ, int maxBlockZ) {
        return maxBlockX >= minX
                && minBlockX < minX + 16
                && maxBlockZ >= minZ
                && minBlockZ < minZ + 16;
    }

    /**
     * A small single-piece sandstone platform near sea level is rejected when it stands on a
     * marine site; the result is cached per structure start.
     */
    public static boolean shouldRejectMarinePlatform(
            StructureStart start,
            ChunkGenerator generator,
            RandomState randomState,
            LevelHeightAccessor level) {
        // Only a valid surface-step start made of exactly one rigid single-pool piece on a noise
        // generator is considered; everything else is never rejected.
        if (!(generator instanceof NoiseBasedChunkGenerator)
                || !start.isValid()
                || start.getStructure().step() != GenerationStep.Decoration.SURFACE_STRUCTURES
                || start.getPieces().size() != 1
                || !(start.getPieces().get(0) instanceof PoolElementStructurePiece piece)
                || piece.getElement().getProjection() != StructureTemplatePool.Projection.RIGID
                || !(piece.getElement() instanceof SinglePoolElement single)) {
            return false;
        }

        // Small footprint: at most 24 along each side and 256 blocks of area, so 16x16 passes but
        // 20x14 (280) fails; the bottom must also lie within 8 of sea level and the mask must be a
        // sandstone platform.
        BoundingBox box = piece.getBoundingBox();
        int width = box.maxX() - box.minX() + 1;
        int length = box.maxZ() - box.minZ() + 1;
        if (width > 24
                || length > 24
                || (long) width * length > 256L
                || Math.abs(box.minY() - generator.getSeaLevel()) > 8
                || !maskFor(piece, single).isSandstonePlatform()) {
            return false;
        }

        // The cache is consulted only after the cheap shape tests, so only candidate platforms are
        // stored.
        Boolean cached = MARINE_PLATFORMS.get(start);
        if (cached != null) return cached;
        boolean reject = isMarineSite(box, generator, randomState, level);
        MARINE_PLATFORMS.put(start, reject);
        return reject;
    }

    /**
     * A site is marine when its centre column is water, or when at least two of the four points
     * two blocks diagonally outside the box corners are water.
     */
    static boolean isMarineSite(
            BoundingBox box,
            ChunkGenerator generator,
            RandomState randomState,
            LevelHeightAccessor level) {
        // Integer midpoint; for an even width it rounds toward the lower coordinate when positive.
        int centreX = (box.minX() + box.maxX()) / 2;
        int centreZ = (box.minZ() + box.maxZ()) / 2;
        if (isWaterColumn(generator, randomState, level, centreX, centreZ)) return true;

        int wetEdges = 0;
        for (int x : new int[] {box.minX() - 2, box.maxX() + 2}) {
            for (int z : new int[] {box.minZ() - 2, box.maxZ() + 2}) {
                if (isWaterColumn(generator, randomState, level, x, z)) {
                    wetEdges++;
                }
            }
        }
        return wetEdges >= 2;
    }

    private static boolean isWaterColumn(
            ChunkGenerator generator,
            RandomState randomState,
            LevelHeightAccessor level,
            int x,
            int z) {
        // A column is water when the world surface lies more than two blocks above the ocean floor.
        int worldSurface =
                generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        int oceanFloor =
                generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
        return worldSurface - oceanFloor > 2;
    }

    /**
     * True only for noise generators whose default fluid is air and whose sea level lies at or
     * below the noise floor; such worlds are not blended at all.
     */
    public static boolean isVoidFloored(ChunkGenerator generator) {
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) return false;
        NoiseGeneratorSettings settings = noise.generatorSettings().value();
        return settings.defaultFluid().isAir()
                && settings.seaLevel() <= settings.noiseSettings().minY();
    }

    /** Jigsaw structures without a heightmap projection keep their fixed start height. */
    public static boolean isFixedHeight(StructureStart start) {
        return start.getStructure() instanceof JigsawStructure jigsaw
                && ((JigsawStructureAccessor) jigsaw).structblend$getProjectStartToHeightmap().isEmpty();
    }

    /**
     * Rejects fixed-height, decorative and village starts first, then anything that is neither a
     * desert pyramid nor compactly rigid, any step other than surface or underground structures,
     * and BURY adaptation; the config exclusion list is checked last.
     */
    public static boolean isEligible(StructureStart start, StructureManager structureManager) {
        if (isFixedHeight(start)) return false;
        if (DecorativeTemplateFilter.isDecoration(start)) return false;
        if (VillageUnderpinning.isVillage(start, structureManager)) return false;
        GenerationStep.Decoration step = start.getStructure().step();
        if ((!isDesertPyramid(start) && !isCompactRigid(start))
                || (step != GenerationStep.Decoration.SURFACE_STRUCTURES
                        && step != GenerationStep.Decoration.UNDERGROUND_STRUCTURES)
                || start.getStructure().terrainAdaptation() == TerrainAdjustment.BURY) return false;
        if (Config.EXCLUDED_STRUCTURES.get().isEmpty()) return true;
        Identifier key = structureManager.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getKey(start.getStructure());
        // A structure without a registry key cannot be named in the list, so it stays eligible.
        return key == null || !Config.EXCLUDED_STRUCTURES.get().contains(key.toString());
    }

    /**
     * A valid start whose only piece is a desert pyramid piece.
     */
    private static boolean isDesertPyramid(StructureStart start) {
        return start.isValid()
                && start.getPieces().size() == 1
                && start.getPieces().get(0) instanceof DesertPyramidPiece;
    }

    /**
     * Adds one broad, underpinnable, non-deep segment per z row of the pyramid footprint, all at
     * the sampled base height; dry sites add nothing.
     */
    private static void appendDesertPyramid(
            List<Segment> output,
            StructureStart start,
            NoiseBasedChunkGenerator generator,
            ChunkAccess chunk,
            RandomState randomState,
            int chunkMinX,
            int chunkMinZ) {
        BoundingBox box = start.getPieces().get(0).getBoundingBox();
        if (!box.intersects(
                chunkMinX - REFERENCE_RADIUS,
                chunkMinZ - REFERENCE_RADIUS,
                chunkMinX + 15 + REFERENCE_RADIUS,
                chunkMinZ + 15 + REFERENCE_RADIUS)) {
            return;
        }

        // The base is computed from the first chunk that asks and reused for every later chunk of
        // the same start.
        PyramidBase base = PYRAMID_BASES.get(start);
        if (base == null) {
            base = pyramidBase(box, generator, chunk, randomState);
            PYRAMID_BASES.put(start, base);
        }
        if (!base.wet()) return;
        for (int z = box.minZ(); z <= box.maxZ(); z++) {
            output.add(new Segment(
                    box.minX(),
                    box.maxX(),
                    z,
                    z,
                    base.foundationY(),
                    false,
                    true,
                    true));
        }
    }

    /**
     * Samples the pyramid footprint every four blocks; a wet site rests one block above the
     * lowest sampled surface, but never below sea level.
     */
    static PyramidBase pyramidBase(
            BoundingBox box,
            NoiseBasedChunkGenerator generator,
            ChunkAccess chunk,
            RandomState randomState) {
        SurfaceHeightCache heights = SurfaceHeightCache.forContext(generator, randomState);
        int lowestSurface = Integer.MAX_VALUE;
        boolean wet = false;
        // Samples start at the min corner in steps of 4, so for a 22-wide box the last sample is
        // at min + 20 and the max edge column is not sampled.
        for (int z = box.minZ(); z <= box.maxZ(); z += 4) {
            for (int x = box.minX(); x <= box.maxX(); x += 4) {
                long values = heights.getPair(generator, randomState, chunk, x, z);
                int surface = SurfaceHeightCache.surface(values);
                lowestSurface = Math.min(lowestSurface, surface);
                int floor = SurfaceHeightCache.floor(values);
                // Any sampled column with more than 2 blocks of water marks the whole site wet.
                wet |= surface - floor > 2;
            }
        }
        // Example: lowest sampled surface 60 with sea level 63 gives foundationY 64.
        return wet
                ? new PyramidBase(true, Math.max(generator.getSeaLevel(), lowestSurface) + 1)
                : DRY_PYRAMID;
    }

    /**
     * Compact means every piece is a rigid single-pool piece and the layout is not banded; pieces
     * with footprints under 16 blocks, such as 3x5, are left out of the counts and bounds. The
     * answer is cached per start.
     */
    private static boolean isCompactRigid(StructureStart start) {
        Boolean cached = COMPACT_RIGID.get(start);
        if (cached != null) return cached;
        // Invalid or empty starts are never compact.
        boolean compactRigid = start.isValid() && !start.getPieces().isEmpty();
        int substantialPools = 0;
        int smallPools = 0;
        int largestPoolFootprint = 0;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        if (compactRigid) {
            for (StructurePiece piece : start.getPieces()) {
                if (!(piece instanceof PoolElementStructurePiece poolPiece)
                        || poolPiece.getElement().getProjection() != StructureTemplatePool.Projection.RIGID
                        || !(poolPiece.getElement() instanceof SinglePoolElement)) {
                    compactRigid = false;
                    break;
                }
                BoundingBox box = piece.getBoundingBox();
                int width = box.maxX() - box.minX() + 1;
                int length = box.maxZ() - box.minZ() + 1;
                int footprint = width * length;
                if (footprint < 16) continue;

                substantialPools++;
                largestPoolFootprint = Math.max(largestPoolFootprint, footprint);
                if (footprint <= 256) smallPools++;
                minX = Math.min(minX, box.minX());
                minZ = Math.min(minZ, box.minZ());
                maxX = Math.max(maxX, box.maxX());
                maxZ = Math.max(maxZ, box.maxZ());
            }
        }
        // These spans only matter when at least six substantial pieces have set the bounds, which
        // the banded test requires first.
        int spanX = maxX - minX + 1;
        int spanZ = maxZ - minZ + 1;

        // Wide layouts made mostly of small pieces, where no piece covers a third of the span,
        // are not treated as compact.
        boolean bandedStructure =
                compactRigid
                        && substantialPools >= 6
                        && smallPools >= 4
                        && smallPools * 2 >= substantialPools
                        && (spanX >= 48 && spanZ >= 32 || spanZ >= 48 && spanX >= 32)
                        && (long) largestPoolFootprint * 3L
                                < (long) spanX * spanZ;
        if (bandedStructure) {
            compactRigid = false;
        }
        COMPACT_RIGID.put(start, compactRigid);
        return compactRigid;
    }

    /**
     * Anchors a start on its first piece whose mask can support terrain: the centre column's
     * surface and seabed decide whether the site is wet and whether the foundation sits where it
     * should. The first such piece always ends the search, valid or not, and the result is cached.
     */
    private static Anchor anchorFor(StructureStart start, NoiseBasedChunkGenerator generator, ChunkAccess chunk,
            RandomState randomState) {
        Anchor cached = ANCHORS.get(start);
        if (cached != null) return cached;
        Anchor anchor = NO_ANCHOR;
        for (StructurePiece piece : start.getPieces()) {
            if (!(piece instanceof PoolElementStructurePiece poolPiece)
                    || !(poolPiece.getElement() instanceof SinglePoolElement single)) continue;
            FoundationMask mask = maskFor(poolPiece, single);
            // Mask tests that need no terrain skip the piece; the wet-dependent versions are
            // applied after sampling.
            if (mask.isEmpty()
                    || (!mask.hasVerticalBody() && (!mask.hasSolidBase() || !mask.isBroad()))
                    || isLooseWoodAtWaterSurface(mask, poolPiece, generator, chunk, randomState)) {
                continue;
            }
            BoundingBox box = poolPiece.getBoundingBox();
            int x = (box.minX() + box.maxX()) / 2;
            int z = (box.minZ() + box.maxZ()) / 2;
            SurfaceHeightCache heights = SurfaceHeightCache.forContext(generator, randomState);
            long center = heights.getPair(generator, randomState, chunk, x, z);
            int surface = SurfaceHeightCache.surface(center);
            int seabed = SurfaceHeightCache.floor(center);
            // A seabed at or below the chunk's minimum Y means there is no ground to anchor to, so
            // the start stays without an anchor.
            if (seabed <= chunk.getMinY()) break;
            int foundationY = poolPiece.getPosition().getY() + mask.layer();
            int foundationTop = foundationY - 1;
            boolean wet = surface - seabed > 2;
            // A dry centre with a solid base is rechecked at the four footprint corners, so a
            // piece overhanging water still counts as wet.
            if (!wet && mask.hasSolidBase()) {
                for (int cornerX : new int[] {box.minX(), box.maxX()}) {
                    for (int cornerZ : new int[] {box.minZ(), box.maxZ()}) {
                        long values = heights.getPair(generator, randomState, chunk, cornerX, cornerZ);
                        wet |= SurfaceHeightCache.surface(values)
                                - SurfaceHeightCache.floor(values) > 2;
                    }
                }
            }
            if ((!mask.hasVerticalBody() && (!wet || !mask.hasSolidBase() || !mask.isBroad()))
                    || (mask.hasOpenBase() && !wet)) continue;
            // Waterborne masks on water, and ocean-only starts whose foundation floats more than 2
            // above the seabed when marineStructures is on, end the search without an anchor.
            if ((wet && mask.isWaterborne())
                    || (wet && marineStructures && foundationTop - seabed > 2 && isMarine(start))) break;
            boolean surfaceEntrance =
                    start.getStructure().step() == GenerationStep.Decoration.UNDERGROUND_STRUCTURES;
            boolean nearSurface = Math.abs(foundationTop - surface) <= SURFACE_ENTRANCE_TOLERANCE;
            boolean contactsSeabed =
                    foundationTop >= seabed - 2
                            && foundationTop - seabed <= MAX_SUBMERGED_SEABED_GAP;
            // A floating hull resting at the water surface well above the seabed is left
            // unanchored.
            boolean suspendedSection =
                    wet
                            && nearSurface
                            && foundationTop >= surface - 2
                            && foundationTop - seabed > 2
                            && mask.isFloatingHull();
            if (suspendedSection) break;
            // Wet: the foundation top is near and not more than 2 below the surface with at most
            // 48 blocks to the seabed, or it touches the seabed. Dry: the top is within 6 of the
            // ground for surface entrances or within 24 otherwise, so foundationTop 70 over ground
            // 65 is valid either way.
            boolean valid =
                    wet
                            ? nearSurface
                                        && foundationTop >= surface - 2
                                        && foundationTop - seabed
                                                <= MAX_WATER_SUPPORT_DEPTH
                                    || contactsSeabed
                            : Math.abs(foundationTop - seabed)
                                    <= (surfaceEntrance
                                            ? SURFACE_ENTRANCE_TOLERANCE
                                            : 24);
            if (valid) {
                anchor = new Anchor(
                        true,
                        foundationY,
                        wet,
                        groundLift(poolPiece, mask));
            }
            break;
        }
        ANCHORS.put(start, anchor);
        return anchor;
    }

    /** Runtime switch; when disabled, ocean-only structures raised above the seabed are not rejected. */
    static volatile boolean marineStructures = true;

    /**
     * True only for starts with no terrain adaptation whose non-empty biome set contains only
     * ocean or deep ocean biomes.
     */
    static boolean isMarine(StructureStart start) {
        Structure structure = start.getStructure();
        if (structure.terrainAdaptation() != TerrainAdjustment.NONE) return false;
        HolderSet<Biome> biomes = structure.biomes();
        if (biomes.size() == 0) return false;
        for (Holder<Biome> biome : biomes) {
            if (!biome.is(BiomeTags.IS_OCEAN) && !biome.is(BiomeTags.IS_DEEP_OCEAN)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loose-wood masks whose foundation floats at a water surface over more than 2 blocks of
     * water, within 6 of the surface and 48 of the seabed, are treated as not supporting terrain.
     */
    private static boolean isLooseWoodAtWaterSurface(
            FoundationMask mask,
            PoolElementStructurePiece piece,
            NoiseBasedChunkGenerator generator,
            ChunkAccess chunk,
            RandomState randomState) {
        if (!mask.isLooseWood()) return false;
        BoundingBox box = piece.getBoundingBox();
        int x = (box.minX() + box.maxX()) / 2;
        int z = (box.minZ() + box.maxZ()) / 2;
        SurfaceHeightCache heights = SurfaceHeightCache.forContext(generator, randomState);
        long values = heights.getPair(generator, randomState, chunk, x, z);
        int surface = SurfaceHeightCache.surface(values);
        int seabed = SurfaceHeightCache.floor(values);
        int foundationY = piece.getPosition().getY() + mask.layer();
        int foundationTop = foundationY - 1;
        return surface - seabed > 2
                && foundationTop >= surface - 2
                && Math.abs(foundationTop - surface) <= SURFACE_ENTRANCE_TOLERANCE
                && foundationTop - seabed <= MAX_WATER_SUPPORT_DEPTH;
    }

    /**
     * Turns a piece's mask runs into segments, choosing between ground level and deep support from
     * the piece foundation relative to the anchor; yard runs are added only on dry ground.
     */
    private static void appendSegments(
            List<Segment> output,
            PoolElementStructurePiece piece,
            FoundationMask mask,
            int anchorY,
            boolean allowDeepSupport,
            boolean allowUnderpin,
            boolean wet,
            int chunkMinX,
            int chunkMinZ) {
        BlockPos origin = piece.getPosition();
        int foundationY = origin.getY() + mask.layer();
        BoundingBox box = piece.getBoundingBox();
        // Besides masks that are broad themselves, an underpinnable wet piece with a solid,
        // closed, non-floating base and a footprint of at least 8x8 blocks counts as broad.
        boolean broadFoundation = mask.isBroad()
                || (allowUnderpin
                        && wet
                        && mask.hasSolidBase()
                        && mask.hasVerticalBody()
                        && !mask.hasOpenBase()
                        && !mask.isFloatingHull()
                        && box.maxX() - box.minX() >= 7
                        && box.maxZ() - box.minZ() >= 7);
        // With anchorY 70: a foundation at 60 is deep and kept only when deep support is allowed;
        // one at 20 is dropped (below 22); one at 75 is dropped as more than 4 above.
        boolean deepSupport = foundationY < anchorY - GROUND_LEVEL_TOLERANCE;
        if (deepSupport
                ? !allowDeepSupport || foundationY < anchorY - MAX_DEEP_SUPPORT_DEPTH
                : foundationY > anchorY + GROUND_LEVEL_TOLERANCE) return;
        // Ground-level foundations are lifted by the piece's 0 or 1 block ground lift; deep ones
        // keep their raw height.
        int groundFoundationY = deepSupport
                ? foundationY
                : foundationY + groundLift(piece, mask);
        // Also used by appendRuns to drop runs farther than this from the chunk.
        int structureRadius =
                allowUnderpin && !deepSupport && broadFoundation
                        ? BROAD_SUPPORT_RADIUS
                        : RADIUS;
        appendRuns(
                output,
                piece,
                mask,
                mask.runs(),
                groundFoundationY,
                deepSupport,
                allowUnderpin,
                broadFoundation,
                structureRadius,
                chunkMinX,
                chunkMinZ);
        // Wet or deep pieces get only their main runs.
        if (!wet && !deepSupport) {
            appendRuns(
                    output,
                    piece,
                    mask,
                    mask.yardRuns(),
                    groundFoundationY,
                    false,
                    allowUnderpin,
                    broadFoundation,
                    structureRadius,
                    chunkMinX,
                    chunkMinZ);
            // Sunken yard runs keep the unlifted foundation height when the piece places air.
            if (sunkenYards
                    && groundFoundationY != foundationY
                    && placesAir(piece)) {
                appendRuns(
                        output,
                        piece,
                        mask,
                        mask.sunkenYardRuns(),
                        foundationY,
                        false,
                        allowUnderpin,
                        broadFoundation,
                        structureRadius,
                        chunkMinX,
                        chunkMinZ);
            }
        }
    }

    /** Runtime switch for sunken-yard segments. */
    static volatile boolean sunkenYards = true;

    /**
     * True when the piece is a plain single-pool element whose processors are all block-ignore
     * processors that keep air.
     */
    private static boolean placesAir(PoolElementStructurePiece piece) {
        // Exact class match excludes subclasses, whose placement may differ.
        if (piece.getElement().getClass() != SinglePoolElement.class) return false;
        // An air block is run through every processor; a null result means that processor removes
        // air, and any processor other than a block-ignore processor also fails the test.
        StructureTemplate.StructureBlockInfo sample = new StructureTemplate.StructureBlockInfo(
                BlockPos.ZERO, Blocks.AIR.defaultBlockState(), null);
        for (StructureProcessor processor : ((SinglePoolElementInvoker) piece.getElement())
                .structblend$getProcessors().value().list()) {
            if (!(processor instanceof BlockIgnoreProcessor)
                    || processor.processBlock(
                    null, BlockPos.ZERO, BlockPos.ZERO, BlockPos.ZERO, sample, null) == null) return false;
        }
        return true;
    }

    private static void appendClearance(
            List<ClearanceBox> output,
            PoolElementStructurePiece piece,
            FoundationMask mask,
            int floorY,
            int chunkMinX,
            int chunkMinZ) {
        // Run ends are rotated around the template origin without mirroring and then offset to the
        // piece position; rotation can swap axes, so the world bounds are recomputed with min and
        // max.
        BlockPos origin = piece.getPosition();
        for (FoundationMask.BodyRun run : mask.bodyRuns()) {
            BlockPos a = StructureTemplate.transform(
                            new BlockPos(run.minX(), mask.layer(), run.z()),
                            Mirror.NONE,
                            piece.getRotation(),
                            BlockPos.ZERO)
                    .offset(origin);
            BlockPos b = StructureTemplate.transform(
                            new BlockPos(run.maxX(), mask.layer(), run.z()),
                            Mirror.NONE,
                            piece.getRotation(),
                            BlockPos.ZERO)
                    .offset(origin);
            int minX = Math.min(a.getX(), b.getX());
            int maxX = Math.max(a.getX(), b.getX());
            int minZ = Math.min(a.getZ(), b.getZ());
            int maxZ = Math.max(a.getZ(), b.getZ());
            // Runs farther than the clearance radius from every chunk edge cannot reach any
            // column.
            if (maxX < chunkMinX - CLEARANCE_RADIUS
                    || minX > chunkMinX + 15 + CLEARANCE_RADIUS
                    || maxZ < chunkMinZ - CLEARANCE_RADIUS
                    || minZ > chunkMinZ + 15 + CLEARANCE_RADIUS) continue;
            // The floor is never lower than one block under the run's lowest body block.
            output.add(new ClearanceBox(
                    minX,
                    maxX,
                    minZ,
                    maxZ,
                    Math.max(floorY, origin.getY() + run.lowest() - 1)));
        }
    }

    /**
     * Same transform as appendClearance, but runs are clipped by the structure radius and each run
     * becomes one segment.
     */
    private static void appendRuns(
            List<Segment> output,
            PoolElementStructurePiece piece,
            FoundationMask mask,
            List<FoundationMask.Run> runs,
            int groundFoundationY,
            boolean deepSupport,
            boolean allowUnderpin,
            boolean broadFoundation,
            int structureRadius,
            int chunkMinX,
            int chunkMinZ) {
        BlockPos origin = piece.getPosition();
        for (FoundationMask.Run run : runs) {
            BlockPos a = StructureTemplate.transform(
                            new BlockPos(run.minX(), mask.layer(), run.z()),
                            Mirror.NONE,
                            piece.getRotation(),
                            BlockPos.ZERO)
                    .offset(origin);
            BlockPos b = StructureTemplate.transform(
                            new BlockPos(run.maxX(), mask.layer(), run.z()),
                            Mirror.NONE,
                            piece.getRotation(),
                            BlockPos.ZERO)
                    .offset(origin);
            int minX = Math.min(a.getX(), b.getX());
            int maxX = Math.max(a.getX(), b.getX());
            int minZ = Math.min(a.getZ(), b.getZ());
            int maxZ = Math.max(a.getZ(), b.getZ());
            if (maxX < chunkMinX - structureRadius
                    || minX > chunkMinX + 15 + structureRadius
                    || maxZ < chunkMinZ - structureRadius
                    || minZ > chunkMinZ + 15 + structureRadius) continue;
            // Deep-support segments can never underpin.
            boolean canUnderpin = allowUnderpin && !deepSupport;
            output.add(new Segment(
                    minX, maxX, minZ, maxZ, groundFoundationY, deepSupport, canUnderpin, broadFoundation));
        }
    }

    /**
     * putIfAbsent at both levels means threads racing on the same manager or element end up
     * sharing one map and one mask.
     */
    private static FoundationMask maskFor(PoolElementStructurePiece piece, SinglePoolElement single) {
        StructureTemplateManager templateManager = ((PoolPieceAccessor) piece).structblend$getTemplateManager();
        ConcurrentMap<SinglePoolElement, FoundationMask> byElement = ELEMENT_MASKS.get(templateManager);
        if (byElement == null) {
            ConcurrentMap<SinglePoolElement, FoundationMask> created =
                    new MapMaker().weakKeys().makeMap();
            ConcurrentMap<SinglePoolElement, FoundationMask> existing =
                    ELEMENT_MASKS.putIfAbsent(templateManager, created);
            byElement = existing != null ? existing : created;
        }
        FoundationMask cached = byElement.get(single);
        if (cached != null) return cached;
        StructureTemplate template = ((SinglePoolElementInvoker) single).structblend$getTemplate(templateManager);
        FoundationMask mask = FoundationMask.get(template);
        FoundationMask existing = byElement.putIfAbsent(single, mask);
        return existing != null ? existing : mask;
    }

    /**
     * Example: ground level delta 3 with layer 1 gives 2, clamped to 1; delta 0 with layer 1 gives
     * -1, clamped to 0.
     */
    static int groundLift(PoolElementStructurePiece piece, FoundationMask mask) {
        // The lift above the mask layer is clamped to between zero and one block.
        return Math.max(0, Math.min(1, piece.getGroundLevelDelta() - mask.layer()));
    }

    record PyramidBase(boolean wet, int foundationY) {}

    /**
     * Height lookups for one chunk: a 5x5 grid of surface and ground samples every 4 blocks (local
     * 0 through 16), exact per-column surfaces, and a wet state per column. A batch answers first;
     * in predicting mode a miss returns MISSING and may queue a request, otherwise the height is
     * computed through SurfaceHeightCache.
     */
    private static final class HeightSamples {
        private static final int MISSING = Integer.MIN_VALUE;
        /**
         * Returned when any corner is missing; only predicting mode can reach it, since other
         * lookups always compute.
         */
        private static final double PLACEHOLDER = 0.0;

        private final NoiseBasedChunkGenerator generator;
        private final ChunkAccess chunk;
        private final RandomState randomState;
        private final SurfaceHeightCache surfaceHeights;
        private final int minX;
        private final int minZ;
        private final int[] values = new int[25];
        private final int[] exactSurfaces = new int[256];
        /**
         * 0 means not yet known, 1 dry, 2 wet; a missing height leaves 0 so a later call tries
         * again.
         */
        private final byte[] wetColumns = new byte[256];
        private final int[] groundValues = new int[25];
        private final ChunkHeightBatch batch;
        private final boolean predicting;
        /**
         * dirty records that this column already hit a missing height; trusted decides whether a
         * miss is forwarded to the batch.
         */
        private boolean dirty;
        private boolean trusted;
        /**
         * One flag per 8x8 quadrant, index (localZ >> 3) * 2 + (localX >> 3).
         */
        private final boolean[] touchedCoarse = new boolean[4];

        private HeightSamples(
                NoiseBasedChunkGenerator generator,
                ChunkAccess chunk,
                RandomState randomState,
                int minX,
                int minZ,
                ChunkHeightBatch batch,
                boolean predicting) {
            this.generator = generator;
            this.chunk = chunk;
            this.randomState = randomState;
            this.surfaceHeights = SurfaceHeightCache.forContext(generator, randomState);
            this.minX = minX;
            this.minZ = minZ;
            this.batch = batch;
            // Prediction needs a batch to record into, so without one the samples always compute
            // directly.
            this.predicting = predicting && batch != null;
            Arrays.fill(values, MISSING);
            Arrays.fill(groundValues, MISSING);
            Arrays.fill(exactSurfaces, MISSING);
        }

        private int surface(int worldX, int worldZ) {
            if (batch != null && batch.has(worldX, worldZ)) {
                return SurfaceHeightCache.surface(batch.pair(worldX, worldZ));
            }
            if (predicting) return missing(worldX, worldZ);
            fallback();
            return surfaceHeights.get(generator, randomState, chunk, worldX, worldZ);
        }

        private int floor(int worldX, int worldZ) {
            if (batch != null && batch.has(worldX, worldZ)) {
                return SurfaceHeightCache.floor(batch.pair(worldX, worldZ));
            }
            if (predicting) return missing(worldX, worldZ);
            fallback();
            return surfaceHeights.getOceanFloor(generator, randomState, chunk, worldX, worldZ);
        }

        /**
         * Long.MIN_VALUE marks a missing pair in predicting mode.
         */
        private long pair(int worldX, int worldZ) {
            if (batch != null && batch.has(worldX, worldZ)) return batch.pair(worldX, worldZ);
            if (predicting) {
                missing(worldX, worldZ);
                return Long.MIN_VALUE;
            }
            fallback();
            return surfaceHeights.getPair(generator, randomState, chunk, worldX, worldZ);
        }

        /**
         * Requests are queued only while trusted, so lookups made after an earlier miss in the
         * same column are marked dirty without adding requests.
         */
        private int missing(int worldX, int worldZ) {
            if (trusted) batch.request(worldX, worldZ);
            dirty = true;
            return MISSING;
        }

        private void fallback() {
            if (batch != null) HeightQueryDiagnostics.batchFallback();
        }

        /**
         * A missing exact surface is not cached; in columns the MIN_VALUE result compares below
         * sea level, so the cut is not cancelled in a prediction pass.
         */
        private int exactSurfaceAt(int localX, int localZ) {
            trusted = !dirty;
            int index = (localZ << 4) | localX;
            if (exactSurfaces[index] == MISSING) {
                int surface = surface(minX + localX, minZ + localZ);
                if (surface == MISSING) return MISSING;
                exactSurfaces[index] = surface;
            }
            return exactSurfaces[index];
        }

        private boolean wetAt(int localX, int localZ, double naturalHeight) {
            trusted = !dirty;
            int index = (localZ << 4) | localX;
            if (wetColumns[index] == 0) {
                // The quick dry test is tried only when the interpolated height is at least 8
                // above sea level.
                int cheapState = naturalHeight >= generator.getSeaLevel() + 8
                        ? clearlyDryCell(localX, localZ)
                        : 0;
                if (cheapState == MISSING) return false;
                if (cheapState == 1) {
                    wetColumns[index] = 1;
                } else {
                    int surface;
                    int floor;
                    if (exactSurfaces[index] == MISSING) {
                        long values = pair(minX + localX, minZ + localZ);
                        if (values == Long.MIN_VALUE) return false;
                        surface = SurfaceHeightCache.surface(values);
                        floor = SurfaceHeightCache.floor(values);
                        exactSurfaces[index] = surface;
                    } else {
                        surface = exactSurfaces[index];
                        floor = floor(minX + localX, minZ + localZ);
                        if (floor == MISSING) return false;
                    }
                    // Example: surface 63 over floor 55 is 8 blocks of water, more than 2, so the
                    // column is wet.
                    wetColumns[index] = (byte) (surface - floor > 2 ? 2 : 1);
                }
            }
            return wetColumns[index] == 2;
        }

        /**
         * Returns 1 when all four corners of the column's 4-block cell stand at least 8 above sea
         * level with at most 2 blocks of relief, 0 when the exact test is needed, MISSING when a
         * corner is missing.
         */
        private int clearlyDryCell(int localX, int localZ) {
            int cellX = localX >> 2;
            int cellZ = localZ >> 2;
            int a = sample(cellX, cellZ);
            int b = sample(cellX + 1, cellZ);
            int c = sample(cellX, cellZ + 1);
            int d = sample(cellX + 1, cellZ + 1);
            if (a == MISSING || b == MISSING || c == MISSING || d == MISSING) return MISSING;
            int min = Math.min(Math.min(a, b), Math.min(c, d));
            int max = Math.max(Math.max(a, b), Math.max(c, d));
            return min >= generator.getSeaLevel() + 8 && max - min <= 2 ? 1 : 0;
        }

        private int sample(int coarseX, int coarseZ) {
            // Index z * 5 + x over the 5x5 grid; coarse 4 lies at local 16, the first column of
            // the next chunk.
            int index = coarseZ * 5 + coarseX;
            if (values[index] == MISSING) {
                int height = surface(minX + coarseX * 4, minZ + coarseZ * 4);
                if (height == MISSING) return MISSING;
                values[index] = height;
            }
            return values[index];
        }

        private int groundSample(int coarseX, int coarseZ) {
            int index = coarseZ * 5 + coarseX;
            if (groundValues[index] == MISSING) {
                int surface = sample(coarseX, coarseZ);
                if (surface == MISSING) return MISSING;
                // Above sea level the ground is the surface itself; at or below it the ocean floor
                // is read.
                int ground = surface > generator.getSeaLevel()
                        ? surface
                        : floor(minX + coarseX * 4, minZ + coarseZ * 4);
                if (ground == MISSING) return MISSING;
                groundValues[index] = ground;
            }
            return groundValues[index];
        }

        /**
         * Resets per-column miss tracking, so columns calls this first for every column before any
         * other lookup.
         */
        private double at(int localX, int localZ) {
            dirty = false;
            trusted = true;
            return interpolatedAt(localX, localZ, false);
        }

        private double groundAt(int localX, int localZ) {
            trusted = !dirty;
            return interpolatedAt(localX, localZ, true);
        }

        /** Requests the fine 3x3 sample grid of every coarse cell touched so far. */
        private void requestFineGrid() {
            // Quadrant 0 requests fine points 0 through 2 on both axes and quadrant 3 requests 2
            // through 4, each spaced 4 blocks.
            for (int cell = 0; cell < 4; cell++) {
                if (!touchedCoarse[cell]) continue;
                int fineX = (cell & 1) * 2;
                int fineZ = (cell >> 1) * 2;
                for (int z = 0; z <= 2; z++) {
                    for (int x = 0; x <= 2; x++) {
                        batch.request(minX + (fineX + x) * 4, minZ + (fineZ + z) * 4);
                    }
                }
            }
        }

        /**
         * Bilinear interpolation over the 8-block cell with corners at fine indices 0, 2 or 4.
         * Example: localX 11 gives coarseX 2 (corners at local 8 and 16) and dx 3/8 = 0.375; on
         * the fine grid it gives fineX 2 and dx 0.75.
         */
        private double interpolatedAt(int localX, int localZ, boolean ground) {
            int coarseX = (localX >> 3) * 2;
            int coarseZ = (localZ >> 3) * 2;
            touchedCoarse[(localZ >> 3) * 2 + (localX >> 3)] = true;
            int a = ground ? groundSample(coarseX, coarseZ) : sample(coarseX, coarseZ);
            int b = ground ? groundSample(coarseX + 2, coarseZ) : sample(coarseX + 2, coarseZ);
            int c = ground ? groundSample(coarseX, coarseZ + 2) : sample(coarseX, coarseZ + 2);
            int d = ground ? groundSample(coarseX + 2, coarseZ + 2) : sample(coarseX + 2, coarseZ + 2);
            if (a == MISSING || b == MISSING || c == MISSING || d == MISSING) return PLACEHOLDER;
            int max = Math.max(Math.max(a, b), Math.max(c, d));
            int min = Math.min(Math.min(a, b), Math.min(c, d));
            // Where the coarse cell spans more than six blocks of relief, interpolate on the fine grid.
            if (max - min > 6) {
                int fineX = localX >> 2;
                int fineZ = localZ >> 2;
                int fa = ground ? groundSample(fineX, fineZ) : sample(fineX, fineZ);
                int fb = ground ? groundSample(fineX + 1, fineZ) : sample(fineX + 1, fineZ);
                int fc = ground ? groundSample(fineX, fineZ + 1) : sample(fineX, fineZ + 1);
                int fd = ground ? groundSample(fineX + 1, fineZ + 1) : sample(fineX + 1, fineZ + 1);
                if (fa == MISSING || fb == MISSING || fc == MISSING || fd == MISSING) return PLACEHOLDER;
                double dx = (localX & 3) / 4.0;
                double dz = (localZ & 3) / 4.0;
                return interpolate(fa, fb, fc, fd, dx, dz);
            }
            double dx = (localX & 7) / 8.0;
            double dz = (localZ & 7) / 8.0;
            return interpolate(a, b, c, d, dx, dz);
        }

        /**
         * a is the near corner, b is one step along x, c one step along z, d both. Example: a 60,
         * b 64, c 68, d 72 at dx 0.5, dz 0.5 gives top 62, bottom 70 and result 66.
         */
        private static double interpolate(int a, int b, int c, int d, double dx, double dz) {
            double top = a + (b - a) * dx;
            double bottom = c + (d - c) * dx;
            return top * (1.0 - dz) + bottom * dz;
        }
    }
}
