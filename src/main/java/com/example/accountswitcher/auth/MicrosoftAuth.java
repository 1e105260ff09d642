/*
 * Signs a Microsoft personal account in to Minecraft and builds an Account from the result.
 * loginWithBrowser asks for a device code, hands the user a link and polls the token endpoint
 * until the user approves. refresh trades a stored refresh token instead. Both then run
 * minecraftLogin, which chains an Xbox Live user token, an XSTS token with its user hash, a
 * Minecraft access token and the profile. Every request goes through fetch and parse on one shared
 * client, so failures surface as IOExceptions whose messages name the step.
 */
package com.example.accountswitcher.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Microsoft sign-in for Minecraft: Microsoft's device-code flow for personal accounts, then Xbox
 * Live, XSTS and the Minecraft services.
 */
public final class MicrosoftAuth {
    /** The mod's default Azure application (client) ID: a release puts its registered app's ID here. */
    public static final String DEFAULT_CLIENT_ID = "00000000-0000-0000-0000-000000000000";
    private static final String SCOPE = "XboxLive.signin offline_access";
    private static final String DEVICE_CODE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";
    private static final String TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String XBL_URL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile";
    /**
     * One client serves all calls: it sets a 10-second connect timeout, and fetch adds a 20-second
     * limit per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private MicrosoftAuth() {}

    /**
     * Read on every sign-in and refresh, so a custom ID saved through Config is used at once. An
     * empty value selects the default.
     */
    private static String clientId() {
        String custom = Config.getAzureClientId();
        return custom.isEmpty() ? DEFAULT_CLIENT_ID : custom;
    }

    /** Signs in through a link the user opens in a browser; onUrl gets the link. */
    public static Account loginWithBrowser(Consumer<String> onUrl, Consumer<String> progress, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        String clientId = clientId();
        progress.accept("Requesting a sign-in code...");
        JsonObject code = post(DEVICE_CODE_URL, Map.of("client_id", clientId, "scope", SCOPE), false);
        // The code in the link fills itself in, so the link alone completes sign-in.
        onUrl.accept(code.get("verification_uri").getAsString() + "?otc=" + code.get("user_code").getAsString());
        progress.accept("Waiting for you to sign in in the browser...");
        // The wait between polls is in seconds, as the service asks, or 5 when it gives none.
        long interval = code.has("interval") ? code.get("interval").getAsLong() : 5;
        Instant expires = Instant.now().plusSeconds(code.get("expires_in").getAsLong());
        while (true) {
            // Sleeps in 100 ms steps so a cancel is seen within about 100 ms. A 5-second interval
            // means 50 checks before the next poll.
            for (long waited = 0; waited < interval * 1000; waited += 100) {
                if (cancelled.getAsBoolean()) throw new IOException("Sign-in cancelled.");
                Thread.sleep(100);
            }
            // errorsAllowed is true because a poll before approval comes back with a failed HTTP
            // status and an error field, which the switch below must read.
            JsonObject token = post(TOKEN_URL, Map.of("client_id", clientId,
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "device_code", code.get("device_code").getAsString()), true);
            if (token.has("access_token")) return minecraftLogin(token, progress);
            String error = token.has("error") ? token.get("error").getAsString() : "";
            switch (error) {
                case "authorization_pending" -> {}
                // Each slow_down adds 5 seconds to every later wait: 5, then 10, then 15.
                case "slow_down" -> interval += 5;
                case "authorization_declined" -> throw new IOException("Sign-in was declined in the browser.");
                case "expired_token" -> throw new IOException("The sign-in link expired. Try again.");
                default -> throw new IOException("Microsoft sign-in failed: " + describe(token));
            }
            // Reached only on pending or slow_down. This local deadline stops the loop even if the
            // service never reports expired_token.
            if (Instant.now().isAfter(expires)) throw new IOException("The sign-in link expired. Try again.");
        }
    }

    /** Renews an account's session with its refresh token. */
    public static Account refresh(Account account, Consumer<String> progress) throws IOException, InterruptedException {
        progress.accept("Refreshing the Microsoft session...");
        // Map.of rejects null values, so the account must carry a refresh token. An answer without
        // access_token fails with the service's message.
        JsonObject token = post(TOKEN_URL, Map.of("client_id", clientId(), "grant_type", "refresh_token",
                "refresh_token", account.refreshToken, "scope", SCOPE), true);
        if (!token.has("access_token")) throw new IOException("Microsoft refresh failed: " + describe(token));
        return minecraftLogin(token, progress);
    }

