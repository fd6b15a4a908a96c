// Stand-in for Minecraft's VegetationBlock: plants such as flowers and grass.
package net.minecraft.world.level.block;

public class VegetationBlock extends Block {
}
