// Stand-in for Minecraft's AirBlock: Air, the block that is nothing.
package net.minecraft.world.level.block;

public class AirBlock extends Block {
}
