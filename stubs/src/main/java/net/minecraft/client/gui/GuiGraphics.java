// Stand-in for Minecraft's GuiGraphics: keeps the text lines a screen draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<String> lines = new ArrayList<>();

    public void drawString(String text) {
        lines.add(text);
    }
}
