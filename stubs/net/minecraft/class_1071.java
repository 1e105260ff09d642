// Stand-in for Minecraft's PlayerSkinProvider (class_1071): the skin that a profile's textures
// property names.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class class_1071 {
    /**
     * Unlike Minecraft, this reads the SKIN url from the first textures property directly, with no
     * signature check, download or cache.
     */
    public CompletableFuture<Optional<class_8685>> method_52863(GameProfile profile) {
        return CompletableFuture.supplyAsync(() -> profile.properties().properties().get("textures").stream()
                .findFirst()
                .map(Property::value)
                .map(value -> JsonParser.parseString(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8)))
                .map(json -> json.getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN"))
                .map((JsonObject skin) -> new class_8685(skin.get("url").getAsString())), class_156.method_55473());
    }
}
