package com.example.accountswitcher.auth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/** Opens links in the user's browser. */
public final class BrowserLauncher {
    private BrowserLauncher() {}

    /** Throws when no browser can be opened, so the caller can offer the link another way. */
    public static void open(URI uri) throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            throw new IOException("No browser can be opened here");
        Desktop.getDesktop().browse(uri);
    }
}
