/*
 * Runs the game's Microsoft sign-in against local HTTPS services started once for the whole class.
 * The services log each request into REQUESTS, which tests read to see what the game sent.
 * openLink approves a sign-in the way a browser would, by fetching the copied link. The query
 * added to the link steers the result: a name signs in as that profile, and an empty query
 * declines.
 */
package com.example.accountswitcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import services.SignInServices;

/** Microsoft sign-in, session renewal, a custom Azure ID and the skin preview, against the stand-in services. */
class SignInTest {
    /**
     * Shared by all tests in the class and reset only once, in customAzureIdIsSavedAndUsed. Checks
     * therefore look for text being present rather than absent.
     */
    private static final ByteArrayOutputStream REQUESTS = new ByteArrayOutputStream();
    private static final String CLIENT_ID = "0f1e2d3c-4b5a-6978-8a9b-acbdcedf0123";
    private static HttpsServer services;

    @TempDir Path dir;

    @BeforeAll
    static void startServices() throws Exception {
        services = SignInServices.start(Path.of("target/standin"), new PrintStream(REQUESTS, true));
    }

    @AfterAll
    static void stopServices() { services.stop(0); }

    /** From Keychain's screen: Add Online, Copy Link, then the link opened in a browser with this query. */
    private static String openLink(Game game, String query) throws Exception {
        // Waits 3 seconds for the device-code request to finish and the link to be ready.
        game.send("press Add Online", "wait 3");
        String link = game.send("press Copy Link", "clipboard").trim();
        // The game's link is the verification address followed by ?otc= and the code, so any query
        // text added after it starts with &.
        assertTrue(link.startsWith("https://www.microsoft.com/link?otc="), link);
        HttpResponse<String> page = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(link + query)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        // Waits 1.5 seconds so the game's next token poll can see the approval or refusal before
        // the screen is read.
        return game.send("wait 1.5", "show");
    }

    private String accounts() throws Exception { return Files.readString(dir.resolve("config/account-switcher.json")); }

    @Test
    void microsoftSignInSavesTheAccount() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("press K");
            String list = openLink(game, "&name=Alex");
            assertTrue(list.contains("Signed in as Alex") && list.contains("Microsoft account"), list);
            assertTrue(accounts().contains("\"type\": \"MICROSOFT\"") && accounts().contains("\"refreshToken\""));

            // Cancel drops the result even when the link is approved afterwards.
            game.send("press Add Online", "wait 3", "press Copy Link", "press Cancel");
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(game.send("clipboard").trim() + "&name=Steve"))
                    .build(), HttpResponse.BodyHandlers.ofString());
            game.send("wait 1.5");
            assertFalse(accounts().contains("Steve"));
        }
    }

    @Test
    void declinedSignInOffersTheWayOut() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("press K");
            // The game runs headless, so BrowserLauncher cannot open a browser and the screen
            // points to Copy Link instead.
            assertTrue(game.send("press Add Online", "wait 3", "press Open Browser", "show")
                    .contains("Could not open browser. Use Copy Link."));
            game.send("esc");
            // An empty query makes the services decline, which ends MicrosoftAuth's polling loop
            // with its declined message.
            String failed = openLink(game, "");
            assertTrue(failed.contains("SIGN-IN FAILED") && failed.contains("Sign-in was declined in the browser."), failed);
            assertTrue(failed.contains("button \"Try again\"") && failed.contains("button \"Use custom Azure ID…\""), failed);
            String copied = game.send("press Copy error", "clipboard");
            assertTrue(copied.contains("Sign-in was declined") && copied.contains("Log:\n• Requesting a sign-in code..."), copied);
        }
    }

    @Test
    void customAzureIdIsSavedAndUsed() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("press K");
            openLink(game, "");
            // Not a GUID, so Config.isValidClientIdFormat fails and Save & sign in stays inactive.
            game.send("press Use custom Azure ID…", "type not-a-guid");
            assertTrue(game.send("show").contains("button \"Save & sign in\" at 33,204 size 175x20 (inactive)"));
            String portal = game.send("press Open Azure portal", "clipboard");
            assertTrue(portal.startsWith("https://portal.azure.com/"), portal);
            // Puts a valid 36-character ID on the clipboard and pastes it, which enables the
            // button.
            String pasted = game.send("clipboard " + CLIENT_ID, "press Paste from clipboard", "show");
            assertTrue(pasted.contains("button \"Save & sign in\" at 33,204 size 175x20\n"), pasted);
            game.send("press Save & sign in", "wait 2");
            // The ID reaches the device-code request, because MicrosoftAuth reads Config on every
            // sign-in.
            assertTrue(REQUESTS.toString().contains("devicecode client_id=" + CLIENT_ID));
        }
        try (Game game = new Game(dir)) {
            // Cleared so only the new game's requests count. The ID must now come from the
            // properties file the first game saved.
            REQUESTS.reset();
            game.send("press K", "press Add Online", "wait 3");
            assertTrue(REQUESTS.toString().contains("devicecode client_id=" + CLIENT_ID), "the ID lasts a restart");
        }
    }

    @Test
    void expiredSessionIsRenewedOnSwitch() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("press K");
            openLink(game, "&name=Alex");
        }
        Path file = dir.resolve("config/account-switcher.json");
        // Pretty-printed Gson writes the key, a colon, a space and the quoted value. replaceFirst
        // sets the one account's expiry to a past time, so isExpired is true on the next switch.
        String expired = accounts().replaceFirst("\"expiresAt\": \"[^\"]*\"", "\"expiresAt\": \"2020-01-01T00:00:00Z\"");
        Files.writeString(file, expired);
        try (Game game = new Game(dir)) {
            assertTrue(game.send("press K", "dclick 100 70", "show").contains("Refreshing Alex..."));
            assertTrue(game.send("wait 3", "show").contains("Switched to Alex"));
            assertTrue(game.send("show").contains("Signed in as Alex"));
        }
        assertFalse(accounts().contains("2020-01-01"), "the renewed session is saved");
        // A refresh token that was already used is refused: the switch fails and says so.
        Files.writeString(file, expired);
        try (Game game = new Game(dir)) {
            assertTrue(game.send("press K", "dclick 100 70", "wait 3", "show").contains("Refresh failed. Please sign in again."));
        }
        // Removing the refreshToken field and its comma leaves no token. The switch then fails
        // without any wait for a network call.
        Files.writeString(file, expired.replaceFirst("\"refreshToken\": \"[^\"]*\",", ""));
        try (Game game = new Game(dir)) {
            assertTrue(game.send("press K", "dclick 100 70", "show").contains("Session expired. Add this account again to sign in."));
        }
    }

    @Test
    void microsoftAccountShowsItsSkin() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("press K");
            openLink(game, "&name=Alex");
            // Clicking row 0 selects Alex, and the wait lets the skin preview load before it is
            // checked.
            String preview = game.send("click 100 70", "wait 1.5", "show");
            assertTrue(preview.contains("skin preview \"skin\" at 288,88 size 125x74 http://textures.minecraft.net/texture/"), preview);
            assertTrue(preview.contains("Drag to rotate"), preview);
        }
    }
}
