/*
 * Runs a harmful status effect on the server that blinds, slows, weakens jumps, suppresses mob
 * targeting and deals periodic damage. onEffectAdded sets the entity's entry in TICK_COUNTER to 0
 * and applies the first round of modifiers. applyEffectTick then advances that counter every tick
 * and uses it to time the target-clearing window, the drain damage and a refresh every 10 ticks.
 * Drain damage is credited to a caster looked up in ModEventHandler.GLOOM_CASTER, and the expected
 * amount sits in ModEventHandler.GLOOM_DRAIN_EXPECTED while the hurt call runs. Each refresh
 * method removes its own modifier id before adding one, so repeated calls don't stack.
 */
package com.pridedex.skyfall.effect;

import com.pridedex.skyfall.Config;
import com.pridedex.skyfall.MaceSkyfall;
import com.pridedex.skyfall.event.ModEventHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class GloomEffect extends MobEffect {

    /**
     * Fixed modifier ids let each refresh method find and replace just the modifier this effect
     * added.
     */
    public static final ResourceLocation SPEED_MOD_ID =
            ResourceLocation.fromNamespaceAndPath("sky_fall", "gloom_speed");
    public static final ResourceLocation JUMP_MOD_ID =
            ResourceLocation.fromNamespaceAndPath("sky_fall", "gloom_jump");
    public static final ResourceLocation FOLLOW_RANGE_MOD_ID =
            ResourceLocation.fromNamespaceAndPath("sky_fall", "gloom_follow");

    /**
     * Used to fetch this effect's own holder, so the code can read the entity's current instance
     * and its remaining duration.
     */
    private static final ResourceKey<MobEffect> SELF_KEY = ResourceKey.create(
            Registries.MOB_EFFECT,
            ResourceLocation.fromNamespaceAndPath("sky_fall", "gloom")
    );

    /**
     * Ticks since the effect was added, keyed by entity UUID; onEffectAdded stores 0, so the first
     * applyEffectTick sees 1.
     */
    public static final Map<UUID, Integer> TICK_COUNTER = new ConcurrentHashMap<>();

    public GloomEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B0000);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int tick, int amp) {
        // Returning true makes applyEffectTick run every tick; timing comes from TICK_COUNTER
        // instead.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amp) {
        if (entity.level().isClientSide()) return true;
        // The amplifier is zero-based, so amplifier 0 is level 1 for the sight, speed, jump and
        // drain lookups.
        int level = amp + 1;

        int tick = TICK_COUNTER.merge(entity.getUUID(), 1, Integer::sum);
        int drainInterval = Config.getDrainIntervalTicks();

        if (entity instanceof Mob mob) {
            // For ticks 1 to 10 a mob drops its target and keeps 1% follow range (level 0); on
            // tick 11 the range switches to the level's sight factor.
            if (tick <= 10) {
                mob.setTarget(null);
                refreshFollowRangeModifier(entity, 0);
            }
            if (tick == 11) {
                refreshFollowRangeModifier(entity, level);
            }
        }

        // A non-positive interval turns drain off; with an interval of 20, damage lands on ticks
        // 20, 40, 60 and so on.
        if (drainInterval > 0 && tick % drainInterval == 0) {
            float dmg = Config.getGloomDrainDamage(level, entity.getMaxHealth());
            if (dmg > 0) {
                DamageSource source = buildGloomDrainSource(entity);
                // The expected amount is readable only while hurt runs; the finally block clears
                // it even if hurt throws.
                ModEventHandler.GLOOM_DRAIN_EXPECTED.put(entity.getUUID(), dmg);
                try {
                    entity.hurt(source, dmg);
                } finally {
                    ModEventHandler.GLOOM_DRAIN_EXPECTED.remove(entity.getUUID());
                }
            }
        }

        // Every 10 ticks, blindness is reapplied with this effect's remaining duration so both end
        // together. Speed and jump are refreshed, and follow range only once the opening window is
        // over.
        if (tick % 10 == 0) {
            Holder.Reference<MobEffect> selfHolder = entity.level().registryAccess()
                    .registryOrThrow(Registries.MOB_EFFECT)
                    .getHolderOrThrow(SELF_KEY);
            MobEffectInstance self = entity.getEffect(selfHolder);
            if (self != null) {
                int remaining = self.getDuration();
                entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, remaining, 0,
                        false, false, false));
                refreshSpeedModifier(entity, level);
                refreshJumpModifier(entity, level);
                if (tick > 10 && entity instanceof Mob) {
                    refreshFollowRangeModifier(entity, level);
                }
            }
        }
        return true;
    }

    @Override
    public void onEffectAdded(LivingEntity entity, int amp) {
        super.onEffectAdded(entity, amp);
        int level = amp + 1;
        if (entity.level().isClientSide()) return;
        TICK_COUNTER.put(entity.getUUID(), 0);
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            refreshFollowRangeModifier(entity, 0);
        }
        Holder.Reference<MobEffect> selfHolder = entity.level().registryAccess()
                .registryOrThrow(Registries.MOB_EFFECT)
                .getHolderOrThrow(SELF_KEY);
        MobEffectInstance self = entity.getEffect(selfHolder);
        if (self != null) {
            int remaining = self.getDuration();
            entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, remaining, 0,
                    false, false, false));
            refreshSpeedModifier(entity, level);
            refreshJumpModifier(entity, level);
        }
    }

    /**
     * Looks for the caster first among online players, then among entities in this level. If
     * neither is found, the damage has no attacker.
     */
    private static DamageSource buildGloomDrainSource(LivingEntity entity) {
        UUID casterUUID = ModEventHandler.GLOOM_CASTER.get(entity.getUUID());
        LivingEntity caster = null;
        if (casterUUID != null && entity.level() instanceof ServerLevel sl) {
            Player player = sl.getServer()
                    .getPlayerList().getPlayer(casterUUID);
            if (player != null) {
                caster = player;
            } else {
                Entity e = sl.getEntity(casterUUID);
                if (e instanceof LivingEntity le) caster = le;
            }
        }
        if (caster != null) {
            return entity.damageSources().source(MaceSkyfall.GLOOM_DRAIN_KEY, caster, caster);
        }
        return entity.damageSources().source(MaceSkyfall.GLOOM_DRAIN_KEY);
    }

    /**
     * Share of normal follow range kept per level; any level above 3 keeps 5%.
     */
    private static double getSightFactor(int level) {
        return switch (level) {
            case 1 -> 0.50;
            case 2 -> 0.35;
            case 3 -> 0.20;
            default -> 0.05;
        };
    }

    public static void refreshFollowRangeModifier(LivingEntity entity, int level) {
        if (!(entity instanceof Mob)) return;
        AttributeInstance attr = entity.getAttribute(Attributes.FOLLOW_RANGE);
        if (attr == null) return;
        attr.removeModifier(FOLLOW_RANGE_MOD_ID);
        // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so level 2 gives 0.35 -
        // 1.0 = -0.65 and keeps 35%; level 0 or below keeps 1%.
        double factor = (level <= 0) ? 0.01 : getSightFactor(level);
        if (factor < 1.0) {
            attr.addTransientModifier(new AttributeModifier(FOLLOW_RANGE_MOD_ID,
                    factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public static void refreshSpeedModifier(LivingEntity entity, int level) {
        AttributeInstance attr = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        attr.removeModifier(SPEED_MOD_ID);
        // A penalty of 0.3 adds -0.3 and leaves 70% of movement speed; zero or less adds nothing,
        // so the removal above restores full speed.
        double penalty = Config.getSpeedPenalty(level);
        if (penalty > 0) {
            attr.addTransientModifier(new AttributeModifier(SPEED_MOD_ID,
                    -penalty, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public static void refreshJumpModifier(LivingEntity entity, int level) {
        AttributeInstance attr = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (attr == null) return;
        attr.removeModifier(JUMP_MOD_ID);
        double factor = Config.getJumpFactor(level);
        // A factor of 1.0 or more adds no modifier, leaving jump strength at its base value.
        if (factor < 1.0) {
            attr.addTransientModifier(new AttributeModifier(JUMP_MOD_ID,
                    factor - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
