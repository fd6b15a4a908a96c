// Stand-in for Minecraft's StructurePiece: one part of a structure, with its box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

/**
 * Only a box here; Minecraft's pieces also place blocks and save themselves.
 */
public abstract class StructurePiece {
    protected final BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public boolean isCloseToChunk(ChunkPos pos, int distance) {
        return boundingBox.intersects(pos.getMinBlockX() - distance, pos.getMinBlockZ() - distance,
                pos.getMaxBlockX() + distance, pos.getMaxBlockZ() + distance);
    }
}
