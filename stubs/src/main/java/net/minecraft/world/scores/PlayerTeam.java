// Stand-in for Minecraft's scoreboard PlayerTeam: a named team.
package net.minecraft.world.scores;

public record PlayerTeam(String name) {
}
