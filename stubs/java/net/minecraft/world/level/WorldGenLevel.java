// Stand-in for Minecraft's WorldGenLevel: the chunks that generation may read.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface WorldGenLevel extends LevelReader {
    ChunkAccess getChunk(int x, int z, ChunkStatus status);
}
