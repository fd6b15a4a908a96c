package cn.renralia.structblend.mixin;

import cn.renralia.structblend.terrain.DecorativeTemplateFilter;
import cn.renralia.structblend.terrain.ReferenceExpansion;
import cn.renralia.structblend.terrain.SurfaceBlendPlan;
import cn.renralia.structblend.terrain.VillageUnderpinning;

import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3485;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5455;
import net.minecraft.class_5539;
import net.minecraft.class_6880;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_2794.class)
public abstract class ChunkGeneratorMixin {

    /**
     * 在记录结构参考时，把结构包围盒水平向外扩展，使混合区域内的区块也能引用该结构。
     * 仅当扩展后会影响本区块、且结构为村庄支撑目标或符合混合条件时才扩展；
     * 地面为虚空的生成器保持原包围盒。
     */
    @Redirect(
        method = "method_16130(Lnet/minecraft/class_5281;Lnet/minecraft/class_5138;Lnet/minecraft/class_2791;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_3449;method_14969()Lnet/minecraft/class_3341;"
        )
    )
    private class_3341 structblend$includeBlendArea(class_3449 start, class_5281 level,
                                                    class_5138 manager, class_2791 chunk) {
        // The original getter is called again here, so every early return below yields the
        // unchanged vanilla box.
        class_3341 box = start.method_14969();
        class_1923 pos = chunk.method_12004();
        if (SurfaceBlendPlan.isVoidFloored((class_2794) (Object) this)) return box;
        // Uses the largest reference radius, so if even that cannot reach this chunk, no expansion
        // below could change the result.
        if (!ReferenceExpansion.affectsResult(
                box.method_35415(), box.method_35418(),
                box.method_35417(), box.method_35420(),
                pos.method_8326(), pos.method_8328(),
                SurfaceBlendPlan.MAX_REFERENCE_RADIUS)) {
            return box;
        }
        /*
         * 村庄支撑目标使用固定的6格扩展半径，其余符合条件的结构使用混合参考半径。
         */
        int radius;
        // Village targets are checked first, so a structure that is also blend-eligible still gets
        // radius 6.
        if (VillageUnderpinning.isTarget(start, manager)) {
            radius = 6;
        } else if (SurfaceBlendPlan.isEligible(start, manager)) {
            radius = SurfaceBlendPlan.REFERENCE_RADIUS;
        } else {
            return box;
        }
        // Only the horizontal bounds grow and the vertical bounds stay as they were. For example,
        // x 10..40 with radius 6 becomes 4..46.
        return new class_3341(
            box.method_35415() - radius, box.method_35416(), box.method_35417() - radius,
            box.method_35418() + radius, box.method_35419(), box.method_35420() + radius
        );
    }

    /**
     * 生成结构起点后，若应拒绝该海上平台，则改为返回无效起点。
     * 装饰类模板和地面为虚空的生成器不做检查。
     */
    @Redirect(
        method = "method_41044(Lnet/minecraft/class_7059$class_7060;Lnet/minecraft/class_5138;Lnet/minecraft/class_5455;Lnet/minecraft/class_7138;Lnet/minecraft/class_3485;JLnet/minecraft/class_2791;Lnet/minecraft/class_1923;Lnet/minecraft/class_4076;)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_3195;method_41614(Lnet/minecraft/class_5455;Lnet/minecraft/class_2794;Lnet/minecraft/class_1966;Lnet/minecraft/class_7138;Lnet/minecraft/class_3485;JLnet/minecraft/class_1923;ILnet/minecraft/class_5539;Ljava/util/function/Predicate;)Lnet/minecraft/class_3449;"
        )
    )
    private class_3449 structblend$rejectMarinePlatform(class_3195 structure, class_5455 access,
                                                        class_2794 generator, class_1966 biomes,
                                                        class_7138 randomState,
                                                        class_3485 templates, long seed,
                                                        class_1923 pos, int references,
                                                        class_5539 heightAccessor,
                                                        Predicate<class_6880<class_1959>> validBiome) {
        // The vanilla start is always generated first, so only the returned value can differ from
        // vanilla.
        class_3449 start = structure.method_41614(access, generator, biomes, randomState, templates,
            seed, pos, references, heightAccessor, validBiome);
        // Decorations pass before the generator check, so they are never tested for rejection.
        if (DecorativeTemplateFilter.isDecoration(start)) return start;
        if (SurfaceBlendPlan.isVoidFloored(generator)) return start;
        // A rejected platform is replaced by the shared invalid-start constant, never by null.
        return SurfaceBlendPlan.shouldRejectMarinePlatform(start, generator, randomState,
            heightAccessor) ? class_3449.field_16713 : start;
    }
}
