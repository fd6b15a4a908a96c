// Stand-in for Minecraft's StructurePlaceSettings; structure processors receive one.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
