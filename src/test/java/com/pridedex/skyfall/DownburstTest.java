/*
 * Exercises the Downburst smash under the default config. It covers the explosion's damage and
 * falloff around the target, its interplay with armor and Breach, the allies it spares, the
 * detonation of wind-charged mobs, Wind Burst's end-of-tick spread of effects, fire and freeze,
 * and the clearing of per-entity records when the server stops. One client game is started for the
 * whole class, and its level records sounds and particles as strings. The helpers build players,
 * mobs and pets at 100 health and maces enchanted by position in a level list.
 */
package com.pridedex.skyfall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridedex.skyfall.event.ModEventHandler;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downburst with the default config; each test plays 100 blocks along x from the others. */
class DownburstTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        // Both static fields are filled before any test runs, and all tests share this game and
        // level.
        mc = Minecraft.start(gameDir);
        level = mc.getSingleplayerServer().overworld();
    }

    @Test
    void smashExplodesThroughArmorAndFalloffAndANormalHitDoesNot() {
        // mace(3, 0, 0, 2) is Downburst III and Breach II, with no Eclipse and no Wind Burst.
        Player player = smasher(100, mace(3, 0, 0, 2));
        Mob target = mob(101), near = mob(105), far = mob(110);
        target.getAttribute(Attributes.ARMOR).setBaseValue(5);
        // The level's sound and particle records are emptied so that only this smash's output is
        // compared.
        level.sounds.clear();
        level.particles.clear();
        player.attack(target);
        // 20 x (0.15 + 2 x 0.15) = 9, from the hit before armor. Armor 5 takes its floor of 4 %: the hit
        // leaves 19.2, and Breach II leaves 70 % of that 4 % on the explosion at the centre.
        assertEquals(100 - 19.2 - 9 * (1 - 0.04 * 0.7), target.getHealth(), 1e-3);
        // 4 blocks out the falloff is 1 - 0.65 x (4 - 2) / 6.
        assertEquals(100 - 9 * (1 - 0.65 * 2 / 6), near.getHealth(), 1e-3);
        assertTrue(near.getDeltaMovement().x > 0, "knocked away from the centre");
        // The mob 10 blocks out and the smashing player both stay at full health.
        assertEquals(List.of(100f, 100f), List.of(far.getHealth(), player.getHealth()));
        assertEquals(List.of("minecraft:explosion_emitter x1"), level.particles);
        assertEquals(List.of("minecraft:entity.generic.explode"), level.sounds);

        // With no fall the attack is a plain hit: the far mob loses just the 20 melee points and
        // no explosion follows.
        player.fallDistance = 0;
        player.attack(far);
        assertEquals(80, far.getHealth(), 1e-3);
    }

    @Test
    void explosionSparesFriendsOfAPlayerAndOfItsPet() {
        Player player = smasher(200, mace(1)), mate = put(new Player(level), 203), stranger = put(new Player(level), 204);
        player.setTeam(new PlayerTeam("blue"));
        mate.setTeam(new PlayerTeam("blue"));
        TamableAnimal pet = pet(202, player), strayPet = pet(207, stranger);
        // The attacker, two of its pets, its teammate and the teammate's pet must all stay at full
        // health after both smashes.
        List<LivingEntity> friends = List.of(player, pet, pet(201, player), mate, pet(205, mate));
        Mob victim = mob(206);
        player.attack(victim);
        // Then the pet smashes (a melee hit of its own): its owner, the owner's teammate and their pets are its friends.
        pet.setMainHandItem(mace(1));
        pet.fallDistance = 3;
        // Clearing the hurt cooldown left by the first hit lets the pet's hit land.
        victim.invulnerableTime = 0;
        // A PLAYER_ATTACK source with the pet as both direct and causing entity stands for the
        // pet's own melee hit.
        victim.hurt(level.damageSources().source(DamageTypes.PLAYER_ATTACK, pet, pet), 20);
        friends.forEach(e -> assertEquals(100, e.getHealth(), e.toString()));
        // Only the stranger, 2 blocks from the victim, and the stranger's pet, 1 block away, are
        // hurt.
        assertEquals(List.of(94f, 94f), List.of(stranger.getHealth(), strayPet.getHealth()));
    }

    @Test
    void windChargedTargetDetonatesAfterTheExplosion() {
        // Downburst III gives a 9-point explosion: 20 x 0.45.
        Player player = smasher(500, mace(3));
        Mob target = mob(501), charged = mob(505), beyond = mob(508);
        charged.addEffect(new MobEffectInstance(MobEffects.WIND_CHARGED, 100, 0, false, true, true));
        TamableAnimal pet = pet(506, player);
        player.attack(target);
        // The charged mob is 4 blocks from the target, so it took the explosion scaled by 1 - 0.65
        // x 2 / 6, about 7.05. Half of that, about 3.5, goes off at it.
        double dealt = 9 * (1 - 0.65 * 2 / 6);
        // Half of what the charged mob took goes off at it over 4 blocks, sparing it and the pet.
        assertFalse(charged.hasEffect(MobEffects.WIND_CHARGED));
        assertEquals(100 - dealt, charged.getHealth(), 1e-3);
        // The target lost 20 to the hit and 9 at the explosion's centre, then the whole half of
        // the detonation, although it stands 4 blocks from the charged mob.
        assertEquals(100 - 29 - dealt / 2, target.getHealth(), 1e-3);
        // Seven blocks from the target, the mob beyond got 9 x (1 - 0.65 x 5 / 6), about 4.1, from
        // the explosion. At 3 blocks from the charged mob it also took the whole detonation share.
        assertEquals(100 - 9 * (1 - 0.65 * 5 / 6) - dealt / 2, beyond.getHealth(), 1e-3);
        assertEquals(100, pet.getHealth());
    }

    @Test
    void windBurstSpreadsEffectsFireAndFreezeAtTheEndOfTheTick() {
        Player player = smasher(600, mace(1, 1, 1));
        Mob target = mob(601), plain = mob(603), other = mob(604);
        target.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0, false, true, true));
        target.setRemainingFireTicks(60);
        plain.setTicksFrozen(40);
        plain.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0, false, true, true));
        plain.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0, false, true, true));
        player.attack(target);
        // Nothing has spread yet; the transfer waits for the end of the tick.
        assertFalse(plain.hasEffect(MobEffects.POISON));
        mc.tick();
        // Poison spreads, fire only thaws the frozen mob, and the Eclipse smash takes its shortest buff.
        assertTrue(plain.hasEffect(MobEffects.POISON));
        // The target's fire reached the mob frozen for 40 ticks and only cleared its freeze,
        // leaving it unlit.
        assertEquals(List.of(0, 0), List.of(plain.getTicksFrozen(), plain.getRemainingFireTicks()));
        // Speed, 100 ticks, was the shortest buff and was stripped, while regeneration, 200 ticks,
        // remains.
        assertEquals(List.of(false, true), List.of(plain.hasEffect(MobEffects.MOVEMENT_SPEED), plain.hasEffect(MobEffects.REGENERATION)));
        // The mob with nothing on it took the target's 60 remaining fire ticks.
        assertEquals(60, other.getRemainingFireTicks());

        Mob frozen = mob(611), burning = mob(613), dry = mob(614);
        frozen.setTicksFrozen(80);
        burning.setRemainingFireTicks(30);
        // The player moves into a fresh band next to the frozen target and falls again for a
        // second smash.
        player.setPos(610, 0, 0);
        player.fallDistance = 3;
        player.attack(frozen);
        mc.tick();
        // Freeze spreading from the target puts the burning mob out, setting its fire ticks to -1,
        // and does not freeze it. The dry mob takes the full 80 frozen ticks.
        assertEquals(List.of(-1, 0), List.of(burning.getRemainingFireTicks(), burning.getTicksFrozen()));
        assertEquals(80, dry.getTicksFrozen());
    }

    @Test
    void serverStopForgetsEveryEntityRecord() {
        Player player = smasher(700, mace(1, 1));
        Mob buffed = mob(701), guarded = mob(720);
        MobEffectInstance regen = new MobEffectInstance(MobEffects.REGENERATION, 200, 0, false, true, true);
        buffed.addEffect(regen);
        // The Eclipse smash strips buffed's regeneration and blocks it, so adding the same effect
        // again is refused.
        player.attack(buffed);
        // A refused smash leaves its fall recorded.
        guarded.invulnerableTime = 20;
        player.fallDistance = 3;
        player.attack(guarded);
        assertFalse(buffed.addEffect(regen));

        // Stopping the server clears the gloom caster map, the buff block and the recorded fall,
        // as the three checks after it show.
        mc.getSingleplayerServer().stop();
        assertTrue(ModEventHandler.GLOOM_CASTER.isEmpty());
        assertTrue(buffed.addEffect(regen));
        // With no fall and the old record gone, the attack on a new mob is a plain 20-point hit,
        // so the fall left by the refused smash is not reused.
        player.fallDistance = 0;
        Mob next = mob(740);
        player.attack(next);
        assertEquals(80, next.getHealth(), 1e-3);
    }

    /**
     * Sets 100 maximum and current health, places the entity on the x axis and adds it to the
     * level.
     */
    private static <T extends LivingEntity> T put(T entity, double x) {
        entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        entity.setHealth(100);
        entity.setPos(x, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    private static Mob mob(double x) {
        return put(new Mob(level), x);
    }

    /**
     * Tames the pet by storing its owner's UUID.
     */
    private static TamableAnimal pet(double x, LivingEntity owner) {
        TamableAnimal pet = put(new TamableAnimal(level), x);
        pet.setOwnerUUID(owner.getUUID());
        return pet;
    }

    /** A player with 20 attack damage, 3 blocks into a fall. */
    private static Player smasher(double x, ItemStack mace) {
        Player player = put(new Player(level), x);
        player.setMainHandItem(mace);
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(20);
        player.fallDistance = 3;
        return player;
    }

    /** A mace with Downburst, Eclipse, Wind Burst and Breach at these levels (0: without). */
    private static ItemStack mace(int... levels) {
        ItemStack mace = new ItemStack("mace");
        String[] ids = {"sky_fall:downburst", "sky_fall:eclipse", "minecraft:wind_burst", "minecraft:breach"};
        for (int i = 0; i < levels.length; i++) {
            // Each id is split at its colon into a namespace and a path.
            String[] id = ids[i].split(":");
            if (levels[i] > 0) mace.enchant(RegistryAccess.GAME.registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(
                    ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath(id[0], id[1]))), levels[i]);
        }
        return mace;
    }
}
