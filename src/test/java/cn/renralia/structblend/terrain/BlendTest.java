package cn.renralia.structblend.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

import org.junit.jupiter.api.Test;

class BlendTest {
    /** Terrain sloping up along x by half a block per block. */
    private static GameWorld slope() {
        return new GameWorld((x, z) -> 70.0 + 0.5 * x).template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
    }

    @Test
    void generatedSurfaceReachesTheFoundationAndTapersBackOutsideTheRadius() {
        GameWorld world = slope();
        Structure house = world.structure("house", 2, 0, world.jigsaw(TerrainAdjustment.NONE,
                GameWorld.place("house", -4, 0, 4)));
        BoundingBox box = world.start(2, 0, house).getBoundingBox();
        // The floor layer stands one block into the ground (ground level delta 1), so the ground
        // reaches the floor's own level.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            assertEquals(box.minY(), world.generated(x, 8), "under the footprint at x " + x);
        }
        assertTrue(world.natural(box.minX(), 8) < box.minY() && world.natural(box.maxX(), 8) > box.minY());
        for (int x : new int[] {box.minX() - 17, box.maxX() + 17}) {
            assertEquals(world.natural(x, 8), world.generated(x, 8), "outside the radius at x " + x);
        }
    }
}
