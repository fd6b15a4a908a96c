/*
 * Takes over NoiseBasedChunkGenerator.createNoiseChunk at its head so chunks near structures get a
 * wrapped density source. NoiseChunkPrep decides what applies; vanilla beard pieces covered by the
 * plan are removed, then TerrainBeardifier and VillageUnderpinning are stacked around the vanilla
 * Beardifier. When any early check returns, the injector leaves the callback unset and the vanilla
 * method runs unchanged.
 */
package cn.renralia.structblend.mixin;

import cn.renralia.structblend.Structblend;
import cn.renralia.structblend.terrain.NoiseChunkPrep;
import cn.renralia.structblend.terrain.SurfaceBlendPlan;
import cn.renralia.structblend.terrain.TerrainBeardifier;
import cn.renralia.structblend.terrain.VanillaBeardFilter;
import cn.renralia.structblend.terrain.VillageUnderpinning;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin {
  @Shadow
  @Final
  private Holder<NoiseGeneratorSettings> settings;

  @Shadow
  @Final
  private Supplier<Aquifer.FluidPicker> globalFluidPicker;

  @Inject(method = "createNoiseChunk(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/StructureManager;"
      + "Lnet/minecraft/world/level/levelgen/blending/Blender;"
      + "Lnet/minecraft/world/level/levelgen/RandomState;"
      + "Lnet/minecraft/world/level/levelgen/NoiseSettings;)"
      + "Lnet/minecraft/world/level/levelgen/NoiseChunk;", at = @At("HEAD"),
      cancellable = true)
  private void structblend$createNoiseChunk(final ChunkAccess chunk,
      final StructureManager manager, final Blender blender,
      final RandomState randomState, final NoiseSettings noiseSettings,
      final CallbackInfoReturnable<NoiseChunk> callback) {
    // Called before any early return, so it runs on every noise chunk creation, including the ones
    // left to vanilla.
    Structblend.onNoiseChunk();
    // Chunks that already reached TERRAIN status keep vanilla behaviour.
    if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)) {
      return;
    }
    final NoiseBasedChunkGenerator generator =
        (NoiseBasedChunkGenerator) (Object) this;
    if (SurfaceBlendPlan.isVoidFloored(generator)) {
      return;
    }
    final NoiseChunkPrep.Prepared prepared =
        NoiseChunkPrep.prepare(chunk, manager, generator, randomState);
    // Nothing to blend, so the vanilla method builds the chunk itself.
    if (prepared.isEmpty()) {
      return;
    }
    final Beardifier vanilla = Beardifier.forStructuresInChunk(manager,
        chunk.getPos());
    // Pieces in the covered set are removed from the vanilla Beardifier before it is wrapped, so
    // no piece contributes through both paths.
    if (!prepared.covered().isEmpty()) {
      VanillaBeardFilter.removeCovered(vanilla, prepared.covered());
    }
    // Wrapping order: vanilla is innermost, the terrain plan wraps it when present, and the
    // village wrapper goes outermost. A village with no plan wraps the vanilla Beardifier
    // directly.
    Beardifier density = prepared.plan() == null ? vanilla :
        new TerrainBeardifier(vanilla, prepared.plan());
    if (prepared.village() != null) {
      density = new VillageUnderpinning(density, prepared.village());
    }
    // One chunk column: 16 by 16 blocks wide and the full noise height tall, anchored at the
    // chunk's minimum X and Z and the noise minimum Y.
    final DensityVolume volume = new DensityVolume(16, noiseSettings.height(), 16,
        chunk.getPos().getMinBlockX(), noiseSettings.minY(),
        chunk.getPos().getMinBlockZ());
    // Setting a return value cancels the vanilla body, so this NoiseChunk, built from the shadowed
    // settings and fluid picker, is what the caller receives.
    callback.setReturnValue(new NoiseChunk(randomState, density,
        this.settings.value(), this.globalFluidPicker.get(), blender, volume));
  }
}
