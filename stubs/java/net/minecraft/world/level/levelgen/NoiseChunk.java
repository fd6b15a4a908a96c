// Stand-in for Minecraft's NoiseChunk: samples density functions over a volume and adds its
// beardifier's density to them.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

public final class NoiseChunk implements SamplerContext, AutoCloseable {
    private final Beardifier beardifier;
    private final Aquifer aquifer;
    private final DensityVolume volume;

    /** A null beardifier samples the terrain alone. */
    public NoiseChunk(RandomState randomState, Beardifier beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender, DensityVolume volume) {
        this.beardifier = beardifier;
        // This aquifer only follows the global picker; the game builds noise-based local aquifers
        // when the settings enable them.
        this.aquifer = new Aquifer(fluidPicker);
        this.volume = volume;
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public DensityVolume volume() {
        return volume;
    }

    public Samplers cachingSamplers() {
        return function -> volume -> {
            ScopedDensityBuffer buffer = new ScopedDensityBuffer(volume.size());
            for (int iz = 0; iz < volume.sizeZ(); iz++) {
                for (int ix = 0; ix < volume.sizeX(); ix++) {
                    for (int iy = 0; iy < volume.sizeY(); iy++) {
                        buffer.set(volume.indexUnchecked(ix, iy, iz),
                                (float) function.compute(volume.blockX(ix), volume.blockY(iy), volume.blockZ(iz)));
                    }
                }
            }
            // The beard is added to whatever function is sampled; in the game it enters the
            // density only through the router's beardifier marker.
            if (beardifier != null) {
                DensityBuffer beard = new DensityBuffer(volume.size());
                beardifier.sampleVolume(this, beard, volume);
                for (int index = 0; index < volume.size(); index++) buffer.set(index, buffer.get(index) + beard.get(index));
            }
            return buffer;
        };
    }

    @Override
    public void close() {
    }

    public interface Samplers {
        Sampler get(DensityFunction function);
    }

    public interface Sampler {
        ScopedDensityBuffer sampleVolume(DensityVolume volume);
    }
}
