/* Stand-in for Minecraft (host program): a key binding; each press is counted until the mod consumes it. */
package net.minecraft.client;

public class KeyMapping {
    private int clicks;

    public KeyMapping(String name, int keyCode, String category) {}

    /** A press of the key. */
    public void click() { clicks++; }

    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
