/*
 * Finds the world-surface and ocean-floor heights for a 17x17 grid of block columns starting at a
 * chunk's minimum corner. It samples the final density over one volume and walks each column
 * top-down through the aquifer. Callers `request` columns and then `flush`. A flush serves hits
 * from the shared `SurfaceHeightCache`, scans only the misses, and checks some of them against the
 * per-column `getPair`; `has` and `pair` then read the results. A `Guard` shared by batches on the
 * same cache counts flushes and, on the first mismatch, turns batching off for all of them and
 * logs once. Separately, a lazily built list of mixins from other packages that touch the height
 * methods is kept for `logStatus`.
 */
package cn.renralia.structblend.terrain;

import cn.renralia.structblend.mixin.NoiseGeneratorAccessor;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.service.MixinService;

/**
 * Batches the surface and ocean-floor height queries for the columns of one
 * chunk plus its border ring into a single density scan, checked against the
 * per-column public query and abandoned on any mismatch.
 */
public final class ChunkHeightBatch {

    /**
     * Sentinel for "no cached pair".
     */
    static final long NO_PAIR = Long.MIN_VALUE;

    /**
     * Side length of the grid, measured from the chunk's minimum corner: offsets 0..16 on each
     * axis cover the chunk's 16 columns plus one past its maximum edge, 289 cells in all.
     */
    private static final int SIZE = 17;
    /** Number of first flushes that verify every scanned column. */
    private static final int FULLY_VERIFIED_FLUSHES = 8;
    /** After {@link #FULLY_VERIFIED_FLUSHES}, only one column of every SAMPLE_INTERVAL-th flush is verified. */
    private static final int SAMPLE_INTERVAL = 64;
    /** When set, every flush verifies all of its scanned columns. */
    private static final boolean VERIFY_ALL = Boolean.getBoolean("structblend.heightBatchVerifyAll");

    /** Column state: not requested. */
    private static final byte UNKNOWN = 0;
    /** Collected into a {@link #flush()} pass that has not run yet. */
    private static final byte PENDING = 1;
    /** {@link #pairs} holds the batched answer. */
    private static final byte KNOWN = 2;

    private static final Set<String> HEIGHT_METHODS = Set.of("getBaseHeight", "iterateNoiseColumn");
    /**
     * Dotted mixin names starting with this prefix are skipped by the foreign hook scan.
     */
    private static final String OWN_MIXINS = "cn.renralia.structblend.mixin.";
    private static final String OVERWRITE = "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Guards the one-time build of `foreignHooks` in the double-checked lock of
     * `foreignHeightHooks`.
     */
    private static final Object HOOK_LOCK = new Object();

    /**
     * When set, `create` returns null, so callers fall back to per-column queries.
     */
    static volatile boolean disabledForTest;
    /**
     * Volatile so the unlocked first read in `foreignHeightHooks` sees a fully published list.
     */
    private static volatile List<String> foreignHooks;

    private final NoiseBasedChunkGenerator generator;
    private final ChunkAccess chunk;
    private final RandomState randomState;
    private final int minX;
    private final int minZ;
    /**
     * `pairs` and `states` are allocated together by `ensureBuffers`, indexed by `index`; a null
     * `states` means nothing was requested yet.
     */
    private long[] pairs;
    private byte[] states;
    /**
     * Resolved on the first flush from generator and random state; its `batchGuard` is what links
     * batches together.
     */
    private SurfaceHeightCache cache;
    /**
     * Counts only cells in state PENDING, which lets `flush` size its miss array exactly.
     */
    private int pending;
    /**
     * Cleared when the shared guard is disabled or verification fails; once false, `request` and
     * `flush` do nothing and `has` reports false.
     */
    private boolean trusted = true;

    private ChunkHeightBatch(NoiseBasedChunkGenerator generator, ChunkAccess chunk, RandomState randomState) {
        this.generator = generator;
        this.chunk = chunk;
        this.randomState = randomState;
        this.minX = chunk.getPos().getMinBlockX();
        this.minZ = chunk.getPos().getMinBlockZ();
    }

