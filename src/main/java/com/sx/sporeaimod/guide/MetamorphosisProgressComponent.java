/*
 * Shows a paged metamorphosis progress readout on a Patchouli page, fetched from the server on
 * demand. refresh stamps a new request UUID and captures the screen, player UUID and
 * ClientData.mindUuid binding. It then installs a client handler and sends a Request. A reply is
 * stored in snapshot only if it echoes the latest request and the captured context still holds.
 * rows turns the snapshot into components; render wraps them, draws one section and re-requests
 * when stale, and mouseClicked pages or triggers a throttled refresh.
 */
package com.sx.sporeaimod.guide;

import com.sx.sporeaimod.MetamorphosisGuideLayout;
import com.sx.sporeaimod.MetamorphosisProgressPayloads;
import com.sx.sporeaimod.MetamorphosisProgressRules;
import com.sx.sporeaimod.SporeaiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import vazkii.patchouli.api.IComponentRenderContext;
import vazkii.patchouli.api.ICustomComponent;
import vazkii.patchouli.api.IVariable;

public final class MetamorphosisProgressComponent implements ICustomComponent {
    /**
     * Page origin from build; every text line and control is drawn at an offset from x and y.
     */
    private transient int x;
    private transient int y;
    /**
     * Index of the visible page of wrapped lines; NEXT may push it past the last page, and render
     * clamps it back.
     */
    private transient int section;
    private transient UUID request;
    private transient UUID player;
    private transient String binding;
    /**
     * System.nanoTime of the last send, driving both the 5-second automatic refresh and the
     * 1-second manual throttle.
     */
    private transient long sentAt;
    private transient Screen screen;
    /**
     * Null means no accepted reply yet, which rows shows as a loading line.
     */
    private transient MetamorphosisProgressPayloads.Snapshot snapshot;
    private static final int WIDTH = 116;
    /**
     * With 9-pixel lines this gives 144 / 9 = 16 lines per page.
     */
    private static final int BODY_HEIGHT = 144;
    private static final String KEY = "spore_ai.guide.progress.";

    @Override public void onVariablesAvailable(UnaryOperator<IVariable> lookup) {}

    @Override public void build(int componentX, int componentY, int pageNum) { x = componentX; y = componentY; }

    @Override public void onDisplayed(IComponentRenderContext context) {
        // Each showing starts on the first section and drops any earlier reply before requesting
        // again.
        section = 0; snapshot = null; refresh(context);
    }

    private void refresh(IComponentRenderContext context) {
        Minecraft mc = Minecraft.m_91087_();
        // Without both values nothing is sent and the previous request, binding and timestamp stay
        // as they were.
        if (mc.f_91074_ == null || mc.m_91403_() == null) return;
        request = UUID.randomUUID(); player = mc.f_91074_.m_20148_();
        screen = context.getGui(); binding = SporeaiClient.ClientData.mindUuid;
        // Captured copy lets the handler tell whether a later refresh has superseded this one.
        sentAt = System.nanoTime(); UUID expected = request;
        // The reply can arrive after the page changes, so it is kept only if f_91080_ is still the
        // captured screen and the player UUID, request and mind binding all match.
        MetamorphosisProgressPayloads.setClientHandler(received -> {
            if (mc.f_91080_ == screen && mc.f_91074_ != null
                    && mc.f_91074_.m_20148_().equals(player) && expected.equals(request)
                    && expected.equals(received.request())
                    && Objects.equals(binding, SporeaiClient.ClientData.mindUuid)) {
                snapshot = received;
            }
        });
        MetamorphosisProgressPayloads.send(new MetamorphosisProgressPayloads.Request(request));
    }

