/*
 * Counts height-query cache behaviour and computation time across the whole process, but only when
 * the system property is set at class load. When it is not set, the recording methods do nothing
 * and tracker returns null. Surface and ocean-floor queries each get a Totals. Callers update it
 * through a Tracker from tracker(...): hit() on a cache hit, or begin(...) before a computation
 * and then finish(...) with the returned key. withoutCounters marks a per-thread section that
 * mutes the two skip counters gated by counting(). summary() joins every adder into one text line.
 */
package cn.renralia.structblend.terrain;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Opt-in cumulative counters for repeated height queries. Counting is active only when the JVM
 * property {@code structblend.heightDiagnostics=true} is set at startup.
 */
public final class HeightQueryDiagnostics {
    /**
     * Read once during class initialization, so changing the property later does not switch
     * counting on or off.
     */
    public static final boolean ENABLED = Boolean.getBoolean("structblend.heightDiagnostics");
    /**
     * Caps the distinct keys each Tracker remembers; once the history holds this many, new keys
     * are counted as untracked misses and the set stops growing.
     */
    private static final int HISTORY_LIMIT = 65_536;

    /**
     * One counter set per query kind; LongAdder lets many threads increment without locking,
     * though summary reads each sum separately, so the fields may not form one consistent
     * snapshot.
     */
    static final class Totals {
        final LongAdder hits = new LongAdder();
        final LongAdder emptyMisses = new LongAdder();
        final LongAdder conflictMisses = new LongAdder();
        final LongAdder firstTrackedMisses = new LongAdder();
        final LongAdder repeatTrackedMisses = new LongAdder();
        final LongAdder untrackedMisses = new LongAdder();
        final LongAdder concurrentDuplicates = new LongAdder();
        final LongAdder computations = new LongAdder();
        /**
         * Sum of the durations passed to finish; summary divides by 1,000,000, so 2,500,000 ns
         * prints as computeMs=2.500.
         */
        final LongAdder computeNanos = new LongAdder();
        final LongAdder failures = new LongAdder();

        String summary() {
            return String.format(Locale.ROOT,
                    "hits=%d emptyMisses=%d conflictMisses=%d firstTracked=%d repeatTracked=%d untracked=%d concurrentDuplicates=%d computations=%d failures=%d computeMs=%.3f",
                    hits.sum(), emptyMisses.sum(), conflictMisses.sum(), firstTrackedMisses.sum(),
                    repeatTrackedMisses.sum(), untrackedMisses.sum(), concurrentDuplicates.sum(),
                    computations.sum(), failures.sum(), computeNanos.sum() / 1_000_000.0D);
        }
    }

    /**
     * Null when disabled; every use is behind an ENABLED check or a Tracker, which tracker() never
     * builds when disabled.
     */
    private static final Totals SURFACE = ENABLED ? new Totals() : null;
    private static final Totals FLOOR = ENABLED ? new Totals() : null;
    private static final LongAdder FLOOR_SKIPS = ENABLED ? new LongAdder() : null;
    private static final LongAdder SMALL_CUT_SKIPS = ENABLED ? new LongAdder() : null;
    private static final LongAdder PAIRED_SCANS = ENABLED ? new LongAdder() : null;
    private static final LongAdder PAIRED_REJECTED = ENABLED ? new LongAdder() : null;
    private static final LongAdder PREDICTION_PASSES = ENABLED ? new LongAdder() : null;
    private static final LongAdder BATCH_FLUSHES = ENABLED ? new LongAdder() : null;
    private static final LongAdder BATCH_SCANNED = ENABLED ? new LongAdder() : null;
    private static final LongAdder BATCH_CACHED = ENABLED ? new LongAdder() : null;
    private static final LongAdder BATCH_FALLBACKS = ENABLED ? new LongAdder() : null;
    private static final LongAdder BATCH_VERIFIED = ENABLED ? new LongAdder() : null;
    private static final LongAdder BATCH_MISMATCHES = ENABLED ? new LongAdder() : null;
    private static final LongAdder BATCH_NANOS = ENABLED ? new LongAdder() : null;
    // Per-thread nesting depth of withoutCounters sections.
    private static final ThreadLocal<int[]> SUPPRESSED =
            ENABLED ? ThreadLocal.withInitial(() -> new int[]{0}) : null;

    private HeightQueryDiagnostics() {}

    /**
     * Uses a depth count rather than a flag so nesting works: outer and inner calls raise depth to
     * 2, the inner finally drops it to 1, and counters stay muted until the outer call ends, even
     * if the action throws.
     */
    static void withoutCounters(Runnable action) {
        if (!ENABLED) {
            action.run();
            return;
        }

        int[] depth = SUPPRESSED.get();
        depth[0]++;
        try {
            action.run();
        } finally {
            depth[0]--;
        }
    }

    /**
     * Only floorReplacementSkipped and smallCutCheckSkipped consult this; the batch, paired-scan,
     * prediction and Tracker counters still count inside a withoutCounters section.
     */
    private static boolean counting() {
        return ENABLED && SUPPRESSED.get()[0] == 0;
    }

