// Stand-in for Minecraft's Registry: named entries, each with its tags.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @SafeVarargs
    public final Holder.Reference<T> register(Identifier name, T value, TagKey<T>... tags) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, name), value, Set.of(tags));
        // A name registered again silently replaces the earlier entry here, whereas Minecraft's
        // registry throws on a duplicate key.
        byKey.put(holder.key(), holder);
        byValue.put(value, holder);
        return holder;
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        // An unregistered value gives null here; Minecraft's block registry is defaulted and gives
        // minecraft:air instead.
        return holder == null ? null : holder.key().location();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entry) {
        Holder.Reference<T> holder = byKey.get(entry);
        if (holder == null) throw new IllegalStateException("Missing registry entry " + entry.location());
        return holder;
    }

    public Stream<T> stream() {
        return byKey.values().stream().map(Holder.Reference::value);
    }
}
