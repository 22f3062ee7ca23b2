// Stand-in for Minecraft's server: one overworld, its players, work queued for the server thread, ticking and stopping.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import standin.Loader;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Loads the mods for this side (once per JVM), then starts a new world. */
    public static MinecraftServer start(Dist dist, Path gameDir) {
        Loader.load(dist, gameDir);
        return new MinecraftServer();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    /** Queues work to run on the server thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Advances game time, runs the queued work, ticks the entities, then posts ServerTickEvent.Post. */
    public void tickServer() {
        overworld.tickTime();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        overworld.tickEntities();
        // No ServerTickEvent.Pre, unlike NeoForge.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stop() {
        // Only posts the event; Minecraft also saves worlds and shuts down.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}
