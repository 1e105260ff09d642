/*
 * Drives the game through Game and checks what the screens show, by exact positions and labels,
 * and what lands in account-switcher.json under each test's temporary folder. Some tests write
 * that file before starting the game. Others restart the game on the same folder to check that
 * saved data lasts.
 */
package com.example.accountswitcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The title and pause buttons, the account list, offline accounts, switching and removal, in the stand-in game. */
class GameTest {
    /**
     * Two offline accounts. Steve has the later last-use time, so the list shows Steve in row 0
     * and Alex in row 1.
     */
    private static final String OFFLINE_ACCOUNTS = """
            [{"type": "OFFLINE", "username": "Alex", "uuid": "00000000-0000-3000-8000-000000000001", "accessToken": "0",
              "lastUsedAt": "2026-01-01T00:00:00Z"},
             {"type": "OFFLINE", "username": "Steve", "uuid": "00000000-0000-3000-8000-000000000002", "accessToken": "0",
              "lastUsedAt": "2026-02-01T00:00:00Z"}]""";

    @TempDir Path dir;

    /**
     * This is where the tests expect the game's account file, under the temporary folder used as
     * the game directory.
     */
    private Path accounts() { return dir.resolve("config/account-switcher.json"); }

    private void save(String json) throws Exception {
        Files.createDirectories(accounts().getParent());
        Files.writeString(accounts(), json);
    }

    @Test
    void titleScreenButtonOpensKeychain() throws Exception {
        try (Game game = new Game(dir)) {
            // Vanilla's title screen has two icons, fewer than a row: the button goes left of Singleplayer.
            String title = game.send("show");
            // Button K is 20 wide at x 89, so it ends at 109, four pixels left of Singleplayer at
            // 113.
            assertTrue(title.contains("button \"Singleplayer\" at 113,108"), title);
            assertTrue(title.contains("button \"K\" at 89,108 size 20x20 tooltip \"Keychain 2.0\""), title);
            String keychain = game.send("press K", "show");
            assertTrue(keychain.contains("Signed in as Player") && keychain.contains("No accounts saved yet."), keychain);
            // Splitting on the label with limit -1 gives one more part than there are matches. Two
            // parts means exactly one K button, even after the title screen is reopened.
            assertTrue(game.send("press Exit", "show").split("button \"K\"", -1).length == 2, "one K button after Exit");
        }
    }

    @Test
    void pauseScreenButtonOpensKeychain() throws Exception {
        try (Game game = new Game(dir)) {
            String pause = game.send("pause", "show");
            assertTrue(pause.contains("button \"Keychain\" at 10,10 size 80x20"), pause);
            assertTrue(game.send("press Keychain", "show").contains("Keychain 2.0"));
            assertTrue(game.send("esc", "show").contains("button \"Back to Game\""), "Exit returns to the pause screen");
        }
    }

    @Test
    void savedAccountsAreListedAfterARestart() throws Exception {
        try (Game game = new Game(dir)) {
            // The second game can only know Notch through the file this first game saved.
            game.send("press K", "press Add Offline", "type Notch", "press Add and use", "quit");
        }
        try (Game game = new Game(dir)) {
            String list = game.send("press K", "show");
            // Row text sits at x+4, y+6 of its row, so 37,70 is the text of row 0 at 33,64.
            assertTrue(list.contains("text at 37,70: Notch") && list.contains("Offline account"), list);
            assertFalse(list.contains("No accounts saved yet."), list);
        }
        // Broken JSON makes AccountStorage mark the file unreadable, and the screen then shows a
        // warning instead of the list.
        save("{not json");
        try (Game game = new Game(dir)) {
            String list = game.send("press K", "show");
            assertTrue(list.contains("Saved accounts could not be read."), list);
            assertTrue(list.contains("Back up account-switcher.json before trying again."), list);
        }
    }

    @Test
    void offlineAccountIsSavedAndUsed() throws Exception {
        try (Game game = new Game(dir)) {
            game.send("press K", "press Add Offline");
            assertTrue(game.send("type ab", "show").contains("button \"Add and use\" at 113,148 size 95x20 (inactive)"));
            // type appends to the field, so the name becomes "ab c", which contains a space.
            assertTrue(game.send("type  c", "show").contains("(inactive)"), "a space is not allowed");
            // A fresh form then takes a name with an underscore and a digit.
            game.send("esc", "press Add Offline", "type Jeb_1");
            String list = game.send("press Add and use", "show");
            assertTrue(list.contains("Signed in as Jeb_1") && list.contains("Added Jeb_1"), list);
        }
        assertTrue(Files.readString(accounts()).contains("\"username\": \"Jeb_1\""));
    }

    @Test
    void doubleClickSwitchesAccount() throws Exception {
        save(OFFLINE_ACCOUNTS);
        try (Game game = new Game(dir)) {
            game.send("press K");
            // Most recently used first: Steve, then Alex in the second row.
            String selected = game.send("click 100 110", "show");
            // Rows start at y 64 and are 38 pixels apart, so y 110 falls in row 1. A single click
            // only selects, and the signed-in player stays the same.
            assertTrue(selected.contains("row 1 at 33,102 (selected)") && selected.contains("Offline skin"), selected);
            assertTrue(selected.contains("button \"Remove...\" at 286,208 size 133x20\n"), selected);
            assertTrue(selected.contains("Signed in as Player"), selected);
            String switched = game.send("dclick 100 110", "show");
            assertTrue(switched.contains("Signed in as Alex") && switched.contains("Switched to Alex"), switched);
            // The switch updates Alex's last use, so after the list rebuilds, Alex moves to row 0
            // and stays selected.
            assertTrue(switched.contains("row 0 at 33,64 (selected)\ntext at 37,70: Alex"), switched);
        }
        assertFalse(Files.readString(accounts()).contains("2026-01-01T00:00:00Z"), "last use is saved");
    }

    @Test
    void removeAsksFirst() throws Exception {
        save(OFFLINE_ACCOUNTS);
        try (Game game = new Game(dir)) {
            // y 70 is in row 0, which holds Steve.
            game.send("press K", "click 100 70");
            String confirm = game.send("press Remove...", "show");
            assertTrue(confirm.contains("REMOVE ACCOUNT?") && confirm.contains("\"Steve\" will be removed"), confirm);
            assertTrue(game.send("press Cancel", "show").contains("text at 37,70: Steve"));
            String removed = game.send("click 100 70", "press Remove...", "press Remove", "show");
            assertTrue(removed.contains("Removed Steve") && !removed.contains("text at 37,70: Steve"), removed);
            // After removal nothing is selected, because AccountListWidget.refresh finds no
            // matching account to keep.
            assertTrue(removed.contains("(inactive)"), "nothing selected: Remove... is disabled");
        }
        String saved = Files.readString(accounts());
        assertTrue(saved.contains("Alex") && !saved.contains("Steve"), saved);
    }
}
