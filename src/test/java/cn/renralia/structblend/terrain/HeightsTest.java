/*
 * Checks the height shortcuts against the generator's public getBaseHeight. ChunkHeightBatch scans
 * many columns at once and packs each column's surface and floor into one long, which
 * SurfaceHeightCache reads back. PairedHeightQuery answers both heightmaps of one column from a
 * single walk for as long as its request stays open. ColumnHeightScan decides whether such a walk
 * can be accepted. Generators that report wrong heights on purpose show when a batch stops being
 * trusted, and ASM checks which mixin hooks count as touching height. JUnit builds a fresh
 * instance per test, so every test gets its own world, chunk and random state.
 */
package cn.renralia.structblend.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

class HeightsTest {
    /** A shore across chunk 0, 0: water over the western columns, land over the eastern ones. */
    private final GameWorld world = new GameWorld((x, z) -> 56.0 + 0.6 * x + 2.0 * Math.sin(z / 5.0));
    /**
     * The chunk at EMPTY status serves only as the height accessor for every query in these tests.
     */
    private final ChunkAccess chunk = world.level().getChunk(0, 0, ChunkStatus.EMPTY);
    private final RandomState random = world.level().randomState();

    private int height(NoiseBasedChunkGenerator generator, int x, int z, Heightmap.Types type) {
        // Every public query goes through here, so it uses the same chunk and random state as the
        // batches it is compared with.
        return generator.getBaseHeight(x, z, type, chunk, random);
    }

