// Example: the host's part of a game run, under the loader stand-in (see the README). It makes a
// world of hills beside a sea, places a stone house on a slope, a village of houses over a dip, a
// sandstone platform in the sea and a tree, generates the chunks around them, and prints each
// structure's box and the generated surface across it beside the natural one (getBaseHeight - 1).

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Everything runs from main, but the static registries below are filled by structure() before main
 * builds the level, since the level is handed these same registry objects.
 */
public final class StructBlendExample {
    private static final Registry<Structure> STRUCTURES = new Registry<>(Registries.STRUCTURE);
    private static final Registry<StructureSet> SETS = new Registry<>(Registries.STRUCTURE_SET);
    /**
     * Insertion-ordered, so the report lists the structures in the order main registers them:
     * house, village, platform, tree.
     */
    private static final Map<String, ChunkPos> STARTS = new java.util.LinkedHashMap<>();

    public static void main(String[] args) {
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        // The only biome; the generator's biome source below returns it for every column, and each
        // structure is allowed only in it.
        Holder<Biome> plains = biomes.register(Identifier.withDefaultNamespace("plains"), new Biome());
        HolderSet<Biome> land = HolderSet.direct(plains);
        // Chunk 1, 0 covers x 16 to 31, where the 30 * sin(x / 60) swell of surface() rises about
        // half a block per block, so the house stands on a slope.
        structure("house", 1, 0, land, TerrainAdjustment.BEARD_THIN, List.of(place("house", -4, -4)));
        // Five 9 by 9 houses spread over about 45 by 31 blocks from chunk 4, 4 (blocks 64 to 79),
        // so the group reaches over the hollow that surface() centres on x 96, z 84; the village
        // tag travels through the varargs.
        structure("village", 4, 4, land, TerrainAdjustment.BEARD_THIN, List.of(place("house", 0, 0), place("house", 18, 2), place("house", 36, 0),
                place("house", 4, 20), place("house", 30, 22)), StructureTags.VILLAGE);
        // Chunk -3, 0 covers x -48 to -33, where surface() gives 64 + 0.4x, about 45 to 51, below
        // sea level 63, so the platform stands over water.
        structure("platform", -3, 0, land, TerrainAdjustment.BEARD_THIN, List.of(place("platform", 8, 8)));
        // NONE asks for no terrain adjustment, unlike the three structures above.
        structure("tree", 2, 3, land, TerrainAdjustment.NONE, List.of(place("tree", 8, 8)));

        // The density (surface - y) / 8 is positive below surface() and negative above it, so
        // ground is stone under the surface and water fills the rest up to sea level 63; for
        // example at x -20 surface() is 56, giving 0.75 at y 50 and -0.5 at y 60.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(-32, 160),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                new NoiseRouter((x, y, z) -> (surface(x, z) - y) / 8.0), 63);
        // The biome source ignores the position and always returns plains.
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator((x, z) -> plains, Holder.direct(settings));
        // The ids here must match the template names that place() is given: house, platform and
        // tree.
        StructureTemplateManager templates = new StructureTemplateManager(Map.of(
                Identifier.withDefaultNamespace("house"), house(),
                Identifier.withDefaultNamespace("platform"), platform(),
                Identifier.withDefaultNamespace("tree"), tree()));
        // Seed 1, with the same -32 bottom and 160 height as the noise settings.
        ServerLevel level = new ServerLevel(generator, new RegistryAccess(biomes, STRUCTURES, SETS), templates, 1L, -32, 160);

        // A null start is reported as rejected, and the return skips only that entry, not the rest
        // of the loop.
        STARTS.forEach((name, chunk) -> {
            StructureStart start = level.getChunk(chunk.x(), chunk.z()).getStartForStructure(
                    STRUCTURES.getOrThrow(net.minecraft.resources.ResourceKey.create(Registries.STRUCTURE,
                            Identifier.withDefaultNamespace(name))).value());
            if (start == null) {
                System.out.println(name + ": no start (rejected)");
                return;
            }
            BoundingBox box = start.getBoundingBox();
            System.out.println(name + ": box " + box + ", surface x:generated/natural on the rows through its pieces");
            // One row per distinct piece middle along z; the village's five pieces give four rows,
            // because the two houses at z offset 0 share a middle.
            start.getPieces().stream().map(piece -> (piece.getBoundingBox().minZ() + piece.getBoundingBox().maxZ()) / 2)
                    .distinct().forEach(z -> {
                        StringBuilder row = new StringBuilder("  z=" + z + ":");
                        // Samples every third column from 12 blocks before the structure's box to
                        // 12 after it, so the rows show unchanged ground on both sides of the
                        // changed band.
                        for (int x = box.minX() - 12; x <= box.maxX() + 12; x += 3) {
                            // x >> 4 and z >> 4 round down for negative coordinates, so x -1 falls
                            // in chunk -1, which division by 16 would not give.
                            int generated = level.getChunk(x >> 4, z >> 4).getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                            // Asked of the generator directly rather than of a generated chunk,
                            // which is what makes it the comparison value.
                            int natural = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level,
                                    level.randomState()) - 1;
                            row.append(' ').append(x).append(':').append(generated).append('/').append(natural);
                        }
                        System.out.println(row);
                    });
        });
    }

    /** Hills rising from a sea at negative x, with a dip where the village stands. */
    private static double surface(int x, int z) {
        // The sea side falls 0.4 blocks per block from 64 at x 0 and levels off at 44 from x -50
        // on; x -10, for example, gives 60.
        if (x < 0) return Math.max(44.0, 64.0 + 0.4 * x);
        // A round hollow 20 deep at its centre x 96, z 84; 17 blocks from the centre it is about
        // 7.6 deep, since exp(-289 / 300) is about 0.38.
        double dip = 20.0 * Math.exp(-((x - 96) * (x - 96) + (z - 84) * (z - 84)) / 300.0);
        // Swells of plus or minus 30 along x and ripples of plus or minus 3 along z around height
        // 64, with the hollow subtracted.
        return 64.0 + 30.0 * Math.sin(x / 60.0) + 3.0 * Math.sin(z / 13.0) - dip;
    }

    /**
     * The tags parameter is a generic varargs array, so the annotation silences the heap pollution
     * warning Java raises for it.
     */
    @SafeVarargs
    private static void structure(String name, int chunkX, int chunkZ, HolderSet<Biome> biomes,
            TerrainAdjustment adaptation, List<JigsawStructure.Placement> placements, TagKey<Structure>... tags) {
        // Offset 0 with the WORLD_SURFACE_WG heightmap, as GameWorld.jigsaw uses for structures
        // set on the surface; the tests give fixed heights by passing a number with no heightmap.
        Structure structure = new JigsawStructure(new Structure.StructureSettings(biomes,
                GenerationStep.Decoration.SURFACE_STRUCTURES, adaptation), placements, 0,
                Optional.of(Heightmap.Types.WORLD_SURFACE_WG));
        Holder<Structure> holder = STRUCTURES.register(Identifier.withDefaultNamespace(name), structure, tags);
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        // Each structure gets a set of its own whose only start chunk is the one given here.
        SETS.register(Identifier.withDefaultNamespace(name), new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(holder)), Set.of(chunk)));
        // main reads the start back from this same chunk.
        STARTS.put(name, chunk);
    }

    /**
     * A plain rigid element with an empty processor list and no rotation, at height 0 of the given
     * x, z offset; DecorationTest shows this is the kind of element the decoration filters can
     * accept.
     */
    private static JigsawStructure.Placement place(String template, int x, int z) {
        return new JigsawStructure.Placement(new SinglePoolElement(Identifier.withDefaultNamespace(template),
                Holder.direct(new StructureProcessorList(List.of())), StructureTemplatePool.Projection.RIGID),
                new BlockPos(x, 0, z), Rotation.NONE);
    }

    /** A 9 by 9 cobblestone floor with stone brick walls five high. */
    private static StructureTemplate house() {
        // Air inside the walls is listed as blocks of its own, unlike GameWorld.house, which
        // leaves the inside with no entries.
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                add(blocks, x, 0, z, Blocks.COBBLESTONE);
                for (int y = 1; y < 6; y++) {
                    // Border columns, where x or z is 0 or 8, get stone bricks on layers 1 to 5
                    // and the rest get air: 32 wall columns and 49 inner ones.
                    add(blocks, x, y, z, x == 0 || z == 0 || x == 8 || z == 8 ? Blocks.STONE_BRICKS : Blocks.AIR);
                }
            }
        }
        // Size 9 by 6 by 9: the floor layer plus five wall layers.
        return template(9, 6, 9, blocks);
    }

    /** A 6 by 6 sandstone slab with cut sandstone posts at its corners. */
    private static StructureTemplate platform() {
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        for (int x = 0; x < 6; x++) {
            for (int z = 0; z < 6; z++) {
                add(blocks, x, 0, z, Blocks.SANDSTONE);
                // Only the four corner columns pass both tests, so the slab gets exactly four
                // posts, all on layer 1.
                if ((x == 0 || x == 5) && (z == 0 || z == 5)) add(blocks, x, 1, z, Blocks.CUT_SANDSTONE);
            }
        }
        return template(6, 2, 6, blocks);
    }

    /** A log four high under two layers of leaves. */
    private static StructureTemplate tree() {
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        // The trunk stands at x 1, z 1 on layers 0 to 3.
        for (int y = 0; y < 4; y++) add(blocks, 1, y, 1, Blocks.OAK_LOG);
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                // On layer 3 the centre is skipped because the log fills it, leaving 8 leaves;
                // layer 4 gets all 9.
                if (x != 1 || z != 1) add(blocks, x, 3, z, Blocks.OAK_LEAVES);
                add(blocks, x, 4, z, Blocks.OAK_LEAVES);
            }
        }
        return template(3, 5, 3, blocks);
    }

    private static void add(List<StructureTemplate.StructureBlockInfo> blocks, int x, int y, int z, Block block) {
        // The third argument is the block entity data, left null because none of these blocks
        // carries any.
        blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), block.defaultBlockState(), null));
    }

    private static StructureTemplate template(int x, int y, int z, List<StructureTemplate.StructureBlockInfo> blocks) {
        // One palette and no entities; the size is passed in separately and is not worked out from
        // the blocks.
        return new StructureTemplate(new Vec3i(x, y, z), List.of(new StructureTemplate.Palette(blocks)), List.of());
    }
}
