/*
 * Lists saved accounts beside a preview panel and lets the user add, remove or switch between
 * them. method_25426 lays out the list, the preview model and three action buttons from the
 * current width and height, then reapplies selectedAccount so the new widgets match it. switchTo
 * either applies an account at once through finishSwitch or, for an expired Microsoft account,
 * refreshes it on a daemon thread and hands the result back through field_22787.execute. The
 * switching, refreshListPending and refreshCancelled flags tie that worker to the drawing in
 * method_25394 and to method_25419, which returns control to parent.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.MicrosoftAuth;
import com.example.accountswitcher.session.SessionUtil;

import java.time.Instant;

import net.minecraft.class_1068;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8765;

/** Lists and manages all saved accounts. */
public final class AccountSwitcherScreen extends class_437 {
    /**
     * showToast adds this to the current time; a toast shown at t=1000 ms stays up until t=6000
     * ms.
     */
    private static final long TOAST_DURATION_MS = 5000L;

    private final class_437 parent;
    private AccountListWidget list;
    /**
     * The toast fields are volatile so a value written on any thread is visible to method_25394.
     */
    private volatile String toastText;
    private volatile long toastUntil;

    private Account selectedAccount;
    private class_4185 removeButton;
    private class_8765 model;
    private int panelX, panelY, panelWidth, panelHeight;

    /**
     * True while a refresh worker is in flight; it blocks the add and remove buttons and any
     * further switchTo call.
     */
    private boolean switching;

    /** Set after a successful switch; the list is refreshed on the next render. */
    private boolean refreshListPending;
    /** Prevents asynchronous work from applying after the screen is closed. */
    private volatile boolean refreshCancelled;

    public AccountSwitcherScreen(class_437 parent) {
        super(class_2561.method_43470("Keychain 2.0"));
        this.parent = parent;
    }

    public void showToast(String text) {
        this.toastText = text;
        // A new toast replaces the old text and restarts the timer rather than queueing.
        this.toastUntil = System.currentTimeMillis() + TOAST_DURATION_MS;
    }

    @Override
    protected void method_25426() {
        int panelMargin = 8;
        // Content keeps an 8 px margin on each side and is capped at 760 px; for a width of 1000
        // that gives 760, centred at x=120.
        int contentWidth = Math.min(this.field_22789 - panelMargin * 2, 760);
        int contentX = (this.field_22789 - contentWidth) / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Exit"), b -> method_25419())
                .method_46434(contentX, 14, 60, 20).method_46431());

        // The panel takes a third of the content, clamped to 108..180; at 760 that is 180, leaving
        // a list 572 wide, so panelX = 120+572+8 = 700.
        panelWidth = Math.max(108, Math.min(180, contentWidth / 3));
        int listWidth = contentWidth - panelWidth - panelMargin;
        panelX = contentX + listWidth + panelMargin;
        panelY = 60;
        // The list and the panel share the band from y=60 to height-52, which leaves room for the
        // bottom buttons at height-32.
        int listBottom = this.field_22790 - 52;
        panelHeight = listBottom - panelY;

        list = new AccountListWidget(this, this.field_22787, listWidth, panelHeight, panelY, 38);
        list.method_46421(contentX);
        // The list is filled from storage before it is added, so the first drawing already shows
        // the saved accounts.
        list.refresh();
        this.method_37063(list);

        // The supplier is read each time, so changing selectedAccount changes the preview without
        // rebuilding the model; with no selection it falls back to class_1068.method_62620(). Its
        // height never drops below 28.
        model = new class_8765(panelWidth - 12, Math.max(28, panelHeight - 54),
                this.field_22787.method_31974(),
                () -> selectedAccount == null
                        ? class_1068.method_62620()
                        : SkinPreviewCache.get(selectedAccount));
        model.method_46421(panelX + 6);
        model.method_46419(panelY + 28);
        this.method_37063(model);

