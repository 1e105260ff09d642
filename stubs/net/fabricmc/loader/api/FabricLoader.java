// Stand-in for Fabric Loader's FabricLoader: the config folder under the game's folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /** The game's folder; the stand-in launcher sets it. */
    public Path gameDir = Path.of("");

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }
}
