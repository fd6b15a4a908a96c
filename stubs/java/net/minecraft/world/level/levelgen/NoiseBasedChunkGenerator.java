// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from the settings' final density, with
// sea level, range, default block and fluid from the same settings.
package net.minecraft.world.level.levelgen;

import com.google.common.base.Suppliers;

import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

import org.apache.commons.lang3.mutable.MutableObject;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        this.globalFluidPicker = Suppliers.memoize(() -> {
            NoiseGeneratorSettings value = settings.value();
            BlockState air = Blocks.AIR.defaultBlockState();
            // No lava layer: the game's global fluid picker puts lava in the deepest part of the
            // world and the default fluid only from there up to sea level.
            return (x, y, z) -> y < value.seaLevel() ? value.defaultFluid() : air;
        });
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return iterateNoiseColumn(level, randomState, x, z, null, type.isOpaque()).orElse(level.getMinY());
    }

    /** Scans the column top-down and answers the y above the first block the predicate accepts. */
    protected OptionalInt iterateNoiseColumn(LevelHeightAccessor level, RandomState randomState, int x, int z,
            MutableObject<NoiseColumn> columnOutput, Predicate<BlockState> stopPredicate) {
        NoiseGeneratorSettings generatorSettings = settings.value();
        NoiseSettings noise = generatorSettings.noiseSettings().clampToHeightAccessor(level);
        if (noise.height() <= 0) return OptionalInt.empty();
        DensityVolume volume = new DensityVolume(1, noise.height(), 1, x, noise.minY(), z);
        BlockState[] states = new BlockState[noise.height()];
        if (columnOutput != null) columnOutput.setValue(new NoiseColumn(noise.minY(), states));
        try (NoiseChunk noiseChunk = new NoiseChunk(randomState, null, generatorSettings, globalFluidPicker.get(),
                Blender.empty(), volume);
             ScopedDensityBuffer density = noiseChunk.cachingSamplers()
                     .get(generatorSettings.noiseRouter().finalDensity()).sampleVolume(volume)) {
            // Every block of the column is sampled directly; the game samples density at cell
            // corners and interpolates between them.
            for (int iy = noise.height() - 1; iy >= 0; iy--) {
                int y = volume.blockY(iy);
                BlockState state = noiseChunk.aquifer().computeSubstance(x, y, z, density.get(volume.indexUnchecked(0, iy, 0)));
                states[iy] = state == null ? generatorSettings.defaultBlock() : state;
                if (stopPredicate != null && stopPredicate.test(states[iy])) return OptionalInt.of(y + 1);
            }
        }
        return OptionalInt.empty();
    }

    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager manager, Blender blender,
            RandomState randomState, NoiseSettings noiseSettings) {
        DensityVolume volume = new DensityVolume(16, noiseSettings.height(), 16, chunk.getPos().getMinBlockX(),
                noiseSettings.minY(), chunk.getPos().getMinBlockZ());
        return new NoiseChunk(randomState, Beardifier.forStructuresInChunk(manager, chunk.getPos()), settings.value(),
                globalFluidPicker.get(), blender, volume);
    }

    /** The noise step: fills the chunk's blocks from the final density with its structures' beard. */
    @Override
    public ChunkAccess fillFromNoise(Blender blender, RandomState randomState, StructureManager manager, ChunkAccess chunk) {
        // Runs synchronously and returns the chunk itself; the game's fillFromNoise returns a
        // CompletableFuture and does the work on an executor.
        NoiseGeneratorSettings generatorSettings = settings.value();
        NoiseSettings noise = generatorSettings.noiseSettings().clampToHeightAccessor(chunk);
        if (noise.height() > 0) {
            try (NoiseChunk noiseChunk = createNoiseChunk(chunk, manager, blender, randomState, noise);
                 ScopedDensityBuffer density = noiseChunk.cachingSamplers()
                         .get(generatorSettings.noiseRouter().finalDensity()).sampleVolume(noiseChunk.volume())) {
                DensityVolume volume = noiseChunk.volume();
                for (int iz = 0; iz < volume.sizeZ(); iz++) {
                    for (int ix = 0; ix < volume.sizeX(); ix++) {
                        for (int iy = 0; iy < volume.sizeY(); iy++) {
                            BlockPos pos = new BlockPos(volume.blockX(ix), volume.blockY(iy), volume.blockZ(iz));
                            BlockState state = noiseChunk.aquifer().computeSubstance(pos.getX(), pos.getY(), pos.getZ(),
                                    density.get(volume.indexUnchecked(ix, iy, iz)));
                            chunk.setBlockState(pos, state == null ? generatorSettings.defaultBlock() : state);
                        }
                    }
                }
            }
        }
        // Here the generator marks the chunk done itself, with a TERRAIN step; in the game the
        // status pipeline sets the status, and that step is named NOISE.
        chunk.setPersistedStatus(ChunkStatus.TERRAIN);
        return chunk;
    }
}
