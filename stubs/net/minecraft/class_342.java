// Stand-in for Minecraft's TextFieldWidget (class_342): takes typed characters up to its max
// length and tells its changed listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    public String method_1882() { return text; }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Here a character is appended with no focus needed; Minecraft's text field inserts at the
        // cursor, only while focused, and drops characters the game does not allow.
        if (!field_22763 || text.length() >= maxLength) return false;
        method_1852(text + chr);
        return true;
    }

    @Override
    protected String kind() { return "text field"; }

    @Override
    protected String details() {
        return text.isEmpty() && placeholder != null ? " placeholder \"" + placeholder.getString() + "\"" : " text \"" + text + "\"";
    }
}
