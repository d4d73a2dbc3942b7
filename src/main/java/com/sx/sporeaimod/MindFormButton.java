/*
 * The form screens' button: runs its action when pressed; a primary one shows its label in the
 * accent colour.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class MindFormButton extends Button {
    public MindFormButton(int x, int y, int width, int height, Component message, Runnable onPress, boolean primary) {
        super(x, y, width, height, message, button -> onPress.run());
        if (primary) setFGColor(0xFFE8C070);
    }
}
