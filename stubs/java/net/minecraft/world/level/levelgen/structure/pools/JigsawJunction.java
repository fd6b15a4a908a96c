// Stand-in for Minecraft's JigsawJunction: where a jigsaw piece meets the ground.
package net.minecraft.world.level.levelgen.structure.pools;

public record JigsawJunction(int sourceX, int sourceGroundY, int sourceZ) {
}