    /** This world's terrain, with public heights one higher at the columns the filter picks. */
    private NoiseBasedChunkGenerator disagreeing(java.util.function.IntBinaryOperator wrong) {
        // Using the world's own generator settings keeps the inherited heights equal to
        // world.generator(), so only the added offset differs.
        return new NoiseBasedChunkGenerator((x, z) -> world.plains, world.generator().generatorSettings()) {
            @Override
            public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState state) {
                // The offset is added after the real height is found, so a scan that walks the
                // column itself still sees the true value and disagrees.
                return super.getBaseHeight(x, z, type, level, state) + wrong.applyAsInt(x, z);
            }
        };
    }

    /** Column output and subclasses are not part of the generator's public surface. */
    private static class Exposing extends NoiseBasedChunkGenerator {
        Exposing(GameWorld world) {
            super((x, z) -> world.plains, world.generator().generatorSettings());
        }

        OptionalInt column(LevelHeightAccessor level, RandomState state, Predicate<BlockState> stop) {
            // The column is fixed at 3, 5, and a new output holder is passed in, which is the
            // column-output case that pairing must refuse.
            return iterateNoiseColumn(level, state, 3, 5, new MutableObject<NoiseColumn>(), stop);
        }
    }

    /**
     * Overriding iterateNoiseColumn at all is enough for PairedHeightQuery.open to return null.
     */
    private static class OwnColumns extends Exposing {
        OwnColumns(GameWorld world) {
            super(world);
        }

        @Override
        protected OptionalInt iterateNoiseColumn(LevelHeightAccessor level, RandomState state, int x, int z,
                MutableObject<NoiseColumn> output, Predicate<BlockState> stop) {
            // The body only delegates, so heights stay correct; the override itself is what the
            // test relies on.
            return super.iterateNoiseColumn(level, state, x, z, output, stop);
        }
    }

    @Test
    void batchedHeightsMatchThePublicQueryAndAPairedQueryMatchesTwoSeparateOnes() {
        NoiseBasedChunkGenerator generator = world.generator();
        // 17 by 17 covers x and z from 0 to 16, one column past the chunk's last column on each
        // axis.
        int[] xs = new int[17 * 17];
        int[] zs = new int[17 * 17];
        for (int i = 0; i < xs.length; i++) {
            // Index i maps to x = i % 17 and z = i / 17; for example, i = 18 gives column 1, 1.
            xs[i] = i % 17;
            zs[i] = i / 17;
        }
        // One packed long comes back per column, in the same order as xs and zs.
        long[] pairs = ChunkHeightBatch.forTest(generator, chunk, random).scanForTest(xs, zs);
        for (int i = 0; i < xs.length; i++) {
            // The cache holds each public height minus one, for both the surface and the floor.
            assertEquals(height(generator, xs[i], zs[i], Heightmap.Types.WORLD_SURFACE_WG) - 1,
                    SurfaceHeightCache.surface(pairs[i]));
            assertEquals(height(generator, xs[i], zs[i], Heightmap.Types.OCEAN_FLOOR_WG) - 1,
                    SurfaceHeightCache.floor(pairs[i]));
        }
        int surface = height(generator, 3, 5, Heightmap.Types.WORLD_SURFACE_WG);
        int floor = height(generator, 3, 5, Heightmap.Types.OCEAN_FLOOR_WG);
        // The surface must stand more than two above the floor here, or a mix-up between the two
        // heightmaps would go unnoticed.
        assertTrue(surface > floor + 2);
        // While the request is open, both public queries must still return the values seen before
        // it, and the request must report that it paired them.
        try (PairedHeightQuery.Request request = PairedHeightQuery.open(generator, chunk, random, 3, 5)) {
            assertEquals(surface, height(generator, 3, 5, Heightmap.Types.WORLD_SURFACE_WG));
            assertEquals(floor, height(generator, 3, 5, Heightmap.Types.OCEAN_FLOOR_WG));
            assertTrue(request.wasPaired());
        }
    }

    @Test
    void aMismatchLogsOneErrorAndLaterBatchesFallBack() {
        // Every column is off by one, so the first verified flush is bound to find a mismatch.
        NoiseBasedChunkGenerator generator = disagreeing((x, z) -> 1);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Error output goes to a buffer, with auto-flush on, so the log lines can be counted.
        System.setErr(new PrintStream(log, true));
        try {
            ChunkHeightBatch batch = ChunkHeightBatch.create(generator, chunk, random);
            batch.request(1, 1);
            batch.request(2, 2);
            // The flush still returns true, but verification leaves the batch untrusted and
            // without an answer for column 1, 1.
            assertTrue(batch.flush());
            assertFalse(batch.trusted() || batch.has(1, 1));
            // After the mismatch, creating another batch for this generator gives null, which
            // sends callers to the public query.
            assertNull(ChunkHeightBatch.create(generator, chunk, random));
        } finally {
            // Restoring in finally keeps other tests from writing into this buffer.
            System.setErr(err);
        }
        // A split limit of -1 keeps trailing pieces, so the piece count minus one is the exact
        // number of error messages.
        assertEquals(1, log.toString().split("chunk-wide scan differs", -1).length - 1, log.toString());
    }

    @Test
    void theFirstEightFlushesAreCheckedThenOneColumnOfEverySixtyFourth() {
        // Only column 16, 16 disagrees, so a flush fails only if it checks that column.
        NoiseBasedChunkGenerator generator = disagreeing((x, z) -> x == 16 && z == 16 ? 1 : 0);
        for (int flush = 1; flush <= 64; flush++) {
            ChunkHeightBatch batch = ChunkHeightBatch.create(generator, chunk, random);
            boolean bad = flush == 9 || flush == 64;
            // Flushes 9 and 64 ask for the bad column, and the others ask for true ones such as 1,
            // 0 or 0, 1. The flush count carries across separate batches.
            batch.request(bad ? 16 : flush % 16, bad ? 16 : flush / 16);
            batch.flush();
            // Flush 9 falls after the first eight checked flushes and is not a sixty-fourth, so it
            // stays trusted even though it holds the bad column.
            assertEquals(flush != 64, batch.trusted(), "flush " + flush);
        }
    }

    @Test
    void aScanIsAcceptedOnlyWhenItEndsWhereItsWalkEnded() {
        // The first check finds a surface at any state above 0, the second a floor at any state
        // above 1.
        ColumnHeightScan<Integer> found = new ColumnHeightScan<>(state -> state > 0, state -> state > 1, 10, 4);
        for (int state : new int[] {0, 1, 2}) found.test(state);
        assertTrue(found.accepts(OptionalInt.of(8)));
        assertFalse(found.accepts(OptionalInt.of(9)));
        assertFalse(found.accepts(OptionalInt.empty()));
        // The results fit a walk that starts at 10 and steps down one per test: state 1 is seen at
        // 9 and state 2 at 8, and the walk ends at 8.
        assertEquals(OptionalInt.of(9), found.surfaceHeight());
        assertEquals(OptionalInt.of(8), found.floorHeight());

        ColumnHeightScan<Integer> empty = new ColumnHeightScan<>(state -> state > 0, state -> state > 1, 10, 4);
        // Four tests that find nothing use up the walk, so an empty result is accepted; a fifth
        // test no longer matches.
        for (int i = 0; i < 4; i++) empty.test(0);
        assertTrue(empty.accepts(OptionalInt.empty()));
        empty.test(0);
        assertFalse(empty.accepts(OptionalInt.empty()));
    }

    @Test
    void pairingIsRefusedForOtherHeightmapsColumnOutputAndOwnColumnScans() {
        NoiseBasedChunkGenerator generator = world.generator();
        try (PairedHeightQuery.Request request = PairedHeightQuery.open(generator, chunk, random, 3, 5)) {
            // Asking only for the floor does not pair.
            height(generator, 3, 5, Heightmap.Types.OCEAN_FLOOR_WG);
            assertFalse(request.wasPaired());
        }
        Exposing exposing = new Exposing(world);
        try (PairedHeightQuery.Request request = PairedHeightQuery.open(exposing, chunk, random, 3, 5)) {
            // Calling with an output holder keeps the walk from being shared.
            exposing.column(chunk, random, Heightmap.Types.WORLD_SURFACE_WG.isOpaque());
            assertFalse(request.wasPaired());
        }
        assertNull(PairedHeightQuery.open(new OwnColumns(world), chunk, random, 3, 5));
    }

    @Test
    void pairingCanBeSwitchedOffAndEveryFlushVerified() throws IOException, InterruptedException {
        // The three properties turn on diagnostics, turn off pairing, and verify every flush.
        String output = GameWorld.runExample("-Dstructblend.heightDiagnostics=true",
                "-Dstructblend.pairedHeightSampling=false", "-Dstructblend.heightBatchVerifyAll=true");
        Matcher summary = Pattern.compile("final .* pairedScans=(\\d+) .*scanned=(\\d+) .*verified=(\\d+) "
                + "mismatches=(\\d+)").matcher(output);
        assertTrue(summary.find(), output);
        // With pairing off there must be no paired scans; with every flush verified, verified must
        // equal scanned, with no mismatches.
        assertEquals("0", summary.group(1));
        assertEquals(summary.group(2), summary.group(3));
        assertEquals("0", summary.group(4));
    }

    @Test
    void foreignHooksAreFoundByTheirMethodSelectors() throws IOException {
        // A selector matches by method name whatever its owner or descriptor; nested lists and the
        // wildcard "*" are searched as well.
        assertTrue(ChunkHeightBatch.selectsHeight("Lnet/minecraft/Gen;getBaseHeight(II)I"));
        assertTrue(ChunkHeightBatch.selectsHeight(List.of("createNoiseChunk", List.of("iterateNoiseColumn(II)V"))));
        assertTrue(ChunkHeightBatch.selectsHeight("*"));
        assertFalse(ChunkHeightBatch.selectsHeight("Lnet/minecraft/Gen;createNoiseChunk(I)V"));
        // "getBaseHeightLater" is refused, so a name that only starts with getBaseHeight does not
        // match.
        assertFalse(ChunkHeightBatch.selectsHeight(List.of("getBaseHeightLater")));
        assertTrue(ChunkHeightBatch.targetsHeight(classNode("PairedHeightMixin")));
        assertFalse(ChunkHeightBatch.targetsHeight(classNode("NoiseBasedChunkGeneratorMixin")));
        // A class built by hand whose only method is a getBaseHeight marked @Overwrite still
        // counts as a height target.
        ClassNode overwrite = new ClassNode();
        MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, "getBaseHeight", "()I", null, null);
        method.visibleAnnotations = List.of(new AnnotationNode("Lorg/spongepowered/asm/mixin/Overwrite;"));
        overwrite.methods.add(method);
        assertTrue(ChunkHeightBatch.targetsHeight(overwrite));
    }

    private static ClassNode classNode(String mixin) throws IOException {
        ClassNode node = new ClassNode();
        // SKIP_CODE suffices because only method names and annotations are read.
        new ClassReader(ClassLoader.getSystemResourceAsStream("cn/renralia/structblend/mixin/" + mixin + ".class"))
                .accept(node, ClassReader.SKIP_CODE);
        return node;
    }

    @Test
    void cachedPairsKeepNegativeHeights() {
        // The surface sits in the upper 32 bits and the floor in the lower 32; packing 64, -3
        // gives 0x40 on top and -3's two's complement, 0xFFFFFFFD, below, so a negative floor must
        // not spread into the surface half.
        long pair = SurfaceHeightCache.pack(-70, -3);
        assertEquals(-70, SurfaceHeightCache.surface(pair));
        assertEquals(-3, SurfaceHeightCache.floor(pair));
        assertEquals(0x00000040_FFFFFFFDL, SurfaceHeightCache.pack(64, -3));
    }
}
