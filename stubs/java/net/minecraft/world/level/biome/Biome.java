// Stand-in for Minecraft's Biome; only its registry entry and tags matter here.
package net.minecraft.world.level.biome;

public final class Biome {
}
