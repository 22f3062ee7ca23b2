// Stand-in for Minecraft's Level: its entities, game time, registries, and the sounds and particles sent.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public final Random random = new Random();
    /** What was sent to players, in order, for a run to read. */
    public final List<String> sounds = new ArrayList<>();
    public final List<String> particles = new ArrayList<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final boolean clientSide;
    private final DamageSources damageSources = new DamageSources(registryAccess());
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.GAME;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public boolean addFreshEntity(Entity entity) {
        // Posts no EntityJoinLevelEvent, unlike NeoForge, where a cancelled join keeps the entity
        // out of the level.
        return entities.putIfAbsent(entity.getUUID(), entity) == null;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID()) != null) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity));
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public Player getPlayerByUUID(UUID id) {
        return entities.get(id) instanceof Player player ? player : null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            // Tests only the entity's position, unlike Minecraft, which tests its bounding box for
            // overlap, so an entity that reaches into the box from outside is left out here.
            if (type.isInstance(entity) && box.contains(entity.position()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public void playSound(Player except, double x, double y, double z, ResourceLocation sound, SoundSource source, float volume, float pitch) {
        // Only the sound id is recorded; the position, volume, pitch and excepted player are
        // ignored.
        sounds.add(sound.toString());
    }

    /** An explosion that damages the entities in reach, with its sound and particle. */
    public void explode(Entity source, DamageSource damageSource, Object damageCalculator, double x, double y, double z,
                        float radius, boolean fire, ExplosionInteraction interaction) {
        new Explosion(this, source, damageSource, x, y, z, radius).explode();
        playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 4.0F, 1.0F);
        particles.add((radius >= 2.0F ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION) + " x1");
    }

    public enum ExplosionInteraction {
        NONE
    }
}
