// Stand-in for Minecraft's PlayerSkinWidget (class_8765): names the skin it would draw.
package net.minecraft;

import java.util.function.Supplier;

public class class_8765 extends class_339 {
    private final Supplier<class_8685> skin;

    public class_8765(int width, int height, class_5599 models, Supplier<class_8685> skin) {
        super(0, 0, width, height, class_2561.method_43470("skin"));
        this.skin = skin;
    }

    @Override
    protected String kind() { return "skin preview"; }

    @Override
    protected String details() { return " " + skin.get().texture(); }
}
