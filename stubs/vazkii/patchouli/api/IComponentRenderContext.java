/* Stand-in for Patchouli's API (a mod, not served): the book screen a component is shown in. */
package vazkii.patchouli.api;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public interface IComponentRenderContext {
    Screen getGui();

    /** The book's font, as a style to give its texts. */
    Style getFont();

    int getTextColor();

    /** The tooltip to show at the mouse after this frame's page. */
    void setHoverTooltipComponents(List<Component> tooltip);
}
