// Stand-in for Minecraft's Block: one state per block; tags come from its registry entry.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultBlockState = new BlockState(this);
    Holder.Reference<Block> holder;

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return holder;
    }
}
