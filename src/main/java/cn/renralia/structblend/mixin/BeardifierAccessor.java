/*
 * Mixin accessor that reads and replaces the Beardifier's lists of rigid structure pieces and
 * jigsaw junctions, so other code can change which pieces shape the terrain around structures.
 */
package cn.renralia.structblend.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to vanilla's structure pieces and jigsaw junctions. */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
  @Accessor("pieces")
  List<Beardifier.Rigid> structblend$getPieces();

  @Mutable
  @Accessor("pieces")
  void structblend$setPieces(List<Beardifier.Rigid> pieces);

  @Accessor("junctions")
  List<JigsawJunction> structblend$getJunctions();

  @Mutable
  @Accessor("junctions")
  void structblend$setJunctions(List<JigsawJunction> junctions);
}
