/*
 * Stores one optional Azure client ID in a properties file in the loader's config folder. The file
 * is read afresh on every get, so a saved value takes effect on the next sign-in and after a
 * restart.
 */
package com.example.accountswitcher.auth;

import com.example.accountswitcher.AccountSwitcherMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/** The mod's settings: the custom Azure client ID, kept in the config folder. */
public final class Config {
    /** An Azure Application (client) ID is a GUID: 36 characters. */
    private static final Pattern CLIENT_ID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    private static final String KEY = "azureClientId";

    private Config() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("accountswitcher.properties");
    }

    /** The saved client ID, or "" when none is saved. */
    public static String getAzureClientId() {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file())) {
            properties.load(reader);
        } catch (IOException e) {
            // A missing or unreadable file counts as no ID, so MicrosoftAuth falls back to its
            // default.
            return "";
        }
        return properties.getProperty(KEY, "");
    }

    public static void setAzureClientId(String clientId) {
        Properties properties = new Properties();
        // Only this key is written, so the whole file is replaced. Trimming here matches the trim
        // in isValidClientIdFormat.
        properties.setProperty(KEY, clientId.trim());
        try {
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                properties.store(writer, "Keychain settings");
            }
        } catch (IOException e) {
            AccountSwitcherMod.LOGGER.error("Could not save the Azure client ID", e);
        }
    }

    public static boolean isValidClientIdFormat(String clientId) {
        // The ID must be eight, four, four, four and twelve hex digits joined by dashes, so 32
        // digits plus 4 dashes make 36 characters, checked after trimming. Null gives false.
        return clientId != null && CLIENT_ID.matcher(clientId.trim()).matches();
    }
}
