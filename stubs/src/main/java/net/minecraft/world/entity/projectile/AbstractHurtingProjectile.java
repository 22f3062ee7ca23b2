// Stand-in for Minecraft's AbstractHurtingProjectile: a fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class AbstractHurtingProjectile extends Projectile {
    public AbstractHurtingProjectile(Level level, float damage) {
        super(level, damage);
    }
}
