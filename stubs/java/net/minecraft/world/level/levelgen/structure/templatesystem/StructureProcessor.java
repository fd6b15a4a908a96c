// Stand-in for Minecraft's StructureProcessor: changes or drops template blocks as they are placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    /** Null drops the block. */
    public abstract StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            BlockPos pivot, StructureTemplate.StructureBlockInfo blockInfo, StructurePlaceSettings settings);
}
