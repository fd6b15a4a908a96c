/*
 * Wraps a vanilla Beardifier. It computes the vanilla density first and reshapes it only in
 * columns covered by a SurfaceBlendPlan. In order, it raises density toward a higher target
 * surface or lowers it toward a lower one, adds an underpin foundation, fills up to a contact top,
 * and finally applies clearance, which can override the earlier fills.
 */
package cn.renralia.structblend.terrain;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Gives structure support an explicit foundation/underpin authority in
 * addition to elevation-gated air clearing. The vanilla result is retained
 * wherever no structure influence is present.
 */
public final class TerrainBeardifier extends Beardifier {
	private final Beardifier vanilla;
	private final SurfaceBlendPlan plan;

	public TerrainBeardifier(Beardifier vanilla, SurfaceBlendPlan plan) {
		// The superclass gets empty lists, and all vanilla sampling goes through the wrapped field
		// instead.
		super(List.of(), List.of(), null);
		this.vanilla = vanilla;
		this.plan = plan;
	}

	@Override
	public float sampleValue(SamplerContext context, int x, int y, int z) {
		return apply(this.vanilla.sampleValue(context, x, y, z), x, y, z);
	}

	@Override
	public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
		this.vanilla.sampleVolume(context, buffer, volume);
		// A volume whose XZ box misses the plan keeps its vanilla values without a per-cell pass.
		if (!this.plan.intersects(volume.minBlockX(), volume.maxBlockX(),
				volume.minBlockZ(), volume.maxBlockZ())) {
			return;
		}
		int sizeX = volume.sizeX();
		int sizeY = volume.sizeY();
		int sizeZ = volume.sizeZ();
		for (int iz = 0; iz < sizeZ; iz++) {
			int z = volume.blockZ(iz);
			for (int ix = 0; ix < sizeX; ix++) {
				int x = volume.blockX(ix);
				if (!this.plan.contains(x, z)) continue;
				for (int iy = 0; iy < sizeY; iy++) {
					int index = volume.indexUnchecked(ix, iy, iz);
					buffer.set(index, apply(buffer.get(index), x, volume.blockY(iy), z));
				}
			}
		}
	}

	private float apply(double original, int x, int y, int z) {
		if (!this.plan.contains(x, z)) return (float) original;
		float natural = this.plan.natural(x, z);
		double result = original;
		float desired = this.plan.target(x, z);
		if (!Float.isNaN(desired)) {
			double delta = desired - natural;
			// Confidence is 0 for |delta| ≤ 0.25 and 1 for |delta| ≥ 1.5. For delta = 1.0 it is
			// (1.0 - 0.25) / 1.25 = 0.6.
			double confidence = clamp((Math.abs(delta) - 0.25D) / 1.25D);
			// Fill band from 16 below the natural surface to 2 above the target. With target 70, y
			// = 70, confidence 1 and limit 6, the fill is 6 × (71 - 70) / 1.5 = 4.0, and it fades
			// to 0 at y = 71.
			if (delta > 0.0D && y >= natural - 16.0F && y <= desired + 2.0F) {
				double limit = this.plan.deepSupport(x, z) ? 4.0D : 6.0D;
				result = Math.max(result, limit * confidence *
						clamp((desired + 1.0D - y) / 1.5D));
			} else if (delta < 0.0D && y > desired && y <= natural + 4.0F) {
				// Cut band from just above the target to 4 above the natural surface. It reaches
				// the full -4 × confidence at 1.5 blocks above the target.
				result = Math.min(result, -4.0D * confidence * clamp((y - desired) / 1.5D));
			}
		}

		float strength = this.plan.underpinStrength(x, z);
		if (strength > 0.0F) {
			int top = this.plan.underpinTop(x, z);
			double topY = top;
			// Default depth is 12 + 36 × strength. With top 60 and strength 0.5, bottomY = 60 - 12
			// - 18 = 30.
			double bottomY = top - 12.0D - 36.0D * strength;
			if (this.plan.broadSupport(x, z)) {
				// Broad support stays below the natural or target surface and at most 48 blocks deep.
				topY = Math.min(top, Float.isNaN(desired) ? natural : Math.max(natural, desired));
				// Takes the deeper of the default bottom and 2 below the natural surface, but
				// never deeper than 48 below top.
				bottomY = Math.max(top - 48.0D, Math.min(bottomY, natural - 2.0D));
			}
			if (y <= topY && y >= bottomY) {
				// Ramps up over 6 blocks above bottomY and down over the last 1.5 blocks at topY.
				// In the middle it is 4 × strength, so 2.0 when strength is 0.5.
				double density = 4.0D * strength * clamp((y - bottomY) / 6.0D)
						* clamp((topY + 1.5D - y) / 2.0D);
				result = Math.max(result, density);
			}
		}

		int contactTop = this.plan.contactTop(x, z);
		// Integer.MIN_VALUE means no contact top. Otherwise cells above the natural surface up to
		// contactTop are forced to at least 4.
		if (contactTop != Integer.MIN_VALUE && y <= contactTop && y > natural) {
			result = Math.max(result, 4.0D);
		}

		strength = this.plan.clearanceStrength(x, z);
		// Runs last and uses min, so clearance overrides the fill, underpin and contact raises
		// above the clearance floor.
		if (strength > 0.0F && y > this.plan.clearanceFloor(x, z) && y <= natural + 4.0F) {
			result = Math.min(result, -4.0D * strength);
		}
		return (float) result;
	}

	private static double clamp(double value) {
		return Math.max(0.0D, Math.min(1.0D, value));
	}
}
