// Stand-in for Minecraft's DesertPyramidStructure: one pyramid at the chunk's corner, standing on
// the lowest surface under its corners.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Unlike Minecraft's, no random facing is drawn for the pyramid, so its box always extends toward
 * +X and +Z.
 */
public final class DesertPyramidStructure extends Structure {
    public DesertPyramidStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected List<StructurePiece> createPieces(GenerationContext context) {
        ChunkPos pos = context.chunkPos();
        int lowest = Integer.MAX_VALUE;
        for (int x : new int[] {pos.getMinBlockX(), pos.getMinBlockX() + 20}) {
            for (int z : new int[] {pos.getMinBlockZ(), pos.getMinBlockZ() + 20}) {
                lowest = Math.min(lowest, context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(), context.randomState()));
            }
        }
        return List.of(new DesertPyramidPiece(pos.getMinBlockX(), lowest, pos.getMinBlockZ()));
    }
}
