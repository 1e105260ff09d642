// Stand-in for Minecraft's Util (class_156): the download worker executor.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

public final class class_156 {
    public static Executor method_55473() { return ForkJoinPool.commonPool(); }
}
