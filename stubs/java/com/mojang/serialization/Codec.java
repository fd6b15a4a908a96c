// Stand-in for DataFixerUpper's Codec (not served): only the encoding half is used.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
