/*
 * Shows a mind's compaction status, lets the player toggle or run compaction, and offers a browse
 * mode that pages through stored summaries with a category filter and a text search. Every action
 * goes through send, which stamps a fresh request id, resets the tick counter and registers
 * receive as the payload handler. receive keeps only matching operation-3 replies and stores the
 * parsed JSON in info. The tick method works out which buttons show and are active from info,
 * browsing and ticks, and sends a plain fetch every 100 ticks. blocks turns info into text blocks,
 * which renderForm draws in a scrollable panel.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Compaction status and settings for a mind, plus paged browsing of its summaries. */
public final class MindCompactionScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final UUID mind;
    private final String name;
    /**
     * Id of the latest outgoing frame; receive drops replies carrying any other id, so a late
     * reply to an older request cannot overwrite newer data.
     */
    private UUID request;
    /**
     * Captured from the client in initForm; send and receive do nothing once the client's current
     * value differs from it.
     */
    private Object connection;
    /**
     * Last parsed reply, or null while loading or after a parse failure; the accessors below treat
     * null as missing data.
     */
    private JsonObject info;
    /**
     * Ticks since the last send; browse controls stay inactive until it reaches 20, and a refresh
     * fires at 100.
     */
    private int ticks;
    private int scroll;
    /**
     * Content height returned by the last panel draw, passed to the scroll calculation.
     */
    private int contentHeight;
    /**
     * Zero-based summary position to request; receive overwrites it with the index the reply
     * reports.
     */
    private int summaryIndex;
    private String category = "all";
    private String query = "";
    private EditBox searchBox;
    /**
     * Set when normalizeQuery rejects the text; a valid search or a non-zero operation clears it.
     */
    private boolean invalidQuery;
    private boolean browsing;

    private MindFormButton run;
    private MindFormButton toggle;
    private MindFormButton previous;
    private MindFormButton next;
    private MindFormButton browse;
    private MindFormButton filter;
    private MindFormButton search;
    private MindFormButton clear;

    public MindCompactionScreen(Screen parent, UUID mind, String name) {
        super(tr("title"));
        this.parent = parent;
        this.mind = mind;
        this.name = name;
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.compaction." + key, args);
    }

    @Override
    protected int formWidth() {
        return 520;
    }

    @Override
    protected int formHeight() {
        return 400;
    }

    private MindFormButton button(int x, int y, int width, String key, Runnable action) {
        return m_142416_(new MindFormButton(x, y, width, 26, tr(key), action, false));
    }

    @Override
    protected void initForm() {
        connection = Minecraft.m_91087_().m_91403_();
        // Operation 2 asks for the opposite of the reported enabled flag, so with no info it asks
        // for true.
        toggle = button(24, 80, 220, "toggle", () -> send(2, !bool("enabled")));
        run = button(254, 80, 240, "run", () -> send(1, false));
        filter = button(24, 80, 470, "browse_heading", () -> {
            List<String> filters = MindCompactionBrowse.CATEGORIES;
            // Cycles the five categories in order, e.g. from uncertain at index 4, (4 + 1) % 5 = 0
            // gives all.
            category = filters.get((filters.indexOf(category) + 1) % filters.size());
            summaryIndex = 0;
            scroll = 0;
            // Clearing info makes blocks show the loading text until the filtered page arrives,
            // instead of stale results.
            info = null;
            filter.m_93666_(tr("browse_filter", tr("browse_category." + category)));
            send(0, false);
        });
        filter.m_93666_(tr("browse_filter", tr("browse_category." + category)));
        searchBox = m_142416_(new EditBox(
            f_96547_, 26, 115, 276, 22, tr("search_hint")));
        searchBox.m_94199_(128);
        searchBox.m_257771_(tr("search_hint"));
        searchBox.m_94144_(query);
        search = button(312, 113, 86, "search_apply", this::applySearch);
        clear = button(408, 113, 86, "search_clear", () -> {
            searchBox.m_94144_("");
            applySearch();
        });
        // previous and next only shift the index; the reply's index replaces it, and tick keeps
        // them inactive outside 0..total-1.
        previous = button(24, 307, 148, "browse_previous", () -> {
            summaryIndex--;
            scroll = 0;
            send(0, false);
        });
        next = button(346, 307, 148, "browse_next", () -> {
            summaryIndex++;
            scroll = 0;
            send(0, false);
        });
        button(24, 350, 140, "back", this::m_7379_);
        // Swaps which control group is shown and resets scroll; nothing is re-fetched, since one
        // reply carries both the status fields and the browse page.
        browse = button(176, 350, 150, "browse_heading", () -> {
            browsing = !browsing;
            scroll = 0;
            run.f_93624_ = toggle.f_93624_ = !browsing;
            searchBox.f_93624_ = search.f_93624_ = clear.f_93624_ = filter.f_93624_ =
                previous.f_93624_ = next.f_93624_ = browsing;
            browse.m_93666_(tr(browsing ? "browse_status" : "browse_heading"));
        });
        button(338, 350, 156, "refresh", () -> send(0, false));
        // Sets the starting visibility of both control groups to match the current mode.
        searchBox.f_93624_ = search.f_93624_ = clear.f_93624_ = filter.f_93624_ =
            previous.f_93624_ = next.f_93624_ = browsing;
        run.f_93624_ = toggle.f_93624_ = !browsing;
        send(0, false);
    }

    private void applySearch() {
        // Ignored outside browse mode and during the first 20 ticks after a send, the same window
        // in which the search button is inactive; this also covers Enter in the box.
        if (!browsing || ticks < 20) {
            return;
        }
        try {
            // On a rejected query the previous query stays in force and only the warning is
            // raised.
            query = MindCompactionBrowse.normalizeQuery(searchBox.m_94155_());
        } catch (IllegalArgumentException invalid) {
            invalidQuery = true;
            return;
        }
        // Writes the normalized form back, so the box shows exactly what was applied.
        searchBox.m_94144_(query);
        invalidQuery = false;
        summaryIndex = 0;
        scroll = 0;
        info = null;
        send(0, false);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter in the focused search box applies the search and returns true without passing the
        // key to the superclass.
        if (browsing && searchBox.m_93696_()
            && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            applySearch();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private void send(int operation, boolean enabled) {
        if (Minecraft.m_91087_().m_91403_() != connection) {
            return;
        }
        // Run and toggle reset filter, query, warning and index to their defaults, so the next
        // browse starts from the first unfiltered summary.
        if (operation != 0) {
            category = "all";
            query = "";
            searchBox.m_94144_("");
            invalidQuery = false;
            summaryIndex = 0;
            filter.m_93666_(tr("browse_filter", tr("browse_category.all")));
        }
        request = UUID.randomUUID();
        ticks = 0;
        // Re-registered on every send; m_7379_ replaces it with a no-op.
        MindCompactionPayloads.setClientHandler(this::receive);
        // Browse controls are disabled at once, and tick re-enables them once ticks reaches 20.
        search.f_93623_ = clear.f_93623_ = filter.f_93623_ = previous.f_93623_ = next.f_93623_ = false;
        MindCompactionPayloads.send(new MindCompactionPayloads.Frame(
            request,
            mind,
            operation,
            enabled,
            operation == 0
                ? MindCompactionBrowse.request(summaryIndex, category, query)
                : ""
        ));
    }

    private void receive(MindCompactionPayloads.Frame frame) {
        var minecraft = Minecraft.m_91087_();
        // A reply counts only while this screen is current, on the same connection, for the latest
        // request id and this mind, and with operation 3.
        if (minecraft.f_91080_ != this || minecraft.m_91403_() != connection
            || !frame.request().equals(request) || !frame.mind().equals(mind)
            || frame.operation() != 3) {
            return;
        }
        try {
            var parsed = JsonParser.parseString(frame.json()).getAsJsonObject();
            var browse = parsed.has("browse") ? parsed.getAsJsonObject("browse") : null;
            var old = info == null ? null : info.get("browse");
            // Scroll resets only when the browse object differs from the previous one, so periodic
            // refreshes that return the same page keep the reader's position.
            if (!Objects.equals(browse, old)) {
                scroll = 0;
            }
            info = parsed;
            // Adopts the server's index, e.g. a request for index 7 answered with index 4 moves
            // the counter to 4; a reply without a browse object resets it to 0.
            summaryIndex = browse == null ? 0 : browse.get("index").getAsInt();
        } catch (RuntimeException parseFailure) {
            info = null;
            summaryIndex = 0;
        }
    }

    private boolean bool(String key) {
        // A missing key or null info reads as false; number likewise reads as 0.
        return info != null && info.has(key) && info.get(key).getAsBoolean();
    }

    private long number(String key) {
        return info != null && info.has(key) ? info.get(key).getAsLong() : 0L;
    }

    private JsonObject page() {
        return info != null && info.has("browse") ? info.getAsJsonObject("browse") : null;
    }

    private int total() {
        var page = page();
        return page == null ? 0 : page.get("total").getAsInt();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // toggle is active only when the reply marks the player as admin; run also needs enabled
        // and editable and a state other than working.
        toggle.f_93623_ = bool("admin");
        run.f_93623_ = bool("enabled") && bool("editable")
            && (info == null || !info.get("state").getAsString().equals("working"));
        run.f_93624_ = toggle.f_93624_ = !browsing;
        searchBox.f_93624_ = search.f_93624_ = clear.f_93624_ = filter.f_93624_ =
            previous.f_93624_ = next.f_93624_ = browsing;
        search.f_93623_ = clear.f_93623_ = filter.f_93623_ = browsing && ticks >= 20;
        if (!browsing) {
            searchBox.m_93692_(false);
        }
        previous.f_93623_ = browsing && ticks >= 20 && summaryIndex > 0;
        // With a total of 3, next is active at index 0 and 1 and inactive at 2.
        next.f_93623_ = browsing && ticks >= 20 && summaryIndex + 1 < total();
        browse.m_93666_(tr(browsing ? "browse_status" : "browse_heading"));
        // At 100 ticks, five seconds at the usual 20 ticks per second, a fetch is sent, which
        // resets ticks to 0.
        if (++ticks >= 100) {
            send(0, false);
        }
    }

    private List<MindFormText.Block> blocks() {
        var blocks = new ArrayList<MindFormText.Block>();
        if (!browsing) {
            // The cost notice appears only in status mode.
            blocks.add(new MindFormText.Block(tr("cost"), 0xFFD98B73));
        }
        if (browsing && invalidQuery) {
            blocks.add(new MindFormText.Block(tr("search_invalid"), 0xFFD98B73));
        }
        if (info == null) {
            blocks.add(new MindFormText.Block(tr("loading"), 0xFFBFC58F));
            return blocks;
        }
        if (browsing) {
            blocks.add(new MindFormText.Block(tr("search_scope"), 0xFFBFC58F));
            if (!query.isEmpty()) {
                blocks.add(new MindFormText.Block(tr("search_applied", query), 0xFFBFC58F));
            }
            var page = page();
            // With no page and a denied or disabled state, shows that state; otherwise shows
            // search_empty when a query is set, browse_empty for all, and browse_no_matches for
            // any other category.
            if (page == null || total() == 0) {
                var state = info.get("state").getAsString();
                blocks.add(new MindFormText.Block(
                    page == null && (state.equals("denied") || state.equals("disabled"))
                        ? tr("state", tr("state." + state))
                        : tr(!query.isEmpty() ? "search_empty"
                            : category.equals("all") ? "browse_empty" : "browse_no_matches"),
                    0xFFE8DCC2
                ));
                return blocks;
            }
            blocks.add(new MindFormText.Block(tr("browse_category." + page.get("category").getAsString()), 0xFFD98B73));
            blocks.add(new MindFormText.Block(tr("browse_speaker." + page.get("speaker").getAsString()), 0xFFBFC58F));
            blocks.add(new MindFormText.Block(Component.m_237113_(page.get("text").getAsString()), 0xFFE8DCC2));
            var sources = new StringJoiner(", ");
            // Joins the sources array with commas for the sources line.
            page.getAsJsonArray("sources").forEach(value -> sources.add(value.getAsString()));
            blocks.add(new MindFormText.Block(tr("browse_sources", page.get("level").getAsInt(),
                page.get("sourceHint").getAsString(), sources.toString()), 0xFFB8AE96));
            return blocks;
        }
        blocks.add(new MindFormText.Block(tr(bool("enabled") ? "enabled" : "disabled"), 0xFFBFC58F));
        blocks.add(new MindFormText.Block(tr("state", tr("state." + info.get("state").getAsString())), 0xFFE8DCC2));
        blocks.add(new MindFormText.Block(tr("source", number("pending"), number("threshold"), number("retained")), 0xFFE8DCC2));
        // A lastSuccess of 0 means none and shows a dash; otherwise the epoch milliseconds are
        // shown as an ISO-8601 instant.
        blocks.add(new MindFormText.Block(tr("summary", number("claims"), number("lastSuccess") == 0
            ? "—" : Instant.ofEpochMilli(number("lastSuccess")).toString()), 0xFFBFC58F));
        blocks.add(new MindFormText.Block(tr("cooldown", number("cooldown")), 0xFFBFC58F));
        // Token counts appear only when usageKnown is set; otherwise a single usage-unknown line
        // replaces them.
        blocks.add(new MindFormText.Block(bool("usageKnown")
            ? tr("budget", number("mindTokens"), number("mindBudget"), number("serverTokens"), number("serverBudget"))
            : tr("usage_unknown"), 0xFFE8DCC2));
        blocks.add(new MindFormText.Block(tr("merge_counts", number("merged"),
            number("mergedLocal"), number("mergeLevel")), 0xFFBFC58F));
        if (bool("mergeFault")) {
            blocks.add(new MindFormText.Block(tr("merge_fault"), 0xFFD98B73));
        }
        blocks.add(new MindFormText.Block(tr("preserve"), 0xFFB8AE96));
        return blocks;
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(12, 8, 508, 392, 0xEB141712);
        graphics.m_280509_(12, 8, 508, 11, 0xFF8C3D2E);
        graphics.m_280509_(12, 389, 508, 392, 0xFF4C542E);
        MindFormText.wrapped(graphics, f_96547_, f_96539_, 24, 22, 470, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        MindFormText.wrapped(graphics, f_96547_, Component.m_237113_(name + " · " +
            mind.toString().substring(0, 8)), 24, 49, 470, 24, 0xFFD98B73, true, mouseX, mouseY);
        // The panel sits lower and is shorter in browse mode to leave room for the search row;
        // these numbers must match onFormScroll.
        contentHeight = MindFormText.panel(graphics, f_96547_, blocks(), 26, browsing ? 147 : 122, 466,
            browsing ? 150 : 215, scroll);
        if (browsing) {
            // The page label is 1-based and shows 0 when there are no summaries.
            MindFormText.wrapped(graphics, f_96547_, tr("browse_page", total() == 0 ? 0 : summaryIndex + 1,
                total()), 180, 312, 154, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        }
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected boolean onFormScroll(double mouseX, double mouseY, double horizontal, double vertical) {
        int viewportY = browsing ? 147 : 122;
        int viewportHeight = browsing ? 150 : 215;
        // Wheel events outside the text panel are not consumed.
        if (mouseX < 22 || mouseX >= 496 || mouseY < viewportY || mouseY >= viewportY + viewportHeight) {
            return false;
        }
        // Each wheel notch moves 22 pixels, and scrolling down (negative vertical) raises the
        // offset; MindTextViewport.scroll gets the content and viewport heights with it.
        scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22.0D), contentHeight, viewportHeight);
        return true;
    }

    @Override
    public void m_7379_() {
        // A no-op handler stops replies that arrive after leaving from reaching this screen, then
        // the parent screen is shown again.
        MindCompactionPayloads.setClientHandler(frame -> {});
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
