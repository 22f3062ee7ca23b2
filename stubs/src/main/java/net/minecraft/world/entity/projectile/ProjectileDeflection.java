// Stand-in for Minecraft's ProjectileDeflection: how a hit entity turns a projectile away.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, deflector) -> {
    };
    /** Sends the projectile along the deflector's look at its current speed. */
    ProjectileDeflection AIM_DEFLECT = (projectile, deflector) -> projectile.setDeltaMovement(
            deflector.getLookAngle().scale(projectile.getDeltaMovement().length() / deflector.getLookAngle().length()));

    void deflect(Projectile projectile, Entity deflector);
}
