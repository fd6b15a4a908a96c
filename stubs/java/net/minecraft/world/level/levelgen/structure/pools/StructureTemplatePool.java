// Stand-in for Minecraft's StructureTemplatePool; only its projections are used.
package net.minecraft.world.level.levelgen.structure.pools;

/**
 * Unlike Minecraft, projections here carry no processors.
 */
public final class StructureTemplatePool {
    private StructureTemplatePool() {
    }

    public enum Projection {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
