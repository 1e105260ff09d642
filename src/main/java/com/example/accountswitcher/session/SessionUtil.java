package com.example.accountswitcher.session;

import com.example.accountswitcher.auth.Account;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_320;

public final class SessionUtil {
    private SessionUtil() {}

    // Replaces the client's current session user with the given account.
    public static void apply(Account account) {
        class_310 mc = class_310.method_1551();
        // A missing UUID falls back to one derived from the user name, so the same name always
        // yields the same UUID.
        UUID uuid = account.uuid != null ? account.uuid : offlineUuid(account.username);
        class_320 user = new class_320(account.username, uuid, account.accessToken, Optional.ofNullable(account.xuid), Optional.empty());
        mc.field_1726 = user;
    }

    // Name-based UUID derived from "OfflinePlayer:" plus the user name.
    public static UUID offlineUuid(String name) {
        // This builds a version 3 (MD5) UUID. Fixing UTF-8 keeps the result independent of the
        // platform charset.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
