// Stand-in for Minecraft's ClickableWidget (class_339): bounds, label, active and visible; it
// renders as one line of text that describes it.
package net.minecraft;

public abstract class class_339 implements class_364 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private final class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return width; }

    public int method_25364() { return height; }

    public class_2561 method_25369() { return message; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        context.drawn.add(kind() + " \"" + message.getString() + "\" at " + x + "," + y
                + " size " + width + "x" + height + (field_22763 ? "" : " (inactive)") + details());
    }

    /** What the stand-in calls the widget. */
    protected String kind() { return "widget"; }

    /** What the stand-in prints after the widget's bounds. */
    protected String details() { return ""; }

    protected boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The button argument is ignored here, so any mouse button clicks, whereas Minecraft's
        // ClickableWidget accepts only the left button by default.
        if (!field_22763 || !field_22764 || !method_25405(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    public void method_25348(double mouseX, double mouseY) {}
}
