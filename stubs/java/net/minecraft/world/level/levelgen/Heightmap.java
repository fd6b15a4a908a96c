// Stand-in for Minecraft's Heightmap: the two worldgen heightmap kinds and the blocks they stop on.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        OCEAN_FLOOR_WG(state -> state.is(BlockTags.BLOCKS_MOTION));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        /** The same predicate instance on every call. */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
