/*
 * Runs a whole game against a local chat-completions server to check a mind's memory features end
 * to end. It covers dialogue lines that are answered, kept in the journal and found by history
 * search, and compaction of the journal into long-term facts. It also covers export and import of
 * memory files by merge and by replace, and pursuers sent after a provoking line. The helpers
 * click and type on screens by their translation keys and tick the game. The helper until keeps
 * ticking and sleeping so that replies arriving on another thread reach the screen. Each test
 * starts its own game, with the config folder written beside the world in the temporary directory.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.AIModeScreenTest.shown;
import static com.sx.sporeaimod.TestWorlds.MYCEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import provider.ChatCompletionsServer;
import standin.Game;

class MindMemoryTest {
    @TempDir
    Path dir;

    /** The world with Dev's mind Mycel and AI mode on, its DeepSeek section pointing at the provider stand-in. */
    private Path world(ChatCompletionsServer provider) throws Exception {
        Path world = TestWorlds.withMind(dir.resolve("world"));
        Files.createDirectories(dir.resolve("config"));
        // The key matches the one each test starts the server with, and the base URL carries the
        // port the server reports, so requests reach it and are accepted.
        Files.writeString(dir.resolve("config/spore_ai-common.toml"), "[AI]\nenableAI = true\n[DeepSeek]\n"
                + "apiKey = \"sk-good\"\nbaseUrl = \"http://127.0.0.1:" + provider.port() + "\"\nmodel = \"stand-in\"\n");
        return world;
    }

    /** Ticks, letting the provider answer between them, until the screen shows the text after a tick. */
    static List<String> until(Game game, String text) throws InterruptedException {
        // At most 250 rounds with 20 ms sleeps, so roughly five seconds of sleeping before the
        // test fails with the last rendered screen.
        for (int i = 0; i < 250; i++) {
            game.run("!tick 1");
            List<String> screen = game.render();
            if (shown(screen, text)) return screen;
            Thread.sleep(20);
        }
        throw new AssertionError(text + " not shown in " + game.render());
    }

    private static void openMemory(Game game) throws InterruptedException {
        game.run("!key");
        game.run("!click spore_ai.monitor.memory");
        until(game, "spore_ai.memory.ready");
    }

    /** Says the lines in the dialogue, each once it is answered, and returns to the memory screen. */
    private static void say(Game game, String... lines) throws InterruptedException {
        game.run("!click spore_ai.memory.dialogue_entry");
        game.run("!tick 1");
        for (String line : lines) {
            game.run("!click spore_ai.dialogue.line");
            game.run("!type " + line);
            game.run("!click spore_ai.dialogue.say");
            // Each line waits for its answer before the next is typed, so replies never overlap.
            game.run("!tick 1");
            until(game, "spore_ai.memory.answered");
        }
        game.run("!click spore_ai.dialogue.back");
        until(game, "spore_ai.memory.ready");
    }

    @Test
    void linesSaidAreAnsweredRememberedAndFoundInTheHistory() throws Exception {
        try (ChatCompletionsServer provider = ChatCompletionsServer.start(0, "sk-good");
             Game game = Game.start(world(provider))) {
            openMemory(game);
            say(game, "I found iron today.", "Goodbye for now.");
            List<String> screen = game.render();
            // Two said lines plus their two answers make four turns.
            assertTrue(shown(screen, "spore_ai.memory.turns[4]"), screen::toString);
            assertTrue(shown(screen, "spore_ai.memory.player: I found iron today."));
            assertTrue(shown(screen, "spore_ai.memory.mind: You said: Goodbye for now ."));

            game.run("!click spore_ai.history.title");
            game.run("!tick 20");
            // Today's date in UTC bounds the range on both ends, and the upper-case keyword still
            // has to find the line written in lower case.
            String today = LocalDate.now(ZoneOffset.UTC).toString();
            game.run("!click spore_ai.history.keyword");
            game.run("!type IRON");
            game.run("!click spore_ai.history.from");
            game.run("!type " + today);
            game.run("!click spore_ai.history.to");
            game.run("!type " + today);
            game.run("!click spore_ai.history.search");
            screen = until(game, "spore_ai.history.state.done");
            assertTrue(screen.stream().anyMatch(line -> line.startsWith("spore_ai.history.record[1, 2, 1, " + today)), screen::toString);
            assertTrue(shown(screen, "I found iron today."));
            game.run("!tick 20");
            game.run("!click spore_ai.history.from");
            // A day that does not exist in the calendar is refused as invalid.
            game.run("!type 2026-02-30");
            game.run("!click spore_ai.history.search");
            assertTrue(shown(game.render(), "spore_ai.history.error.invalid"));

            game.run("!click spore_ai.history.back");
            game.run("!click spore_ai.memory.dialogue_entry");
            game.run("!tick 1");
            // Saying with the field left empty shows empty_line and sends nothing.
            game.run("!click spore_ai.dialogue.say");
            assertTrue(shown(game.render(), "spore_ai.memory.empty_line"));
            Path toml = dir.resolve("config/spore_ai-common.toml");
            // The config is rewritten while the game runs. The next line is refused as ai_offline,
            // and the journal still ends at entry 4, so that line was not recorded.
            Files.writeString(toml, Files.readString(toml).replace("enableAI = true", "enableAI = false"));
            game.run("!click spore_ai.dialogue.line");
            game.run("!type Are you there?");
            game.run("!click spore_ai.dialogue.say");
            until(game, "spore_ai.memory.ai_offline");
            assertEquals(4, MindDialogueRepository.journal(game.server, MYCEL).last());
        }
    }

    @Test
    void theCompactionAtTheThresholdTakesWhatOneReplyCanHold() throws Exception {
        try (ChatCompletionsServer provider = ChatCompletionsServer.start(0, "sk-good");
             Game game = Game.start(world(provider))) {
            openMemory(game);
            // Half the threshold in lines, each followed by its reply, brings the journal up to
            // the threshold in turns; each line is long, and the fence checked below must stop
            // short of the threshold.
            String[] lines = new String[MindCompactionPayloads.THRESHOLD / 2];
            for (int i = 0; i < lines.length; i++) lines[i] = "the tree " + i + " by the old hive gate is where I left my pack today";
            say(game, lines);
            MindDialogueRepository.Compaction compaction = MindDialogueRepository.compaction(game.server, MYCEL);
            // A fence of 0 means nothing has been compacted yet; the sleep sits in the loop's
            // update step, so it follows each tick.
            for (int i = 0; i < 250 && compaction.fence == 0; i++, Thread.sleep(20)) {
                game.run("!tick 1");
                compaction = MindDialogueRepository.compaction(game.server, MYCEL);
            }
            assertFalse(compaction.mergeFault);
            // A fence above 0 but below the threshold shows that one compaction covered only part
            // of the journal, while the first line's text became a long-term fact.
            assertTrue(compaction.fence > 0 && compaction.fence < MindCompactionPayloads.THRESHOLD, "fence " + compaction.fence);
            assertTrue(MindDialogueRepository.memory(game.server, MYCEL).longTerm().contains(lines[0]));
        }
    }

    @Test
    void compactionSummarizesTheJournalThroughTheProvider() throws Exception {
        // The variable is declared outside the try so that the same world can be started again
        // after the first game closes.
        Path world;
        try (ChatCompletionsServer provider = ChatCompletionsServer.start(0, "sk-good");
             Game game = Game.start(world = world(provider))) {
            openMemory(game);
            say(game, "The river is north.", "I will guard it.");
            game.run("!click spore_ai.memory.back");
            game.run("!click spore_ai.monitor.compaction");
            until(game, "spore_ai.compaction.state[spore_ai.compaction.state.ready]");
            game.run("!click spore_ai.compaction.run");
            // The two answered lines spent one request each, so the compaction's spend is the
            // third ledger entry, read at index 2 below. Ticking waits until that entry is there.
            for (int i = 0; i < 250 && TokenUsageLedger.SERVER.snapshot().size() < 3; i++) Thread.sleep(20);
            game.run("!tick 100");
            List<String> screen = until(game, "spore_ai.compaction.state[spore_ai.compaction.state.idle]");
            // The summary counts the four turns the two lines produced.
            assertTrue(screen.stream().anyMatch(line -> line.startsWith("spore_ai.compaction.summary[4, ")), screen::toString);
            TokenUsageLedger.Entry spent = TokenUsageLedger.SERVER.snapshot().get(2);
            assertEquals(AIRequestOptions.Purpose.COMPACTION, spent.purpose());
            assertEquals(MYCEL, spent.mindId());
            // Both used amounts in the budget line equal this one request's input plus output
            // tokens.
            assertTrue(shown(screen, "spore_ai.compaction.budget[" + (spent.input() + spent.output()) + ", 20000, "
                    + (spent.input() + spent.output()) + ", 100000]"), screen::toString);

            game.run("!click spore_ai.compaction.browse_heading");
            // The filter button is found by the category it shows, clicked first while it shows
            // all and then while it shows facts. Each pass refreshes and lets 21 ticks pass first,
            // and the screen is then awaited showing promises.
            for (String category : List.of("all", "facts")) {
                game.run("!click spore_ai.compaction.refresh");
                game.run("!tick 21");
                game.run("!click spore_ai.compaction.browse_filter[spore_ai.compaction.browse_category." + category + "]");
            }
            screen = until(game, "spore_ai.compaction.browse_category.promises");
            assertTrue(shown(screen, "I will guard it."), screen::toString);

            game.run("!click spore_ai.compaction.back");
            game.run("!click spore_ai.monitor.memory");
            game.run("!click spore_ai.history.title");
            game.run("!tick 20");
            game.run("!click spore_ai.history.keyword");
            game.run("!type river");
            // After mode_raw the answer lists a summary record; view_source then lists a journal
            // record holding the original line.
            game.run("!click spore_ai.history.mode_raw");
            screen = until(game, "spore_ai.history.state.done");
            assertTrue(screen.stream().anyMatch(line -> line.startsWith("spore_ai.history.summary_record[1, 2, 1, ")), screen::toString);
            // The screen enables its buttons as it ticks, which may come after the answer.
            game.run("!tick 1");
            game.run("!click spore_ai.history.view_source");
            screen = until(game, "spore_ai.history.state.done");
            assertTrue(screen.stream().anyMatch(line -> line.startsWith("spore_ai.history.record[1, 4, 1, ")), screen::toString);
            assertTrue(shown(screen, "The river is north."));

            game.run("!click spore_ai.history.back");
            game.run("!click spore_ai.memory.back");
            game.run("!click spore_ai.monitor.compaction");
            // Turning compaction off is stored with the world, so a fresh game on the same world
            // opens the screen in the disabled state.
            game.run("!click spore_ai.compaction.toggle");
            until(game, "spore_ai.compaction.disabled");
        }
        try (Game game = Game.start(world)) {
            game.run("!key");
            game.run("!click spore_ai.monitor.compaction");
            until(game, "spore_ai.compaction.state[spore_ai.compaction.state.disabled]");
        }
    }

    /** Opens the history search from the memory screen and returns to it. */
    private static void visitHistory(Game game) throws InterruptedException {
        game.run("!click spore_ai.history.title");
        game.run("!tick 1");
        game.run("!click spore_ai.history.back");
        until(game, "spore_ai.memory.ready");
    }

    @Test
    void memoryIsExportedAndImportedByMergeAndByReplace() throws Exception {
        // The memory folder sits in the game folder beside the world. One file is a valid archive
        // of two facts and no turns, and the other is not JSON at all.
        Path memories = dir.resolve("sporeai/memories");
        Files.createDirectories(memories);
        Files.writeString(memories.resolve("a-other.json"), "{\"sourceName\": \"Other\", \"sourceMindId\": \"" + UUID.randomUUID()
                + "\", \"longTerm\": [\"The hive fears fire.\", \"Dev lives by the river.\"], \"conversation\": []}");
        Files.writeString(memories.resolve("b-notes.json"), "not a memory");
        try (ChatCompletionsServer provider = ChatCompletionsServer.start(0, "sk-good");
             Game game = Game.start(world(provider))) {
            openMemory(game);
            say(game, "Hello.");
            game.run("!click a-other.json");
            game.run("!click spore_ai.memory.load");
            List<String> screen = game.render();
            assertTrue(shown(screen, "spore_ai.memory.not_archive"), screen::toString);

            game.run("!tick 1");
            game.run("!click b-notes.json");
            game.run("!click spore_ai.memory.load");
            game.run("!tick 1");
            // A fact skipped and a review stay when the screen is shown again.
            game.run("!click spore_ai.memory.selection[1, 2, spore_ai.memory.selected]");
            visitHistory(game);
            assertTrue(shown(game.render(), "[spore_ai.memory.selection[1, 2, spore_ai.memory.skipped]]"));
            game.run("!click spore_ai.memory.selection[1, 2, spore_ai.memory.skipped]");
            game.run("!click spore_ai.memory.review");
            // With both facts selected again, the preview appears, and a trip to the history and
            // back keeps it.
            screen = until(game, "spore_ai.memory.preview[2, 2, 0]");
            visitHistory(game);
            assertTrue(shown(game.render(), "spore_ai.memory.preview_heading"));
            game.run("!click spore_ai.memory.apply");
            // Applying first asks for a merge confirmation naming the mind.
            assertTrue(shown(game.render(), "spore_ai.memory.confirm.merge[Mycel, b429247c]"));
            game.run("!click spore_ai.memory.confirm.yes");
            screen = until(game, "spore_ai.memory.ready");
            assertTrue(shown(screen, "spore_ai.memory.facts[2, 12]"), screen::toString);
            assertTrue(shown(screen, "• Dev lives by the river."));

            // Export adds a third file beside the two given ones, and the first file listed holds
            // both imported facts in their order.
            game.run("!click spore_ai.memory.export");
            game.run("!tick 1");
            List<String> files = MindMemoryFiles.list(memories);
            assertEquals(3, files.size(), files::toString);
            assertEquals(List.of("The hive fears fire.", "Dev lives by the river."),
                    MindMemoryFiles.read(memories, files.get(0)).longTerm());

            // The first file is edited on disk and loaded again, so the replace below must bring
            // in the edited fact.
            Files.writeString(memories.resolve(files.get(0)), Files.readString(memories.resolve(files.get(0)))
                    .replace("The hive fears fire.", "Fire is gone."));
            game.run("!click spore_ai.memory.load");
            game.run("!click spore_ai.memory.mode_merge");
            game.run("!tick 1");
            game.run("!click spore_ai.memory.review");
            until(game, "spore_ai.memory.preview[2, 2, 0]");
            // The preview was taken in merge mode and is applied as a replace, so after the first
            // yes the screen asks once more before replacing.
            game.run("!click spore_ai.memory.apply_replace");
            game.run("!click spore_ai.memory.confirm.yes");
            assertTrue(shown(game.render(), "spore_ai.memory.confirm.replace_again[Mycel, b429247c]"));
            game.run("!click spore_ai.memory.confirm.yes");
            screen = until(game, "spore_ai.memory.ready");
            assertTrue(shown(screen, "spore_ai.memory.facts[2, 12]"), screen::toString);
            // Replace leaves exactly the loaded file's two facts, the edited one among them.
            assertTrue(shown(screen, "• Fire is gone."));
        }
    }

    /** The mind's pursuers alive in the world. */
    private static List<Mob> pursuers(Game game) {
        return StreamSupport.stream(game.server.m_129783_().m_8583_().spliterator(), false)
                .filter(entity -> entity instanceof Mob mob && mob.m_6084_() && MYCEL.equals(
                        entity.getPersistentData().m_128342_(ProtoHostilePursuitService.TAG))).map(Mob.class::cast).toList();
    }

    @Test
    void aProvokingLineBringsThePresetsPursuersOncePerInterval() throws Exception {
        try (ChatCompletionsServer provider = ChatCompletionsServer.start(0, "sk-good");
             Game game = Game.start(world(provider))) {
            openMemory(game);
            // One provoking line brings three pursuers, each within 9 blocks of the player,
            // measured on x and z only.
            say(game, "Come and fight me, hive!");
            game.run("!tick 1");
            List<Mob> pursuers = pursuers(game);
            assertEquals(3, pursuers.size());
            assertTrue(pursuers.stream().allMatch(mob -> Math.hypot(mob.m_20185_() - game.player.m_20185_(),
                    mob.m_20189_() - game.player.m_20189_()) < 9), pursuers::toString);
            // The pursuers are killed and a second provoking line follows within the interval, so
            // no new ones come.
            game.run("/kill @e[type=spore:inf_human]");
            game.run("!tick 20");
            say(game, "Attack me again!");
            game.run("!tick 1");
            assertEquals(0, pursuers(game).size());
        }
    }
}
