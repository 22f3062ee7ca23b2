// Stand-in for NeoForge's RegisterEvent: mod-bus event during which deferred entries go into the game's registries.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    /**
     * One event serves every registry here, while NeoForge fires it once per registry.
     */
    public <T> void register(ResourceKey<? extends Registry<T>> registry, ResourceKey<T> key, Supplier<? extends T> value) {
        RegistryAccess.GAME.<T>registryOrThrow(registry).register(key, value.get());
    }
}
