/*
 * Runs one dialogue-history request at a time for a single mind and shows the result. A search
 * sends the query under a fresh random request id. Incoming frames are filtered to that id and
 * assembled page by page through MindHistoryWire.Assembler until a Display is complete. The fields
 * request, page, assembler, result, summaryResult, sourceView and index hold the live request's
 * state, and abort resets them all: before every new search, on any failure and when the screen
 * closes. The tick method rate-limits searches, expires silent requests and sets button flags from
 * that state, while renderForm draws the selected entry or summary into a cached, scrollable text
 * viewport.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Reads a mind's dialogue history from the server in chunked pages, either as raw
 * entries or as summaries with their source entries.
 */
public final class MindHistoryScreen extends MindResponsiveFormScreen {
    /**
     * Every key gets the "spore_ai.history." prefix, so callers pass short keys such as "title" or
     * "state.reading".
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.history." + key, args);
    }

    private final Screen parent;
    private final UUID mind;
    private final String name;
    /**
     * Captured once in initForm; send, receive and the tick method compare it by identity with the
     * current value, so work is dropped once it differs.
     */
    private Object connection;
    /**
     * Null means no request is open, and send then transmits nothing.
     */
    private UUID request;
    /**
     * Number of the last page whose header was accepted; the next header must carry page + 1 and
     * every chunk must carry page itself.
     */
    private int page;
    private int index, scroll;
    /**
     * Starts at 100 so the search in initForm passes the 20-tick gate; search resets it to 0, so
     * the next search is refused for 20 ticks.
     */
    private int ticks = 100;
    private int idle;
    private boolean summaryMode;
    private boolean sourceView;
    /**
     * Kept so summaryBack can restore the summary list after viewing sources without asking the
     * server again.
     */
    private MindHistoryWire.Display summaryResult;
    private int summaryIndex;
    private MindFormButton mode, source, summaryBack;
    private EditBox keyword, from, to;
    private MindFormButton search, clear, cancel, previous, next, batch;
    private String phase = "ready", error;
    /**
     * Together with cachedFont, these are the cache key for the wrapped lines in renderForm.
     */
    private String cachedText, cachedLanguage;
    private Object cachedFont;
    private List<FormattedCharSequence> lines = List.of();
    private MindHistoryWire.Assembler assembler;
    private MindDialogueRepository.HistoryPage result;

    public MindHistoryScreen(Screen parent, UUID mind, String name) {
        super(tr("title")); this.parent = parent; this.mind = mind; this.name = name;
    }

    @Override protected int formWidth() { return 520; }
    @Override protected int formHeight() { return 520; }

    private MindFormButton button(int x, int y, int w, String key, Runnable action) {
        return m_142416_(new MindFormButton(
            x, y, w, 26, tr(key), action, false));
    }
    private EditBox input(int x, int y, int w, String key, int max) {
        EditBox e = m_142416_(new EditBox(this.f_96547_, x, y, w, 22, tr(key)));
        e.m_94199_(max); MindFormText.hint(e, this.f_96547_, tr(key)); return e;
    }

    @Override protected void initForm() {
        connection = Minecraft.m_91087_().m_91403_();
        keyword = input(24, 78, 470, "keyword", 128);
        from = input(24, 108, 230, "from", 10);
        to = input(264, 108, 230, "to", 10);
        search = button(24, 140, 150, "search", this::search);
        clear = button(184, 140, 150, "clear", () -> {
            keyword.m_94144_(""); from.m_94144_(""); to.m_94144_(""); search();
        });
        cancel = button(344, 140, 150, "cancel", this::abort);
        previous = button(24, 408, 110, "previous", () -> select(index - 1));
        next = button(144, 408, 110, "next", () -> select(index + 1));
        batch = button(264, 408, 110, "next_batch", () -> {
            // Drops the shown page and asks for the next batch: operation 1 in raw mode, 12 for
            // the summary list, 11 while viewing sources. page is left unchanged, so the reply
            // header must be page + 1.
            result = null; assembler = null; scroll = 0; cachedText = null; phase = "reading";
            send(summaryMode ? sourceView ? 11 : 12 : 1, 0, new byte[0]);
        });
        button(384, 408, 110, "back", this::m_7379_);
        mode = button(24, 442, 150, "mode_raw", () -> { summaryMode = !summaryMode; search(); });
        source = button(184, 442, 150, "view_source", () -> {
            // summaryIndex is stored so summaryBack can return to the same summary; operation 10
            // carries the selected index in the chunk slot.
            summaryIndex = index; sourceView = true; result = null; assembler = null; scroll = 0; cachedText = null; phase = "sources";
            send(10, index, new byte[0]);
        });
        summaryBack = button(344, 442, 150, "back_summary", () -> {
            // Restores the remembered summaries display locally, with no frame sent.
            sourceView = false; result = summaryResult.coverage(); select(summaryIndex); phase = "ready";
        });
        // Replaced with a no-op handler in both close paths, so frames stop reaching this screen
        // once it is gone.
        MindHistoryPayloads.setClientHandler(this::receive);
        search();
    }

