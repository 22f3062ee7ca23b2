// Stand-in for Minecraft's Attributes: the attributes the mod and the host read.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20.0);
    public static final Attribute ARMOR = new Attribute("armor", 0.0);
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("armor_toughness", 0.0);
    /**
     * Minecraft's default for this attribute is 2.0; 1.0 is the player's base value.
     */
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage", 1.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.1);
    public static final Attribute JUMP_STRENGTH = new Attribute("jump_strength", 0.42);
    public static final Attribute FOLLOW_RANGE = new Attribute("follow_range", 32.0);
}
