/*
 * Client form that edits the provider profiles of the routing catalog, which
 * MindAIRoutingProfileConfig keeps in the local config folder. It lists every profile with its
 * credential readiness. The profile button steps through them and then a blank new profile, and
 * the fields below edit the chosen one. Save checks the id, writes the whole catalog and reads it
 * back; a profile saved under a new id replaces the one it was chosen as.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AICredentialReadiness;
import com.sx.sporeaimod.ai.MindAIProviderProfile;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class MindAIProviderProfileEditorScreen extends MindResponsiveFormScreen {
    /** The id first, then the MindAIProviderProfile fields in constructor order. */
    private static final String[] FIELDS = {"id", "displayName", "baseUrl", "model", "apiKey"};
    private static final int[] LENGTHS = {64, 128, 256, 128, 256};
    /** The list shows this many profiles; the rest stay reachable through the profile button. */
    private static final int LISTED = 9;

    private final Screen parent;
    private final List<EditBox> inputs = new ArrayList<>();
    private MindAIRoutingProfileCatalog catalog;
    /** The id of the profile being edited; empty for a new one. */
    private String selected = "";
    private MindFormButton choose;
    private Component notice = Component.m_237119_();

    public MindAIProviderProfileEditorScreen(Screen parent) {
        super(tr("title"));
        this.parent = parent;
    }

    @Override protected int formWidth() { return 500; }
    @Override protected int formHeight() { return 430; }

    @Override protected void initForm() {
        inputs.clear();
        catalog = MindAIRoutingProfileConfig.get();
        if (!catalog.providerProfiles().containsKey(selected)) selected = "";
        choose = m_142416_(new MindFormButton(24, 150, 452, 26, Component.m_237119_(), this::next, false));
        for (int i = 0; i < FIELDS.length; i++) {
            EditBox input = m_142416_(new EditBox(f_96547_, 176, 186 + i * 30, 300, 22, tr("field." + FIELDS[i])));
            input.m_94199_(LENGTHS[i]);
            inputs.add(input);
        }
        inputs.get(0).m_94153_(id -> id.chars().allMatch(c -> c < 128
                && (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-')));
        m_142416_(new MindFormButton(24, 358, 220, 26, tr("save"), this::save, false));
        m_142416_(new MindFormButton(256, 358, 220, 26, Component.m_237115_("gui.back"), this::m_7379_, false));
        fill();
    }

    /** Steps to the next profile in catalog order, and after the last one to a blank new profile. */
    private void next() {
        List<String> ids = new ArrayList<>(catalog.providerProfiles().keySet());
        ids.add("");
        selected = ids.get((ids.indexOf(selected) + 1) % ids.size());
        notice = Component.m_237119_();
        fill();
    }

    private void fill() {
        MindAIProviderProfile profile = catalog.providerProfiles().get(selected);
        String[] values = profile == null ? new String[] {"", "", "", "", ""}
                : new String[] {selected, profile.displayName(), profile.baseUrl(), profile.model(), profile.apiKey()};
        for (int i = 0; i < FIELDS.length; i++) inputs.get(i).m_94144_(values[i]);
        choose.m_93666_(selected.isEmpty() ? tr("new") : tr("profile", selected));
    }

    private void save() {
        String id = value(0);
        if (!MindAIRoutingProfileCatalog.validId(id)) {
            notice = tr("invalid_id");
            return;
        }
        Map<String, MindAIProviderProfile> profiles = new LinkedHashMap<>(catalog.providerProfiles());
        // Another profile's id is refused rather than overwritten.
        if (!id.equals(selected) && profiles.containsKey(id)) {
            notice = tr("duplicate_id");
            return;
        }
        profiles.remove(selected);
        profiles.put(id, new MindAIProviderProfile(value(1), value(2), value(3), value(4)));
        try {
            MindAIRoutingProfileConfig.save(new MindAIRoutingProfileCatalog(profiles, catalog.requestProfiles()));
        } catch (IOException failure) {
            notice = tr("save_failed");
            return;
        }
        catalog = MindAIRoutingProfileConfig.get();
        selected = id;
        notice = tr("saved");
        fill();
    }

    private String value(int field) {
        return inputs.get(field).m_94155_().trim();
    }

    @Override protected void renderForm(GuiGraphics g, int mouseX, int mouseY, float tick) {
        g.m_280509_(8, 8, 492, 422, 0xF21B211B);
        g.m_280509_(12, 8, 488, 11, 0xFF9E5544);
        text(g, f_96539_, 24, 24, 452, 18, 0xFFE8DCC2, true, mouseX, mouseY);
        int line = 0;
        for (Map.Entry<String, MindAIProviderProfile> entry : catalog.providerProfiles().entrySet()) {
            if (line == LISTED) break;
            // The id on the left, its credential readiness in the AI mode screen's words beside it.
            text(g, Component.m_237113_(entry.getKey()), 24, 50 + line * 10, 200, 9,
                    0xFFE8DCC2, false, mouseX, mouseY);
            text(g, Component.m_237115_("spore_ai.ai_mode.credential."
                    + AICredentialReadiness.check(entry.getValue()).name()),
                    232, 50 + line++ * 10, 244, 9, 0xFFB0B68F, false, mouseX, mouseY);
        }
        if (line == 0) text(g, tr("empty"), 24, 50, 452, 9, 0xFFB0B68F, false, mouseX, mouseY);
        for (int i = 0; i < FIELDS.length; i++) {
            text(g, tr("field." + FIELDS[i]), 24, 192 + i * 30, 144, 9, 0xFFE8DCC2, false, mouseX, mouseY);
        }
        text(g, notice, 24, 338, 452, 18, 0xFFE8DCC2, false, mouseX, mouseY);
        renderFormWidgets(g, mouseX, mouseY, tick);
    }

    private void text(GuiGraphics g, Component value, int x, int y, int w, int h,
                      int color, boolean center, int mouseX, int mouseY) {
        MindFormText.wrapped(g, f_96547_, value, x, y, w, h, color, center, mouseX, mouseY);
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    /** All text keys are prefixed with spore_ai.provider_profiles. */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("spore_ai.provider_profiles." + key, args);
    }
}
