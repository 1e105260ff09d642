// Stand-in for Minecraft's DefaultSkinHelper (class_1068): the default skins, one chosen by UUID.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static class_8685 method_62620() { return skin("wide", "steve"); }

    public static class_8685 method_4648(UUID uuid) {
        int index = Math.floorMod(uuid.hashCode(), NAMES.length * 2);
        return skin(index < NAMES.length ? "slim" : "wide", NAMES[index % NAMES.length]);
    }

    private static class_8685 skin(String model, String name) {
        return new class_8685("minecraft:textures/entity/player/" + model + "/" + name + ".png");
    }
}
