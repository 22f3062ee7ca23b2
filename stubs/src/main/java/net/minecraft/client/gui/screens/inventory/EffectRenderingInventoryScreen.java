// Stand-in for Minecraft's EffectRenderingInventoryScreen: the inventory screen's list of the player's active effects.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.effect.MobEffectInstance;

public class EffectRenderingInventoryScreen extends Screen {

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderEffects(graphics, mouseX, mouseY);
    }

    private void renderEffects(GuiGraphics graphics, int mouseX, int mouseY) {
        for (MobEffectInstance effect : Minecraft.getInstance().player.getActiveEffects()) {
            // Draws only each effect's id, with no icon, name or duration as Minecraft shows.
            graphics.drawString(effect.getEffect().toString());
        }
    }
}
