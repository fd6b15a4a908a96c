// Stand-in for Minecraft's SugarCaneBlock: sugar cane.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
}
