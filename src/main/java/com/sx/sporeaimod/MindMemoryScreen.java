/*
 * Client screen for viewing, exporting and importing one mind's memory, where every change goes
 * through the server. Each action calls send, which records a request id, marks the screen busy
 * and starts a timer. The tick method then polls one reply at a time and updates the current
 * state, the preview or the status. An import goes through these steps in order: load a local file
 * into incoming, pick candidate facts, ask the server for a review (which fills preview), then
 * confirm to commit using the preview's request id. Closing the screen notifies the server and
 * clears client payload state.
 */
package com.sx.sporeaimod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Memory screen for a mind; persistence and editing state stay server-authoritative. */
public final class MindMemoryScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final UUID mind;
    private final String name;
    /**
     * current is the server's latest state, incoming is the archive read from a local file, and
     * preview is the server-built result of the last review.
     */
    private MindMemoryWire.State current;
    private MindMemoryArchive incoming, preview;
    private MindMemoryImportRules.Mode mode = MindMemoryImportRules.Mode.MERGE;
    private boolean recent, busy, exportNext;
    /**
     * request is the id of the last message sent; previewRequest is the id whose reply produced
     * the preview, and it is what a commit must present.
     */
    private UUID request, previewRequest;
    private long startedAt;
    private List<String> files = List.of();
    private List<String> candidates = List.of();
    /**
     * Holds indexes into candidates, not the fact strings, so it must be rebuilt whenever
     * candidates is recomputed.
     */
    private final Set<Integer> selected = new HashSet<>();
    private int fileIndex, selectionIndex, scroll, contentHeight;
    private String status = "loading";
    private Object[] statusArgs = new Object[0];
    private MindFormButton refresh, export, load, modeButton, recentButton, selectButton, review, apply, previous, next, fileButton;

    public MindMemoryScreen(Screen parent, UUID mind, String name) {
        super(tr("title")); this.parent = parent; this.mind = mind; this.name = name;
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.memory." + key, args);
    }

    @Override protected int formWidth() { return 520; }
    @Override protected int formHeight() { return 484; }

    private Path directory() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("sporeai/memories");
    }

    private MindFormButton button(int x, int y, int width, String key, Runnable action) {
        return m_142416_(new MindFormButton(x, y, width, 26, tr(key), action, false));
    }

    @Override protected void initForm() {
        refresh = button(24, 78, 110, "refresh", () -> fetch(false));
        export = button(144, 78, 110, "export", () -> fetch(true));
        button(264, 78, 110, "folder", () -> {
            try {
                Files.createDirectories(directory());
                Util.m_137581_().m_137644_(directory().toFile());
                refreshFiles();
            } catch (Exception ex) { error("io"); }
        });
        button(384, 78, 110, "back", this::m_7379_);

        previous = button(24, 142, 30, "previous", () -> cycleFile(-1));
        fileButton = button(60, 142, 292, "no_files", () -> cycleFile(1));
        next = button(358, 142, 30, "next", () -> cycleFile(1));
        load = button(394, 142, 100, "load", this::loadFile);
        modeButton = button(24, 176, 230, "mode_merge", () -> {
            mode = mode == MindMemoryImportRules.Mode.MERGE ? MindMemoryImportRules.Mode.REPLACE : MindMemoryImportRules.Mode.MERGE;
            resetSelection();
        });
        recentButton = button(264, 176, 230, "recent_off", () -> { recent = !recent; invalidatePreview(); });
        button(24, 366, 38, "previous", () -> cycleSelection(-1));
        selectButton = button(70, 366, 378, "no_memory", this::toggleSelection);
        button(456, 366, 38, "next", () -> cycleSelection(1));
        review = button(24, 402, 150, "review", this::review);
        apply = button(184, 402, 150, "apply", this::apply);
        button(344, 402, 150, "dialogue_entry", () -> Minecraft.m_91087_().m_91152_(new MindDialogueScreen(this, mind, name)));
        m_142416_(new MindFormButton(24, 446, 470, 26, Component.m_237115_("spore_ai.history.title"), () -> Minecraft.m_91087_().m_91152_(new MindHistoryScreen(this, mind, name)), false));
        // The buttons must all exist before updateButtons runs, and the initial fetch with op 0
        // loads the mind's current state.
        refreshFiles(); fetch(false); updateButtons();
    }

    private void refreshFiles() {
        try {
            files = MindMemoryFiles.list(directory());
            // Falls back to the first file when the folder has shrunk below the remembered index.
            if (fileIndex >= files.size()) fileIndex = 0;
        } catch (Exception ex) { files = List.of(); error("io"); }
    }

    private void cycleFile(int direction) {
        refreshFiles();
        // floorMod wraps in both directions: index 0 stepping by -1 over 3 files gives 2.
        if (!files.isEmpty()) fileIndex = Math.floorMod(fileIndex + direction, files.size());
    }

    /**
     * exportNext makes the next state reply also be written to disk, so export is a fetch followed
     * by a local write.
     */
    private void fetch(boolean toFile) { exportNext = toFile; send(UUID.randomUUID(), 0, new byte[0]); }

    private void send(UUID id, int op, byte[] data) {
        // A new request replaces the previous id, so a later preview reply is tied to whatever was
        // sent last.
        request = id; busy = true; startedAt = System.currentTimeMillis(); status = "loading"; statusArgs = new Object[0];
        // If sending fails, busy is cleared right away so the buttons come back instead of waiting
        // for the timeout.
        try { MindMemoryPayloads.sendToServer(id, mind, op, data); }
        catch (Exception ex) { busy = false; error("io"); }
    }

    private void error(String reason) { status = reason; statusArgs = new Object[0]; }
    private void invalidatePreview() { preview = null; previewRequest = null; scroll = 0; }
    /**
     * Any change to mode or the loaded file invalidates the preview and re-selects every
     * candidate. Candidates are empty until both the current state and a loaded file exist.
     */
    private void resetSelection() {
        invalidatePreview(); selected.clear(); selectionIndex = 0;
        candidates = current == null || incoming == null ? List.of() :
            MindMemoryImportRules.candidates(current.archive(), incoming, mode);
        for (int i = 0; i < candidates.size(); i++) selected.add(i);
    }

    private void loadFile() {
        if (files.isEmpty()) return;
        try {
            incoming = MindMemoryFiles.read(directory(), files.get(fileIndex));
            resetSelection(); status = "loaded"; statusArgs = new Object[] { files.get(fileIndex) };
        } catch (MindMemoryFailure ex) { error(ex.reason()); }
        catch (Exception ex) { error("io"); }
    }

    private void cycleSelection(int step) {
        if (!candidates.isEmpty()) selectionIndex = Math.floorMod(selectionIndex + step, candidates.size());
    }

    private void toggleSelection() {
        if (candidates.isEmpty()) return;
        // Toggles the index: when remove finds nothing to remove, the index was not selected, so
        // it is added.
        if (!selected.remove(selectionIndex)) selected.add(selectionIndex);
        invalidatePreview();
    }

    /**
     * Sorted ascending so that review sends the selection in a stable order.
     */
    private List<Integer> indexes() { return selected.stream().sorted().toList(); }

    private void review() {
        if (current == null || incoming == null) return;
        try {
            // The plan is built locally only as a check: if it throws MindMemoryFailure, the error
            // shows and nothing is sent; its result is not kept.
            MindMemoryImportRules.plan(current.archive(), incoming, mode, recent, indexes(), current.capacity());
            preview = null; previewRequest = null;
            // Op 1 asks for a merge review and op 2 for a replace review; the payload carries the
            // file, the recent flag, the selection and the current archive's content stamp.
            send(UUID.randomUUID(), mode == MindMemoryImportRules.Mode.MERGE ? 1 : 2,
                MindMemoryWire.encodeReview(new MindMemoryWire.Review(incoming, recent, indexes(),
                current.archive().contentStamp())));
        } catch (MindMemoryFailure ex) { error(ex.reason()); }
    }

    private void apply() {
        // Apply needs a finished review; without a previewRequest there is nothing to commit.
        if (busy || previewRequest == null) return;
        MindMemoryImportConsent consent = new MindMemoryImportConsent(previewRequest, mode);
        Minecraft.m_91087_().m_91152_(new MindMemoryImportConfirmScreen(
            this, name, mind, consent, () -> commitConfirmed(consent)));
    }

    private void commitConfirmed(MindMemoryImportConsent consent) {
        // By the time the player confirms, the preview, mode or busy flag may have changed, so
        // consent.confirm re-checks them. Op 3 then commits using the consented preview id.
        if (consent.confirm(previewRequest, mode, busy)) send(consent.previewId(), 3, new byte[0]);
    }

    @Override public void m_86600_() {
        super.m_86600_();
        // Only one reply is handled per tick.
        MindMemoryWire.Reply reply = MindMemoryPayloads.poll();
        if (reply != null) {
            busy = false; status = reply.message(); statusArgs = new Object[0];
            // After a kind 3 reply the preview is discarded so the same preview cannot be
            // committed twice.
            if (reply.kind() == 3) {
                invalidatePreview();
            } else if (reply.state() != null) {
                if (reply.kind() == 1) {
                    // The status arguments become the preview's fact count, turn count and skipped
                    // hive turns.
                    preview = reply.state().archive(); previewRequest = request; statusArgs = new Object[] {
                        preview.longTerm().size(), preview.conversation().size(), reply.skippedHiveTurns() }; scroll = 0;
                } else {
                    // Any other reply that carries state replaces current; one whose content
                    // differs also drops the preview and recomputes candidates, so the fetch of a
                    // screen shown again keeps the selection and review. A kind 2 reply also drops
                    // the loaded file, which leaves candidates empty.
                    boolean same = current != null && current.archive().contentStamp() == reply.state().archive().contentStamp();
                    current = reply.state(); if (!same) { invalidatePreview(); resetSelection(); }
                    if (reply.kind() == 2) { incoming = null; resetSelection(); }
                    if (exportNext) {
                        exportNext = false;
                        try {
                            // The file is written only after fresh state arrives, so the export
                            // always reflects the server's copy.
                            Path path = MindMemoryFiles.write(directory(), current.archive());
                            status = "exported"; statusArgs = new Object[] { path.getFileName().toString() }; refreshFiles();
                        } catch (MindMemoryFailure ex) { error(ex.reason()); }
                        catch (Exception ex) { error("io"); }
                    }
                }
            }
            // Any reply ends a pending export, even one without state, so exportNext never carries
            // over to a later fetch.
            exportNext = false;
        }
        // After 30 seconds with no reply the request is abandoned: the preview and client payload
        // state are cleared and a timeout is shown.
        if (busy && System.currentTimeMillis() - startedAt > 30_000) {
            busy = false; exportNext = false; invalidatePreview();
            MindMemoryPayloads.clearClientState(); error("timeout");
        }
        updateButtons();
    }

    private void updateButtons() {
        // Tick can run before initForm has created the buttons.
        if (refresh == null) return;
        refresh.f_93623_ = !busy; export.f_93623_ = !busy;
        boolean hasFile = !files.isEmpty();
        previous.f_93623_ = !busy && hasFile; next.f_93623_ = previous.f_93623_; fileButton.f_93623_ = previous.f_93623_;
        fileButton.m_93666_(hasFile ? Component.m_237113_(files.get(fileIndex)) : tr("no_files"));
        // Loading needs the current state, because candidates are computed against it.
        load.f_93623_ = !busy && hasFile && current != null;
        modeButton.f_93623_ = !busy;
        modeButton.m_93666_(tr(mode == MindMemoryImportRules.Mode.MERGE ? "mode_merge" : "mode_replace"));
        recentButton.f_93623_ = !busy;
        recentButton.m_93666_(tr(recent ? "recent_on" : "recent_off"));
        selectButton.f_93623_ = !busy && !candidates.isEmpty();
        selectButton.m_93666_(candidates.isEmpty() ? tr("no_memory") : tr("selection",
            selectionIndex + 1, candidates.size(), tr(selected.contains(selectionIndex) ? "selected" : "skipped")));
        // Review is only offered when the server reports the memory as both editable and
        // persistent.
        review.f_93623_ = !busy && incoming != null && current != null && current.editable() && current.persistent();
        apply.f_93623_ = !busy && previewRequest != null;
        apply.m_93666_(tr(mode == MindMemoryImportRules.Mode.REPLACE ? "apply_replace" : "apply"));
    }

    private List<MindFormText.Block> blocks() {
        ArrayList<MindFormText.Block> rows = new ArrayList<>();
        // A loaded preview takes precedence over the candidate list, and the plain current archive
        // is shown only when no file is loaded.
        if (current == null) { rows.add(new MindFormText.Block(tr("loading"), 0xFFBFC58F)); return rows; }
        if (incoming != null) rows.add(new MindFormText.Block(tr("source",
            incoming.sourceName(), incoming.sourceMindId().toString().substring(0, 8)), 0xFFD98B73));
        if (preview != null) { rows.add(new MindFormText.Block(tr("preview_heading"), 0xFFE8DCC2)); appendArchive(rows, preview); return rows; }
        if (incoming != null) {
            rows.add(new MindFormText.Block(tr("facts", selected.size(), current.capacity()), 0xFFE8DCC2));
            for (int i = 0; i < candidates.size(); i++) rows.add(new MindFormText.Block(Component.m_237113_(
                (i == selectionIndex ? "> " : "  ") + (selected.contains(i) ? "[+] " : "[-] ") + candidates.get(i)),
                selected.contains(i) ? 0xFFBFC58F : 0xFF8F9870));
            rows.add(new MindFormText.Block(tr("source_conversation"), 0xFFE8DCC2));
            for (MindMemoryArchive.Turn turn : incoming.conversation()) rows.add(new MindFormText.Block(Component.m_237113_(
                tr(turn.speaker().equals("PLAYER") ? "player" : "mind").getString() + ": " + turn.message()), 0xFFB8AE96));
        } else appendArchive(rows, current.archive());
        return rows;
    }

    private void appendArchive(List<MindFormText.Block> rows, MindMemoryArchive archive) {
        rows.add(new MindFormText.Block(tr("facts", archive.longTerm().size(), current.capacity()), 0xFFE8DCC2));
        for (String fact : archive.longTerm()) rows.add(new MindFormText.Block(Component.m_237113_("• " + fact), 0xFFBFC58F));
        rows.add(new MindFormText.Block(tr("turns", archive.conversation().size()), 0xFFE8DCC2));
        for (MindMemoryArchive.Turn turn : archive.conversation()) rows.add(new MindFormText.Block(Component.m_237113_(
            tr(turn.speaker().equals("PLAYER") ? "player" : "mind").getString() + ": " + turn.message()), 0xFFB8AE96));
    }

    @Override protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(12, 8, 508, 482, 0xEB141712); g.m_280509_(12, 8, 508, 11, 0xFF8C3D2E);
        g.m_280509_(12, 479, 508, 482, 0xFF4C542E);
        MindFormText.wrapped(g, this.f_96547_, this.f_96539_, 24, 18, 470, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        MindFormText.wrapped(g, this.f_96547_, tr("target", name, mind.toString().substring(0, 8)), 24, 40, 470, 20, 0xFFD98B73, true, mouseX, mouseY);
        String player = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        MindFormText.wrapped(g, this.f_96547_, tr("own", player), 24, 60, 470, 14, 0xFF9DA57A, true, mouseX, mouseY);
        // status is a translation key suffix, so server reply messages and local error reasons
        // share the same lookup.
        MindFormText.wrapped(g, this.f_96547_, tr(status, statusArgs), 24, 108, 470, 30, 0xFFBFC58F, false, mouseX, mouseY);
        g.m_280509_(22, 210, 496, 360, 0xB625211A);
        contentHeight = MindFormText.panel(g, this.f_96547_, blocks(), 26, 214, 466, 142, scroll);
        // The persistence-disabled notice wins over read-only when both apply.
        MindFormText.wrapped(g, this.f_96547_, tr(current != null && !current.persistent() ? "persistence_disabled" :
            current != null && !current.editable() ? "read_only" : "notice"), 24, 432, 470, 9, 0xFF8F9870, false, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Scrolling only applies inside the content panel. Each wheel unit moves 22 pixels,
        // clamped by MindTextViewport to the panel height of 142.
        if (x < 22 || x >= 496 || y < 210 || y >= 360) return false;
        scroll = MindTextViewport.scroll(scroll - (int)(vertical * 22), contentHeight, 142);
        return true;
    }

    @Override public void m_7379_() {
        try {
            // Close sends op 4 to the server; a send failure is ignored so the screen can still be
            // left.
            if (Minecraft.m_91087_().f_91074_ != null)
                MindMemoryPayloads.sendToServer(UUID.randomUUID(), mind, 4, new byte[0]);
        } catch (Exception ignored) {}
        MindMemoryPayloads.clearClientState();
        Minecraft.m_91087_().m_91152_(parent);
    }
    @Override public boolean m_7043_() { return false; }
}
