/*
 * Redirects two calls inside ChunkGenerator during structure placement so that terrain blending
 * can see and filter structures. When references are recorded for a chunk, a structure's bounding
 * box may be widened on X and Z so that nearby chunks also reference it. When a structure start is
 * generated, the normal result is kept unless it is a marine platform that should be rejected.
 * Generators with a void floor are passed through unchanged by both hooks.
 */
package cn.renralia.structblend.mixin;

import cn.renralia.structblend.terrain.DecorativeTemplateFilter;
import cn.renralia.structblend.terrain.ReferenceExpansion;
import cn.renralia.structblend.terrain.SurfaceBlendPlan;
import cn.renralia.structblend.terrain.VillageSupportShape;
import cn.renralia.structblend.terrain.VillageUnderpinning;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Both handlers replace a single call in the target method, and Mixin appends that method's own
 * arguments to each handler's parameters.
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {

    /**
     * 在记录结构参考时，把结构包围盒水平向外扩展，使混合区域内的区块也能引用该结构。
     * 仅当扩展后会影响本区块、且结构为村庄支撑目标或符合混合条件时才扩展；
     * 地面为虚空的生成器保持原包围盒。
     */
    @Redirect(
        method = "createReferences(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/structure/StructureStart;getBoundingBox()Lnet/minecraft/world/level/levelgen/structure/BoundingBox;"
        )
    )
    private BoundingBox structblend$includeBlendArea(StructureStart start, WorldGenLevel level,
                                                    StructureManager manager, ChunkAccess chunk) {
        // The box is read once and returned unchanged on every early exit, so the original
        // behaviour holds whenever no expansion applies.
        BoundingBox box = start.getBoundingBox();
        ChunkPos pos = chunk.getPos();
        // The double cast is needed because the compiler does not see this mixin as a
        // ChunkGenerator, although at runtime it is one.
        if (SurfaceBlendPlan.isVoidFloored((ChunkGenerator) (Object) this)) return box;
        // This test uses MAX_REFERENCE_RADIUS rather than the radius chosen below, so it runs
        // before the structure type is checked.
        if (!ReferenceExpansion.affectsResult(
                box.minX(), box.maxX(),
                box.minZ(), box.maxZ(),
                pos.getMinBlockX(), pos.getMinBlockZ(),
                SurfaceBlendPlan.MAX_REFERENCE_RADIUS)) {
            return box;
        }
        /*
         * 村庄支撑目标使用固定的6格扩展半径，其余符合条件的结构使用混合参考半径。
         */
        int radius;
        // Villages are checked first, so a village target gets the support radius even if it would
        // also be eligible for blending.
        if (VillageUnderpinning.isTarget(start, manager)) {
            radius = VillageSupportShape.RADIUS;
        } else if (SurfaceBlendPlan.isEligible(start, manager)) {
            radius = SurfaceBlendPlan.REFERENCE_RADIUS;
        } else {
            // Structures that are neither targets nor eligible keep their box, even when they lie
            // near this chunk.
            return box;
        }
        // Only X and Z grow, and Y stays the same; for example, a box spanning X 100 to 140 with a
        // radius of 6 becomes X 94 to 146.
        return new BoundingBox(
            box.minX() - radius, box.minY(), box.minZ() - radius,
            box.maxX() + radius, box.maxY(), box.maxZ() + radius
        );
    }

    /**
     * 生成结构起点后，若应拒绝该海上平台，则改为返回无效起点。
     * 装饰类模板和地面为虚空的生成器不做检查。
     */
    @Redirect(
        method = "tryGenerateStructure(Lnet/minecraft/world/level/levelgen/structure/StructureSet$StructureSelectionEntry;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;JLnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/core/SectionPos;)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/structure/Structure;generate(Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/world/level/biome/BiomeSource;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;JLnet/minecraft/world/level/ChunkPos;ILnet/minecraft/world/level/LevelHeightAccessor;Ljava/util/function/Predicate;)Lnet/minecraft/world/level/levelgen/structure/StructureStart;"
        )
    )
    private StructureStart structblend$rejectMarinePlatform(Structure structure, RegistryAccess access,
                                                        ChunkGenerator generator, BiomeSource biomes,
                                                        RandomState randomState,
                                                        StructureTemplateManager templates, long seed,
                                                        ChunkPos pos, int references,
                                                        LevelHeightAccessor heightAccessor,
                                                        Predicate<Holder<Biome>> validBiome) {
        // The original generate call always runs first, so any rejection below only swaps out its
        // result and does not skip generation.
        StructureStart start = structure.generate(access, generator, biomes, randomState, templates,
            seed, pos, references, heightAccessor, validBiome);
        // Decoration starts are returned before any terrain query is made.
        if (DecorativeTemplateFilter.isDecoration(start)) return start;
        if (SurfaceBlendPlan.isVoidFloored(generator)) return start;
        // Returning INVALID_START in place of the generated start is the only way this hook
        // changes the outcome.
        return SurfaceBlendPlan.shouldRejectMarinePlatform(start, generator, randomState,
            heightAccessor) ? StructureStart.INVALID_START : start;
    }
}
