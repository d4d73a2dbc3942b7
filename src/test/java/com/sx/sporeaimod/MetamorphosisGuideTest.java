/*
 * Drives the metamorphosis guide page in a running game and checks the stage rules behind it. The
 * first test opens the guide for a world with a bound mind and reads the page as flattened text.
 * It then lowers the affection requirement in the config file and checks that the refresh control
 * asks the server again. It also checks the page for a world with no mind. The second test feeds
 * fixed facts to MetamorphosisProgressRules.view and checks the stage name and remaining seconds.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.MetamorphosisProgressRules.Cocoon;
import com.sx.sporeaimod.MetamorphosisProgressRules.Facts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MetamorphosisGuideTest {
    /** The refresh label as the page draws it, cut to the page's width. */
    private static final String REFRESH = "spore_ai.guide.prog";

    @TempDir
    Path dir;

    /** The page's texts in drawing order, joined without their places and spaces, as wrapping cut them. */
    private static String page(Game game) {
        // Each line's text is cut at the two spaces before "@", and all spaces are then removed.
        // This lets a label that wrapping split across lines, such as the refresh label, match as
        // one string.
        return game.run("!screen").stream().map(line -> line.replaceAll("  @.*", ""))
                .collect(Collectors.joining()).replace(" ", "");
    }

    @Test
    void thePageShowsTheBoundMindsProgressAndRefreshAsksTheServerAgain() throws Exception {
        Path world = TestWorlds.withMind(dir.resolve("world"));
        try (Game game = Game.start(world)) {
            game.run("!guide");
            String shown = page(game);
            assertTrue(shown.contains("Mycel#b429247c") && shown.contains("spore_ai.guide.progress.stage.human"));
            assertTrue(shown.contains("spore_ai.guide.progress.affection[0.0,100.0]"));
            Path config = dir.resolve("config/spore_ai-common.toml");
            // The requirement is rewritten on disk while the game runs. The new bound 40 can only
            // appear after a refresh, not from the first load.
            Files.writeString(config, Files.readString(config).replace("AffectionReq = 100", "AffectionReq = 40"));
            // The page refreshes by hand once a second, the server answers a player once in 20 ticks.
            Thread.sleep(1100);
            // The 20 ticks give the server a turn to answer before the click. Without them the
            // refreshed page could still show 100.
            game.run("!tick 20");
            game.run("!click " + REFRESH);
            assertTrue(page(game).contains("spore_ai.guide.progress.affection[0.0,40.0]"));
        }
        // A world directory that was never filled has no bound mind. The page ends with the
        // no-mind text, the only page count <1/1>, and the refresh label.
        try (Game game = Game.start(dir.resolve("empty"))) {
            game.run("!guide");
            assertTrue(page(game).endsWith("spore_ai.guide.progress.no_mind<1/1>" + REFRESH));
        }
    }

    private static Facts facts(int metaState, boolean enabled, boolean done, double affection, long hatchTick,
                               Cocoon cocoon) {
        // The three requirement flags all follow done. The other two booleans are fixed true, and
        // 100 and 1000 are the same in every case, so each assertion varies only the named
        // arguments.
        return new Facts(metaState, enabled, true, done, done, done, true, affection, 100, 1000, hatchTick, cocoon);
    }

    private static String stage(Facts facts) {
        MetamorphosisProgressRules.View view = MetamorphosisProgressRules.view(facts);
        return view.stage() + " " + view.remainingSeconds();
    }

    @Test
    void stagesGoFromTheRequirementsThroughTheCocoonToTheHumanForm() {
        // MetaState 4 gives human even with the feature off, nothing done and no cocoon, so that
        // state outranks every other input.
        assertEquals("human -1", stage(facts(4, false, false, 0, -1, Cocoon.UNLOADED)));
        assertEquals("cocoon 3", stage(facts(3, true, true, 100, 1041, Cocoon.LIVING)));
        // 900 lies below the fixed 1000 and yields 0, while 1041 yields 3. A hatch time already
        // passed is reported as zero, not negative.
        assertEquals("cocoon 0", stage(facts(3, true, true, 100, 900, Cocoon.LIVING)));
        assertEquals("cocoon_lost -1", stage(facts(3, true, true, 100, 1041, Cocoon.FOREIGN)));
        assertEquals("cocoon_unloaded -1", stage(facts(3, true, true, 100, 1041, Cocoon.UNLOADED)));
        // With MetaState 0 and enabled false the stage is disabled, even though the requirements
        // are done and affection is 100.
        assertEquals("disabled -1", stage(facts(0, false, true, 100, -1, Cocoon.UNLOADED)));
        assertEquals("ready -1", stage(facts(0, true, true, 100, -1, Cocoon.UNLOADED)));
        // Affection 99.9, just under the fixed 100, or any requirement not done, keeps the stage
        // at gathering instead of ready.
        assertEquals("gathering -1", stage(facts(0, true, true, 99.9, -1, Cocoon.UNLOADED)));
        assertEquals("gathering -1", stage(facts(0, true, false, 100, -1, Cocoon.UNLOADED)));
        assertTrue(MetamorphosisProgressRules.canConfirmMissingCocoon(true, true, true));
        // Setting only the third flag to false is enough to refuse the confirmation.
        assertFalse(MetamorphosisProgressRules.canConfirmMissingCocoon(true, true, false));
    }
}
