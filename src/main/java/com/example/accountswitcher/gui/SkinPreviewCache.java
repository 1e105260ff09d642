/*
 * Supplies skins for accounts in the switcher by fetching signed profiles from the Mojang session
 * server in the background. get and status never block. Both go through request, which keeps one
 * Request per UUID in SKINS and starts a new load when none exists or the old one has aged out,
 * and then they read its future with getNow. load fetches on the class_156.method_55473 executor,
 * hands the profile to minecraft.method_1582().method_52863, and turns any failure into an empty
 * Optional. Callers then fall back to class_1068.method_4648 for that UUID.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.google.common.collect.HashMultimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1068;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_8685;

/** Caches skin textures loaded from signed Mojang profiles, keyed by UUID. */
final class SkinPreviewCache {
    /**
     * A load that finished empty may be retried after one minute.
     */
    private static final long RETRY_AFTER_MS = 60_000L;
    /**
     * Successful or still-pending loads are replaced after 30 minutes (1,800,000 ms).
     */
    private static final long REFRESH_AFTER_MS = 30 * 60 * 1000L;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * ConcurrentHashMap.compute runs the check-and-replace in request atomically per key, so
     * concurrent callers share one Request per UUID.
     */
    private static final Map<UUID, Request> SKINS = new ConcurrentHashMap<>();

    private SkinPreviewCache() {}

    static class_8685 get(Account account) {
        // Without a UUID there is nothing to key on, so the UUID-independent
        // class_1068.method_62620 result is used.
        if (account.uuid == null) return class_1068.method_62620();
        class_8685 fallback = class_1068.method_4648(account.uuid);
        // Only Microsoft accounts are fetched; other types return the fallback without touching
        // SKINS.
        if (account.type != Account.Type.MICROSOFT) return fallback;
        // getNow yields empty while the load is pending, so the fallback is shown until the fetch
        // completes.
        Optional<class_8685> loaded = request(account.uuid).future().getNow(Optional.empty());
        return loaded.orElse(fallback);
    }

    static String status(Account account) {
        // Checks run in order: no account, non-Microsoft, no UUID, then the request state; calling
        // request here can also start or restart a load.
        if (account == null) return "Select an account";
        if (account.type != Account.Type.MICROSOFT) return "Offline skin";
        if (account.uuid == null) return "Skin unavailable";
        Request request = request(account.uuid);
        if (!request.future().isDone()) return "Loading skin...";
        return request.future().getNow(Optional.empty()).isPresent()
                ? "Drag to rotate" : "Skin unavailable";
    }

    private static Request request(UUID uuid) {
        long now = System.currentTimeMillis();
        return SKINS.compute(uuid, (id, previous) -> {
            if (previous == null) return new Request(load(id), now);
            // Failed loads are retried sooner than successful ones are refreshed.
            long maxAge = previous.future().isDone() && previous.future().getNow(Optional.empty()).isEmpty()
                    ? RETRY_AFTER_MS : REFRESH_AFTER_MS;
            // Otherwise the existing Request and its future are reused.
            return now - previous.startedAt() >= maxAge ? new Request(load(id), now) : previous;
        });
    }

    private static CompletableFuture<Optional<class_8685>> load(UUID uuid) {
        // The client instance is fetched on the calling thread and used later in the thenCompose
        // stage.
        class_310 minecraft = class_310.method_1551();
        return CompletableFuture.supplyAsync(() -> {
            // Checked exceptions from the fetch are wrapped so that supplyAsync fails the future;
            // exceptionally below catches them.
            try { return fetchSignedProfile(uuid); }
            catch (Exception error) { throw new RuntimeException(error); }
        }, class_156.method_55473())
                .thenCompose(profile -> minecraft.method_1582().method_52863(profile))
                .exceptionally(error -> {
                    // Failures from the fetch and from method_52863 both end here as
                    // Optional.empty, which status reports as "Skin unavailable" and request
                    // retries after RETRY_AFTER_MS.
                    AccountSwitcherMod.LOGGER.warn("Could not load skin for {}", uuid, error);
                    return Optional.empty();
                });
    }

    private static GameProfile fetchSignedProfile(UUID uuid) throws IOException, InterruptedException {
        // The session server path uses the UUID without dashes; unsigned=false asks for property
        // signatures.
        String id = uuid.toString().replace("-", "");
        URI uri = URI.create("https://sessionserver.mojang.com/session/minecraft/profile/"
                + id + "?unsigned=false");
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any non-200 status throws, and load turns that into an empty result.
        if (response.statusCode() != 200)
            throw new IOException("Mojang profile request returned HTTP " + response.statusCode());

        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // Rejects a body whose id differs from the requested one, ignoring case.
            if (!id.equalsIgnoreCase(json.get("id").getAsString()))
                throw new IOException("Mojang returned a different profile ID");
            String name = json.get("name").getAsString();
            JsonArray properties = json.getAsJsonArray("properties");
            if (properties == null) throw new IOException("Mojang returned no skin properties");
            for (JsonElement element : properties) {
                JsonObject property = element.getAsJsonObject();
                // Only "textures" properties are considered, and the first one found decides the
                // outcome.
                if (!"textures".equals(property.get("name").getAsString())) continue;
                String value = property.get("value").getAsString();
                String signature = property.get("signature").getAsString();
                // A blank value or signature stops the search and falls through to the "no signed
                // skin texture" error.
                if (value.isBlank() || signature.isBlank()) break;
                // The built profile carries only the textures property together with its
                // signature.
                HashMultimap<String, Property> values = HashMultimap.create();
                values.put("textures", new Property("textures", value, signature));
                return new GameProfile(uuid, name, new PropertyMap(values));
            }
            throw new IOException("Mojang returned no signed skin texture");
        } catch (RuntimeException malformed) {
            throw new IOException("Mojang returned an invalid skin profile", malformed);
        }
    }

    /**
     * startedAt is the epoch-millisecond time the load began; request compares it with now to
     * decide the load's age.
     */
    private record Request(CompletableFuture<Optional<class_8685>> future, long startedAt) {}
}
