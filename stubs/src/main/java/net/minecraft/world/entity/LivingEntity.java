// Stand-in for Minecraft's LivingEntity: health, armor, attributes, effects, damage, death, gliding and fall damage.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private ItemStack mainHand = ItemStack.EMPTY;
    private boolean fallFlying;
    private float health;

    public LivingEntity(Level level) {
        super(level);
        for (Attribute attribute : List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            addAttribute(attribute);
        }
        health = getMaxHealth();
    }

    protected void addAttribute(Attribute attribute) {
        attributes.put(attribute, new AttributeInstance(attribute));
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.get(attribute).getValue();
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0, getMaxHealth());
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void startFallFlying() {
        fallFlying = true;
    }

    /**
     * Refused while dead or invulnerable (more than 10 of the 20 ticks after a hit left) or when
     * LivingIncomingDamageEvent is cancelled; armor reduces the damage, LivingDamageEvent.Pre may
     * change it, then health drops and Post follows. Health reaching 0 is a death.
     */
    public boolean hurt(DamageSource source, float amount) {
        // A stronger hit while invulnerable is refused too; Minecraft deals its excess over the
        // last hit.
        if (level().isClientSide() || !isAlive() || invulnerableTime > 10) return false;
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source)).isCanceled()) return false;
        // Armor cuts every damage type here, fall too; Minecraft skips types tagged to bypass
        // armor and adds protection, resistance and absorption.
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float absorbed = Math.min(20f, Math.max(armor / 5f, armor - amount / (2f + toughness / 4f)));
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(
                new LivingDamageEvent.Pre(this, source, amount, amount * (1f - absorbed / 25f)));
        float damage = Math.max(0f, pre.getNewDamage());
        health = Math.max(0f, health - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage));
        invulnerableTime = 20;
        if (health <= 0f && super.isAlive()) {
            // Removed at once; in Minecraft a dead entity is not removed at once, and a totem may
            // save it.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(this));
            discard();
        }
        return true;
    }

    /** Vanilla's knockback: (x, z) points from this entity toward the source, and the push goes the other way. */
    public void knockback(double strength, double x, double z) {
        Vec3 towardSource = new Vec3(x, 0, z);
        // No knockback resistance or LivingKnockBackEvent here, unlike Minecraft with NeoForge.
        if (towardSource.lengthSqr() < 1.0E-5) return;
        Vec3 push = towardSource.scale(strength / towardSource.length());
        Vec3 old = getDeltaMovement();
        setDeltaMovement(new Vec3(old.x / 2 - push.x, getY() <= 0 ? Math.min(0.4, old.y / 2 + strength) : old.y, old.z / 2 - push.z));
    }

    /** Applicable may refuse the effect; a new one is stored and started, an existing one is replaced by a stronger or longer one. */
    public boolean addEffect(MobEffectInstance instance) {
        // No MobEffectEvent.Added is posted here, unlike NeoForge.
        MobEffectEvent.Applicable applicable = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance));
        if (applicable.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            instance.getEffect().value().onEffectAdded(this, instance.getAmplifier());
            return true;
        }
        // A weaker, longer effect is dropped; Minecraft keeps it hidden to resume once the
        // stronger one ends.
        if (instance.getAmplifier() > old.getAmplifier()
                || instance.getAmplifier() == old.getAmplifier() && instance.getDuration() > old.getDuration()) {
            activeEffects.put(instance.getEffect(), instance);
            return true;
        }
        return false;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect);
        if (instance == null) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance)).isCanceled()) return false;
        activeEffects.remove(effect);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    /** Effects tick first (an effect that runs out posts Expired), then the entity moves. */
    @Override
    public void tick() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!isAlive() || activeEffects.get(instance.getEffect()) != instance) continue;
            if (!instance.tick(this) && activeEffects.remove(instance.getEffect(), instance)) {
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
            }
        }
        if (isAlive()) super.tick();
    }

    /** Ends gliding and posts LivingFallEvent; unless cancelled, takes (distance - 3) x multiplier as fall damage. */
    @Override
    protected void land() {
        fallFlying = false;
        LivingFallEvent fall = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, 1.0F));
        // Not rounded up as in Minecraft: 4.5 blocks gives 1.5 damage, not 2.
        float damage = (fall.getDistance() - 3.0F) * fall.getDamageMultiplier();
        if (!fall.isCanceled() && damage > 0) hurt(damageSources().source(DamageTypes.FALL), damage);
        super.land();
    }
}
