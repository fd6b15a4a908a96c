// Stand-in for Minecraft's StructurePoolElement: an element a jigsaw structure places.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    /** Encodes an element as a map holding its element_type and its own fields. */
    public static final Codec<StructurePoolElement> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, StructurePoolElement element) {
            return element.encode(ops);
        }
    };

    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    /** How far above the element's bottom its ground level lies. */
    public int getGroundLevelDelta() {
        return 1;
    }

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos position, Rotation rotation);

    protected abstract <T> DataResult<T> encode(DynamicOps<T> ops);
}
