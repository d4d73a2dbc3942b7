/*
 * Client screen that shows the server's AI-mode snapshot and lets the player request a change.
 * Every send sets pending, and each tick polls AIModePayloads.clientSnapshot until a reply arrives
 * or 200 ticks pass. Each reply sets a 10-tick cooldown, and update re-derives which buttons are
 * active from current, pending and cooldown. An apply carries the token from the last snapshot, so
 * the server can reject a change based on an outdated view.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AIModeScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private AIModeProtocol.Snapshot current;
    /**
     * The desired state the toggle shows; it is reset to the server's enabled value on every reply
     * that carries a snapshot.
     */
    private boolean selected;
    private boolean pending;
    /**
     * waiting counts ticks since the last send; cooldown counts down after each reply.
     */
    private int waiting;
    private int cooldown;
    private MindFormButton toggle;
    private MindFormButton save;
    private MindFormButton refresh;
    private MindFormButton profiles;
    private Component notice = Component.m_237119_();

    public AIModeScreen(Screen parent) {
        super(tr("title"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 500; }
    @Override protected int formHeight() { return 430; }

    @Override protected void initForm() {
        // Clears the shared client slot before this screen's first request, so an earlier reply is
        // not taken as its answer.
        AIModePayloads.clearClient();
        current = null;
        pending = false;
        toggle = m_142416_(new MindFormButton(24, 100, 452, 28,
                tr("off"), () -> {
                    selected = !selected;
                    update();
                }, false));
        save = m_142416_(new MindFormButton(24, 288, 220, 26,
                tr("save"), this::apply, false));
        refresh = m_142416_(new MindFormButton(256, 288, 220, 26,
                tr("refresh"), this::reload, false));
        profiles = m_142416_(new MindFormButton(24, 324, 452, 26,
                tr("profiles"), () -> f_96541_.m_91152_(
                        new MindAIProviderProfileEditorScreen(this)), false));
        m_142416_(new MindFormButton(24, 382, 452, 26,
                Component.m_237115_("gui.back"), this::m_7379_, false));
        reload();
    }

    private void reload() {
        // Allows only one request in flight at a time.
        if (pending) return;
        current = null;
        send(AIModeProtocol.Operation.SNAPSHOT, false, null);
    }

    private void apply() {
        if (current != null && !pending && cooldown == 0) {
            // Sends the locally selected value together with the last snapshot's token.
            send(AIModeProtocol.Operation.APPLY, selected, current.token());
        }
    }

    private void send(AIModeProtocol.Operation operation, boolean desired, UUID token) {
        // If m_91403_() is null, nothing is sent; the screen shows the unavailable notice and
        // drops its snapshot.
        if (f_96541_.m_91403_() == null) {
            notice = tr("unavailable");
            current = null;
            update();
            return;
        }
        pending = true;
        waiting = 0;
        notice = tr("waiting");
        PacketDistributor.sendToServer(AIModePayloads.begin(operation, desired, token));
        update();
    }

    @Override public void m_86600_() {
        super.m_86600_();
        if (cooldown > 0) cooldown--;
        if (pending) {
            AIModeProtocol.Response response = AIModePayloads.clientSnapshot();
            if (response != null) {
                pending = false;
                current = response.data();
                // A reply without data sets current to null, which disables toggle, save and
                // profiles until a refresh, while selected keeps its old value.
                if (current != null) selected = current.enabled();
                notice = tr("status." + response.status().name());
                cooldown = 10;
            } else if (++waiting > 200) {
                pending = false;
                current = null;
                AIModePayloads.clearClient();
                notice = tr("timeout");
            }
        }
        update();
    }

    private void update() {
        if (toggle == null) return;
        toggle.m_93666_(tr("selected", tr(selected ? "on" : "off")));
        // Toggle, save and profiles need a snapshot and no pending request; save and refresh also
        // wait for the cooldown to end.
        toggle.f_93623_ = current != null && !pending;
        save.f_93623_ = current != null && !pending && cooldown == 0;
        profiles.f_93623_ = current != null && !pending;
        refresh.f_93623_ = !pending && cooldown == 0;
    }

    @Override protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float tick) {
        g.m_280509_(8, 8, 492, 422, 0xF21B211B);
        g.m_280509_(12, 8, 488, 11, 0xFF9E5544);
        text(g, f_96539_, 24, 24, 452, 24, 0xFFE8DCC2, true, mouseX, mouseY);
        text(g, tr("intro"), 24, 54, 452, 36, 0xFFB0B68F, true, mouseX, mouseY);
        if (current != null) {
            text(g, tr("current", tr(current.enabled() ? "on" : "off")),
                    24, 142, 452, 24, 0xFFE8DCC2, false, mouseX, mouseY);
            text(g, tr("global", tr("credential." + current.global().name())),
                    24, 172, 452, 34, 0xFFB0B68F, false, mouseX, mouseY);
            text(g, tr("independent", current.configuredProfiles()),
                    24, 210, 452, 32, 0xFFB0B68F, false, mouseX, mouseY);
            // The unsaved warning takes the place of the notice only while no request is pending.
            if (current.unsaved() && !pending) {
                text(g, tr("unsaved"), 24, 246, 452, 36, 0xFFFFA879, false, mouseX, mouseY);
            } else {
                text(g, notice, 24, 246, 452, 36, 0xFFE8DCC2, false, mouseX, mouseY);
            }
        } else {
            text(g, notice, 24, 144, 452, 96, 0xFFE8DCC2, true, mouseX, mouseY);
        }
        text(g, tr("no_auto_children"), 24, 358, 452, 20, 0xFFB0B68F, true, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, tick);
    }

    private void text(GuiGraphics g, Component value, int x, int y, int w, int h,
                      int color, boolean center, int mouseX, int mouseY) {
        MindFormText.wrapped(g, f_96547_, value, x, y, w, h, color, center, mouseX, mouseY);
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_7861_() {
        // Both teardown paths clear the shared client slot, so a reply that arrives late is not
        // left for the next screen.
        AIModePayloads.clearClient();
        super.m_7861_();
    }

    @Override public void m_7379_() {
        AIModePayloads.clearClient();
        f_96541_.m_91152_(parent);
    }

    /**
     * All text keys are prefixed with spore_ai.ai_mode., and status replies add status. plus the
     * enum name.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.ai_mode." + key, args);
    }
}
