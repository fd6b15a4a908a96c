// Stand-in for Minecraft's BlockIgnoreProcessor: drops the listed blocks.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's, it offers no preset instances such as STRUCTURE_AND_AIR.
 */
public class BlockIgnoreProcessor extends StructureProcessor {
    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = List.copyOf(toIgnore);
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            BlockPos pivot, StructureTemplate.StructureBlockInfo blockInfo, StructurePlaceSettings settings) {
        return toIgnore.contains(blockInfo.state().getBlock()) ? null : blockInfo;
    }
}
