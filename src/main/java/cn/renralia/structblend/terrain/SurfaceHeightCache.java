/*
 * Memoizes per-column base heights for each pair of random state and generator in fixed-size,
 * direct-mapped slot arrays. The surface array exists from the start, and the ocean-floor array is
 * created on the first floor query. A miss calls getBaseHeight and stores one less than its
 * result, tagged with the packed position and the chunk's vertical bounds, so a colliding column
 * or a different height range misses. getPair returns both heights packed into one long, and for a
 * column with neither height cached it opens a PairedHeightQuery request around the two lookups.
 * The class also caches land eligibility for each fluid piece and owns a batch guard.
 */
package cn.renralia.structblend.terrain;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Per-generator, slot-addressed cache of surface and ocean-floor heights. */
final class SurfaceHeightCache {
	/**
	 * 65536 slots. slot() masks with CAPACITY - 1, so this must stay a power of two, and a
	 * colliding column simply replaces the older entry.
	 */
	private static final int CAPACITY = 1 << 16;
	/**
	 * Both levels are weak-keyed Guava maps, which compare keys by identity and drop a cache once
	 * its random state or generator is no longer referenced elsewhere.
	 */
	private static final ConcurrentMap<RandomState,
			ConcurrentMap<NoiseBasedChunkGenerator, SurfaceHeightCache>> CACHES =
			new MapMaker().weakKeys().makeMap();

	private final AtomicReferenceArray<Entry> surfaceEntries =
			new AtomicReferenceArray<>(CAPACITY);
	/**
	 * Volatile because getOceanFloor creates it with double-checked locking, and readers see null
	 * until the first floor query.
	 */
	private volatile AtomicReferenceArray<Entry> oceanFloorEntries;
	private final HeightQueryDiagnostics.Tracker surfaceDiagnostics =
			HeightQueryDiagnostics.tracker(false);
	private final HeightQueryDiagnostics.Tracker floorDiagnostics =
			HeightQueryDiagnostics.tracker(true);
	private final ConcurrentMap<VillageSupportShape.FluidPiece, LandEligibility>
			landEligibility = new MapMaker().weakKeys().makeMap();
	final ChunkHeightBatch.Guard batchGuard = new ChunkHeightBatch.Guard();

	private SurfaceHeightCache() {}

	/**
	 * Looks only at the cache and never computes. It returns Long.MIN_VALUE unless both arrays
	 * hold entries for this exact position and min/max Y.
	 */
	long cachedPair(int x, int z, ChunkAccess chunk) {
		// x fills the high 32 bits and z the low 32 bits. For x = 1, z = -1 the key is
		// 0x00000001FFFFFFFF, and the mask keeps a negative z from sign-extending over x.
		long position = (long) x << 32 | (z & 0xffffffffL);
		int slot = slot(x, z);
		int minY = chunk.getMinY();
		int maxY = chunk.getMaxY();
		Entry surface = surfaceEntries.get(slot);
		AtomicReferenceArray<Entry> floors = oceanFloorEntries;
		if (!matches(surface, position, minY, maxY) || floors == null) {
			return Long.MIN_VALUE;
		}
		Entry floor = floors.get(slot);
		return matches(floor, position, minY, maxY)
				? pack(surface.height, floor.height) : Long.MIN_VALUE;
	}

	/**
	 * Get-or-create at both levels with putIfAbsent. If two threads race, the loser's new map or
	 * cache is discarded and both continue with the stored one.
	 */
	static SurfaceHeightCache forContext(
			NoiseBasedChunkGenerator generator, RandomState randomState) {
		ConcurrentMap<NoiseBasedChunkGenerator, SurfaceHeightCache> generators =
				CACHES.get(randomState);
		if (generators == null) {
			ConcurrentMap<NoiseBasedChunkGenerator, SurfaceHeightCache> created =
					new MapMaker().weakKeys().makeMap();
			ConcurrentMap<NoiseBasedChunkGenerator, SurfaceHeightCache> existing =
					CACHES.putIfAbsent(randomState, created);
			generators = existing != null ? existing : created;
		}
		SurfaceHeightCache cache = generators.get(generator);
		if (cache == null) {
			SurfaceHeightCache created = new SurfaceHeightCache();
			SurfaceHeightCache existing = generators.putIfAbsent(generator, created);
			cache = existing != null ? existing : created;
		}
		return cache;
	}

	/**
	 * Never creates a cache, so a context that has not been queried yet reports false.
	 */
	static boolean isBatchDisabled(
			NoiseBasedChunkGenerator generator, RandomState randomState) {
		ConcurrentMap<NoiseBasedChunkGenerator, SurfaceHeightCache> generators =
				CACHES.get(randomState);
		if (generators == null) return false;
		SurfaceHeightCache cache = generators.get(generator);
		return cache != null && cache.batchGuard.disabled;
	}

	/**
	 * Returns null, not false, when nothing is cached or the entry was stored for a different
	 * minY.
	 */
	Boolean cachedLandEligible(
			VillageSupportShape.FluidPiece piece, int minY) {
		LandEligibility cached = landEligibility.get(piece);
		return cached != null && cached.minY == minY
				? cached.eligible : null;
	}

