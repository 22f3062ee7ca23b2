/*
 * Starts one client game whose common config was written beforehand with non-default and
 * out-of-range Downburst values. It then checks three things: that those values shape a Downburst
 * smash, that the file on disk is rewritten with the corrected base, and that the config screen
 * lists every section. The game is started once for the class, so all tests share one level, one
 * loaded config and the level's recorded sounds and particles. The detonation falloff is read
 * straight from Config to check the edited floor.
 */
package com.pridedex.skyfall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Loader;

/** A config file edited before the start: vanilla explosions, sound and detonation off, a base out of range. */
class ConfigTest {
    @TempDir
    static Path gameDir;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        // The directory and file must exist before the game starts, so the mod loads these edited
        // values rather than its own.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/sky_fall-common.toml"), """
                [Downburst]
                explosionParticleMode = 3
                explosionSoundEnabled = false
                windChargeDetonation = false
                baseDamagePercent = 0.9
                detonationFalloff = 0.5
                """);
        // The config is read once here, and every test in the class sees the same level and the
        // same edited values.
        level = Minecraft.start(gameDir).getSingleplayerServer().overworld();
    }

    @Test
    void editedValuesShapeTheSmash() {
        ItemStack mace = new ItemStack("mace");
        mace.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(
                ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("sky_fall", "downburst"))), 1);
        Player player = new Player(level);
        player.setMainHandItem(mace);
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(20);
        // A fall distance of 3 makes this attack a smash, and only a smash sets off the Downburst
        // explosion.
        player.fallDistance = 3;
        Mob target = mob(101), near = mob(105);
        // The target carries the wind-charged effect, but with windChargeDetonation off it keeps
        // it after the explosion, as the third assertion checks.
        target.addEffect(new MobEffectInstance(MobEffects.WIND_CHARGED, 100, 0, false, true, true));
        player.attack(target);
        // The base 0.9 is read as 0.3: 20 x 0.3 = 6, and the vanilla explosion adds no damage of its own.
        assertEquals(100 - 20 - 6, target.getHealth(), 1e-3);
        // The neighbour 4 blocks out takes the 6-point explosion scaled by the falloff: 6 x (1 -
        // 0.65 x 2 / 6) = 4.7, leaving about 95.3.
        assertEquals(100 - 6 * (1 - 0.65 * 2 / 6), near.getHealth(), 1e-3);
        assertTrue(target.hasEffect(MobEffects.WIND_CHARGED));
        // Mode 3 keeps the vanilla explosion's own sound although the mod's sound is off.
        assertEquals(List.of("minecraft:entity.generic.explode"), level.sounds);
        // Mode 3 leaves exactly one explosion_emitter particle in the level's record.
        assertEquals(List.of("minecraft:explosion_emitter x1"), level.particles);
    }

    @Test
    void fileIsCorrectedAndTheModsListScreenShowsEverySection() throws Exception {
        // This relies on the class-wide start having already loaded the file and written back the
        // corrected base.
        assertTrue(Files.readString(gameDir.resolve("config/sky_fall-common.toml")).contains("baseDamagePercent = 0.3"));
        ModContainer container = Loader.getModContainer(MaceSkyfall.MODID).orElseThrow();
        GuiGraphics graphics = new GuiGraphics();
        // The screen comes from the config-screen extension on the mod's container, and the text
        // it renders is collected in graphics.lines.
        container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null).render(graphics, 0, 0, 0);
        // One key from each of the Downburst, Eclipse and Updraft sections shows that all three
        // are listed. The full line list is the failure message.
        assertTrue(graphics.lines.containsAll(List.of("Downburst.explosionParticleMode = 3",
                "Eclipse.gloomDrainInterval = 1.5", "Updraft.updraftCooldownTicks = 26")), graphics.lines.toString());
    }

    @Test
    void editedDetonationFalloffIsLinearDownToItsFloor() {
        // The three points pin a linear drop of 0.125 per unit, from 1 at 0 to 0.75 at 2. At 5 the
        // line would give 0.375, so the value is held at the edited floor of 0.5.
        assertEquals(1, Config.getDetonationFalloff(0), 1e-6);
        assertEquals(0.75, Config.getDetonationFalloff(2), 1e-6);
        assertEquals(0.5, Config.getDetonationFalloff(5), 1e-6);
    }

    /**
     * Each mob has 100 maximum and current health and sits on the x axis, so its distance to
     * another mob is the difference in x.
     */
    private static Mob mob(double x) {
        Mob mob = new Mob(level);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        mob.setHealth(100);
        mob.setPos(x, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }
}
