// Stand-in for the game itself: starts a client with its integrated server (or a dedicated server) and plays one short scene through the mods.
package standin;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

public final class Example {
    private static final int GLFW_KEY_G = 71;

    public static void main(String[] args) {
        Path gameDir = Path.of(args[0]);
        // The side comes from -Dstandin.dist, which must match what the mixin agent applied, not
        // from how the game was launched.
        if (Loader.dist() == Dist.DEDICATED_SERVER) {
            MinecraftServer server = MinecraftServer.start(Dist.DEDICATED_SERVER, gameDir);
            System.out.println("Dedicated server: constructed " + Loader.CONSTRUCTED.stream().map(Class::getSimpleName).toList()
                    + "; Entity mixin " + (mixedIn(Entity.class) ? "applied" : "not applied")
                    + "; inventory-screen mixin " + (mixedIn(EffectRenderingInventoryScreen.class) ? "applied" : "not applied"));
            server.stop();
            return;
        }
        Minecraft minecraft = Minecraft.start(gameDir);
        ServerLevel level = minecraft.getSingleplayerServer().overworld();
        Player player = minecraft.player;
        ItemStack mace = new ItemStack("mace");
        enchant(mace, "sky_fall", "downburst", 3);
        enchant(mace, "sky_fall", "eclipse", 5);
        enchant(mace, "sky_fall", "updraft", 1);
        enchant(mace, "minecraft", "wind_burst", 1);
        enchant(mace, "minecraft", "breach", 2);
        player.setMainHandItem(mace);
        // A mace smash from 5 blocks: 7 base damage and 16 for the fall.
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(23);
        List<Mob> mobs = List.of(mob(level, 1.5, 0, 0), mob(level, 4, 0, 2), mob(level, 0, 0, 7));
        mobs.get(1).getAttribute(Attributes.ARMOR).setBaseValue(10);

        player.setPos(0, 5, 0);
        while (player.getY() > 0.8) minecraft.tick();
        System.out.printf("Smash after a %.2f-block fall%n", player.fallDistance);
        player.attack(mobs.getFirst());
        minecraft.pressKey(GLFW_KEY_G);
        for (int tick = 0; tick < 40; tick++) minecraft.tick();

        for (Mob mob : mobs) {
            System.out.printf("Mob at x %.1f, z %.1f: health %.2f/%.0f, effects %s%n",
                    mob.position().x, mob.position().z, mob.getHealth(), mob.getMaxHealth(), mob.getActiveEffects());
        }
        System.out.printf("Player height: %.2f%n", player.getY());
        System.out.println("Sounds: " + level.sounds);
        System.out.println("Particles: " + level.particles);
        minecraft.getSingleplayerServer().stop();
    }

    private static void enchant(ItemStack stack, String namespace, String name, int level) {
        stack.enchant(RegistryAccess.GAME.registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(
                ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath(namespace, name))), level);
    }

    private static Mob mob(ServerLevel level, double x, double y, double z) {
        Mob mob = new Mob(level);
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(60);
        mob.setHealth(60);
        mob.setPos(x, y, z);
        level.addFreshEntity(mob);
        return mob;
    }

    /** Mixin merges each handler into its target under a name that keeps the mod's sky_fall$ prefix. */
    static boolean mixedIn(Class<?> target) {
        return Arrays.stream(target.getDeclaredMethods()).anyMatch(method -> method.getName().contains("sky_fall$"));
    }
}
