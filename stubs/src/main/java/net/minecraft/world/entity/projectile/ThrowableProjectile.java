// Stand-in for Minecraft's ThrowableProjectile: a thrown item such as a snowball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class ThrowableProjectile extends Projectile {
    public ThrowableProjectile(Level level, float damage) {
        super(level, damage);
    }
}
