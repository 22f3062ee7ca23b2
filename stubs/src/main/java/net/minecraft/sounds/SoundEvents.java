// Stand-in for Minecraft's SoundEvents: each sound is named by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final ResourceLocation BREEZE_WIND_CHARGE_BURST = ResourceLocation.withDefaultNamespace("entity.breeze_wind_charge.burst");
    public static final ResourceLocation WIND_CHARGE_BURST = ResourceLocation.withDefaultNamespace("entity.wind_charge.wind_burst");
    public static final ResourceLocation GENERIC_EXPLODE = ResourceLocation.withDefaultNamespace("entity.generic.explode");
}
