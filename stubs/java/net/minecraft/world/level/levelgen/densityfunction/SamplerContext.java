// Stand-in for Minecraft's SamplerContext: what a density sampler is asked from (a NoiseChunk).
package net.minecraft.world.level.levelgen.densityfunction;

public interface SamplerContext {
}
