/*
 * Memory archives on the player's own machine, as JSON files in one folder (the memory screen's
 * <game dir>/sporeai/memories): the list of them, reading one by its name (a file that is not a
 * memory archive fails as not_archive, a name outside the folder as invalid_name, a file past
 * MAX_BYTES as too_large), and writing an export named after its mind and the time.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

public final class MindMemoryFiles {
    static final int MAX_BYTES = 256 * 1024;

    private MindMemoryFiles() {}

    public static List<String> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".json")).sorted().toList();
        }
    }

    public static MindMemoryArchive read(Path dir, String fileName) throws IOException {
        Path file = dir.resolve(fileName).normalize();
        if (!file.getParent().equals(dir.normalize())) throw new MindMemoryFailure("invalid_name");
        if (Files.size(file) > MAX_BYTES) throw new MindMemoryFailure("too_large");
        return MindMemoryArchive.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static Path write(Path dir, MindMemoryArchive archive) throws IOException {
        Files.createDirectories(dir);
        String base = archive.sourceName().replaceAll("[^A-Za-z0-9_-]", "_") + "-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path file = dir.resolve(base + ".json");
        for (int i = 2; Files.exists(file); i++) file = dir.resolve(base + "-" + i + ".json");
        Files.writeString(file, archive.toJson(), StandardCharsets.UTF_8);
        return file;
    }
}
