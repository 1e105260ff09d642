// Stand-in for Minecraft's TitleScreen (class_442): vanilla's buttons and layout; only Quit Game
// does anything.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43471("narrator.screen.title")); }

    @Override
    protected void method_25426() {
        int x = this.field_22789 / 2 - 100;
        int y = this.field_22790 / 4 + 48;
        method_37063(button("menu.singleplayer", x, y, 200, b -> {}));
        method_37063(button("menu.multiplayer", x, y + 24, 200, b -> {}));
        method_37063(button("menu.online", x, y + 48, 200, b -> {}));
        method_37063(button("narrator.button.language", x - 24, y + 84, 20, b -> {}));
        method_37063(button("menu.options", x, y + 84, 98, b -> {}));
        // Exits the JVM at once, while the game's title screen schedules an orderly stop of the
        // client.
        method_37063(button("menu.quit", x + 102, y + 84, 98, b -> System.exit(0)));
        method_37063(button("narrator.button.accessibility", x + 204, y + 84, 20, b -> {}));
    }

    static class_4185 button(String key, int x, int y, int width, class_4185.class_4241 onPress) {
        return class_4185.method_46430(class_2561.method_43471(key), onPress).method_46434(x, y, width, 20).method_46431();
    }
}
