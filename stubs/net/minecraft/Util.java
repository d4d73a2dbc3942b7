/* Stand-in for Minecraft (host program): the platform, which opens a link in the system's browser; here it says so. */
package net.minecraft;

import java.net.URI;

public class Util {
    public enum OS {
        ANY;

        public void m_137648_(URI uri) { System.out.println("(the browser opens " + uri + ")"); }
    }

    public static OS m_137581_() { return OS.ANY; }
}
