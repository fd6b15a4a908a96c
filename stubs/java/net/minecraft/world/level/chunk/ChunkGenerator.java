// Stand-in for Minecraft's ChunkGenerator: the structure steps of generation and the height
// queries; the terrain itself comes from the subclass.
package net.minecraft.world.level.chunk;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    /** How far, in chunks, a chunk looks for starts that may reach it. */
    private static final int REFERENCE_RANGE = 8;

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public abstract int getSeaLevel();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
            RandomState randomState);

    public abstract ChunkAccess fillFromNoise(Blender blender, RandomState randomState, StructureManager manager,
            ChunkAccess chunk);

    /** Tries each structure set placed in this chunk; the first entry that generates wins. */
    public void createStructures(RegistryAccess registryAccess, RandomState randomState, StructureManager manager,
            ChunkAccess chunk, StructureTemplateManager templates, long seed) {
        ChunkPos pos = chunk.getPos();
        // A set applies here when its chunk list holds this chunk, and its entries are tried in
        // listed order; the game asks each set's placement and picks entries by weight.
        registryAccess.<StructureSet>lookupOrThrow(Registries.STRUCTURE_SET).stream()
                .filter(set -> set.chunks().contains(pos))
                .forEach(set -> set.structures().stream().anyMatch(entry -> tryGenerateStructure(entry, manager,
                        registryAccess, randomState, templates, seed, chunk, pos, SectionPos.bottomOf(chunk))));
    }

    private boolean tryGenerateStructure(StructureSet.StructureSelectionEntry entry, StructureManager manager,
            RegistryAccess registryAccess, RandomState randomState, StructureTemplateManager templates, long seed,
            ChunkAccess chunk, ChunkPos pos, SectionPos section) {
        Structure structure = entry.structure().value();
        StructureStart start = structure.generate(registryAccess, this, biomeSource, randomState, templates, seed,
                pos, 0, chunk, structure.biomes()::contains);
        if (!start.isValid()) return false;
        chunk.setStartForStructure(structure, start);
        return true;
    }

    /** References every start within REFERENCE_RANGE chunks whose box reaches this chunk. */
    public void createReferences(WorldGenLevel level, StructureManager manager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int x = pos.x() - REFERENCE_RANGE; x <= pos.x() + REFERENCE_RANGE; x++) {
            for (int z = pos.z() - REFERENCE_RANGE; z <= pos.z() + REFERENCE_RANGE; z++) {
                ChunkAccess origin = level.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS);
                for (StructureStart start : origin.getAllStarts().values()) {
                    if (start.getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(),
                            pos.getMaxBlockX(), pos.getMaxBlockZ())) {
                        chunk.addReferenceForStructure(start.getStructure(), origin.getPos());
                    }
                }
            }
        }
    }
}
