/*
 * Lets one column scan produce both the world-surface and the ocean-floor height for a single
 * column, and shares that result through a per-thread stack of requests. open pushes a Request for
 * a generator, height accessor, random state and column, but only when the feature flag is on and
 * the generator class adds no override of the noise-column iterate method. current finds that
 * request again by identity and exact coordinates. A Request goes through begin, complete and
 * endComputation, and then serves stored heights through resultFor until close pops it.
 */
package cn.renralia.structblend.terrain;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;

/** Temporarily pairs the vanilla world-surface and ocean-floor scans without changing either scan. */
public final class PairedHeightQuery {
	/**
	 * Any value other than "true", compared without case, turns pairing off for the whole process,
	 * and then both open and current return null.
	 */
	public static final boolean ENABLED = Boolean.parseBoolean(
			System.getProperty("structblend.pairedHeightSampling", "true"));

	/**
	 * Holds the innermost open request for each thread, and each request keeps a link to the one
	 * it replaced.
	 */
	private static final ThreadLocal<Request> ACTIVE = new ThreadLocal<>();
	/**
	 * This single signature is used twice: to find the iterate method on the vanilla generator and
	 * to detect subclasses that declare the same method.
	 */
	private static final Class<?>[] ITERATE_PARAMS = new Class<?>[] {
			LevelHeightAccessor.class, RandomState.class, int.class, int.class,
			MutableObject.class, Predicate.class };
	/**
	 * Found by return type and parameter list, not by a fixed name, and null when no declared
	 * method of the vanilla generator matches.
	 */
	private static final String ITERATE_METHOD_NAME = findIterateMethodName();
	/**
	 * ClassValue caches the answer for each class, so the reflective walk below runs at most once
	 * per generator class.
	 */
	private static final ClassValue<Boolean> ALLOWS_PAIRING = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			// Custom generators might provide a different noise-column implementation.
			// Only allow pairing when no class below the vanilla generator
			// declares its own iterate override.
			if (type == NoiseBasedChunkGenerator.class) return Boolean.TRUE;
			// Without a resolved method name, overrides can't be detected, so pairing is refused
			// for every subclass.
			if (ITERATE_METHOD_NAME == null
					|| !NoiseBasedChunkGenerator.class.isAssignableFrom(type)) {
				return Boolean.FALSE;
			}
			// Walks from the runtime class up to, but not including, the vanilla generator. For C
			// extends B extends NoiseBasedChunkGenerator, where only B declares the method, the
			// check on C finds nothing, the check on B succeeds, and the result is FALSE.
			for (Class<?> current = type; current != null
					&& current != NoiseBasedChunkGenerator.class;
					current = current.getSuperclass()) {
				try {
					current.getDeclaredMethod(ITERATE_METHOD_NAME, ITERATE_PARAMS);
					return Boolean.FALSE;
				} catch (NoSuchMethodException ignored) {
				}
			}
			return Boolean.TRUE;
		}
	};

	private PairedHeightQuery() {
	}

	/**
	 * Returns the first declared method returning OptionalInt with exactly the six iterate
	 * parameter types.
	 */
	private static String findIterateMethodName() {
		for (Method method : NoiseBasedChunkGenerator.class.getDeclaredMethods()) {
			if (method.getReturnType() == OptionalInt.class
					&& Arrays.equals(method.getParameterTypes(), ITERATE_PARAMS)) {
				return method.getName();
			}
		}
		return null;
	}

	/**
	 * Returns null instead of a request when pairing is off or not allowed, and try-with-resources
	 * skips close on null. A non-null request must be closed so that ACTIVE goes back to the
	 * request it replaced.
	 */
	public static Request open(
			NoiseBasedChunkGenerator generator, LevelHeightAccessor heights,
			RandomState randomState, int x, int z) {
		if (!ENABLED || !ALLOWS_PAIRING.get(generator.getClass())) return null;
		Request request = new Request(
				generator, heights, randomState, x, z, ACTIVE.get());
		ACTIVE.set(request);
		return request;
	}

	/**
	 * Matches on identical generator, accessor and random state and on exact x and z. It returns
	 * null while the request is computing, so lookups made during its own paired scan never see
	 * it.
	 */
	public static Request current(
			Object generator, LevelHeightAccessor heights,
			RandomState randomState, int x, int z) {
		if (!ENABLED) return null;
		Request request = ACTIVE.get();
		return request == null || request.computing
				|| request.generator != generator || request.heights != heights
				|| request.randomState != randomState
				|| request.x != x || request.z != z ? null : request;
	}

	public static final class Request implements AutoCloseable {
		private final NoiseBasedChunkGenerator generator;
		private final LevelHeightAccessor heights;
		private final RandomState randomState;
		private final int x;
		private final int z;
		private final Request previous;
		/**
		 * Both predicates come from the vanilla heightmap types and are compared by reference in
		 * begin and resultFor, so a predicate that is equal but a different object counts as an
		 * unrelated heightmap.
		 */
		private final Predicate<BlockState> surfacePredicate =
				Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
		private final Predicate<BlockState> floorPredicate =
				Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
		/**
		 * Set on the first accepted begin and never cleared, so a rejected scan is not retried for
		 * the same request.
		 */
		private boolean attempted;
		private boolean computing;
		private OptionalInt surfaceHeight;
		private OptionalInt floorHeight;

		private Request(
				NoiseBasedChunkGenerator generator, LevelHeightAccessor heights,
				RandomState randomState, int x, int z, Request previous) {
			this.generator = generator;
			this.heights = heights;
			this.randomState = randomState;
			this.x = x;
			this.z = z;
			this.previous = previous;
		}

		public boolean begin(Predicate<BlockState> predicate) {
			// Only the first world-surface request is paired. Any other heightmap type remains vanilla.
			if (attempted || predicate != surfacePredicate) return false;
			attempted = true;
			computing = true;
			return true;
		}

		/**
		 * When the scan rejects the terminal height, both heights stay null, so wasPaired stays
		 * false and resultFor returns null.
		 */
		public void complete(ColumnHeightScan<BlockState> scan, OptionalInt terminalHeight) {
			if (scan.accepts(terminalHeight)) {
				surfaceHeight = scan.surfaceHeight();
				floorHeight = scan.floorHeight();
				if (HeightQueryDiagnostics.ENABLED) HeightQueryDiagnostics.pairedScanCompleted();
			} else if (HeightQueryDiagnostics.ENABLED) {
				HeightQueryDiagnostics.pairedScanRejected();
			}
		}

		public void endComputation() {
			computing = false;
		}

		/**
		 * null means no paired result for this predicate, unlike an empty OptionalInt, which is a
		 * stored result.
		 */
		public OptionalInt resultFor(Predicate<BlockState> predicate) {
			if (predicate == surfacePredicate) return surfaceHeight;
			if (predicate == floorPredicate) return floorHeight;
			return null;
		}

		public boolean wasPaired() {
			return surfaceHeight != null;
		}

		/**
		 * Restores the replaced request, or clears the slot at the outermost level, so nested
		 * requests unwind last-in, first-out.
		 */
		@Override
		public void close() {
			if (previous == null) ACTIVE.remove();
			else ACTIVE.set(previous);
		}
	}
}
