/*
 * Gathers, per chunk, the structure blending work the noise stage needs: a surface blend plan, a
 * village support shape and the pool pieces that blending covers. It scans the chunk's structure
 * starts, sorting each into village targets and otherwise eligible starts, and builds column
 * heights only if either kind is present, sharing them between both plans. Results are cached per
 * chunk in a weak-keyed map only when the manager is exactly StructureManager and the chunk has
 * reached structure references, and a cached entry is reused only for the same generator and
 * random state objects.
 */
package cn.renralia.structblend.terrain;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class NoiseChunkPrep {
    private static final ConcurrentMap<ChunkAccess, Cached> PREPARED =
            new MapMaker().weakKeys().makeMap();

    private NoiseChunkPrep() {
    }

    public static Prepared prepare(ChunkAccess chunk,
            StructureManager manager,
            NoiseBasedChunkGenerator generator,
            RandomState randomState) {
        // Subclassed managers skip both the no-reference shortcut and the cache, so their chunks
        // are always scanned.
        boolean standardManager = manager.getClass() == StructureManager.class;
        if (standardManager && chunk.getAllReferences().isEmpty()) {
            return Prepared.EMPTY;
        }
        boolean cacheable = standardManager
                && chunk.getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_REFERENCES);
        if (cacheable) {
            Cached cached = PREPARED.get(chunk);
            // A hit needs identical generator and random state instances; otherwise the result is
            // recomputed and overwrites the entry.
            if (cached != null && cached.generator == generator
                    && cached.randomState == randomState) {
                return cached.prepared;
            }
        }
        List<StructureStart> starts = manager.startsForStructure(chunk.getPos().x(), chunk.getPos().z(),
                structure -> true);
        boolean any = false;
        boolean village = false;
        for (StructureStart start : starts) {
            // A start that is a village target is not also tested for surface blending.
            if (VillageUnderpinning.isTarget(start, manager)) {
                village = true;
            } else if (SurfaceBlendPlan.isEligible(start, manager)) {
                any = true;
            }
            // Once both kinds are found, scanning further cannot change either flag.
            if (any && village) {
                break;
            }
        }
        if (!any && !village) {
            if (cacheable) {
                PREPARED.put(chunk, new Cached(generator, randomState, Prepared.EMPTY));
            }
            return Prepared.EMPTY;
        }
        ChunkHeightBatch heights = ChunkHeightBatch.create(generator, chunk, randomState);
        SurfaceBlendPlan plan = any ? SurfaceBlendPlan.prepare(chunk, manager, generator, randomState,
                heights) : null;
        VillageSupportShape villagePlan = village
                ? VillageUnderpinning.prepare(chunk, manager, generator, randomState, heights)
                : null;
        List<PoolElementStructurePiece> covered = any
                ? SurfaceBlendPlan.coveredPieces(chunk, manager, generator, randomState) : List.of();
        // Results with nothing in them collapse to the shared EMPTY instance.
        Prepared prepared = plan == null && villagePlan == null && covered.isEmpty()
                ? Prepared.EMPTY
                : new Prepared(plan, villagePlan, covered);
        if (cacheable) {
            PREPARED.put(chunk, new Cached(generator, randomState, prepared));
        }
        return prepared;
    }

    public record Prepared(SurfaceBlendPlan plan, VillageSupportShape village,
            List<PoolElementStructurePiece> covered) {
        public static final Prepared EMPTY = new Prepared(null, null, List.of());

        public boolean isEmpty() {
            return plan == null && village == null && covered.isEmpty();
        }
    }

    private record Cached(NoiseBasedChunkGenerator generator, RandomState randomState,
            Prepared prepared) {
    }
}
