/*
 * Adds a 20×20 "K" button to class_442 after its method_25426 finishes and places it relative to
 * buttons already present. One pass over the children collects every 20×20 button and the button
 * whose message equals the translated singleplayer label. The new button goes right of the
 * rightmost icon if at least three icons exist, otherwise left of the singleplayer button,
 * otherwise at (10, 10). It opens AccountSwitcherScreen with this screen as parent and carries a
 * class_7919 built from the accountswitcher.title key.
 */
package com.example.accountswitcher.mixin;

import com.example.accountswitcher.gui.AccountSwitcherScreen;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the account-switcher button to the title screen. It is placed after
 * the row of small icon buttons, or left of the singleplayer button if that
 * row is not found.
 */
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {
    private static final int ICON_SIZE = 20;
    private static final int ICON_GAP = 4;

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426()V", at = @At("TAIL"))
    private void keychain$addButton(CallbackInfo ci) {
        ArrayList<class_4185> iconRow = new ArrayList<>();
        class_4185 singleplayerAnchor = null;
        // The key is resolved to the current language's text, so the comparison with each button's
        // message holds in any language.
        String singleplayerLabel = class_2561.method_43471("menu.singleplayer").getString();

        for (class_364 child : this.method_25396()) {
            if (!(child instanceof class_4185 button)) continue;

            // The two checks are independent, so one button can count both as an icon and as the
            // anchor.
            if (button.method_25368() == ICON_SIZE && button.method_25364() == ICON_SIZE) {
                iconRow.add(button);
            }
            if (button.method_25369().getString().equals(singleplayerLabel)) {
                singleplayerAnchor = button;
            }
        }

        int x;
        int y;
        // Fewer than three 20×20 buttons is not treated as the icon row. Sorting by method_46426
        // puts the rightmost icon last; e.g. icons at x 100, 124 and 148 put the new button at 148
        // + 20 + 4 = 172, on the same y.
        if (iconRow.size() >= 3) {
            iconRow.sort(Comparator.comparingInt(class_339::method_46426));
            class_4185 rightmost = iconRow.get(iconRow.size() - 1);
            x = rightmost.method_46426() + rightmost.method_25368() + ICON_GAP;
            y = rightmost.method_46427();
        } else if (singleplayerAnchor != null) {
            // Steps one icon width plus the gap to the left; e.g. a singleplayer button at x 100
            // gives x 76.
            x = singleplayerAnchor.method_46426() - ICON_SIZE - ICON_GAP;
            y = singleplayerAnchor.method_46427();
        } else {
            // With neither an icon row nor an anchor, the button goes in the top-left corner.
            x = 10;
            y = 10;
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("K"), btn ->
                class_310.method_1551().method_29970(new AccountSwitcherScreen(this)))
                .method_46434(x, y, ICON_SIZE, ICON_SIZE)
                .method_46436(class_7919.method_47407(class_2561.method_43471("accountswitcher.title")))
                .method_46431());
    }
}
