// Stand-in for Minecraft's Registry: values by key, each behind one Holder.Reference.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

public class Registry<T> {

    private final Map<ResourceKey<T>, Holder.Reference<T>> entries = new ConcurrentHashMap<>();

    /**
     * Never frozen, so registration works at any time, unlike Minecraft's registries, which reject
     * it after freezing.
     */
    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        if (entries.putIfAbsent(key, holder) != null) {
            throw new IllegalStateException("Duplicate registration " + key.location());
        }
        return holder;
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(entries.get(key));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in registry: " + key.location()));
    }
}
