// Stand-in for the Minecraft client: the game's window and renderer in text, for a user at a
// terminal. It shows the title screen, then reads one command a line from standard input:
//   show                 render the current screen once and print what it drew
//   click X Y, dclick X Y   a click, a double click
//   press LABEL          click the middle of the visible button with that label
//   type TEXT            characters to the focused element
//   esc                  close the screen;  pause  open the pause screen, as in a world
//   wait SECONDS         time passes: the game's queued tasks run and frames render
//   clipboard [TEXT]     print the clipboard, or set it;  quit
// Tasks queued with execute run between commands and during wait, on this thread.
// Usage: Main [--username NAME]; the session is an offline player of that name (default Player).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

public final class Main {
    public static void main(String[] args) throws Exception {
        String name = args.length == 2 && args[0].equals("--username") ? args[1] : "Player";
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_310 client = new class_310(new class_320(name, uuid, "0", Optional.empty(), Optional.empty()));
        client.method_29970(new class_442());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            client.runTasks();
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            class_437 screen = client.field_1755;
            switch (words[0]) {
                case "show" -> show(screen);
                case "click", "dclick" -> {
                    String[] xy = arg.split(" ");
                    for (int i = words[0].equals("click") ? 1 : 2; i > 0 && screen != null; i--)
                        screen.method_25402(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0);
                }
                case "press" -> press(screen, arg);
                case "type" -> arg.chars().forEach(c -> { if (screen != null) screen.method_25400((char) c, 0); });
                case "esc" -> { if (screen != null) screen.method_25419(); }
                case "pause" -> client.method_29970(new class_433());
                case "wait" -> {
                    long until = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                    while (System.currentTimeMillis() < until) {
                        client.runTasks();
                        if (client.field_1755 != null) client.field_1755.method_25394(new class_332(), -1, -1, 0);
                        Thread.sleep(20);
                    }
                }
                case "clipboard" -> {
                    if (arg.isEmpty()) System.out.println(client.field_1774.method_1460());
                    else client.field_1774.method_1455(arg);
                }
                case "quit" -> System.exit(0);
                case "" -> {}
                default -> System.out.println("unknown command: " + words[0]);
            }
            client.runTasks();
            System.out.print("> ");
            System.out.flush();
        }
    }

    private static void show(class_437 screen) {
        if (screen == null) {
            System.out.println("(no screen: in the world)");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0);
        context.drawn.forEach(System.out::println);
    }

    private static void press(class_437 screen, String label) {
        if (screen != null) {
            for (class_364 child : screen.method_25396()) {
                if (child instanceof class_339 widget && widget.field_22764 && widget.method_25369().getString().equals(label)) {
                    screen.method_25402(widget.method_46426() + widget.method_25368() / 2.0,
                            widget.method_46427() + widget.method_25364() / 2.0, 0);
                    return;
                }
            }
        }
        System.out.println("no visible button \"" + label + "\"");
    }
}
