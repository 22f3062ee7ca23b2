// Stand-in for Minecraft's RegistryAccess: the game's one set of registries.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {

    public static final RegistryAccess GAME = new RegistryAccess();

    /**
     * Only three registries exist here; Minecraft's RegistryAccess holds many more, and any other
     * key throws here.
     */
    private final Map<ResourceKey<?>, Registry<?>> registries = Map.of(
            Registries.MOB_EFFECT, new Registry<>(),
            Registries.ENCHANTMENT, new Registry<>(),
            Registries.DAMAGE_TYPE, new Registry<>());

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.location());
        return (Registry<T>) registry;
    }
}
