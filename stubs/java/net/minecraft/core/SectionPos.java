// Stand-in for Minecraft's SectionPos: a 16-block cube in section coordinates.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

public record SectionPos(int x, int y, int z) {
    public static SectionPos bottomOf(ChunkAccess chunk) {
        return new SectionPos(chunk.getPos().x(), chunk.getMinY() >> 4, chunk.getPos().z());
    }
}