    /**
     * No bounds check; the previous and next flags in the tick method keep index between 0 and
     * itemCount() - 1. Clearing cachedText forces a rewrap.
     */
    private void select(int value) { index = value; scroll = 0; cachedText = null; }

    private void send(int operation, int chunk, byte[] bytes) {
        // Frames go out only while a request is open on the same connection. Because abort calls
        // send before clearing request, its operation 2 is sent only for an open request.
        if (request != null && Minecraft.m_91087_().m_91403_() == connection)
            MindHistoryPayloads.send(new MindHistoryPayloads.Frame(request, mind, operation, page, chunk, bytes));
    }

    private void search() {
        if (ticks < 20) return;
        final String json;
        try {
            // A RuntimeException from building the query counts as bad input: state is reset, the
            // error is "invalid" and nothing is sent.
            json = MindHistoryWire.query(keyword.m_94155_(), from.m_94155_(), to.m_94155_());
        } catch (RuntimeException invalid) {
            abort(); phase = "failed"; error = "invalid"; return;
        }
        // abort runs first so the old request is cancelled under its own id before the new id
        // replaces it. Page 0 means the first header must be page 1.
        abort(); request = UUID.randomUUID(); page = 0; phase = "opening";
        error = null; ticks = 0; idle = 0;
        send(summaryMode ? 9 : 0, 0, json.getBytes(StandardCharsets.UTF_8));
    }

    private void abort() {
        send(2, 0, new byte[0]); request = null; assembler = null; result = null;
        summaryResult = null; sourceView = false;
        phase = "cancelled"; error = null; cachedText = null; lines = List.of(); scroll = 0; index = 0;
    }

    private void receive(MindHistoryPayloads.Frame f) {
        // Frames are ignored unless this screen is current, the connection is unchanged, and the
        // request id and mind both match; late frames from an aborted request fall out here.
        if (Minecraft.m_91087_().f_91080_ != this
            || Minecraft.m_91087_().m_91403_() != connection
            || request == null || !request.equals(f.request()) || !mind.equals(f.mind())) return;
        // Any matching frame, progress included, resets the expiry count.
        idle = 0;
        try {
            // 7: failure reason, 6: progress phase, 4: page header, 5: page chunk
            if (f.operation() == 7) {
                String reason = MindHistoryWire.text(f.data()); abort(); phase = "failed";
                // Any reason outside the known set becomes "io", so only known "error." keys are
                // looked up.
                error = Set.of("denied", "busy", "expired", "invalid", "io").contains(reason) ? reason : "io"; return;
            } else if (f.operation() == 6) {
                String p = JsonParser.parseString(MindHistoryWire.text(f.data())).getAsJsonObject().get("phase").getAsString();
                // An unknown phase is ignored and the current phase stays.
                if (Set.of("opening", "capturing", "reading", "summaries", "sources").contains(p)) phase = p; return;
            } else if (f.operation() == 4) {
                // A header is taken only when no page is mid-assembly and it is exactly one past
                // the last page; after page 2 completes, only a page 3 header is accepted. It is
                // acknowledged with operation 3, chunk 0.
                if (assembler != null || f.page() != page + 1) throw new IllegalArgumentException("history header order");
                page = f.page(); assembler = new MindHistoryWire.Assembler(MindHistoryWire.text(f.data()));
                phase = "receiving"; send(3, 0, new byte[0]); return;
            } else if (f.operation() != 5) {
                return;
            } else if (assembler == null || f.page() != page) {
                // A chunk arriving before its header or for another page is thrown here; the catch
                // below turns it into an abort with error "io".
                throw new IllegalArgumentException("history data order");
            }
            // The transfer is pulled one chunk at a time: each accepted chunk that does not
            // complete the page triggers an operation 3 request for assembler.next().
            assembler.accept(f.index(), f.data());
            if (assembler.complete()) {
                MindHistoryWire.Display display = assembler.display();
                result = display.coverage();
                // A summaries display is remembered and leaves source view, a sources display
                // enters it, and any other view leaves both flags unchanged.
                if (display.view().equals("summaries")) {
                    summaryResult = display; sourceView = false;
                } else if (display.view().equals("sources")) sourceView = true;
                assembler = null; select(0);
                // "ready" leaves room for a further batch; "done" is shown once the result's own
                // phase is done.
                phase = result.phase().equals("done") ? "done" : "ready";
            } else send(3, assembler.next(), new byte[0]);
        } catch (RuntimeException invalid) {
            // Any parse or ordering error ends the request.
            abort(); phase = "failed"; error = "io";
        }
    }

