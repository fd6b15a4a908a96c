/*
 * Reshapes terrain density under village pieces by wrapping an existing Beardifier and passing
 * each density sample through a VillageSupportShape. prepare finds the structure starts that reach
 * a chunk and keeps only village targets, using the village tag or a layout test. For each start
 * it builds and caches geometry once: support patches from template ground masks, protections from
 * piece boxes, and fluid rules. It then clips patches to the chunk, optionally fetches surface
 * heights in one batch, and builds the shape. sampleValue and sampleVolume take the wrapped result
 * first and then apply that shape. All caches are static weak-keyed concurrent maps shared across
 * threads.
 */
package cn.renralia.structblend.terrain;

import cn.renralia.structblend.Config;
import cn.renralia.structblend.mixin.PoolPieceAccessor;
import cn.renralia.structblend.mixin.StructureTemplateAccessor;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class VillageUnderpinning extends Beardifier {
    /**
     * Caches the layout test for starts outside the village tag. MapMaker weak keys compare by
     * identity and let an entry go once its start is collected.
     */
    private static final ConcurrentMap<StructureStart, Boolean> FALLBACK_VILLAGES =
            new MapMaker().weakKeys().makeMap();
    /**
     * Per-start geometry, computed at most once per start under a lock on the start in prepare.
     */
    private static final ConcurrentMap<StructureStart, Geometry> GEOMETRY =
            new MapMaker().weakKeys().makeMap();
    /**
     * Stone ground mask per template; an empty list is cached too, meaning no stone base was
     * found.
     */
    private static final ConcurrentMap<StructureTemplate, List<LocalRun>> MASKS =
            new MapMaker().weakKeys().makeMap();
    /**
     * Rectangular fallback mask per template, consulted only when the stone mask is empty and the
     * ground level delta is 0.
     */
    private static final ConcurrentMap<StructureTemplate, List<LocalRun>> ROOT_MASKS =
            new MapMaker().weakKeys().makeMap();
    /**
     * Two-level cache from registry access to pool element to template id. Optional.empty records
     * an element that could not be resolved, so its encoding is not retried.
     */
    private static final ConcurrentMap<RegistryAccess, ConcurrentMap<StructurePoolElement, Optional<Identifier>>> LOCATIONS =
            new MapMaker().weakKeys().makeMap();

    /**
     * Supplies the base density that every sample starts from before the shape adjusts it.
     */
    private final Beardifier original;
    private final VillageSupportShape shape;

    public VillageUnderpinning(Beardifier original, VillageSupportShape shape) {
        // The superclass gets empty lists and a null argument; both overridden sampling methods
        // read only original and shape.
        super(List.of(), List.of(), null);
        this.original = original;
        this.shape = shape;
    }

    /**
     * Decides by the village structure tag first; only untagged valid starts fall through to the
     * cached layout heuristic.
     */
    public static boolean isVillage(StructureStart start, StructureManager structureManager) {
        if (!start.isValid()) {
            return false;
        }
        Registry<Structure> structures = structureManager.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Optional<ResourceKey<Structure>> key = structures.getResourceKey(start.getStructure());
        if (key.isPresent() && structures.getOrThrow(key.get()).is(StructureTags.VILLAGE)) {
            return true;
        }
        return FALLBACK_VILLAGES.computeIfAbsent(start, VillageUnderpinning::hasVillageLayout);
    }

    // Fallback for structures outside the village tag: identify a village by its layout,
    // a cluster of small dwellings spread over a large area.
    static boolean hasVillageLayout(StructureStart start) {
        // Each entry holds minX, maxX, minZ, maxZ and footprint area, in that order.
        List<int[]> boxes = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            // Only rigid pool pieces that sit at or above ground level count as candidate
            // buildings.
            if (piece instanceof PoolElementStructurePiece pool
                    && pool.getElement().getProjection() == StructureTemplatePool.Projection.RIGID
                    && pool.getGroundLevelDelta() >= 0) {
                BoundingBox b = piece.getBoundingBox();
                int w = b.getXSpan();
                int d = b.getZSpan();
                int h = b.getYSpan();
                // must look like a dwelling, not a wall, gate or path
                if (h >= 4 && w >= 4 && d >= 4 && Math.max(w, d) <= 2 * Math.min(w, d)) {
                    boxes.add(new int[] {b.minX(), b.maxX(), b.minZ(), b.maxZ(), w * d});
                }
            }
        }
        // With fewer than four dwelling-like footprints the start is never treated as a village.
        if (boxes.size() < 4) {
            return false;
        }
        // Runs only while compoundBuildings is set; boxes holds at least four entries here, which
        // contiguous needs.
        if (compoundBuildings && contiguous(boxes)) {
            // The settlement is touching rooms, not separated buildings.
            return false;
        }

        // Bounding rectangle over all candidate footprints, used to measure spread and fill.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int small = 0;
        int biggest = 0;
        for (int[] box : boxes) {
            minX = Math.min(minX, box[0]);
            maxX = Math.max(maxX, box[1]);
            minZ = Math.min(minZ, box[2]);
            maxZ = Math.max(maxZ, box[3]);
            biggest = Math.max(biggest, box[4]);
            // Footprints of 256 cells or fewer, such as 16 by 16, count as small houses.
            final int area = 256;
            if (box[4] <= area) {
                small++;
            }
        }
        final int minSize = 48;
        final int spread = 24;
        final int fill = 3;
        int span = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // Example: four 8 by 8 houses spread over 60 by 30 gives small 4, long side 60 of at least
        // 48, short side 30 of at least 24, and 64 times 3 is 192, below 1800, so the result is
        // true. The long casts keep the area products from overflowing.
        return small >= 3
                && Math.max(span, depth) >= minSize
                && Math.min(span, depth) >= spread
                && biggest * (long) fill < (long) span * depth;
    }

    /**
     * Volatile and non-final, so a change made on another thread is seen by later layout tests; it
     * defaults to rejecting contiguous layouts.
     */
    static volatile boolean compoundBuildings = true;

    // True when the footprints form one connected structure, buildings touching along walls.
    private static boolean contiguous(List<int[]> boxes) {
        // Depth-first flood fill from box 0 over an explicit stack. A box is marked seen before it
        // is pushed, so each index is pushed once and an array of the list's size suffices. Box 0
        // must exist.
        boolean[] seen = new boolean[boxes.size()];
        int[] stack = new int[boxes.size()];
        int top = 0;
        int reached = 1;
        seen[0] = true;
        stack[top++] = 0;
        while (top > 0) {
            int[] a = boxes.get(stack[--top]);
            for (int i = 0; i < boxes.size(); i++) {
                if (seen[i]) {
                    continue;
                }
                int[] b = boxes.get(i);
                // Two boxes connect when they overlap on one axis and overlap or touch with no gap
                // on the other. For example, X ranges 0 to 5 and 6 to 9 with shared Z rows
                // connect, while boxes meeting only at a corner do not.
                boolean overlapX = a[0] <= b[1] && b[0] <= a[1];
                boolean overlapZ = a[2] <= b[3] && b[2] <= a[3];
                boolean adjX = a[0] <= b[1] + 1 && b[0] <= a[1] + 1;
                boolean adjZ = a[2] <= b[3] + 1 && b[2] <= a[3] + 1;
                if (overlapX && adjZ || overlapZ && adjX) {
                    seen[i] = true;
                    stack[top++] = i;
                    reached++;
                }
            }
        }
        // True only when the fill from box 0 reached every footprint.
        return reached == boxes.size();
    }

    /**
     * Runs the cheap exclusions first, then the village check, then generation step and terrain
     * adaptation, then the configured exclusion list matched on the key string.
     */
    public static boolean isTarget(StructureStart start, StructureManager structureManager) {
        if (SurfaceBlendPlan.isFixedHeight(start)) return false;
        if (DecorativeTemplateFilter.isDecoration(start)) return false;
        if (!isVillage(start, structureManager)) {
            return false;
        }
        Structure structure = start.getStructure();
        // Because && binds tighter than ||, this rejects any start whose step is wrong, or whose
        // adaptation is neither thin nor box beard.
        if (structure.step() != GenerationStep.Decoration.SURFACE_STRUCTURES
                || structure.terrainAdaptation() != TerrainAdjustment.BEARD_THIN && structure.terrainAdaptation() != TerrainAdjustment.BEARD_BOX) {
            return false;
        }
        // A structure with no registry key yields null and is rejected.
        Identifier key = structureManager.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        return key != null && !Config.EXCLUDED_STRUCTURES.get().contains(key.toString());
    }

    /**
     * Overload without a height batch; every height then comes straight from the surface height
     * cache.
     */
    public static VillageSupportShape prepare(
            ChunkAccess chunk,
            StructureManager structureManager,
            NoiseBasedChunkGenerator generator,
            RandomState randomState
    ) {
        return prepare(chunk, structureManager, generator, randomState, null);
    }

    /**
     * Returns null when no target village patch comes within the shape radius of this chunk;
     * otherwise it returns a shape covering every contributing start.
     */
    public static VillageSupportShape prepare(
            ChunkAccess chunk,
            StructureManager structureManager,
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            ChunkHeightBatch batch
    ) {
        // This filter repeats the step and adaptation rule from isTarget, narrowing the list
        // before the costlier checks.
        List<StructureStart> starts = structureManager.startsForStructure(
                chunk.getPos().x(),
                chunk.getPos().z(),
                structure -> structure.step() == GenerationStep.Decoration.SURFACE_STRUCTURES
                        && (structure.terrainAdaptation() == TerrainAdjustment.BEARD_THIN
                        || structure.terrainAdaptation() == TerrainAdjustment.BEARD_BOX)
        );
        if (starts.isEmpty()) {
            return null;
        }
        List<VillageSupportShape.Patch> patches = new ArrayList<>();
        List<VillageSupportShape.Protection> protections = new ArrayList<>();
        List<VillageSupportShape.FluidPiece> fluidPieces = new ArrayList<>();
        List<VillageSupportShape.Protection> fluidBlocked = new ArrayList<>();
        int minBlockX = chunk.getPos().getMinBlockX();
        int minBlockZ = chunk.getPos().getMinBlockZ();
        for (StructureStart start : starts) {
            if (!isTarget(start, structureManager)) {
                continue;
            }
            // The unlocked get skips locking once geometry is cached. The second get inside the
            // lock catches another thread that stored it in the meantime, so geometry is built
            // only once per start.
            Geometry geometry = GEOMETRY.get(start);
            if (geometry == null) {
                synchronized (start) {
                    geometry = GEOMETRY.get(start);
                    if (geometry == null) {
                        geometry = geometry(start, structureManager);
                        GEOMETRY.put(start, geometry);
                    }
                }
            }
            int patchStart = patches.size();
            for (VillageSupportShape.Patch patch : geometry.patches) {
                // Keeps a patch when its rectangle grown by RADIUS overlaps the chunk's columns
                // minBlock to minBlock plus 15. With chunk minBlockX 32, a patch ending at 32
                // minus RADIUS is still kept.
                if (patch.maxX() + VillageSupportShape.RADIUS >= minBlockX
                        && patch.minX() - VillageSupportShape.RADIUS <= minBlockX + 15
                        && patch.maxZ() + VillageSupportShape.RADIUS >= minBlockZ
                        && patch.minZ() - VillageSupportShape.RADIUS <= minBlockZ + 15) {
                    patches.add(patch);
                }
            }
            // A start with no nearby patch adds nothing. A start that does contribute adds all its
            // protections and fluid rules unclipped.
            if (patches.size() == patchStart) {
                continue;
            }
            protections.addAll(geometry.protections);
            fluidPieces.addAll(geometry.fluidRules.pieces());
            fluidBlocked.addAll(geometry.fluidRules.blocked());
        }
        if (patches.isEmpty()) {
            return null;
        }
        SurfaceHeightCache heights = SurfaceHeightCache.forContext(generator, randomState);
        int minY = chunk.getMinY();
        VillageSupportShape.FluidRules fluidRules =
                new VillageSupportShape.FluidRules(fluidPieces, fluidBlocked);
        // Heights are requested and flushed before the build, so the lookup below can answer from
        // the batch.
        if (batch != null) {
            VillageSupportShape.requestHeights(
                    minBlockX, minBlockZ, minY, patches, protections, fluidRules,
                    piece -> heights.cachedLandEligible(piece, minY),
                    batch::request
            );
            batch.flush();
        }
        return VillageSupportShape.buildWithHeights(
                minBlockX,
                minBlockZ,
                minY,
                patches,
                protections,
                fluidRules,
                piece -> heights.cachedLandEligible(piece, minY),
                (piece, allowLandFootprint) -> heights.cacheLandEligible(piece, minY, allowLandFootprint),
                (x, z) -> {
                    // Prefers the batched height. A miss while a batch exists is counted as a
                    // diagnostic fallback before the height is computed directly.
                    if (batch != null && batch.has((int) x, (int) z)) {
                        return batch.pair((int) x, (int) z);
                    }
                    if (batch != null) {
                        HeightQueryDiagnostics.batchFallback();
                    }
                    return heights.getPair(generator, randomState, chunk, (int) x, (int) z);
                }
        );
    }

    /**
     * Every piece box becomes a protection. Pieces that are not rigid pool pieces, sit below
     * ground, have no resolvable template or produce no mask block fluids over their whole box.
     * The other pieces yield patches and a fluid piece.
     */
    private static Geometry geometry(StructureStart start, StructureManager structureManager) {
        List<VillageSupportShape.Patch> patches = new ArrayList<>();
        List<VillageSupportShape.Protection> protections = new ArrayList<>();
        List<VillageSupportShape.FluidPiece> fluidPieces = new ArrayList<>();
        List<VillageSupportShape.Protection> fluidBlocked = new ArrayList<>();
        HolderSet<Biome> biomes = start.getStructure().biomes();
        // True only for a non-empty biome set whose biomes are all ocean or deep ocean; an empty
        // set gives false.
        boolean ocean = biomes.size() > 0
                && biomes.stream().allMatch(biome -> biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN));
        // Registry-aware NBT ops, needed to encode pool elements when resolving their template id.
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, structureManager.registryAccess());
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            VillageSupportShape.Protection protection = new VillageSupportShape.Protection(
                    box.minX(), box.maxX(), box.minZ(), box.maxZ(), box.minY());
            protections.add(protection);
            if (!(piece instanceof PoolElementStructurePiece pool)
                    || pool.getElement().getProjection() != StructureTemplatePool.Projection.RIGID
                    || pool.getGroundLevelDelta() < 0) {
                fluidBlocked.add(protection);
                continue;
            }
            Identifier id = templateLocation(pool.getElement(), structureManager.registryAccess(), ops);
            if (id == null) {
                fluidBlocked.add(protection);
                continue;
            }
            Optional<StructureTemplate> templateOpt = ((PoolPieceAccessor) pool)
                    .structblend$getTemplateManager()
                    .get(id);
            if (templateOpt.isEmpty()) {
                fluidBlocked.add(protection);
                continue;
            }
            List<LocalRun> masks = supportMask(templateOpt.get(), pool.getGroundLevelDelta());
            // Support top sits one below the lower of piece Y and box minY, raised by one when the
            // delta is positive. For example, Y 64 with delta 0 gives 63, and with delta 2 gives
            // 64.
            int baseY = Math.min(pool.getPosition().getY(), box.minY()) - 1
                    + Math.min(1, pool.getGroundLevelDelta());
            List<VillageSupportShape.Patch> piecePatches = new ArrayList<>();
            for (LocalRun run : masks) {
                // Both run ends are rotated about the template origin and then offset to the
                // piece. Rotation can swap their order, hence the min and max below.
                BlockPos a = StructureTemplate.transform(
                        new BlockPos(run.minX, 0, run.z), Mirror.NONE, pool.getRotation(), BlockPos.ZERO)
                        .offset(pool.getPosition());
                BlockPos b = StructureTemplate.transform(
                        new BlockPos(run.maxX, 0, run.z), Mirror.NONE, pool.getRotation(), BlockPos.ZERO)
                        .offset(pool.getPosition());
                piecePatches.add(new VillageSupportShape.Patch(
                        Math.min(a.getX(), b.getX()),
                        Math.max(a.getX(), b.getX()),
                        Math.min(a.getZ(), b.getZ()),
                        Math.max(a.getZ(), b.getZ()),
                        baseY));
            }
            patches.addAll(piecePatches);
            if (piecePatches.isEmpty()) {
                fluidBlocked.add(protection);
            } else {
                FoundationMask foundation = FoundationMask.get(templateOpt.get());
                // Fluid handling is allowed unless the structure is ocean-only or the template is
                // a floating hull or waterborne. An ineligible piece also blocks fluid over its
                // box.
                boolean eligible = !ocean
                        && !foundation.isFloatingHull()
                        && !foundation.isWaterborne();
                fluidPieces.add(new VillageSupportShape.FluidPiece(piecePatches, baseY, eligible));
                if (!eligible) {
                    fluidBlocked.add(protection);
                }
            }
            // Across every palette, each fluid-holding block on the template's bottom layer blocks
            // fluid in its single rotated column.
            for (StructureTemplate.Palette palette : ((StructureTemplateAccessor) templateOpt.get()).structblend$getPalettes()) {
                for (StructureTemplate.StructureBlockInfo info : palette.blocks()) {
                    if (info.pos().getY() == 0 && !info.state().getFluidState().isEmpty()) {
                        BlockPos pos = StructureTemplate.transform(info.pos(), Mirror.NONE, pool.getRotation(), BlockPos.ZERO)
                                .offset(pool.getPosition());
                        fluidBlocked.add(new VillageSupportShape.Protection(
                                pos.getX(), pos.getX(), pos.getZ(), pos.getZ(), box.minY()));
                    }
                }
            }
        }
        // Patches and protections are copied into immutable lists; the fluid lists are passed as
        // built.
        return new Geometry(
                List.copyOf(patches),
                List.copyOf(protections),
                new VillageSupportShape.FluidRules(fluidPieces, fluidBlocked)
        );
    }

    static Identifier templateLocation(
            StructurePoolElement element,
            RegistryAccess registries,
            RegistryOps<Tag> ops
    ) {
        // Inner maps are created per registry access, so identical elements resolved under
        // different registries are cached apart.
        ConcurrentMap<StructurePoolElement, Optional<Identifier>> byElement = LOCATIONS.computeIfAbsent(
                registries,
                ignored -> new MapMaker().weakKeys().makeMap()
        );
        Optional<Identifier> id = byElement.get(element);
        if (id == null) {
            // Encoding the element to NBT exposes its template location whatever its concrete
            // type. A failed or non-compound encoding caches an empty result.
            Optional<Tag> encoded = StructurePoolElement.CODEC.encodeStart(ops, element).result();
            id = Optional.ofNullable(encoded.isPresent() && encoded.get() instanceof CompoundTag tag
                    ? templateLocation(tag)
                    : null);
            byElement.put(element, id);
        }
        return id.orElse(null);
    }

    static Identifier templateLocation(CompoundTag element) {
        // Unwraps at most four nested limited wrapper elements through their delegate tag; a
        // wrapper without a delegate yields null.
        for (int depth = 0;
             depth < 4 && element.getStringOr("element_type", "").equals("lithostitched:limited");
             depth++) {
            Optional<CompoundTag> delegate = element.getCompound("delegate");
            if (delegate.isEmpty()) {
                return null;
            }
            element = delegate.get();
        }
        String type = element.getStringOr("element_type", "");
        // Reads as (neither single nor legacy single) or not rigid; either case yields no template
        // id.
        if (!type.equals("minecraft:single_pool_element") && !type.equals("minecraft:legacy_single_pool_element")
                || !element.getStringOr("projection", "").equals("rigid")) {
            return null;
        }
        String location = element.getStringOr("location", "");
        // A blank location gives null, and tryParse gives null for a malformed one.
        return location.isBlank() ? null : Identifier.tryParse(location);
    }

    static List<LocalRun> supportMask(StructureTemplate template, int groundLevelDelta) {
        // Pieces below ground and decorative templates never get support.
        if (groundLevelDelta < 0 || DecorativeTemplateFilter.isDecoration(template)) {
            return List.of();
        }
        // Prefers the stone base mask. When it is empty, a full rectangle is used only for pieces
        // at ground level whose template passes the rooted-base test.
        List<LocalRun> buried = MASKS.computeIfAbsent(template, VillageUnderpinning::groundMask);
        if (!buried.isEmpty()) return buried;
        // Without a stone base, fall back to a full rectangular base for templates standing on a
        // log-root base at ground level.
        return groundLevelDelta == 0
                ? ROOT_MASKS.computeIfAbsent(template, VillageUnderpinning::rootedBaseMask)
                : List.of();
    }

    /**
     * Returns one full-width run per template row when the template looks like a tall building
     * standing on scattered log roots, and an empty list otherwise.
     */
    private static List<LocalRun> rootedBaseMask(StructureTemplate template) {
        Vec3i size = template.getSize();
        int footprint = size.getX() * size.getZ();
        int major = Math.max(size.getX(), size.getZ());
        int minor = Math.min(size.getX(), size.getZ());
        // Require a roughly square plan that is at least as tall as it is long.
        if (minor < 5 || major > 2 * minor || size.getY() < Math.max(12, major)) return List.of();
        List<StructureTemplate.Palette> palettes =
                ((StructureTemplateAccessor) template).structblend$getPalettes();
        // Only single-palette templates are judged, since several palettes could differ in what
        // stands on the bottom layer.
        if (palettes.size() != 1) return List.of();
        int rootCells = 0;
        int bodyBlocks = 0;
        int lowestBody = Integer.MAX_VALUE;
        int highestBody = Integer.MIN_VALUE;
        for (StructureTemplate.StructureBlockInfo block : palettes.get(0).blocks()) {
            BlockPos p = block.pos();
            // Blocks outside the declared size are ignored, so they cannot shift counts or
            // indices.
            if (p.getX() < 0 || p.getX() >= size.getX() || p.getZ() < 0 || p.getZ() >= size.getZ()) {
                continue;
            }
            // Any motion-blocking non-log block on the bottom layer rejects the template outright.
            if (p.getY() == 0) {
                if (block.state().is(BlockTags.LOGS)) rootCells++;
                else if (block.state().is(BlockTags.BLOCKS_MOTION)) return List.of();
            }
            // Count motion-blocking body blocks above the base, ignoring logs and leaves.
            if (p.getY() > 0 && block.state().is(BlockTags.BLOCKS_MOTION)
                    && !block.state().is(BlockTags.LOGS)
                    && !block.state().is(BlockTags.LEAVES)) {
                bodyBlocks++;
                lowestBody = Math.min(lowestBody, p.getY());
                highestBody = Math.max(highestBody, p.getY());
            }
        }
        // Require a few roots, a dense body and some vertical extent.
        if (rootCells < 4 || rootCells > footprint / 4
                || bodyBlocks < Math.max(32, footprint / 3)
                || highestBody - lowestBody < 3) {
            return List.of();
        }
        List<LocalRun> result = new ArrayList<>();
        for (int z = 0; z < size.getZ(); z++) result.add(new LocalRun(0, size.getX() - 1, z));
        return List.copyOf(result);
    }

    /**
     * Marks bottom-layer cells holding natural stone, substrate or common stone building blocks,
     * then returns them as row runs. Duplicate positions count once.
     */
    static List<LocalRun> groundMask(StructureTemplate template) {
        if (DecorativeTemplateFilter.isDecoration(template)) return List.of();
        Vec3i size = template.getSize();
        // Templates thinner than 3 on any axis get no mask.
        if (size.getX() < 3 || size.getZ() < 3 || size.getY() < 3) return List.of();
        List<StructureTemplate.Palette> palettes =
                ((StructureTemplateAccessor) template).structblend$getPalettes();
        if (palettes.size() != 1) return List.of();
        boolean[] solid = new boolean[size.getX() * size.getZ()];
        int count = 0;
        for (StructureTemplate.StructureBlockInfo block : palettes.get(0).blocks()) {
            BlockPos p = block.pos();
            if (p.getY() != 0 || p.getX() < 0 || p.getX() >= size.getX()
                    || p.getZ() < 0 || p.getZ() >= size.getZ()) {
                continue;
            }
            BlockState b = block.state();
            boolean buried = b.is(BlockTags.SUBSTRATE_OVERWORLD)
                    || b.is(BlockTags.BASE_STONE_OVERWORLD)
                    || b.is(Blocks.STONE_BRICKS)
                    || b.is(Blocks.COBBLESTONE)
                    || b.is(Blocks.MOSSY_COBBLESTONE)
                    || b.is(Blocks.SANDSTONE)
                    || b.is(Blocks.CUT_SANDSTONE);
            // Row-major index: z times width plus x.
            int index = p.getZ() * size.getX() + p.getX();
            if (buried && !solid[index]) {
                solid[index] = true;
                count++;
            }
        }
        // Needs at least 16 marked cells covering at least a quarter of the layer; a 10 by 10
        // layer therefore needs 25.
        if (count < 16 || count * 4 < solid.length) return List.of();
        return runs(solid, size.getX(), size.getZ());
    }

    /**
     * Merges consecutive marked cells in each row into maximal inclusive runs. A row of marked,
     * marked, empty, marked gives runs 0 to 1 and 3 to 3.
     */
    private static List<LocalRun> runs(boolean[] solid, int width, int depth) {
        List<LocalRun> result = new ArrayList<>();
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                if (!solid[z * width + x]) continue;
                int end = x;
                while (end + 1 < width && solid[z * width + end + 1]) end++;
                result.add(new LocalRun(x, end, z));
                // Jumping x to the run end means the loop increment resumes just past the run, so
                // no cell is scanned twice.
                x = end;
            }
        }
        return List.copyOf(result);
    }

    @Override
    public float sampleValue(SamplerContext context, int x, int y, int z) {
        return (float) shape.apply(original.sampleValue(context, x, y, z), x, y, z);
    }

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
        // The wrapped beardifier fills the whole volume first. When the shape misses the volume's
        // XZ range, those values are kept unchanged.
        original.sampleVolume(context, buffer, volume);
        if (!shape.intersects(volume.minBlockX(), volume.maxBlockX(), volume.minBlockZ(), volume.maxBlockZ())) {
            return;
        }
        int sizeX = volume.sizeX();
        int sizeY = volume.sizeY();
        int sizeZ = volume.sizeZ();

        for (int indexZ = 0; indexZ < sizeZ; indexZ++) {
            int z = volume.blockZ(indexZ);
            for (int indexX = 0; indexX < sizeX; indexX++) {
                int x = volume.blockX(indexX);
                // The shape is checked once per column; inside it, every Y sample in the buffer is
                // rewritten in place.
                if (!shape.contains(x, z)) {
                    continue;
                }
                for (int indexY = 0; indexY < sizeY; indexY++) {
                    int index = volume.indexUnchecked(indexX, indexY, indexZ);
                    buffer.set(index, (float) shape.apply(buffer.get(index), x, volume.blockY(indexY), z));
                }
            }
        }
    }

    /**
     * An inclusive X range of marked bottom-layer cells at row z, in template-local coordinates
     * before rotation.
     */
    record LocalRun(int minX, int maxX, int z) {
    }

    /**
     * Cached per-start result: the patches and protections are immutable copies, and fluidRules
     * holds the fluid pieces and blocked columns gathered in geometry.
     */
    private record Geometry(
            List<VillageSupportShape.Patch> patches,
            List<VillageSupportShape.Protection> protections,
            VillageSupportShape.FluidRules fluidRules
    ) {
    }
}
