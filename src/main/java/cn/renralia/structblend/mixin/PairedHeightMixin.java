/*
 * Intercepts the generator's column iteration so that height queries registered as a pair through
 * PairedHeightQuery share one column walk. The first matching call runs a ColumnHeightScan that
 * tests both world-gen heightmap opacity predicates at once and hands the outcome to the request.
 * Later calls with either predicate get their answer from the request instead of scanning again.
 */
package cn.renralia.structblend.mixin;

import cn.renralia.structblend.terrain.ColumnHeightScan;
import cn.renralia.structblend.terrain.PairedHeightQuery;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shares one vanilla column scan between paired surface height queries. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class PairedHeightMixin {
  @Shadow
  protected abstract OptionalInt iterateNoiseColumn(
      LevelHeightAccessor level, RandomState randomState, int x, int z,
      MutableObject<NoiseColumn> columnOutput,
      Predicate<BlockState> stopPredicate);

  @Inject(method = "iterateNoiseColumn(Lnet/minecraft/world/level/LevelHeightAccessor;"
      + "Lnet/minecraft/world/level/levelgen/RandomState;IILorg/apache/commons/lang3/"
      + "mutable/MutableObject;Ljava/util/function/Predicate;)"
      + "Ljava/util/OptionalInt;", at = @At("HEAD"), cancellable = true)
  private void structblend$pairedHeights(final LevelHeightAccessor level,
      final RandomState randomState, final int x, final int z,
      final MutableObject<NoiseColumn> columnOutput,
      final Predicate<BlockState> stopPredicate,
      final CallbackInfoReturnable<OptionalInt> callback) {
    // Calls that ask for the NoiseColumn itself always take the vanilla path; only pure height
    // lookups are shared.
    if (columnOutput != null) {
      return;
    }
    final PairedHeightQuery.Request request =
        PairedHeightQuery.current(this, level, randomState, x, z);
    // No active paired request for this generator and column, so vanilla runs.
    if (request == null) {
      return;
    }
    // The nested iterateNoiseColumn call below passes through this injector again with a null
    // column output, so begin and resultFor also decide how that inner call is handled.
    if (request.begin(stopPredicate)) {
      try {
        final NoiseSettings settings = ((NoiseBasedChunkGenerator) (Object) this)
            .generatorSettings().value().noiseSettings()
            .clampToHeightAccessor(level);
        // A negative height is clamped to 0. With minY -64 and height 384, top is 320 and size is
        // 384.
        final int size = Math.max(0, settings.height());
        final int top = settings.minY() + size;
        final ColumnHeightScan<BlockState> scan = new ColumnHeightScan<>(
            Heightmap.Types.WORLD_SURFACE_WG.isOpaque(),
            Heightmap.Types.OCEAN_FLOOR_WG.isOpaque(), top, size);
        final OptionalInt terminal = this.iterateNoiseColumn(level, randomState, x, z,
            null, scan);
        request.complete(scan, terminal);
      } finally {
        request.endComputation();
      }
    }
    // A null result lets the vanilla iteration run for this predicate.
    final OptionalInt result = request.resultFor(stopPredicate);
    if (result != null) {
      callback.setReturnValue(result);
    }
  }
}
