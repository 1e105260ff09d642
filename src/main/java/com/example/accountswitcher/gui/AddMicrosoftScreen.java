/*
 * Runs the Microsoft browser sign-in on a background thread and shows its progress until it
 * succeeds, fails or is cancelled. method_25426 builds the buttons and starts the worker only if
 * none exists, so a repeated layout keeps the same flow. doFlow passes callbacks to
 * MicrosoftAuth.loginWithBrowser that publish the sign-in URL and progress into volatile fields
 * and the log. state moves from RUNNING to SUCCESS or FAILED, button flags change through
 * field_22787.execute, and method_25394 reads these fields on each pass. cancelled is the login
 * call's cancel check and is set by Cancel and method_25419.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.BrowserLauncher;
import com.example.accountswitcher.auth.MicrosoftAuth;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Cancellable wizard for the browser sign-in flow. */
public final class AddMicrosoftScreen extends class_437 {
    /**
     * Nothing in this class moves the state back to RUNNING; Try again builds a new screen
     * instead.
     */
    private enum State { RUNNING, SUCCESS, FAILED }

    private final AccountSwitcherScreen parent;
    /**
     * The worker reads this through cancelled::get, while the button and close handlers write it
     * from another thread.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * A login exception moves RUNNING to FAILED with compareAndSet, and success moves RUNNING to
     * SUCCESS; a failed save uses a plain set.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.RUNNING);

    // Live state
    private volatile String authUrl;
    private volatile String progress = "Preparing…";
    private volatile String successName;
    private volatile String error;
    /**
     * The worker appends to this list and Copy error reads it, with both sides synchronizing on
     * the list itself.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Kept so that a second method_25426 call does not start a second sign-in thread.
     */
    private Thread worker;

    private class_4185 reopenButton, copyLinkButton, retryButton, reconfigureButton, copyErrorButton;

