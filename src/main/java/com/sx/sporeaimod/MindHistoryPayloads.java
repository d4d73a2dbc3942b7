/*
 * The history screen's frames and the searches they run. A search (0 raw entries, 9 summary
 * points) captures the mind's journal, and for 9 its summaries, on a worker thread while the
 * client hears progress (6); a second search by the same login during a capture is refused as
 * busy. The matches then go out a page at a time: a header (4) numbered one past the last page,
 * then each chunk (5) as the client pulls it (3, by its index). The client asks for the next page
 * (1 raw, 12 summaries, 11 sources) or for the sources of a shown summary point (10, its index in
 * the chunk slot: the journal entries the summary covers), keeps an idle search alive (8) and
 * cancels it (2). A failure (7) names its reason: denied, busy, expired (no such search, or none of
 * its frames for EXPIRY_TICKS), invalid, or io. A search keeps at most MAX_MATCHES matches; the
 * rest are counted as omitted.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MindHistoryPayloads {
    /**
     * PAGE is the row count of one page. MAX_DATA caps the byte array a frame decodes, so a chunk
     * of MindHistoryWire.CHUNK_BYTES fits, as does a query or header.
     */
    static final int PAGE = 50, MAX_MATCHES = 1000, MAX_DATA = 8192;
    /**
     * A session is expired when more than this many ticks pass between two of its frames, counted
     * with the value receive reads as now.
     */
    static final long EXPIRY_TICKS = 6000;
    /**
     * Holds one search per player, keyed by the player object so an entry can go once that object
     * is unreachable. The map is used only from the work queued in register and from the
     * server.execute callback in open.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Does nothing until setClientHandler is called; volatile so a handler set on one thread is
     * seen by queued work on another.
     */
    private static volatile Consumer<Frame> handler = frame -> {};

    private MindHistoryPayloads() {}

    /**
     * page numbers a header and the chunks that belong to it; index is a chunk index for
     * operations 3 and 5 and a summary point index for 10.
     */
    public record Frame(UUID request, UUID mind, int operation, int page, int index, byte[] data) implements CustomPacketPayload {
        static final Type<Frame> REQUEST = new Type<>(new ResourceLocation("spore_ai", "mind_history_request_v1"));
        static final Type<Frame> REPLY = new Type<>(new ResourceLocation("spore_ai", "mind_history_reply_v1"));
        /**
         * Fields are written and read in the same order; reading refuses a data array longer than
         * MAX_DATA.
         */
        static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> buffer.m_130077_(value.request()).m_130077_(value.mind()).m_130130_(value.operation())
                        .m_130130_(value.page()).m_130130_(value.index()).m_130087_(value.data()),
                buffer -> new Frame(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_(),
                        buffer.m_130242_(), buffer.m_130101_(MAX_DATA)));

        /**
         * Operations 4 to 7 go from server to client, and every other operation goes from client
         * to server, which matches the two registrations in register.
         */
        @Override
        public Type<Frame> type() { return operation >= 4 && operation <= 7 ? REPLY : REQUEST; }
    }

    /** A search of one login: its matches, which of them went out, and the page whose chunks it serves. */
    private static final class Session {
        final UUID request, mind;
        final MindHistoryWire.Query query;
        final boolean summaries;
        /**
         * Reset by every accepted frame of this search, including the keep-alive 8.
         */
        long touched;
        /**
         * True from construction until captured runs. While it is true, a new search is refused as
         * busy, and any frame but 8 ends the session as busy.
         */
        boolean capturing;
        /**
         * page counts headers sent. cursor indexes listed, pointCursor indexes points, and omitted
         * counts matches past MAX_MATCHES.
         */
        int page, cursor, pointCursor, omitted;
        /**
         * Either raw, summaries or sources; a summary search switches between the last two.
         */
        String view;
        MindDialogueJournal.Capture capture;
        /**
         * Copied from the compaction, and sent only on summary pages as the warning merge_fault.
         */
        boolean mergeFault;
        /** The raw matches, or the sources being shown. */
        List<MindDialogueJournal.Entry> listed = List.of();
        /**
         * points are the summary points that matched. shown is the slice on the latest summary
         * page, which operation 10 indexes.
         */
        List<MindDialogueRepository.Point> points = List.of(), shown = List.of();
        /**
         * The chunks of the latest page only, so operation 3 can fetch nothing from an earlier
         * page.
         */
        List<byte[]> chunks = List.of();

        Session(Frame frame, MindHistoryWire.Query query, long now) {
            request = frame.request();
            mind = frame.mind();
            this.query = query;
            summaries = frame.operation() == 9;
            view = summaries ? "summaries" : "raw";
            touched = now;
            capturing = true;
        }
    }

    /**
     * compaction is null for a raw search, which never reads it.
     */
    private record Captured(MindDialogueJournal.Capture capture, MindDialogueRepository.Compaction compaction) {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Frame.REQUEST, Frame.CODEC, (frame, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) receive(player, frame);
        }));
        registrar.playToClient(Frame.REPLY, Frame.CODEC, (frame, context) -> context.enqueueWork(() -> handler.accept(frame)));
    }

    public static void send(Frame frame) { PacketDistributor.sendToServer(frame); }

    public static void setClientHandler(Consumer<Frame> clientHandler) { handler = clientHandler; }

    private static void receive(ServerPlayer player, Frame frame) {
        long now = player.m_284548_().m_46467_();
        Session session = SESSIONS.get(player);
        // A new search is handled before the session checks, so a request id that is not yet known
        // can open one.
        if (frame.operation() == 0 || frame.operation() == 9) {
            open(player, frame, session, now);
            return;
        }
        // Both the request id and the mind must match the stored session.
        boolean mine = session != null && session.request.equals(frame.request()) && session.mind.equals(frame.mind());
        // A cancel for any other request is ignored without a reply.
        if (frame.operation() == 2) {
            if (mine) SESSIONS.remove(player);
            return;
        }
        // Expiry is checked before touched is updated. A frame for a foreign request is answered
        // expired but leaves the current session in place.
        if (!mine || now - session.touched > EXPIRY_TICKS) {
            if (mine) SESSIONS.remove(player);
            reply(player, frame.request(), frame.mind(), 7, 0, 0, "expired");
            return;
        }
        session.touched = now;
        if (session.capturing && frame.operation() != 8) {
            fail(player, session, "busy");
            return;
        }
        switch (frame.operation()) {
            // The chunk carries session.page so the client can match it to the header it follows.
            case 3 -> {
                if (frame.index() < 0 || frame.index() >= session.chunks.size()) fail(player, session, "invalid");
                else send(player, new Frame(session.request, session.mind, 5, session.page, frame.index(),
                        session.chunks.get(frame.index())));
            }
            case 8 -> {}
            case 1 -> nextPage(player, session, !session.summaries);
            // Resumes the summary list at pointCursor after a detour through sources. In a raw
            // search, valid is false and the session fails.
            case 12 -> {
                if (session.summaries) session.view = "summaries";
                nextPage(player, session, session.summaries);
            }
            case 11 -> nextPage(player, session, session.view.equals("sources"));
            // For example, a summary with from 10 and fence 25 lists the journal entries numbered
            // 10 to 25 inclusive. pointCursor is kept, so 12 continues the summaries afterwards.
            case 10 -> {
                if (!session.summaries || frame.index() < 0 || frame.index() >= session.shown.size()) {
                    fail(player, session, "invalid");
                    return;
                }
                MindDialogueRepository.Summary summary = session.shown.get(frame.index()).summary();
                session.view = "sources";
                session.listed = session.capture.entries().stream().filter(entry ->
                        entry.sequence() >= summary.from() && entry.sequence() <= summary.fence()).toList();
                session.cursor = 0;
                progress(player, session, "sources");
                nextPage(player, session, true);
            }
            default -> fail(player, session, "invalid");
        }
    }

    private static void open(ServerPlayer player, Frame frame, Session running, long now) {
        // Only a search that is still capturing blocks a new one. Any other old session is dropped
        // on the next line, even if the new query then fails.
        if (running != null && running.capturing) {
            reply(player, frame.request(), frame.mind(), 7, 0, 0, "busy");
            return;
        }
        SESSIONS.remove(player);
        MindHistoryWire.Query query;
        try {
            // The query is checked before access, so a malformed request gets invalid rather than
            // denied.
            query = MindHistoryWire.parseQuery(MindHistoryWire.text(frame.data()));
        } catch (RuntimeException invalid) {
            reply(player, frame.request(), frame.mind(), 7, 0, 0, "invalid");
            return;
        }
        if (!MindDialogueRepository.canView(player, frame.mind())) {
            reply(player, frame.request(), frame.mind(), 7, 0, 0, "denied");
            return;
        }
        Session session = new Session(frame, query, now);
        // Stored before the worker starts so that captured can tell whether this session is still
        // current.
        SESSIONS.put(player, session);
        progress(player, session, session.summaries ? "summaries" : "capturing");
        MinecraftServer server = player.f_8924_;
        MindDialogueJournal journal = MindDialogueRepository.journal(server, session.mind);
        // Reading runs on a worker. The IOException is wrapped so the future fails, and handle
        // then passes null for captured, which captured reports as io.
        CompletableFuture.supplyAsync(() -> {
            try {
                return new Captured(journal.read(), session.summaries
                        ? MindDialogueRepository.compaction(server, session.mind) : null);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }).handle((captured, failure) -> {
            // Result handling returns to the server thread, where SESSIONS and the player are
            // used.
            server.execute(() -> captured(player, session, captured));
            return null;
        });
    }

    private static void captured(ServerPlayer player, Session session, Captured captured) {
        // Drops a result whose session was cancelled, replaced or failed while the read ran.
        if (SESSIONS.get(player) != session) return;
        session.capturing = false;
        if (captured == null) {
            fail(player, session, "io");
            return;
        }
        session.capture = captured.capture();
        int found;
        if (session.summaries) {
            session.mergeFault = captured.compaction().mergeFault;
            List<MindDialogueRepository.Point> points = captured.compaction().points().stream().filter(point ->
                    matches(session.query, point.claim().text(), point.summary().generatedAt())).toList();
            found = points.size();
            session.points = points.subList(0, Math.min(found, MAX_MATCHES));
        } else {
            List<MindDialogueJournal.Entry> entries = session.capture.entries().stream().filter(entry ->
                    matches(session.query, entry.text(), entry.epochMillis())).toList();
            found = entries.size();
            session.listed = entries.subList(0, Math.min(found, MAX_MATCHES));
        }
        // For example, 1200 matches keep the first 1000 and report 200 omitted.
        session.omitted = Math.max(0, found - MAX_MATCHES);
        progress(player, session, "reading");
        nextPage(player, session, true);
    }

    /** The keyword in the text, and the time on a day of the range; a time not known is in an open range only. */
    private static boolean matches(MindHistoryWire.Query query, String text, long epochMillis) {
        // An empty keyword is contained in every text, so it matches all.
        if (!text.toLowerCase(Locale.ROOT).contains(query.keyword().toLowerCase(Locale.ROOT))) return false;
        if (query.from() == null && query.to() == null) return true;
        // A negative time means the time is not known. It matches only when both ends of the range
        // are open.
        if (epochMillis < 0) return false;
        // The day is taken in UTC, as the dates of the query are.
        LocalDate day = Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate();
        return (query.from() == null || !day.isBefore(query.from())) && (query.to() == null || !day.isAfter(query.to()));
    }

    /** Sends the header of the next page of the session's view; valid is false for a batch the view has not. */
    private static void nextPage(ServerPlayer player, Session session, boolean valid) {
        // An out-of-place request ends the whole session, because fail removes it.
        if (!valid) {
            fail(player, session, "invalid");
            return;
        }
        boolean summaryRows = session.view.equals("summaries");
        int size = summaryRows ? session.points.size() : session.listed.size();
        // For example, with 120 listed and cursor 100, to is 120 and the phase is done. A further
        // request sends an empty page that is again done.
        int from = summaryRows ? session.pointCursor : session.cursor, to = Math.min(size, from + PAGE);
        if (summaryRows) {
            session.shown = session.points.subList(from, to);
            session.pointCursor = to;
        } else session.cursor = to;
        // Sources are not capped, so their pages report nothing omitted.
        int omitted = session.view.equals("sources") ? 0 : session.omitted;
        MindDialogueJournal.Capture capture = session.capture;
        // The last argument marks the page incomplete when journal warnings, an ignored tail or
        // omitted matches exist.
        MindDialogueRepository.HistoryPage coverage = new MindDialogueRepository.HistoryPage(
                summaryRows ? List.of() : session.listed.subList(from, to), to == size ? "done" : "more", capture.cutoff(),
                capture.ignoredTailBytes(), new MindDialogueRepository.Queue(size - to, omitted), capture.warnings(),
                capture.warnings() > 0 || capture.ignoredTailBytes() > 0 || omitted > 0);
        byte[] page = MindHistoryWire.page(new MindHistoryWire.Display(coverage, session.view, !summaryRows ? List.of()
                : session.shown.stream().map(point -> new MindHistoryWire.SummaryRow(point.summary().level(),
                        point.summary().generatedAt(), point.summary().fence(), point.claim().category(),
                        point.claim().speaker(), point.claim().text())).toList(),
                summaryRows && session.mergeFault ? List.of("merge_fault") : List.of(), to == size));
        // Replaces the previous page's chunks, so only this page's chunks can be requested.
        session.chunks = MindHistoryWire.chunks(page);
        // Incremented before the header goes out, so the first header is numbered 1.
        session.page++;
        reply(player, session.request, session.mind, 4, session.page, 0, MindHistoryWire.header(page));
    }

    private static void progress(ServerPlayer player, Session session, String phase) {
        JsonObject progress = new JsonObject();
        progress.addProperty("phase", phase);
        reply(player, session.request, session.mind, 6, 0, 0, progress.toString());
    }

    /** Ends the session with the reason. */
    private static void fail(ServerPlayer player, Session session, String reason) {
        // Removes the entry only if it still maps to this session, so a newer search of the same
        // player survives.
        SESSIONS.remove(player, session);
        reply(player, session.request, session.mind, 7, 0, 0, reason);
    }

    private static void reply(ServerPlayer player, UUID request, UUID mind, int operation, int page, int index, String text) {
        send(player, new Frame(request, mind, operation, page, index, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(ServerPlayer player, Frame frame) {
        PacketDistributor.sendToPlayer(player, frame);
    }
}
