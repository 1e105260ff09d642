/*
 * Client entrypoint that builds the one AccountStorage from account-switcher.json in the loader's
 * config folder and shares it through a static getter.
 */
package com.example.accountswitcher;

import com.example.accountswitcher.auth.AccountStorage;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint: loads the saved accounts once, when the mod starts. */
public final class AccountSwitcherMod implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("accountswitcher");
    private static AccountStorage storage;

    /**
     * Returns null until onInitializeClient has run; AccountListWidget.refresh reads the accounts
     * through this.
     */
    public static AccountStorage storage() { return storage; }

    @Override
    public void onInitializeClient() {
        storage = new AccountStorage(FabricLoader.getInstance().getConfigDir().resolve("account-switcher.json"));
    }
}
