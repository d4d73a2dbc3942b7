/*
 * Checks that a preset form fitted into a small window takes input at window positions after a
 * resize. A widget's own form coordinates miss it, while its drawn position reaches it. The call
 * m_6050_ is taken at the window's centre but not at its corner.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MindResponsiveFormScreenTest {
    @TempDir
    Path dir;

    @Test
    void windowPositionsReachTheFittedFormAcrossAResize() throws Exception {
        try (Game game = Game.start(dir.resolve("world"))) {
            GameplayPresetScreenTest.open(game);
            Screen screen = game.minecraft.f_91080_;
            // A resize refits the form and keeps its widgets with what they hold.
            screen.m_6574_(game.minecraft, 320, 180);
            assertTrue(game.run("!screen").stream()
                    .anyMatch(line -> line.startsWith("[spore_ai.preset.field.deploymentIntervalSeconds: 30]")));
            // The preset name widget changes its label when it is reached, which shows whether the
            // input arrived.
            AbstractWidget preset = screen.m_6702_().stream().map(AbstractWidget.class::cast)
                    .filter(w -> w.m_6035_().getString().startsWith("spore_ai.preset.name.")).findFirst().orElseThrow();
            String shown = preset.m_6035_().getString();
            // The widget's form position, taken as a window position, lies outside the form.
            assertFalse(screen.m_6375_(preset.m_252754_() + 1, preset.m_252907_() + 1, 0));
            assertEquals(shown, preset.m_6035_().getString());
            assertTrue(screen.m_6375_(preset.drawnAt[0], preset.drawnAt[1], 0));
            assertNotEquals(shown, preset.m_6035_().getString());
            game.run("!click spore_ai.preset.ui.preview");
            game.run("!tick 12");
            // The point 160 by 90 is the centre of the 320 by 180 window the screen was resized
            // to.
            assertTrue(screen.m_6050_(160, 90, -1));
            assertFalse(screen.m_6050_(1, 1, -1));
        }
    }
}
