/*
 * Tests the ground support built under village houses. VillageUnderpinning decides which starts
 * are villages, either by tag or by a layout of four spread dwellings, and reads each piece's
 * template location from its encoded pool element. VillageSupportShape raises the ground under
 * houses, decides whether a fluid core may be treated as land, and caps support under protected
 * pieces. The world-based tests build a real start and read back the generated heights, while the
 * shape tests call build, apply and landEligible with hand-made patches and height functions.
 */
package cn.renralia.structblend.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

import org.junit.jupiter.api.Test;

class VillageTest {
    /** Flat land at 82 with a bowl around x 40, z 20, the given depth at its middle. */
    private static GameWorld bowl(double depth) {
        // The dip falls off as e^(-r²/150); 12 blocks from the middle the factor is about 0.38, so
        // a depth of 16 is still about 6 deep there.
        return new GameWorld((x, z) -> 82.0 - depth * Math.exp(-((x - 40) * (x - 40) + (z - 20) * (z - 20)) / 150.0))
                .template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
    }

    /** Five houses over 61 by 33 blocks; the third stands over the bowl's middle. */
    private static JigsawStructure.Placement[] houses() {
        // Placed from x 36 and z 16, the 9-wide third house covers 36 to 44 and 16 to 24, centred
        // on the bowl's middle at 40, 20.
        return new JigsawStructure.Placement[] {GameWorld.place("house", 0, 0, 0), GameWorld.place("house", 20, 0, 0),
                GameWorld.place("house", 36, 0, 16), GameWorld.place("house", 0, 0, 24), GameWorld.place("house", 52, 0, 2)};
    }

    private static BoundingBox overBowl(GameWorld world, Structure village) {
        // Index 2 is the third house, since pieces are read in placement order.
        return world.start(0, 0, village).getPieces().get(2).getBoundingBox();
    }

    private static int floor(GameWorld world, int x, int z) {
        // Block coordinates are turned into chunk coordinates with >> 4 before the generated floor
        // heightmap is read.
        return world.chunk(x >> 4, z >> 4).getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
    }

    @Test
    void groundUnderAHouseInADipIsRaisedToItsPatch() {
        GameWorld world = bowl(16.0);
        Structure village = world.structure("village", 0, 0, world.jigsaw(TerrainAdjustment.BEARD_THIN, houses()),
                StructureTags.VILLAGE);
        BoundingBox house = overBowl(world, village);
        // The patch top is the floor layer; the house itself caps support one block under it.
        assertTrue(world.natural(40, 20) < house.minY() - 10);
        // Every other column across the house at z 20 must be raised to exactly one block under
        // its lowest block.
        for (int x = house.minX(); x <= house.maxX(); x += 2) {
            assertEquals(house.minY() - 1, world.generated(x, 20), "at x " + x);
        }
    }

    @Test
    void layoutFallbackNeedsFourSpreadDwellingsThatAreNotOneBuilding() {
        // A depth of 0 makes the land flat, so only the layout decides.
        GameWorld world = bowl(0.0);
        Structure spread = world.structure("spread", 0, 0, world.jigsaw(TerrainAdjustment.BEARD_THIN, houses()));
        Structure few = world.structure("few", 8, 0, world.jigsaw(TerrainAdjustment.BEARD_THIN,
                GameWorld.place("house", 0, 0, 0), GameWorld.place("house", 40, 0, 0), GameWorld.place("house", 0, 0, 30)));
        JigsawStructure.Placement[] rooms = new JigsawStructure.Placement[8];
        // Six houses 9 apart touch edge to edge, and two more join at x 45, so all eight form one
        // joined building.
        for (int i = 0; i < 6; i++) rooms[i] = GameWorld.place("house", 9 * i, 0, 0);
        rooms[6] = GameWorld.place("house", 45, 0, 9);
        rooms[7] = GameWorld.place("house", 45, 0, 18);
        Structure building = world.structure("building", 16, 0, world.jigsaw(TerrainAdjustment.BEARD_THIN, rooms));
        assertTrue(VillageUnderpinning.hasVillageLayout(world.start(0, 0, spread)));
        assertFalse(VillageUnderpinning.hasVillageLayout(world.start(8, 0, few)));
        assertFalse(VillageUnderpinning.hasVillageLayout(world.start(16, 0, building)));
        // The spread start carries no village tag, so isTarget accepts it only through the layout
        // fallback.
        assertTrue(VillageUnderpinning.isTarget(world.start(0, 0, spread), world.level().structureManager()));
    }

