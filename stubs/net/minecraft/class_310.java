// Stand-in for Minecraft's MinecraftClient (class_310): the session, the current screen at the
// game's scaled size of 427x240, the clipboard, and the game thread's task queue.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;
    public class_320 field_1726;
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    private final class_1071 skinProvider = new class_1071();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(class_320 session) {
        this.field_1726 = session;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_320 method_1548() { return field_1726; }

    public void method_29970(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 427, 240);
    }

    /** Queues a task for the game's thread. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks; the game's thread calls it between commands. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public class_5599 method_31974() { return new class_5599(); }

    public class_1071 method_1582() { return skinProvider; }
}
