/*
 * Collects a custom Azure client ID, checks its format as the user types and stores it through
 * Config. method_25426 prefills the field with any saved ID and ties the text listener to
 * updateButton, so the save button's field_22763 follows Config.isValidClientIdFormat. It also
 * adds buttons for opening the portal and pasting from the clipboard. save then either opens a
 * fresh AddMicrosoftScreen or returns to parent.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.BrowserLauncher;
import com.example.accountswitcher.auth.Config;

import java.net.URI;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Setup screen for using a custom Azure client ID when the default one fails. */
public final class AzureSetupScreen extends class_437 {
    /**
     * The first action button opens this link, and it is copied to the clipboard if no browser can
     * be opened.
     */
    private static final String AZURE_PORTAL = "https://portal.azure.com/#view/Microsoft_AAD_RegisteredApps/CreateApplicationBlade";

    private final class_437 parent;
    /**
     * When true, saving goes on into a new sign-in, but only if parent is an
     * AccountSwitcherScreen.
     */
    private final boolean continueToLoginOnSave;
    private class_342 idField;
    private class_4185 saveButton;
    private String linkStatus;

    public AzureSetupScreen(class_437 parent, boolean continueToLoginOnSave) {
        super(class_2561.method_43470("Set up Microsoft sign-in"));
        this.parent = parent;
        this.continueToLoginOnSave = continueToLoginOnSave;
    }

    @Override
    protected void method_25426() {
        int formWidth = Math.min(360, this.field_22789 - 24);
        int formX = (this.field_22789 - formWidth) / 2;
        int actionWidth = (formWidth - 10) / 2;
        int fieldY = this.field_22790 - 96;

        idField = new class_342(this.field_22793, formX, fieldY, formWidth, 20,
                class_2561.method_43470("Azure client id"));
        idField.method_1880(36);
        idField.method_47404(class_2561.method_43470("Paste your Application (client) ID here"));
        String existing = Config.getAzureClientId();
        // An empty saved ID leaves the field blank so the placeholder text shows.
        if (!existing.isEmpty()) idField.method_1852(existing);
        idField.method_1863(text -> updateButton());
        this.method_37063(idField);
        this.method_48265(idField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Open Azure portal"), b -> openUrl(AZURE_PORTAL))
                .method_46434(formX, this.field_22790 - 64, actionWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Paste from clipboard"),
                b -> {
                    if (field_22787 != null) {
                        // Clipboard text replaces the whole field content rather than being
                        // inserted at the cursor.
                        idField.method_1852(field_22787.field_1774.method_1460());
                    }
                })
                .method_46434(formX + actionWidth + 10, this.field_22790 - 64, actionWidth, 20).method_46431());

        saveButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43470(continueToLoginOnSave ? "Save & sign in" : "Save"),
                b -> save()).method_46434(formX, this.field_22790 - 36, actionWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> field_22787.method_29970(parent))
                .method_46434(formX + actionWidth + 10, this.field_22790 - 36, actionWidth, 20).method_46431());
        // saveButton did not exist when the field was prefilled, so its initial state is computed
        // here.
        updateButton();
    }

    private void openUrl(String url) {
        try {
            BrowserLauncher.open(URI.create(url));
            linkStatus = "Opening Azure portal...";
        } catch (Exception e) {
            AccountSwitcherMod.LOGGER.warn("Could not open Azure portal", e);
            // As a fallback the URL is copied so the user can paste it into a browser by hand.
            if (field_22787 != null) field_22787.field_1774.method_1455(url);
            linkStatus = "Browser unavailable. Portal link copied to clipboard.";
        }
    }

    private void updateButton() {
        if (saveButton != null && idField != null) {
            saveButton.field_22763 = Config.isValidClientIdFormat(idField.method_1882());
        }
    }

    private void save() {
        // The ID is stored without a second check; save is reached only through the button whose
        // field_22763 updateButton keeps in step with the format check.
        Config.setAzureClientId(idField.method_1882());
        // The pattern match is needed because AddMicrosoftScreen takes an AccountSwitcherScreen;
        // any other parent is simply returned to.
        if (continueToLoginOnSave && parent instanceof AccountSwitcherScreen screen) {
            field_22787.method_29970(new AddMicrosoftScreen(screen));
        } else {
            field_22787.method_29970(parent);
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_25300(field_22793, "Set up Microsoft sign-in", field_22789 / 2, 16, 0xFFFFFFFF);
        g.method_25300(field_22793, "Use your own Azure app ID if the default fails.", field_22789 / 2, 30, 0xFF9AA3B0);
        if (linkStatus != null) {
            g.method_25300(field_22793, linkStatus, field_22789 / 2, 44, 0xFFCFD3DA);
        }
        // The steps start 200 px left of centre but never closer than 8 px to the edge; at a width
        // of 300, max(8, -50) = 8.
        int x = Math.max(8, field_22789 / 2 - 200), y = 56, color = 0xFFCFD3DA;
        g.method_25303(field_22793, "1. Open Azure portal and sign in.", x, y, color);
        g.method_25303(field_22793, "2. New registration: personal accounts only.", x, y + 14, color);
        g.method_25303(field_22793, "3. Authentication: allow public client flows.", x, y + 28, color);
        g.method_25303(field_22793, "4. Copy Application (client) ID from Overview.", x, y + 42, color);
        g.method_25303(field_22793, "5. Paste the ID below.", x, y + 56, color);
        // The label's x repeats the formX formula from method_25426, so it lines up 14 px above
        // the field at height-96.
        g.method_25303(field_22793, "Application (client) ID:",
                (field_22789 - Math.min(360, field_22789 - 24)) / 2, field_22790 - 110, 0xFFFFFFFF);
    }

    /**
     * Closing returns to parent without saving the field.
     */
    @Override
    public void method_25419() {
        field_22787.method_29970(parent);
    }
}
