/*
 * A config enum whose values have a display name; the settings screens show that name instead of
 * the constant's.
 */
package com.sx.sporeaimod.forge;

import net.minecraft.network.chat.Component;

public interface TranslatableEnum {
    Component getTranslatedName();
}
