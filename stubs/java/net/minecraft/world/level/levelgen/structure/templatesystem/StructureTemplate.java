// Stand-in for Minecraft's StructureTemplate: a size, block palettes and entities.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Holds only size, palettes and entities; unlike Minecraft's, it cannot place itself into a world.
 */
public class StructureTemplate {
    private final List<Palette> palettes;
    private final List<StructureEntityInfo> entityInfoList;
    private final Vec3i size;

    public StructureTemplate(Vec3i size, List<Palette> palettes, List<StructureEntityInfo> entityInfoList) {
        this.size = size;
        this.palettes = List.copyOf(palettes);
        this.entityInfoList = List.copyOf(entityInfoList);
    }

    public Vec3i getSize() {
        return size;
    }

    /** The box the template fills when its origin is placed at position with this rotation. */
    public BoundingBox getBoundingBox(BlockPos position, Rotation rotation) {
        // The pivot is always the template origin and no mirror applies, where Minecraft's
        // overload takes both.
        BlockPos a = transform(BlockPos.ZERO, Mirror.NONE, rotation, BlockPos.ZERO).offset(position);
        BlockPos b = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), Mirror.NONE, rotation,
                BlockPos.ZERO).offset(position);
        return new BoundingBox(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /** Turns a template position about the pivot; clockwise seen from above, +X east and +Z south. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        // The mirror argument is ignored here, while Minecraft flips X or Z by it before rotating.
        int dx = pos.getX() - pivot.getX();
        int dz = pos.getZ() - pivot.getZ();
        return switch (rotation) {
            case NONE -> pos;
            case CLOCKWISE_90 -> new BlockPos(pivot.getX() - dz, pos.getY(), pivot.getZ() + dx);
            case CLOCKWISE_180 -> new BlockPos(pivot.getX() - dx, pos.getY(), pivot.getZ() - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(pivot.getX() + dz, pos.getY(), pivot.getZ() - dx);
        };
    }

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = List.copyOf(blocks);
        }

        public List<StructureBlockInfo> blocks() {
            return blocks;
        }
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public record StructureEntityInfo(BlockPos blockPos, CompoundTag nbt) {
    }
}
