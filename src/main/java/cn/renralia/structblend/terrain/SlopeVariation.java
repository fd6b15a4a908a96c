/*
 * Turns world coordinates into blend weights and height detail using hash-based noise. fillWeight
 * and cutWeight map a distance inside a radius to a weight, either through a plain smoothstep or,
 * when irregularity is positive, through irregularWeight. irregularWeight shortens the reach per
 * column and warps the distance using fbm fields. roughen adds fbm detail to a height and clamps
 * it between the raw and planned values. Each public method reads the volatile irregularity once
 * per call.
 */
package cn.renralia.structblend.terrain;

/**
 * Deterministic coordinate-hashed noise used to vary slope edges.
 *
 * <p>Every value is derived from world coordinates with a SplitMix64-style hash; no RNG object is
 * used, so equal inputs give equal results on every thread.</p>
 */
final class SlopeVariation {
    /**
     * Separate salts keep the reach, warp, profile and detail fields from matching at the same
     * coordinates.
     */
    private static final long SALT_REACH = 2685821657736338717L;
    private static final long SALT_WARP = 7146057691288625177L;
    private static final long SALT_PROFILE = -6939452855193903323L;
    private static final long SALT_DETAIL = -2960836687051489901L;

    /**
     * Sixteen unit vectors at angles (i+0.5)·π/8; the half-step offset keeps every vector off the
     * axes, so i=0 lies at 11.25°. StrictMath makes the table identical on every JVM.
     */
    private static final double[] GRADIENT_X = new double[16];
    private static final double[] GRADIENT_Z = new double[16];

    static {
        for (int i = 0; i < 16; i++) {
            double angle = (i + 0.5D) * Math.PI / 8.0D;
            GRADIENT_X[i] = StrictMath.cos(angle);
            GRADIENT_Z[i] = StrictMath.sin(angle);
        }
    }

    /** Strength of the irregular slope profile; values at or below 0 use the plain curves. */
    static volatile double irregularity = 1.0D;

    private SlopeVariation() {}

    /** Smoothstep of a noise-perturbed progress value. */
    static double fillWeight(double progress, int x, int z) {
        if (progress <= 0.0D) return 0.0D;
        if (progress >= 1.0D) return 1.0D;

        // edge peaks at 0.25 when progress is 0.5, so with noise in [-1,1] the shift is at most
        // 0.8·0.0625 = 0.05, and noisy then stays in [0.45, 0.55].
        double edge = progress * (1.0D - progress);
        double noisy = progress + 0.8D * noise(x, z) * edge * edge;
        return noisy * noisy * (3.0D - 2.0D * noisy);
    }

    static double fillWeight(double distance, double radius, int x, int z) {
        double amount = irregularity;
        return amount <= 0.0D ? fillWeight(1.0D - distance / radius, x, z)
                : irregularWeight(distance, radius, x, z, amount);
    }

    /**
     * Unlike fillWeight, the plain path here adds no noise; for distance 2 and radius 8, progress
     * is 0.75 and the weight is 0.5625·1.5 = 0.84375.
     */
    static double cutWeight(double distance, double radius, int x, int z) {
        double amount = irregularity;
        if (amount <= 0.0D) {
            double progress = clamp(1.0D - distance / radius);
            return progress * progress * (3.0D - 2.0D * progress);
        }
        return irregularWeight(distance, radius, x, z, amount);
    }

    /**
     * Adds bounded detail only where the blend weight is strictly between 0 and 1; the result stays
     * between the raw and planned heights.
     */
    static double roughen(
            double vanilla, double raw, double planned, double wave, int x, int z
    ) {
        double amount = irregularity;
        // At wave 0 or 1 the input height is returned unchanged, so detail appears only inside the
        // blend.
        if (amount <= 0.0D || wave <= 0.0D || wave >= 1.0D) return vanilla;

        double deviation = Math.abs(planned - raw);
        // Amplitude reaches its 4-block cap, times amount, once the deviation is about 13.3; a
        // deviation of 10 gives 3.0.
        double amplitude = amount * Math.min(4.0D, 0.30D * deviation);
        // 4·wave·(1−wave) is 1 at wave 0.5 and falls to 0 at both ends, so the offset fades toward
        // the edges.
        double detail = vanilla + 4.0D * amplitude * wave * (1.0D - wave)
                * fbm(x, z, 13.0D, 3, 0.60D, SALT_DETAIL);

        double low = Math.min(raw, planned);
        double high = Math.max(raw, planned);
        // Keep the result between the two heights.
        return Math.max(low, Math.min(high, detail));
    }

