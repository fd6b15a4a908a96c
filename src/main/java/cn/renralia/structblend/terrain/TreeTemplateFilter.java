/*
 * Decides, and caches for each template object, whether a structure template is only a tree. Every
 * palette must have at least one log and at least four leaves. Each other block must be mangrove
 * roots, a block that doesn't block motion, or natural ground no higher than that palette's lowest
 * log.
 */
package cn.renralia.structblend.terrain;

import cn.renralia.structblend.mixin.StructureTemplateAccessor;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Recognizes tree templates by their logs, leaves and natural ground blocks. */
final class TreeTemplateFilter {
	private static final ConcurrentMap<StructureTemplate, Boolean> CACHE =
			new MapMaker().weakKeys().makeMap();

	private TreeTemplateFilter() {
	}

	static boolean isTree(StructureTemplate template) {
		// Weak keys compare templates by identity and drop a result once its template is no longer
		// referenced.
		return CACHE.computeIfAbsent(template, TreeTemplateFilter::classify);
	}

	private static boolean classify(StructureTemplate template) {
		List<StructureTemplate.Palette> palettes =
				((StructureTemplateAccessor) template).structblend$getPalettes();
		// A template with no palettes is never a tree.
		if (palettes.isEmpty()) return false;
		for (StructureTemplate.Palette palette : palettes) {
			int logs = 0;
			int leaves = 0;
			// Lowest log Y in this palette. Ground blocks are accepted only at or below it.
			int rootY = Integer.MAX_VALUE;
			for (StructureTemplate.StructureBlockInfo block : palette.blocks()) {
				if (block.state().is(BlockTags.LOGS)) {
					logs++;
					rootY = Math.min(rootY, block.pos().getY());
				}
				if (block.state().is(BlockTags.LEAVES)) leaves++;
			}
			// A single failing palette rejects the whole template.
			if (logs == 0 || leaves < 4) return false;
			for (StructureTemplate.StructureBlockInfo block : palette.blocks()) {
				BlockState state = block.state();
				if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
						|| state.is(Blocks.MANGROVE_ROOTS)
						|| state.is(Blocks.MUDDY_MANGROVE_ROOTS)
						|| (block.pos().getY() <= rootY && isNaturalGround(state))
						|| !state.is(BlockTags.BLOCKS_MOTION)) {
					continue;
				}
				// Any other motion-blocking block, such as a placed building block, rejects the
				// template.
				return false;
			}
		}
		return true;
	}

	private static boolean isNaturalGround(BlockState state) {
		return state.is(BlockTags.SUBSTRATE_OVERWORLD)
				|| state.is(BlockTags.BASE_STONE_OVERWORLD)
				|| state.is(BlockTags.SAND)
				|| state.is(Blocks.GRAVEL)
				|| state.is(Blocks.CLAY)
				|| state.is(Blocks.MOSS_BLOCK)
				|| state.is(Blocks.SNOW_BLOCK)
				|| state.is(Blocks.SNOW);
	}
}
