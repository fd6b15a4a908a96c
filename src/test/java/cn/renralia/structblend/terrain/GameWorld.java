/*
 * Builds a small generated world for tests from a surface function: sea, template and structure
 * fill fields and registries, and generator() and level() build the noise generator and the level
 * on first use and keep them. Because the generator is cached, sea() only counts if it is called
 * before the first call that reaches generator(), which includes level(), chunk, start, generated
 * and natural. generated reads the top block of a built chunk and natural asks the generator
 * directly, and tests compare the two. Blocks3 and house assemble templates from block lists, and
 * runExample runs the example in a separate JVM.
 */
package cn.renralia.structblend.terrain;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A small world for tests: terrain from a surface function, structures started in given chunks. */
public final class GameWorld {
    /**
     * World bottom and height, shared by the noise settings and the level.
     */
    public static final int MIN_Y = -32;
    public static final int HEIGHT = 160;

    public final Registry<Biome> biomes = new Registry<>(Registries.BIOME);
    public final Holder<Biome> plains = biomes.register(Identifier.withDefaultNamespace("plains"), new Biome());
    /**
     * Tagged as ocean; the biome source in generator() returns it for columns whose surface is
     * below sea level.
     */
    public final Holder<Biome> ocean = biomes.register(Identifier.withDefaultNamespace("ocean"), new Biome(),
            BiomeTags.IS_OCEAN);
    private final Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
    private final Registry<StructureSet> sets = new Registry<>(Registries.STRUCTURE_SET);
    /**
     * Filled by template() and handed to the StructureTemplateManager when level() first runs.
     */
    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();
    private final DoubleBinaryOperator surface;
    /**
     * Defaults read by generator(); sea() replaces them.
     */
    private int seaLevel = 63;
    private BlockState fluid = Blocks.WATER.defaultBlockState();
    /**
     * Both are built lazily, then reused for the life of the world.
     */
    private NoiseBasedChunkGenerator generator;
    private ServerLevel level;

    /** Solid below the surface function, with water below sea level 63; ocean where that is wet. */
    public GameWorld(DoubleBinaryOperator surface) {
        this.surface = surface;
    }

    /**
     * BlendTest passes MIN_Y with air to give the world a void floor.
     */
    public GameWorld sea(int seaLevel, BlockState fluid) {
        this.seaLevel = seaLevel;
        this.fluid = fluid;
        return this;
    }

    public GameWorld template(String name, StructureTemplate template) {
        templates.put(Identifier.withDefaultNamespace(name), template);
        return this;
    }

