/*
 * Shows the current world's token-usage statistics from the latest Snapshot and lets the user
 * filter them by mind. Opening the form calls request, which clears the shared state in
 * TokenUsagePayloads and sends a new query. Each tick polls for the reply, detects a newly arrived
 * Snapshot by reference, resets scrolling and refreshes the selector label. renderForm filters the
 * entries by selectedMind, summarizes them with TokenUsageLedger and draws the wrapped lines in a
 * clipped, scrollable area with its own scrollbar. Leaving the screen clears the shared snapshot.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 中文：当前世界 Token 使用概览屏幕。 English: Current-world Token usage overview screen.
 */
public final class TokenUsageScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private MindFormButton refresh;
    /**
     * Ticks left before the refresh button becomes usable again after a request.
     */
    private int refreshTicks;
    /**
     * Pixel offset of the content list. renderForm clamps it to maxScroll, which it computes on
     * each frame.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Status text: shown in place of the list while no snapshot exists, and below the list once
     * one does.
     */
    private Component notice = Component.m_237119_();
    private Button mindSelector;
    /**
     * Holds "all", "unattributed", or a UUID string naming one mind.
     */
    private String selectedMind = "all";
    /**
     * The last snapshot instance seen by the tick method, used to notice when a new reply arrives.
     */
    private TokenUsagePayloads.Snapshot observedSnapshot;

    public TokenUsageScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.tokens.title"));
        this.parent = parent;
    }

    /**
     * The UUID round trip normalizes a valid id. Any unparsable value falls back to "all".
     */
    public TokenUsageScreen(Screen parent, String mindId) {
        this(parent);
        try {
            selectedMind = UUID.fromString(mindId).toString();
        } catch (Exception ignored) {
            selectedMind = "all";
        }
    }

    @Override
    protected int formWidth() {
        return 480;
    }

    @Override
    protected int formHeight() {
        return 390;
    }

    @Override
    protected void initForm() {
        // Passes the selected mind's UUID when the selection parses as one. "all" and
        // "unattributed" fail to parse and pass null.
        m_142416_(new MindFormButton(24, 316, 432, 22, Component.m_237115_("spore_ai.diagnostics.title"), () -> {
            java.util.UUID mind = null;
            try { mind = java.util.UUID.fromString(selectedMind); } catch (IllegalArgumentException ignored) { }
            f_96541_.m_91152_(new ActionDiagnosticScreen(this, mind));
        }, false));
        refresh = m_142416_(new MindFormButton(24, 344, 132, 24, Component.m_237115_("spore_ai.tokens.refresh"), this::request, false));
        m_142416_(new MindFormButton(166, 344, 150, 24, Component.m_237115_("spore_ai.tokens.web"), this::openWeb, false));
        m_142416_(new MindFormButton(326, 344, 130, 24, Component.m_237115_("gui.back"), this::m_7379_, false));
        mindSelector = m_142416_(Button.m_253074_(text("all"), b -> cycleMind()).m_252987_(24, 60, 432, 20).m_253136_());
        // Fetches data as soon as the form is built.
        request();
    }

    /**
     * Cycles through "all", then each mind in snapshot order, then "unattributed", and wraps
     * around. With two minds the list has 4 items, so from "unattributed" (index 3) the next index
     * is 4 % 4 = 0, which is "all". A selection missing from the list has index -1 and moves to
     * "all".
     */
    private void cycleMind() {
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // Does nothing until an authorized snapshot has arrived.
        if (snapshot == null || !snapshot.authorized()) return;
        List<String> ids = new ArrayList<>(List.of("all"));
        snapshot.minds().forEach(m -> ids.add(m.id().toString()));
        ids.add("unattributed");
        selectedMind = ids.get((ids.indexOf(selectedMind) + 1) % ids.size());
        scroll = 0;
        updateMindLabel();
    }

    private void updateMindLabel() {
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // A known mind shows as its name plus "#" and the first 8 characters of its id. An unknown
        // id, or a missing snapshot, shows the raw selection.
        Component label = selectedMind.equals("all") ? text("all") : selectedMind.equals("unattributed") ? text("unattributed") : Component.m_237113_(snapshot == null ? selectedMind : snapshot.minds().stream().filter(m -> m.id().toString().equals(selectedMind)).map(m -> m.name()+" #"+m.id().toString().substring(0, 8)).findFirst().orElse(selectedMind));
        // The label is trimmed to 410 pixels so it fits inside the 432-wide button.
        mindSelector.m_93666_(Component.m_237113_(f_96547_.m_92834_(label.getString(), 410)));
    }

    private void request() {
        scroll = 0;
        TokenUsagePayloads.clearClientSnapshot();
        // Without a connection no packet is sent and refreshTicks is left alone, so the refresh
        // button stays usable.
        if (f_96541_ == null || f_96541_.m_91403_() == null) {
            notice = text("offline");
            return;
        }
        notice = text("loading");
        // At 20 ticks per second, the refresh button stays disabled for about two seconds.
        refreshTicks = 40;
        PacketDistributor.sendToServer(new TokenUsagePayloads.Request(TokenUsagePayloads.beginClientRequest()));
    }

    @Override
    public void m_86600_() {
        if (refreshTicks > 0) refreshTicks--;
        // The refresh button's enabled flag follows the countdown and is true only at zero.
        refresh.f_93623_ = refreshTicks == 0;
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // This compares references: every decoded reply is a new record, so any arrival or
        // clearing is noticed here.
        if (snapshot != observedSnapshot) {
            scroll = 0;
            observedSnapshot = snapshot;
            if (snapshot != null) {
                notice = Component.m_237119_();
                updateMindLabel();
            }
        }
    }

    private void openWeb() {
        try {
            TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
            // The export takes every authorized entry regardless of selectedMind. Unauthorized or
            // missing data exports empty lists.
            Path path = TokenUsageWebExport.write(f_96541_.f_91069_.toPath(), snapshot != null && snapshot.authorized() ? snapshot.entries() : List.of(), snapshot != null && snapshot.authorized() ? snapshot.minds() : List.of());
            Util.m_137581_().m_137648_(path.toUri());
            notice = text("opened");
        } catch (Exception exception) {
            notice = text("export_failed");
        }
    }

    @Override
    protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(8, 8, 472, 382, 0xF21A1714);
        g.m_280509_(8, 8, 472, 11, 0xFF9E5544);
        g.m_280653_(f_96547_, f_96539_, 240, 24, 0xFFE0D1AE);
        MindFormText.wrapped(g, f_96547_, text("scope"), 24, 40, 432, 18, 0xFFACA985, true, -1, -1);
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        List<Component> lines = new ArrayList<>();
        // With no snapshot, the list area shows the notice, such as loading or offline.
        if (snapshot == null) lines.add(notice);
        else if (!snapshot.authorized()) lines.add(text("denied"));
        else {
            // "all" keeps every entry. An entry with a null mindId matches only "unattributed".
            // Any other entry matches by UUID string.
            List<TokenUsageLedger.Entry> entries = snapshot.entries().stream().filter(e -> selectedMind.equals("all") || (e.mindId()==null ? selectedMind.equals("unattributed") : e.mindId().toString().equals(selectedMind))).toList();
            TokenUsageLedger.Summary s = TokenUsageLedger.summarize(entries);
            lines.add(text("totals", number(s.requests()), number(s.total())));
            lines.add(text("split", number(s.input()), number(s.output())));
            // The hit rate is hits over cache-eligible input, to one decimal: 300 of 1200 gives
            // "25.0%". A dash appears when there is no cache input.
            lines.add(text("cache", s.cacheInput() == 0 ? "—" : String.format(Locale.ROOT, "%.1f%%", 100.0 * s.cacheHit() / s.cacheInput())));
            lines.add(text("coverage", s.completeRequests(), s.requests()));
            lines.add(text("purposes"));
            TokenUsageLedger.summarizePurposes(entries).forEach((purpose, summary) -> lines.add(text("route", Component.m_237115_("spore_ai.tokens.purpose."+purpose.name()), summary.requests(), number(summary.total()))));
            lines.add(text("routes"));
            // The largest route has the highest total. Starting at -1 lets a zero-total route
            // qualify, and the strict > keeps the earliest enum route on ties.
            AIRequestRoute top = null; long highest = -1;
            for (AIRequestRoute route : AIRequestRoute.values()) {
                List<TokenUsageLedger.Entry> routeEntries = entries.stream().filter(e -> e.route() == route).toList();
                if (routeEntries.isEmpty()) continue;
                TokenUsageLedger.Summary sum = TokenUsageLedger.summarize(routeEntries);
                lines.add(text("route", Component.m_237115_("spore_ai.tokens.route." + route.name()), sum.requests(), number(sum.total())));
                if (sum.total() > highest) { top = route; highest = sum.total(); }
            }
            if (top != null) lines.add(text("largest", Component.m_237115_("spore_ai.tokens.route." + top.name())));
            if (s.completeRequests() < s.requests()) lines.add(text("missing"));
            // Advice appears when the cache hit rate is below 50%.
            if (s.cacheInput() > 0 && (double) s.cacheHit() / s.cacheInput() < 0.50) lines.add(text("cache_advice"));
            if (s.requests() == 0) lines.add(text("empty"));
        }
        lines.add(text("limits")); // 总是展示 Token 统计限制说明
        int top = 86; // 内容可见区顶部
        int visibleBottom = 290; // 内容可见区底部
        // The first row starts 4 pixels below the top of the clip area, shifted up by the scroll
        // offset.
        int y = 90 - scroll; // 当前行 Y
        g.m_280588_(22, 86, 458, 290); // 内容可见区内裁剪
        for (Component line : lines) {
            // Each line wraps at 422 pixels, and each wrapped row advances 12 pixels.
            for (FormattedCharSequence wrapped : f_96547_.m_92923_(line, 422)) {
                g.m_280649_(f_96547_, wrapped, 28, y, 0xFFE2D9C4, false);
                y += 12;
            }
        }
        // y + scroll is the unscrolled bottom of the content. With 25 rows it is 90 + 300 = 390,
        // giving maxScroll 102.
        maxScroll = Math.max(0, y + scroll - 288); // 最大滚动距离
        // This clamp matters when the content shrinks, for example after changing the filter or
        // receiving a smaller snapshot.
        scroll = Math.min(scroll, maxScroll);
        g.m_280618_();
        if (maxScroll > 0) {
            // The thumb is proportional to the 204-pixel track: with maxScroll 102 it is
            // 204*204/306 = 136 pixels, never less than 18.
            int thumb = Math.max(18, (visibleBottom - top) * (visibleBottom - top) / (visibleBottom - top + maxScroll)); // 滚动滑块高度
            // The thumb moves through the track's spare length: at scroll 51 it is offset
            // (204-136)*51/102 = 34 pixels.
            top += (visibleBottom - top - thumb) * scroll / maxScroll;
            g.m_280509_(454, 86, 457, 290, 0xFF343B2D);
            g.m_280509_(454, top, 457, top + thumb, 0xFF9DA96B);
        }
        if (snapshot != null) {
            // An empty notice is replaced by a scroll hint when the content overflows.
            MindFormText.wrapped(g, f_96547_, notice.getString().isEmpty() && maxScroll > 0 ? text("scroll_hint") : notice, 24, 294, 432, 18, 0xFFB7B891, false, -1, -1);
        }
        renderFormWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls only while the pointer is inside the content area; elsewhere the event
        // is reported as unhandled.
        if (mouseX < 22 || mouseX > 458 || mouseY < 86 || mouseY > 290) return false;
        // Each wheel unit moves 18 pixels. Positive scrollY lowers the offset, and the result
        // stays within 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (scrollY * 18)));
        return true;
    }

    /**
     * Locale.ROOT groups thousands with commas, so 1234567 becomes "1,234,567".
     */
    private static String number(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_("spore_ai.tokens." + key, args);
    }

    @Override
    public void m_7379_() {
        // Clearing the pending id makes a reply that arrives after closing be ignored.
        TokenUsagePayloads.clearClientSnapshot();
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
