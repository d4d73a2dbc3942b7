/*
 * Runs a two-step AI connection test for one mind. Opening the screen asks the server for a
 * preview, and Confirm sends START with the token that the preview returned. While pending, the
 * tick override reads AIConnectionPayloads.clientSnapshot, sets the flow state from the reply
 * status and then schedules POLL requests until a final status arrives. Only one request is ever
 * in flight. pending, running, confirmation, job and cooldown together decide which buttons are
 * enabled, and the shared client state is cleared on build, on stop and on exit.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AIConnectionScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final UUID mind;
    private final String name;
    /**
     * Token from a READY reply; confirm uses it up, and any new preview or stop clears it.
     */
    private UUID confirmation;
    /**
     * Token of the running test, sent with every POLL.
     */
    private UUID job;
    /**
     * pending means a request has been sent and its reply hasn't been read yet; running means a
     * started test is in progress, possibly between polls.
     */
    private boolean pending;
    private boolean running;
    /**
     * Ticks spent waiting for the current reply; more than 400 ends the flow with a timeout.
     */
    private int waiting;
    private int pollDelay;
    /**
     * Ticks since START; more than 600 stops the run even while polls keep getting replies.
     */
    private int runTicks;
    /**
     * Set to 10 after each reply; while it is above zero, Confirm and Refresh stay disabled and
     * preview or confirm calls are ignored.
     */
    private int cooldown;
    private int scroll;
    private int contentHeight;
    private AIConnectionProtocol.Operation operation;
    private AIConnectionProtocol.Response current;
    private MindFormButton confirm;
    private MindFormButton refresh;
    private Component notice = tr("waiting");

    public AIConnectionScreen(Screen parent, UUID mind, String name) {
        super(tr("title"));
        this.parent = parent;
        this.mind = Objects.requireNonNull(mind);
        this.name = name == null ? mind.toString() : name;
    }

    @Override protected int formWidth() { return 500; }
    @Override protected int formHeight() { return 414; }

    @Override
    protected void initForm() {
        // Clears the client state and all flags before creating the buttons, then starts a preview
        // straight away.
        AIConnectionPayloads.clearClient();
        confirmation = null;
        job = null;
        current = null;
        pending = false;
        running = false;
        confirm = m_142416_(new MindFormButton(24, 326, 220, 28,
                tr("confirm"), this::confirm, false));
        refresh = m_142416_(new MindFormButton(256, 326, 220, 28,
                tr("refresh"), this::preview, false));
        m_142416_(new MindFormButton(24, 366, 452, 26,
                Component.m_237115_("gui.back"), this::m_7379_, false));
        preview();
    }

    private void preview() {
        // Ignored while a request or a run is active, or during cooldown.
        if (pending || running || cooldown > 0) return;
        confirmation = null;
        job = null;
        current = null;
        send(AIConnectionProtocol.Operation.PREVIEW, null);
    }

    private void confirm() {
        if (pending || running || confirmation == null || cooldown > 0) return;
        // Moving the token from confirmation to job means the same preview can't be confirmed
        // twice.
        var token = confirmation;
        confirmation = null;
        job = token;
        running = true;
        runTicks = 0;
        send(AIConnectionProtocol.Operation.START, token);
    }

    private void send(AIConnectionProtocol.Operation op, UUID token) {
        // When f_96541_.m_91403_() is null, nothing is sent and the UNAVAILABLE status is shown
        // instead.
        if (f_96541_.m_91403_() == null) {
            stop("status.UNAVAILABLE");
            return;
        }
        operation = op;
        pending = true;
        waiting = 0;
        // A preview shows the waiting text, while START and POLL show the PENDING status text.
        notice = tr(op == AIConnectionProtocol.Operation.PREVIEW ? "waiting" : "status.PENDING");
        PacketDistributor.sendToServer(AIConnectionPayloads.begin(mind, op, token));
        update();
    }

    private void stop(String key) {
        pending = false;
        running = false;
        confirmation = null;
        job = null;
        AIConnectionPayloads.clearClient();
        notice = tr(key);
        update();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (cooldown > 0) cooldown--;
        // runTicks counts every tick while running, including time spent waiting on polls.
        if (running && ++runTicks > 600) {
            stop("timeout");
            return;
        }
        if (pending) {
            var response = AIConnectionPayloads.clientSnapshot();
            if (response == null) {
                // Timeout after more than 400 ticks with no reply to the current request.
                if (++waiting > 400) {
                    stop("timeout");
                    return;
                }
            } else {
                pending = false;
                current = response;
                // Every reply starts a 10-tick cooldown before the buttons can be used again.
                cooldown = 10;
                notice = tr("status." + response.status().name());
                switch (response.status()) {
                    case READY -> {
                        confirmation = response.token();
                        running = false;
                        job = null;
                    }
                    // The server returned the job token, so the run continues and the next POLL
                    // goes out after 10 ticks.
                    case PENDING -> {
                        confirmation = null;
                        job = response.token();
                        running = true;
                        pollDelay = 10;
                    }
                    case FINISHED -> {
                        confirmation = null;
                        job = null;
                        running = false;
                        // A finished run replaces the status notice with the result text, which
                        // requires result() to be non-null here.
                        notice = tr("result." + response.result().name());
                    }
                    case RATE_LIMITED -> {
                        // A rate-limited POLL on a live job retries after 20 ticks, while a
                        // rate-limited preview or START ends the flow.
                        if (operation == AIConnectionProtocol.Operation.POLL && job != null) {
                            running = true;
                            pollDelay = 20;
                        } else {
                            confirmation = null;
                            job = null;
                            running = false;
                        }
                    }
                    default -> {
                        confirmation = null;
                        job = null;
                        running = false;
                    }
                }
            }
        } else if (running && job != null) {
            // Counts down, then sends POLL, which sets pending again and waits for the next reply.
            if (pollDelay > 0) pollDelay--;
            else send(AIConnectionProtocol.Operation.POLL, job);
        }
        update();
    }

    private void update() {
        if (confirm == null) return;
        // Confirm needs an unused preview token and an idle screen; Refresh only needs an idle
        // screen.
        confirm.f_93623_ = !pending && !running && confirmation != null && cooldown == 0;
        refresh.f_93623_ = !pending && !running && cooldown == 0;
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float partial) {
        g.m_280509_(8, 8, 492, 406, 0xF21B211B);
        g.m_280509_(12, 8, 488, 11, 0xFF9E5544);
        text(g, f_96539_, 24, 24, 452, 24, 0xFFE8DCC2, true, x, y);
        text(g, tr("target", name), 24, 54, 452, 32, 0xFFE0A174, true, x, y);
        var blocks = List.of(
                new MindFormText.Block(tr("intro"), 0xFFB0B68F),
                new MindFormText.Block(tr("cost"), 0xFFE0A174),
                new MindFormText.Block(tr("limits"), 0xFFB0B68F));
        contentHeight = MindFormText.panel(g, f_96547_, blocks, 24, 96, 452, 124, scroll);
        // Scroll is clamped after each draw because the content height is known only once the
        // panel has been laid out.
        scroll = MindTextViewport.scroll(scroll, contentHeight, 124);
        text(g, notice, 24, 236, 452, 52, 0xFFE8DCC2, false, x, y);
        if (current != null && current.httpStatus() > 0) {
            text(g, tr("http", current.httpStatus()), 24, 292, 452, 22,
                    0xFFB0B68F, false, x, y);
        }
        renderFormWidgets(g, x, y, partial);
    }

    private void text(GuiGraphics g, Component c, int x, int y, int w, int h,
                      int color, boolean center, int mx, int my) {
        MindFormText.wrapped(g, f_96547_, c, x, y, w, h, color, center, mx, my);
    }

    @Override
    protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Only scrolls when the pointer is over the 452x124 text panel at 24,96 and the vertical
        // amount isn't zero; otherwise it returns false.
        if (x < 24 || x >= 476 || y < 96 || y >= 220 || vertical == 0) return false;
        // Three lines of text per scroll step.
        scroll = MindTextViewport.scroll(scroll - (int) Math.signum(vertical) * (9 * 3),
                contentHeight, 124);
        return true;
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_7861_() {
        // The client state is cleared both on removal and when closing back to the parent.
        AIConnectionPayloads.clearClient();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        AIConnectionPayloads.clearClient();
        f_96541_.m_91152_(parent);
    }

    /**
     * Prefixes every key with spore_ai.connection. and passes the arguments to the translation.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.connection." + key, args);
    }
}
