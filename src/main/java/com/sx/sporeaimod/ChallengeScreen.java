/*
 * Client form that asks the server for a challenge preview, shows it with a countdown, and lets
 * the player confirm or exit. Every button goes through send, which sends a request and clears the
 * shown preview. Each tick counts down the cooldown and the preview lifetime, picks up a response
 * from ChallengeScreenPayloads, gives up after 200 ticks of waiting, and recomputes which buttons
 * are active. The preview box scrolls, and its limit is recomputed on each render.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ChallengeScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private ChallengeScreenProtocol.Preview preview;
    private boolean pending;
    /**
     * waiting counts ticks since the last send; cooldown counts ticks until another send is
     * allowed; expires counts the preview's remaining ticks.
     */
    private int waiting, cooldown, expires, scroll, maxScroll;
    private MindFormButton previewButton, confirmButton, exitButton;
    private Component notice = Component.m_237119_();

    public ChallengeScreen(Screen parent) {
        super(tr("ui.title"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 540; }
    @Override protected int formHeight() { return 460; }

    @Override
    protected void initForm() {
        // cooldown is reset as well so the automatic preview request at the end of this method is
        // not skipped.
        clear();
        cooldown = 0;
        previewButton = m_142416_(new MindFormButton(24, 360, 238, 26, tr("ui.preview"),
                () -> send(ChallengeScreenProtocol.Operation.PREVIEW), false));
        confirmButton = m_142416_(new MindFormButton(278, 360, 238, 26, tr("ui.confirm"),
                () -> send(ChallengeScreenProtocol.Operation.CONFIRM), false));
        exitButton = m_142416_(new MindFormButton(24, 398, 238, 26, tr("ui.exit"),
                () -> send(ChallengeScreenProtocol.Operation.EXIT), false));
        m_142416_(new MindFormButton(278, 398, 238, 26, Component.m_237115_("gui.back"),
                this::m_7379_, false));
        send(ChallengeScreenProtocol.Operation.PREVIEW);
    }

    private void send(ChallengeScreenProtocol.Operation operation) {
        if (f_96541_.m_91403_() == null) {
            notice = tr("ui.offline");
            update();
            return;
        }
        // Cooldown blocks every operation, but EXIT may still be sent while another request is
        // pending.
        if (cooldown > 0 || pending && operation != ChallengeScreenProtocol.Operation.EXIT)
            return;
        UUID token = null;
        if (operation == ChallengeScreenProtocol.Operation.CONFIRM) {
            // Only CONFIRM carries a token, taken from an unexpired preview; the other operations
            // send null.
            if (preview == null || expires <= 0)
                return;
            token = preview.token();
        }
        // The preview is dropped before sending, so its token cannot be confirmed a second time.
        // Every send starts a 10-tick cooldown and restarts the wait count.
        preview = null;
        expires = 0;
        scroll = 0;
        pending = true;
        waiting = 0;
        cooldown = 10;
        notice = tr("ui.loading");
        // begin records this request in the client state, so only a response to it is accepted.
        PacketDistributor.sendToServer(ChallengeScreenPayloads.begin(operation, token));
        update();
    }

    @Override public void m_86600_() {
        if (cooldown > 0)
            cooldown--;
        // When the countdown reaches zero the preview is dropped and the notice switches to the
        // expired status.
        if (expires > 0 && --expires == 0) {
            preview = null;
            notice = tr("status.EXPIRED");
        }
        var response = ChallengeScreenPayloads.clientSnapshot();
        // A response is applied only while a request is pending, and the shared state is cleared
        // so the same response is not applied twice.
        if (pending && response != null) {
            pending = false;
            ChallengeScreenPayloads.clearClient();
            preview = response.preview();
            // Seconds become ticks at 20 per second; 30 seconds gives 600.
            expires = preview == null ? 0 : preview.validForSeconds() * 20;
            scroll = 0;
            // Two statuses have their own keys; any other status maps to "status." plus its name.
            notice = switch (response.status()) {
                case "INSUFFICIENT_NUTRIENTS" -> tr("ui.insufficient");
                case "SERVER_FULL" -> tr("ui.server_full");
                default -> tr("status." + response.status());
            };
        }
        // On the 201st tick of waiting the request is abandoned; clear also drops the client
        // state's pending request, so a late response is refused.
        if (pending && ++waiting > 200) {
            clear();
            notice = tr("ui.timeout");
        }
        update();
    }

    private void update() {
        boolean connected = f_96541_.m_91403_() != null;
        // Exit stays usable while a request is pending; preview and confirm do not.
        previewButton.f_93623_ = connected && !pending && cooldown == 0;
        confirmButton.f_93623_ = connected && !pending && cooldown == 0 && preview != null && expires > 0;
        exitButton.f_93623_ = connected && cooldown == 0;
    }

    @Override
    protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Only the pointer inside the preview box scrolls it. Each wheel step moves 18 pixels and
        // the offset is clamped to 0..maxScroll, so vertical -1 adds 18.
        if (x < 24 || x > 516 || y < 80 || y > 302)
            return false;
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (vertical * 18)));
        return true;
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        g.m_280509_(8, 8, 532, 452, 0xf21b211b);
        g.m_280509_(12, 8, 528, 11, 0xff9e5544);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 20, 492, 24, 0xffe8dcc2, true, -1, -1);
        MindFormText.wrapped(g, f_96547_, tr("preview.ai"), 24, 48, 492, 26, 0xffb0b68f, true, x, y);
        g.m_280509_(24, 80, 516, 302, 0xa9111510);
        g.m_280588_(26, 82, 514, 300);
        int row = 90 - scroll;
        if (preview != null) {
            row = draw(g, tr("preview.title", preview.name(), preview.mindId().toString()), row);
            var area = preview.area();
            row = draw(g, tr("preview.area", dimension(area.dimension()), area.x(), area.y(), area.z(), area.radius()), row + 8);
            row = draw(g, tr("preview.waves", preview.waves(), preview.units(),
                    preview.intervalSeconds(), preview.durationSeconds()), row + 8);
            row = draw(g, tr("preview.cost", preview.unitCost(), preview.budget(), preview.balance()), row + 8);
            // Adding 19 rounds up to whole seconds: 21 ticks left shows 2.
            row = draw(g, tr("ui.expiry", (expires + 19) / 20), row + 8);
        } else
            row = draw(g, tr("ui.intro"), row);
        row = draw(g, tr("preview.rules"), row + 10);
        // row + scroll is where the content ends without scrolling, and the visible bottom is 294;
        // content ending at 400 gives maxScroll 106. scroll is clamped again because the content
        // can shrink when the preview is cleared.
        maxScroll = Math.max(0, row + scroll - 294);
        scroll = Math.min(scroll, maxScroll);
        g.m_280618_();
        MindFormText.wrapped(g, f_96547_, notice, 24, 310, 492, 40, 0xffe2c59d, true, x, y);
        MindFormText.wrapped(g, f_96547_, tr("ui.footer"), 24, 430, 492, 18, 0xffb0b68f, true, x, y);
        renderFormWidgets(g, x, y, tick);
    }

    private int draw(GuiGraphics g, Component text, int y) {
        // Wraps to 468 pixels, 12 pixels per line, and returns the y below the last line.
        for (FormattedCharSequence line : f_96547_.m_92923_(text, 468)) {
            g.m_280649_(f_96547_, line, 34, y, 0xffe8dcc2, false);
            y += 12;
        }
        return y;
    }

    private static Component dimension(String id) {
        return switch (id) {
            case "minecraft:overworld" -> tr("dimension.overworld");
            case "minecraft:the_nether" -> tr("dimension.nether");
            case "minecraft:the_end" -> tr("dimension.end");
            // Any other dimension id is shown as the raw id text.
            default -> Component.m_237113_(id);
        };
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.challenge." + key, args);
    }

    /**
     * notice and cooldown are left as they are.
     */
    private void clear() {
        ChallengeScreenPayloads.clearClient();
        preview = null;
        pending = false;
        expires = 0;
        scroll = 0;
    }

    /**
     * Clearing on removal keeps a later screen from picking up a stale response.
     */
    @Override public void m_7861_() { clear(); super.m_7861_(); }

    @Override
    public void m_7379_() {
        clear();
        f_96541_.m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }
}
