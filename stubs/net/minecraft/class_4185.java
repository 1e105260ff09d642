// Stand-in for Minecraft's ButtonWidget (class_4185) and its Builder: a click presses it.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;
    private final class_7919 tooltip;

    protected class_4185(class_7840 builder) {
        super(builder.x, builder.y, builder.width, builder.height, builder.message);
        this.onPress = builder.onPress;
        this.tooltip = builder.tooltip;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) { onPress.onPress(this); }

    @Override
    protected String kind() { return "button"; }

    /**
     * The tooltip text is printed with the button at all times; Minecraft shows a tooltip only
     * while the button is hovered or focused.
     */
    @Override
    protected String details() { return tooltip == null ? "" : " tooltip \"" + tooltip.text().getString() + "\""; }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7919 tooltip;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() { return new class_4185(this); }
    }
}
