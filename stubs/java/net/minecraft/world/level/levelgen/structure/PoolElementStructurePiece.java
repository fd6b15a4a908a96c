// Stand-in for Minecraft's PoolElementStructurePiece: a placed pool element.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Only records a placement; unlike Minecraft's piece, it cannot place its element into a world or
 * save itself.
 */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplateManager structureTemplateManager;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final int groundLevelDelta;
    private final Rotation rotation;
    private final List<JigsawJunction> junctions = new ArrayList<>();

    public PoolElementStructurePiece(StructureTemplateManager structureTemplateManager, StructurePoolElement element,
            BlockPos position, int groundLevelDelta, Rotation rotation, BoundingBox boundingBox) {
        super(boundingBox);
        this.structureTemplateManager = structureTemplateManager;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public int getGroundLevelDelta() {
        return groundLevelDelta;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public List<JigsawJunction> getJunctions() {
        return junctions;
    }
}
