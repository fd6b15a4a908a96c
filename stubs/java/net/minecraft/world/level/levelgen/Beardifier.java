// Stand-in for Minecraft's Beardifier: the density that structures add to the terrain around them.
// Its beard is plain: ground is raised under a rigid piece's base and cleared above it, fading out
// within 12 blocks of the piece; jigsaw junctions get the same within 4 blocks.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public class Beardifier {
    public static final Beardifier EMPTY = new Beardifier(List.of(), List.of(), null);
    private static final int PIECE_REACH = 12;
    private static final int JUNCTION_REACH = 4;

    private final List<Rigid> pieces;
    private final List<JigsawJunction> junctions;

    /** The affected box only bounds the work in the game; every piece is sampled here. */
    public Beardifier(List<Rigid> pieces, List<JigsawJunction> junctions, BoundingBox affectedBox) {
        this.pieces = pieces;
        this.junctions = junctions;
    }

    public static Beardifier forStructuresInChunk(StructureManager manager, ChunkPos pos) {
        List<Rigid> pieces = new ArrayList<>();
        List<JigsawJunction> junctions = new ArrayList<>();
        for (StructureStart start : manager.startsForStructure(pos.x(), pos.z(),
                structure -> structure.terrainAdaptation() != TerrainAdjustment.NONE)) {
            TerrainAdjustment adjustment = start.getStructure().terrainAdaptation();
            for (StructurePiece piece : start.getPieces()) {
                if (!piece.isCloseToChunk(pos, PIECE_REACH)) continue;
                if (!(piece instanceof PoolElementStructurePiece pool)) {
                    pieces.add(new Rigid(piece.getBoundingBox(), adjustment, 0));
                    continue;
                }
                if (pool.getElement().getProjection() == StructureTemplatePool.Projection.RIGID) {
                    pieces.add(new Rigid(pool.getBoundingBox(), adjustment, pool.getGroundLevelDelta()));
                }
                junctions.addAll(pool.getJunctions());
            }
        }
        return pieces.isEmpty() && junctions.isEmpty() ? EMPTY : new Beardifier(pieces, junctions, null);
    }

    public float sampleValue(SamplerContext context, int x, int y, int z) {
        double density = 0.0;
        for (Rigid rigid : pieces) {
            BoundingBox box = rigid.box();
            int dx = Math.max(0, Math.max(box.minX() - x, x - box.maxX()));
            int dz = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
            // The piece's terrain adjustment is never read, so every kind gets the same beard; in
            // the game, bury and encapsulate shape the density differently from the beard kinds.
            density += beard(Math.sqrt(dx * dx + dz * dz), y - (box.minY() + rigid.groundLevelDelta()),
                    box.maxY(), y, PIECE_REACH);
        }
        for (JigsawJunction junction : junctions) {
            int dx = x - junction.sourceX();
            int dz = z - junction.sourceZ();
            density += beard(Math.sqrt(dx * dx + dz * dz), y - junction.sourceGroundY(),
                    junction.sourceGroundY() + JUNCTION_REACH, y, JUNCTION_REACH);
        }
        return (float) density;
    }

    /** Raises ground below the base and clears it from the base up to the top, both fading with distance. */
    private static double beard(double distance, int aboveBase, int top, int y, int reach) {
        if (distance >= reach || aboveBase < -reach || y > top) return 0.0;
        double fade = 1.0 - distance / reach;
        return aboveBase < 0 ? fade * (1.0 + (double) aboveBase / reach) : -fade;
    }

    public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
        for (int iz = 0; iz < volume.sizeZ(); iz++) {
            for (int ix = 0; ix < volume.sizeX(); ix++) {
                for (int iy = 0; iy < volume.sizeY(); iy++) {
                    buffer.set(volume.indexUnchecked(ix, iy, iz),
                            sampleValue(context, volume.blockX(ix), volume.blockY(iy), volume.blockZ(iz)));
                }
            }
        }
    }

    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
