// Stand-in for Minecraft's DensityFunction: terrain density at a block, solid above zero.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    double compute(int x, int y, int z);
}
