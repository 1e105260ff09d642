/*
 * Collects a username and creates, stores and applies an offline account. method_25426 builds the
 * text field and two buttons, and every text change re-runs updateButton, so Add is active only
 * while the text fully matches USERNAME. add builds the Account and saves it through
 * AccountSwitcherMod.storage(). It calls SessionUtil.apply only if the save succeeds, and in both
 * cases it returns to the parent with a toast.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.session.SessionUtil;

import java.time.Instant;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Prompts for a username and creates an offline account. */
public final class OfflineAccountScreen extends class_437 {
    /**
     * Accepts 3 to 16 ASCII letters, digits or underscores; matches() needs the whole text to fit,
     * so "ab" and "a-b" both fail.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final AccountSwitcherScreen parent;
    private class_342 nameField;
    private class_4185 addButton;

    public OfflineAccountScreen(AccountSwitcherScreen parent) {
        super(class_2561.method_43470("Add Offline Account"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        nameField = new class_342(this.field_22793, this.field_22789 / 2 - 100, this.field_22790 / 2 - 6, 200, 20,
                class_2561.method_43470("Username"));
        nameField.method_1880(16);
        nameField.method_47404(class_2561.method_43470("3\u201316 chars \u00b7 letters, digits, underscore"));
        // updateButton reads addButton, which does not exist yet at this point, so it is also
        // called explicitly at the end of this method once the button is built.
        nameField.method_1863(s -> updateButton());
        this.method_37063(nameField);
        this.method_48265(nameField);

        addButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Add and use"), b -> add())
                .method_46434(this.field_22789 / 2 - 100, this.field_22790 / 2 + 28, 95, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"),
                b -> this.field_22787.method_29970(parent))
                .method_46434(this.field_22789 / 2 + 5, this.field_22790 / 2 + 28, 95, 20).method_46431());

        // Sets the starting state from the current text; an empty field fails USERNAME, so Add
        // starts inactive.
        updateButton();
    }

    private void updateButton() {
        // The null check on nameField covers any call that arrives before the field is built.
        addButton.field_22763 = nameField != null && USERNAME.matcher(nameField.method_1882()).matches();
    }

    private void add() {
        // trim cannot change a name that passed USERNAME, because the pattern allows no
        // whitespace.
        String name = nameField.method_1882().trim();
        Account a = new Account();
        a.type = Account.Type.OFFLINE;
        a.username = name;
        // The UUID is derived from the name by SessionUtil.offlineUuid, so the same name always
        // yields the same UUID; the token is a fixed "0".
        a.uuid = SessionUtil.offlineUuid(name);
        a.accessToken = "0";
        a.lastUsedAt = Instant.now();
        // If storage rejects the account, it is neither applied nor kept, and the user returns to
        // parent with an error toast.
        if (!AccountSwitcherMod.storage().add(a)) {
            parent.showToast("Could not save offline account.");
            this.field_22787.method_29970(parent);
            return;
        }
        // The session switch happens only after storage has accepted the account.
        SessionUtil.apply(a);
        parent.showToast("Added " + name);
        this.field_22787.method_29970(parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_25300(this.field_22793, "Add Offline Account", this.field_22789 / 2, 30, 0xFFFFFFFF);
        graphics.method_25300(this.field_22793, "Offline mode \u2014 won't connect to online servers.",
                this.field_22789 / 2, this.field_22790 / 2 - 32, 0xFF9AA3B0);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_29970(parent);
    }
}
