// Stand-in for Minecraft's DesertPyramidPiece: a 21 by 15 by 21 pyramid box.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class DesertPyramidPiece extends StructurePiece {
    public DesertPyramidPiece(int x, int y, int z) {
        super(new BoundingBox(x, y, z, x + 20, y + 14, z + 20));
    }
}
