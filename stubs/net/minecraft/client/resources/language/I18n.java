/* Stand-in for Minecraft (host program): translations; no language file is loaded, so no key exists. */
package net.minecraft.client.resources.language;

public final class I18n {
    private I18n() {}

    public static boolean m_118936_(String key) { return false; }
}