    static void predictionPass() {
        if (ENABLED) PREDICTION_PASSES.increment();
    }

    static void batchFlushed(int scanned, int cached, long nanos) {
        if (!ENABLED) return;
        BATCH_FLUSHES.increment();
        BATCH_SCANNED.add(scanned);
        BATCH_CACHED.add(cached);
        BATCH_NANOS.add(nanos);
    }

    static void batchFallback() {
        if (ENABLED) BATCH_FALLBACKS.increment();
    }

    static void batchVerified(int columns, int mismatches) {
        if (!ENABLED) return;
        BATCH_VERIFIED.add(columns);
        BATCH_MISMATCHES.add(mismatches);
    }

    /**
     * Each call returns a new Tracker with its own history and in-flight map, but all of them
     * share the process-wide SURFACE or FLOOR totals.
     */
    static Tracker tracker(boolean floor) { return ENABLED ? new Tracker(floor ? FLOOR : SURFACE, HISTORY_LIMIT) : null; }

    static void floorReplacementSkipped() { if (counting()) FLOOR_SKIPS.increment(); }
    static void smallCutCheckSkipped() { if (counting()) SMALL_CUT_SKIPS.increment(); }
    static void pairedScanCompleted() { if (ENABLED) PAIRED_SCANS.increment(); }
    static void pairedScanRejected() { if (ENABLED) PAIRED_REJECTED.increment(); }

    public static String summary() {
        if (!ENABLED) return "disabled";
        return "process-cumulative surface={" + SURFACE.summary() + "} oceanFloor={" + FLOOR.summary()
                + "} floorNoopChecks=" + FLOOR_SKIPS.sum()
                + " smallCutChecks=" + SMALL_CUT_SKIPS.sum()
                + " pairedScans=" + PAIRED_SCANS.sum()
                + " pairedRejected=" + PAIRED_REJECTED.sum()
                + String.format(Locale.ROOT,
                " batch={flushes=%d scanned=%d cached=%d fallbacks=%d predictionPasses=%d verified=%d mismatches=%d scanMs=%.3f}",
                BATCH_FLUSHES.sum(), BATCH_SCANNED.sum(), BATCH_CACHED.sum(), BATCH_FALLBACKS.sum(),
                PREDICTION_PASSES.sum(), BATCH_VERIFIED.sum(), BATCH_MISMATCHES.sum(),
                BATCH_NANOS.sum() / 1_000_000.0D);
    }

    /**
     * Identifies a query by column and requested vertical range, so the same column asked with a
     * different range is a separate key.
     */
    record Key(long position, int minY, int maxY) {}

    static final class Tracker {
        private final Totals totals;
        private final int historyLimit;
        private final Set<Key> history = new HashSet<>();
        private final ConcurrentHashMap<Key, Integer> inFlight = new ConcurrentHashMap<>();

        Tracker(Totals totals, int historyLimit) {
            this.totals = totals;
            this.historyLimit = historyLimit;
        }

        void hit() { totals.hits.increment(); }

        /**
         * Counts the miss by cause, then classifies the key against history as repeat, first, or
         * untracked when the history is full, and registers it as in flight; the returned key must
         * be passed to finish.
         */
        Key begin(long column, int requestMinY, int requestMaxY, boolean conflict) {
            (conflict ? totals.conflictMisses : totals.emptyMisses).increment();
            Key key = new Key(column, requestMinY, requestMaxY);
            // HashSet is not thread-safe, so all access, including historySize, locks on the set
            // itself.
            synchronized (history) {
                if (history.contains(key)) {
                    totals.repeatTrackedMisses.increment();
                } else if (history.size() < historyLimit) {
                    history.add(key);
                    totals.firstTrackedMisses.increment();
                } else {
                    totals.untrackedMisses.increment();
                }
            }
            // compute runs atomically per key: if two threads begin the same key, the first stores
            // 1, and the second sees 1, counts a concurrent duplicate and stores 2.
            inFlight.compute(key, (ignored, previous) -> {
                if (previous != null) totals.concurrentDuplicates.increment();
                return previous == null ? 1 : previous + 1;
            });
            return key;
        }

        void finish(Key key, long nanos, boolean success) {
            // Returning null removes the entry, so the map keeps only keys with unfinished
            // computations; a count of 2 becomes 1, and 1 removes the key.
            inFlight.compute(key, (ignored, count) -> count == null || count == 1 ? null : count - 1);
            // Every finish counts as a computation whether it succeeded or not; failures are
            // tallied on top.
            totals.computations.increment();
            totals.computeNanos.add(nanos);
            if (!success) totals.failures.increment();
        }

        int historySize() {
            synchronized (history) {
                return history.size();
            }
        }

        /**
         * Number of distinct keys being computed, not the number of computations running.
         */
        int inFlightSize() { return inFlight.size(); }
    }
}
