// Stand-in for Minecraft's StructureManager: answers which structure starts reach a chunk, from the
// chunk's references.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.Structure;

public class StructureManager {
    private final WorldGenLevel level;
    private final RegistryAccess registryAccess;

    public StructureManager(WorldGenLevel level, RegistryAccess registryAccess) {
        this.level = level;
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Predicate<Structure> predicate) {
        List<StructureStart> starts = new ArrayList<>();
        level.getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_REFERENCES).getAllReferences().forEach((structure, origins) -> {
            if (!predicate.test(structure)) return;
            for (ChunkPos origin : origins) {
                ChunkAccess chunk = level.getChunk(origin.x(), origin.z(), ChunkStatus.STRUCTURE_STARTS);
                StructureStart start = chunk.getStartForStructure(structure);
                if (start != null && start.isValid()) starts.add(start);
            }
        });
        return starts;
    }
}
