// Stand-in for Minecraft's ScopedDensityBuffer: a buffer used inside try-with-resources. Nothing
// is pooled here, so closing it releases nothing.
package net.minecraft.world.level.levelgen.densityfunction;

public final class ScopedDensityBuffer extends DensityBuffer implements AutoCloseable {
    public ScopedDensityBuffer(int size) {
        super(size);
    }

    @Override
    public void close() {
    }
}
