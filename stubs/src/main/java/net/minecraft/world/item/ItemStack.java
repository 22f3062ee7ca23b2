// Stand-in for Minecraft's ItemStack: an item id with its enchantment levels.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air");

    private final String item;
    private final Map<Holder<Enchantment>, Integer> enchantments = new HashMap<>();

    public ItemStack(String item) {
        this.item = item;
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Overwrites any earlier level, even a higher one, unlike Minecraft's enchant, which keeps
        // the higher level.
        enchantments.put(enchantment, level);
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }
}
