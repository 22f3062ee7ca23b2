// Stand-in for Minecraft's PlayerList: the players logged in to a server.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public void placeNewPlayer(Player player) {
        players.put(player.getUUID(), player);
        player.level().addFreshEntity(player);
    }

    /** Logout: PlayerLoggedOutEvent, then the player leaves its level. */
    public void remove(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player.getUUID());
        player.discard();
    }
}
