// Stand-in for the sign-in and profile services the mod calls: Microsoft's device-code sign-in
// (and the www.microsoft.com/link page a user opens), Xbox Live, XSTS, the Minecraft services and
// Mojang's session server. One HTTPS server on 127.0.0.1:443 answers for all these hosts, which
// stubs/hosts points at this machine; its self-signed certificate is made with keytool on first
// start, and its players and tokens are kept beside it. Opening the link with &name=PLAYER
// approves the code for that player (made on first use, its UUID and xuid derived from the name);
// without a name it declines it. Every token is made here and checked when it comes back. It
// prints one line for each request.
// Usage: SignInServices [FOLDER]   (where the keystore is kept; default target/standin)
package services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInServices {
    private static final String PASSWORD = "changeit";
    private static final String SAN = "dns:login.microsoftonline.com,dns:www.microsoft.com,dns:user.auth.xboxlive.com,"
            + "dns:xsts.auth.xboxlive.com,dns:api.minecraftservices.com,dns:sessionserver.mojang.com";
    private static final Gson GSON = new Gson();

    private record Player(String name, UUID id, String xuid, String userHash) {}

    private record Reply(int status, Object body) {}

    /** A sign-in code: its player once approved at the link. */
    private static final class Code {
        final String clientId;
        final Instant expires = Instant.now().plusSeconds(900);
        volatile Player player;
        volatile boolean declined;

        Code(String clientId) { this.clientId = clientId; }
    }

    /** Each code, as "user:CODE" and "device:CODE". */
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** Every token issued, as "kind:token", and whose it is. */
    private final Map<String, Player> tokens = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    /** The players and tokens, kept beside the keystore so that they last a restart. */
    private final Path state;
    private final SecureRandom random = new SecureRandom();
    private final PrintStream log;
    private final PrivateKey key;

    private record State(Map<String, Player> tokens, Map<String, Player> players) {}

    private SignInServices(PrintStream log, PrivateKey key, Path state) throws IOException {
        this.log = log;
        this.key = key;
        this.state = state;
        if (!Files.exists(state)) return;
        State saved = GSON.fromJson(Files.readString(state), State.class);
        tokens.putAll(saved.tokens());
        players.putAll(saved.players());
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "target/standin"), System.out);
        System.out.println("Sign-in stand-in listening on https://127.0.0.1:443");
    }

    /** Starts the server, first making its keystore (keystore.p12, cert.pem) in folder when there is none. */
    public static HttpsServer start(Path folder, PrintStream log) throws Exception {
        Path keystore = folder.resolve("keystore.p12");
        if (!Files.exists(keystore)) {
            Files.createDirectories(folder);
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Sign-in stand-in", "-ext", "SAN=" + SAN, "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keystore.toString(),
                    "-storepass", PASSWORD, "-file", folder.resolve("cert.pem").toString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        SignInServices services = new SignInServices(log, (PrivateKey) store.getKey("standin", PASSWORD.toCharArray()),
                folder.resolve("state.json"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", services::handle);
        server.start();
        return server;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-noprompt"));
        Collections.addAll(command, args);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form(exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery() : body);
        log.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path
                + (form.containsKey("client_id") ? " client_id=" + form.get("client_id") : ""));
        Reply reply;
        try {
            reply = switch (path) {
                case "/consumers/oauth2/v2.0/devicecode" -> deviceCode(form);
                case "/link" -> link(form);
                case "/consumers/oauth2/v2.0/token" -> token(form);
                case "/user/authenticate" -> xboxLive(GSON.fromJson(body, JsonObject.class));
                case "/xsts/authorize" -> xsts(GSON.fromJson(body, JsonObject.class));
                case "/authentication/login_with_xbox" -> minecraftLogin(GSON.fromJson(body, JsonObject.class));
                case "/minecraft/profile" -> profile(exchange.getRequestHeaders().getFirst("Authorization"));
                default -> path.startsWith("/session/minecraft/profile/")
                        ? session(path.substring("/session/minecraft/profile/".length()))
                        : new Reply(404, Map.of("error", "not_found"));
            };
        } catch (Exception malformed) {
            reply = new Reply(400, Map.of("error", "invalid_request", "error_description", String.valueOf(malformed)));
        }
        Files.writeString(state, GSON.toJson(new State(tokens, players)));
        byte[] bytes = (reply.body() instanceof String text ? text : GSON.toJson(reply.body())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.body() instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply deviceCode(Map<String, String> form) {
        Code code = new Code(form.get("client_id"));
        // Any client_id is accepted and scope is not read, whereas Microsoft's endpoint rejects an
        // unregistered application and requires a scope.
        if (code.clientId == null) return oauthError("invalid_request");
        String userCode = HexFormat.of().withUpperCase().formatHex(bytes(4));
        String deviceCode = issue("device", null);
        codes.put("user:" + userCode, code);
        codes.put("device:" + deviceCode, code);
        return new Reply(200, Map.of("device_code", deviceCode, "user_code", userCode,
                "verification_uri", "https://www.microsoft.com/link", "expires_in", 900, "interval", 1));
    }

    /** What a user does in the browser: approve the code as a player, or (no name) decline it. */
    private Reply link(Map<String, String> form) {
        Code code = codes.remove("user:" + form.get("otc"));
        if (code == null) return new Reply(404, "Unknown or used code.");
        String name = form.get("name");
        if (name == null || name.isBlank()) {
            code.declined = true;
            return new Reply(200, "Sign-in declined.");
        }
        code.player = players.computeIfAbsent(name, n -> new Player(n,
                UUID.nameUUIDFromBytes(("Microsoft:" + n).getBytes(StandardCharsets.UTF_8)),
                String.valueOf(Long.parseLong(hash("xuid", n).substring(0, 12), 16)),
                hash("uhs", n).substring(0, 20)));
        return new Reply(200, "Signed in as " + name + ". You can return to the game.");
    }

    private Reply token(Map<String, String> form) {
        Player player;
        if ("refresh_token".equals(form.get("grant_type"))) {
            player = tokens.remove("refresh:" + form.get("refresh_token"));
            if (player == null) return oauthError("invalid_grant");
        } else {
            Code code = codes.get("device:" + form.get("device_code"));
            if (code == null || !code.clientId.equals(form.get("client_id"))) return oauthError("invalid_grant");
            if (code.declined) return oauthError("authorization_declined");
            if (Instant.now().isAfter(code.expires)) return oauthError("expired_token");
            if (code.player == null) return oauthError("authorization_pending");
            codes.remove("device:" + form.get("device_code"));
            player = code.player;
        }
        // Tokens here are never checked for age, so they stay valid past the expires_in given,
        // while Microsoft's tokens expire.
        return new Reply(200, Map.of("expires_in", 3600, "access_token", issue("ms", player), "refresh_token", issue("refresh", player)));
    }

    private Reply xboxLive(JsonObject request) {
        String ticket = request.getAsJsonObject("Properties").get("RpsTicket").getAsString();
        Player player = ticket.startsWith("d=") ? tokens.get("ms:" + ticket.substring(2)) : null;
        if (player == null) return new Reply(401, Map.of());
        // The reply carries only Token and DisplayClaims, while Xbox Live's also gives
        // IssueInstant and NotAfter.
        return new Reply(200, Map.of("Token", issue("xbl", player),
                "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", player.userHash())))));
    }

    private Reply xsts(JsonObject request) {
        // RelyingParty and SandboxId are ignored, while the real XSTS service issues a token for
        // the relying party the request names.
        String userToken = request.getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString();
        Player player = tokens.get("xbl:" + userToken);
        if (player == null) return new Reply(401, Map.of());
        return new Reply(200, Map.of("Token", issue("xsts", player),
                "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", player.userHash(), "xid", player.xuid())))));
    }

    private Reply minecraftLogin(JsonObject request) {
        String[] identity = request.get("identityToken").getAsString().replaceFirst("^XBL3\\.0 x=", "").split(";", 2);
        Player player = identity.length == 2 ? tokens.get("xsts:" + identity[1]) : null;
        if (player == null || !player.userHash().equals(identity[0])) return new Reply(401, Map.of("errorMessage", "Invalid token"));
        // Only expires_in and access_token are returned, while the Minecraft services also send
        // username, roles and token_type.
        return new Reply(200, Map.of("expires_in", 86400, "access_token", issue("minecraft", player)));
    }

    private Reply profile(String authorization) {
        Player player = authorization == null ? null : tokens.get("minecraft:" + authorization.replaceFirst("^Bearer ", ""));
        if (player == null) return new Reply(401, Map.of("errorMessage", "Invalid token"));
        // Skins and capes are left out of this profile, while the Minecraft services list them
        // alongside id and name.
        return new Reply(200, Map.of("id", undashed(player.id()), "name", player.name()));
    }

    /** The signed profile, its textures naming a skin derived from the player. */
    private Reply session(String id) throws Exception {
        Player player = players.values().stream().filter(p -> undashed(p.id()).equalsIgnoreCase(id)).findFirst().orElse(null);
        if (player == null) return new Reply(204, "");
        // The textures value holds no timestamp or profileId, both of which the session server
        // includes.
        String textures = Base64.getEncoder().encodeToString(GSON.toJson(Map.of("profileName", player.name(),
                "textures", Map.of("SKIN", Map.of("url", "http://textures.minecraft.net/texture/" + hash("skin", player.name())))))
                .getBytes(StandardCharsets.UTF_8));
        // Signed with this server's own key rather than Mojang's, and on every request, while the
        // session server signs only when asked with unsigned=false.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(textures.getBytes(StandardCharsets.UTF_8));
        return new Reply(200, Map.of("id", undashed(player.id()), "name", player.name(), "properties", List.of(Map.of(
                "name", "textures", "value", textures, "signature", Base64.getEncoder().encodeToString(signature.sign())))));
    }

    private String issue(String kind, Player player) {
        String token = HexFormat.of().formatHex(bytes(24));
        if (player != null) tokens.put(kind + ":" + token, player);
        return token;
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static Reply oauthError(String error) { return new Reply(400, Map.of("error", error)); }

    private static String undashed(UUID id) { return id.toString().replace("-", ""); }

    private static String hash(String kind, String name) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((kind + ":" + name).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }
}
