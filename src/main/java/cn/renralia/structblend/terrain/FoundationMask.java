/*
 * Derives, per structure template, a base layer where the build meets the ground and run-length
 * summaries plus shape flags that describe its foundation, cached in a weak-keyed map.
 * Decorations, footprints narrower than 2, palette-less templates and templates with no dense
 * layer in the lowest eight all share EMPTY. create uses only the first palette: it picks the base
 * layer, marks which footprint cells touch it, records each column's lowest solid block at or
 * above it, and counts wooden, sand, water and upper blocks to set the flags. Yard runs are
 * computed only for broad, solid, tall bodies with none of the other special flags. The two
 * volatile toggles change how the flags are derived, but only for masks built after
 * clearCacheForTest empties the cache.
 */
package cn.renralia.structblend.terrain;

import cn.renralia.structblend.mixin.StructureTemplateAccessor;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

final class FoundationMask {
    private static final ConcurrentMap<StructureTemplate, FoundationMask> CACHE =
            new MapMaker().weakKeys().makeMap();
    /**
     * A layer of -1 and no runs make isEmpty true for every rejected template.
     */
    private static final FoundationMask EMPTY = new FoundationMask(-1, List.of(), List.of(),
            List.of(), List.of(), false, false, false, false, false, false, false, false);

    private final int layer;
    private final List<Run> runs;
    private final List<Run> yardRuns;
    private final List<Run> sunkenYardRuns;
    private final List<BodyRun> bodyRuns;
    private final boolean broad;
    private final boolean verticalBody;
    private final boolean openBase;
    private final boolean solidBase;
    private final boolean floatingHull;
    private final boolean sandstonePlatform;
    private final boolean looseWood;
    private final boolean waterborne;

    private FoundationMask(int layer,
            List<Run> runs,
            List<Run> yardRuns,
            List<Run> sunkenYardRuns,
            List<BodyRun> bodyRuns,
            boolean broad,
            boolean verticalBody,
            boolean openBase,
            boolean solidBase,
            boolean floatingHull,
            boolean sandstonePlatform,
            boolean looseWood,
            boolean waterborne) {
        this.layer = layer;
        this.runs = runs;
        this.yardRuns = yardRuns;
        this.sunkenYardRuns = sunkenYardRuns;
        this.bodyRuns = bodyRuns;
        this.broad = broad;
        this.verticalBody = verticalBody;
        this.openBase = openBase;
        this.solidBase = solidBase;
        this.floatingHull = floatingHull;
        this.sandstonePlatform = sandstonePlatform;
        this.looseWood = looseWood;
        this.waterborne = waterborne;
    }

    /**
     * When true, area thresholds use the number of occupied footprint cells instead of the full
     * width times depth.
     */
    static volatile boolean occupiedArea = true;
    /**
     * When true, a sandstone platform blocks yard runs only when it is at most 24 by 24 with an
     * area of at most 256.
     */
    static volatile boolean largeSandstoneYards = true;

    static void clearCacheForTest() {
        CACHE.clear();
    }

    static FoundationMask get(StructureTemplate template) {
        return CACHE.computeIfAbsent(template, FoundationMask::create);
    }

    int layer() {
        return layer;
    }

    List<Run> runs() {
        return runs;
    }

    List<Run> yardRuns() {
        return yardRuns;
    }

    List<Run> sunkenYardRuns() {
        return sunkenYardRuns;
    }

    List<BodyRun> bodyRuns() {
        return bodyRuns;
    }

    /**
     * Emptiness depends only on base contact runs, not on body or yard runs.
     */
    boolean isEmpty() {
        return runs.isEmpty();
    }

    boolean isBroad() {
        return broad;
    }

    boolean hasVerticalBody() {
        return verticalBody;
    }

    boolean hasOpenBase() {
        return openBase;
    }

    boolean hasSolidBase() {
        return solidBase;
    }

    boolean isFloatingHull() {
        return floatingHull;
    }

    boolean isSandstonePlatform() {
        return sandstonePlatform;
    }

    boolean isLooseWood() {
        return looseWood;
    }

    boolean isWaterborne() {
        return waterborne;
    }

