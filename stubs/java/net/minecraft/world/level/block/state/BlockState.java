// Stand-in for Minecraft's BlockState: here every block has just its default state.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block instanceof AirBlock;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        // Only LiquidBlock gives a fluid here; in the game, waterlogged blocks such as seagrass
        // also report water.
        return (block instanceof LiquidBlock liquid ? liquid.fluid() : Fluids.EMPTY).defaultFluidState();
    }
}
