// Stand-in for Minecraft's GameMenuScreen (class_433), the pause screen: only Back to Game does
// anything.
package net.minecraft;

public class class_433 extends class_437 {
    public class_433() { super(class_2561.method_43471("menu.game")); }

    @Override
    protected void method_25426() {
        int x = this.field_22789 / 2 - 102;
        int y = this.field_22790 / 4 + 8;
        method_37063(class_442.button("menu.returnToGame", x, y, 204, b -> this.field_22787.method_29970(null)));
        method_37063(class_442.button("menu.options", x, y + 88, 98, b -> {}));
        method_37063(class_442.button("menu.returnToMenu", x, y + 112, 204, b -> {}));
    }
}
