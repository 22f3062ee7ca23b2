/*
 * Lets an entity with an active entry in ModEventHandler.DEFLECT_EXPIRY deflect incoming
 * projectiles and claim them as its own. The injection runs at the start of Entity.deflection.
 * While the stored game-time expiry is still ahead, it makes the entity the projectile's owner and
 * returns AIM_DEFLECT in place of the normal result.
 */
package com.pridedex.skyfall.mixin;

import com.pridedex.skyfall.event.ModEventHandler;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.ThrowableProjectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntityDeflection {

    @Inject(method = "deflection(Lnet/minecraft/world/entity/projectile/Projectile;)Lnet/minecraft/world/entity/projectile/ProjectileDeflection;",
            at = @At("HEAD"),
            cancellable = true)
    private void sky_fall$onDeflection(Projectile projectile, CallbackInfoReturnable<ProjectileDeflection> cir) {
        Entity self = (Entity)(Object)this;
        UUID id = self.getUUID();
        Long expiry = ModEventHandler.DEFLECT_EXPIRY.get(id);
        // With no entry, the normal deflection runs untouched.
        if (expiry == null) return;
        long now = self.level().getGameTime();
        // An expired entry is removed here when the next projectile arrives, and the normal result
        // is kept.
        if (now >= expiry) {
            ModEventHandler.DEFLECT_EXPIRY.remove(id);
            return;
        }
        // Arrows, hurting projectiles and throwables get a new owner; any other projectile is
        // still deflected but keeps its owner.
        if (projectile instanceof AbstractArrow arrow) {
            arrow.setOwner(self);
        } else if (projectile instanceof AbstractHurtingProjectile fireball) {
            fireball.setOwner(self);
        } else if (projectile instanceof ThrowableProjectile snowball) {
            snowball.setOwner(self);
        }
        cir.setReturnValue(ProjectileDeflection.AIM_DEFLECT);
    }
}
