// Stand-in for Minecraft's data-driven Enchantment: its description key and max level, from data/<ns>/enchantment JSON.
package net.minecraft.world.item.enchantment;

public record Enchantment(String description, int maxLevel) {
}
