/*
 * Starts the game on the side the loader reports, either a client or a dedicated server, and
 * checks the mod's registrations. These are the Gloom effect class, three enchantments, the
 * gloom-drain damage type, the server-bound Updraft payload, the generated config file and the
 * entity mixin. The key mapping, the config screen and the inventory-screen mixin must be present
 * exactly when the side is the client. Each test gets its own temporary game directory, because
 * the field is not static.
 */
package com.pridedex.skyfall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridedex.skyfall.effect.GloomEffect;
import com.pridedex.skyfall.network.UpdraftPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Loader;

/** Runs once on the client and once on a dedicated server (see mod.xml's surefire executions). */
class LoadTest {
    @TempDir
    Path gameDir;

    @Test
    void loaderBringsUpEveryPartForThisSide() throws Exception {
        // The side comes from the loader, so one test body covers both sides, and the client-only
        // checks at the end expect false on a server.
        boolean client = Loader.dist() == Dist.CLIENT;
        if (client) Minecraft.start(gameDir);
        else net.minecraft.server.MinecraftServer.start(Dist.DEDICATED_SERVER, gameDir);

        assertInstanceOf(GloomEffect.class, RegistryAccess.GAME.registryOrThrow(Registries.MOB_EFFECT)
                .getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT, id("gloom"))).value());
        for (String enchantment : new String[]{"downburst", "eclipse", "updraft"}) {
            assertTrue(RegistryAccess.GAME.registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(ResourceKey.create(Registries.ENCHANTMENT, id(enchantment))).isPresent(), enchantment);
        }
        assertTrue(RegistryAccess.GAME.registryOrThrow(Registries.DAMAGE_TYPE).getHolder(MaceSkyfall.GLOOM_DRAIN_KEY).isPresent());
        assertTrue(PayloadRegistrar.SERVER_BOUND.containsKey(UpdraftPayload.TYPE.id()));
        // No config was written first, so the generated file carries the default Updraft cooldown
        // of 26 ticks.
        assertTrue(Files.readString(gameDir.resolve("config/sky_fall-common.toml")).contains("updraftCooldownTicks = 26"));
        assertTrue(mixedIn(Entity.class), "MixinEntityDeflection");

        ModContainer container = Loader.getModContainer(MaceSkyfall.MODID).orElseThrow();
        assertEquals(client, Minecraft.KEY_MAPPINGS.stream().anyMatch(key -> key.getName().equals("key.sky_fall.updraft")));
        assertEquals(client, container.getCustomExtension(IConfigScreenFactory.class).isPresent());
        // The inventory-screen mixin must be applied only on the client.
        assertEquals(client, mixedIn(EffectRenderingInventoryScreen.class), "MixinEffectRenderingInventoryScreen");
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MaceSkyfall.MODID, path);
    }

    /**
     * A mixin counts as applied when the class has a declared method whose name contains
     * sky_fall$.
     */
    private static boolean mixedIn(Class<?> target) {
        return Arrays.stream(target.getDeclaredMethods()).anyMatch(method -> method.getName().contains("sky_fall$"));
    }
}
