// Stand-in for Minecraft's CactusBlock: cactus.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
}