    private static Account minecraftLogin(JsonObject msToken, Consumer<String> progress) throws IOException, InterruptedException {
        progress.accept("Signing in to Xbox Live...");
        // The Xbox Live request starts from a fixed template, then the Microsoft access token is
        // added as the ticket with a d= prefix.
        JsonObject xblRequest = JsonParser.parseString("""
                {"Properties": {"AuthMethod": "RPS", "SiteName": "user.auth.xboxlive.com"},
                 "RelyingParty": "http://auth.xboxlive.com", "TokenType": "JWT"}""").getAsJsonObject();
        xblRequest.getAsJsonObject("Properties").addProperty("RpsTicket", "d=" + msToken.get("access_token").getAsString());
        JsonObject xbl = send(json(XBL_URL, xblRequest), "Xbox Live sign-in", false);
        JsonArray userTokens = new JsonArray();
        userTokens.add(xbl.get("Token").getAsString());
        JsonObject xstsRequest = JsonParser.parseString("""
                {"Properties": {"SandboxId": "RETAIL"}, "RelyingParty": "rp://api.minecraftservices.com/", "TokenType": "JWT"}""")
                .getAsJsonObject();
        xstsRequest.getAsJsonObject("Properties").add("UserTokens", userTokens);
        JsonObject xsts = send(json(XSTS_URL, xstsRequest), "Xbox Live authorization", false);
        // The user hash comes from the first xui claim and is needed again for the Minecraft
        // identity token. The claim's xid, if present, becomes the account's xuid.
        JsonObject claims = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject();
        String userHash = claims.get("uhs").getAsString();

        progress.accept("Signing in to Minecraft...");
        JsonObject login = new JsonObject();
        // The identity token is XBL3.0 x=, the user hash, a semicolon, then the XSTS token.
        login.addProperty("identityToken", "XBL3.0 x=" + userHash + ";" + xsts.get("Token").getAsString());
        JsonObject minecraft = send(json(LOGIN_URL, login), "Minecraft sign-in", false);
        String accessToken = minecraft.get("access_token").getAsString();

        progress.accept("Loading the Minecraft profile...");
        // Fetched without parse first so that a 404, which means no Java Edition profile, gets its
        // own message instead of a generic HTTP error.
        HttpResponse<String> profileResponse = fetch(HttpRequest.newBuilder(URI.create(PROFILE_URL))
                .header("Authorization", "Bearer " + accessToken).GET());
        if (profileResponse.statusCode() == 404)
            throw new IOException("This Microsoft account has no Minecraft: Java Edition profile.");
        JsonObject profile = parse(profileResponse, "Minecraft profile", false);

        Account account = new Account();
        account.type = Account.Type.MICROSOFT;
        account.username = profile.get("name").getAsString();
        // The profile id comes without dashes, and the regex inserts them 8-4-4-4-12. For example,
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef. An id
        // that already has dashes does not match and passes through unchanged.
        account.uuid = UUID.fromString(profile.get("id").getAsString()
                .replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        account.accessToken = accessToken;
        // A missing refresh token or xid is stored as null rather than failing the login.
        account.refreshToken = msToken.has("refresh_token") ? msToken.get("refresh_token").getAsString() : null;
        account.xuid = claims.has("xid") ? claims.get("xid").getAsString() : null;
        // Expiry counts from now, after all the calls: expires_in 86400 gives a time one day
        // later.
        account.expiresAt = Instant.now().plusSeconds(minecraft.get("expires_in").getAsLong());
        return account;
    }

    private static HttpRequest.Builder json(String url, JsonObject body) {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    }

    private static JsonObject post(String url, Map<String, String> form, boolean errorsAllowed)
            throws IOException, InterruptedException {
        // Values are URL-encoded as UTF-8, while the keys are fixed ASCII names used as they are.
        // Map.of has no set order, so parameters may come in any order, which a form body allows.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)), "Microsoft sign-in", errorsAllowed);
    }

    private static JsonObject send(HttpRequest.Builder request, String step, boolean errorsAllowed)
            throws IOException, InterruptedException {
        return parse(fetch(request), step, errorsAllowed);
    }

    private static HttpResponse<String> fetch(HttpRequest.Builder request) throws IOException, InterruptedException {
        return HTTP.send(request.header("Accept", "application/json").timeout(Duration.ofSeconds(20)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The response's JSON body; a failed response is an error a user can read, unless errorsAllowed. */
    private static JsonObject parse(HttpResponse<String> response, String step, boolean errorsAllowed) throws IOException {
        JsonObject json;
        try {
            // A body that is not a JSON object, including an empty one, throws from Gson and
            // becomes an IOException that carries only the step and the status.
            json = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException(step + " failed (HTTP " + response.statusCode() + ").");
        }
        // Any status outside 200 to 299 fails unless errorsAllowed is set. For example, a 401 at
        // Xbox Live sign-in reads "Xbox Live sign-in failed (HTTP 401): " followed by the
        // described error.
        if (response.statusCode() / 100 != 2 && !errorsAllowed)
            throw new IOException(step + " failed (HTTP " + response.statusCode() + "): " + describe(json));
        return json;
    }

    private static String describe(JsonObject error) {
        // The first key present wins, so error_description is preferred over the bare error code.
        // With none of them, the whole JSON is shown.
        for (String key : new String[] {"error_description", "errorMessage", "XErr", "error"})
            if (error.has(key)) return error.get(key).getAsString();
        return error.toString();
    }
}
