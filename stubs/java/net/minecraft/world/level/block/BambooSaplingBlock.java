// Stand-in for Minecraft's BambooSaplingBlock: bamboo shoots.
package net.minecraft.world.level.block;

public class BambooSaplingBlock extends Block {
}
