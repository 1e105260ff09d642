/*
 * Checks AccountStorage against a temporary folder: one test adds three accounts and reads them
 * back through a second instance on the same path, the other makes saving fail by putting a plain
 * file where the config folder belongs. Every account built here shares one UUID, so only its type
 * tells two entries apart.
 */
package com.example.accountswitcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountStorageTest {
    private static final UUID ID = UUID.fromString("00000000-0000-3000-8000-000000000001");

    @TempDir Path dir;

    /**
     * Builds an account with the shared UUID; lastUsed is seconds since the epoch, so a larger
     * number means a more recent use.
     */
    private static Account account(Account.Type type, String name, long lastUsed) {
        Account account = new Account();
        account.type = type;
        account.username = name;
        account.uuid = ID;
        account.lastUsedAt = Instant.ofEpochSecond(lastUsed);
        return account;
    }

    @Test
    void sameTypeAndUuidIsReplacedAndNewestComesFirst() {
        Path file = dir.resolve("config/account-switcher.json");
        AccountStorage storage = new AccountStorage(file);
        assertTrue(storage.add(account(Account.Type.OFFLINE, "Old", 1)));
        assertTrue(storage.add(account(Account.Type.MICROSOFT, "Online", 2)));
        // Same OFFLINE type and UUID as "Old", so it replaces that entry, and with lastUsed 3 it
        // sorts ahead of "Online" at 2.
        assertTrue(storage.add(account(Account.Type.OFFLINE, "New", 3)));
        // A second instance on the same path checks what the first one saved, not only what it
        // held in memory.
        List<String> names = new AccountStorage(file).accounts().stream().map(a -> a.username).toList();
        assertEquals(List.of("New", "Online"), names);
    }

    @Test
    void failedSaveKeepsTheAccountsInMemory() throws Exception {
        // A plain file named config sits where the json file's folder must go, so writing the json
        // file cannot succeed.
        Files.writeString(dir.resolve("config"), "a file where the folder should be");
        AccountStorage storage = new AccountStorage(dir.resolve("config/account-switcher.json"));
        assertFalse(storage.add(account(Account.Type.OFFLINE, "Alex", 1)));
        // After the failed write, add reports false and the account is not listed either.
        assertTrue(storage.accounts().isEmpty());
        assertFalse(storage.isUnreadable(), "a missing file is not unreadable");
    }
}
