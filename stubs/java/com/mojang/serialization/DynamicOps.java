// Stand-in for DataFixerUpper's DynamicOps (not served): builds values of one serialized form.
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createMap(Map<T, T> map);
}