    @Test
    void templateLocationIsReadFromTheEncodedElement() {
        CompoundTag single = tag("element_type", "minecraft:single_pool_element", "location", "minecraft:village/house",
                "projection", "rigid");
        CompoundTag inner = tag("element_type", "lithostitched:limited");
        // Two limited wrappers are unwrapped through their delegate keys down to the single
        // element.
        inner.put("delegate", single);
        CompoundTag outer = tag("element_type", "lithostitched:limited");
        outer.put("delegate", inner);
        assertEquals(Identifier.tryParse("minecraft:village/house"), VillageUnderpinning.templateLocation(outer));
        // A blank location gives null.
        single.put("location", new StringTag(" "));
        assertNull(VillageUnderpinning.templateLocation(single));
        single.put("location", new StringTag("minecraft:house"));
        // A valid location under the terrain_matching projection still gives null.
        single.put("projection", new StringTag("terrain_matching"));
        assertNull(VillageUnderpinning.templateLocation(single));

        RegistryAccess registries = new RegistryAccess();
        // A live legacy element is encoded with registry ops and read back the same way as the
        // plain tags.
        LegacySinglePoolElement legacy = new LegacySinglePoolElement(Identifier.withDefaultNamespace("house"),
                Holder.direct(new StructureProcessorList(List.of())), StructureTemplatePool.Projection.RIGID);
        assertEquals(Identifier.withDefaultNamespace("house"), VillageUnderpinning.templateLocation(legacy, registries,
                RegistryOps.create(NbtOps.INSTANCE, registries)));
    }

    @Test
    void aFluidCoreIsLandOnlyWithEnoughDryContactsNearItsTop() {
        VillageSupportShape.Patch core = new VillageSupportShape.Patch(0, 2, 0, 2, 65);
        VillageSupportShape.FluidPiece piece = new VillageSupportShape.FluidPiece(List.of(core), 65, true);
        // The ring of 25 columns needs 7 dry contacts within two blocks of the top.
        assertTrue(VillageSupportShape.landEligible(piece, -32, (x, z) -> x < 1 ? pack(64, 64) : pack(62, 55)));
        assertFalse(VillageSupportShape.landEligible(piece, -32, (x, z) -> x < 0 ? pack(64, 64) : pack(62, 55)));
        // Columns dry at 62 lie three below the top of 65, outside the two-block window, so they
        // do not count.
        assertFalse(VillageSupportShape.landEligible(piece, -32, (x, z) -> pack(62, 62)));
        // With its last flag false the piece is refused even when every column is dry at its top.
        assertFalse(VillageSupportShape.landEligible(new VillageSupportShape.FluidPiece(List.of(core), 65, false), -32,
                (x, z) -> pack(65, 65)));
    }

    /**
     * Water ten deep west of x 40 and land at the water's level east of it: the third house stands
     * half over each, with dry land around half its edge.
     */
    @Test
    void waterUnderALandHouseIsFilledButNotUnderAnOceanVillage() {
        for (boolean ocean : new boolean[] {false, true}) {
            // The land east of x 40 sits at 75, the same as the sea, and the ground west sits at
            // 65 under ten blocks of water.
            GameWorld world = new GameWorld((x, z) -> x < 40 ? 65.0 : 75.0).sea(75, Blocks.WATER.defaultBlockState())
                    .template("house", GameWorld.house(9, 6, 9, Blocks.COBBLESTONE));
            // The ocean village may generate only in ocean, while the land village also allows
            // plains.
            HolderSet<Biome> biomes = ocean ? HolderSet.direct(world.ocean) : HolderSet.direct(world.plains, world.ocean);
            Structure village = world.structure("village", 0, 0, new JigsawStructure(new Structure.StructureSettings(
                    biomes, GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.BEARD_THIN),
                    List.of(houses()), 0, Optional.of(Heightmap.Types.WORLD_SURFACE_WG)), StructureTags.VILLAGE);
            // The support top is one block under the third house.
            int top = overBowl(world, village).minY() - 1;
            // Column 38 lies under the house's wet half; its floor rises to the top only for the
            // land village.
            assertEquals(!ocean, floor(world, 38, 20) == top, "ocean " + ocean);
        }
    }

    @Test
    void supportIsCappedOneBlockUnderAProtectingPiece() {
        // The patch covers 4 to 8 on both axes with top 70, and the protection sits at column 6, 6
        // at height 66 over ground at 60.
        VillageSupportShape shape = VillageSupportShape.build(0, 0, -32,
                List.of(new VillageSupportShape.Patch(4, 8, 4, 8, 70)),
                List.of(new VillageSupportShape.Protection(6, 6, 6, 6, 66)), (x, z) -> 60);
        // apply returns the given value where there is no support, so a positive result means
        // support at that point.
        assertTrue(shape.apply(-1.0, 5, 70, 5) > 0.0);
        assertTrue(shape.apply(-1.0, 6, 65, 6) > 0.0);
        // At the protection's height the input -1.0 comes back untouched, while one block lower at
        // 65 is still supported.
        assertEquals(-1.0, shape.apply(-1.0, 6, 66, 6));
    }

    private static CompoundTag tag(String... keysAndValues) {
        CompoundTag tag = new CompoundTag();
        // Arguments alternate key and value, so an odd count would run past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) tag.put(keysAndValues[i], new StringTag(keysAndValues[i + 1]));
        return tag;
    }

    private static long pack(int surface, int floor) {
        return SurfaceHeightCache.pack(surface, floor);
    }
}
