// Stand-in for Minecraft's MobEffects: the vanilla effects the mod and its runs use, registered on first use.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> POISON = register("poison", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> WIND_CHARGED = register("wind_charged", MobEffectCategory.HARMFUL);

    /**
     * Each is a plain MobEffect, so unlike Minecraft poison never harms, regeneration never heals
     * and speed adds nothing.
     */
    private static Holder<MobEffect> register(String name, MobEffectCategory category) {
        return RegistryAccess.GAME.registryOrThrow(Registries.MOB_EFFECT).register(
                ResourceKey.create(Registries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name)),
                new MobEffect(category, 0));
    }
}
