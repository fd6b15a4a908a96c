/*
 * Checks the configuration: Structblend.onInitialize writes a default file when none exists and
 * reads it back, Config.parse and Config.parseIrregularity turn text into the excluded id list and
 * a slope irregularity kept between 0 and 1, and an unreadable file keeps the current values. One
 * test builds a GameWorld to show that an excluded structure leaves the terrain unchanged, and
 * another runs the example in its own JVM to check the diagnostics output. Config values are
 * static, so the first test puts the defaults back when it ends.
 */
package cn.renralia.structblend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.structblend.terrain.GameWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    /**
     * Counts the columns along z 8, x 8 to 55 (chunks 0 to 3), whose generated top block differs
     * from the natural one, for a house registered under the given name on ground rising half a
     * block per block.
     */
    private static int blendedColumns(String name) {
        GameWorld world = new GameWorld((x, z) -> 70.0 + 0.5 * x).template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
        world.structure(name, 2, 0, world.jigsaw(TerrainAdjustment.NONE, GameWorld.place("house", -4, 0, 4)));
        int changed = 0;
        for (int x = 8; x < 56; x++) {
            if (world.generated(x, 8) != world.natural(x, 8)) changed++;
        }
        return changed;
    }

    @Test
    void startWritesTheDefaultsThenReadsTheFileAndAnExcludedStructureIsNotBlended() throws IOException {
        // This is the loader's real config directory, so the file is deleted first to make
        // onInitialize write its defaults.
        Path file = FabricLoader.getInstance().getConfigDir().resolve(Config.FILE_NAME);
        Files.deleteIfExists(file);
        try {
            new Structblend().onInitialize();
            // The trailing newline means only an empty list on a line of its own matches.
            assertTrue(Files.readString(file).contains("excludedStructures = []\n"));
            assertEquals(1.0, Config.SLOPE_IRREGULARITY.get());

            // Not An ID is not a valid identifier and 2.5 is above the allowed range, so the
            // assertions below expect the first to be dropped and the second to give 1.0.
            Files.writeString(file, "excludedStructures = [\"minecraft:excluded_house\", \"Not An ID\"]\n"
                    + "slopeIrregularity = 2.5\n");
            new Structblend().onInitialize();
            assertEquals(List.of("minecraft:excluded_house"), Config.EXCLUDED_STRUCTURES.get());
            assertEquals(1.0, Config.SLOPE_IRREGULARITY.get());
            // The house is registered as minecraft:excluded_house, the id now listed, so no column
            // changes, while the same house under another name does change the terrain.
            assertEquals(0, blendedColumns("excluded_house"));
            assertNotEquals(0, blendedColumns("house"));
        } finally {
            // Restores the defaults so later tests see an empty exclusion list and irregularity
            // 1.0.
            Files.deleteIfExists(file);
            new Structblend().onInitialize();
        }
    }

    @Test
    void diagnosticsAreAnnouncedAtStartAndSummedUpAtExit() throws Exception {
        // The property is passed as a -D option to the child JVM, not set in this one.
        String output = GameWorld.runExample("-Dstructblend.heightDiagnostics=true");
        assertTrue(output.contains("[StructBlend Heights] diagnostics enabled"), output);
        // (?s) lets .* run across lines; pairedScans and flushes must begin with a nonzero digit,
        // so at least one of each happened, and mismatches must be exactly 0.
        assertTrue(output.matches("(?s).*\\[StructBlend Heights] final process-cumulative surface=\\{hits=.*"
                + " pairedScans=[1-9].* batch=\\{flushes=[1-9].* mismatches=0 .*"), output);
    }

    @Test
    void parsesQuotedEscapedCommentedAndMultiLineLists() {
        // Skips the commented line and the inline comment, accepts single quotes and a list over
        // several lines, and leaves out the id holding an escaped quote and Bad ID as invalid.
        assertEquals(List.of("minecraft:a", "b:c/d"), Config.parse("""
                # excludedStructures = ["minecraft:commented"]
                excludedStructures = [
                  "minecraft:a", # the first
                  'b:c/d', "x:y\\"z", "Bad ID"
                ]
                """, "test"));
        // A text with no excludedStructures key gives an empty list.
        assertEquals(List.of(), Config.parse("slopeIrregularity = 0.5", "test"));
    }

    @Test
    void irregularityIsClampedAndFallsBackToOne() {
        assertEquals(0.25, Config.parseIrregularity("slopeIrregularity = 0.25", "test"));
        // 1.5 is clamped to the top of the range and -2e-1, read in exponent form, to 0, while an
        // unparsable number or a commented-out line falls back to 1.0.
        assertEquals(1.0, Config.parseIrregularity("slopeIrregularity = 1.5", "test"));
        assertEquals(0.0, Config.parseIrregularity("slopeIrregularity = -2e-1", "test"));
        assertEquals(1.0, Config.parseIrregularity("slopeIrregularity = 1.2.3", "test"));
        assertEquals(1.0, Config.parseIrregularity("# slopeIrregularity = 0.5", "test"));
    }

    @Test
    void unreadableFileLeavesTheValues(@TempDir Path dir) throws IOException {
        // A directory at the file's path makes reading the file fail.
        Files.createDirectory(dir.resolve(Config.FILE_NAME));
        List<String> before = Config.EXCLUDED_STRUCTURES.get();
        Config.load(dir);
        assertEquals(before, Config.EXCLUDED_STRUCTURES.get());
        assertEquals(1.0, Config.SLOPE_IRREGULARITY.get());
    }
}