    private static FoundationMask create(StructureTemplate template) {
        if (DecorativeTemplateFilter.isDecoration(template)) {
            return EMPTY;
        }
        Vec3i size = template.getSize();
        if (size.getX() < 2 || size.getZ() < 2 || size.getY() < 1) {
            return EMPTY;
        }
        List<StructureTemplate.Palette> palettes = ((StructureTemplateAccessor) template).structblend$getPalettes();
        if (palettes.isEmpty()) {
            return EMPTY;
        }

        // Only the lowest eight layers are searched for a base.
        int searchYs = Math.min(size.getY(), 8);
        int[] layerCounts = new int[searchYs];
        List<StructureTemplate.StructureBlockInfo> blocks = palettes.get(0).blocks();
        for (StructureTemplate.StructureBlockInfo block : blocks) {
            int y = block.pos().getY();
            if (y >= 0 && y < searchYs && block.state().is(BlockTags.BLOCKS_MOTION)) {
                layerCounts[y]++;
            }
        }

        int layer = -1;
        // The base needs width times depth divided by 20 motion-blocking blocks, clamped to 4..32:
        // 8 by 8 gives 3, raised to 4; 20 by 20 gives 20; 40 by 40 gives 80, capped at 32.
        int required = Math.max(4, Math.min(32, size.getX() * size.getZ() / 20));
        for (int y = 0; y < searchYs; y++) {
            if (layerCounts[y] >= required) {
                layer = y;
                break;
            }
        }
        if (layer < 0) {
            return EMPTY;
        }

        boolean[] mask = new boolean[size.getX() * size.getZ()];
        int[] lowest = new int[mask.length];
        Arrays.fill(lowest, Integer.MAX_VALUE);
        int count = 0;
        int woodenContact = 0;
        int woodenUpper = 0;
        int sandContact = 0;
        int waterContact = 0;
        int upperSolid = 0;
        // Starting at the base keeps the vertical-body test false when nothing stands two or more
        // layers above it.
        int maxSolidY = layer;
        for (StructureTemplate.StructureBlockInfo block : blocks) {
            if (!block.state().is(BlockTags.BLOCKS_MOTION)) {
                // Only entries that do not block motion, such as plain water, are counted here; a
                // waterlogged solid block takes the solid path.
                if (block.pos().getY() == layer && block.state().getFluidState().is(FluidTags.WATER)) {
                    waterContact++;
                }
                continue;
            }
            int y = block.pos().getY();
            boolean wooden = block.state().is(BlockTags.PLANKS)
                    || block.state().is(BlockTags.LOGS)
                    || block.state().is(BlockTags.WOODEN_SLABS)
                    || block.state().is(BlockTags.WOODEN_STAIRS);
            // Upper means at least two layers above the base, so the layer just above the base
            // counts for neither contact nor upper.
            if (y >= layer + 2) {
                upperSolid++;
                maxSolidY = Math.max(maxSolidY, y);
                if (wooden) {
                    woodenUpper++;
                }
            }
            int x = block.pos().getX();
            int z = block.pos().getZ();
            boolean inside = x >= 0 && x < size.getX() && z >= 0 && z < size.getZ();
            // Lowest solid block per column ignores anything below the base layer.
            if (inside && y >= layer) {
                lowest[z * size.getX() + x] = Math.min(lowest[z * size.getX() + x], y);
            }
            if (y != layer || !inside) {
                continue;
            }
            int index = z * size.getX() + x;
            // A cell is counted once even if the palette lists it twice.
            if (!mask[index]) {
                mask[index] = true;
                count++;
                if (wooden) {
                    woodenContact++;
                }
                if (block.state().is(BlockTags.SAND)
                        || BuiltInRegistries.BLOCK.getKey(block.state().getBlock()).getPath().contains("sandstone")) {
                    sandContact++;
                }
            }
        }

        List<Run> runs = runs(mask, size);
        int maskArea = size.getX() * size.getZ();
        int effectiveArea = maskArea;
        // Effective area is the number of footprint cells with any template entry at or above the
        // base, floored at 1.
        if (occupiedArea) {
            boolean[] occupied = new boolean[mask.length];
            int occupiedCells = 0;
            for (StructureTemplate.StructureBlockInfo block : blocks) {
                int x = block.pos().getX();
                int z = block.pos().getZ();
                if (block.pos().getY() < layer
                        || x < 0
                        || x >= size.getX()
                        || z < 0
                        || z >= size.getZ()
                        || occupied[z * size.getX() + x]) {
                    continue;
                }
                occupied[z * size.getX() + x] = true;
                occupiedCells++;
            }
            effectiveArea = Math.max(occupiedCells, 1);
        }
        // Broad needs a footprint of at least 256 cells, such as 16 by 16, and contact on at least
        // the larger of 64 and a fifth of the effective area.
        boolean broad = maskArea >= 256 && count >= Math.max(64, effectiveArea / 5);
        // A vertical body rises at least three layers above the base and has at least the larger
        // of 8 and a quarter of the contact count in upper blocks.
        boolean verticalBody = maxSolidY >= layer + 3 && upperSolid >= Math.max(8, count / 4);
        int heaviestBaseSlice = 0;
        for (int supported : layerCounts) {
            heaviestBaseSlice = Math.max(heaviestBaseSlice, supported);
        }
        // The heaviest slice is the largest solid count in the searched layers; for a 16 by 16
        // fully occupied footprint the limit is 25, so a heaviest slice of 20 marks the base as
        // open.
        boolean openBase = maskArea >= 256 && heaviestBaseSlice < effectiveArea / 10;
        boolean solidBase = count >= Math.max(16, effectiveArea / 4);
        // Elongated means the long side is at least 1.5 times the short side: 12 by 8 gives 24 >=
        // 24.
        boolean elongated = 2 * Math.max(size.getX(), size.getZ()) >= 3 * Math.min(size.getX(), size.getZ());
        // A floating hull is elongated with at least 16 contact cells, at least three quarters of
        // them wooden.
        boolean floatingHull = elongated && count >= 16 && woodenContact * 4 >= count * 3;
        // A sandstone platform needs at least 16 sand or sandstone contacts, making up three
        // quarters of contact, on a base covering at least a quarter of the footprint.
        boolean sandstonePlatform = count >= Math.max(16, maskArea / 4)
                && sandContact >= 16 && sandContact * 4 >= count * 3;
        // Loose wood is a thin, partly covered base with a low top, at most five layers above it,
        // whose upper blocks are sparse and at least two thirds wooden.
        boolean looseWood = maskArea >= 64 && !solidBase && count * 2 < effectiveArea
                && maxSolidY - layer <= 5 && woodenUpper >= 8
                && upperSolid * 2 < effectiveArea && woodenUpper * 3 >= upperSolid * 2;
        // Waterborne needs two water entries at base level and mostly wooden contact.
        boolean waterborne = waterContact >= 2 && count > 0 && woodenContact * 4 >= count * 3;

        List<Run> yardRuns = List.of();
        List<Run> sunkenYardRuns = List.of();
        boolean sandPlatformReachesPiece = sandstonePlatform
                && (!largeSandstoneYards
                || size.getX() <= 24 && size.getZ() <= 24 && maskArea <= 256);
        // Requiring layer + 1 below the height guarantees the layer that yards are read from
        // exists.
        if (broad && solidBase && verticalBody && !openBase && !floatingHull
                && !sandPlatformReachesPiece
                && !looseWood && !waterborne && layer + 1 < size.getY()) {
            // Yard cells: blocks one layer above the base where the base itself has no contact.
            boolean[] yard = new boolean[mask.length];
            for (StructureTemplate.StructureBlockInfo block : blocks) {
                int x = block.pos().getX();
                int z = block.pos().getZ();
                if (block.pos().getY() != layer + 1
                        || x < 0 || x >= size.getX()
                        || z < 0 || z >= size.getZ()) {
                    continue;
                }
                // Any entry at that layer, air included, marks a cell as yard when the base has no
                // contact there.
                yard[z * size.getX() + x] = !mask[z * size.getX() + x];
            }
            yardRuns = runs(yard, size);
            // Sunken yard cells: yard cells whose base-layer block is air.
            boolean[] sunken = new boolean[mask.length];
            for (StructureTemplate.StructureBlockInfo block : blocks) {
                int x = block.pos().getX();
                int z = block.pos().getZ();
                if (block.pos().getY() != layer || x < 0 || x >= size.getX()
                        || z < 0 || z >= size.getZ() || !yard[z * size.getX() + x]
                        || !block.state().isAir()) {
                    continue;
                }
                sunken[z * size.getX() + x] = true;
            }
            sunkenYardRuns = runs(sunken, size);
        }
        return new FoundationMask(layer, runs, yardRuns, sunkenYardRuns, bodyRuns(lowest, size),
                broad, verticalBody, openBase, solidBase, floatingHull, sandstonePlatform,
                looseWood, waterborne);
    }