    /** The batch for this context, or null when chunk-wide scanning does not apply. */
    public static ChunkHeightBatch create(NoiseBasedChunkGenerator generator, ChunkAccess chunk, RandomState randomState) {
        // Null tells the caller to use per-column queries; `SurfaceHeightCache` decides whether
        // batching is off for this generator and random state.
        if (disabledForTest || SurfaceHeightCache.isBatchDisabled(generator, randomState)) {
            return null;
        }
        return new ChunkHeightBatch(generator, chunk, randomState);
    }

    /**
     * Skips both disable checks so tests always get a batch.
     */
    static ChunkHeightBatch forTest(NoiseBasedChunkGenerator generator, ChunkAccess chunk, RandomState randomState) {
        return new ChunkHeightBatch(generator, chunk, randomState);
    }

    /** Logs that chunk-wide scanning is on, together with any foreign height hooks. */
    public static void logStatus() {
        // The first call may run the reflective and bytecode scan of foreign mixins.
        List<String> hooks = foreignHeightHooks();
        LOGGER.info("[StructBlend heights] chunk-wide height scanning ON (runtime verification active){}",
                hooks.isEmpty() ? "" : "; other height hooks: " + hooks);
    }

    private void ensureBuffers() {
        // Only `states` is checked because both arrays are always allocated together.
        if (states == null) {
            pairs = new long[SIZE * SIZE];
            states = new byte[SIZE * SIZE];
        }
    }

    /** True when this column has a batched answer and the batch is still trusted. */
    boolean has(int x, int z) {
        // A guard disabled by any batch sharing the cache also hides this batch's already known
        // answers.
        int index = index(x, z);
        return index >= 0 && states != null && states[index] == KNOWN && trusted
                && !cache.batchGuard.disabled;
    }

    /**
     * Callers must check `has` first; outside the grid `index` is -1 and the array access throws.
     */
    long pair(int x, int z) {
        return pairs[index(x, z)];
    }

    /** Marks a column for the next {@link #flush()}; columns outside the 17x17 ring are ignored. */
    void request(int x, int z) {
        int index = index(x, z);
        if (trusted && index >= 0) {
            ensureBuffers();
            // Only UNKNOWN cells move to PENDING, so duplicate requests and columns already known
            // do not raise `pending`.
            if (states[index] == UNKNOWN) {
                states[index] = PENDING;
                pending++;
            }
        }
    }

    /** Scans, verifies and caches the pending columns. False when there was nothing to do. */
    boolean flush() {
        if (pending == 0 || !trusted || states == null) {
            return false;
        }
        if (cache == null) {
            cache = SurfaceHeightCache.forContext(generator, randomState);
        }
        // Another batch on the same cache may have failed verification since this batch was
        // created.
        if (cache.batchGuard.disabled) {
            trusted = false;
            return false;
        }
        // Serve columns already in the shared cache; only the misses are scanned.
        int[] misses = new int[pending];
        int missed = 0;
        int cached = 0;
        // Turns a cell index back into coordinates: x = minX + index % 17, z = minZ + index / 17,
        // so index 37 is (minX+3, minZ+2).
        for (int index = 0; index < states.length; index++) {
            if (states[index] != PENDING) {
                continue;
            }
            long hit = cache.cachedPair(minX + index % SIZE, minZ + index / SIZE, chunk);
            if (hit != NO_PAIR) {
                pairs[index] = hit;
                states[index] = KNOWN;
                cached++;
            } else {
                misses[missed++] = index;
            }
        }
        // Reset before scanning; every former PENDING cell ends up KNOWN, either from the cache
        // here or from `scan`.
        pending = 0;

        // The clock is read only when diagnostics are enabled; otherwise zero is reported as the
        // duration.
        long started = HeightQueryDiagnostics.ENABLED ? System.nanoTime() : 0L;
        if (missed > 0) {
            scan(misses, missed);
            // Verification runs only when something was scanned, so flushes served entirely from
            // the cache do not advance the guard's flush count.
            verify(misses, missed);
        }
        HeightQueryDiagnostics.batchFlushed(missed, cached,
                HeightQueryDiagnostics.ENABLED ? System.nanoTime() - started : 0L);
        return true;
    }

