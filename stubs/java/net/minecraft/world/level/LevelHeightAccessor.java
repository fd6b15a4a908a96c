// Stand-in for Minecraft's LevelHeightAccessor: the vertical range of a level or chunk.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    /** The highest y inside the range. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }
}
