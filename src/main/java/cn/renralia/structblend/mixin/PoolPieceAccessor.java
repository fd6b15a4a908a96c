/*
 * Mixin accessor for the structure template manager stored on a pool element piece, so its
 * template can be loaded outside the piece.
 */
package cn.renralia.structblend.mixin;

import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PoolElementStructurePiece.class)
public interface PoolPieceAccessor {
  @Accessor("structureTemplateManager")
  StructureTemplateManager structblend$getTemplateManager();
}
