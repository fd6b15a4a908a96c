/*
 * Checks which structures blending leaves alone. TreeTemplateFilter.isTree and
 * DecorativeTemplateFilter.isDecoration judge templates by their blocks, palettes and entities,
 * and isDecoration also judges a whole piece, where the tests accept only plain rigid single
 * elements without processors. FoundationMask.get reads a template's base into flags such as
 * solid, open, broad, floating hull, waterborne and sandstone platform. One test places a house, a
 * tree, a mound and a fixed-height house on a slope and counts the changed surface columns around
 * each.
 */
package cn.renralia.structblend.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;

class DecorationTest {
    /** A 2 by 2 oak trunk six high under a 7 by 7 canopy. */
    private static GameWorld.Blocks3 tree() {
        // The canopy is 7 by 4 by 7 on layers 3 to 6 and the trunk fills x and z 3 to 4 on layers
        // 0 to 5, so on layers 3 to 5 the trunk positions get a leaves entry and then a log entry.
        return new GameWorld.Blocks3().fill(0, 3, 0, 6, 6, 6, Blocks.OAK_LEAVES).fill(3, 0, 3, 4, 5, 4, Blocks.OAK_LOG);
    }

    /** Three dirt layers: a 5 by 5 base without corners, a 3 by 3 layer and a grass top. */
    private static GameWorld.Blocks3 mound() {
        // The base layer has 21 blocks: 15 in the middle strip and 3 on each side.
        return new GameWorld.Blocks3().fill(1, 0, 0, 3, 0, 4, Blocks.DIRT).fill(0, 0, 1, 0, 0, 3, Blocks.DIRT)
                .fill(4, 0, 1, 4, 0, 3, Blocks.DIRT).fill(1, 1, 1, 3, 1, 3, Blocks.DIRT).set(2, 2, 2, Blocks.GRASS_BLOCK);
    }

    private static boolean decoration(GameWorld.Blocks3 blocks, int height) {
        // Width and depth are always 5; the height is passed because the flower patches are 2 and
        // 4 high.
        return DecorativeTemplateFilter.isDecoration(blocks.template(5, height, 5));
    }

    /** Columns of the band z from 32 * band - 12 whose generated surface differs from the natural one. */
    private static int changed(GameWorld world, int band) {
        // Band n covers chunk z 2n, from 12 blocks before its 16 to 12 after them, over x -16 to
        // 31 around chunk x 0.
        int changed = 0;
        for (int x = -16; x < 32; x++) {
            for (int z = 32 * band - 12; z < 32 * band + 28; z++) {
                if (world.generated(x, z) != world.natural(x, z)) changed++;
            }
        }
        return changed;
    }

