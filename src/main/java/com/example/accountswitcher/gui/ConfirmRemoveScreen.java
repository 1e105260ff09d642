/*
 * Asks the user to confirm removing one account. method_25426 places two buttons below the screen
 * centre, and method_25394 paints a framed box with the account's name and a type-specific note
 * above them. Remove, Cancel and method_25419 all return to the parent switcher through
 * method_29970. Only Remove first calls parent.removeAndRefresh with the account.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.auth.Account;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * A minimal confirmation dialog: a small box centred on the screen with
 * Remove / Cancel. Resolving either button drops the user back on the
 * account switcher.
 */
public final class ConfirmRemoveScreen extends class_437 {
    private final AccountSwitcherScreen parent;
    private final Account account;

    public ConfirmRemoveScreen(AccountSwitcherScreen parent, Account account) {
        super(class_2561.method_43470("Remove account"));
        this.parent = parent;
        this.account = account;
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // Both buttons sit 28 px below centre and are 95 px wide with a 10 px gap, so together
        // they span cx - 100 to cx + 100.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Remove"),
                b -> {
                    // The removal is asked of the parent before switching back to it, so the
                    // parent has already handled it when it is shown.
                    parent.removeAndRefresh(account);
                    this.field_22787.method_29970(parent);
                })
                .method_46434(cx - 100, cy + 28, 95, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"),
                b -> this.field_22787.method_29970(parent))
                .method_46434(cx + 5, cy + 28, 95, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        // Width is capped at 340 but keeps a 10 px margin on narrow windows; e.g. a width of 300
        // gives boxW 280 and x0 = 150 - 140 = 10.
        int boxW = Math.min(340, this.field_22789 - 20);
        int boxH = 90;
        int x0 = cx - boxW / 2;
        // The box is raised 16 px above centre; with boxH 90 it spans cy - 61 to cy + 29.
        int y0 = cy - boxH / 2 - 16;
        int x1 = cx + boxW / 2;
        int y1 = y0 + boxH;

        // The translucent fill is drawn first, then 1 px accent lines over its top and bottom
        // edges.
        graphics.method_25294(x0, y0, x1, y1, 0xEE0E1218);
        graphics.method_25294(x0, y0, x1, y0 + 1, 0xFFE7654A);
        graphics.method_25294(x0, y1 - 1, x1, y1, 0xFFE7654A);

        graphics.method_25300(this.field_22793, "REMOVE ACCOUNT?", cx, y0 + 14, 0xFFE7654A);
        // The message goes through method_27523 with boxW - 20, leaving 10 px on each side of the
        // box.
        graphics.method_25300(this.field_22793,
                this.field_22793.method_27523(
                        "\"" + account.username + "\" will be removed from Keychain.",
                        boxW - 20),
                cx, y0 + 38, 0xFFFFFFFF);

        // Microsoft accounts get the sign-in-again note; every other type gets the can-add-back
        // line.
        String detail = account.type == Account.Type.MICROSOFT
                ? "You'll need to sign in again to use it."
                : "You can add it back any time.";
        graphics.method_25300(this.field_22793, this.field_22793.method_27523(detail, boxW - 20),
                cx, y0 + 56, 0xFFAAAAAA);
    }

    @Override
    public void method_25419() {
        // Closing this way returns to parent without removing anything, the same as Cancel.
        this.field_22787.method_29970(parent);
    }
}
