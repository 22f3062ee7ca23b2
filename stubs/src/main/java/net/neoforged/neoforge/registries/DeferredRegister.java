// Stand-in for NeoForge's DeferredRegister: entries are created and registered when the mod bus fires RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final String namespace;
    private final Map<ResourceKey<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    /** The returned supplier reads the registered value, so it fails before RegisterEvent has run. */
    @SuppressWarnings("unchecked")
    public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
        ResourceKey<T> key = ResourceKey.create(registry, ResourceLocation.fromNamespaceAndPath(namespace, name));
        // Nothing stops a late entry here: one added after RegisterEvent is never registered,
        // where NeoForge throws.
        entries.put(key, factory);
        return () -> (I) RegistryAccess.GAME.<T>registryOrThrow(registry).getHolderOrThrow(key).value();
    }

    public void register(IEventBus modEventBus) {
        modEventBus.addListener(RegisterEvent.class, event -> entries.forEach((key, factory) -> event.register(registry, key, factory)));
    }
}