    /** Starts the structure in the chunk, under the given name and tags. */
    @SafeVarargs
    public final Structure structure(String name, int chunkX, int chunkZ, Structure structure,
            TagKey<Structure>... tags) {
        // Each name gets its own structure and its own set, whose only chunk is the one given.
        Holder<Structure> holder = structures.register(Identifier.withDefaultNamespace(name), structure, tags);
        sets.register(Identifier.withDefaultNamespace(name), new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(holder)), Set.of(new ChunkPos(chunkX, chunkZ))));
        // Returns the same structure so callers can look up its start with start().
        return structure;
    }

    /** A surface jigsaw on the world surface, on land or sea, placing the elements at their offsets. */
    public JigsawStructure jigsaw(TerrainAdjustment adaptation, JigsawStructure.Placement... placements) {
        // Offset 0 with WORLD_SURFACE_WG sets the pieces on the surface; tests that want a fixed
        // height build the JigsawStructure themselves with a number and no heightmap.
        return new JigsawStructure(settings(adaptation), List.of(placements), 0,
                Optional.of(Heightmap.Types.WORLD_SURFACE_WG));
    }

    public Structure.StructureSettings settings(TerrainAdjustment adaptation) {
        // Allowed in both biomes so a structure can start on land or under water.
        return new Structure.StructureSettings(HolderSet.direct(plains, ocean), GenerationStep.Decoration.SURFACE_STRUCTURES,
                adaptation);
    }

    public static JigsawStructure.Placement place(String template, int x, int y, int z) {
        return new JigsawStructure.Placement(element(template), new BlockPos(x, y, z), Rotation.NONE);
    }

    public static StructurePoolElement element(String template) {
        // The same plain rigid element with an empty processor list as the example's place();
        // DecorationTest counts this kind as eligible for decoration.
        return new SinglePoolElement(Identifier.withDefaultNamespace(template),
                Holder.direct(new StructureProcessorList(List.of())), StructureTemplatePool.Projection.RIGID);
    }

    public NoiseBasedChunkGenerator generator() {
        if (generator == null) {
            // The density (surface - y) / 8: with the surface at 70 it is 1.25 at y 60 and -1.25
            // at y 80; the fluid and sea level come from the fields at the time of the first call.
            NoiseGeneratorSettings settings = new NoiseGeneratorSettings(new NoiseSettings(MIN_Y, HEIGHT),
                    Blocks.STONE.defaultBlockState(), fluid,
                    new NoiseRouter((x, y, z) -> (surface.applyAsDouble(x, z) - y) / 8.0), seaLevel);
            // With shore(), x -8 gives a surface of 62, below 63, so that column is ocean, while x
            // 0 gives 64 and plains.
            generator = new NoiseBasedChunkGenerator(
                    (x, z) -> surface.applyAsDouble(x, z) < seaLevel ? ocean : plains, Holder.direct(settings));
        }
        return generator;
    }

    public ServerLevel level() {
        if (level == null) {
            // Seed 1, with the same bottom and height as the noise settings.
            level = new ServerLevel(generator(), new RegistryAccess(biomes, structures, sets),
                    new StructureTemplateManager(templates), 1L, MIN_Y, HEIGHT);
        }
        return level;
    }

    public ChunkAccess chunk(int x, int z) {
        return level().getChunk(x, z);
    }

    public StructureStart start(int chunkX, int chunkZ, Structure structure) {
        // Asks only for the STRUCTURE_STARTS stage, enough to read the start.
        return level().getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_STARTS).getStartForStructure(structure);
    }

    /** The top block of the generated terrain. */
    public int generated(int x, int z) {
        // x >> 4 rounds down for negative coordinates, so x -1 is read from chunk -1.
        return chunk(x >> 4, z >> 4).getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
    }

    /** The top block of the natural terrain, through the public height query. */
    public int natural(int x, int z) {
        // Minus one lines the generator's answer up with the chunk's top block that generated
        // returns.
        return generator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level(), level().randomState()) - 1;
    }

    /** Runs the example in a JVM of its own, as a user would, with the diagnostics property set. */
    public static String runExample(String... properties) throws IOException, InterruptedException {
        // The child JVM comes from the same java.home and is told to use the same system class
        // loader class as this one.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                .toString(), "-Djava.system.class.loader=" + ClassLoader.getSystemClassLoader().getClass().getName()));
        command.addAll(List.of(properties));
        // The properties come before -cp so the JVM takes them as options; StructBlendExample is
        // in the default package.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "StructBlendExample"));
        // Standard error is merged into the output that the test inspects.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe while this
        // thread waits.
        String output = new String(process.getInputStream().readAllBytes());
        // A nonzero exit throws with the output as the message, so a failing run shows what the
        // example printed.
        if (process.waitFor() != 0) throw new IllegalStateException(output);
        return output;
    }

    /** Blocks of a template, listed by position. */
    public static final class Blocks3 {
        private final List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();

        public Blocks3 set(int x, int y, int z, Block block) {
            // Appends without checking the position, so an earlier entry at the same position
            // stays in the list.
            blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), block.defaultBlockState(), null));
            return this;
        }

        /**
         * Bounds are inclusive on every axis: fill(0, 0, 0, 4, 0, 4) adds 25 blocks.
         */
        public Blocks3 fill(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Block block) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) set(x, y, z, block);
                }
            }
            return this;
        }

        public StructureTemplate template(int sizeX, int sizeY, int sizeZ, StructureTemplate.StructureEntityInfo... entities) {
            // One palette, and the size is given separately without being checked against the
            // blocks.
            return new StructureTemplate(new Vec3i(sizeX, sizeY, sizeZ), List.of(palette()), List.of(entities));
        }

        public StructureTemplate.Palette palette() {
            return new StructureTemplate.Palette(blocks);
        }
    }

    /** A floor of the given block with stone brick walls, hollow inside. */
    public static StructureTemplate house(int width, int height, int depth, Block floor) {
        // Front and back walls span the full width, and the side walls take only z 1 to depth - 2,
        // so the corners are not listed twice; house(9, 6, 9) gives 81 floor and 160 wall entries,
        // with nothing inside.
        return new Blocks3().fill(0, 0, 0, width - 1, 0, depth - 1, floor)
                .fill(0, 1, 0, width - 1, height - 1, 0, Blocks.STONE_BRICKS)
                .fill(0, 1, depth - 1, width - 1, height - 1, depth - 1, Blocks.STONE_BRICKS)
                .fill(0, 1, 1, 0, height - 1, depth - 2, Blocks.STONE_BRICKS)
                .fill(width - 1, 1, 1, width - 1, height - 1, depth - 2, Blocks.STONE_BRICKS)
                .template(width, height, depth);
    }
}
