// Stand-in for Minecraft's Session (class_320): who the game plays as.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;

public record class_320(String username, UUID uuid, String accessToken, Optional<String> xuid, Optional<String> clientId) {
    public String method_1676() { return username; }
}
