/* Stand-in for Minecraft (host program): the client's languages; English is selected. */
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String m_264236_() { return "en_us"; }
}
