// Stand-in for Minecraft's Projectile: an owned entity that, on hitting an entity, is deflected or deals its damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    private final float damage;
    private Entity owner;

    public Projectile(Level level, float damage) {
        super(level);
        this.damage = damage;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Asks the target how to deflect this; anything but NONE turns it away unharmed, otherwise it hurts the target and is gone. */
    public void hitEntity(Entity target) {
        ProjectileDeflection deflection = target.deflection(this);
        if (deflection != ProjectileDeflection.NONE) {
            deflection.deflect(this, target);
            return;
        }
        if (target instanceof LivingEntity living) {
            living.hurt(damageSources().source(DamageTypes.MOB_PROJECTILE, this, owner), damage);
        }
        discard();
    }
}
