/*
 * Stand-in for Patchouli's API (a mod, not served): a component of a book page written by another
 * mod, made from the page template's JSON. The book hands it the variables, then builds it at its
 * place on the page, shows it, renders it each frame and passes it the clicks.
 */
package vazkii.patchouli.api;

import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;

public interface ICustomComponent {
    void build(int componentX, int componentY, int pageNum);

    void render(GuiGraphics graphics, IComponentRenderContext context, float pticks, int mouseX, int mouseY);

    void onVariablesAvailable(UnaryOperator<IVariable> lookup);

    void onDisplayed(IComponentRenderContext context);

    boolean mouseClicked(IComponentRenderContext context, double mouseX, double mouseY, int mouseButton);
}
