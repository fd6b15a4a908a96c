/*
 * Mixin accessor for a structure template's block palettes and its stored entity list, giving read
 * access to what the template places.
 */
package cn.renralia.structblend.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.class)
public interface StructureTemplateAccessor {
  @Accessor("palettes")
  List<StructureTemplate.Palette> structblend$getPalettes();

  @Accessor("entityInfoList")
  List<StructureTemplate.StructureEntityInfo> structblend$getEntities();
}
