// Stand-in for Minecraft's JigsawStructure: places a fixed list of pool elements around its start,
// which stands on its heightmap, or at its start height when it has none.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/**
 * Unlike Minecraft, no pools are assembled by jigsaw connections and no random rotation or start
 * height is drawn; the heightmap is read at the chunk corner, where Minecraft reads it at the
 * start piece's centre.
 */
public class JigsawStructure extends Structure {
    private final List<Placement> elements;
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;

    public JigsawStructure(StructureSettings settings, List<Placement> elements, int startHeight,
            Optional<Heightmap.Types> projectStartToHeightmap) {
        super(settings);
        this.elements = List.copyOf(elements);
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
    }

    /** The first element's ground level meets the start height, raised by the heightmap when projected. */
    @Override
    protected List<StructurePiece> createPieces(GenerationContext context) {
        ChunkPos pos = context.chunkPos();
        int x = pos.getMinBlockX();
        int z = pos.getMinBlockZ();
        int ground = startHeight + projectStartToHeightmap.map(type -> context.chunkGenerator()
                .getBaseHeight(x, z, type, context.heightAccessor(), context.randomState())).orElse(0);
        BlockPos origin = new BlockPos(x, ground - elements.get(0).element().getGroundLevelDelta(), z);
        List<StructurePiece> pieces = new ArrayList<>();
        for (Placement placement : elements) {
            StructurePoolElement element = placement.element();
            BlockPos position = origin.offset(placement.offset());
            pieces.add(new PoolElementStructurePiece(context.structureTemplateManager(), element, position,
                    element.getGroundLevelDelta(), placement.rotation(),
                    element.getBoundingBox(context.structureTemplateManager(), position, placement.rotation())));
        }
        return pieces;
    }

    public record Placement(StructurePoolElement element, BlockPos offset, Rotation rotation) {
    }
}
