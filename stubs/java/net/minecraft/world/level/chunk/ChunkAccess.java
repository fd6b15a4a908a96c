// Stand-in for Minecraft's ChunkAccess: a chunk being generated, with its blocks, status,
// structure starts and references to starts in other chunks.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final BlockState[] blocks;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Structure, Set<ChunkPos>> references = new LinkedHashMap<>();
    private ChunkStatus status = ChunkStatus.EMPTY;

    public ChunkAccess(ChunkPos pos, LevelHeightAccessor level) {
        this.pos = pos;
        this.minY = level.getMinY();
        this.height = level.getHeight();
        this.blocks = new BlockState[16 * 16 * height];
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    private int index(BlockPos pos) {
        return ((pos.getY() - minY) * 16 + (pos.getZ() & 15)) * 16 + (pos.getX() & 15);
    }

    public BlockState getBlockState(BlockPos pos) {
        // Outside the height range this gives plain air; the game's proto chunk gives void air
        // there.
        BlockState state = pos.getY() < minY || pos.getY() > getMaxY() ? null : blocks[index(pos)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        // A y outside the range throws here, while the game's proto chunk ignores such a write.
        blocks[index(pos)] = state;
    }

    /** The y of the highest block the heightmap stops on, or minY - 1 when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Scans the column on each call; the game reads heightmaps that are kept up to date as
        // blocks are set.
        for (int y = getMaxY(); y >= minY; y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y;
        }
        return minY - 1;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public void addReferenceForStructure(Structure structure, ChunkPos origin) {
        references.computeIfAbsent(structure, ignored -> new LinkedHashSet<>()).add(origin);
    }

    public Map<Structure, Set<ChunkPos>> getAllReferences() {
        return references;
    }
}
