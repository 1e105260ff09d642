package com.example.accountswitcher.auth;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** One saved account, as stored in account-switcher.json. */
public final class Account {
    public enum Type { MICROSOFT, OFFLINE }

    public Type type;
    public String username;
    public UUID uuid;
    public String accessToken;
    public String refreshToken;
    public String xuid;
    public Instant lastUsedAt;
    /** When the Minecraft access token runs out; null for offline accounts. */
    public Instant expiresAt;

    /** The same saved account: the same type and UUID, whatever its name or tokens. */
    public boolean isSameAccount(Account other) {
        return type == other.type && Objects.equals(uuid, other.uuid);
    }

    public boolean isExpired() {
        return expiresAt != null && !Instant.now().isBefore(expiresAt);
    }
}
