/*
 * Client form that fetches the server's gameplay settings, lets the user pick a preset or edit
 * values, asks for a preview and applies it by its token. Each action sends one request through
 * send, which sets pending. m_86600_ polls GameplayPresetPayloads.clientSnapshot on every call
 * and, while pending, turns the response into either filled inputs or a review of changes. While a
 * request is pending, edits and new sends are ignored; a cooldown spaces sends apart, and 200
 * unanswered calls end the wait. Edits and navigation call invalidate, which drops the preview and
 * clears the client payload so a stale response cannot be applied.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GameplayPresetScreen extends MindResponsiveFormScreen {
    /**
     * Indexed in parallel with MIN and MAX, and in the same order as the values array in fill;
     * prepare assumes exactly seven entries.
     */
    private static final String[] FIELDS = {
            "deploymentIntervalSeconds", "deploymentBatch", "activeFronts",
            "unitsPerFront", "recoveryGraceSeconds", "pursuitIntervalSeconds",
            "pursuitMaxUnits"
    };
    /**
     * Inclusive bounds checked in prepare; for example, index 5, pursuitIntervalSeconds, accepts
     * 10 through 3600.
     */
    private static final int[] MIN = {0, 0, 1, 1, 0, 10, 1};
    private static final int[] MAX = {86_400, 64, 16, 128, 3_600, 3_600, 16};
    private final Screen parent;
    private final List<EditBox> inputs = new ArrayList<>();
    /**
     * Last settings the server reported. It is null until a response arrives and after a failure,
     * which disables editing and preview.
     */
    private GameplayPresetRules.Settings current;
    private GameplayPresetRules.Preset selected = GameplayPresetRules.Preset.CUSTOM;
    private GameplayPresetRules.BlockDamage damage = GameplayPresetRules.BlockDamage.NONE;
    /**
     * filling suppresses the input responders while fill writes values, so programmatic updates
     * don't count as user edits. pending blocks new requests until a response or a timeout.
     */
    private boolean pursuit, calamities, pending, reviewing, filling;
    /**
     * waiting counts m_86600_ calls since the last send, and cooldown counts down from 10 after
     * each send. scroll is clamped to maxScroll, which is computed while the review is drawn.
     */
    private int waiting, scroll, maxScroll, cooldown;
    private GameplayPresetProtocol.Response preview;
    private MindFormButton presetButton, previewButton, editButton,
            confirmButton, refreshButton, pursuitButton, calamityButton, damageButton;
    private Component notice = Component.m_237119_();

    public GameplayPresetScreen(Screen parent) {
        super(tr("ui.title"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 540; }
    @Override protected int formHeight() { return 620; }

    @Override
    protected void initForm() {
        presetButton = m_142416_(new MindFormButton(
                24, 80, 492, 26, tr("name.CUSTOM"), this::cycle, false));
        for (int i = 0; i < FIELDS.length; i++) {
            EditBox input = m_142416_(new EditBox(
                    f_96547_, 304, 150 + i * 32, 210, 22, tr("field." + FIELDS[i])));
            input.m_94199_(6);
            // Only digits can be typed, but an empty value passes this filter, so prepare still
            // has to handle parse failures.
            input.m_94153_(value -> value.chars().allMatch(c -> c >= '0' && c <= '9'));
            // Any user change drops the preview and switches the preset to CUSTOM.
            input.m_94151_(value -> { if (!filling) edited(); });
            inputs.add(input);
        }
        pursuitButton = m_142416_(new MindFormButton(
                304, 374, 210, 26, tr("value.false"), () -> {
                    pursuit = !pursuit;
                    edited();
                }, false));
        calamityButton = m_142416_(new MindFormButton(
                304, 408, 210, 26, tr("value.false"), () -> {
                    calamities = !calamities;
                    edited();
                }, false));
        damageButton = m_142416_(new MindFormButton(
                304, 442, 210, 26, tr("damage.NONE"), () -> {
                    GameplayPresetRules.BlockDamage[] values =
                            GameplayPresetRules.BlockDamage.values();
                    // Steps through BlockDamage in declaration order, wrapping from the last value
                    // back to the first.
                    damage = values[(damage.ordinal() + 1) % values.length];
                    edited();
                }, false));
        refreshButton = m_142416_(new MindFormButton(
                24, 534, 154, 26, tr("ui.refresh"), this::refresh, false));
        previewButton = m_142416_(new MindFormButton(
                190, 534, 160, 26, tr("ui.preview"), this::prepare, false));
        // Edit and confirm sit at the same positions as refresh and preview; update shows only one
        // pair at a time, depending on reviewing.
        editButton = m_142416_(new MindFormButton(
                24, 534, 154, 26, tr("ui.edit"), () -> {
                    invalidate();
                    notice = Component.m_237119_();
                    update();
                }, false));
        confirmButton = m_142416_(new MindFormButton(
                190, 534, 160, 26, tr("ui.apply"), this::apply, false));
        m_142416_(new MindFormButton(
                362, 534, 154, 26, Component.m_237115_("gui.back"), this::m_7379_, false));
        // Asks for a snapshot at once, so the form stays locked until the server answers.
        refresh();
    }

    private void invalidate() {
        preview = null;
        reviewing = false;
        scroll = 0;
        // Clearing the shared payload stops an old response from being read as the answer to the
        // next request.
        GameplayPresetPayloads.clearClient();
    }

    private void edited() {
        // Ignored while a request is pending, so stray edits can't undo a response as it fills the
        // inputs.
        if (pending) return;
        invalidate();
        selected = GameplayPresetRules.Preset.CUSTOM;
        notice = Component.m_237119_();
        update();
    }

    private void fill(GameplayPresetRules.Settings settings) {
        filling = true;
        try {
            int[] values = {settings.deploymentIntervalSeconds(), settings.deploymentBatch(),
                    settings.activeFronts(), settings.unitsPerFront(), settings.recoveryGraceSeconds(),
                    settings.pursuitIntervalSeconds(), settings.pursuitMaxUnits()};
            // The order here must match FIELDS, because the inputs were created in that order.
            for (int i = 0; i < values.length; i++) inputs.get(i).m_94144_(Integer.toString(values[i]));
            pursuit = settings.pursuitEnabled();
            calamities = settings.autonomousCalamities();
            damage = settings.blockDamage();
        } finally {
            filling = false;
        }
    }

    private void cycle() {
        if (pending || current == null) return;
        invalidate();
        GameplayPresetRules.Preset[] values = GameplayPresetRules.Preset.values();
        // Cycles through every preset, including CUSTOM. CUSTOM keeps the values already in the
        // form, while any other preset overwrites them with its selection applied to current.
        selected = values[(selected.ordinal() + 1) % values.length];
        if (selected != GameplayPresetRules.Preset.CUSTOM)
            fill(GameplayPresetRules.select(selected, current));
        notice = Component.m_237119_();
        update();
    }

    private void refresh() {
        if (pending) return;
        invalidate();
        current = null;
        send(GameplayPresetProtocol.Operation.SNAPSHOT, null, null, null);
    }

    private void prepare() {
        // Needs known server settings and no cooldown; every input is validated before anything is
        // sent.
        if (pending || current == null || cooldown > 0) return;
        int[] values = new int[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            try {
                values[i] = Integer.parseInt(inputs.get(i).m_94155_());
                // An out-of-range number goes to the same handler as a parse failure. For example,
                // "5" for pursuitIntervalSeconds shows the range notice with 10 and 3600, and
                // nothing is sent or invalidated.
                if (values[i] < MIN[i] || values[i] > MAX[i]) throw new NumberFormatException();
            } catch (NumberFormatException error) {
                notice = tr("ui.range", tr("field." + FIELDS[i]), MIN[i], MAX[i]);
                return;
            }
        }
        // The constructor order differs from FIELDS: the two toggles and the damage value come
        // between recoveryGraceSeconds and pursuitIntervalSeconds.
        GameplayPresetRules.Settings custom = new GameplayPresetRules.Settings(
                values[0], values[1], values[2], values[3], values[4],
                calamities, damage, pursuit, values[5], values[6]);
        invalidate();
        // Custom settings are sent only for CUSTOM; a named preset is sent by its name alone.
        send(GameplayPresetProtocol.Operation.PREVIEW, selected,
                selected == GameplayPresetRules.Preset.CUSTOM ? custom : null, null);
    }

    private void apply() {
        if (pending || preview == null || cooldown > 0) return;
        // Read before invalidate, which nulls preview.
        UUID token = preview.token();
        invalidate();
        send(GameplayPresetProtocol.Operation.APPLY, null, null, token);
    }

    private void send(GameplayPresetProtocol.Operation operation,
                      GameplayPresetRules.Preset preset,
                      GameplayPresetRules.Settings custom,
                      UUID token) {
        // Without a client, or when m_91403_ returns null, nothing is sent and pending stays
        // false.
        if (f_96541_ == null || f_96541_.m_91403_() == null) {
            notice = tr("ui.offline");
            update();
            return;
        }
        pending = true;
        waiting = 0;
        // Resetting both counters here means the next request can go out only after ten m_86600_
        // calls, and the wait times out after two hundred.
        cooldown = 10;
        notice = tr("ui.loading");
        PacketDistributor.sendToServer(
                GameplayPresetPayloads.begin(operation, preset, custom, token));
        update();
    }

    @Override
    public void m_86600_() {
        if (cooldown > 0) cooldown--;
        GameplayPresetProtocol.Response response = GameplayPresetPayloads.clientSnapshot();
        // Responses are consumed only while one is awaited; otherwise the snapshot is left in
        // place.
        if (pending && response != null) {
            pending = false;
            GameplayPresetPayloads.clearClient();
            notice = tr("status." + response.status().name());
            if (response.current() != null) {
                current = response.current();
                // A token marks a preview answer, so the review is shown and the response is kept
                // so that apply can send its token.
                if (response.token() != null) {
                    preview = response;
                    reviewing = true;
                    scroll = 0;
                } else {
                    // Infers the preset by finding the first named preset whose selection from
                    // current reproduces current; if none does, the form shows CUSTOM.
                    selected = Arrays.stream(GameplayPresetRules.Preset.values())
                            .filter(preset -> preset != GameplayPresetRules.Preset.CUSTOM
                                    && GameplayPresetRules.select(preset, current).equals(current))
                            .findFirst().orElse(GameplayPresetRules.Preset.CUSTOM);
                    fill(current);
                    reviewing = false;
                    preview = null;
                }
            } else {
                // A response without settings locks the form because current becomes null, but the
                // status notice set above remains.
                invalidate();
                current = null;
            }
        }
        // Counted only while pending; the 201st call without an answer gives up and locks the form
        // until a refresh.
        if (pending && ++waiting > 200) {
            pending = false;
            invalidate();
            current = null;
            notice = tr("ui.timeout");
        }
        update();
    }

    private void update() {
        // ready requires a loaded snapshot and no request in flight. The controls below take their
        // enabled state from it and their visibility from editing.
        boolean editing = !reviewing, ready = !pending && current != null;
        presetButton.f_93624_ = editing;
        presetButton.f_93623_ = ready;
        presetButton.m_93666_(tr("name." + selected.name()));
        for (EditBox input : inputs) {
            input.f_93624_ = editing;
            input.f_93623_ = ready;
            input.m_94186_(ready);
        }
        damageButton.f_93624_ = pursuitButton.f_93624_ = calamityButton.f_93624_ = editing;
        damageButton.f_93623_ = pursuitButton.f_93623_ = calamityButton.f_93623_ = ready;
        pursuitButton.m_93666_(tr("value." + pursuit));
        calamityButton.m_93666_(tr("value." + calamities));
        damageButton.m_93666_(tr("damage." + damage.name()));
        refreshButton.f_93624_ = previewButton.f_93624_ = editing;
        // Refresh works without a snapshot, so a failed or timed-out load can be retried once the
        // cooldown ends.
        refreshButton.f_93623_ = !pending && cooldown == 0;
        previewButton.f_93623_ = ready && cooldown == 0;
        editButton.f_93624_ = confirmButton.f_93624_ = reviewing;
        editButton.f_93623_ = !pending;
        // Confirm also needs a preview, which invalidate clears on any edit.
        confirmButton.f_93623_ = ready && cooldown == 0 && preview != null;
    }

    @Override
    protected boolean onFormScroll(double x, double y,
                                   double horizontal, double vertical) {
        // Scrolling applies only in review mode and only inside the panel's bounds.
        if (!reviewing || x < 24 || x > 516 || y < 86 || y > 468) return false;
        // Each scroll unit moves 18 pixels; for example, vertical 1 at scroll 40 gives 22, and the
        // result is kept between 0 and maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (vertical * 18)));
        return true;
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        g.m_280509_(8, 8, 532, 612, 0xf21b211b);
        g.m_280509_(12, 8, 528, 11, 0xff9e5544);
        MindFormText.wrapped(g, f_96547_, f_96539_, 24, 20, 492, 22,
                0xffe8dcc2, true, -1, -1);
        MindFormText.wrapped(g, f_96547_, tr("ai_unchanged"), 24, 46, 492, 28,
                0xffb0b68f, true, -1, -1);
        if (reviewing && preview != null) {
            g.m_280509_(24, 84, 516, 468, 0xa9111510);
            g.m_280588_(26, 86, 514, 466);
            // Rows start at 94 and move up by scroll, clipped to the region set by m_280588_ and
            // released by m_280618_.
            int row = 94 - scroll;
            row = draw(g, tr("ui.review"), row, 0xffe8dcc2);
            List<GameplayPresetRules.Change> changes = GameplayPresetRules
                    .changes(preview.current(), preview.proposed());
            if (changes.isEmpty()) row = draw(g, tr("status.NO_CHANGE"), row, 0xffb0b68f);
            for (GameplayPresetRules.Change change : changes) {
                row = draw(g, tr("field." + change.key()), row + 8, 0xffe2c59d);
                row = draw(g, Component.m_237113_(value(change.key(), change.before()) + " → "
                        + value(change.key(), change.after())), row, 0xffddd8c9);
            }
            // row + scroll is the unscrolled bottom of the content. For example, content ending at
            // 700 gives maxScroll 238, and scroll is then clamped in case the list has shrunk.
            maxScroll = Math.max(0, row + scroll - 462);
            scroll = Math.min(scroll, maxScroll);
            g.m_280618_();
        } else {
            MindFormText.wrapped(g, f_96547_, tr("ui.description." + selected.name()), 24, 110,
                    492, 30, 0xffb0b68f, true, -1, -1);
            for (int i = 0; i < FIELDS.length; i++)
                MindFormText.wrapped(g, f_96547_, tr("field." + FIELDS[i]), 26,
                        152 + i * 32, 264, 28, 0xffe8dcc2, false, x, y);
            MindFormText.wrapped(g, f_96547_, tr("field.pursuitEnabled"), 26, 376,
                    264, 28, 0xffe8dcc2, false, x, y);
            MindFormText.wrapped(g, f_96547_, tr("field.autonomousCalamities"), 26, 410,
                    264, 28, 0xffe8dcc2, false, x, y);
            MindFormText.wrapped(g, f_96547_, tr("field.blockDamage"), 26, 444,
                    264, 28, 0xffe8dcc2, false, x, y);
        }
        MindFormText.wrapped(g, f_96547_, notice, 24, 480, 492, 36, 0xffd9c5a7, true, x, y);
        MindFormText.wrapped(g, f_96547_, tr("ui.footer"), 24, 574, 492, 30,
                0xffb0b68f, true, x, y);
        renderFormWidgets(g, x, y, tick);
    }

    private int draw(GuiGraphics g, Component text, int y, int color) {
        // Wraps text to 468 pixels, draws each line at x 34 with 12 pixels between lines, and
        // returns the y below the last line for the next call.
        for (FormattedCharSequence line : f_96547_.m_92923_(text, 468)) {
            g.m_280649_(f_96547_, line, 34, y, color, false);
            y += 12;
        }
        return y;
    }

    private static String value(String key, String value) {
        // Toggle and block-damage values are shown through translation keys; values of every other
        // field are shown unchanged.
        return key.equals("autonomousCalamities") || key.equals("pursuitEnabled")
                ? tr("value." + value).getString()
                : key.equals("blockDamage")
                ? tr("damage." + value).getString()
                : value;
    }

    private static Component tr(String key, Object... args) {
        // All keys sit under the spore_ai.preset. prefix.
        return Component.m_237110_("spore_ai.preset." + key, args);
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Drops any preview and the client payload before delegating to the superclass.
     */
    @Override public void m_7861_() { invalidate(); super.m_7861_(); }

    @Override
    public void m_7379_() {
        // Clears the shared payload before returning, so no response is left for the next screen.
        invalidate();
        f_96541_.m_91152_(parent);
    }
}
