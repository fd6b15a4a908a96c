// Stand-in for Minecraft's SinglePoolElement: one template, placed with a processor list.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Holds a template name and processor list, but encode writes no processors field, unlike
 * Minecraft's codec.
 */
public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;
    private final Holder<StructureProcessorList> processors;

    public SinglePoolElement(Identifier template, Holder<StructureProcessorList> processors,
            StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
        this.processors = processors;
    }

    private StructureTemplate getTemplate(StructureTemplateManager manager) {
        // A missing template throws here, where Minecraft's getOrCreate gives an empty template.
        return manager.get(template).orElseThrow(() -> new IllegalStateException("Missing template " + template));
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos position, Rotation rotation) {
        return getTemplate(templates).getBoundingBox(position, rotation);
    }

    protected String elementType() {
        return "minecraft:single_pool_element";
    }

    @Override
    protected <T> DataResult<T> encode(DynamicOps<T> ops) {
        Map<T, T> fields = new LinkedHashMap<>();
        fields.put(ops.createString("element_type"), ops.createString(elementType()));
        fields.put(ops.createString("location"), ops.createString(template.toString()));
        fields.put(ops.createString("projection"), ops.createString(getProjection().getName()));
        return DataResult.success(ops.createMap(fields));
    }
}
