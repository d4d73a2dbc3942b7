/* Stand-in for Minecraft (host program): what clicking a text does. */
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { RUN_COMMAND }
}
