/*
 * Lets code cast an instance of the mixin target class to this interface and call its
 * state-returning method directly.
 */
package cn.renralia.structblend.mixin;

import net.minecraft.class_2680;
import net.minecraft.class_6568;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin({class_6568.class})
public interface NoiseChunkInvoker {
   @Invoker("method_40536")
   class_2680 structblend$getInterpolatedState();
}
