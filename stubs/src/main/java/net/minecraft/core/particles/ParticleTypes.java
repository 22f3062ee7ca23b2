// Stand-in for Minecraft's ParticleTypes: each particle type is named by its id.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final ResourceLocation GUST = ResourceLocation.withDefaultNamespace("gust");
    public static final ResourceLocation GUST_EMITTER_LARGE = ResourceLocation.withDefaultNamespace("gust_emitter_large");
    public static final ResourceLocation EXPLOSION = ResourceLocation.withDefaultNamespace("explosion");
    public static final ResourceLocation EXPLOSION_EMITTER = ResourceLocation.withDefaultNamespace("explosion_emitter");
}
