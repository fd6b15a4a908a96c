// Stand-in for Minecraft's ChunkStatus: the generation steps run here, in order.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    EMPTY,
    STRUCTURE_STARTS,
    STRUCTURE_REFERENCES,
    TERRAIN;

    public boolean isOrAfter(ChunkStatus other) {
        return compareTo(other) >= 0;
    }
}
