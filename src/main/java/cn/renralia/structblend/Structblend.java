/*
 * Loads the mod's configuration from the loader's config directory and passes the slope
 * irregularity setting to the surface blend plan. When height-query diagnostics are enabled, it
 * also sets the first report deadline and registers a shutdown summary. onNoiseChunk logs the
 * batch status once, then logs a cumulative summary at most once per interval.
 */
package cn.renralia.structblend;

import cn.renralia.structblend.terrain.ChunkHeightBatch;
import cn.renralia.structblend.terrain.HeightQueryDiagnostics;
import cn.renralia.structblend.terrain.SurfaceBlendPlan;

import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class Structblend implements ModInitializer {
   public static final String MODID = "structblend";
   /**
    * Sixty seconds expressed in nanoseconds, matching System.nanoTime.
    */
   private static final long REPORT_INTERVAL = 60000000000L;
   private static final AtomicBoolean STATUS_LOGGED = new AtomicBoolean();
   private static final AtomicLong NEXT_REPORT = new AtomicLong();

   public void onInitialize() {
      Config.load(FabricLoader.getInstance().getConfigDir());
      SurfaceBlendPlan.setSlopeIrregularity(Config.SLOPE_IRREGULARITY.get().doubleValue());
      if (HeightQueryDiagnostics.ENABLED) {
         NEXT_REPORT.set(System.nanoTime() + REPORT_INTERVAL);
         Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LogUtils.getLogger().info("[StructBlend Heights] final {}", HeightQueryDiagnostics.summary());
         }, "StructBlend diagnostics"));
         LogUtils.getLogger().info("[StructBlend Heights] diagnostics enabled; cumulative report every 60s during generation and at exit");
      }

   }

   public static void onNoiseChunk() {
      // The plain read skips the atomic swap once the flag is set, and compareAndSet lets exactly
      // one thread log even under concurrent chunk generation.
      if (!STATUS_LOGGED.get() && STATUS_LOGGED.compareAndSet(false, true)) {
         ChunkHeightBatch.logStatus();
      }

      if (HeightQueryDiagnostics.ENABLED) {
         long now = System.nanoTime();
         long next = NEXT_REPORT.get();
         // Comparing by subtraction stays correct if nanoTime wraps, and only the thread that wins
         // the swap logs and moves the deadline forward.
         if (now - next >= 0L && NEXT_REPORT.compareAndSet(next, now + REPORT_INTERVAL)) {
            LogUtils.getLogger().info("[StructBlend Heights] {}", HeightQueryDiagnostics.summary());
         }
      }

   }
}
