// Stand-in for Minecraft's CocoaBlock: cocoa pods.
package net.minecraft.world.level.block;

public class CocoaBlock extends Block {
}
