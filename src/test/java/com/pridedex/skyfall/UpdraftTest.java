/*
 * Tests the Updraft enchantment. A key press on the client sends one payload, which the server
 * handles on its next tick: it launches the player, pushes and wind-charges nearby entities, or
 * boosts a gliding player toward where it looks, and then a 26-tick cooldown follows. Other tests
 * cover a damaging fall turned into a burst, fall damage after a burst counted from the burst's
 * height, and the deflection of projectiles during a burst or a glide boost. One client game
 * serves the class. player clears every entity from the level and places a fresh player with an
 * Updraft mace, so each test starts alone with empty sound and particle lists, and bursts counts
 * wind-burst sounds as the number of launches.
 */
package com.pridedex.skyfall;

import static org.junit.jupiter.api.Assertions.*;

import com.pridedex.skyfall.event.ModEventHandler;
import com.pridedex.skyfall.network.UpdraftPayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdraftTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;
    static MinecraftServer server;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        mc = Minecraft.start(gameDir);
        server = mc.getSingleplayerServer();
        level = server.overworld();
    }

    @Test
    @SuppressWarnings("unchecked")
    void keySendsOnePayloadPerPressHandledOnTheNextServerTick() {
        KeyMapping key = Minecraft.KEY_MAPPINGS.stream().filter(k -> k.getName().equals("key.sky_fall.updraft")).findFirst().orElseThrow();
        assertEquals("key.categories.sky_fall", key.getCategory());
        Player p = player(0);
        // With a plain mace that has no Updraft, a press produces no burst.
        p.setMainHandItem(new ItemStack("mace"));
        press(p);
        assertEquals(0, bursts());

        var id = UpdraftPayload.TYPE.id();
        var real = PayloadRegistrar.SERVER_BOUND.get(id);
        List<UpdraftPayload> sent = new ArrayList<>();
        // Wraps the registered server-bound handler so that each payload is recorded before being
        // passed on. The finally block puts the original back.
        PayloadRegistrar.SERVER_BOUND.put(id, new PayloadRegistrar.ServerBound<UpdraftPayload>(UpdraftPayload.STREAM_CODEC,
                (payload, context) -> { sent.add(payload); ((IPayloadHandler<UpdraftPayload>) real.handler()).handle(payload, context); }));
        try {
            p.setMainHandItem(mace());
            // Two presses before one client tick both go out on that tick.
            mc.pressKey(71);
            mc.pressKey(71);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            assertEquals(2, sent.size());
            assertEquals(0, bursts());
            // Handling waits for the server tick, and only one of the two payloads becomes a
            // burst.
            server.tickServer();
            assertEquals(1, bursts());
            assertTrue(p.getY() > 0);
            // Another client tick with no new press sends nothing more.
            mc.tick();
            assertEquals(2, sent.size());
        } finally {
            PayloadRegistrar.SERVER_BOUND.put(id, real);
        }
    }

    @Test
    void groundPressLaunchesPushesWindChargesAndSends() {
        Player p = player(0);
        charge(p, 1000);
        Mob mob = at(new Mob(level), 1, 0, 0);
        press(p);
        // After one tick the player has risen by the launch speed 1.0248 less 0.08 gravity, times
        // 0.98 drag, about 0.925.
        assertEquals((1.0248 - 0.08) * 0.98, p.getY(), 1e-9);
        // The mob at x = 1 is pushed 1.0248 outward, to 2.0248.
        assertEquals(2.0248, mob.position().x, 1e-9);
        // The mob was charged for 100 ticks, and one tick has passed since.
        assertEquals(99, mob.getEffect(MobEffects.WIND_CHARGED).getDuration());
        assertEquals(List.of("minecraft:entity.wind_charge.wind_burst"), level.sounds);
        assertEquals(List.of("minecraft:gust x20", "minecraft:gust_emitter_large x5"), level.particles);
    }

    @Test
    void burstReachesOnly2point4BlocksAndChargesOnlyHostileLivingWithoutFull5s() {
        Player p = player(0);
        charge(p, 1000);
        Mob edge = at(new Mob(level), 0, 0, 2.4);
        // The corner mob is √(1.7² + 1.7²), about 2.404 blocks away, just past the 2.4 reach.
        Mob corner = at(new Mob(level), 1.7, 0, 1.7);
        // At zero distance there is no direction to push, so its velocity stays zero.
        Mob same = at(new Mob(level), 0, 0, 0);
        Mob fading = at(new Mob(level), -1, 0, 0);
        // The fading mob has only 50 of the full 100 ticks and gets topped up.
        charge(fading, 50);
        TamableAnimal pet = at(new TamableAnimal(level), 0, 0, -1);
        pet.setOwnerUUID(p.getUUID());
        Entity thing = at(new Entity(level), 0, 1, 0);
        // Calling the trigger directly runs no tick, so the durations are still exactly 100.
        ModEventHandler.triggerUpdraft(p);
        vec(0, 0, 1.0248, edge.getDeltaMovement());
        vec(0, 0, 0, corner.getDeltaMovement());
        vec(0, 0, 0, same.getDeltaMovement());
        vec(0, 0, -1.0248, pet.getDeltaMovement());
        vec(0, 1.0248, 0, thing.getDeltaMovement());
        assertEquals(100, edge.getEffect(MobEffects.WIND_CHARGED).getDuration());
        assertEquals(100, fading.getEffect(MobEffects.WIND_CHARGED).getDuration());
        assertFalse(corner.hasEffect(MobEffects.WIND_CHARGED) || pet.hasEffect(MobEffects.WIND_CHARGED));

        // calm has no wind-charged effect, so its burst charges no one.
        Player calm = player(0);
        Mob mob = at(new Mob(level), 1, 0, 0);
        ModEventHandler.triggerUpdraft(calm);
        assertFalse(mob.hasEffect(MobEffects.WIND_CHARGED));
    }

    @Test
    void pressInsideThe26TickCooldownDoesNothing() {
        Player p = player(0);
        press(p);
        // With the presses' own ticks, this puts the second press just inside the 26-tick cooldown
        // and the third past it.
        for (int i = 0; i < 24; i++) mc.tick();
        press(p);
        assertEquals(1, bursts());
        press(p);
        assertEquals(2, bursts());
    }

    @Test
    void glidePressBoostsTowardLookFor12Ticks() {
        Player p = player(200);
        p.startFallFlying();
        press(p);
        vec(0, -0.0392, 0.8, p.getDeltaMovement());
        assertEquals(List.of("minecraft:entity.breeze_wind_charge.burst"), level.sounds);
        // Ticks 2 to 12 still add boost, so z changes by more than the 0.91 drag. On tick 13 the
        // boost has ended and z decays by exactly 0.91.
        for (int tick = 2; tick <= 13; tick++) {
            double z = p.getDeltaMovement().z;
            mc.tick();
            assertEquals(tick <= 12, Math.abs(p.getDeltaMovement().z - z * 0.91) > 1e-9, "tick " + tick);
        }
    }

    @Test
    void glideBoostStopsWhenGlidingEnds() {
        // Just 0.01 above the ground, the glide ends at once, and the boost leaves no velocity
        // behind.
        Player p = player(0.01);
        p.startFallFlying();
        press(p);
        vec(0, 0, 0, p.getDeltaMovement());
    }

    @Test
    void damagingFallBecomesBurstWhoseRelaunchLandsUnhurtInsideTheCooldown() {
        Player p = player(10);
        while (p.getY() > 0) server.tickServer();
        assertEquals(20, p.getHealth());
        assertEquals(1.0248, p.getDeltaMovement().y, 1e-9);
        assertEquals(1, bursts());
        long burst = level.getGameTime();
        double top = 0;
        do {
            server.tickServer();
            top = Math.max(top, p.getY());
        } while (p.getY() > 0);
        // The relaunch lands inside the cooldown, so it cannot burst again, yet it lands unhurt
        // after rising past 3 blocks.
        assertTrue(level.getGameTime() - burst < 26);
        assertTrue(top > 3);
        assertEquals(1, bursts());
        assertEquals(20, p.getHealth());
    }

    @Test
    void landingAfterBurstCountsOnlyTheDropBelowBurstHeight() {
        Player p = player(4);
        p.setDeltaMovement(new Vec3(0, -0.5, 0));
        press(p);
        while (p.getY() > 0) server.tickServer();
        // Only the drop below the burst's height counts, costing 1 point.
        assertEquals(19, p.getHealth(), 1e-4);
    }

    @Test
    void fallOf3BlocksOrOnCooldownWithAMarkOlderThan60TicksIsVanilla() {
        Player p = player(0);
        // A fall of 3 lands without a burst.
        drop(p, 3);
        assertEquals(0, bursts());
        ModEventHandler.triggerUpdraft(p);
        // Holding the player still at height for 61 ticks ages the first burst's mark past 60
        // ticks.
        for (int i = 0; i < 61; i++) {
            p.setPos(0, 50, 0);
            p.setDeltaMovement(Vec3.ZERO);
            server.tickServer();
        }
        p.startFallFlying();
        // A trigger while gliding gives a boost, not a wind burst, so the burst count stays at 1.
        ModEventHandler.triggerUpdraft(p);
        drop(p, 10);
        assertEquals(1, bursts());
        // The fall of 10 takes vanilla damage, 10 - 3 = 7, leaving 13.
        assertEquals(13, p.getHealth(), 1e-4);
    }

    @Test
    void burstDeflectsArrowAlongLookAndTakesIt() {
        Player p = player(0);
        p.setLookAngle(new Vec3(1, 0, 0));
        press(p);
        AbstractArrow arrow = new AbstractArrow(level, 5);
        arrow.setDeltaMovement(new Vec3(0, 0, -2));
        arrow.hitEntity(p);
        assertSame(p, arrow.getOwner());
        // The arrow keeps its speed of 2 but now moves along the player's look, +x, and the player
        // becomes its owner.
        vec(2, 0, 0, arrow.getDeltaMovement());
        assertEquals(20, p.getHealth());
    }

    @Test
    void boostWindowDeflectsEveryProjectileFor12TicksThenExpires() {
        Player p = player(100);
        p.startFallFlying();
        ModEventHandler.triggerUpdraft(p);
        Mob archer = new Mob(level);
        for (Projectile shot : List.of(new AbstractHurtingProjectile(level, 5), new ThrowableProjectile(level, 5), new Projectile(level, 5))) {
            shot.setOwner(archer);
            shot.hitEntity(p);
            // Only the base Projectile keeps the archer as its owner; the other two are taken over
            // by the player.
            assertSame(shot.getClass() == Projectile.class ? archer : p, shot.getOwner());
        }
        // After 11 more ticks the window is still open. One more tick closes it: the arrow's 5
        // damage lands and the player's expiry entry is removed.
        for (int i = 0; i < 11; i++) server.tickServer();
        Projectile late = new AbstractArrow(level, 5);
        late.hitEntity(p);
        assertSame(p, late.getOwner());
        assertEquals(20, p.getHealth());
        server.tickServer();
        new AbstractArrow(level, 5).hitEntity(p);
        assertEquals(15, p.getHealth());
        assertFalse(ModEventHandler.DEFLECT_EXPIRY.containsKey(p.getUUID()));
    }

    private static ItemStack mace() {
        ItemStack mace = new ItemStack("mace");
        mace.enchant(RegistryAccess.GAME.registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(MaceSkyfall.UPDRAFT_KEY), 1);
        return mace;
    }

    /** A fresh player with an Updraft mace, alone in the level. */
    private static Player player(double y) {
        // Discards every entity in a very large box around the origin so that the test starts
        // alone.
        level.getEntitiesOfClass(Entity.class, new AABB(-1e6, -1e6, -1e6, 1e6, 1e6, 1e6), e -> true).forEach(Entity::discard);
        Player p = new Player(level);
        p.setPos(0, y, 0);
        p.setMainHandItem(mace());
        server.getPlayerList().placeNewPlayer(p);
        level.sounds.clear();
        level.particles.clear();
        return p;
    }

    private static <T extends Entity> T at(T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * Makes p the client player, presses the key code the tests use and runs one client tick.
     */
    private static void press(Player p) {
        mc.player = p;
        mc.pressKey(71);
        mc.tick();
    }

    /** Lands the entity next tick after a fall of the given distance. */
    private static void drop(Player p, float distance) {
        // Starting 0.5 up and falling 1 per tick, with fallDistance short by 0.5, the landing next
        // tick counts a fall of exactly distance.
        p.setPos(0, 0.5, 0);
        p.setDeltaMovement(new Vec3(0, -1, 0));
        p.fallDistance = distance - 0.5F;
        server.tickServer();
    }

    /**
     * Each wind-burst sound in the level's record counts as one launch.
     */
    private static long bursts() {
        return level.sounds.stream().filter("minecraft:entity.wind_charge.wind_burst"::equals).count();
    }

    private static void charge(LivingEntity entity, int ticks) {
        entity.addEffect(new MobEffectInstance(MobEffects.WIND_CHARGED, ticks, 0, false, true, true));
    }

    /**
     * Compares the three components within 1e-9 each.
     */
    private static void vec(double x, double y, double z, Vec3 v) {
        assertArrayEquals(new double[]{x, y, z}, new double[]{v.x, v.y, v.z}, 1e-9);
    }
}
