/*
 * Decides whether a structure template, a jigsaw piece or a whole structure start holds only
 * natural ground and plants, caching each answer in weak-keyed maps so entries drop away once the
 * key is collected. A start passes only if every piece passes. A piece passes only as a rigid,
 * plain single-pool element with no processors, and then the answer comes from its template. A
 * template is rejected for entities, block entities or NBT, and accepted as a tree if
 * TreeTemplateFilter.isTree holds and its blocks are natural; otherwise it must be small and every
 * palette must pass naturalDecoration.
 */
package cn.renralia.structblend.terrain;

import cn.renralia.structblend.mixin.PoolPieceAccessor;
import cn.renralia.structblend.mixin.SinglePoolElementInvoker;
import cn.renralia.structblend.mixin.StructureTemplateAccessor;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Vec3i;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class DecorativeTemplateFilter {
    /**
     * Guava weak keys compare by identity, so two equal-looking templates are classified
     * separately.
     */
    private static final ConcurrentMap<StructureTemplate, Boolean> CACHE = new MapMaker().weakKeys().makeMap();
    private static final ConcurrentMap<StructureStart, Boolean> START_CACHE =
            new MapMaker().weakKeys().makeMap();

    private DecorativeTemplateFilter() {
    }

    public static boolean isDecoration(StructureTemplate template) {
        return CACHE.computeIfAbsent(template, DecorativeTemplateFilter::classify);
    }

    public static boolean isDecoration(StructurePiece piece) {
        // Only rigid pieces qualify, so terrain-matching pool pieces always return false here.
        if (!(piece instanceof PoolElementStructurePiece pool)
                || pool.getElement().getProjection() != StructureTemplatePool.Projection.RIGID) {
            return false;
        }
        StructurePoolElement element = pool.getElement();
        // Exact class comparison rejects every other subclass of SinglePoolElement besides
        // LegacySinglePoolElement.
        if (element.getClass() != SinglePoolElement.class
                && element.getClass() != LegacySinglePoolElement.class) {
            return false;
        }
        SinglePoolElementInvoker accessor = (SinglePoolElementInvoker) element;
        // Processors can change what is placed, so the raw template would not describe the placed
        // blocks and any processor rejects the piece.
        if (!accessor.structblend$getProcessors().value().list().isEmpty()) {
            return false;
        }
        StructureTemplateManager manager = ((PoolPieceAccessor) pool).structblend$getTemplateManager();
        return isDecoration(accessor.structblend$getTemplate(manager));
    }

    public static boolean isDecoration(StructureStart start) {
        // Invalid or empty starts return false and are never cached.
        if (!start.isValid() || start.getPieces().isEmpty()) {
            return false;
        }
        // A plain get followed by put means concurrent callers may both scan the same start; the
        // later put stores the result it computed.
        Boolean cached = START_CACHE.get(start);
        if (cached != null) {
            return cached;
        }
        boolean decorative = true;
        // Stops at the first piece that fails, since one failure decides the whole start.
        for (StructurePiece piece : start.getPieces()) {
            if (!isDecoration(piece)) {
                decorative = false;
                break;
            }
        }
        START_CACHE.put(start, decorative);
        return decorative;
    }

    private static boolean classify(StructureTemplate template) {
        StructureTemplateAccessor accessor = (StructureTemplateAccessor) template;
        List<StructureTemplate.Palette> palettes = accessor.structblend$getPalettes();
        // A template with no palettes or with any entity is never decorative.
        if (palettes.isEmpty() || !accessor.structblend$getEntities().isEmpty()) {
            return false;
        }

        for (StructureTemplate.Palette palette : palettes) {
            for (StructureTemplate.StructureBlockInfo info : palette.blocks()) {
                // Any block carrying NBT or having a block entity, in any palette, rejects the
                // template.
                if (info.nbt() != null || info.state().hasBlockEntity()) {
                    return false;
                }
            }
        }

        // Trees skip the size limit below; their blocks may only be air, natural ground, plants
        // (which include leaves), logs or mangrove roots.
        if (TreeTemplateFilter.isTree(template)) {
            for (StructureTemplate.Palette palette : palettes) {
                for (StructureTemplate.StructureBlockInfo info : palette.blocks()) {
                    BlockState state = info.state();
                    if (!state.isAir()
                            && !naturalGround(state)
                            && !plant(state)
                            && !state.is(BlockTags.LOGS)
                            && !state.is(Blocks.MANGROVE_ROOTS)
                            && !state.is(Blocks.MUDDY_MANGROVE_ROOTS)) {
                        return false;
                    }
                }
            }
            return true;
        }

        Vec3i size = template.getSize();
        // Bounds are inclusive: a 16 by 32 by 16 template is checked further, while one 17 wide is
        // rejected.
        if (size.getX() < 1 || size.getZ() < 1 || size.getY() < 1
                || size.getX() > 16 || size.getZ() > 16 || size.getY() > 32) {
            return false;
        }

        for (StructureTemplate.Palette palette : palettes) {
            if (!naturalDecoration(palette.blocks(), size.getX(), size.getY(), size.getZ())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts either a plant patch on thin ground or a small tapering mound of natural ground. Any
     * block outside the template bounds, or any non-air block that is neither plant nor ground,
     * rejects the palette.
     */
    private static boolean naturalDecoration(List<StructureTemplate.StructureBlockInfo> blocks,
            int width, int height, int depth) {
        int plants = 0;
        int ground = 0;
        int groundMinY = Integer.MAX_VALUE;
        int groundMaxY = Integer.MIN_VALUE;
        // Ground minimum and maximum start beyond opposite ends of the range, so the first ground
        // block sets both.
        int groundMinX = width;
        int groundMaxX = -1;
        int groundMinZ = depth;
        int groundMaxZ = -1;
        int firstPlantY = Integer.MAX_VALUE;

        for (StructureTemplate.StructureBlockInfo info : blocks) {
            BlockState state = info.state();
            if (state.isAir()) {
                continue;
            }
            int x = info.pos().getX();
            int y = info.pos().getY();
            int z = info.pos().getZ();
            if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth) {
                return false;
            }
            if (plant(state)) {
                plants++;
                firstPlantY = Math.min(firstPlantY, y);
                continue;
            }
            if (!naturalGround(state)) {
                return false;
            }
            ground++;
            groundMinY = Math.min(groundMinY, y);
            groundMaxY = Math.max(groundMaxY, y);
            groundMinX = Math.min(groundMinX, x);
            groundMaxX = Math.max(groundMaxX, x);
            groundMinZ = Math.min(groundMinZ, z);
            groundMaxZ = Math.max(groundMaxZ, z);
        }

        // Plant patch: plants with no ground, or ground at most two layers thick whose top is not
        // above the lowest plant; a grass block at y 0 under a flower at y 1 gives 0 - 0 <= 1 and
        // 0 <= 1, so it passes.
        if (plants > 0 && (ground == 0 || (groundMaxY - groundMinY <= 1 && groundMaxY <= firstPlantY))) {
            return true;
        }
        // Otherwise a mound must fit in 8 by 4 by 8, use at most 64 ground blocks and span at
        // least two layers.
        if (ground == 0 || width > 8 || depth > 8 || height > 4
                || ground > 64 || groundMaxY - groundMinY < 1) {
            return false;
        }

        // Each footprint cell gets a bitmask with bit n meaning ground n layers above the lowest
        // ground; the height limit of 4 keeps it within four bits.
        int[] columns = new int[width * depth];
        int[] layerCounts = new int[groundMaxY - groundMinY + 1];
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            if (!naturalGround(info.state())) {
                continue;
            }
            int localY = info.pos().getY() - groundMinY;
            int column = info.pos().getZ() * width + info.pos().getX();
            // Two ground entries at the same position reject the palette.
            if ((columns[column] & (1 << localY)) != 0) {
                return false;
            }
            columns[column] |= 1 << localY;
            layerCounts[localY]++;
        }
        for (int column : columns) {
            // column & (column + 1) is zero only for bits filled upward from bit 0: 0b0111 passes,
            // 0b0101 fails on its gap, 0b0110 fails because it does not touch the bottom layer,
            // and an empty column passes.
            if ((column & (column + 1)) != 0) {
                return false;
            }
        }
        // A bottom layer that fills the whole bounding rectangle of ground is a slab, not a mound;
        // a 3 by 3 box with 9 bottom blocks is rejected.
        if (layerCounts[0] == (groundMaxX - groundMinX + 1) * (groundMaxZ - groundMinZ + 1)) {
            return false;
        }
        // Each layer must be strictly smaller than the one below it: counts 6, 3, 1 pass, but 4, 4
        // fails.
        for (int level = 1; level < layerCounts.length; level++) {
            if (layerCounts[level] >= layerCounts[level - 1]) {
                return false;
            }
        }
        // Occupied columns must form one unbroken stretch along every row in x and then every line
        // in z.
        for (int z = 0; z < depth; z++) {
            if (!solidSpan(columns, z * width, 1, width)) {
                return false;
            }
        }
        for (int x = 0; x < width; x++) {
            if (!solidSpan(columns, x, width, depth)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty cells may lead or trail, but a filled cell after a gap that follows filled cells
     * fails: 0,1,1,0 passes and 1,0,1 fails.
     */
    private static boolean solidSpan(int[] columns, int start, int step, int length) {
        boolean seenSolid = false;
        boolean seenGap = false;
        for (int index = 0; index < length; index++) {
            if (columns[start + step * index] == 0) {
                if (seenSolid) {
                    seenGap = true;
                }
            } else if (seenGap) {
                return false;
            } else {
                seenSolid = true;
            }
        }
        return true;
    }

    /**
     * Snow covers both the full block and the thin snow layer.
     */
    private static boolean naturalGround(BlockState state) {
        return state.is(BlockTags.SUBSTRATE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.SNOW);
    }

    /**
     * Leaves and moss carpet count as plants alongside the growing-plant block classes.
     */
    private static boolean plant(BlockState state) {
        Block block = state.getBlock();
        return block instanceof VegetationBlock
                || block instanceof CactusBlock
                || block instanceof SugarCaneBlock
                || block instanceof BambooStalkBlock
                || block instanceof BambooSaplingBlock
                || block instanceof VineBlock
                || block instanceof GrowingPlantBlock
                || block instanceof CocoaBlock
                || state.is(BlockTags.LEAVES)
                || state.is(Blocks.MOSS_CARPET);
    }
}
