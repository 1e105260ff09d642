// Stand-in for Fabric Loader's launcher: loads each mod as Fabric Loader does (a jar, as from
// mods/, or a build's classes folder), applies its mixins with the real Mixin while the game's and
// the mods' classes load, calls each client entrypoint, then starts the stand-in game.
// Usage: Launcher [--gameDir DIR] [--username NAME] [MOD ...]; no MOD: every jar in DIR/mods.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    /** Loaded by the application class loader and shared with the game: the loader, Mixin and the libraries. */
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "net.fabricmc.", "org.spongepowered.",
            "org.objectweb.asm.", "com.google.", "org.slf4j.", "com.mojang."};
    static GameClassLoader loader;

    public static void main(String[] args) throws Exception {
        List<String> gameArgs = new ArrayList<>();
        List<Path> mods = new ArrayList<>();
        Path gameDir = Path.of("");
        for (int i = 0; i < args.length; i++) {
            // Only --gameDir and --username are understood here; every other argument is taken as
            // a mod path, whereas Fabric Loader passes the game's own arguments through to it.
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[++i]);
            else if (args[i].equals("--username")) gameArgs.addAll(List.of(args[i], args[++i]));
            else mods.add(Path.of(args[i]));
        }
        FabricLoader.getInstance().gameDir = gameDir;
        if (mods.isEmpty() && Files.isDirectory(gameDir.resolve("mods"))) {
            try (Stream<Path> jars = Files.list(gameDir.resolve("mods"))) {
                jars.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(mods::add);
            }
        }
        List<URL> urls = new ArrayList<>();
        for (Path mod : mods) urls.add(mod.toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
            urls.add(Path.of(entry).toUri().toURL());
        loader = new GameClassLoader(urls.toArray(new URL[0]), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        List<JsonObject> metadata = new ArrayList<>();
        // No depends or environment field is read here, so mods are neither checked nor filtered,
        // unlike Fabric Loader.
        for (Path mod : mods) {
            JsonObject json = readModJson(mod);
            metadata.add(json);
            // Each mixins entry must be a string here; Fabric Loader also accepts an object giving
            // a config name and an environment.
            if (json.has("mixins")) for (JsonElement config : json.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        // As Fabric Loader does: Mixin goes through its start-up phases before the first class loads.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer = MixinServiceStandin.transformerFactory.createTransformer();

        for (JsonObject json : metadata) {
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            // Each client entrypoint must be a string naming a class with a no-argument
            // constructor; Fabric Loader also accepts objects with an adapter and Class::member
            // references.
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client"))
                ((ClientModInitializer) loader.loadClass(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
        }
        loader.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class)
                .invoke(null, (Object) gameArgs.toArray(new String[0]));
    }

    private static JsonObject readModJson(Path mod) throws IOException {
        try (URLClassLoader jar = new URLClassLoader(new URL[] {mod.toUri().toURL()}, null);
             InputStream in = jar.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IOException(mod + " has no fabric.mod.json");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Loads the game's and the mods' classes itself, each through Mixin's transformer. */
    static final class GameClassLoader extends URLClassLoader {
        IMixinTransformer transformer;

        GameClassLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

        byte[] classBytes(String name) throws IOException {
            URL url = findResource(name.replace('.', '/') + ".class");
            if (url == null) return null;
            try (InputStream in = url.openStream()) {
                return in.readAllBytes();
            }
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            for (String prefix : SHARED) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes;
                    try {
                        bytes = classBytes(name);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    if (bytes == null) throw new ClassNotFoundException(name);
                    if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(loaded);
                return loaded;
            }
        }
    }
}
