// Stand-in for Minecraft's DrawContext (class_332): the text stand-in of the renderer, it records
// each text and widget drawn, one line each; fills and borders draw nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public void method_73198(int x, int y, int width, int height, int color) {}

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        drawn.add("text centred at " + centerX + "," + y + ": " + text);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        drawn.add("text at " + x + "," + y + ": " + text);
        return x + textRenderer.method_1727(text);
    }
}
