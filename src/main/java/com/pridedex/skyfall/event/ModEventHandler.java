/*
 * Runs the server-side mace enchantment logic: Updraft launches and glide boosts, Eclipse gloom
 * and buff stripping, Downburst area damage on smash hits, and spreading status effects between
 * the targets it damaged. Every piece of state is a static concurrent map or set keyed by entity
 * UUID. The entries are removed on logout, death, level leave and server stop. A smash needs its
 * listeners in order: onAttackEntity records the player's fall distance, the damage Pre listener
 * records the original damage, and onLivingDamagePost uses both and then clears them. Spread work
 * is queued during damage handling and run at the end of the server tick, together with the glide
 * boost countdowns.
 */
package com.pridedex.skyfall.event;

import com.pridedex.skyfall.Config;
import com.pridedex.skyfall.MaceSkyfall;
import com.pridedex.skyfall.effect.GloomEffect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class ModEventHandler {
    /**
     * Player UUID to the fall distance seen when the attack started. isSmashAttack reads this for
     * players instead of the live fallDistance, and onLivingDamagePost removes it in its finally
     * block.
     */
    private static final Map<UUID, Float> PLAYER_FALL_DISTANCE_CACHE = new ConcurrentHashMap<>();
    /**
     * Target UUID to the damage recorded in the Pre event, stored only when the source entity is
     * living. onLivingDamagePost uses it as the base for the Downburst explosion.
     */
    private static final Map<UUID, Float> ORIGINAL_DAMAGE_CACHE = new ConcurrentHashMap<>();
    /**
     * Flags a target that was hit by an Eclipse smash. The same onLivingDamagePost call sets the
     * flag and takes it out again, passing it on to any spread task.
     */
    private static final Set<UUID> ECLIPSE_TRIGGERED = ConcurrentHashMap.newKeySet();
    /**
     * Entity UUID to a map of effects, each with the game tick until which onMobEffectApplicable
     * refuses to apply that effect again.
     */
    private static final Map<UUID, Map<Holder<MobEffect>, Long>> ECLIPSE_BLOCKED_EFFECTS = new ConcurrentHashMap<>();
    /**
     * Guard against re-entry. Entities in this set are being hurt by Downburst or a detonation,
     * and onLivingDamagePost returns early for them, so explosion damage cannot start another
     * Downburst.
     */
    private static final Set<UUID> DOWNBURST_PROCESSING = ConcurrentHashMap.newKeySet();
    /**
     * Explosions built only for their visuals. onExplosionDetonate empties the affected-entity
     * list of each one, so they push and hurt nothing.
     */
    private static final Set<Explosion> VISUAL_EXPLOSIONS = ConcurrentHashMap.newKeySet();

    /**
     * Gloomed target UUID to the UUID of the attacker that applied the gloom. Entries go when the
     * gloom ends or when either side leaves, dies or logs out.
     */
    public static final Map<UUID, UUID> GLOOM_CASTER = new ConcurrentHashMap<>();

    /**
     * Game tick at which the player may next use Updraft. An entry at or past its tick is treated
     * as expired.
     */
    private static final Map<UUID, Long> UPDRAFT_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Set only while doUpdraftWindBurst runs for a player. It stops a second burst from starting
     * before the first finishes.
     */
    private static final Set<UUID> UPDRAFT_PROCESSING = ConcurrentHashMap.newKeySet();
    /**
     * Height and tick of the last wind burst. onLivingFall measures the next landing from this
     * height rather than from the peak of the launch.
     */
    private record WindBurstMark(double y, long gameTime) {}
    private static final Map<UUID, WindBurstMark> UPDRAFT_WIND_BURST_Y = new ConcurrentHashMap<>();
    /**
     * Game tick at which the player's deflect window closes. Both Updraft paths set it 12 ticks
     * ahead, and triggerUpdraft prunes expired entries.
     */
    public static final Map<UUID, Long> DEFLECT_EXPIRY = new ConcurrentHashMap<>();
    /**
     * Boost ticks left for a gliding player. tickGlideBoosts decrements the count once per server
     * tick.
     */
    private static final Map<UUID, Integer> GLIDE_BOOST_TICKS = new ConcurrentHashMap<>();
    /**
     * Damage that a gloom drain hit on this entity must deal. It replaces the amount at the end of
     * the Pre stage, and while an entry exists the entity's thorns damage is cancelled.
     */
    public static final Map<UUID, Float> GLOOM_DRAIN_EXPECTED = new ConcurrentHashMap<>();

    private static final double UPDRAFT_KNOCKBACK_BONUS = 0.22;
    /**
     * Blocks of fall that cause no damage. For example, a 10-block fall with multiplier 1 gives a
     * raw damage of 7, and a fall of 3 blocks or less gives none.
     */
    private static final float UPDRAFT_MIN_FALL = 3.0F;
    /**
     * 100 ticks, which is five seconds at 20 ticks per second.
     */
    private static final int WIND_CHARGED_DURATION_TICKS = 5 * 20;
    /**
     * Used both for the number of glide boost ticks and for the length of the deflect window.
     */
    private static final int GLIDE_BOOST_DURATION_TICKS = 12;
    /**
     * A wind burst mark older than 60 ticks (three seconds) no longer changes the fall distance.
     */
    private static final long WIND_BURST_MARK_EXPIRY_TICKS = 60L;

    /**
     * A wind-charged entity that is due to detonate. It holds the entity's position and the
     * Downburst damage it took, before DETONATION_PERCENT scales that damage.
     */
    private record DetonationTask(
            UUID targetUUID,
            Vec3 pos,
            float damageDealt
    ) {}

    /**
     * Greater than zero only while a particle-mode-3 level.explode call runs. Any explosion that
     * detonates meanwhile has its entity list cleared. A counter stays correct if such calls nest.
     */
    private static final AtomicInteger suppressExplosionDamageCounter = new AtomicInteger(0);

    /**
     * Spread work added during damage handling and drained in full by onServerTickPost.
     */
    private static final Queue<SpreadTask> PENDING_SPREAD = new ConcurrentLinkedQueue<>();

    /**
     * Each use resolves the key against the level's registry, and getHolderOrThrow throws if the
     * enchantment is not registered.
     */
    private static final ResourceKey<Enchantment> DOWNBURST_KEY =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("sky_fall", "downburst"));
    private static final ResourceKey<Enchantment> ECLIPSE_KEY =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("sky_fall", "eclipse"));
    /**
     * Vanilla enchantments, so they use the default namespace.
     */
    private static final ResourceKey<Enchantment> WIND_BURST_KEY =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("wind_burst"));
    private static final ResourceKey<Enchantment> BREACH_KEY =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("breach"));

    /**
     * Deferred effect spread: the effects on targetUUID are copied onto the entities in
     * damagedTargetUUIDs, and eclipseTriggered adds buff stripping.
     */
    private record SpreadTask(
            UUID attackerUUID,
            UUID targetUUID,
            List<UUID> damagedTargetUUIDs,
            boolean eclipseTriggered
    ) {}

    /**
     * Entry point for a manual Updraft. It runs only on the server, for a living player holding a
     * mace with Updraft. A gliding player gets a glide boost and anyone else gets a wind burst.
     * Both paths share the cooldown.
     */
    public static void triggerUpdraft(Player player) {
        Level level = player.level();
        if (level.isClientSide()) return;
        if (!player.isAlive()) return;

        UUID id = player.getUUID();
        ItemStack weapon = player.getMainHandItem();
        if (!hasUpdraft(weapon, level)) return;

        long now = level.getGameTime();

        // Returning null from computeIfPresent deletes the entry. For example, a cooldown ending
        // at tick 200 is removed when now is 200, so the check below lets the action through.
        UPDRAFT_COOLDOWN.computeIfPresent(id, (k, v) -> now >= v ? null : v);
        DEFLECT_EXPIRY.computeIfPresent(id, (k, v) -> now >= v ? null : v);

        Long cooldownEnd = UPDRAFT_COOLDOWN.get(id);
        if (cooldownEnd != null && now < cooldownEnd) return;
        // Refuses to start while a wind burst is still running for this player.
        if (UPDRAFT_PROCESSING.contains(id)) return;

        if (player.isFallFlying()) {
            doGlideBoost(player, now);
        } else {
            doUpdraftWindBurst(player, now);
        }
    }

    /**
     * Only starts the boost: it arms 12 ticks of boost, the deflect window and the cooldown. The
     * velocity change itself happens in tickGlideBoosts.
     */
    private static void doGlideBoost(Player player, long now) {
        UUID id = player.getUUID();

        GLIDE_BOOST_TICKS.put(id, GLIDE_BOOST_DURATION_TICKS);
        DEFLECT_EXPIRY.put(id, now + GLIDE_BOOST_DURATION_TICKS);
        UPDRAFT_COOLDOWN.put(id, now + Config.UPDRAFT_COOLDOWN_TICKS.get());

        Vec3 pos = player.position();
        player.level().playSound(null,
                pos.x, pos.y, pos.z,
                SoundEvents.BREEZE_WIND_CHARGE_BURST,
                SoundSource.PLAYERS,
                1.0F, 1.0F);
    }

    /**
     * Runs once per server tick from onServerTickPost. An entry is dropped when its player is
     * offline, the count has reached zero, or the player has stopped gliding.
     */
    private static void tickGlideBoosts(MinecraftServer server) {
        if (GLIDE_BOOST_TICKS.isEmpty()) return;

        Iterator<Map.Entry<UUID, Integer>> it = GLIDE_BOOST_TICKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            UUID id = entry.getKey();
            int remaining = entry.getValue();

            Player player = server.getPlayerList().getPlayer(id);
            if (player == null || remaining <= 0 || !player.isFallFlying()) {
                it.remove();
                continue;
            }

            double strength = Config.GLIDE_BOOST_STRENGTH.get();
            Vec3 look = player.getLookAngle();
            Vec3 old = player.getDeltaMovement();
            Vec3 target = look.scale(strength);
            // Adds a small push along the look direction plus half the gap between the current
            // velocity and look × strength. For example, with strength 1.5, look (1,0,0) and old
            // velocity (0.5,0,0): the target is (1.5,0,0), delta is 0.05 + 0.5 × 1.0 = 0.55, and
            // the new velocity is 1.05.
            Vec3 delta = look.scale(0.05).add(target.subtract(old).scale(0.5));
            player.setDeltaMovement(old.add(delta));
            // Marks the player so the server sends the changed velocity to the client.
            player.hurtMarked = true;

            // Starting at 12, the player gets exactly 12 boosted ticks, with values 12 down to 1.
            // The entry is removed on the tick it reads 0.
            entry.setValue(remaining - 1);
        }
    }

    /**
     * Handles two cases. When a fall would hurt and Updraft is ready, the damage is cancelled and
     * a wind burst fires. Otherwise, if a recent burst mark exists, the fall distance becomes the
     * drop below the launch height.
     */
    @SubscribeEvent
    public void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Level level = player.level();
        if (level.isClientSide()) return;

        UUID id = player.getUUID();
        ItemStack weapon = player.getMainHandItem();
        if (!hasUpdraft(weapon, level)) return;

        long now = level.getGameTime();
        // For example, a distance of 8 with multiplier 1 gives 5. A distance of 3 gives 0, so the
        // cancel-and-launch branch is skipped.
        float rawDamage = (event.getDistance() - UPDRAFT_MIN_FALL) * event.getDamageMultiplier();

        if (rawDamage > 0) {
            Long cooldownEnd = UPDRAFT_COOLDOWN.get(id);
            boolean onCooldown = cooldownEnd != null && now < cooldownEnd;
            boolean processing = UPDRAFT_PROCESSING.contains(id);

            if (!onCooldown && !processing) {
                // Multiplier, event distance and the entity's own fallDistance are all zeroed, so
                // no damage is left from any of them.
                event.setDamageMultiplier(0.0F);
                event.setDistance(0.0F);
                player.fallDistance = 0.0F;
                doUpdraftWindBurst(player, now);
                return;
            }
        }

        WindBurstMark mark = UPDRAFT_WIND_BURST_Y.get(id);
        if (mark != null) {
            // A stale mark is discarded, and the original fall distance stands.
            if (now - mark.gameTime() > WIND_BURST_MARK_EXPIRY_TICKS) {
                UPDRAFT_WIND_BURST_Y.remove(id);
                return;
            }

            UPDRAFT_WIND_BURST_Y.remove(id);
            // For example, a burst at y=70 that lands at y=64 gives a distance of 6. Landing at
            // y=70.3 gives 0.3, which is 0.5 or less, so the damage is zeroed.
            double effectiveFall = mark.y() - player.getY();
            event.setDistance((float) effectiveFall);

            if (effectiveFall <= 0.5) {
                event.setDamageMultiplier(0.0F);
                event.setDistance(0.0F);
            }
        }
    }

    /**
     * Removes every Updraft record kept for this UUID.
     */
    private static void cleanUpUpdraftData(UUID id) {
        UPDRAFT_COOLDOWN.remove(id);
        UPDRAFT_PROCESSING.remove(id);
        UPDRAFT_WIND_BURST_Y.remove(id);
        DEFLECT_EXPIRY.remove(id);
        GLIDE_BOOST_TICKS.remove(id);
    }

    /**
     * Throws if MaceSkyfall.UPDRAFT_KEY is not in the level's enchantment registry.
     */
    private static boolean hasUpdraft(ItemStack stack, Level level) {
        Registry<Enchantment> reg = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> holder = reg.getHolderOrThrow(MaceSkyfall.UPDRAFT_KEY);
        return EnchantmentHelper.getTagEnchantmentLevel(holder, stack) > 0;
    }

    /**
     * Pushes nearby entities outward, launches the player upward, may pass Wind Charged on, and
     * starts the cooldown and deflect window. The processing flag is cleared in finally even if a
     * step throws.
     */
    private static void doUpdraftWindBurst(Player player, long now) {
        UUID id = player.getUUID();
        UPDRAFT_PROCESSING.add(id);
        try {
            ServerLevel serverLevel = (ServerLevel) player.level();
            Vec3 pos = player.position();

            // Box query and then a sphere test. With radius 2.4 the limit on the squared distance
            // is 5.76.
            double radius = 2.4;
            double r2 = radius * radius;
            AABB zone = new AABB(pos.x - radius, pos.y - radius, pos.z - radius,
                    pos.x + radius, pos.y + radius, pos.z + radius);

            List<Entity> targets = serverLevel.getEntitiesOfClass(
                    Entity.class, zone, e -> {
                        if (e == player) return false;
                        double distSq = e.position().distanceToSqr(pos);
                        // The distance must be greater than zero. An entity at exactly the
                        // player's position would otherwise make dist zero and cause a division by
                        // zero below.
                        return distSq > 0 && distSq <= r2;
                    });

            // The same amount is added to each target's outward velocity and to the player's
            // upward velocity.
            double knockback = 1.0248;
            for (Entity entity : targets) {
                Vec3 offset = entity.position().subtract(pos);
                double dist = Math.sqrt(offset.lengthSqr());
                // Unit vector pointing away from the player. For example, an offset of (1.2,0,1.6)
                // has dist 2.0, giving dir (0.6,0,0.8) and an added velocity of about
                // (0.615,0,0.820).
                Vec3 dir = new Vec3(offset.x / dist, offset.y / dist, offset.z / dist);
                entity.setDeltaMovement(entity.getDeltaMovement().add(
                        dir.x * knockback, dir.y * knockback, dir.z * knockback));
                entity.hurtMarked = true;
            }

            // Only a player who has Wind Charged passes it on, and only to living targets that are
            // not friendly.
            if (player.hasEffect(MobEffects.WIND_CHARGED)) {
                for (Entity entity : targets) {
                    if (isFriendly(entity, player)) continue;
                    if (!(entity instanceof LivingEntity living)) continue;
                    MobEffectInstance existing = living.getEffect(MobEffects.WIND_CHARGED);
                    // An existing instance is kept if it has 100 or more ticks left. For example,
                    // one with 40 ticks is replaced by a 100-tick instance, while one with 120
                    // ticks stays.
                    if (existing != null && existing.getDuration() >= WIND_CHARGED_DURATION_TICKS) continue;
                    living.addEffect(new MobEffectInstance(
                            MobEffects.WIND_CHARGED, WIND_CHARGED_DURATION_TICKS, 0, false, true, true));
                }
            }

            // Recorded before the launch so onLivingFall can measure the landing from this height.
            UPDRAFT_WIND_BURST_Y.put(id, new WindBurstMark(pos.y, now));

            player.setDeltaMovement(player.getDeltaMovement().add(0, knockback, 0));
            player.hurtMarked = true;
            // Clears the fall built up so far, so it is not counted when the player lands.
            player.fallDistance = 0;

            serverLevel.sendParticles(ParticleTypes.GUST, pos.x, pos.y + 0.5, pos.z, 20, 1.0, 0.5, 1.0, 0.1);
            serverLevel.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, pos.x, pos.y + 0.5, pos.z, 5, 0.5, 0.3, 0.5, 0.0);
            serverLevel.playSound(null, pos.x, pos.y, pos.z,
                    SoundEvents.WIND_CHARGE_BURST, SoundSource.PLAYERS, 1.5F, 1.0F);

            UPDRAFT_COOLDOWN.put(id, now + Config.UPDRAFT_COOLDOWN_TICKS.get());
            DEFLECT_EXPIRY.put(id, now + GLIDE_BOOST_DURATION_TICKS);
        } finally {
            UPDRAFT_PROCESSING.remove(id);
        }
    }

    /**
     * Resolves sky_fall:gloom on each call and throws if it is not registered.
     */
    private static Holder<MobEffect> getGloomHolder(Level level) {
        return level.registryAccess().registryOrThrow(Registries.MOB_EFFECT)
                .getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT,
                        ResourceLocation.fromNamespaceAndPath("sky_fall", "gloom")));
    }

    /**
     * Undoes gloom's side effects: the tick counter and three attribute modifiers, each removed by
     * its id where the attribute exists. It also removes any Blindness the entity has.
     */
    private void cleanUpGloomEffects(LivingEntity entity) {
        GloomEffect.TICK_COUNTER.remove(entity.getUUID());

        AttributeInstance speedAttr = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.removeModifier(GloomEffect.SPEED_MOD_ID);

        AttributeInstance jumpAttr = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (jumpAttr != null) jumpAttr.removeModifier(GloomEffect.JUMP_MOD_ID);

        AttributeInstance followAttr = entity.getAttribute(Attributes.FOLLOW_RANGE);
        if (followAttr != null) followAttr.removeModifier(GloomEffect.FOLLOW_RANGE_MOD_ID);

        entity.removeEffect(MobEffects.BLINDNESS);
    }

    /**
     * Clears only the records keyed by this UUID. Callers also remove GLOOM_CASTER entries in
     * which this UUID is the caster.
     */
    private void cleanUpAllEntityData(LivingEntity entity, UUID id) {
        cleanUpGloomEffects(entity);
        cleanUpUpdraftData(id);

        PLAYER_FALL_DISTANCE_CACHE.remove(id);
        ORIGINAL_DAMAGE_CACHE.remove(id);
        ECLIPSE_TRIGGERED.remove(id);
        ECLIPSE_BLOCKED_EFFECTS.remove(id);
        DOWNBURST_PROCESSING.remove(id);

        GLOOM_CASTER.remove(id);
        GLOOM_DRAIN_EXPECTED.remove(id);
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;

        // Only falls above the 1.5-block smash threshold are recorded. The entry is removed after
        // damage handling in onLivingDamagePost, or here when an earlier attack dealt no damage.
        if (player.fallDistance > 1.5F) {
            PLAYER_FALL_DISTANCE_CACHE.put(player.getUUID(), player.fallDistance);
        } else {
            PLAYER_FALL_DISTANCE_CACHE.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        UUID id = event.getEntity().getUUID();

        cleanUpAllEntityData(event.getEntity(), id);
        // Drops gloom records whose caster is the leaving player.
        GLOOM_CASTER.values().removeIf(uuid -> uuid.equals(id));
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        UUID id = event.getEntity().getUUID();

        cleanUpAllEntityData(event.getEntity(), id);
        GLOOM_CASTER.values().removeIf(uuid -> uuid.equals(id));
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // The records are server state, so only server-side leaves clear them. Covers unloads and
        // dimension changes as well as removal.
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (entity.level().isClientSide()) return;
        UUID id = entity.getUUID();

        cleanUpAllEntityData(entity, id);
        GLOOM_CASTER.values().removeIf(uuid -> uuid.equals(id));
    }

    /**
     * Refuses effects that Eclipse recently stripped. Expired blocks are pruned first, and the
     * entity's map is removed once it is empty.
     */
    @SubscribeEvent
    public void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        Map<Holder<MobEffect>, Long> blocked = ECLIPSE_BLOCKED_EFFECTS.get(target.getUUID());
        if (blocked == null) return;

        long now = target.level().getGameTime();
        // Deletes every block whose tick has been reached. For example, a block until tick 500 is
        // gone when now is 500.
        blocked.entrySet().removeIf(e -> now >= e.getValue());
        if (blocked.isEmpty()) {
            ECLIPSE_BLOCKED_EFFECTS.remove(target.getUUID());
            return;
        }

        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        Long expiryTick = blocked.get(effect);
        if (expiryTick == null) return;

        if (now < expiryTick) {
            // The effect is not applied while its block is still running.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        } else {
            blocked.remove(effect);
            if (blocked.isEmpty()) ECLIPSE_BLOCKED_EFFECTS.remove(target.getUUID());
        }
    }

    /**
     * Reacts only to gloom ending naturally. It clears gloom's modifiers and its caster record.
     */
    @SubscribeEvent
    public void onMobEffectExpired(MobEffectEvent.Expired event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) return;
        if (!(instance.getEffect().value() instanceof GloomEffect)) return;

        cleanUpGloomEffects(entity);
        GLOOM_CASTER.remove(entity.getUUID());
    }

    /**
     * Same cleanup as onMobEffectExpired, for when gloom is removed before it runs out.
     */
    @SubscribeEvent
    public void onMobEffectRemove(MobEffectEvent.Remove event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) return;
        if (!(instance.getEffect().value() instanceof GloomEffect)) return;

        cleanUpGloomEffects(entity);
        GLOOM_CASTER.remove(entity.getUUID());
    }

    /**
     * Cancels two kinds of incoming damage: gloom drain damage whose source is a living entity
     * other than a player, and thorns coming from an entity that has a gloom drain amount pending.
     */
    @SubscribeEvent
    public void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;

        LivingEntity target = event.getEntity();
        Level level = target.level();
        if (level.isClientSide()) return;

        DamageSource source = event.getSource();

        if (source.is(MaceSkyfall.GLOOM_DRAIN_KEY)) {
            Entity srcEntity = source.getEntity();
            if (srcEntity instanceof LivingEntity && !(srcEntity instanceof Player)) {
                event.setCanceled(true);
                return;
            }
        }

        if (source.is(DamageTypes.THORNS)) {
            Entity srcEntity = source.getEntity();
            // Having a GLOOM_DRAIN_EXPECTED entry marks the entity as being drained, so its thorns
            // do not hit back.
            if (srcEntity instanceof LivingEntity living && GLOOM_DRAIN_EXPECTED.containsKey(living.getUUID())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        Entity sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity)) return;

        // Records the damage before this pass's reductions, which onLivingDamagePost uses to size
        // the explosion.
        ORIGINAL_DAMAGE_CACHE.put(target.getUUID(), event.getOriginalDamage());
    }

    /**
     * Lowest priority makes this run after the other Pre listeners, so the expected drain amount
     * replaces whatever they changed the damage to.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDamagePreTrueDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;

        if (!event.getSource().is(MaceSkyfall.GLOOM_DRAIN_KEY)) return;

        Float expected = GLOOM_DRAIN_EXPECTED.get(target.getUUID());
        if (expected != null) {
            event.setNewDamage(expected);
        }
    }

    /**
     * Runs after damage lands. It applies Eclipse gloom on direct hits, runs Downburst on smash
     * hits, and queues a spread task. The finally block clears both caches for this hit on every
     * path past the early returns.
     */
    @SubscribeEvent
    public void onLivingDamagePost(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        Level level = target.level();

        if (level.isClientSide()) return;
        // A target already being hurt by an explosion does not start another Downburst.
        if (DOWNBURST_PROCESSING.contains(target.getUUID())) return;

        Entity sourceEntity = event.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity attacker)) {
            ORIGINAL_DAMAGE_CACHE.remove(target.getUUID());
            return;
        }

        // Eclipse needs real damage dealt in person: the direct entity must be the attacker
        // itself, the damage must not be gloom drain, and the target must still be alive.
        if (event.getNewDamage() > 0
                && !event.getSource().is(MaceSkyfall.GLOOM_DRAIN_KEY)
                && event.getSource().getDirectEntity() == attacker
                && target.isAlive()) {
            ItemStack eclipseWeapon = attacker.getMainHandItem();
            int eclipseLevel = getEnchantmentLevel(eclipseWeapon, level, ECLIPSE_KEY);
            if (eclipseLevel > 0) {
                boolean isSmash = isSmashAttack(attacker);
                int gloomLevel = Config.getGloomLevel(eclipseLevel);
                int durationTicks = Config.getGloomDurationTicks(eclipseLevel, isSmash);

                Holder<MobEffect> gloomHolder = getGloomHolder(level);
                // Amplifiers are zero-based, so a gloom level of 2 becomes amplifier 1.
                target.addEffect(new MobEffectInstance(gloomHolder, durationTicks, gloomLevel - 1, false, true, true));
                GLOOM_CASTER.put(target.getUUID(), attacker.getUUID());

                if (isSmash) {
                    // The count equals the Eclipse level. For example, level 3 strips the three
                    // shortest-lasting beneficial effects.
                    clearBeneficialEffects(target, eclipseLevel);
                    ECLIPSE_TRIGGERED.add(target.getUUID());
                }
            }
        }

        ItemStack weapon = attacker.getMainHandItem();
        int downburstLevel = getEnchantmentLevel(weapon, level, DOWNBURST_KEY);
        int windBurstLevel = getEnchantmentLevel(weapon, level, WIND_BURST_KEY);
        int breachLevel    = getEnchantmentLevel(weapon, level, BREACH_KEY);
        boolean hasDownburst = downburstLevel > 0;
        boolean hasWindBurst = windBurstLevel > 0;
        // remove reports whether the flag was set and takes it out at the same time.
        boolean eclipseTriggered = ECLIPSE_TRIGGERED.remove(target.getUUID());

        boolean downburstTriggered = false;
        List<LivingEntity> damagedTargets = new ArrayList<>();

        try {
            if (hasDownburst && isSmashAttack(attacker)) {
                // From here until the next attack is recorded, isSmashAttack reports false for
                // this player.
                if (attacker instanceof Player player) PLAYER_FALL_DISTANCE_CACHE.remove(player.getUUID());

                // With no cached damage the base is 0, and no explosion happens.
                Float cachedDamage = ORIGINAL_DAMAGE_CACHE.remove(target.getUUID());
                float originalDamage = cachedDamage != null ? cachedDamage : 0f;

                if (originalDamage > 0) {
                    float explosionDamage = Config.getExplosionDamage(originalDamage, downburstLevel);
                    if (explosionDamage > 0) {
                        ServerLevel serverLevel = (ServerLevel) level;
                        Vec3 center = target.position();

                        // The attacker and the target stay guarded for the whole explosion, so
                        // damage events on either return early from this method.
                        DOWNBURST_PROCESSING.add(attacker.getUUID());
                        DOWNBURST_PROCESSING.add(target.getUUID());

                        try {
                            triggerVisualExplosion(serverLevel, attacker, center);

                            List<LivingEntity> inRange = collectTargetsInRange(serverLevel, center);

                            DamageSource explosionSource = buildExplosionDamageSource(serverLevel, attacker);

                            List<DetonationTask> detonations = new ArrayList<>();

                            // The primary target's detonation uses the full explosion damage times
                            // the Breach factor, with no falloff.
                            if (target.hasEffect(MobEffects.WIND_CHARGED)
                                    && Config.WIND_CHARGE_DETONATION.get()) {
                                target.removeEffect(MobEffects.WIND_CHARGED);
                                detonations.add(new DetonationTask(
                                        target.getUUID(), target.position(),
                                        explosionDamage * getBreachMultiplier(target, explosionDamage, breachLevel)
                                ));
                            }

                            // Friendly entities are skipped, and isFriendly counts the attacker as
                            // friendly to itself.
                            for (LivingEntity entity : inRange) {
                                if (isFriendly(entity, attacker)) continue;

                                boolean hasWindCharged = entity.hasEffect(MobEffects.WIND_CHARGED);
                                Vec3 detonatePos = entity.position();
                                double dist = detonatePos.distanceTo(center);
                                float falloff = Config.getDownburstFalloff(dist);
                                float multiplier = getBreachMultiplier(entity, explosionDamage, breachLevel);
                                // For example, explosion damage 10 with falloff 0.5 and a Breach
                                // factor of 1.25 deals 6.25.
                                float dealt = explosionDamage * falloff * multiplier;

                                // The detonation is queued whether or not the hurt call below
                                // succeeds.
                                if (hasWindCharged && Config.WIND_CHARGE_DETONATION.get()) {
                                    entity.removeEffect(MobEffects.WIND_CHARGED);
                                    detonations.add(new DetonationTask(
                                            entity.getUUID(), detonatePos, dealt
                                    ));
                                }

                                DOWNBURST_PROCESSING.add(entity.getUUID());
                                try {
                                    // Cleared so the invulnerability window from the hit that
                                    // started this does not block or reduce the explosion damage.
                                    entity.invulnerableTime = 0;
                                    if (entity.hurt(explosionSource, dealt)) damagedTargets.add(entity);
                                    applyKnockback(entity, center);
                                } finally {
                                    DOWNBURST_PROCESSING.remove(entity.getUUID());
                                }
                            }

                            // A second attempt for the target when the range loop did not damage
                            // it, either because hurt returned false or because it was not
                            // collected. Its distance here is 0, because the center was taken from
                            // its position.
                            if (!damagedTargets.contains(target) && !isFriendly(target, attacker)) {
                                target.invulnerableTime = 0;

                                double dist = target.position().distanceTo(center);
                                float falloff = Config.getDownburstFalloff(dist);
                                float multiplier = getBreachMultiplier(target, explosionDamage, breachLevel);
                                float dealt = explosionDamage * falloff * multiplier;

                                if (target.hurt(explosionSource, dealt)) damagedTargets.add(target);
                                applyKnockback(target, center);
                            }

                            // Set once the explosion has run, even if no one took damage.
                            downburstTriggered = true;

                            // Detonations run after the main blast and are still inside the
                            // attacker and target guards.
                            for (DetonationTask detonation : detonations) {
                                executeDetonation(serverLevel, attacker, detonation, explosionSource,
                                        eclipseTriggered, hasWindBurst);
                            }

                        } finally {
                            DOWNBURST_PROCESSING.remove(target.getUUID());
                            DOWNBURST_PROCESSING.remove(attacker.getUUID());
                        }
                    }
                }
            }

            // Spreading needs Downburst, Wind Burst, the synergy setting, and at least one damaged
            // entity. It runs at the end of the tick.
            if (downburstTriggered && hasWindBurst && Config.WIND_BURST_SYNERGY.get() && !damagedTargets.isEmpty()) {
                List<UUID> targetUUIDs = new ArrayList<>();
                for (LivingEntity e : damagedTargets) targetUUIDs.add(e.getUUID());

                PENDING_SPREAD.add(new SpreadTask(
                        attacker.getUUID(), target.getUUID(), targetUUIDs, eclipseTriggered));
            }

        } finally {
            ORIGINAL_DAMAGE_CACHE.remove(target.getUUID());
            if (attacker instanceof Player player) PLAYER_FALL_DISTANCE_CACHE.remove(player.getUUID());
        }
    }

    /**
     * Handles each tick's deferred work: glide boosts first, then every queued spread task,
     * including any added while the queue drains.
     */
    @SubscribeEvent
    public void onServerTickPost(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        tickGlideBoosts(server);

        SpreadTask task;
        while ((task = PENDING_SPREAD.poll()) != null) {
            processSpreadTask(server, task);
        }
    }

    /**
     * The static records outlive a single server run in the same JVM, so everything is emptied
     * when the server stops.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        PENDING_SPREAD.clear();
        PLAYER_FALL_DISTANCE_CACHE.clear();
        ORIGINAL_DAMAGE_CACHE.clear();
        ECLIPSE_TRIGGERED.clear();
        ECLIPSE_BLOCKED_EFFECTS.clear();
        DOWNBURST_PROCESSING.clear();
        GLOOM_CASTER.clear();

        UPDRAFT_COOLDOWN.clear();
        UPDRAFT_PROCESSING.clear();
        UPDRAFT_WIND_BURST_Y.clear();
        DEFLECT_EXPIRY.clear();
        GLIDE_BOOST_TICKS.clear();
        GLOOM_DRAIN_EXPECTED.clear();

        GloomEffect.TICK_COUNTER.clear();
    }

    /**
     * Copies the primary target's harmful effects, fire and freezing onto the damaged entities it
     * finds again. If Eclipse fired, it also strips one beneficial effect from each of them.
     */
    private void processSpreadTask(MinecraftServer server, SpreadTask task) {
        // The lookup starts in the overworld, and findLivingEntity falls back to every level.
        ServerLevel level = server.overworld();
        LivingEntity target = findLivingEntity(level, task.targetUUID);
        if (target == null) return;

        List<MobEffectInstance> debuffs = new ArrayList<>();
        for (MobEffectInstance effect : target.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                debuffs.add(effect);
            }
        }

        List<LivingEntity> spreadTargets = new ArrayList<>();
        for (UUID uuid : task.damagedTargetUUIDs) {
            LivingEntity entity = findLivingEntity(level, uuid);
            if (entity != null && entity.isAlive()) spreadTargets.add(entity);
        }

        // If none of the damaged entities can still be found alive, nothing is spread.
        if (spreadTargets.isEmpty()) return;

        if (!debuffs.isEmpty()) spreadDebuffs(debuffs, target, spreadTargets);

        if (task.eclipseTriggered) {
            for (LivingEntity spreadTarget : spreadTargets) {
                if (spreadTarget == target || !spreadTarget.isAlive()) continue;
                clearBeneficialEffects(spreadTarget, 1);
            }
        }

        int mainFire = target.getRemainingFireTicks();
        if (mainFire > 0) {
            for (LivingEntity spreadTarget : spreadTargets) {
                if (spreadTarget == target || !spreadTarget.isAlive()) continue;
                // On a freezing target, fire only thaws it instead of setting it alight.
                if (spreadTarget.getTicksFrozen() > 0) {
                    spreadTarget.setTicksFrozen(0);
                } else {
                    spreadTarget.setRemainingFireTicks(mainFire);
                }
            }
        }

        // This runs after the fire step. So when the main target is both burning and freezing, a
        // spread target set alight above is put out here instead of being frozen.
        int mainFrozen = target.getTicksFrozen();
        if (mainFrozen > 0) {
            for (LivingEntity spreadTarget : spreadTargets) {
                if (spreadTarget == target || !spreadTarget.isAlive()) continue;
                if (spreadTarget.getRemainingFireTicks() > 0) {
                    if (spreadTarget instanceof Player player) {
                        // Negative fire ticks leave the entity not burning. Non-spectator players
                        // get -20, spectators 0, and other entities -1.
                        spreadTarget.setRemainingFireTicks(player.isSpectator() ? 0 : -20);
                    } else {
                        spreadTarget.setRemainingFireTicks(-1);
                    }
                } else {
                    spreadTarget.setTicksFrozen(mainFrozen);
                }
            }
        }
    }

    /**
     * Checks the given level, then every server level, the given one included. It returns null
     * when no living entity has the UUID.
     */
    private static LivingEntity findLivingEntity(ServerLevel level, UUID uuid) {
        Entity entity = level.getEntity(uuid);
        if (entity instanceof LivingEntity living) return living;

        for (ServerLevel dim : level.getServer().getAllLevels()) {
            Entity e = dim.getEntity(uuid);
            if (e instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Copies each harmful effect onto every other living target, unless that target already has
     * the same effect at a higher amplifier.
     */
    private void spreadDebuffs(List<MobEffectInstance> debuffs,
                               LivingEntity source,
                               List<LivingEntity> targets) {
        for (LivingEntity target : targets) {
            if (target == source || !target.isAlive()) continue;
            for (MobEffectInstance debuff : debuffs) {
                MobEffectInstance existing = target.getEffect(debuff.getEffect());
                // An equal or lower amplifier is re-added from a copy of the source instance, so
                // each target gets its own instance.
                if (existing == null || existing.getAmplifier() <= debuff.getAmplifier()) {
                    target.addEffect(new MobEffectInstance(debuff));
                }
            }
        }
    }

    /**
     * Stops visual explosions, and any explosion during a mode-3 call, from pushing or hurting
     * entities by clearing their affected list.
     */
    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (VISUAL_EXPLOSIONS.contains(event.getExplosion())
                || suppressExplosionDamageCounter.get() > 0) {
            event.getAffectedEntities().clear();
        }
    }

    /**
     * Never counts as a smash while gliding. Players use their cached attack-time fall distance
     * and other entities their live fallDistance. The threshold is strict: 1.5 does not count, 1.6
     * does.
     */
    private boolean isSmashAttack(LivingEntity attacker) {
        if (attacker.isFallFlying()) return false;
        if (attacker instanceof Player player) {
            Float cached = PLAYER_FALL_DISTANCE_CACHE.get(player.getUUID());
            return cached != null && cached > 1.5F;
        }
        return attacker.fallDistance > 1.5F;
    }

    /**
     * Returns 0 when the stack does not have the enchantment, and throws if the key is not
     * registered.
     */
    private int getEnchantmentLevel(ItemStack stack, Level level, ResourceKey<Enchantment> key) {
        Registry<Enchantment> reg = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> holder = reg.getHolderOrThrow(key);
        return EnchantmentHelper.getTagEnchantmentLevel(holder, stack);
    }

    /**
     * Removes up to count beneficial effects, shortest remaining duration first, and blocks each
     * one until now plus the configured block time when that time is positive. For example, with
     * Speed 200, Regen 60, Strength 400 and count 2, Regen and Speed are removed.
     */
    private void clearBeneficialEffects(LivingEntity target, int count) {
        int blockDurationTicks = Config.getEclipseBlockDurationTicks();
        long expiryTick = target.level().getGameTime() + blockDurationTicks;

        // A snapshot list taken before any removal, so removing effects in the loop does not
        // change what is iterated.
        List<MobEffectInstance> beneficial = target.getActiveEffects().stream()
                .filter(e -> e.getEffect().value().isBeneficial())
                .sorted(Comparator.comparingInt(MobEffectInstance::getDuration))
                .toList();

        int toRemove = Math.min(count, beneficial.size());
        if (toRemove <= 0) return;

        for (int i = 0; i < toRemove; i++) {
            Holder<MobEffect> holder = beneficial.get(i).getEffect();
            target.removeEffect(holder);
            if (blockDurationTicks > 0) {
                ECLIPSE_BLOCKED_EFFECTS
                        .computeIfAbsent(target.getUUID(), k -> new ConcurrentHashMap<>())
                        .put(holder, expiryTick);
            }
        }
    }

    /**
     * The main Downburst blast uses a visual radius of 4.
     */
    private void triggerVisualExplosion(ServerLevel level, Entity attacker, Vec3 center) {
        triggerVisualExplosion(level, attacker, center, 4.0f);
    }

    /**
     * Chooses the effect by particle mode. Mode 3 runs a real level explosion with its entity
     * damage suppressed and skips the sound step below. Mode 2 plays only the sound. Any other
     * mode builds an explosion whose entity list is cleared, then sends an emitter particle for
     * mode 0 or a single explosion particle otherwise.
     */
    private void triggerVisualExplosion(ServerLevel level, Entity attacker, Vec3 center, float visualRadius) {
        int particleMode = Config.EXPLOSION_PARTICLE_MODE.get();
        boolean soundEnabled = Config.EXPLOSION_SOUND_ENABLED.get();

        // The counter is decremented in finally, so an exception cannot leave damage suppression
        // switched on.
        if (particleMode == 3) {
            suppressExplosionDamageCounter.incrementAndGet();
            try {
                level.explode(attacker, level.damageSources().explosion(attacker, attacker),
                        null, center.x, center.y, center.z,
                        visualRadius, false, Level.ExplosionInteraction.NONE);
            } finally {
                suppressExplosionDamageCounter.decrementAndGet();
            }
            return;
        }

        // The explosion is removed from VISUAL_EXPLOSIONS in finally once it has detonated, so the
        // set does not keep growing.
        if (particleMode != 2) {
            Explosion explosion = new Explosion(level, attacker, center.x, center.y, center.z,
                    visualRadius, false, Explosion.BlockInteraction.KEEP);
            VISUAL_EXPLOSIONS.add(explosion);
            try {
                explosion.explode();
            } finally {
                VISUAL_EXPLOSIONS.remove(explosion);
            }

            if (particleMode == 0) {
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 1, 0, 0, 0, 0);
            } else {
                level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0, 0, 0, 0);
            }
        }

        // The pitch varies by up to 0.2 either side of 1.0.
        if (soundEnabled) {
            level.playSound(null, center.x, center.y, center.z,
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS,
                    4.0F,
                    1.0F + (level.random.nextFloat() - level.random.nextFloat()) * 0.2F);
        }
    }

    /**
     * Sets off a smaller blast at a wind-charged entity's stored position. Damage is the stored
     * amount times DETONATION_PERCENT with distance falloff, applied to living non-friendly
     * entities other than the detonated one. It queues a spread from the detonated entity when the
     * synergy setting holds.
     */
    private void executeDetonation(ServerLevel level,
                                   LivingEntity attacker,
                                   DetonationTask task,
                                   DamageSource explosionSource,
                                   boolean eclipseTriggered,
                                   boolean hasWindBurst) {
        // For example, 8 stored damage at 50 percent gives 4, and falloff 0.75 then deals 3.
        float detonationDamage = task.damageDealt() * Config.DETONATION_PERCENT.get().floatValue();
        if (detonationDamage <= 0) return;

        Vec3 center = task.pos();
        // May be null if the entity is gone. Then no entity is skipped in the loop and no spread
        // is queued.
        LivingEntity detonated = findLivingEntity(level, task.targetUUID());

        triggerVisualExplosion(level, attacker, center, 2.0f);

        double radius = Config.DETONATION_RADIUS;
        double r2 = radius * radius;
        AABB zone = new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);

        List<LivingEntity> targets = level.getEntitiesOfClass(
                LivingEntity.class, zone,
                e -> e.isAlive() && e.position().distanceToSqr(center) <= r2);

        List<UUID> detDamaged = new ArrayList<>();
        for (LivingEntity entity : targets) {
            if (entity == detonated) continue;
            if (isFriendly(entity, attacker)) continue;

            // Guarded so this damage does not start a Downburst in onLivingDamagePost.
            DOWNBURST_PROCESSING.add(entity.getUUID());
            try {
                double dist = entity.position().distanceTo(center);
                float falloff = Config.getDetonationFalloff(dist);
                entity.invulnerableTime = 0;
                if (entity.hurt(explosionSource, detonationDamage * falloff)) {
                    detDamaged.add(entity.getUUID());
                }
            } finally {
                DOWNBURST_PROCESSING.remove(entity.getUUID());
            }
        }

        if (hasWindBurst && Config.WIND_BURST_SYNERGY.get()
                && detonated != null && !detDamaged.isEmpty()) {
            PENDING_SPREAD.add(new SpreadTask(
                    attacker.getUUID(), detonated.getUUID(), detDamaged, eclipseTriggered));
        }
    }

    /**
     * Box query followed by a sphere test. The attacker is included when in range, and callers
     * filter it out with isFriendly.
     */
    private List<LivingEntity> collectTargetsInRange(ServerLevel level, Vec3 center) {
        double radius = Config.DOWNBURST_RADIUS;
        double r2 = radius * radius;
        AABB zone = new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius
        );
        return level.getEntitiesOfClass(
                LivingEntity.class, zone,
                e -> e.isAlive() && e.position().distanceToSqr(center) <= r2
        );
    }

    /**
     * The attacker is both the direct and the causing entity of the explosion damage.
     */
    private DamageSource buildExplosionDamageSource(ServerLevel level, Entity attacker) {
        return level.damageSources().explosion(attacker, attacker);
    }

    /**
     * The checks run in order and the first match returns true. Any pair that matches none of
     * them, including an entity with no owner, is treated as hostile.
     */
    private static boolean isFriendly(Entity entity, Entity attacker) {
        // 1.自己/直绑：持有者重砸不伤及自身
        if (entity == attacker) return true;

        // 2.跟随该攻击者的生物（宠物/召唤生物），不伤及
        if (entity instanceof TamableAnimal tamable
                && Objects.equals(tamable.getOwnerUUID(), attacker.getUUID())) return true;

        // 3.攻击者的主人，不伤及
        if (attacker instanceof OwnableEntity ownable
                && Objects.equals(ownable.getOwnerUUID(), entity.getUUID())) return true;

        // 4.共同拥有者的生物对互不伤及
        if (entity instanceof OwnableEntity ownableA
                && attacker instanceof OwnableEntity ownableB
                && ownableA.getOwnerUUID() != null
                && ownableA.getOwnerUUID().equals(ownableB.getOwnerUUID())) return true;

        // 5.同队友的玩家互不伤及
        if (attacker instanceof Player atk && entity instanceof Player tgt) {
            // A player with no team has no teammates, even if the target also has no team.
            if (atk.getTeam() != null && atk.getTeam().equals(tgt.getTeam())) return true;
        }

        // 6.复合检查：攻击者是玩家，目标是其队友的生物
        if (entity instanceof TamableAnimal tamable
                && attacker instanceof Player atk) {
            UUID ownerUUID = tamable.getOwnerUUID();
            if (ownerUUID != null && atk.getTeam() != null) {
                // getPlayerByUUID only finds players in the attacker's level, so an owner who is
                // offline or in another dimension does not count.
                Player owner = atk.level().getPlayerByUUID(ownerUUID);
                if (owner != null && atk.getTeam().equals(owner.getTeam())) return true;
            }
        }

        // 7.攻击者是一个被驯服的生物
        if (attacker instanceof TamableAnimal atkTameable) {
            UUID atkOwner = atkTameable.getOwnerUUID();

            if (atkOwner != null) {
                // 攻击者的所有者是目标
                if (atkOwner.equals(entity.getUUID())) return true;

                // 目标是所有者的队友
                if (entity instanceof Player tgt) {
                    Player owner = tgt.level().getPlayerByUUID(atkOwner);
                    if (owner != null && owner.getTeam() != null && owner.getTeam().equals(tgt.getTeam())) return true;
                }

                // 目标与攻击者是同一所有者
                if (entity instanceof TamableAnimal tgtTameable) {
                    UUID tgtOwner = tgtTameable.getOwnerUUID();

                    if (tgtOwner != null) {
                        if (tgtOwner.equals(atkOwner)) return true;

                        // 目标是攻击者主人的队友
                        Player tgtOwnerP = tgtTameable.level().getPlayerByUUID(tgtOwner);
                        Player atkOwnerP = atkTameable.level().getPlayerByUUID(atkOwner);

                        if (tgtOwnerP != null && atkOwnerP != null && atkOwnerP.getTeam() != null && atkOwnerP.getTeam().equals(tgtOwnerP.getTeam())) return true;
                    }
                }
            }
        }

        return false;
    }

    private void applyKnockback(LivingEntity target, Vec3 center) {
        // knockback takes the direction toward the source and pushes the other way.
        Vec3 dir = center.subtract(target.position());
        // Only the horizontal direction is used. When the target is almost exactly at the center,
        // both the push and the lift are skipped, which is the case for the primary target whose
        // position set the center.
        double hDist = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        if (hDist > 0.001) {
            target.knockback(0.4, dir.x / hDist, dir.z / hDist);
            target.setDeltaMovement(target.getDeltaMovement().add(0, 0.2, 0));
        }
    }

    /**
     * Armour damage reduction as a fraction. For example, armour 20, toughness 8 and damage 10
     * give max(4, 20 - 10/4) = 17.5, which divided by 25 is 0.7.
     */
    private float getArmorReduction(LivingEntity entity, float damage) {
        float defense = entity.getArmorValue();
        float toughness = (float) entity.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float inner = Math.max(defense / 5f, defense - damage / (2f + toughness / 4f));
        // The clamp to 20 already limits the result to 20/25, which is 0.8.
        float clamped = Math.clamp(inner, 0f, 20f);
        return Math.min(clamped / 25f, 0.8f);
    }

    /**
     * Factor on the pre-armour damage so that, after the computed reduction, the result equals
     * damage under a reduction lowered by 15 percent per Breach level. It returns 1 when there is
     * no Breach or no reduction, which also avoids dividing by zero.
     */
    private float getBreachMultiplier(LivingEntity target, float damage, int breachLevel) {
        if (breachLevel <= 0) return 1f;
        float armorReduction = getArmorReduction(target, damage);
        if (armorReduction <= 0) return 1f;
        float penetration = breachLevel * 0.15f;
        float effectiveReduction = armorReduction * Math.max(0f, 1f - penetration);
        // For example, a reduction of 0.7 with Breach 2 gives an effective reduction of 0.49 and a
        // factor of 0.51/0.3 = 1.7. Then 10 × 1.7 × 0.3 = 5.1, which is 10 × 0.51.
        return (1f - effectiveReduction) / (1f - armorReduction);
    }
}
