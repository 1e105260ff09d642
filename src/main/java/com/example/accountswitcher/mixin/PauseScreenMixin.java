/*
 * Injects at the end of class_433's method_25426 to add an 80×20 "Keychain" button at (10, 10),
 * after the screen's own widgets. Clicking it opens AccountSwitcherScreen with the pause screen as
 * its parent.
 */
package com.example.accountswitcher.mixin;

import com.example.accountswitcher.gui.AccountSwitcherScreen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a "Keychain" button to the pause (escape) screen so the
 * account switcher is reachable in-world.
 */
@Mixin(class_433.class)
public abstract class PauseScreenMixin extends class_437 {
    protected PauseScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * TAIL runs after the original init, so the button is added again on each method_25426 run,
     * following the screen's own widgets.
     */
    @Inject(method = "method_25426()V", at = @At("TAIL"))
    private void keychain$addButton(CallbackInfo ci) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Keychain"), btn ->
                class_310.method_1551().method_29970(new AccountSwitcherScreen(this)))
                .method_46434(10, 10, 80, 20).method_46431());
    }
}
