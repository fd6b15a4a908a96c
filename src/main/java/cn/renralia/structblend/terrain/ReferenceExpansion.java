package cn.renralia.structblend.terrain;

/**
 * Checks whether a block-coordinate box lies outside a chunk but within a given block radius of it.
 */
public final class ReferenceExpansion {
    private ReferenceExpansion() {}

    /**
     * True only for boxes in the ring around the chunk: outside the chunk itself, but within
     * maxRadius blocks of it.
     */
    public static boolean affectsResult(
            int minX, int maxX, int minZ, int maxZ,
            int chunkMinX, int chunkMinZ, int maxRadius
    ) {
        return !intersects(minX, maxX, minZ, maxZ, chunkMinX, chunkMinZ, 0)
                && intersects(minX, maxX, minZ, maxZ, chunkMinX, chunkMinZ, maxRadius);
    }

    static boolean intersects(
            int minX, int maxX, int minZ, int maxZ,
            int chunkMinX, int chunkMinZ, int radius
    ) {
        // The chunk spans chunkMin to chunkMin + 15 inclusive, and radius widens the box on every
        // side. Example: maxX -3 with chunkMinX 0 misses at radius 0 but hits at radius 4.
        return maxX + radius >= chunkMinX && minX - radius <= chunkMinX + 15
                && maxZ + radius >= chunkMinZ && minZ - radius <= chunkMinZ + 15;
    }
}
