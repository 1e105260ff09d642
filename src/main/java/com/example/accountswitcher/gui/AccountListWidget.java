/*
 * Lists the stored accounts as rows, each drawing the username and its account type. refresh
 * rebuilds the rows from AccountSwitcherMod.storage() in the store's most-recent-first order. Each
 * row passes clicks to the owning AccountSwitcherScreen, which handles selecting and switching.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4280;

/** The saved accounts in AccountSwitcherScreen: a click selects, a double click switches. */
final class AccountListWidget extends class_4280<AccountListWidget.Entry> {
    /** Two clicks on the same entry within this many milliseconds are a double click. */
    private static final long DOUBLE_CLICK_MS = 250L;

    private final AccountSwitcherScreen screen;

    AccountListWidget(AccountSwitcherScreen screen, class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
        this.screen = screen;
    }

    /** Rebuilds the entries from the store, keeping the selection while its account is stored. */
    void refresh() {
        // The earlier entry is kept only for comparison. Entries are rebuilt from the store, so
        // the match is by type and UUID rather than by object.
        Entry selected = method_25334();
        method_25339();
        Entry kept = null;
        for (Account account : AccountSwitcherMod.storage().accounts()) {
            Entry entry = new Entry(account);
            method_25321(entry);
            if (selected != null && selected.account.isSameAccount(account)) kept = entry;
        }
        // The same result goes to the widget and to the screen, so both agree. It is null when the
        // selected account was removed or nothing was selected.
        method_25313(kept);
        screen.selectAccount(kept == null ? null : kept.account);
    }

    final class Entry extends class_4280.class_4281<Entry> {
        private final Account account;
        private long lastClickAt;

        Entry(Account account) { this.account = account; }

        @Override
        public void method_25343(class_332 g, int index, int y, int x, int entryWidth, int entryHeight,
                                 int mouseX, int mouseY, boolean hovered, float delta) {
            g.method_25303(field_22740.field_1772, account.username, x + 4, y + 6, 0xFFFFFFFF);
            g.method_25303(field_22740.field_1772,
                    account.type == Account.Type.MICROSOFT ? "Microsoft account" : "Offline account",
                    x + 4, y + 20, 0xFF9AA3B0);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            if (screen.isSwitching()) return false;
            long now = System.currentTimeMillis();
            // lastClickAt starts at 0, so a first click is never a double click. Clicks at 1000
            // and 1200 ms differ by 200, which is under 250, so the second click selects and then
            // switches.
            boolean doubleClick = now - lastClickAt < DOUBLE_CLICK_MS;
            lastClickAt = now;
            screen.selectAccount(account);
            if (doubleClick) screen.switchTo(account);
            return true;
        }

        @Override
        public class_2561 method_37006() { return class_2561.method_43470(account.username); }
    }
}
