/*
 * Writes the token usage the client was last sent as a local web page,
 * <game dir>/spore_ai-token-usage.html, which the token usage screen opens in the browser: the
 * totals, then one row per request, newest first, with its time, mind, purpose, route and token
 * counts (a dash where the provider reported none). Mind names are escaped.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public final class TokenUsageWebExport {
    private TokenUsageWebExport() {}

    public static Path write(Path gameDir, List<TokenUsageLedger.Entry> entries,
                             List<TokenUsagePayloads.MindLabel> minds) throws IOException {
        TokenUsageLedger.Summary total = TokenUsageLedger.summarize(entries);
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Spore AI token usage</title></head><body>\n<h1>Spore AI token usage</h1>\n<p>")
                .append(total.requests()).append(" requests, ").append(total.total()).append(" tokens (")
                .append(total.input()).append(" input, ").append(total.output()).append(" output; cache hits ")
                .append(total.cacheHit()).append(" of ").append(total.cacheInput()).append(")</p>\n<table border=\"1\">\n"
                + "<tr><th>Time</th><th>Mind</th><th>Purpose</th><th>Route</th><th>Input</th><th>Output</th>"
                + "<th>Cache hit</th><th>Cache miss</th></tr>\n");
        for (int i = entries.size() - 1; i >= 0; i--) {
            TokenUsageLedger.Entry e = entries.get(i);
            page.append("<tr><td>").append(Instant.ofEpochMilli(e.time())).append("</td><td>")
                    .append(escape(label(e.mindId(), minds))).append("</td><td>").append(e.purpose())
                    .append("</td><td>").append(e.route()).append("</td>");
            for (long count : new long[] {e.input(), e.output(), e.hit(), e.miss()})
                page.append("<td>").append(count < 0 ? "-" : String.valueOf(count)).append("</td>");
            page.append("</tr>\n");
        }
        Path file = gameDir.resolve("spore_ai-token-usage.html");
        Files.writeString(file, page.append("</table>\n</body></html>\n"));
        return file;
    }

    private static String label(UUID mind, List<TokenUsagePayloads.MindLabel> minds) {
        if (mind == null) return "unattributed";
        return minds.stream().filter(m -> m.id().equals(mind)).map(TokenUsagePayloads.MindLabel::name)
                .findFirst().orElse(mind.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
