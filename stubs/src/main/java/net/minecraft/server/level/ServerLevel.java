// Stand-in for Minecraft's ServerLevel: the server's level, which ticks its entities.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public int sendParticles(ResourceLocation type, double x, double y, double z, int count,
                             double xDist, double yDist, double zDist, double speed) {
        // Ignores position and spread; Minecraft returns players reached, not count.
        particles.add(type + " x" + count);
        return count;
    }

    public void tickTime() {
        gameTime++;
    }

    /** Ticks every entity still in the level: effects, then movement. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (entities.get(entity.getUUID()) == entity) entity.tick();
        }
    }
}