        int btnY = this.field_22790 - 32;
        int gap = 8;
        // The three buttons split the content width minus two 8 px gaps; at 760 each is (760-16)/3
        // = 248.
        int buttonWidth = (contentWidth - gap * 2) / 3;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add Online"), b -> {
                    if (switching) return;
                    this.field_22787.method_29970(new AddMicrosoftScreen(this));
                })
                .method_46434(contentX, btnY, buttonWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Add Offline"), b -> {
                    if (switching) return;
                    this.field_22787.method_29970(new OfflineAccountScreen(this));
                })
                .method_46434(contentX + buttonWidth + gap, btnY, buttonWidth, 20).method_46431());

        // The last button takes whatever width remains, so rounding leaves no gap at the right
        // edge: at 761 the others get 248 and this one 249.
        removeButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Remove..."), b -> {
                    if (selectedAccount == null || switching) return;
                    // Removal goes through ConfirmRemoveScreen, which receives this screen and the
                    // selected account.
                    this.field_22787.method_29970(new ConfirmRemoveScreen(this, selectedAccount));
                })
                .method_46434(contentX + (buttonWidth + gap) * 2, btnY, contentWidth - (buttonWidth + gap) * 2, 20)
                .method_46431());

        // The fields keep selectedAccount across a repeated method_25426 call, so the selection is
        // reapplied to the new removeButton and model.
        selectAccount(selectedAccount);
    }

    /** Switch to an account, refreshing a Microsoft session first when needed. */
    public void switchTo(Account account) {
        // Ignored while a refresh is running, so two workers never race to apply a session.
        if (switching) return;

        if (account.type == Account.Type.MICROSOFT && account.isExpired()) {
            // With no refresh token the session cannot be renewed, so the user is told to add the
            // account again.
            if (account.refreshToken == null || account.refreshToken.isBlank()) {
                showToast("Session expired. Add this account again to sign in.");
                return;
            }
            switching = true;
            // Reselecting now that switching is true sets the remove button's field_22763 to false
            // for the duration of the refresh.
            selectAccount(selectedAccount);
            // This clears a cancellation left by an earlier method_25419, so the new refresh can
            // apply its result.
            refreshCancelled = false;
            showToast("Refreshing " + account.username + "...");
            Thread worker = new Thread(() -> {
                try {
                    // The blocking refresh runs off the calling thread, and its progress messages
                    // are ignored.
                    Account refreshed = MicrosoftAuth.refresh(account, m -> {});
                    // Results return through field_22787.execute, so the flag changes and
                    // finishSwitch run there and not on the worker.
                    field_22787.execute(() -> {
                        switching = false;
                        selectAccount(selectedAccount);
                        // If the screen was closed meanwhile, the refreshed account is neither
                        // applied nor saved.
                        if (!refreshCancelled) finishSwitch(refreshed);
                    });
                } catch (Exception e) {
                    AccountSwitcherMod.LOGGER.warn("Microsoft refresh failed for {}", account.username, e);
                    field_22787.execute(() -> {
                        switching = false;
                        selectAccount(selectedAccount);
                        if (!refreshCancelled)
                            showToast("Refresh failed. Please sign in again.");
                    });
                }
            }, "Keychain-Refresh");
            // As a daemon thread, a refresh that hangs does not keep the JVM running.
            worker.setDaemon(true);
            worker.start();
            return;
        }
        // Offline accounts and unexpired Microsoft accounts are applied at once.
        finishSwitch(account);
    }

    /**
     * It applies the session, stamps lastUsedAt and stores the account. If saving fails, the
     * session stays applied and only the toast text differs.
     */
    private void finishSwitch(Account account) {
        try {
            SessionUtil.apply(account);
            account.lastUsedAt = Instant.now();
            boolean saved = AccountSwitcherMod.storage().add(account);
            if (!saved)
                AccountSwitcherMod.LOGGER.warn("Switched account but could not save it");
            // The list refresh is put off until the next method_25394 pass, and only when the save
            // reported success.
            refreshListPending = saved;
            showToast(saved
                    ? "Switched to " + account.username
                    : "Using " + account.username + ", but could not save the account list.");
        } catch (Exception e) {
            AccountSwitcherMod.LOGGER.error("Could not switch account", e);
            showToast("Could not switch account.");
        }
    }

    /**
     * The list is refreshed only when storage reports that the removal succeeded; otherwise the
     * rows stay as shown and the user is told.
     */
    public void removeAndRefresh(Account account) {
        if (AccountSwitcherMod.storage().remove(account)) {
            list.refresh();
            showToast("Removed " + account.username);
        } else {
            showToast("Could not save account removal.");
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The flag is cleared before refreshing, so each successful switch causes one refresh; the
        // null check covers calls made before method_25426 has built the list.
        if (refreshListPending && list != null) {
            refreshListPending = false;
            list.refresh();
        }
        // The panel fill and border are drawn before super.method_25394, so the widgets it draws
        // appear on top of them.
        g.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC151A24);
        g.method_73198(panelX, panelY, panelWidth, panelHeight, 0xFF5BACFF);
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_25300(this.field_22793, "Keychain 2.0", this.field_22789 / 2, 16, 0xFFFFFFFF);

        // The current session name is read fresh on every pass rather than cached.
        String current = "Signed in as " + class_310.method_1551().method_1548().method_1676();
        g.method_25300(this.field_22793, current, this.field_22789 / 2, 30, 0xFF9AA3B0);
        g.method_25294(this.field_22789 / 2 - 200, 50, this.field_22789 / 2 + 200, 51, 0x33FFFFFF);

        // Transient toast in the corner.
        long now = System.currentTimeMillis();
        // The toast box is right-aligned 12 px from the edge; for text 100 px wide, boxW = 124 and
        // x0 = width - 136.
        if (toastText != null && now < toastUntil) {
            int textW = this.field_22793.method_1727(toastText);
            int padding = 12;
            int boxW = textW + padding * 2, boxH = 18;
            int x1 = this.field_22789 - 12, x0 = x1 - boxW, y0 = 12, y1 = y0 + boxH;
            g.method_25294(x0, y0, x1, y1, 0xCC0E1A14);
            g.method_25294(x0, y0, x1, y0 + 1, 0xFF55D67A);
            g.method_25294(x0, y1 - 1, x1, y1, 0xFF55D67A);
            g.method_25303(this.field_22793, toastText, x0 + padding, y0 + 5, 0xFF55D67A);
        }

        // The empty-state message appears only when the list has no entries, and a storage read
        // failure gets its own warning instead of the prompt.
        if (list != null && list.method_25396().isEmpty()) {
            if (AccountSwitcherMod.storage().isUnreadable()) {
                g.method_25300(this.field_22793, "Saved accounts could not be read.",
                        this.field_22789 / 2, this.field_22790 / 2 - 8, 0xFFE7B65A);
                g.method_25300(this.field_22793, "Back up account-switcher.json before trying again.",
                        this.field_22789 / 2, this.field_22790 / 2 + 6, 0xFF8A93A2);
            } else {
                // A guided nudge—shown instead of an empty list.
                g.method_25300(this.field_22793, "No accounts saved yet.",
                        this.field_22789 / 2, this.field_22790 / 2 - 8, 0xFFCFD3DA);
                g.method_25300(this.field_22793,
                        "Click \"Add Online\" or \"Add Offline\" below to begin.",
                        this.field_22789 / 2, this.field_22790 / 2 + 6, 0xFF8A93A2);
            }
        }

        // The username is trimmed to the panel width minus 8 px.
        String name = selectedAccount == null
                ? "Select account"
                : this.field_22793.method_27523(selectedAccount.username, this.panelWidth - 8);
        g.method_25300(this.field_22793, name, this.panelX + this.panelWidth / 2,
                this.panelY + 8, 0xFFFFFFFF);
        // SkinPreviewCache.status receives selectedAccount even when it is null.
        g.method_25300(this.field_22793,
                this.field_22793.method_27523(SkinPreviewCache.status(selectedAccount),
                        this.panelWidth - 8),
                this.panelX + this.panelWidth / 2, this.panelY + this.panelHeight - 15,
                0xFF9AA3B0);
    }

    /**
     * This is the one place that keeps removeButton and model in step with the selection and with
     * switching; both are null-checked because it can run before method_25426 creates them.
     */
    void selectAccount(Account account) {
        selectedAccount = account;
        if (removeButton != null) removeButton.field_22763 = account != null && !switching;
        if (model != null) model.field_22764 = account != null;
    }

    /**
     * Makes the switching flag readable by other classes in this package.
     */
    boolean isSwitching() { return switching; }

    /**
     * refreshCancelled is set before leaving, so a refresh that finishes after closing does not
     * apply its account.
     */
    @Override public void method_25419() {
        refreshCancelled = true;
        this.field_22787.method_29970(parent);
    }
}
