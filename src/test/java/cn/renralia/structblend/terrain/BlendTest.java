/*
 * Exercises terrain blending end to end on GameWorld slopes and shores: ground is filled up or cut
 * down to a structure's foundation and is back to the natural surface 17 blocks past its box,
 * headroom over the body is cleared, and foundations over water are underpinned to the seabed.
 * Some tests call the steps directly: SurfaceBlendPlan.prepare on a chunk at STRUCTURE_REFERENCES
 * status, which returns null when there is nothing to blend, and NoiseChunkPrep with
 * VanillaBeardFilter, which takes the pieces it covers out of the vanilla Beardifier. The test
 * that changes the static SlopeVariation.irregularity restores it.
 */
package cn.renralia.structblend.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.structblend.mixin.BeardifierAccessor;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.junit.jupiter.api.Test;

class BlendTest {
    /** Terrain sloping up along x by half a block per block, with a house started in chunk 2, 0. */
    private static GameWorld slope(double gradient) {
        // The half block per block in the comment is gradient 0.5, which most tests pass; at 0.5
        // the surface is 86 at x 32.
        return new GameWorld((x, z) -> 70.0 + gradient * x).template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
    }

    /** A sea floor rising a quarter block per block to the shore at x 0. */
    private static GameWorld shore() {
        // The surface is below sea level 63 where x < -4, so chunk -2 (x -32 to -17) lies under
        // about 3 to 7 blocks of water, in the ocean biome GameWorld picks there.
        return new GameWorld((x, z) -> 64.0 + (x < 0 ? 0.25 : 0.3) * x).template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
    }

    /** Starts the house in chunk 2, 0, its middle near x 32, z 8, and gives its box. */
    private static BoundingBox house(GameWorld world, TerrainAdjustment adaptation) {
        Structure house = world.structure("house", 2, 0, world.jigsaw(adaptation, GameWorld.place("house", -4, 0, 4)));
        return world.start(2, 0, house).getBoundingBox();
    }

    private static int floor(GameWorld world, int x, int z) {
        // OCEAN_FLOOR_WG ignores water, so over the sea this gives the seabed rather than the
        // water's top.
        return world.chunk(x >> 4, z >> 4).getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
    }

