// Stand-in for Minecraft's LevelReader; structure processors receive one.
package net.minecraft.world.level;

public interface LevelReader extends LevelHeightAccessor {
}
