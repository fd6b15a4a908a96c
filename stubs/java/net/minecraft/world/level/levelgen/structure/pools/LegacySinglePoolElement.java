// Stand-in for Minecraft's LegacySinglePoolElement: a single element of the older kind.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

/**
 * Only its encoded element_type differs here; Minecraft's also changes how it places.
 */
public class LegacySinglePoolElement extends SinglePoolElement {
    public LegacySinglePoolElement(Identifier template, Holder<StructureProcessorList> processors,
            StructureTemplatePool.Projection projection) {
        super(template, processors, projection);
    }

    @Override
    protected String elementType() {
        return "minecraft:legacy_single_pool_element";
    }
}
