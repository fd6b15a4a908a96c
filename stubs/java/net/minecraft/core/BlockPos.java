// Stand-in for Minecraft's BlockPos.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos offset(Vec3i other) {
        return new BlockPos(getX() + other.getX(), getY() + other.getY(), getZ() + other.getZ());
    }
}