    @Override public void m_86600_() {
        super.m_86600_(); ticks++; idle++;
        // An open request expires if the connection changes or no matching frame has arrived for
        // more than 6600 ticks.
        if (request != null && (Minecraft.m_91087_().m_91403_() != connection
            || idle > 6600)) {
            abort(); phase = "failed"; error = "expired";
        }
        // keep an idle open request alive while a page is shown
        if (request != null && result != null && idle >= 400 && idle % 100 == 0) send(8, 0, new byte[0]);
        search.f_93623_ = clear.f_93623_ = ticks >= 20;
        cancel.f_93623_ = request != null;
        previous.f_93623_ = result != null && index > 0;
        next.f_93623_ = result != null && index + 1 < itemCount();
        // In the summary list, the batch flag depends on summaryResult.done(); otherwise on the
        // result phase not being "done". Either way, no page may be mid-assembly.
        batch.f_93623_ = request != null && result != null && !(summaryMode && !sourceView
            ? summaryResult == null || summaryResult.done() : result.phase().equals("done")) && assembler == null;
        mode.f_93623_ = ticks >= 20;
        mode.m_93666_(tr(summaryMode ? "mode_summaries" : "mode_raw"));
        source.f_93623_ = request != null && summaryMode && !sourceView && result != null && itemCount() > 0 && assembler == null;
        summaryBack.f_93623_ = request != null && sourceView && result != null && summaryResult != null && assembler == null;
    }