    /** Test hook: scans arbitrary columns and returns their batched pairs, without caching or verification. */
    long[] scanForTest(int[] xs, int[] zs) {
        // `xs` and `zs` must be the same length and lie inside the grid; out-of-grid coordinates
        // produce index -1.
        ensureBuffers();
        int[] indices = new int[xs.length];
        for (int i = 0; i < xs.length; i++) {
            indices[i] = index(xs[i], zs[i]);
        }
        scan(indices, indices.length);
        long[] result = new long[xs.length];
        for (int i = 0; i < xs.length; i++) {
            result[i] = pairs[indices[i]];
        }
        return result;
    }

    boolean trusted() {
        return trusted;
    }

    private int index(int x, int z) {
        int dx = x - minX;
        int dz = z - minZ;
        // Row-major with z as the row: dx=3, dz=2 gives 2*17+3=37; any offset outside 0..16 gives
        // -1.
        return dx >= 0 && dz >= 0 && dx < SIZE && dz < SIZE ? dz * SIZE + dx : -1;
    }

    private void scan(int[] columns, int count) {
        ensureBuffers();
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        // Clamped to the chunk's height range, so the volume spans exactly the chunk's vertical
        // extent.
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(chunk);
        // Full-grid arrays indexed by cell; Integer.MIN_VALUE marks "no matching block found".
        int[] surfaces = new int[SIZE * SIZE];
        int[] floors = new int[SIZE * SIZE];
        Arrays.fill(surfaces, Integer.MIN_VALUE);
        Arrays.fill(floors, Integer.MIN_VALUE);

        // With no columns or zero height, nothing is sampled and every listed column falls through
        // to the absent height below.
        if (count > 0 && noiseSettings.height() > 0) {
            int minColumnX = Integer.MAX_VALUE;
            int minColumnZ = Integer.MAX_VALUE;
            int maxColumnX = Integer.MIN_VALUE;
            int maxColumnZ = Integer.MIN_VALUE;
            // Bounding box of the requested columns; the volume covers the whole rectangle, so
            // columns at dx 0 and dx 16 on one row give a width of 17.
            for (int i = 0; i < count; i++) {
                int x = minX + columns[i] % SIZE;
                int z = minZ + columns[i] / SIZE;
                minColumnX = Math.min(minColumnX, x);
                maxColumnX = Math.max(maxColumnX, x);
                minColumnZ = Math.min(minColumnZ, z);
                maxColumnZ = Math.max(maxColumnZ, z);
            }
            // Sizes in x, y and z come first, then the block origin of the volume.
            DensityVolume volume = new DensityVolume(
                    maxColumnX - minColumnX + 1, noiseSettings.height(), maxColumnZ - minColumnZ + 1,
                    minColumnX, noiseSettings.minY(), minColumnZ);
            Predicate<BlockState> isWorldSurface = Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
            Predicate<BlockState> isOceanFloor = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
            BlockState defaultBlock = settings.defaultBlock();

            // The NoiseChunk is throwaway scratch for this scan only.
            try (NoiseChunk noiseChunk = new NoiseChunk(randomState, null, settings,
                    ((NoiseGeneratorAccessor) generator).structblend$getGlobalFluidPicker().get(),
                    Blender.empty(), volume);
                 ScopedDensityBuffer samples = noiseChunk.cachingSamplers()
                         .get(settings.noiseRouter().finalDensity()).sampleVolume(volume)) {
                Aquifer aquifer = noiseChunk.aquifer();
                for (int i = 0; i < count; i++) {
                    int index = columns[i];
                    int x = minX + index % SIZE;
                    int z = minZ + index / SIZE;
                    int volumeX = x - minColumnX;
                    int volumeZ = z - minColumnZ;
                    int surface = Integer.MIN_VALUE;
                    int floor = Integer.MIN_VALUE;
                    // Walking top-down makes the first match the highest block of each kind; the
                    // loop stops early once both heights are found.
                    for (int iy = volume.sizeY() - 1; iy >= 0; iy--) {
                        int y = volume.blockY(iy);
                        float density = samples.get(volume.indexUnchecked(volumeX, iy, volumeZ));
                        // Density at the cell goes through the aquifer, so fluids count toward the
                        // surface test just as generation would place them.
                        BlockState state = aquifer.computeSubstance(x, y, z, density);
                        // A null substance from the aquifer stands for the settings' default
                        // block.
                        if (state == null) {
                            state = defaultBlock;
                        }
                        if (surface == Integer.MIN_VALUE && isWorldSurface.test(state)) {
                            surface = y;
                        }
                        if (floor == Integer.MIN_VALUE && isOceanFloor.test(state)) {
                            floor = y;
                        }
                        if (surface != Integer.MIN_VALUE && floor != Integer.MIN_VALUE) {
                            break;
                        }
                    }
                    surfaces[index] = surface;
                    floors[index] = floor;
                }
            }
        }

        // Columns without a matching block report minY - 1.
        int absent = chunk.getMinY() - 1;
        for (int i = 0; i < count; i++) {
            int index = columns[i];
            // Surface and floor are packed into one long via `SurfaceHeightCache.pack`, the same
            // form `getPair` returns, so `verify` can compare them with a single `!=`.
            pairs[index] = SurfaceHeightCache.pack(
                    surfaces[index] == Integer.MIN_VALUE ? absent : surfaces[index],
                    floors[index] == Integer.MIN_VALUE ? absent : floors[index]);
            states[index] = KNOWN;
        }
    }

