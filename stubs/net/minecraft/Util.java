/*
 * Stand-in for Minecraft (host program): the platform, which opens a file, folder or link with the
 * desktop's own program. The stand-in game has no desktop, so it prints what would be opened.
 */
package net.minecraft;

import java.io.File;
import java.net.URI;

public final class Util {
    private Util() {}

    public enum OS {
        DESKTOP;

        public void m_137644_(File file) { System.out.println("(opens " + file + ")"); }

        public void m_137648_(URI uri) { System.out.println("(opens " + uri + ")"); }
    }

    public static OS m_137581_() { return OS.DESKTOP; }
}
