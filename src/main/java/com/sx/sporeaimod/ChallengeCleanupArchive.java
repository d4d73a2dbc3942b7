/*
 * Keeps, after a challenge session is settled, which units it owned, so that its units that load
 * later are still removed. Each session is one text file <root>/<session>.txt: its session, player
 * and mind ids, then one unit id per line. store writes the file whole (a temporary file forced to
 * disk, then moved in place) and answers false on any failure; read answers empty for a missing or
 * malformed file, or one that names another session.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class ChallengeCleanupArchive {
    public record Entry(UUID sessionId, UUID playerId, UUID mindId, Set<UUID> units) {
        public Entry { units = Set.copyOf(units); }

        public boolean owns(ChallengeUnitIdentity identity) {
            return sessionId.equals(identity.sessionId()) && playerId.equals(identity.playerId())
                    && mindId.equals(identity.mindId()) && units.contains(identity.unitId());
        }
    }

    private ChallengeCleanupArchive() {}

    private static Path file(Path root, UUID session) { return root.resolve(session + ".txt"); }

    public static boolean store(Path root, Entry entry) {
        var lines = new ArrayList<String>(List.of(entry.sessionId().toString(), entry.playerId().toString(),
                entry.mindId().toString()));
        entry.units().forEach(unit -> lines.add(unit.toString()));
        try {
            Files.createDirectories(root);
            Path temporary = Files.createTempFile(root, "archive", ".tmp");
            Files.write(temporary, lines);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            Files.move(temporary, file(root, entry.sessionId()), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    public static Optional<Entry> read(Path root, UUID sessionId) {
        try {
            List<UUID> ids = Files.readAllLines(file(root, sessionId)).stream().map(UUID::fromString).toList();
            if (ids.size() < 3 || !ids.get(0).equals(sessionId)) return Optional.empty();
            return Optional.of(new Entry(ids.get(0), ids.get(1), ids.get(2), Set.copyOf(ids.subList(3, ids.size()))));
        } catch (IOException | IllegalArgumentException unreadable) {
            return Optional.empty();
        }
    }
}
