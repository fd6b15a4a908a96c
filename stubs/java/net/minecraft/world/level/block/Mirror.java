// Stand-in for Minecraft's Mirror: templates are only placed unmirrored here.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE
}