    /**
     * Joins horizontally adjacent cells in a row that share the same lowest y into one run,
     * skipping columns with nothing at or above the base; a row of 3, 3, 5 and empty gives runs
     * 0..1 at y 3 and 2..2 at y 5.
     */
    private static List<BodyRun> bodyRuns(int[] lowest, Vec3i size) {
        List<BodyRun> runs = new ArrayList<>();
        for (int z = 0; z < size.getZ(); z++) {
            for (int x = 0; x < size.getX(); x++) {
                int y = lowest[z * size.getX() + x];
                if (y == Integer.MAX_VALUE) {
                    continue;
                }
                int start = x;
                while (x + 1 < size.getX() && lowest[z * size.getX() + x + 1] == y) {
                    x++;
                }
                runs.add(new BodyRun(start, x, z, y));
            }
        }
        return List.copyOf(runs);
    }

    /**
     * Joins consecutive true cells of each row into runs with inclusive ends, scanning rows in z
     * order; a row true, true, false, true gives 0..1 and 3..3.
     */
    private static List<Run> runs(boolean[] mask, Vec3i size) {
        List<Run> runs = new ArrayList<>();
        for (int z = 0; z < size.getZ(); z++) {
            for (int x = 0; x < size.getX(); x++) {
                if (!mask[z * size.getX() + x]) {
                    continue;
                }
                int start = x;
                while (x + 1 < size.getX() && mask[z * size.getX() + x + 1]) {
                    x++;
                }
                runs.add(new Run(start, x, z));
            }
        }
        return List.copyOf(runs);
    }

    /**
     * Template-local coordinates; maxX is inclusive and lowest is the lowest solid y in those
     * columns.
     */
    record BodyRun(int minX, int maxX, int z, int lowest) {
    }

    record Run(int minX, int maxX, int z) {
    }
}
