// Stand-in for Minecraft's Entity: a point in a level with plain falling movement onto a floor at y = 0.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 lookAngle = new Vec3(0, 0, 1);
    private PlayerTeam team;
    private int remainingFireTicks;
    private int ticksFrozen;
    private boolean removed;
    public boolean hurtMarked;
    public float fallDistance;
    public int invulnerableTime;

    public Entity(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public double getY() {
        return position.y;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public Vec3 getLookAngle() {
        return lookAngle;
    }

    public void setLookAngle(Vec3 lookAngle) {
        this.lookAngle = lookAngle;
    }

    public PlayerTeam getTeam() {
        return team;
    }

    public void setTeam(PlayerTeam team) {
        this.team = team;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        ticksFrozen = ticks;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public boolean isAlive() {
        return !removed;
    }

    /** How a projectile that hits this entity is turned away; no stand-in entity deflects by itself. */
    public ProjectileDeflection deflection(Projectile projectile) {
        return ProjectileDeflection.NONE;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    /**
     * One tick of movement: the vertical speed becomes (dy - 0.08) x 0.98, then the entity moves
     * and its horizontal speed slows; moving down adds to fallDistance, and reaching y = 0 from
     * above lands it there.
     */
    public void tick() {
        if (invulnerableTime > 0) invulnerableTime--;
        Vec3 v = deltaMovement = new Vec3(deltaMovement.x, (deltaMovement.y - 0.08) * 0.98, deltaMovement.z);
        // Floor at y = 0 only; Minecraft collides with blocks.
        double y = Math.max(0, position.y + v.y);
        if (y < position.y) fallDistance += (float) (position.y - y);
        boolean landed = y == 0 && position.y > 0;
        position = new Vec3(position.x + v.x, y, position.z + v.z);
        // Horizontal drag: the game's 0.91 in the air, times its 0.6 block friction on the floor.
        double drag = y == 0 ? 0.546 : 0.91;
        deltaMovement = new Vec3(v.x * drag, y == 0 ? Math.max(0, v.y) : v.y, v.z * drag);
        if (landed) land();
    }

    protected void land() {
        fallDistance = 0;
    }
}
