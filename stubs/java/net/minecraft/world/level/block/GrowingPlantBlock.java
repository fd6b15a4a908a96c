// Stand-in for Minecraft's GrowingPlantBlock: kelp, weeping and twisting vines.
package net.minecraft.world.level.block;

public abstract class GrowingPlantBlock extends Block {
}
