/*
 * Mixin accessor for the generator's global fluid picker supplier, so code outside the generator
 * can build noise chunks with the same fluid source.
 */
package cn.renralia.structblend.mixin;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseGeneratorAccessor {
  @Accessor("globalFluidPicker")
  Supplier<Aquifer.FluidPicker> structblend$getGlobalFluidPicker();
}
