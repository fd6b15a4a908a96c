// Stand-in for Minecraft's Blocks: the blocks used by the mod, its tests and the example, with
// their tags.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluids;

/**
 * Only these blocks are registered, each with one state and just the tags listed; in the game
 * Blocks defines every vanilla block, and tag contents come from data pack tag files.
 */
public final class Blocks {
    public static final Block AIR = register("air", new AirBlock());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block STONE = solid("stone", BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DIRT = solid("dirt", BlockTags.SUBSTRATE_OVERWORLD);
    public static final Block GRASS_BLOCK = solid("grass_block", BlockTags.SUBSTRATE_OVERWORLD);
    public static final Block GRAVEL = solid("gravel");
    public static final Block CLAY = solid("clay");
    public static final Block MOSS_BLOCK = solid("moss_block");
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block SNOW = register("snow", new Block());
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block CUT_SANDSTONE = solid("cut_sandstone");
    public static final Block RED_SANDSTONE = solid("red_sandstone");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone");
    public static final Block STONE_BRICKS = solid("stone_bricks");
    public static final Block OAK_PLANKS = solid("oak_planks", BlockTags.PLANKS);
    public static final Block OAK_LOG = solid("oak_log", BlockTags.LOGS);
    public static final Block OAK_LEAVES = solid("oak_leaves", BlockTags.LEAVES);
    public static final Block MANGROVE_ROOTS = solid("mangrove_roots");
    public static final Block MUDDY_MANGROVE_ROOTS = solid("muddy_mangrove_roots");
    public static final Block MOSS_CARPET = register("moss_carpet", new Block());
    public static final Block POPPY = register("poppy", new VegetationBlock());
    public static final Block CHEST = register("chest", new ChestBlock(), BlockTags.BLOCKS_MOTION);

    private Blocks() {
    }

    private static Block solid(String name, TagKey<Block> tag) {
        return register(name, new Block(), tag, BlockTags.BLOCKS_MOTION);
    }

    private static Block solid(String name) {
        return register(name, new Block(), BlockTags.BLOCKS_MOTION);
    }

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        block.holder = BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block, tags);
        return block;
    }
}
