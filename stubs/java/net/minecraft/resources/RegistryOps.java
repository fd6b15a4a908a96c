// Stand-in for Minecraft's RegistryOps: DynamicOps that can see the registries; it delegates.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.RegistryAccess;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    /** Nothing encoded here refers to registry entries, so the registries are not kept. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createMap(Map<T, T> map) {
        return delegate.createMap(map);
    }
}
