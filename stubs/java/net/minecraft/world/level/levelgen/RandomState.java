// Stand-in for Minecraft's RandomState. The terrain here is a given density function, so it holds
// no noise; it only identifies one world's generation.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
