// Stand-in for Minecraft's Fluid, with its tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/**
 * Tags are fixed at construction, unlike Minecraft's registry-bound tags.
 */
public final class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultFluidState = new FluidState(this);

    @SafeVarargs
    public Fluid(TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
    }

    public FluidState defaultFluidState() {
        return defaultFluidState;
    }

    boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
