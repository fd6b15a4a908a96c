// Stand-in for Minecraft's NoiseSettings: the vertical range that noise fills.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    /** The part of this range that lies inside the accessor's range. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heights) {
        int min = Math.max(minY, heights.getMinY());
        int top = Math.min(minY + height, heights.getMaxY() + 1);
        return new NoiseSettings(min, top - min);
    }
}
