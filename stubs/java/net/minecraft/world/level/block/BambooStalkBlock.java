// Stand-in for Minecraft's BambooStalkBlock: bamboo.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
}
