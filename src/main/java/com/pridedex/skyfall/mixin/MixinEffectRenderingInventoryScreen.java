/*
 * Hides blindness from the inventory's effect list while the player has the sky_fall gloom effect.
 * A hook at the start of renderEffects checks the client player for gloom and, if blindness is
 * present, stores its instance in a static field and removes it. A hook at the method's return
 * adds the stored instance back and clears the field. The two hooks share only that field, so the
 * return hook restores only what the start hook removed.
 */
package com.pridedex.skyfall.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EffectRenderingInventoryScreen.class)
public abstract class MixinEffectRenderingInventoryScreen {
    /**
     * Carries the removed blindness from the start hook to the return hook; null means there is
     * nothing to restore.
     */
    @Unique
    private static MobEffectInstance sky_fall$stashedBlindness;

    // While gloom is active, blindness is removed for the duration of the effect list rendering
    // and restored afterwards, so it does not show up in the inventory.
    @Inject(method = "renderEffects(Lnet/minecraft/client/gui/GuiGraphics;II)V", at = @At("HEAD"))
    private void sky_fall$preRenderEffects(GuiGraphics guiGraphics, int mouseX, int mouseY, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        // If no effect is registered under GLOOM_KEY, getHolder is empty and hasGloom becomes
        // false, so blindness is left alone.
        boolean hasGloom = minecraft.player.level().registryAccess()
                .registryOrThrow(Registries.MOB_EFFECT)
                .getHolder(GLOOM_KEY)
                .map(minecraft.player::hasEffect)
                .orElse(false);

        if (!hasGloom) {
            return;
        }

        Holder<MobEffect> blindness = MobEffects.BLINDNESS;
        MobEffectInstance blindnessInstance = minecraft.player.getEffect(blindness);
        if (blindnessInstance == null) {
            return;
        }

        // Keeping the instance itself lets the return hook re-add blindness with the duration and
        // amplifier it had.
        sky_fall$stashedBlindness = blindnessInstance;
        minecraft.player.removeEffect(blindness);
    }

    @Inject(method = "renderEffects(Lnet/minecraft/client/gui/GuiGraphics;II)V", at = @At("RETURN"))
    private void sky_fall$postRenderEffects(GuiGraphics guiGraphics, int mouseX, int mouseY, CallbackInfo ci) {
        if (sky_fall$stashedBlindness == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // The stash is cleared even without a player, so a stale instance is never applied to a
        // later player.
        if (minecraft.player == null) {
            sky_fall$stashedBlindness = null;
            return;
        }

        minecraft.player.addEffect(sky_fall$stashedBlindness);
        sky_fall$stashedBlindness = null;
    }

    @Unique
    private static final ResourceKey<MobEffect> GLOOM_KEY = ResourceKey.create(Registries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("sky_fall", "gloom"));
}
