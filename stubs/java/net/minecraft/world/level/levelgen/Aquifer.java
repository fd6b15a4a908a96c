// Stand-in for Minecraft's Aquifer: solid where the density is positive, otherwise the fluid the
// picker gives (water below sea level, air above).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Aquifer {
    private final FluidPicker fluidPicker;

    public Aquifer(FluidPicker fluidPicker) {
        this.fluidPicker = fluidPicker;
    }

    /** Null means the generator's default block. */
    public BlockState computeSubstance(int x, int y, int z, double density) {
        return density > 0.0 ? null : fluidPicker.computeFluid(x, y, z);
    }

    public interface FluidPicker {
        BlockState computeFluid(int x, int y, int z);
    }
}
