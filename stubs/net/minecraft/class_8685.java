// Stand-in for Minecraft's SkinTextures (class_8685): where the skin's texture comes from.
package net.minecraft;

public record class_8685(String texture) {}
