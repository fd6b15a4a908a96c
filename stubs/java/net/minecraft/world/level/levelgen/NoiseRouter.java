// Stand-in for Minecraft's NoiseRouter: here only the final terrain density.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
}
