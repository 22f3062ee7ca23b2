// Stand-in for Minecraft's AbstractArrow: an arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public class AbstractArrow extends Projectile {
    public AbstractArrow(Level level, float damage) {
        super(level, damage);
    }
}
