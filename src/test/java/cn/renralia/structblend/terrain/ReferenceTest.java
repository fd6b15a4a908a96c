/*
 * Tests which chunks receive a structure reference for blending, and whether a structure start
 * survives. A house sits on a slope in chunk 2; its distance from chunk 3 decides whether chunk 3
 * lists the reference and whether its terrain changes. Small sandstone platforms are started over
 * sea or land at chosen start heights. ReferenceExpansion.affectsResult and
 * SurfaceBlendPlan.isMarineSite are tested directly with fixed numbers.
 */
package cn.renralia.structblend.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;

class ReferenceTest {
    /** A house (or village of one house and a far one) on a slope, its box ending gap blocks short of chunk 3. */
    private static GameWorld houseShortOfChunk3(int gap, boolean village) {
        // Ground rises half a block per block in x from 70, and the house template is 9 by 6 by 9
        // cobblestone.
        GameWorld world = new GameWorld((x, z) -> 70.0 + 0.5 * x).template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
        // The village variant adds a far second house, uses BEARD_THIN and is tagged as a village;
        // the single house uses NONE.
        JigsawStructure structure = village
                ? world.jigsaw(TerrainAdjustment.BEARD_THIN, GameWorld.place("house", 7 - gap, 0, 4),
                        GameWorld.place("house", -40, 0, 60))
                : world.jigsaw(TerrainAdjustment.NONE, GameWorld.place("house", 7 - gap, 0, 4));
        if (village) world.structure("house", 2, 0, structure, StructureTags.VILLAGE);
        else world.structure("house", 2, 0, structure);
        return world;
    }

    private static boolean chunk3References(GameWorld world) {
        // Chunk 3 is generated up to STRUCTURE_REFERENCES, and any reference at all counts.
        return !world.level().getChunk(3, 0, ChunkStatus.STRUCTURE_REFERENCES).getAllReferences().isEmpty();
    }

    private static StructureTemplate platform(int size) {
        // A one-block-thick sandstone square with one cut sandstone block on top at its corner, in
        // a template two blocks tall.
        return new GameWorld.Blocks3().fill(0, 0, 0, size - 1, 0, size - 1, Blocks.SANDSTONE)
                .set(0, 1, 0, Blocks.CUT_SANDSTONE).template(size, 2, size);
    }

    /** Sea below x 0 and land above it, with a sandstone platform of the given size started in chunk x. */
    private static boolean platformStarts(int chunkX, int size, int startHeight) {
        // Both slopes meet at 64 at x 0; the land east rises at 0.3 per block and the sea floor
        // west falls at 0.25.
        GameWorld world = new GameWorld((x, z) -> 64.0 + (x < 0 ? 0.25 : 0.3) * x).template("platform", platform(size));
        Structure platform = world.structure("platform", chunkX, 0, new JigsawStructure(
                world.settings(TerrainAdjustment.BEARD_THIN), List.of(GameWorld.place("platform", 2, 0, 2)), startHeight,
                Optional.of(Heightmap.Types.WORLD_SURFACE_WG)));
        // A start of null means the platform was rejected.
        return world.start(chunkX, 0, platform) != null;
    }

    @Test
    void aChunkWithinTheBlendRadiusReferencesTheHouseAndBlends() {
        GameWorld near = houseShortOfChunk3(4, false);
        assertTrue(chunk3References(near));
        // Column 48 is the first of chunk 3; the generated ground there must end up below the
        // natural one.
        assertTrue(near.generated(48, 8) < near.natural(48, 8));

        GameWorld far = houseShortOfChunk3(30, false);
        assertFalse(chunk3References(far));
        // At a gap of 30 no reference reaches chunk 3, and every third column across it keeps its
        // natural height.
        for (int x = 48; x < 64; x += 3) assertEquals(far.natural(x, 8), far.generated(x, 8));
    }

    @Test
    void aSandstonePlatformInTheSeaLeavesNoStartAndOnLandItStays() {
        assertFalse(platformStarts(-3, 6, 0));
        assertTrue(platformStarts(1, 6, 0));
    }

    @Test
    void theRingTestHoldsOutsideTheChunkUpToTheRadius() {
        // The results fit a box given by the first four arguments, tested against chunk 0, 0 with
        // radius 24. A box ending at x -24 lies 24 from the chunk's edge and counts; one ending at
        // -25 does not. On the east, 39 lies 24 past 15 and counts. A box touching the chunk is
        // refused, and one 30 away in z is too far.
        assertTrue(ReferenceExpansion.affectsResult(-30, -24, 0, 15, 0, 0, 24));
        assertFalse(ReferenceExpansion.affectsResult(-30, -25, 0, 15, 0, 0, 24));
        assertTrue(ReferenceExpansion.affectsResult(39, 50, 0, 15, 0, 0, 24));
        assertFalse(ReferenceExpansion.affectsResult(40, 50, 0, 15, 0, 0, 24));
        assertFalse(ReferenceExpansion.affectsResult(-5, 0, 0, 15, 0, 0, 24));
        assertFalse(ReferenceExpansion.affectsResult(0, 5, -40, -30, 0, 0, 24));
    }

    @Test
    void villagesReachSixBlocksAndBlendedStartsFurther() {
        // A village house 5 blocks short of chunk 3 still reaches it and one 6 short does not, yet
        // a lone house 6 short does.
        assertTrue(chunk3References(houseShortOfChunk3(5, true)));
        assertFalse(chunk3References(houseShortOfChunk3(6, true)));
        assertTrue(chunk3References(houseShortOfChunk3(6, false)));
    }

    @Test
    void onlySmallPlatformsNearSeaLevelAreChecked() {
        // A 25-wide platform over the sea starts, and so does a small one started at -10; a small
        // one at -7 is rejected.
        assertTrue(platformStarts(-3, 25, 0));
        assertTrue(platformStarts(-3, 6, -10));
        assertFalse(platformStarts(-3, 6, -7));
    }

    @Test
    void aDryCentreIsMarineWhenTwoCornerProbesAreWet() {
        // The box spans x and z 0 to 5, so only the corners on negative x or z can fall on the low
        // ground.
        BoundingBox box = new BoundingBox(0, 70, 0, 5, 72, 5);
        GameWorld west = new GameWorld((x, z) -> x < 0 ? 50.0 : 70.0);
        // Both corners west of x 0 are low, which is enough even though the middle is high.
        assertTrue(SurfaceBlendPlan.isMarineSite(box, west.generator(), west.level().randomState(), west.level()));
        GameWorld corner = new GameWorld((x, z) -> x < 0 && z < 0 ? 50.0 : 70.0);
        // Only the corner at negative x and negative z is low, and one is not enough.
        assertFalse(SurfaceBlendPlan.isMarineSite(box, corner.generator(), corner.level().randomState(), corner.level()));
    }
}