    /**
     * Compares scanned columns against the public per-column query: every
     * column during the first {@link #FULLY_VERIFIED_FLUSHES} flushes (or
     * always with {@link #VERIFY_ALL}), afterwards only the first column of
     * every {@link #SAMPLE_INTERVAL}-th flush. A mismatch disables batching
     * for the shared guard.
     */
    private void verify(int[] columns, int count) {
        Guard guard = cache.batchGuard;
        // The counter is shared by every batch on the guard, so the schedule is global to the
        // cache, not per batch.
        long flush = guard.flushes.incrementAndGet();
        // Flushes 1 to 8 check every scanned column; from flush 9 on only flushes 64, 128, 192 and
        // so on check their first column, and all others check none.
        int checked = VERIFY_ALL || flush <= FULLY_VERIFIED_FLUSHES
                ? count : (flush % SAMPLE_INTERVAL == 0 ? 1 : 0);
        int failed = 0;
        for (int i = 0; i < checked; i++) {
            int index = columns[i];
            int x = minX + index % SIZE;
            int z = minZ + index / SIZE;
            // The public per-column query serves as the reference value.
            long truth = cache.getPair(generator, randomState, chunk, x, z);
            if (truth != pairs[index]) {
                failed++;
                // `compareAndSet` lets only the first failing batch on a guard log, even across
                // threads.
                if (guard.reported.compareAndSet(false, true)) {
                    LOGGER.error("[StructBlend heights] chunk-wide scan differs from public height query at {},{}: "
                                    + "batch surface/floor={}/{} public={}/{}; falling back to per-column queries for this dimension.",
                            x, z,
                            SurfaceHeightCache.surface(pairs[index]), SurfaceHeightCache.floor(pairs[index]),
                            SurfaceHeightCache.surface(truth), SurfaceHeightCache.floor(truth));
                }
            }
        }
        HeightQueryDiagnostics.batchVerified(checked, failed);
        // Disabling the guard makes every batch on this cache stop answering through `has` and
        // stop flushing.
        if (failed > 0) {
            guard.disabled = true;
            trusted = false;
        }
    }

    /**
     * Mixin classes outside StructBlend's own package that target
     * {@code getBaseHeight} or {@code iterateNoiseColumn}. Scanned once and
     * kept for later calls.
     */
    static List<String> foreignHeightHooks() {
        // Double-checked locking: the unlocked read covers later calls, and the locked re-read
        // keeps the scan to a single run.
        List<String> hooks = foreignHooks;
        if (hooks == null) {
            synchronized (HOOK_LOCK) {
                hooks = foreignHooks;
                if (hooks == null) {
                    // Copied into an immutable list before publishing, so callers cannot alter the
                    // shared result.
                    hooks = List.copyOf(scanForeignHooks());
                    foreignHooks = hooks;
                }
            }
        }
        return hooks;
    }

