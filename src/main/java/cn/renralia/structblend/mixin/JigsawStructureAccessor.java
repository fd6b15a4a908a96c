/*
 * Mixin accessor exposing the optional heightmap type that a JigsawStructure projects its start
 * position onto; an empty Optional means it has none.
 */
package cn.renralia.structblend.mixin;

import java.util.Optional;

import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only access to the jigsaw structure's start heightmap. */
@Mixin(JigsawStructure.class)
public interface JigsawStructureAccessor {
  @Accessor("projectStartToHeightmap")
  Optional<Heightmap.Types> structblend$getProjectStartToHeightmap();
}
