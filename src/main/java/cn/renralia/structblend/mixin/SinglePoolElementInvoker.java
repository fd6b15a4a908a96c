/*
 * Mixin bridge into SinglePoolElement: calls its getTemplate with a given template manager and
 * reads its processor list holder. Together they let code rebuild which template and processors a
 * single pool element places.
 */
package cn.renralia.structblend.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SinglePoolElement.class)
public interface SinglePoolElementInvoker {
  @Invoker("getTemplate")
  StructureTemplate structblend$getTemplate(StructureTemplateManager manager);

  @Accessor("processors")
  Holder<StructureProcessorList> structblend$getProcessors();
}
