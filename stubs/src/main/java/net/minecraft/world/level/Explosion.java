// Stand-in for Minecraft's Explosion: damages living entities within twice its radius, after ExplosionEvent.Detonate.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this(level, source, level.damageSources().explosion(source, source), x, y, z, radius);
    }

    Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    /** Damage falls from 7 x reach + 1 at the center to 0 at the edge of the reach (twice the radius). */
    public void explode() {
        double reach = radius * 2.0;
        List<Entity> affected = new ArrayList<>(level.getEntitiesOfClass(Entity.class,
                new AABB(center.x - reach, center.y - reach, center.z - reach, center.x + reach, center.y + reach, center.z + reach),
                e -> e != source && e.position().distanceTo(center) <= reach));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, affected));
        for (Entity entity : affected) {
            // Unlike Minecraft, there is no knockback and no reduction for blocks that shield the
            // entity from the blast.
            double impact = 1.0 - entity.position().distanceTo(center) / reach;
            if (entity instanceof LivingEntity living) {
                // Minecraft truncates this to a whole number; here a radius-2 blast at distance 1
                // gives impact 0.75 and damage 19.375, not 19.
                living.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            }
        }
    }

    public enum BlockInteraction {
        KEEP
    }
}