    private static int naturalFloor(GameWorld world, int x, int z) {
        // Minus one lines the generator's answer up with the chunk's top block, as
        // GameWorld.natural does.
        return world.generator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, world.level(),
                world.level().randomState()) - 1;
    }

    private static SurfaceBlendPlan plan(GameWorld world, int chunkX, int chunkZ) {
        // STRUCTURE_REFERENCES is the stage prepare is given, after structure starts and
        // references are known but before the terrain is filled in.
        ChunkAccess chunk = world.level().getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_REFERENCES);
        return SurfaceBlendPlan.prepare(chunk, world.level().structureManager(), world.generator(),
                world.level().randomState());
    }

    @Test
    void generatedSurfaceReachesTheFoundationAndTapersBackOutsideTheRadius() {
        GameWorld world = slope(0.5);
        BoundingBox box = house(world, TerrainAdjustment.NONE);
        // The floor layer stands one block into the ground (ground level delta 1), so the ground
        // reaches the floor's own level.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            assertEquals(box.minY(), world.generated(x, 8), "under the footprint at x " + x);
        }
        // The natural surface crosses the foundation level inside the box, so the flat result
        // under the footprint needs fill at minX and cut at maxX.
        assertTrue(world.natural(box.minX(), 8) < box.minY() && world.natural(box.maxX(), 8) > box.minY());
        // 17 blocks past each side of the box the surface is back to natural.
        for (int x : new int[] {box.minX() - 17, box.maxX() + 17}) {
            assertEquals(world.natural(x, 8), world.generated(x, 8), "outside the radius at x " + x);
        }
    }

    @Test
    void fillRisesAndCutFallsTowardTheFoundationButLandIsNotCutBelowSeaLevel() {
        GameWorld world = slope(0.5);
        BoundingBox box = house(world, TerrainAdjustment.NONE);
        // The slope rises with x, so below is on the low side, to be filled, and above on the high
        // side, to be cut.
        int below = box.minX() - 4;
        int above = box.maxX() + 4;
        assertTrue(world.generated(below, 8) > world.natural(below, 8));
        assertTrue(world.generated(below, 8) <= box.minY());
        assertTrue(world.generated(above, 8) < world.natural(above, 8));
        assertTrue(world.generated(above, 8) >= box.minY());

        // Flat ground at 66 beside sea level 63.
        GameWorld low = new GameWorld((x, z) -> 66.0).template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
        Structure sunk = low.structure("house", 2, 0, new JigsawStructure(low.settings(TerrainAdjustment.NONE),
                List.of(GameWorld.place("house", -4, 0, 4)), -5, Optional.of(Heightmap.Types.WORLD_SURFACE_WG)));
        // Offset -5 from the surface height sinks the foundation under 62, yet the generated
        // surface stays at 63 instead of being cut down to it.
        assertTrue(low.start(2, 0, sunk).getBoundingBox().minY() < 62);
        assertEquals(63, low.generated(32, 8));
    }

    @Test
    void plainCutWeightIsZeroBeyondTheRadius() {
        double irregularity = SlopeVariation.irregularity;
        // 0 switches off the irregular variation so cutWeight depends on its arguments alone; the
        // field is static and shared, hence the finally that restores it.
        SlopeVariation.irregularity = 0.0;
        try {
            // The first argument, 24, exceeds the second, 16, the case the test name calls beyond
            // the radius.
            assertEquals(0.0, SlopeVariation.cutWeight(24.0, 16.0, 0, 0));
        } finally {
            SlopeVariation.irregularity = irregularity;
        }
    }

    @Test
    void headroomIsClearedOverTheBodyAndFadesWithinFourBlocks() {
        // A steeper slope than the other tests, so the high side has ground standing over the
        // floor.
        GameWorld world = slope(1.0);
        BoundingBox box = house(world, TerrainAdjustment.NONE);
        SurfaceBlendPlan plan = plan(world, 2, 0);
        // Full strength at the box edge, with the cleared ground brought down to the foundation's
        // minY.
        assertEquals(1.0F, plan.clearanceStrength(box.maxX(), 8));
        assertEquals(box.minY(), plan.clearanceFloor(box.maxX(), 8));
        // Two blocks out the clearing is fading but present; four blocks out it is 0.
        assertTrue(plan.clearanceStrength(box.maxX() + 2, 8) > 0.0F);
        assertEquals(0.0F, plan.clearanceStrength(box.maxX() + 4, 8));
        assertEquals(box.minY(), world.generated(box.maxX(), 8));
    }

    @Test
    void aHouseInShallowWaterIsUnderpinnedToTheSeabed() {
        GameWorld world = shore();
        // Chunk -2 lies in the water of shore(), with the house at offset 0, 0, 4.
        Structure house = world.structure("house", -2, 0, world.jigsaw(TerrainAdjustment.NONE,
                GameWorld.place("house", 0, 0, 4)));
        BoundingBox box = world.start(-2, 0, house).getBoundingBox();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            // Every footprint column has its natural seabed more than three blocks under the
            // foundation, yet the generated floor comes up to it.
            assertTrue(naturalFloor(world, x, 8) < box.minY() - 3);
            assertEquals(box.minY(), floor(world, x, 8), "under the footprint at x " + x);
        }
        assertTrue(plan(world, -2, 0).underpinStrength(box.minX(), 8) > 0.0F);
    }

    @Test
    void aWetPyramidIsRaisedOnABroadUnderpinAndADryOneIsLeftAlone() {
        GameWorld wet = shore();
        // The pyramid takes the settings directly rather than through a jigsaw.
        Structure pyramid = wet.structure("pyramid", -2, 0, new DesertPyramidStructure(wet.settings(TerrainAdjustment.NONE)));
        BoundingBox box = wet.start(-2, 0, pyramid).getBoundingBox();
        // At column -22, 10 the plan marks broad support, and the floor there is raised to the
        // pyramid's base from a natural seabed more than three blocks lower.
        assertTrue(plan(wet, -2, 0).broadSupport(-22, 10));
        assertEquals(box.minY(), floor(wet, -22, 10));
        assertTrue(naturalFloor(wet, -22, 10) < box.minY() - 3);

        // On gradient 0.2 chunk 2 is dry land, about 76 high at x 32, well above sea level 63.
        GameWorld dry = slope(0.2);
        dry.structure("pyramid", 2, 0, new DesertPyramidStructure(dry.settings(TerrainAdjustment.NONE)));
        // prepare returns null, and every third column over x 16 to 61 keeps its natural surface.
        assertNull(plan(dry, 2, 0));
        for (int x = 16; x < 64; x += 3) assertEquals(dry.natural(x, 10), dry.generated(x, 10));
    }

    @Test
    void coveredPiecesLeaveTheVanillaBeardAndOthersStay() {
        GameWorld world = slope(0.5);
        world.template("other", GameWorld.house(5, 5, 5, Blocks.COBBLESTONE));
        // Absolute y 90 with no heightmap makes this a fixed-height structure; other is a 5 by 5
        // by 5 house at offset 10, 0, 10.
        Structure fixed = world.structure("fixed", 2, 0, new JigsawStructure(world.settings(TerrainAdjustment.BEARD_THIN),
                List.of(GameWorld.place("other", 10, 0, 10)), 90, Optional.empty()));
        BoundingBox house = house(world, TerrainAdjustment.BEARD_THIN);
        ChunkAccess chunk = world.level().getChunk(2, 0, ChunkStatus.STRUCTURE_REFERENCES);
        NoiseChunkPrep.Prepared prepared = NoiseChunkPrep.prepare(chunk, world.level().structureManager(),
                world.generator(), world.level().randomState());
        // Only the surface house is covered; the fixed-height piece is not.
        assertEquals(List.of(house), prepared.covered().stream().map(piece -> piece.getBoundingBox()).toList());
        // Built for the same chunk, the vanilla Beardifier holds pieces of both BEARD_THIN
        // structures; after removeCovered only the fixed piece is left, read through the mixin
        // accessor.
        Beardifier vanilla = Beardifier.forStructuresInChunk(world.level().structureManager(), chunk.getPos());
        VanillaBeardFilter.removeCovered(vanilla, prepared.covered());
        assertEquals(List.of(world.start(2, 0, fixed).getPieces().get(0).getBoundingBox()),
                ((BeardifierAccessor) vanilla).structblend$getPieces().stream().map(Beardifier.Rigid::box).toList());
    }

    @Test
    void voidFlooredWorldsAreNotBlended() {
        // Sea level at the world bottom with air as the fluid, so there is no water and the world
        // has a void floor.
        GameWorld world = slope(0.5).sea(GameWorld.MIN_Y, Blocks.AIR.defaultBlockState());
        house(world, TerrainAdjustment.NONE);
        // prepare returns null, and every third column over x 8 to 53 keeps its natural surface.
        assertNull(plan(world, 2, 0));
        for (int x = 8; x < 56; x += 3) assertEquals(world.natural(x, 8), world.generated(x, 8));
    }
}
