/*
 * The Economy_Costs section's settings: what the hive's units and undertakings cost in nutrients.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.screens.Screen;

public class UnitEconomyConfigScreen extends AIConfigurationSectionScreen {
    public UnitEconomyConfigScreen(Screen parent) { super(parent, "Economy_Costs", false); }
}
