// Stand-in for Minecraft's Screen (class_437): children, what renders, focus, and click and typing
// routing, as the game does them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    protected final class_2561 field_22785;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_339> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** Called by setScreen: the screen is sized and built again, from no children. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.field_1772;
        children.clear();
        drawables.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {}

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 drawable : drawables) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25419() { field_22787.method_29970(null); }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        drawables.add(widget);
        return widget;
    }

    /**
     * Only the field is set here, while the game's Screen also tells the old and new elements that
     * their focus changed.
     */
    protected void method_48265(class_364 element) { focused = element; }

    public List<? extends class_364> method_25396() { return children; }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : children) {
            if (child.method_25402(mouseX, mouseY, button)) {
                // The game also starts dragging here when the button is 0, and this stub does not.
                focused = child;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