    @Test
    void treesMoundsAndFixedHeightHousesLeaveTheTerrainWhileAHouseChangesIt() {
        GameWorld world = new GameWorld((x, z) -> 70.0 + 0.5 * x).template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE))
                .template("tree", tree().template(7, 7, 7)).template("mound", mound().template(5, 3, 5));
        // Chunk z 0, 2, 4 and 6 put the four structures in bands 0 to 3.
        world.structure("house", 0, 0, world.jigsaw(TerrainAdjustment.NONE, GameWorld.place("house", 4, 0, 4)));
        world.structure("tree", 0, 2, world.jigsaw(TerrainAdjustment.NONE, GameWorld.place("tree", 4, 0, 4)));
        world.structure("mound", 0, 4, world.jigsaw(TerrainAdjustment.NONE, GameWorld.place("mound", 4, 0, 4)));
        // y 75 with no heightmap is a fixed height rather than one taken from the surface.
        world.structure("fixed", 0, 6, new JigsawStructure(world.settings(TerrainAdjustment.NONE),
                List.of(GameWorld.place("house", 4, 0, 4)), 75, Optional.empty()));
        // Only the surface house's band changes.
        assertNotEquals(0, changed(world, 0));
        assertEquals(0, changed(world, 1));
        assertEquals(0, changed(world, 2));
        assertEquals(0, changed(world, 3));
    }

    @Test
    void treesNeedLogsAndLeavesInEveryPaletteAndOnlyLowGround() {
        // Dirt on layer 0 beside the trunk is still accepted, but the same dirt or cobblestone one
        // layer up is not.
        assertTrue(TreeTemplateFilter.isTree(tree().set(3, 0, 2, Blocks.DIRT).template(7, 7, 7)));
        assertFalse(TreeTemplateFilter.isTree(tree().set(2, 1, 2, Blocks.DIRT).template(7, 7, 7)));
        assertFalse(TreeTemplateFilter.isTree(tree().set(2, 1, 2, Blocks.COBBLESTONE).template(7, 7, 7)));
        // A 4-log pole with three leaves on one side, in a 4 by 4 by 1 template, is rejected as
        // well.
        assertFalse(TreeTemplateFilter.isTree(new GameWorld.Blocks3().fill(0, 0, 0, 0, 3, 0, Blocks.OAK_LOG)
                .fill(1, 3, 0, 3, 3, 0, Blocks.OAK_LEAVES).template(4, 4, 1)));
        // The second palette holds the trunk alone; every palette needs logs and leaves, so the
        // template fails although its first palette is the full tree.
        StructureTemplate.Palette bare = new GameWorld.Blocks3().fill(3, 0, 3, 4, 5, 4, Blocks.OAK_LOG).palette();
        assertFalse(TreeTemplateFilter.isTree(new StructureTemplate(new Vec3i(7, 7, 7), List.of(tree().palette(), bare),
                List.of())));
    }

    @Test
    void plantPatchesAndSteppedMoundsAreDecorationsButSlabsAreNot() {
        GameWorld.Blocks3 flowers = new GameWorld.Blocks3().fill(0, 0, 0, 4, 0, 4, Blocks.DIRT).fill(0, 1, 0, 4, 1, 4, Blocks.POPPY);
        assertTrue(decoration(flowers, 2));
        // fill adds to the same builder, so this is the poppy patch with two dirt layers over it,
        // 4 high, which is no longer a decoration.
        assertFalse(decoration(flowers.fill(0, 2, 0, 4, 3, 4, Blocks.DIRT), 4));
        assertTrue(decoration(mound(), 3));
        // A solid 5 by 5 dirt slab two layers high fails because its upper layer is no smaller
        // than the lower one.
        assertFalse(decoration(new GameWorld.Blocks3().fill(0, 0, 0, 4, 1, 4, Blocks.DIRT), 2));
    }

    @Test
    void moundColumnsMustBeSolidFromTheBottomWithSmallerLayersAndNoGaps() {
        // The added block sits on layer 2 over column x 0, z 1, which has nothing on layer 1: a
        // gap.
        assertFalse(decoration(mound().set(0, 2, 1, Blocks.DIRT), 3));
        // Layer 1 widened to the same 21 columns as the base, so it is no longer smaller.
        assertFalse(decoration(mound().fill(1, 1, 0, 3, 1, 0, Blocks.DIRT).fill(1, 1, 4, 3, 1, 4, Blocks.DIRT)
                .fill(0, 1, 1, 0, 1, 3, Blocks.DIRT).fill(4, 1, 1, 4, 1, 3, Blocks.DIRT), 3));
        // Two small piles with the empty column x 2 between them.
        assertFalse(decoration(new GameWorld.Blocks3().fill(0, 0, 0, 1, 0, 1, Blocks.DIRT).set(0, 1, 0, Blocks.DIRT)
                .fill(3, 0, 0, 4, 0, 1, Blocks.DIRT).set(4, 1, 1, Blocks.DIRT), 2));
        // One entity, even with null data, is enough to reject the tree.
        assertFalse(DecorativeTemplateFilter.isDecoration(tree().template(7, 7, 7,
                new StructureTemplate.StructureEntityInfo(new BlockPos(1, 1, 1), null))));
        // A chest in the corner also rejects it.
        assertFalse(DecorativeTemplateFilter.isDecoration(tree().set(0, 0, 0, Blocks.CHEST).template(7, 7, 7)));
    }

    @Test
    void onlyPlainRigidSinglePiecesWithoutProcessorsCount() {
        StructureTemplateManager templates = new StructureTemplateManager(Map.of(Identifier.withDefaultNamespace("tree"),
                tree().template(7, 7, 7)));
        Identifier id = Identifier.withDefaultNamespace("tree");
        Holder<StructureProcessorList> none = Holder.direct(new StructureProcessorList(List.of()));
        // The plain and the legacy single elements are both accepted.
        assertTrue(isDecoration(templates, new SinglePoolElement(id, none, StructureTemplatePool.Projection.RIGID)));
        assertTrue(isDecoration(templates, new LegacySinglePoolElement(id, none, StructureTemplatePool.Projection.RIGID)));
        // An empty anonymous subclass of the accepted element is still rejected.
        assertFalse(isDecoration(templates, new SinglePoolElement(id, none, StructureTemplatePool.Projection.RIGID) { }));
        // TERRAIN_MATCHING projection is rejected, and so is a single processor, even one that
        // only ignores air.
        assertFalse(isDecoration(templates, new SinglePoolElement(id, none,
                StructureTemplatePool.Projection.TERRAIN_MATCHING)));
        assertFalse(isDecoration(templates, new SinglePoolElement(id, Holder.direct(new StructureProcessorList(
                List.of(new BlockIgnoreProcessor(List.of(Blocks.AIR))))), StructureTemplatePool.Projection.RIGID)));
    }

    private static boolean isDecoration(StructureTemplateManager templates, StructurePoolElement element) {
        // Builds the piece at the origin with no rotation and the box its element gives for that
        // position.
        return DecorativeTemplateFilter.isDecoration(new PoolElementStructurePiece(templates, element, BlockPos.ZERO, 1,
                Rotation.NONE, element.getBoundingBox(templates, BlockPos.ZERO, Rotation.NONE)));
    }

    @Test
    void maskFlagsDescribeTheBase() {
        // A 9 by 9 walled house has a vertical body and a solid base on layer 0, but is not broad;
        // widening it to 16 by 16 makes it broad.
        FoundationMask house = FoundationMask.get(GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
        assertTrue(house.hasVerticalBody() && house.hasSolidBase() && !house.isBroad() && house.layer() == 0);
        assertTrue(FoundationMask.get(GameWorld.house(16, 6, 16, Blocks.COBBLESTONE)).isBroad());
        // A 20 by 20 plank roof on layer 9 held up by five log posts along z 0 and a log wall
        // along z 4.
        FoundationMask pavilion = FoundationMask.get(new GameWorld.Blocks3().fill(0, 9, 0, 19, 9, 19, Blocks.OAK_PLANKS)
                .fill(0, 0, 0, 0, 8, 0, Blocks.OAK_LOG).fill(4, 0, 0, 4, 8, 0, Blocks.OAK_LOG)
                .fill(8, 0, 0, 8, 8, 0, Blocks.OAK_LOG).fill(12, 0, 0, 12, 8, 0, Blocks.OAK_LOG)
                .fill(16, 0, 0, 16, 8, 0, Blocks.OAK_LOG).fill(0, 0, 4, 19, 8, 4, Blocks.OAK_LOG).template(20, 10, 20));
        assertTrue(pavilion.hasOpenBase());
        // A 16 by 6 plank house is a floating hull but not waterborne; a plank deck with two water
        // blocks beside it is waterborne.
        FoundationMask hull = FoundationMask.get(GameWorld.house(16, 6, 6, Blocks.OAK_PLANKS));
        assertTrue(hull.isFloatingHull() && !hull.isWaterborne());
        assertTrue(FoundationMask.get(new GameWorld.Blocks3().fill(0, 0, 0, 15, 0, 5, Blocks.OAK_PLANKS)
                .set(3, 0, 6, Blocks.WATER).set(4, 0, 6, Blocks.WATER).template(16, 2, 7)).isWaterborne());
        // A 6 by 6 sandstone slab needs only one cut sandstone post to count as a sandstone
        // platform.
        assertTrue(FoundationMask.get(new GameWorld.Blocks3().fill(0, 0, 0, 5, 0, 5, Blocks.SANDSTONE)
                .set(0, 1, 0, Blocks.CUT_SANDSTONE).template(6, 2, 6)).isSandstonePlatform());
    }
}
