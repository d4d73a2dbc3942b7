/*
 * Where a world keeps what its minds said and remember: a folder per mind,
 * <world>/spore_ai-minds/<mind id>/, holding the dialogue journal (journal.jsonl), the memory
 * (memory.json, a MindMemoryArchive) and the compaction state with its summaries
 * (compaction.json). The two JSON files are replaced whole through a temporary file, so a reader
 * on another thread sees the old or the new one. A player sees a mind's memory, history and
 * summaries when the mind is the player's own or the player is an operator or the host; a mind
 * that is archived or permanently dead stays readable but can't be changed.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class MindDialogueRepository {
    /** What a history page leaves: matches still to come and matches past the search's cap. */
    public record Queue(int pending, int omitted) {}

    /**
     * One page of a history search: its entries; phase "done" when no page follows, else "more";
     * the journal's cutoff and ignored tail bytes, and its unreadable lines as historical warnings.
     */
    public record HistoryPage(List<MindDialogueJournal.Entry> entries, String phase, long cutoff, long ignoredTailBytes,
                              Queue queue, int historicalWarnings, boolean coverageIncomplete) {}

    /** One point of a summary: category facts, promises, open or uncertain; speaker player or mind. */
    public record Claim(String category, String speaker, String text) {}

    /** A compaction's summary of the journal entries from..fence. */
    public record Summary(int level, long generatedAt, long from, long fence, List<Claim> claims) {}

    /** A point of a summary, as the searches list them. */
    public record Point(Summary summary, Claim claim) {}

    /**
     * A mind's compaction: whether it runs, the last journal entry summarized (fence), when it last
     * succeeded and last ran (epoch ms), the points merged into earlier ones (merged) or into
     * another of the same reply (mergedLocal), whether the last reply could not be merged, and the
     * summaries, oldest first.
     */
    public static final class Compaction {
        boolean enabled = true;
        long fence, lastSuccess, lastRun;
        int merged, mergedLocal;
        boolean mergeFault;
        List<Summary> summaries = new ArrayList<>();

        /** Every point, those of the newest summary first. */
        List<Point> points() {
            List<Point> points = new ArrayList<>();
            for (int i = summaries.size() - 1; i >= 0; i--)
                for (Claim claim : summaries.get(i).claims()) points.add(new Point(summaries.get(i), claim));
            return points;
        }
    }

    private static final Map<Path, MindDialogueJournal> JOURNALS = new ConcurrentHashMap<>();

    private MindDialogueRepository() {}

    private static Path folder(MinecraftServer server, UUID mind) {
        return server.m_129843_(LevelResource.f_78182_).resolve("spore_ai-minds").resolve(mind.toString());
    }

    static MindDialogueJournal journal(MinecraftServer server, UUID mind) {
        return JOURNALS.computeIfAbsent(folder(server, mind).resolve("journal.jsonl").toAbsolutePath().normalize(),
                MindDialogueJournal::new);
    }

    static MindMemoryArchive memory(MinecraftServer server, UUID mind) throws IOException {
        MindMemoryArchive memory = read(folder(server, mind).resolve("memory.json"), MindMemoryArchive.class);
        return memory != null ? memory : new MindMemoryArchive(
                HiveWorldData.get(server.m_129783_()).getMindName(mind), mind, List.of(), List.of());
    }

    static void saveMemory(MinecraftServer server, UUID mind, MindMemoryArchive memory) throws IOException {
        write(folder(server, mind).resolve("memory.json"), memory);
    }

    static Compaction compaction(MinecraftServer server, UUID mind) throws IOException {
        Compaction compaction = read(folder(server, mind).resolve("compaction.json"), Compaction.class);
        return compaction != null ? compaction : new Compaction();
    }

    static void saveCompaction(MinecraftServer server, UUID mind, Compaction compaction) throws IOException {
        write(folder(server, mind).resolve("compaction.json"), compaction);
    }

    private static <T> T read(Path file, Class<T> type) throws IOException {
        if (!Files.exists(file)) return null;
        try {
            return MindMemoryArchive.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
        } catch (JsonParseException | IllegalArgumentException unreadable) {
            throw new IOException("unreadable " + file, unreadable);
        }
    }

    private static void write(Path file, Object value) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, MindMemoryArchive.GSON.toJson(value), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static boolean canView(ServerPlayer player, UUID mind) {
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        return mind != null && hive.peekMindName(mind) != null
                && (MindAIProfilePermissionService.privileged(player) || mind.equals(hive.getActiveMind(player.m_20148_())));
    }

    static boolean live(MinecraftServer server, UUID mind) {
        return !HiveWorldData.get(server.m_129783_()).isPermanentlyDead(mind)
                && !MultiMindWorldData.get(server.m_129783_()).isArchived(mind);
    }
}
