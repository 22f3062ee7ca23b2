// Stand-in for FancyModLoader's ModConfig: only its config types.
package net.neoforged.fml.config;

public final class ModConfig {
    public enum Type {
        COMMON
    }
}
