// Stand-in for Minecraft's DensityVolume: a box of block positions sampled together; each column
// of Y values is contiguous in a buffer.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minBlockX, int minBlockY, int minBlockZ) {
    public int maxBlockX() {
        return minBlockX + sizeX - 1;
    }

    public int maxBlockZ() {
        return minBlockZ + sizeZ - 1;
    }

    public int blockX(int index) {
        return minBlockX + index;
    }

    public int blockY(int index) {
        return minBlockY + index;
    }

    public int blockZ(int index) {
        return minBlockZ + index;
    }

    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    public int indexUnchecked(int indexX, int indexY, int indexZ) {
        return (indexZ * sizeX + indexX) * sizeY + indexY;
    }
}