    private List<Component> rows() {
        List<Component> result = new ArrayList<>();
        result.add(Component.m_237115_(KEY + "title"));
        // A null snapshot yields title plus loading; an empty mind yields title plus no_mind, and
        // nothing else is listed.
        if (snapshot == null) { result.add(Component.m_237115_(KEY + "loading")); return result; }
        if (snapshot.mind().isEmpty()) { result.add(Component.m_237115_(KEY + "no_mind")); return result; }
        // Shows the name and the first eight characters of mind.
        result.add(Component.m_237113_(snapshot.name() + " #" + snapshot.mind().substring(0, 8)));
        MetamorphosisProgressRules.Facts facts = snapshot.facts();
        // Stage and countdown both come from MetamorphosisProgressRules.view, so the stage row and
        // hint row use the same stage key.
        MetamorphosisProgressRules.View view = MetamorphosisProgressRules.view(facts);
        result.add(Component.m_237115_(KEY + "stage." + view.stage()));
        // Locale.ROOT with one decimal keeps output locale-independent, e.g. 12.345 is shown as
        // 12.3.
        result.add(Component.m_237110_(KEY + "affection",
                String.format(Locale.ROOT, "%.1f", facts.affection()),
                String.format(Locale.ROOT, "%.1f", facts.requiredAffection())));
        result.add(Component.m_237110_(KEY + "requirement", Component.m_237115_("item.minecraft.totem_of_undying"), checked(facts.totem())));
        result.add(Component.m_237110_(KEY + "requirement", Component.m_237115_("item.minecraft.nether_star"), checked(facts.star())));
        result.add(Component.m_237110_(KEY + "requirement", Component.m_237115_("block.minecraft.dragon_egg"), checked(facts.egg())));
        result.add(Component.m_237110_(KEY + "requirement", Component.m_237115_(KEY + "rescue"), checked(facts.rescued())));
        // A negative remainingSeconds omits the countdown row.
        if (view.remainingSeconds() >= 0) {
            result.add(Component.m_237110_(KEY + "countdown", view.remainingSeconds()));
        }
        result.add(Component.m_237115_(KEY + "hint." + view.stage()));
        return result;
    }

    private static Component checked(boolean value) {
        return Component.m_237115_(KEY + (value ? "done" : "missing"));
    }

    @Override
    public void render(GuiGraphics g, IComponentRenderContext context, float pticks, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        // Without f_91074_ the cached reply is discarded and nothing is drawn.
        if (mc.f_91074_ == null) { snapshot = null; return; }
        // A changed mind binding resets to the first section and clears the data. Otherwise a send
        // older than 5 seconds re-requests while the current snapshot stays on screen.
        if (!Objects.equals(binding, SporeaiClient.ClientData.mindUuid)) {
            section = 0; snapshot = null; refresh(context);
        } else if (System.nanoTime() - sentAt >= 5_000_000_000L) {
            refresh(context);
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component row : rows()) {
            lines.addAll(mc.f_91062_.m_92923_(row.m_6881_().m_130948_(context.getFont()), WIDTH));
        }
        // Font line height is 9 pixels.
        int perPage = Math.max(1, BODY_HEIGHT / 9);
        // Ceiling division: e.g. 20 lines at 16 per page gives 2 pages, and zero lines still give
        // one page.
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        // Absorbs unbounded NEXT clicks and a line count that shrank after a new snapshot.
        section = Math.max(0, Math.min(section, pages - 1));
        int end = Math.min(lines.size(), (section + 1) * perPage);
        for (int i = section * perPage; i < end; i++) {
            // i % perPage is the row within the section, so every section starts at the top of the
            // body.
            g.m_280649_(mc.f_91062_, lines.get(i), x, y + (i % perPage) * 9,
                    context.getTextColor(), false);
        }
        // Controls sit 152 pixels down, just below the 144-pixel body. Hit-testing is done
        // separately by MetamorphosisGuideLayout.control from x and y, so these offsets and that
        // layout must agree.
        int controls = y + 152;
        g.m_280056_(mc.f_91062_, "<", x, controls, context.getTextColor(), false);
        g.m_280056_(mc.f_91062_, (section + 1) + "/" + pages, x + 45, controls, context.getTextColor(), false);
        g.m_280056_(mc.f_91062_, ">", x + WIDTH - 12, controls, context.getTextColor(), false);
        String refresh = mc.f_91062_.m_92834_(
                Component.m_237115_(KEY + "refresh").getString(), WIDTH);
        g.m_280056_(mc.f_91062_, refresh, x, controls + 16,
                context.getTextColor(), false);
        if (MetamorphosisGuideLayout.control(mouseX, mouseY, x, y)
                == MetamorphosisGuideLayout.Control.REFRESH) {
            context.setHoverTooltipComponents(List.of(Component.m_237115_(KEY + "refresh_hint")));
        }
    }

    @Override
    public boolean mouseClicked(IComponentRenderContext context, double mouseX, double mouseY, int mouseButton) {
        // Only the left mouse button operates the controls.
        if (mouseButton != 0) return false;
        MetamorphosisGuideLayout.Control control = MetamorphosisGuideLayout.control(mouseX, mouseY, x, y);
        if (control == MetamorphosisGuideLayout.Control.PREVIOUS) { section = Math.max(0, section - 1); return true; }
        // No upper bound here; render clamps section to the last page.
        if (control == MetamorphosisGuideLayout.Control.NEXT) { section++; return true; }
        if (control == MetamorphosisGuideLayout.Control.REFRESH) {
            // Manual refresh is limited to once per second, keeps the current section and
            // snapshot, and consumes the click either way.
            if (System.nanoTime() - sentAt >= 1_000_000_000L) refresh(context);
            return true;
        }
        return false;
    }
}
