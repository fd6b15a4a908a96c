// Stand-in for Minecraft's Structure: its biomes, step and terrain adaptation, and generating a
// start in a chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Unlike Minecraft, which seeds a random from the seed and tests the biome at each structure's own
 * generation point, generate here ignores the seed, registry access and reference count and tests
 * the biome only at the chunk's minimum corner.
 */
public abstract class Structure {
    private final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    public TerrainAdjustment terrainAdaptation() {
        return settings.terrainAdaptation();
    }

    /** A start at the chunk's corner when the biome there is valid, otherwise the invalid start. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos pos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        if (!validBiome.test(biomeSource.getNoiseBiome(pos.getMinBlockX(), pos.getMinBlockZ()))) {
            return StructureStart.INVALID_START;
        }
        List<StructurePiece> pieces = createPieces(new GenerationContext(generator, randomState, templates, pos,
                heightAccessor));
        return pieces.isEmpty() ? StructureStart.INVALID_START : new StructureStart(this, pieces);
    }

    protected abstract List<StructurePiece> createPieces(GenerationContext context);

    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step,
            TerrainAdjustment terrainAdaptation) {
    }

    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState,
            StructureTemplateManager structureTemplateManager, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
    }
}
