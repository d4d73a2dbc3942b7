/* Stand-in for Minecraft (host program): what hovering over a text shows. */
package net.minecraft.network.chat;

public record HoverEvent(Action<?> action, Object value) {
    public static final class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>(); // show text
    }
}
