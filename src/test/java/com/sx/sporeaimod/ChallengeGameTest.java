/*
 * Plays the challenge feature end to end in a running game: preview and confirm by command, paid
 * waves of units, a quit run and the monitor's challenge screen. Each Game.start on the same world
 * directory reopens saved state. The first test's blocks therefore check what an interrupted
 * challenge leaves behind after a restart. preview pulls the clickable confirm command out of the
 * preview output, and running it twice shows the token works once.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.TestWorlds.points;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class ChallengeGameTest {
    private static final String KILL = "/kill @e[type=spore:inf_human]";
    /**
     * Reply of the kill command when no challenge units exist, used to show a challenge left
     * nothing alive.
     */
    private static final List<String> NONE_LEFT = List.of("argument.entity.notfound.entity  {red}");

    @TempDir
    Path dir;

    private Path worldWithMind() throws Exception {
        return TestWorlds.withMind(dir.resolve("world"));
    }

    /** Previews a challenge and returns its confirm command. */
    static String preview(Game game) {
        List<String> preview = game.run("/sporeai challenge preview");
        // The confirm command is expected in the output line at index 6, with a 36-character UUID
        // token.
        Matcher click = Pattern.compile("\\{click: (/sporeai challenge confirm [0-9a-f-]{36})}").matcher(preview.get(6));
        assertTrue(click.find(), preview.toString());
        return click.group(1);
    }

    private static boolean shows(Game game, String text) {
        return game.run("!screen").stream().anyMatch(line -> line.startsWith(text));
    }

    @Test
    void wavesArePaidDrivenAndCompletedAndAQuitChallengeIsSettledOnce() throws Exception {
        Path world = worldWithMind();
        try (Game game = Game.start(world)) {
            assertEquals(List.of("spore_ai.challenge.help"), game.run("/sporeai challenge"));
            String confirm = preview(game);
            assertEquals("spore_ai.challenge.status.STARTED", game.run(confirm).get(0));
            assertEquals("spore_ai.challenge.status.NOT_FOUND  {red}", game.run(confirm).get(0));
            // The game is closed mid-challenge after these ticks; the next start must settle that
            // run.
            game.run("!tick 100");
            assertEquals(100, points(game));
        }
        try (Game game = Game.start(world)) {
            // After reopening, no challenge units remain and points still read 100, so the
            // interrupted run was settled without a charge.
            assertEquals(NONE_LEFT, game.run(KILL));
            assertEquals(100, points(game));
            assertEquals("spore_ai.challenge.status.STARTED", game.run(preview(game)).get(0));
            game.run("!tick 100");
            // Each of three waves yields four units to kill, and waiting 601 ticks between kills
            // lets the next wave arrive.
            for (int wave = 1; wave <= 3; wave++) {
                assertEquals(List.of("commands.kill.success.multiple[4]"), game.run(KILL));
                if (wave < 3) game.run("!tick 601");
            }
            assertEquals(List.of("spore_ai.challenge.end.COMPLETED"), game.run("!tick 1"));
            // Completing left 40 of the 100 points, below the 60 a new preview asks for, so
            // preview is refused.
            assertEquals(40, points(game));
            assertEquals(List.of("spore_ai.challenge.status.INSUFFICIENT_NUTRIENTS[40, 60]  {red}"),
                    game.run("/sporeai challenge preview"));
            assertEquals(List.of("spore_ai.challenge.status.NOT_FOUND  {red}"),
                    game.run("/sporeai challenge confirm " + UUID.randomUUID()));
        }
        // A fresh world without a mind has no source for a challenge.
        try (Game game = Game.start(dir.resolve("empty"))) {
            assertEquals(List.of("spore_ai.challenge.status.NO_SOURCE  {red}"), game.run("/sporeai challenge preview"));
        }
    }

    @Test
    void theMonitorsChallengeScreenPreviewsConfirmsAndExits() throws Exception {
        // The key opens the monitor and the title opens the challenge screen. The waits let each
        // server answer reach the screen. Exiting after 90 ticks ends the run with no units alive
        // and points back at 100.
        try (Game game = Game.start(worldWithMind())) {
            game.run("!key");
            game.run("!click spore_ai.challenge.ui.title");
            game.run("!tick 10");
            assertTrue(shows(game, "spore_ai.challenge.preview.cost[5, 60, 120]"));
            game.run("!click spore_ai.challenge.ui.confirm");
            game.run("!tick 10");
            assertTrue(shows(game, "spore_ai.challenge.status.STARTED"));
            game.run("!tick 90");
            game.run("!click spore_ai.challenge.ui.exit");
            game.run("!tick 1");
            assertTrue(shows(game, "spore_ai.challenge.status.EXITED"));
            assertEquals(NONE_LEFT, game.run(KILL));
            assertEquals(100, points(game));
        }
    }
}
