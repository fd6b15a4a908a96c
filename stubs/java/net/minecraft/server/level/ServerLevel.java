// Stand-in for Minecraft's ServerLevel: holds a world's chunks and takes each chunk through the
// generation steps (structure starts, references, terrain) the first time it is asked for.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Chunks stay in a plain map for the life of the level and are never unloaded or saved, unlike
 * Minecraft's chunk cache.
 */
public final class ServerLevel implements WorldGenLevel {
    private final ChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final StructureTemplateManager templates;
    private final long seed;
    private final int minY;
    private final int height;
    private final RandomState randomState = new RandomState();
    private final StructureManager structureManager;
    private final Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();

    public ServerLevel(ChunkGenerator generator, RegistryAccess registryAccess, StructureTemplateManager templates,
            long seed, int minY, int height) {
        this.generator = generator;
        this.registryAccess = registryAccess;
        this.templates = templates;
        this.seed = seed;
        this.minY = minY;
        this.height = height;
        this.structureManager = new StructureManager(this, registryAccess);
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public RandomState randomState() {
        return randomState;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** The chunk, generated through its terrain. */
    public ChunkAccess getChunk(int x, int z) {
        // Minecraft's getChunk(x, z) gives a chunk at full status, with features, light and
        // entities, not one that stops at terrain.
        return getChunk(x, z, ChunkStatus.TERRAIN);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        ChunkAccess chunk = chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new ChunkAccess(pos, this));
        if (status.isOrAfter(ChunkStatus.STRUCTURE_STARTS) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_STARTS)) {
            generator.createStructures(registryAccess, randomState, structureManager, chunk, templates, seed);
            chunk.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
        }
        if (status.isOrAfter(ChunkStatus.STRUCTURE_REFERENCES)
                && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_REFERENCES)) {
            generator.createReferences(this, structureManager, chunk);
            chunk.setPersistedStatus(ChunkStatus.STRUCTURE_REFERENCES);
        }
        if (status.isOrAfter(ChunkStatus.TERRAIN) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)) {
            generator.fillFromNoise(Blender.empty(), randomState, structureManager, chunk);
        }
        return chunk;
    }
}
