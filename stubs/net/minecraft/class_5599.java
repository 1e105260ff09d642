// Stand-in for Minecraft's EntityModelLoader (class_5599): only passed through.
package net.minecraft;

public class class_5599 {}
