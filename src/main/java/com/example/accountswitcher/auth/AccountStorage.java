/*
 * Keeps the saved accounts in memory as an immutable list and mirrors it to one JSON array file.
 * The constructor loads the file once. add and remove build a new list without the matching
 * account, and save swaps that list in only after a successful write. A file that exists but fails
 * to parse sets a flag that callers can show. The next successful save then overwrites that file
 * with the in-memory list, which stayed empty.
 */
package com.example.accountswitcher.auth;

import com.example.accountswitcher.AccountSwitcherMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The saved accounts: one JSON file, written on every change. */
public final class AccountStorage {
    /**
     * Instants go to and from their ISO-8601 text. nullSafe handles null fields, and Gson leaves
     * null fields out by default, so an offline account's entry in the file has no expiresAt.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
                @Override public void write(JsonWriter out, Instant value) throws IOException {
                    out.value(value == null ? null : value.toString());
                }

                @Override public Instant read(JsonReader in) throws IOException {
                    return Instant.parse(in.nextString());
                }
            }.nullSafe())
            .create();

    private final Path file;
    private List<Account> accounts = List.of();
    private boolean unreadable;

    public AccountStorage(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            Account[] read = GSON.fromJson(Files.readString(file), Account[].class);
            // An empty file or a bare null gives null and keeps the list empty. A null element in
            // the array makes List.of throw, which the catch below treats as unreadable.
            if (read != null) accounts = List.of(read);
        } catch (IOException | RuntimeException e) {
            AccountSwitcherMod.LOGGER.error("Could not read {}", file, e);
            unreadable = true;
        }
    }

    /** The saved accounts, most recently used first. */
    public synchronized List<Account> accounts() {
        List<Account> sorted = new ArrayList<>(accounts);
        // Null last-use times sort first and reversed then puts them last, so times 20, 10 and
        // null come out as 20, 10, null.
        sorted.sort(Comparator.comparing((Account a) -> a.lastUsedAt, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
        return sorted;
    }

    /** True while the file exists but could not be read. */
    public synchronized boolean isUnreadable() { return unreadable; }

    /** Saves the account, in place of a stored one of the same type and UUID. */
    public synchronized boolean add(Account account) {
        List<Account> next = without(account);
        next.add(account);
        return save(next);
    }

    public synchronized boolean remove(Account account) {
        return save(without(account));
    }

    private List<Account> without(Account account) {
        List<Account> rest = new ArrayList<>(accounts);
        rest.removeIf(account::isSameAccount);
        return rest;
    }

    /** Writes the file; the accounts in memory change only when it was written. */
    private boolean save(List<Account> next) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(next.toArray(new Account[0])));
        } catch (IOException e) {
            AccountSwitcherMod.LOGGER.error("Could not save {}", file, e);
            return false;
        }
        accounts = next;
        unreadable = false;
        return true;
    }
}