    private static double irregularWeight(double distance, double radius, int x, int z, double amount) {
        if (distance <= 0.0D) return 1.0D;
        if (distance >= radius) return 0.0D;

        // reach lies in [0,1], so the effective radius lies between radius·(1−0.5·amount) and
        // radius; radius 16, amount 1 and reach 0 give 8.
        double reach = clamp(0.5D + 0.9D * fbm(x, z, 46.0D, 2, 0.5D, SALT_REACH));
        double effective = radius * (1.0D - 0.5D * amount * (1.0D - reach));
        if (distance >= effective) return 0.0D;

        // Zero at distance 0, full by distance 4, and falling back to zero over the last 30% of
        // the effective radius, so the warp never moves the centre or the outer rim.
        double shoreBand = smooth(distance / 4.0D)
                * (1.0D - smooth((distance - 0.70D * effective) / (0.30D * effective)));
        double warp = 0.42D * amount * effective * shoreBand
                * fbm(x, z, 21.0D, 2, 0.55D, SALT_WARP);
        // Limits the warp to ±60% of the distance, so distance+warp stays at least 0.4·distance.
        warp = Math.max(-0.6D * distance, Math.min(0.6D * distance, warp));

        double progress = clamp(1.0D - (distance + warp) / effective);
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        // Mixes the smoothstep toward a straight ramp; with amount 1 and a zero fbm, linear is
        // 0.5, halfway between the two.
        double linear = amount * clamp(0.5D + 0.8D * fbm(x, z, 34.0D, 1, 0.5D, SALT_PROFILE));
        return smooth + (progress - smooth) * linear;
    }

    static double noise(double x, double z) {
        // The weights 0.75 and 0.25 add to 1, so the result stays in the lattice range of [-1,1].
        double broad = lattice(x / 16.0D, z / 16.0D, SALT_WARP);
        double fine = lattice(x / 8.0D, z / 8.0D, 0x9E3779B97F4A7C55L);
        return 0.75D * broad + 0.25D * fine;
    }

    /** Fractal sum of gradient noise octaves, normalized by the total amplitude. */
    static double fbm(double x, double z, double frequency, int octaves, double persistence, long salt) {
        double total = 0.0D;
        double amplitude = 1.0D;
        double range = 0.0D;
        // Each octave divides the scale by 2.1, scales its amplitude by persistence and shifts the
        // salt; 3 octaves at 0.6 give range 1+0.6+0.36 = 1.96.
        for (int octave = 0; octave < octaves; octave++) {
            total += amplitude * gradient(x / frequency, z / frequency, salt + octave * 20973L);
            range += amplitude;
            amplitude *= persistence;
            frequency /= 2.1D;
        }
        return total / range;
    }

    /** 2D gradient noise with quintic fade, scaled to roughly [-1, 1]. */
    private static double gradient(double x, double z, long salt) {
        // floor rather than a cast, so negative inputs pick the cell below: -0.5 maps to -1, not
        // 0.
        int left = (int) Math.floor(x);
        int bottom = (int) Math.floor(z);
        double fx = x - left;
        double fz = z - bottom;
        double sx = fade(fx);
        double sz = fade(fz);

        double lower = lerp(sx, corner(left, bottom, fx, fz, salt), corner(left + 1, bottom, fx - 1.0D, fz, salt));
        double upper = lerp(sx, corner(left, bottom + 1, fx, fz - 1.0D, salt),
                corner(left + 1, bottom + 1, fx - 1.0D, fz - 1.0D, salt));
        return 1.41D * lerp(sz, lower, upper);
    }

    private static double corner(int x, int z, double fx, double fz, long salt) {
        // The top four hash bits choose one of the 16 gradients.
        int direction = (int) (hash(x, z, salt) >>> 60);
        return GRADIENT_X[direction] * fx + GRADIENT_Z[direction] * fz;
    }

    private static double lattice(double x, double z, long salt) {
        int left = (int) Math.floor(x);
        int bottom = (int) Math.floor(z);
        double tx = fade(x - left);
        double tz = fade(z - bottom);

        double lower = lerp(tx, value(left, bottom, salt), value(left + 1, bottom, salt));
        double upper = lerp(tx, value(left, bottom + 1, salt), value(left + 1, bottom + 1, salt));
        return lerp(tz, lower, upper);
    }

    private static double value(int x, int z, long salt) {
        // The top 53 bits become a double in [0,1), which is then mapped to [-1,1).
        return (hash(x, z, salt) >>> 11) * 0x1.0p-53 * 2.0D - 1.0D;
    }

    private static long hash(int x, int z, long salt) {
        // The multiplications wrap modulo 2^64 as Java defines, then the SplitMix64 finalizer
        // steps mix the bits.
        long value = ((long) x * 0x9E3779B97F4A7C55L)
                ^ ((long) z * -4417276706812531889L)
                ^ salt;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static double smooth(double value) {
        value = clamp(value);
        return value * value * (3.0D - 2.0D * value);
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static double fade(double value) {
        // 6t⁵−15t⁴+10t³ is 0 at 0 and 1 at 1, with zero first and second derivatives at both ends,
        // so neighbouring cells join smoothly.
        return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double factor, double first, double second) {
        return first + factor * (second - first);
    }
}