    public AddMicrosoftScreen(AccountSwitcherScreen parent) {
        super(class_2561.method_43470("Sign in with Microsoft"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        reopenButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Open Browser"), b -> { if (authUrl != null) openUrl(authUrl); })
                .method_46434(this.field_22789 / 2 - 154, this.field_22790 - 40, 100, 20).method_46431());
        // The link buttons start with field_22763 true only if the URL already exists and the flow
        // is still running; otherwise the URL callback sets it later.
        reopenButton.field_22763 = (authUrl != null && state.get() == State.RUNNING);

        copyLinkButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Copy Link"), b -> {
                            if (authUrl != null && field_22787 != null) {
                                field_22787.field_1774.method_1455(authUrl);
                                // This hint lasts only until the worker reports its next progress
                                // message.
                                progress = "Link copied. Paste it into your browser.";
                            }
                        })
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 40, 100, 20).method_46431());
        copyLinkButton.field_22763 = (authUrl != null && state.get() == State.RUNNING);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> {
                    // Cancellation is flagged before leaving, so the worker discards any result
                    // that arrives later.
                    cancelled.set(true);
                    field_22787.method_29970(parent);
                })
                .method_46434(this.field_22789 / 2 + 54, this.field_22790 - 40, 100, 20).method_46431());

        // Failure actions, shown only once the flow has failed.
        retryButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Try again"), b -> field_22787.method_29970(new AddMicrosoftScreen(parent)))
                .method_46434(this.field_22789 / 2 - 154, this.field_22790 - 64, 100, 20).method_46431());
        copyErrorButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Copy error"), b -> {
                            if (error != null && field_22787 != null) {
                                // The report holds the error followed by every logged progress
                                // line; the log is copied under its lock so the worker cannot
                                // change it mid-iteration.
                                StringBuilder sb = new StringBuilder("Keychain — sign-in error\n\n");
                                sb.append(error).append("\n\nLog:\n");
                                synchronized (log) {
                                    for (String s : log) sb.append("• ").append(s).append('\n');
                                }
                                field_22787.field_1774.method_1455(sb.toString());
                            }
                        })
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 64, 100, 20).method_46431());
        // Opens setup with continueToLoginOnSave set, so saving a new ID leads straight into a new
        // sign-in.
        reconfigureButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Use custom Azure ID…"),
                        b -> field_22787.method_29970(new AzureSetupScreen(parent, true)))
                .method_46434(this.field_22789 / 2 + 54, this.field_22790 - 64, 100, 20).method_46431());
        // The failure buttons' field_22764 comes from the current state, so a layout rebuilt after
        // a failure still shows them.
        boolean failed = state.get() == State.FAILED;
        retryButton.field_22764 = failed;
        copyErrorButton.field_22764 = failed;
        reconfigureButton.field_22764 = failed;

        // The fields outlive a repeated method_25426 call, so the flow already under way continues
        // rather than restarting.
        if (worker == null) {
            worker = new Thread(this::doFlow, "Keychain-MSLogin");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void doFlow() {
        Account account;
        try {
            account = MicrosoftAuth.loginWithBrowser(
                    url -> {
                        // The URL is stored before the hop to the executor, so a click can use it
                        // at once. The buttons are enabled only while still RUNNING, so a URL that
                        // arrives late never re-enables them after a failure.
                        authUrl = url;
                        if (field_22787 != null) field_22787.execute(() -> {
                            if (reopenButton != null && state.get() == State.RUNNING) reopenButton.field_22763 = true;
                            if (copyLinkButton != null && state.get() == State.RUNNING) copyLinkButton.field_22763 = true;
                        });
                    },
                    msg -> { progress = msg; synchronized (log) { log.add(msg); } },
                    cancelled::get);
        } catch (Throwable t) {
            // An exception after cancellation is dropped with no log entry and no change of state.
            if (cancelled.get()) return;
            AccountSwitcherMod.LOGGER.error("Microsoft login failed", t);
            // Only the first failure is reported; a null exception message falls back to a generic
            // text.
            if (state.compareAndSet(State.RUNNING, State.FAILED)) {
                error = t.getMessage() != null ? t.getMessage() : "Login failed.";
                progress = error;
                if (field_22787 != null) field_22787.execute(this::showFailureButtons);
            }
            return;
        }
        // A cancel that lands during sign-in also discards the account before it is saved.
        if (cancelled.get()) return;

        account.lastUsedAt = Instant.now();
        // A storage failure is shown as a failed flow, with retry buttons, even though sign-in
        // itself worked.
        if (!AccountSwitcherMod.storage().add(account)) {
            error = "Sign-in succeeded, but Keychain could not save the account.";
            progress = error;
            state.set(State.FAILED);
            if (field_22787 != null) field_22787.execute(this::showFailureButtons);
            return;
        }
        // compareAndSet leaves the state alone if it is no longer RUNNING.
        state.compareAndSet(State.RUNNING, State.SUCCESS);
        successName = account.username;
        progress = "Signed in as " + account.username + ".";
        // cancelled is checked again because a cancel may arrive after saving; in that case the
        // account stays saved but the screen stays put.
        if (field_22787 != null && !cancelled.get()) {
            String name = account.username;
            field_22787.execute(() -> {
                parent.showToast("Signed in as " + name);
                field_22787.method_29970(parent);
            });
        }
    }

    /**
     * Runs on the executor: it sets field_22764 on the three failure buttons and clears
     * field_22763 on the link buttons; the null checks cover a call before method_25426 has run.
     */
    private void showFailureButtons() {
        if (retryButton != null) retryButton.field_22764 = true;
        if (copyErrorButton != null) copyErrorButton.field_22764 = true;
        if (reconfigureButton != null) reconfigureButton.field_22764 = true;
        if (reopenButton != null) reopenButton.field_22763 = false;
        if (copyLinkButton != null) copyLinkButton.field_22763 = false;
    }

    /**
     * On failure the progress text points the user to Copy Link instead.
     */
    private void openUrl(String url) {
        try {
            BrowserLauncher.open(URI.create(url));
            progress = "Browser requested. Complete sign-in there.";
        } catch (Exception e) {
            AccountSwitcherMod.LOGGER.warn("Could not open sign-in link", e);
            progress = "Could not open browser. Use Copy Link.";
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float dt) {
        super.method_25394(g, mx, my, dt);
        g.method_25300(this.field_22793, "Sign in with Microsoft", this.field_22789 / 2, 22, 0xFFFFFFFF);

        // The box is centred at (width/2, 78), up to 360 wide and 92 tall; for a width of 300,
        // boxW = 280, x0 = 10 and y0 = 32.
        int cx = this.field_22789 / 2, cy = 78, boxW = Math.min(360, this.field_22789 - 20), boxH = 92;
        int x0 = cx - boxW / 2, y0 = cy - boxH / 2, x1 = cx + boxW / 2, y1 = cy + boxH / 2;

        State s = state.get();
        int accent;
        String headline;
        // Both switches use the same snapshot s, so the headline and the body always agree on the
        // state.
        switch (s) {
            case SUCCESS -> { accent = 0xFF55D67A; headline = "SIGNED IN"; }
            case FAILED  -> { accent = 0xFFE7654A; headline = "SIGN-IN FAILED"; }
            default      -> { accent = 0xFF5BACFF; headline = "SIGNING IN"; }
        }
        g.method_25294(x0, y0, x1, y1, 0xCC0E1218);
        g.method_25294(x0, y0, x1, y0 + 1, accent);
        g.method_25294(x0, y1 - 1, x1, y1, accent);
        g.method_25300(this.field_22793, headline, cx, y0 + 12, accent);

        switch (s) {
            case SUCCESS -> {
                String name = successName != null ? successName : "your account";
                g.method_25300(this.field_22793, "Welcome back, " + name + "!", cx, y0 + 36, 0xFFFFFFFF);
                g.method_25300(this.field_22793, "Returning to the account list…", cx, y0 + 56, 0xFFCFD3DA);
            }
            case FAILED -> {
                // The error is wrapped to the box width in up to four 12 px lines; an error
                // needing five lines shows the first four and drops the rest.
                int max = boxW - 24;
                String remaining = error != null ? error : "Login failed.";
                int line = 0;
                while (!remaining.isEmpty() && line < 4) {
                    int n = maxCharsForWidth(remaining, max);
                    String chunk = remaining.substring(0, Math.min(n, remaining.length()));
                    g.method_25300(this.field_22793, chunk, cx, y0 + 32 + line * 12, 0xFFE7B65A);
                    // maxCharsForWidth returns at least 1 for non-empty text, so each pass
                    // consumes something and the loop ends.
                    remaining = remaining.substring(chunk.length()); line++;
                }
            }
            default -> {
                // dots cycles 0..3 every 350 ms; because of max(1, dots), 0 and 1 both draw one
                // pip, so the pattern is 1, 1, 2, 3.
                int dots = (int) ((System.currentTimeMillis() / 350) % 4);
                String pip = "•  ".repeat(Math.max(1, dots));
                g.method_25300(this.field_22793, pip, cx, y0 + 30, accent);
                g.method_25300(this.field_22793,
                        this.field_22793.method_27523(progress, boxW - 20), cx, y0 + 50, 0xFFCFD3DA);
                g.method_25300(this.field_22793,
                        this.field_22793.method_27523(authUrl == null
                                ? "Creating sign-in link..."
                                : "Link ready: Open Browser or Copy Link below.",
                                boxW - 20), cx, y0 + 68, 0xFF8A93A2);
            }
        }
    }

    /** Largest prefix of {@code s} whose rendered width fits within {@code maxPx}, at least one character. */
    private int maxCharsForWidth(String s, int maxPx) {
        // It adds up single-character widths; with 6 px characters and maxPx 20, three fit (18)
        // and the fourth would reach 24, so it returns 3. It returns s.length() when everything
        // fits, and 1 when even the first character is too wide.
        int width = 0, i;
        for (i = 0; i < s.length(); i++) {
            int cw = this.field_22793.method_1727(String.valueOf(s.charAt(i)));
            if (width + cw > maxPx) return Math.max(1, i);
            width += cw;
        }
        return i;
    }

    /**
     * Closing also flags cancellation, so the worker's later result is not saved or shown.
     */
    @Override public void method_25419() { cancelled.set(true); field_22787.method_29970(parent); }
}
