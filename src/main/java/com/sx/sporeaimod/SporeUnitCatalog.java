/* The Spore units a mind can deploy near its player, by entity id: the infected human and the Sieger calamity. */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.List;

public final class SporeUnitCatalog {
    private static final List<String> UNITS = List.of("spore:inf_human", "spore:sieger");

    private SporeUnitCatalog() {}

    public static Collection<String> deployableUnitIds() { return UNITS; }
}
