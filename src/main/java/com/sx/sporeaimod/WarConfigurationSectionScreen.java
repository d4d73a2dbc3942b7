/*
 * The War section's settings, with the core raid settings listed among them.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.screens.Screen;

public class WarConfigurationSectionScreen extends AIConfigurationSectionScreen {
    public WarConfigurationSectionScreen(Screen parent) { super(parent, "War", false); }
}
