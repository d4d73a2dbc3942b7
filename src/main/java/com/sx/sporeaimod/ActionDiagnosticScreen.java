/*
 * Client screen that lists action diagnostic rows, filtered by mind and kind, with a button for
 * paging to older entries. request clears the shared client state and sends a Request, and every
 * m_86600_ call then polls ActionDiagnosticPayloads.clientSnapshot for the reply. Buttons stay
 * disabled while a reply is pending and for a 10-tick cooldown after each send, and a request is
 * abandoned after 200 polls. Mind names collected from responses build up in knownMinds, which
 * drives mind cycling.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ActionDiagnosticScreen extends MindResponsiveFormScreen {
    /**
     * A null selectedMind means all minds and a null kind means all kinds; both filters are sent
     * with every request.
     */
    private final Screen parent; private UUID selectedMind; private MindActionFeedbackRules.Kind kind;
    /**
     * A TreeMap keeps the cycling order stable, sorted by UUID, as more names arrive.
     */
    private final Map<UUID, String> knownMinds = new TreeMap<>(); private MindActionDiagnosticProtocol.Response response;
    /**
     * scroll is a pixel offset into the list, and maxScroll is recomputed on every render;
     * cooldown and waiting count m_86600_ calls.
     */
    private MindFormButton mindButton, kindButton, older, refresh; private int scroll, maxScroll, cooldown, waiting; private boolean pending;
    private Component notice = Component.m_237119_();

    public ActionDiagnosticScreen(Screen parent, UUID mind) { super(tr("title")); this.parent = parent; this.selectedMind = mind; }
    @Override protected int formWidth() { return 520; }
    @Override protected int formHeight() { return 382; }
    @Override protected void initForm() {
        mindButton = m_142416_(new MindFormButton(20, 78, 236, 28, tr("all_minds"), this::cycleMind, false));
        kindButton = m_142416_(new MindFormButton(268, 78, 232, 28, tr("all_kinds"), this::cycleKind, false));
        refresh = m_142416_(new MindFormButton(20, 342, 150, 24, tr("refresh"), () -> request(true), false));
        older = m_142416_(new MindFormButton(184, 342, 150, 24, tr("older"), () -> request(false), false));
        m_142416_(new MindFormButton(348, 342, 152, 24, Component.m_237115_("gui.back"), this::m_7379_, false));
        // Opening the screen immediately requests the first page.
        updateLabels(); request(true);
    }
    private void cycleMind() {
        List<UUID> values = new ArrayList<>(); values.add(null); values.addAll(knownMinds.keySet());
        // Index 0 is null for all minds. With [null, A, B] and B selected, (2 + 1) % 3 gives null.
        // An unknown selection has indexOf -1, which also wraps to index 0.
        selectedMind = values.get((values.indexOf(selectedMind) + 1) % values.size()); updateLabels(); request(true);
    }
    private void cycleKind() {
        MindActionFeedbackRules.Kind[] values = MindActionFeedbackRules.Kind.values();
        // Cycles null, then every kind in order, then back to null after the last kind.
        kind = kind == null ? values[0] : kind.ordinal() + 1 == values.length ? null : values[kind.ordinal() + 1]; updateLabels(); request(true);
    }
    private void updateLabels() {
        mindButton.m_93666_(selectedMind == null ? tr("all_minds") : Component.m_237113_(mindName(selectedMind)));
        kindButton.m_93666_(kind == null ? tr("all_kinds") : kindName(kind));
    }
    /**
     * The 8-character id prefix keeps minds with identical names apart.
     */
    private String mindName(UUID id) { return knownMinds.getOrDefault(id, tr("mind").getString()) + " #" + id.toString().substring(0, 8); }
    private void request(boolean resetCursor) {
        // Paging older does nothing unless the current page has a non-zero nextBefore cursor.
        MindActionDiagnosticProtocol.Response old = response; if (!resetCursor && (old == null || old.page() == null || old.page().nextBefore() == 0L)) { return; }
        // Clearing first ensures a late reply to a previous request is not shown as the new page.
        ActionDiagnosticPayloads.clearClient(); response = null; scroll = 0; maxScroll = 0; pending = false;
        if (f_96541_ == null || f_96541_.m_91403_() == null) { notice = tr("offline"); return; }
        // A reset sends session -1 and zero cursors. Paging reuses the previous session, that
        // page's upperSequence and its nextBefore.
        ActionDiagnosticPayloads.Request packet = ActionDiagnosticPayloads.begin(selectedMind, kind,
                resetCursor ? -1L : old.session(), resetCursor ? 0L : old.page().upperSequence(), resetCursor ? 0L : old.page().nextBefore());
        pending = true; waiting = 0; cooldown = 10; notice = tr("loading");
        PacketDistributor.sendToServer(packet);
    }
    @Override public void m_86600_() {
        if (cooldown > 0) { cooldown--; } MindActionDiagnosticProtocol.Response incoming = ActionDiagnosticPayloads.clientSnapshot();
        // The identity comparison reacts only to a new response object. A page of null means the
        // request was refused, and the rate-limit flag selects between the throttled and stale
        // notices.
        if (incoming != null && incoming != response) { response = incoming; pending = false; knownMinds.putAll(incoming.minds()); updateLabels();
            notice = incoming.page() == null ? tr(ActionDiagnosticPayloads.clientRateLimited() ? "throttled" : "stale") : Component.m_237119_(); }
        // After 200 calls without a reply, the request is dropped and the client state is cleared,
        // so a late answer is ignored.
        if (pending && ++waiting > 200) { pending = false; ActionDiagnosticPayloads.clearClient(); notice = tr("timeout"); }
        // The filter and refresh buttons unlock only when nothing is pending and the cooldown has
        // reached zero.
        boolean ready = !pending && cooldown == 0; refresh.f_93623_ = ready; mindButton.f_93623_ = ready; kindButton.f_93623_ = ready;
        older.f_93623_ = ready && response != null && response.page() != null && response.page().nextBefore() > 0L;
    }
    @Override protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only scrolls inside the list area. Each wheel unit moves 18 px: at scroll 40, vertical 1
        // gives 22, clamped to between 0 and maxScroll.
        if (mouseX < 20 || mouseX > 500 || mouseY < 116 || mouseY > 302) { return false; }
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (vertical * 18))); return true;
    }
    @Override protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float tick) {
        g.m_280509_(10, 8, 510, 374, -233103077); g.m_280509_(8, 10, 512, 372, -233103077); g.m_280509_(12, 8, 508, 11, -6400700);
        MindFormText.wrapped(g, f_96547_, f_96539_, 20, 20, 480, 20, -1516350, true, -1, -1); MindFormText.wrapped(g, f_96547_, tr("scope"), 24, 44, 472, 28, -5196145, true, -1, -1);
        // Rows are clipped to the list box, and drawing starts at y 120 shifted up by scroll.
        g.m_280509_(20, 114, 500, 304, -1458498288); g.m_280588_(22, 116, 498, 302); int y = 120 - scroll;
        if (response == null || response.page() == null) { y = draw(g, notice, y, -3621464); }
        else {
            if (response.page().rows().isEmpty()) { y = draw(g, tr("empty"), y, -4669792); }
            for (var row : response.page().rows()) {
                Component actor = row.mindId() == null ? tr("no_mind") : Component.m_237113_(mindName(row.mindId()));
                y = draw(g, tr("row", actor, kindName(row.kind()), stageName(row.stage())), y, -1915491);
                y = draw(g, tr("counts", row.actual(), row.requested()), y, -2238263);
                y = draw(g, tr("money", amount(row.debited()), amount(row.charged()), amount(row.refunded())), y, -4798053);
                // Reason keys fall back to the raw reason text when no translation exists.
                if (!row.reason().isEmpty()) { y = draw(g, tr("reason", Component.m_264568_("spore_ai.diagnostics.reason." + row.reason(), row.reason())), y, -2512239); }
                if (row.actionId() != null) { y = draw(g, tr("task", row.actionId().toString().substring(0, 8)), y, -7366010); }
                y += 8;
            }
        }
        // Content that ends at an unscrolled y of 500 gives a maxScroll of 200. Clamping scroll
        // keeps the view in range when a shorter page replaces a longer one.
        maxScroll = Math.max(0, y + scroll - 300); scroll = Math.min(scroll, maxScroll); g.m_280618_();
        Component status = response == null || response.page() == null ? notice : tr("page", response.page().rows().size());
        MindFormText.wrapped(g, f_96547_, status, 24, 309, 472, 27, -5327220, true, -1, -1); renderFormWidgets(g, mouseX, mouseY, tick);
    }
    private int draw(GuiGraphics g, Component text, int y, int color) {
        // Wraps text at 456 px with an 11 px line height and returns the y below the last line.
        for (var line : f_96547_.m_92923_(text, 456)) { g.m_280649_(f_96547_, line, 30, y, color, false); y += 11; } return y;
    }
    private static Component kindName(MindActionFeedbackRules.Kind value) { return Component.m_237115_("spore_ai.action_feedback.kind." + value.name().toLowerCase(Locale.ROOT)); }
    private static Component stageName(MindActionFeedbackRules.Stage value) { return Component.m_237115_("spore_ai.action_feedback.stage." + value.name().toLowerCase(Locale.ROOT)); }
    /**
     * Negative amounts are shown as the localized unknown text rather than a number.
     */
    private static String amount(long value) { return value < 0 ? tr("unknown").getString() : Long.toString(value); }
    private static Component tr(String key, Object... args) { return Component.m_237110_("spore_ai.diagnostics." + key, args); }
    /**
     * Both closing paths clear the shared client state, so a reply that arrives later is not
     * picked up by the next screen.
     */
    @Override public void m_7861_() { ActionDiagnosticPayloads.clearClient(); super.m_7861_(); }
    @Override public void m_7379_() { ActionDiagnosticPayloads.clearClient(); f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
