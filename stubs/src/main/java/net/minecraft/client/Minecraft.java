// Stand-in for Minecraft's client: key input, the client tick and an integrated server with the client's player.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** Mappings registered through RegisterKeyMappingsEvent; only these receive key presses. */
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static Minecraft instance;

    private final MinecraftServer server;
    public Player player;

    private Minecraft(MinecraftServer server) {
        this.server = server;
    }

    /** Loads the client mods (once), starts a new integrated server and logs the client's player in. */
    public static Minecraft start(Path gameDir) {
        instance = new Minecraft(MinecraftServer.start(Dist.CLIENT, gameDir));
        instance.player = new Player(instance.server.overworld());
        instance.server.getPlayerList().placeNewPlayer(instance.player);
        return instance;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    public void pressKey(int key) {
        for (KeyMapping mapping : KEY_MAPPINGS) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    /** One client tick, then one tick of the integrated server. */
    public void tick() {
        // Only Post is posted, unlike NeoForge's Pre and Post.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        server.tickServer();
    }
}