    private static List<String> scanForeignHooks() {
        try {
            // A mixin's merged methods carry a MixinMerged annotation on the
            // target class itself: one reflection query shortlists the sources.
            Set<String> sources = new LinkedHashSet<>();
            List<String> hooks = new ArrayList<>();
            // A merged method whose own name is a height method is reported directly; every
            // foreign mixin is also collected so its class bytes can be inspected.
            for (Method method : NoiseBasedChunkGenerator.class.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                // The annotation holds an internal slash-separated name; converting it to dotted
                // form lets it be compared with the prefix and loaded by name.
                String mixin = merged == null ? null : merged.mixin().replace('/', '.');
                if (mixin == null || mixin.startsWith(OWN_MIXINS)) {
                    continue;
                }
                if (HEIGHT_METHODS.contains(method.getName())) {
                    hooks.add(mixin + " (overwrites " + method.getName() + ")");
                }
                sources.add(mixin);
            }
            for (String mixin : sources) {
                ClassNode node = mixinClass(mixin);
                if (node == null) {
                    hooks.add(mixin + " (class bytes unavailable)");
                } else if (targetsHeight(node)) {
                    hooks.add(mixin);
                }
            }
            return hooks;
        } catch (Throwable throwable) {
            return List.of("<scan failed: " + throwable + ">");
        }
    }

    private static ClassNode mixinClass(String name) {
        try {
            // The Mixin bytecode provider is tried first; if it throws, the class file is read
            // from the generator's class loader instead.
            return MixinService.getService().getBytecodeProvider().getClassNode(name.replace('.', '/'));
        } catch (Exception | LinkageError ignored) {
        }
        try (InputStream in = NoiseBasedChunkGenerator.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                return null;
            }
            ClassNode node = new ClassNode();
            // `SKIP_CODE` suffices because only method names and annotations are inspected.
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
            return node;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** True for an {@code @Overwrite} of the height methods or an annotation whose method selector names one. */
    static boolean targetsHeight(ClassNode node) {
        // Visible and invisible annotations are both scanned, since either list may hold the mixin
        // annotation and either may be null.
        for (MethodNode method : node.methods) {
            for (List<AnnotationNode> annotations
                    : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
                if (annotations == null) {
                    continue;
                }
                for (AnnotationNode annotation : annotations) {
                    if (OVERWRITE.equals(annotation.desc) && HEIGHT_METHODS.contains(method.name)) {
                        return true;
                    }
                    if (annotation.values == null) {
                        continue;
                    }
                    // `AnnotationNode.values` alternates names and values, so the loop steps by
                    // two and reads each name together with the value after it.
                    for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                        if ("method".equals(annotation.values.get(i))
                                && selectsHeight(annotation.values.get(i + 1))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accepts a selector string or a list of them, recursing into lists. For
     * "Lpkg/Gen;getBaseHeight(I)I" the owner is stripped up to ';', leaving "getBaseHeight(I)I",
     * and the name before '(' is matched.
     */
    static boolean selectsHeight(Object value) {
        if (value instanceof List<?> list) {
            for (Object entry : list) {
                if (selectsHeight(entry)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof String selector) {
            if (selector.contains("*") || selector.startsWith("/")) {
                return true; // wildcards cannot be narrowed statically: report rather than miss
            }
            String name = selector;
            int owner = name.indexOf(';');
            int descriptor = name.indexOf('(');
            // Requiring ';' before '(' keeps a ';' inside the argument descriptor, as in
            // "m(Lpkg/T;)V", from being taken as the end of an owner.
            if (name.startsWith("L") && owner >= 0 && (descriptor < 0 || owner < descriptor)) {
                name = name.substring(owner + 1);
                descriptor = name.indexOf('(');
            }
            return HEIGHT_METHODS.contains(descriptor >= 0 ? name.substring(0, descriptor) : name);
        }
        return false;
    }

    /** Verification state shared by the batches that use the same {@link SurfaceHeightCache}. */
    static final class Guard {
        /** Flush counter driving the verification schedule. */
        private final AtomicLong flushes = new AtomicLong();
        /**
         * Ensures one error log per guard.
         */
        private final AtomicBoolean reported = new AtomicBoolean();
        /**
         * Volatile so batches on other threads see the disable without locking.
         */
        volatile boolean disabled;

        /** Flushes counted so far. */
        long flushes() {
            return flushes.get();
        }
    }
}
