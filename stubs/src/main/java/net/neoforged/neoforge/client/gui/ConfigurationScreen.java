// Stand-in for NeoForge's ConfigurationScreen: lists every entry of the mod's registered configs with its value.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        // The parent is ignored here; NeoForge's screen goes back to it when closed.
        this.mod = mod;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (ModConfigSpec spec : mod.getConfigs().values()) {
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                graphics.drawString(String.join(".", value.getPath()) + " = " + value.get());
            }
        }
    }
}
