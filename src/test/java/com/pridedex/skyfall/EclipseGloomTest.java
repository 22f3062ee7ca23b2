/*
 * Tests the Eclipse enchantment and its Gloom effect under a config written before start with
 * round durations. Normal hits and smashes apply Gloom for set times, and smashes also strip and
 * block the target's shortest buffs. Gloom blinds, slows, drains health on an interval credited to
 * its caster, and makes mobs drop their target. Cleanup is checked through state shared with the
 * mod, all keyed by entity UUID: the tick counter in GloomEffect and the caster map in the
 * handler, along with the attribute modifiers and blindness. It is checked after expiry, removal,
 * death, logout and discard. One server serves the class; ticks runs it a set number of server
 * ticks, and attacker places a fresh player holding an Eclipse mace at a given level.
 */
package com.pridedex.skyfall;

import static org.junit.jupiter.api.Assertions.*;

import com.pridedex.skyfall.effect.GloomEffect;
import com.pridedex.skyfall.event.ModEventHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config: Gloom 3 s + 1 s per Eclipse level (smash 6 s + 2 s), buffs blocked 1 s, a drain every 20 ticks. */
class EclipseGloomTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;
    static ServerLevel level;
    static Holder<MobEffect> gloom;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/sky_fall-common.toml"), """
                [Eclipse]
                gloomNormalBaseDuration = 3.0
                gloomNormalPerLevel = 1.0
                gloomSmashBaseDuration = 6.0
                gloomSmashPerLevel = 2.0
                effectBlockDuration = 1.0
                gloomDrainInterval = 1.0
                """);
        server = Minecraft.start(gameDir).getSingleplayerServer();
        level = server.overworld();
        // The registered Gloom effect, looked up by the mod's id, for tests that apply or query it
        // directly.
        gloom = RegistryAccess.GAME.registryOrThrow(Registries.MOB_EFFECT).getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT, id("gloom")));
    }

    @Test
    void eclipseHitGlooms() {
        Player player = attacker(3);
        LivingEntity target = spawn(new LivingEntity(level));
        player.attack(target);
        assertEquals(1, target.getEffect(gloom).getAmplifier()); // level (3 + 1) / 2
        assertEquals(100, target.getEffect(gloom).getDuration()); // 3 s + 2 x 1 s
        // The handler records the attacker as the target's Gloom caster, under the target's UUID.
        assertEquals(player.getUUID(), ModEventHandler.GLOOM_CASTER.get(target.getUUID()));
    }

    @Test
    void smashStripsShortestBuffsAndBlocksThem() {
        Player player = attacker(1);
        LivingEntity target = spawn(new LivingEntity(level));
        target.addEffect(effect(MobEffects.MOVEMENT_SPEED, 300, 0));
        target.addEffect(effect(MobEffects.REGENERATION, 100, 0));
        // Poison is harmful, not a buff, so the smash never strips it. Regeneration, 100 ticks, is
        // the shortest buff.
        target.addEffect(effect(MobEffects.POISON, 50, 0));
        // A fall of 2 is over the 1.5 threshold, so this hit counts as a smash.
        player.fallDistance = 2;
        player.attack(target);
        // The smash duration is 6 s + 2 s x (1 - 1) = 6 s, or 120 ticks, at Eclipse I.
        assertEquals(120, target.getEffect(gloom).getDuration());
        assertFalse(target.hasEffect(MobEffects.REGENERATION));
        assertTrue(target.hasEffect(MobEffects.MOVEMENT_SPEED) && target.hasEffect(MobEffects.POISON));
        // The block lasts 1 s, or 20 ticks. After 19 ticks regeneration is still refused; after
        // the 20th it is accepted again.
        ticks(19);
        assertFalse(target.addEffect(effect(MobEffects.REGENERATION, 100, 0)));
        ticks(1);
        assertTrue(target.addEffect(effect(MobEffects.REGENERATION, 100, 0)));
    }

    @Test
    void smashNeedsThisAttacksFallOverOneAndAHalfWithoutGliding() {
        Player player = attacker(1);
        LivingEntity shielded = spawn(new LivingEntity(level));
        // A hurt cooldown of 20 makes the shielded entity refuse the hit.
        shielded.invulnerableTime = 20;
        player.fallDistance = 5; // lands no damage, so its fall must not carry over
        player.attack(shielded);
        // Each attack must give the normal 3 s, or 60 ticks. The three cases are no fall, a fall
        // of exactly 1.5 that is not over the threshold, and a fall of 5 while gliding.
        for (float fall : new float[]{0, 1.5F, 5}) {
            LivingEntity target = spawn(new LivingEntity(level));
            player.fallDistance = fall;
            if (fall == 5) player.startFallFlying();
            player.attack(target);
            assertEquals(60, target.getEffect(gloom).getDuration(), "fall " + fall);
        }
    }

    @Test
    void gloomDrainsAndHinders() {
        Player player = attacker(1);
        LivingEntity target = spawn(new LivingEntity(level));
        // Armor 20 shows that the drain below ignores armor: it takes exactly 2.
        target.getAttribute(Attributes.ARMOR).setBaseValue(20);
        List<DamageSource> sources = new ArrayList<>();
        // Records every damage source that lands on the target. Entry 0 is the melee hit, and
        // entry 1 is the first drain.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
            if (e.getEntity() == target) sources.add(e.getSource());
        });
        player.attack(target);
        float health = target.getHealth();
        assertEquals(target.getEffect(gloom).getDuration(), target.getEffect(MobEffects.BLINDNESS).getDuration());
        // At level 1 Gloom cuts movement speed by 15 % and jump strength by 25 %, from bases of
        // 0.1 and 0.42.
        assertEquals(0.1 * 0.85, target.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(0.42 * 0.75, target.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9);
        // No drain comes until the 20-tick interval completes.
        ticks(19);
        assertEquals(health, target.getHealth());
        ticks(1);
        assertEquals(health - 2, target.getHealth(), 1e-4);
        // The drain uses the mod's gloom-drain damage type and is credited to the player who cast
        // it.
        assertTrue(sources.get(1).is(MaceSkyfall.GLOOM_DRAIN_KEY));
        assertSame(player, sources.get(1).getEntity());
    }

    @Test
    void drainByLevelAndMaxHealth() {
        // Gloom is applied directly with amplifier level - 1, and each row is checked after a
        // single 20-tick interval.
        float[][] cases = {{20, 6, 10}, {200, 3, 12}, {200, 6, 20}}; // max health, level, drain
        List<LivingEntity> targets = new ArrayList<>();
        for (float[] c : cases) {
            LivingEntity target = spawn(new LivingEntity(level));
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(c[0]);
            target.setHealth(c[0]);
            target.addEffect(effect(gloom, 100, (int) c[1] - 1));
            targets.add(target);
        }
        ticks(20);
        for (int i = 0; i < 3; i++) assertEquals(cases[i][0] - cases[i][2], targets.get(i).getHealth(), 1e-4);
    }

    @Test
    void drainForAMobAndThornsOfTheDrainedAreCancelled() {
        LivingEntity mobsTarget = spawn(new LivingEntity(level));
        mobsTarget.addEffect(effect(gloom, 100, 0));
        // The recorded caster is a mob, and the target still ends at 20 health after the interval.
        ModEventHandler.GLOOM_CASTER.put(mobsTarget.getUUID(), spawn(new Mob(level)).getUUID());
        Player player = attacker(1);
        LivingEntity wearer = spawn(new LivingEntity(level));
        List<Boolean> thornsLanded = new ArrayList<>();
        // Each time the wearer is damaged, a thorns hit is sent back at the player, and whether it
        // landed is recorded.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
            if (e.getEntity() == wearer) thornsLanded.add(player.hurt(level.damageSources().source(DamageTypes.THORNS, wearer, wearer), 1));
        });
        player.attack(wearer);
        ticks(20);
        // Clearing the wearer's hurt cooldown lets the second melee hit land and fire the listener
        // again.
        wearer.invulnerableTime = 0;
        player.attack(wearer);
        assertEquals(20, mobsTarget.getHealth());
        assertEquals(List.of(true, false, true), thornsLanded); // melee hits' thorns land, the drain's do not
    }

    @Test
    void mobLosesTargetThenFollowRangeAndPenaltiesAreRefreshed() {
        // Eclipse V gives Gloom level (5 + 1) / 2 = 3.
        Player player = attacker(5);
        Mob mob = spawn(new Mob(level));
        mob.setTarget(player);
        player.attack(mob);
        assertNull(mob.getTarget());
        // Right after the hit, follow range is cut to 1 % of 32.
        assertEquals(32 * 0.01, mob.getAttributeValue(Attributes.FOLLOW_RANGE), 1e-9);
        // For ten ticks any new target is cleared each tick. On the eleventh tick the mob keeps
        // it.
        for (int tick = 1; tick <= 10; tick++) {
            mob.setTarget(player);
            ticks(1);
            assertNull(mob.getTarget(), "tick " + tick);
        }
        mob.setTarget(player);
        ticks(1);
        assertSame(player, mob.getTarget());
        assertEquals(32 * 0.20, mob.getAttributeValue(Attributes.FOLLOW_RANGE), 1e-9); // level 3
        // Blindness and the speed modifier are removed by hand, and within nine more ticks Gloom
        // puts both back, with the speed cut now 30 % at level 3.
        mob.removeEffect(MobEffects.BLINDNESS);
        mob.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(GloomEffect.SPEED_MOD_ID);
        ticks(9);
        assertTrue(mob.hasEffect(MobEffects.BLINDNESS));
        assertEquals(0.1 * 0.70, mob.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void expiryCleansUp() {
        Mob mob = spawn(new Mob(level));
        attacker(1).attack(mob);
        ticks(59);
        assertTrue(mob.hasEffect(gloom));
        ticks(1);
        assertFalse(mob.hasEffect(gloom));
        assertCleanedUp(mob);
    }

    @Test
    void removalDeathLogoutAndLeavingCleanUp() {
        // The four targets cover effect removal, death, logout and discard. The third is a player
        // so that it can be taken off the player list.
        List<LivingEntity> targets = List.of(spawn(new Mob(level)), spawn(new Mob(level)), attacker(0), spawn(new Mob(level)));
        Player caster = attacker(1);
        targets.forEach(caster::attack);
        targets.get(0).removeEffect(gloom);
        targets.get(1).invulnerableTime = 0;
        // Fall damage of 100 with the hurt cooldown cleared kills the second target.
        targets.get(1).hurt(level.damageSources().source(DamageTypes.FALL), 100);
        server.getPlayerList().remove((Player) targets.get(2));
        targets.get(3).discard();
        // A full drain interval passes so that any per-tick cleanup has run before the checks.
        ticks(20);
        assertFalse(targets.get(1).isAlive());
        targets.forEach(EclipseGloomTest::assertCleanedUp);
    }

    @Test
    void inventoryHidesBlindnessWhileGloomed() {
        Player player = Minecraft.getInstance().player;
        attacker(1).attack(player);
        MobEffectInstance blindness = player.getEffect(MobEffects.BLINDNESS);
        // The inventory lists only Gloom and hides the blindness that came with it, which stays on
        // the player as the same instance.
        assertEquals(List.of("sky_fall:gloom"), render());
        assertSame(blindness, player.getEffect(MobEffects.BLINDNESS));
        player.removeEffect(gloom);
        player.addEffect(effect(MobEffects.BLINDNESS, 100, 0));
        // Without Gloom, a blindness effect is listed as usual.
        assertEquals(List.of("minecraft:blindness"), render());
        // The shared client player is left with no effects for later tests.
        player.removeEffect(MobEffects.BLINDNESS);
    }

    private static List<String> render() {
        // The effect entries that the inventory screen renders are collected in graphics.lines.
        GuiGraphics graphics = new GuiGraphics();
        new EffectRenderingInventoryScreen().render(graphics, 0, 0, 0);
        return graphics.lines;
    }

    /**
     * Checks every trace Gloom leaves: blindness, the three attribute modifiers and both
     * UUID-keyed maps. Only mobs are checked for the follow-range modifier.
     */
    private static void assertCleanedUp(LivingEntity entity) {
        assertFalse(entity.hasEffect(MobEffects.BLINDNESS));
        assertNull(entity.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(GloomEffect.SPEED_MOD_ID));
        assertNull(entity.getAttribute(Attributes.JUMP_STRENGTH).getModifier(GloomEffect.JUMP_MOD_ID));
        if (entity instanceof Mob) assertNull(entity.getAttribute(Attributes.FOLLOW_RANGE).getModifier(GloomEffect.FOLLOW_RANGE_MOD_ID));
        assertFalse(GloomEffect.TICK_COUNTER.containsKey(entity.getUUID()));
        assertFalse(ModEventHandler.GLOOM_CASTER.containsKey(entity.getUUID()));
    }

    private static Player attacker(int eclipse) {
        Player player = new Player(level);
        ItemStack mace = new ItemStack("mace");
        mace.enchant(RegistryAccess.GAME.registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id("eclipse"))), eclipse);
        player.setMainHandItem(mace);
        // Placing the player on the player list lets tests remove it again as a logout.
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static <T extends LivingEntity> T spawn(T entity) {
        level.addFreshEntity(entity);
        return entity;
    }

    private static MobEffectInstance effect(Holder<MobEffect> effect, int duration, int amplifier) {
        return new MobEffectInstance(effect, duration, amplifier, false, true, true);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MaceSkyfall.MODID, path);
    }

    /**
     * Each step is one full server tick.
     */
    private static void ticks(int count) {
        for (int i = 0; i < count; i++) server.tickServer();
    }
}
