/*
 * The compaction screen's frames and the compaction they drive. The client sends an operation on
 * a mind: 0 its status with a page of its summaries (json: a MindCompactionBrowse request), 1 run
 * compaction now, 2 enable or disable it (operators and the host only); each is answered (3) with
 * the status as JSON, echoing the request and the mind. A run, which needs compaction enabled, AI
 * mode on and a provider for the mind, takes the oldest journal entries after the fence that one
 * reply of REPLY_TOKENS can summarize (the rest wait for a later run) and has the provider
 * summarize them through AIClient into facts, promises, open and uncertain points; a point that
 * repeats an earlier one is merged into it, the rest make the new summary, the facts go into the
 * memory's long-term facts while they have room, and the fence moves to the last entry taken. A
 * run waits COOLDOWN_MILLIS after the last one and stays within the compaction tokens the token
 * usage ledger counts for the mind and for the server. A mind whose journal holds
 * THRESHOLD entries past the fence is compacted after its next answer.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIModeEpoch;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MindCompactionPayloads {
    /**
     * THRESHOLD counts journal entries past the fence. Both budgets are compaction tokens as the
     * ledger totals them, and SOURCES caps the journal lines shown beside a browsed point.
     */
    static final int THRESHOLD = 40, MIND_BUDGET = 20_000, SERVER_BUDGET = 100_000, REPLY_TOKENS = 512, SOURCES = 16;
    static final long COOLDOWN_MILLIS = 60_000;
    /**
     * This system prompt goes with every run. claims() reads the four lists it asks for and also
     * accepts a bare string as a point.
     */
    private static final String QUESTION = "Summarize a hive mind's dialogue journal for its long-term memory."
            + " Answer only with JSON: {\"facts\": [...], \"promises\": [...], \"open\": [...], \"uncertain\": [...]},"
            + " each point {\"speaker\": \"player\" or \"mind\", \"text\": \"...\"}: what was learned, what was"
            + " promised, what was left open, and what is uncertain.";
    /**
     * These are the minds whose run is waiting for an answer. run adds the mind just before the
     * provider call, and merge removes it first thing; any run attempted in between is refused as
     * working.
     */
    private static final Set<UUID> WORKING = ConcurrentHashMap.newKeySet();
    /**
     * Replies that arrive before setClientHandler installs a handler go to this no-op and are
     * lost.
     */
    private static volatile Consumer<Frame> handler = frame -> {};

    private MindCompactionPayloads() {}

    /**
     * One record serves both directions: operations 0 to 2 go to the server and 3 is the reply.
     * json carries the browse request one way and the status the other.
     */
    public record Frame(UUID request, UUID mind, int operation, boolean enabled, String json) implements CustomPacketPayload {
        static final Type<Frame> REQUEST = new Type<>(new ResourceLocation("spore_ai", "mind_compaction_request_v1"));
        static final Type<Frame> REPLY = new Type<>(new ResourceLocation("spore_ai", "mind_compaction_reply_v1"));
        /**
         * The json text is bounded at 32767 on both write and read.
         */
        static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130077_(value.request()).m_130077_(value.mind()).m_130130_(value.operation())
                        .writeBoolean(value.enabled()).m_130072_(value.json(), 32767),
                buffer -> new Frame(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130242_(), buffer.readBoolean(),
                        buffer.m_130136_(32767)));

        /**
         * The operation picks the channel, so a frame with operation 3 can only travel to a client
         * and any other value only to the server.
         */
        @Override
        public Type<Frame> type() { return operation == 3 ? REPLY : REQUEST; }
    }

    public static void register(PayloadRegistrar registrar) {
        // Server-bound frames are handled through enqueueWork, and a context without a
        // ServerPlayer is ignored.
        registrar.playToServer(Frame.REQUEST, Frame.CODEC, (frame, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) receive(player, frame);
        }));
        // Reply frames go to whichever handler is current when the queued work runs.
        registrar.playToClient(Frame.REPLY, Frame.CODEC, (frame, context) -> context.enqueueWork(() -> handler.accept(frame)));
    }

    public static void send(Frame frame) { PacketDistributor.sendToServer(frame); }

    public static void setClientHandler(Consumer<Frame> clientHandler) { handler = clientHandler; }

    /**
     * Each request is answered with a frame of operation 3 that echoes the request id and mind,
     * even when the player may not view the mind or handling fails.
     */
    private static void receive(ServerPlayer player, Frame frame) {
        MinecraftServer server = player.f_8924_;
        UUID mind = frame.mind();
        boolean view = MindDialogueRepository.canView(player, mind);
        boolean admin = MindAIProfilePermissionService.privileged(player);
        JsonObject status;
        try {
            String refused = null;
            // Toggling needs both view and operator rights. A plain viewer's operation 2 changes
            // nothing and only gets the status back.
            if (view && admin && frame.operation() == 2) {
                MindDialogueRepository.Compaction compaction = MindDialogueRepository.compaction(server, mind);
                compaction.enabled = frame.enabled();
                MindDialogueRepository.saveCompaction(server, mind, compaction);
            }
            // A run is only attempted for a live mind; otherwise the state is denied. run's
            // refusal, or null when it started, becomes the reported state.
            if (view && frame.operation() == 1) refused = MindDialogueRepository.live(server, mind) ? run(server, mind) : "denied";
            // Only operation 0 carries a browse request. The others pass a blank one, which parse
            // turns into the first point of all categories.
            status = status(server, mind, view, admin, refused,
                    MindCompactionBrowse.parse(frame.operation() == 0 ? frame.json() : ""));
        } catch (IOException failure) {
            // A storage failure anywhere above, including one after a toggle was already saved, is
            // reported only as io.
            status = stateStatus("io");
        } catch (RuntimeException invalid) {
            // Any runtime failure, such as a malformed or out-of-range browse request rejected by
            // parse, is reported as invalid with nothing else in the status.
            status = stateStatus("invalid");
        }
        PacketDistributor.sendToPlayer(player, new Frame(frame.request(), mind, 3, false, status.toString()));
    }

    private static JsonObject stateStatus(String state) {
        JsonObject status = new JsonObject();
        status.addProperty("state", state);
        return status;
    }

    private static JsonObject status(MinecraftServer server, UUID mind, boolean view, boolean admin, String refused,
                                     MindCompactionBrowse.Query query) throws IOException {
        // A non-viewer gets only denied and the admin flag. For a viewer, the state starts as the
        // refusal (null when there is none) and is filled in below.
        JsonObject status = stateStatus(!view ? "denied" : refused);
        status.addProperty("admin", admin);
        if (!view) return status;
        MindDialogueRepository.Compaction compaction = MindDialogueRepository.compaction(server, mind);
        MindDialogueJournal journal = MindDialogueRepository.journal(server, mind);
        // pending is the distance from the fence to the newest sequence; for example, last 57 and
        // fence 40 give 17.
        long last = journal.last(), pending = last - compaction.fence;
        // States are checked in order: a run in flight, compaction off, a last run newer than the
        // last success, entries waiting, and otherwise idle.
        if (refused == null) status.addProperty("state", WORKING.contains(mind) ? "working" : !compaction.enabled ? "disabled"
                : compaction.lastRun > compaction.lastSuccess ? "failed" : pending > 0 ? "ready" : "idle");
        status.addProperty("enabled", compaction.enabled);
        status.addProperty("editable", MindDialogueRepository.live(server, mind));
        TokenUsageLedger.Summary spent = TokenUsageLedger.summarize(spent(null));
        // Usage counts as known only when the ledger counts as many complete compaction requests
        // as requests in all.
        status.addProperty("usageKnown", spent.completeRequests() == spent.requests());
        status.addProperty("mergeFault", compaction.mergeFault);
        status.addProperty("pending", pending);
        status.addProperty("threshold", THRESHOLD);
        status.addProperty("retained", last);
        List<MindDialogueRepository.Point> points = compaction.points();
        status.addProperty("claims", points.size());
        status.addProperty("lastSuccess", compaction.lastSuccess);
        // This is the remaining cooldown in whole seconds, rounded up: 1500 ms left gives
        // (1500+999)/1000 = 2. Once the cooldown has passed the value is 0.
        status.addProperty("cooldown", Math.max(0, (compaction.lastRun + COOLDOWN_MILLIS - System.currentTimeMillis() + 999) / 1000));
        status.addProperty("mindTokens", TokenUsageLedger.summarize(spent(mind)).total());
        status.addProperty("mindBudget", MIND_BUDGET);
        status.addProperty("serverTokens", spent.total());
        status.addProperty("serverBudget", SERVER_BUDGET);
        status.addProperty("merged", compaction.merged);
        status.addProperty("mergedLocal", compaction.mergedLocal);
        // This is the deepest summary level, or 0 when there are no summaries; merge only ever
        // adds level 1.
        status.addProperty("mergeLevel", compaction.summaries.stream().mapToInt(MindDialogueRepository.Summary::level).max().orElse(0));
        // Matching is a case-insensitive substring test within the chosen category, so an empty
        // query matches every point.
        String text = query.query().toLowerCase(Locale.ROOT);
        List<MindDialogueRepository.Point> matches = points.stream().filter(point ->
                (query.category().equals("all") || query.category().equals(point.claim().category()))
                        && point.claim().text().toLowerCase(Locale.ROOT).contains(text)).toList();
        if (matches.isEmpty()) return status;
        // An index past the end shows the last match: index 7 among 3 matches shows index 2, and
        // the reply echoes the corrected index.
        int index = Math.min(query.index(), matches.size() - 1);
        MindDialogueRepository.Point point = matches.get(index);
        MindDialogueRepository.Summary summary = point.summary();
        JsonObject browse = new JsonObject();
        browse.addProperty("index", index);
        browse.addProperty("total", matches.size());
        browse.addProperty("category", point.claim().category());
        browse.addProperty("speaker", point.claim().speaker());
        browse.addProperty("text", point.claim().text());
        browse.addProperty("level", summary.level());
        browse.addProperty("sourceHint", "#" + summary.from() + "-#" + summary.fence());
        JsonArray sources = new JsonArray();
        // These are the journal lines inside the summary's sequence range, at most SOURCES (16) of
        // them.
        journal.read().entries().stream().filter(entry -> entry.sequence() >= summary.from() && entry.sequence() <= summary.fence())
                .limit(SOURCES).forEach(entry -> sources.add("#" + entry.sequence() + " "
                        + entry.kind().name().toLowerCase(Locale.ROOT) + ": " + entry.text()));
        browse.add("sources", sources);
        status.add("browse", browse);
        return status;
    }

    /** The compaction requests the ledger holds, of the mind or, for null, of all minds. */
    private static List<TokenUsageLedger.Entry> spent(UUID mind) {
        // The same totals decide both run's budget refusal and the figures in the status.
        return TokenUsageLedger.SERVER.snapshot().stream().filter(entry -> entry.purpose() == AIRequestOptions.Purpose.COMPACTION
                && (mind == null || mind.equals(entry.mindId()))).toList();
    }

    /**
     * A run starts once THRESHOLD (40) entries lie past the fence; run's refusal string is ignored
     * here.
     */
    static void runIfDue(MinecraftServer server, UUID mind) {
        try {
            if (MindDialogueRepository.journal(server, mind).last() - MindDialogueRepository.compaction(server, mind).fence >= THRESHOLD)
                run(server, mind);
        } catch (IOException failure) {
            Sporeai.LOGGER.warn("Compaction of mind {} could not start", mind, failure);
        }
    }

    /** Starts a run; null when it started, else the state that refused it. */
    static String run(MinecraftServer server, UUID mind) throws IOException {
        MindDialogueRepository.Compaction compaction = MindDialogueRepository.compaction(server, mind);
        long now = System.currentTimeMillis();
        // Refusals come in this order, so a disabled mind reports disabled even while it is also
        // cooling down or over budget.
        if (!compaction.enabled) return "disabled";
        if (WORKING.contains(mind)) return "working";
        if (now < compaction.lastRun + COOLDOWN_MILLIS) return "cooldown";
        // The budget is compared with tokens already spent, so the run that crosses it still goes
        // ahead and only the next one is refused.
        if (TokenUsageLedger.summarize(spent(mind)).total() >= MIND_BUDGET
                || TokenUsageLedger.summarize(spent(null)).total() >= SERVER_BUDGET) return "budget";
        // The AI mode ticket and the connection route are taken here, on the calling thread, and
        // carried into the async call and merge.
        AIModeEpoch.Ticket ticket = AIModeRuntime.capture(server);
        AIClient.ConnectionRoute route = AIClient.captureConnectionRoute(mind);
        if (ticket == null || route == null) return "offline";
        // The oldest entries past the fence whose points one reply can hold: a point takes its text's tokens
        // (about 4 characters each) and 16 more for its speaker and quotes, the summary's object and lists 64.
        List<MindDialogueJournal.Entry> sources = new ArrayList<>();
        // Packing is greedy. Room starts at 512 - 64 = 448, and each entry costs 16 plus a quarter
        // of its length. With 200-character entries (66 each), six are taken leaving 52, and the
        // seventh would drop below zero.
        int room = REPLY_TOKENS - 64;
        for (MindDialogueJournal.Entry entry : MindDialogueRepository.journal(server, mind).read().entries()) {
            if (entry.sequence() <= compaction.fence) continue;
            room -= 16 + entry.text().length() / 4;
            // The first entry past the fence is always taken even when it alone exceeds the room;
            // otherwise sources would stay empty and every run would be refused as empty.
            if (room < 0 && !sources.isEmpty()) break;
            sources.add(entry);
        }
        // With nothing past the fence the run is refused without touching lastRun.
        if (sources.isEmpty()) return "empty";
        // lastRun is saved before the call, so the cooldown counts from this run's start whether
        // or not it succeeds. The status reads failed until merge records a success.
        compaction.lastRun = now;
        MindDialogueRepository.saveCompaction(server, mind, compaction);
        WORKING.add(mind);
        StringBuilder prompt = new StringBuilder();
        sources.forEach(entry -> prompt.append('#').append(entry.sequence()).append(' ')
                .append(entry.kind() == MindDialogueJournal.Kind.MIND ? "mind" : "player").append(": ").append(entry.text()).append('\n'));
        // supplyAsync with no executor runs the provider call on the common fork-join pool. handle
        // runs on both success and failure.
        CompletableFuture.supplyAsync(() -> AIClient.ask(route, AIRequestOptions.Purpose.COMPACTION, REPLY_TOKENS, QUESTION,
                        prompt.toString()))
                .handle((content, failure) -> {
                    // A failed call reaches merge as a null answer on the server thread, so
                    // WORKING is still cleared.
                    server.execute(() -> merge(server, mind, sources, failure == null ? content : null, ticket));
                    return null;
                });
        return null;
    }

    /** Merges the provider's summary of the sources; no answer leaves the run failed. */
    private static void merge(MinecraftServer server, UUID mind, List<MindDialogueJournal.Entry> sources, String content,
                              AIModeEpoch.Ticket ticket) {
        // WORKING is cleared before any check, so a lost or rejected answer never leaves the mind
        // stuck as working.
        WORKING.remove(mind);
        // No answer, or a ticket AIModeRuntime no longer accepts, saves nothing: fence and
        // lastSuccess stay put and the status reads failed.
        if (content == null || !AIModeRuntime.accepts(ticket)) return;
        try {
            MindDialogueRepository.Compaction compaction = MindDialogueRepository.compaction(server, mind);
            Set<String> earlier = new HashSet<>();
            // These are the keys of every stored point, used to drop repeats across summaries.
            compaction.points().forEach(point -> earlier.add(key(point.claim())));
            Set<String> taken = new HashSet<>();
            List<MindDialogueRepository.Claim> claims = new ArrayList<>();
            List<MindDialogueRepository.Claim> offered = claims(content);
            // An unreadable reply only sets mergeFault, which is saved. The fence does not move,
            // so the next run retries the same entries.
            compaction.mergeFault = offered == null;
            if (offered != null) {
                for (MindDialogueRepository.Claim claim : offered) {
                    // A point that repeats an earlier summary counts as merged, and a repeat
                    // within this reply counts as mergedLocal; only first occurrences are kept.
                    // For example, a reply with "Likes fire" twice under facts, plus an older
                    // "likes fire", keeps neither and adds 2 to merged.
                    if (earlier.contains(key(claim))) compaction.merged++;
                    else if (!taken.add(key(claim))) compaction.mergedLocal++;
                    else claims.add(claim);
                }
                long now = System.currentTimeMillis();
                // The summary spans the first and last source sequences, which the status uses for
                // sourceHint and the source lines.
                compaction.summaries.add(new MindDialogueRepository.Summary(1, now, sources.get(0).sequence(),
                        sources.get(sources.size() - 1).sequence(), claims));
                // Moving the fence makes the next run start after these entries, while entries the
                // room limit left out stay past it.
                compaction.fence = sources.get(sources.size() - 1).sequence();
                compaction.lastSuccess = now;
            }
            MindDialogueRepository.saveCompaction(server, mind, compaction);
            MindMemoryArchive memory = MindDialogueRepository.memory(server, mind);
            // New facts are appended to the long-term list up to MindMemoryImportRules.CAPACITY,
            // skipping exact text matches. The memory is rewritten only if at least one fact was
            // added.
            List<String> facts = new ArrayList<>(memory.longTerm());
            for (MindDialogueRepository.Claim claim : claims)
                if (claim.category().equals("facts") && facts.size() < MindMemoryImportRules.CAPACITY && !facts.contains(claim.text()))
                    facts.add(claim.text());
            if (facts.size() > memory.longTerm().size()) MindDialogueRepository.saveMemory(server, mind,
                    new MindMemoryArchive(memory.sourceName(), mind, facts, memory.conversation()));
        } catch (IOException failure) {
            Sporeai.LOGGER.warn("Compaction of mind {} could not be saved", mind, failure);
        }
    }

    /** The points of the JSON object in the reply, or null when it holds none that can be read. */
    private static List<MindDialogueRepository.Claim> claims(String content) {
        try {
            // The object is cut from the first '{' to the last '}', so text around it is ignored.
            // A reply without braces makes substring throw and yields null.
            JsonObject reply = JsonParser.parseString(content.substring(content.indexOf('{'), content.lastIndexOf('}') + 1))
                    .getAsJsonObject();
            List<MindDialogueRepository.Claim> claims = new ArrayList<>();
            // These are the four point categories, skipping "all". A missing category is allowed,
            // so a reply of {} gives an empty list, not null.
            for (String category : MindCompactionBrowse.CATEGORIES.subList(1, 5)) {
                if (!reply.has(category)) continue;
                for (JsonElement point : reply.getAsJsonArray(category)) {
                    JsonObject object = point.isJsonObject() ? point.getAsJsonObject() : null;
                    // A point may be a bare string or an object with text. A missing or non-string
                    // text throws, which makes the whole reply unreadable.
                    String text = (object == null ? point : object.get("text")).getAsString().strip();
                    // Any speaker other than exactly "player", including none, is recorded as
                    // mind.
                    String speaker = object != null && object.has("speaker")
                            && object.get("speaker").getAsString().equals("player") ? "player" : "mind";
                    // Blank points are skipped, and text is cut to MindMemoryArchive.MAX_TEXT
                    // characters.
                    if (!text.isEmpty()) claims.add(new MindDialogueRepository.Claim(category, speaker,
                            text.substring(0, Math.min(text.length(), MindMemoryArchive.MAX_TEXT))));
                }
            }
            return claims;
        } catch (RuntimeException unreadable) {
            // Any parse or type failure yields null, which merge records as mergeFault.
            return null;
        }
    }

    private static String key(MindDialogueRepository.Claim claim) {
        // The key is the category plus the text ignoring case, so the same text under facts and
        // under open counts as two points.
        return claim.category() + ":" + claim.text().toLowerCase(Locale.ROOT);
    }
}
