/*
 * Tests what happens to a mind when one of its bodies is removed. Two games start from copied
 * fixture worlds: a killed proto is rebuilt and the mind can still act, while a killed human body
 * leaves the mind dormant and unable to act. Pure cases of MindBodyLifecycleRules.removal map each
 * removal to an Action, and cases of suspect check when a missing body becomes suspected.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.TestWorlds.MYCEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.MindBodyLifecycleRules.Action;
import com.sx.sporeaimod.MindBodyLifecycleRules.Kind;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class MindBodyLifecycleTest {
    @TempDir
    Path dir;

    private Path world(String name) throws Exception {
        // Only the hive data and the entities file are copied from the named fixture into a fresh
        // directory.
        return TestWorlds.copy(name, dir.resolve(name), "data/spore_ai_hive.dat", "entities.dat");
    }

    @Test
    void aKilledProtoIsRebuiltForItsMindAndAKilledHumanBodyLeavesItsMindDormant() throws Exception {
        try (Game game = Game.start(world("one-mind-proto"))) {
            HiveWorldData hive = HiveWorldData.get(game.server.m_129783_());
            // The body id is read before the kill so the rebuilt body can be told apart from the
            // killed one.
            UUID killed = hive.getKnownMindBodyId(MYCEL);
            game.run("/kill @e[type=spore:proto]");
            game.run("!tick 20");
            UUID body = hive.getKnownMindBodyId(MYCEL);
            assertNotEquals(killed, body);
            // The new body entity carries the mind's identity, so the rebuild is tied to MYCEL and
            // not to any new mind.
            assertEquals(MYCEL, MindIdentityManager.peekMindId(game.server.m_129783_().m_8791_(body)));
            assertTrue(MindActionAuthority.canExecuteWorldActions(game.player, MYCEL));
        }
        try (Game game = Game.start(world("one-mind"))) {
            game.run("/kill @e[type=spore_ai:humanoid_mind]");
            game.run("!tick 20");
            // The key opens the monitor, where a dormant mind's line starts with the dormant
            // label.
            game.run("!key");
            assertTrue(game.run("!screen").stream().anyMatch(line -> line.startsWith("spore_ai.monitor.dormant ")));
            assertFalse(MindActionAuthority.canExecuteWorldActions(game.player, MYCEL));
        }
    }

    /** The removal of a body of that kind and meta state, with the flags the text names. */
    private static Action removal(Kind kind, int metaState, String flags) {
        // Flags are matched as substrings. "unloaded" turns the third argument false, the first
        // two are always true, and all the rest are true only when named.
        return MindBodyLifecycleRules.removal(new MindBodyLifecycleRules.Removal(true, true, !flags.contains("unloaded"),
                flags.contains("exact"), flags.contains("archived"), flags.contains("dead"), flags.contains("recovering"),
                flags.contains("respawn"), metaState, flags.contains("dormant"), kind));
    }

    @Test
    void onlyAnUnexpectedRemovalOfTheMindsOwnBodyInItsCurrentFormActs() {
        // Only an exact, loaded proto at MetaState 0 with no other flag is rebuilt; the loop below
        // shows that any single extra flag, or a removal that is not exact, does nothing.
        assertEquals(Action.RECONSTRUCT_PROTO, removal(Kind.PROTO, 0, "exact"));
        for (String flags : List.of("", "exact unloaded", "exact archived", "exact dead", "exact recovering", "exact respawn"))
            assertEquals(Action.NONE, removal(Kind.PROTO, 0, flags), flags);
        // A proto removed while the mind is at MetaState 4 is not its current form, so nothing
        // happens.
        assertEquals(Action.NONE, removal(Kind.PROTO, 4, "exact"));
        // A human body needs no exact flag to turn its mind dormant, but a mind already dormant,
        // or one at MetaState 0, is left alone.
        assertEquals(Action.DORMANT_HUMAN, removal(Kind.HUMAN, 4, ""));
        assertEquals(Action.NONE, removal(Kind.HUMAN, 4, "dormant"));
        assertEquals(Action.NONE, removal(Kind.HUMAN, 0, ""));
        // A cocoon counts only at MetaState 3, and the OTHER kind never acts even when exact.
        assertEquals(Action.INTERRUPTED_COCOON, removal(Kind.COCOON, 3, ""));
        assertEquals(Action.NONE, removal(Kind.COCOON, 4, ""));
        assertEquals(Action.NONE, removal(Kind.OTHER, 0, "exact"));
    }

    @Test
    void aBodyIsSuspectedMissingOnlyAfterItsSiteWasQueryableAndEmptyForTheDelay() {
        // With the last value 100, 300 is suspected and 299 is not, so that edge is inclusive.
        // Turning off any of the first three flags, or turning on the fourth, stops the suspicion.
        assertTrue(MindBodyLifecycleRules.suspect(true, true, true, false, 300, 100));
        assertFalse(MindBodyLifecycleRules.suspect(true, true, true, false, 299, 100));
        assertFalse(MindBodyLifecycleRules.suspect(true, true, true, true, 300, 100));
        assertFalse(MindBodyLifecycleRules.suspect(true, true, false, false, 300, 100));
        assertFalse(MindBodyLifecycleRules.suspect(true, false, true, false, 300, 100));
        assertFalse(MindBodyLifecycleRules.suspect(false, true, true, false, 300, 100));
    }
}