	void cacheLandEligible(
			VillageSupportShape.FluidPiece piece, int minY, boolean eligible) {
		// Results are stored only for pieces whose own eligible() is true.
		if (piece.eligible()) {
			landEligibility.put(piece, new LandEligibility(minY, eligible));
		}
	}

	int get(
			NoiseBasedChunkGenerator generator, RandomState randomState,
			ChunkAccess chunk, int x, int z) {
		return get(generator, randomState, chunk, x, z, Heightmap.Types.WORLD_SURFACE_WG,
				this.surfaceEntries, this.surfaceDiagnostics);
	}

	long getPair(
			NoiseBasedChunkGenerator generator, RandomState randomState,
			ChunkAccess chunk, int x, int z) {
		if (!PairedHeightQuery.ENABLED) {
			return pack(get(generator, randomState, chunk, x, z),
					getOceanFloor(generator, randomState, chunk, x, z));
		}
		long position = (long) x << 32 | (z & 0xffffffffL);
		int slot = slot(x, z);
		int minY = chunk.getMinY();
		int maxY = chunk.getMaxY();
		AtomicReferenceArray<Entry> floors = oceanFloorEntries;
		// If either height is already cached, the two plain lookups run without opening a paired
		// request.
		if (matches(surfaceEntries.get(slot), position, minY, maxY)
				|| (floors != null && matches(floors.get(slot), position, minY, maxY))) {
			return pack(get(generator, randomState, chunk, x, z),
					getOceanFloor(generator, randomState, chunk, x, z));
		}
		// open may return null, in which case the same lookups run unpaired.
		try (PairedHeightQuery.Request ignored =
				PairedHeightQuery.open(generator, chunk, randomState, x, z)) {
			return pack(get(generator, randomState, chunk, x, z),
					getOceanFloor(generator, randomState, chunk, x, z));
		}
	}

	/**
	 * surface takes the high 32 bits with a signed shift, and floor takes the low 32 bits through
	 * the int cast. pack(64, -3) gives 0x00000040FFFFFFFD, which unpacks to 64 and -3.
	 */
	static int surface(long pair) { return (int) (pair >> 32); }
	static int floor(long pair) { return (int) pair; }
	static long pack(int surface, int floor) {
		return (long) surface << 32 | (floor & 0xffffffffL);
	}

	private static int slot(int x, int z) {
		// Mixes x and z with two multiplies and a rotate, folds the high half into the low half,
		// and masks to a slot index from 0 to 65535.
		int hash = Integer.rotateLeft(x * 0x9e3779b9, 16) ^ (z * 0x85ebca6b);
		return (hash ^ (hash >>> 16)) & (CAPACITY - 1);
	}

	private static boolean matches(Entry entry, long position, int minY, int maxY) {
		return entry != null && entry.position == position && entry.minY == minY && entry.maxY == maxY;
	}

	int getOceanFloor(
			NoiseBasedChunkGenerator generator, RandomState randomState,
			ChunkAccess chunk, int x, int z) {
		// Double-checked creation: the volatile write publishes the new array, and the recheck
		// under the lock stops a second array from replacing the first.
		AtomicReferenceArray<Entry> floorEntries = this.oceanFloorEntries;
		if (floorEntries == null) {
			synchronized (this) {
				floorEntries = this.oceanFloorEntries;
				if (floorEntries == null) {
					floorEntries = new AtomicReferenceArray<>(CAPACITY);
					this.oceanFloorEntries = floorEntries;
				}
			}
		}
		return get(generator, randomState, chunk, x, z, Heightmap.Types.OCEAN_FLOOR_WG,
				floorEntries, this.floorDiagnostics);
	}

	private static int get(
			NoiseBasedChunkGenerator generator, RandomState randomState,
			ChunkAccess chunk, int x, int z, Heightmap.Types heightmap,
			AtomicReferenceArray<Entry> entries,
			HeightQueryDiagnostics.Tracker diagnostics) {
		long position = (long) x << 32 | (z & 0xffffffffL);
		int slot = slot(x, z);
		int minY = chunk.getMinY();
		int maxY = chunk.getMaxY();
		Entry entry = entries.get(slot);
		if (matches(entry, position, minY, maxY)) {
			if (HeightQueryDiagnostics.ENABLED) diagnostics.hit();
			return entry.height;
		}
		// Timed path for diagnostics. finish runs in finally, so a failing getBaseHeight is still
		// reported with success false and nothing is stored.
		if (HeightQueryDiagnostics.ENABLED) {
			HeightQueryDiagnostics.Key key =
					diagnostics.begin(position, minY, maxY, entry != null);
			long started = System.nanoTime();
			boolean success = false;
			try {
				int height = generator.getBaseHeight(
						x, z, heightmap, chunk, randomState) - 1;
				// lazySet is an ordered but relaxed write, so another thread may briefly still see
				// the old slot and compute the height again.
				entries.lazySet(slot, new Entry(position, minY, maxY, height));
				success = true;
				return height;
			} finally {
				diagnostics.finish(key, System.nanoTime() - started, success);
			}
		}
		int height = generator.getBaseHeight(x, z, heightmap, chunk, randomState) - 1;
		entries.lazySet(slot, new Entry(position, minY, maxY, height));
		return height;
	}

	private record Entry(long position, int minY, int maxY, int height) {}

	private record LandEligibility(int minY, boolean eligible) {}
}
