// Stand-in for Minecraft's BiomeSource: the biome at a block column.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeSource {
    Holder<Biome> getNoiseBiome(int x, int z);
}
