// Stand-in for Minecraft's TerrainAdjustment: how a structure asks the terrain to adapt to it.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
    NONE,
    BURY,
    BEARD_THIN,
    BEARD_BOX
}