    private int itemCount() {
        // Summaries are counted in the summary list and entries otherwise; the count is 0 when
        // nothing is loaded.
        return summaryMode && !sourceView ? summaryResult == null ? 0 : summaryResult.summaries().size()
            : result == null ? 0 : result.entries().size();
    }

    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Pressing either Enter key while one of the three inputs returns true from m_93696_ runs
        // search and consumes the key.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && (keyword.m_93696_() || from.m_93696_() || to.m_93696_())) {
            search(); return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        g.m_280509_(12, 8, 508, 512, -351004910);
        g.m_280509_(12, 8, 508, 11, -7586514);
        g.m_280509_(12, 509, 508, 512, -11774930);
        MindFormText.wrapped(g, this.f_96547_, this.f_96539_, 24, 20, 470, 20,
            -1516350, true, x, y);
        MindFormText.wrapped(g, this.f_96547_,
            Component.m_237113_(name + " \u00b7 " + mind.toString().substring(0, 8)),
            24, 47, 470, 20, -2520205, true, x, y);
        MindFormText.wrapped(g, this.f_96547_,
            error == null ? tr("state." + phase) : tr("error." + error),
            24, 174, 470, 20, -4209265, false, x, y);
        List<MindDialogueJournal.Entry> entries = result == null ? List.of() : result.entries();
        String text = "";
        // The summary branch also needs result non-null and at least one summary; index is valid
        // because select(0) runs when each display completes.
        if (summaryMode && !sourceView && summaryResult != null && result != null
                && !summaryResult.summaries().isEmpty()) {
            MindHistoryWire.SummaryRow row = summaryResult.summaries().get(index);
            MindFormText.wrapped(g, this.f_96547_, tr("summary_record", index + 1, itemCount(),
                row.level(), Instant.ofEpochMilli(row.generatedAt()).toString(), row.fence()),
                24, 196, 470, 28, -1516350, false, x, y);
            text = tr("category." + row.category()).getString() + " \u00b7 "
                + tr("speaker." + row.speaker()).getString() + "\n" + row.text();
        } else if (!entries.isEmpty()) {
            MindDialogueJournal.Entry e = entries.get(index);
            // A negative timestamp is shown as unknown_time instead of a date.
            Component at = e.epochMillis() < 0L ? tr("unknown_time")
                : Component.m_237113_(Instant.ofEpochMilli(e.epochMillis()).toString());
            // PLAYER and LEGACY_PLAYER both show as "player"; every other kind shows as "mind".
            Component speaker = tr(e.kind() == MindDialogueJournal.Kind.PLAYER
                || e.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER ? "player" : "mind");
            MindFormText.wrapped(g, this.f_96547_, tr("record", index + 1, entries.size(),
                e.sequence(), at, speaker), 24, 196, 470, 28,
                -1516350, false, x, y);
            text = e.text();
        } else if (result != null) {
            text = tr("empty").getString(); }
        if (result != null) MindFormText.wrapped(g, this.f_96547_,
            tr("coverage", result.cutoff(), result.ignoredTailBytes(), result.queue().pending(),
            result.queue().omitted()), 24, 224, 470, 18,
            -4673898, false, x, y);
        if (result != null && summaryMode && !sourceView && summaryResult != null
                && !summaryResult.warnings().isEmpty()) text += "\n\n" + tr("summary_warning").getString();
        // These lines are appended to the body text, so a change in their numbers changes the
        // cache key and causes a rewrap.
        if (result != null) text += "\n\n" + tr("historical_coverage", result.historicalWarnings(),
            Component.m_237115_(result.coverageIncomplete() ? "gui.yes" : "gui.no")).getString();
        String language = Minecraft.m_91087_().m_91102_().m_264236_();
        // The wrap at width 456 is redone only when the text, the language or the font object
        // changes.
        if (!Objects.equals(cachedText, text) || !Objects.equals(cachedLanguage, language)
                || cachedFont != this.f_96547_) {
            cachedText = text; cachedLanguage = language; cachedFont = this.f_96547_;
            lines = this.f_96547_.m_92923_(Component.m_237113_(text), 456);
        }
        int bodyHeight = lines.size() * this.f_96547_.f_92710_;
        // Keeps scroll within the body height against the 152-pixel viewport.
        scroll = MindTextViewport.scroll(scroll, bodyHeight, 152);
        g.m_280509_(22, 247, 496, 400, -1239080678);
        g.m_280588_(26, 248, 490, 400);
        // The finally always runs m_280618_ after the m_280588_ call above, even if drawing
        // throws.
        try {
            for (int i = Math.max(0, scroll / this.f_96547_.f_92710_); i < lines.size()
                    && 248 + (i * this.f_96547_.f_92710_) - scroll < 400; i++)
                g.m_280649_(this.f_96547_, lines.get(i), 26,
                    248 + (i * this.f_96547_.f_92710_) - scroll, -1516350, false);
            // The scroll thumb is drawn only when the body is taller than the 152-pixel viewport.
            if (bodyHeight > 152) {
                MindTextViewport.Thumb thumb = MindTextViewport.thumb(
                    bodyHeight, 152, scroll);
                g.m_280509_(490, 248 + thumb.top(), 493,
                    248 + thumb.top() + thumb.height(), -6445702);
            }
        } finally { g.m_280618_(); }
        MindFormText.wrapped(g, this.f_96547_, tr(summaryMode ? "summary_scope" : "scope"),
            24, 478, 470, 24, -6445702, false, x, y);
        renderFormWidgets(g, x, y, tick);
    }

    @Override protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Only scrolls inside the viewport rectangle; elsewhere it returns false so the event can
        // go to other handlers.
        if (x < 22.0 || x > 496.0 || y < 247.0 || y >= 400.0) return false;
        // Each wheel unit moves 22 pixels, and a positive vertical value scrolls toward the top.
        scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22.0),
            lines.size() * this.f_96547_.f_92710_, 152);
        return true;
    }

    @Override public void m_7379_() {
        // abort cancels any open request and the handler is replaced with a no-op before the
        // parent screen is shown.
        abort(); MindHistoryPayloads.setClientHandler(f -> {});
        Minecraft.m_91087_().m_91152_(parent);
    }
    /**
     * Same cleanup on this path; if m_7379_ already ran, request is null and abort sends nothing.
     */
    @Override public void m_7861_() { abort(); MindHistoryPayloads.setClientHandler(f -> {}); super.m_7861_(); }
    public boolean m_7043_() { return false; }
}
