/*
 * Lists the entries of one HiveConfig section as a paged column of buttons, where an empty section
 * string means the root. Nested sections open either another screen of this class or a dedicated
 * screen. Leaf values open the nested ValueEditor, which parses the typed text by the type of the
 * value's current content, checks it against the spec and saves it through ForgeConfigUpdates. The
 * constructor filters and sorts the entry list once, and the widget-building override lays out
 * only the current page from that list each time it runs. Every screen keeps its parent and
 * returns to it on close, so moving between screens works like a stack.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.forge.ForgeConfigUpdates;
import com.sx.sporeaimod.forge.TranslatableEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

public class AIConfigurationSectionScreen extends Screen {

    private final Screen parent;
    private final String section;
    /**
     * When true, an Economy_Costs entry opens as a plain nested section instead of
     * UnitEconomyConfigScreen; this class only ever creates child screens with false.
     */
    private final boolean rawSection;
    /**
     * Copy of the section's key/value pairs, taken at construction, then filtered and sorted by
     * key; each value is either a nested UnmodifiableConfig section or a
     * ForgeConfigSpec.ConfigValue leaf.
     */
    private final List<Map.Entry<String, Object>> entries;

    /**
     * Zero-based page index, kept across rebuilds and clamped again whenever the number of rows
     * per page changes.
     */
    private int page;
    private int rowsPerPage;

    public AIConfigurationSectionScreen(Screen parent) { this(parent, "", false); }

    public AIConfigurationSectionScreen(Screen parent, String section, boolean rawSection) {
        // The title uses only the last dotted segment of the path, so "Economy.Costs" gets
        // label("Costs"); with no dot, lastIndexOf returns -1 and the whole string is used.
        super(section.isEmpty() ? Component.m_237113_("Spore AI") : label(section.substring(section.lastIndexOf('.') + 1)));
        this.parent = parent;
        this.section = section;
        this.rawSection = rawSection;
        UnmodifiableConfig values = section.isEmpty()
                ? HiveConfig.SPEC.getValues()
                : HiveConfig.SPEC.getValues().get(section);
        // Copied into a mutable list so entries can be removed, added and sorted without changing
        // the config itself.
        entries = new ArrayList<>(values.valueMap().entrySet());
        // enableAI is hidden inside the AI section, while coreRaid and Challenges are hidden at
        // the root; coreRaid shows up again under War below.
        if ("AI".equals(section)) entries.removeIf(e -> "enableAI".equals(e.getKey()));

        if (section.isEmpty()) entries.removeIf(e -> "coreRaid".equals(e.getKey()));

        if (section.isEmpty()) entries.removeIf(e -> "Challenges".equals(e.getKey()));

        // The raid settings are listed inside the War section.
        if ("War".equals(section)) {
            UnmodifiableConfig raid = HiveConfig.SPEC.getValues().get("coreRaid");
            if (raid != null) entries.add(Map.entry("coreRaid", raid));
        }
        // Rows are sorted by key so their order is stable, and the injected coreRaid entry sorts
        // in among War's own keys.
        entries.sort(Comparator.comparing(Map.Entry::getKey));
        // aiProviderPreset is removed in every section, after sorting.
        entries.removeIf(e -> "aiProviderPreset".equals(e.getKey()));
    }

    @Override
    protected void m_7856_() {
        // Each row takes 28 pixels and 90 are kept for the title and footer; for example, f_96544_
        // of 300 gives (300-90)/28 = 7 rows, and very small values still give one row.
        rowsPerPage = Math.max(1, (f_96544_ - 90) / 28);
        // Keeps page within range after a resize: 15 entries at 7 rows give a last page of
        // (15-1)/7 = 2, and with no entries the page becomes 0.
        page = Math.min(page, Math.max(0, (entries.size() - 1) / rowsPerPage));
        // Rows are centred, at most 460 wide, with a 16-pixel margin on narrow screens; for
        // example, f_96543_ of 400 gives x = 200 - min(230, 184) = 16 and width 368.
        int x = f_96543_ / 2 - Math.min(230, f_96543_ / 2 - 16);
        int width = f_96543_ - x * 2;
        // end is exclusive, so the last page may be only partly filled.
        int end = Math.min(entries.size(), (page + 1) * rowsPerPage);
        for (int i = page * rowsPerPage; i < end; i++) {
            Map.Entry<String, Object> entry = entries.get(i);
            String key = entry.getKey();
            // The injected coreRaid entry belongs to the root, so its path stays "coreRaid" even
            // inside War; all other paths join the section and the key with a dot.
            String path = "coreRaid".equals(key) ? "coreRaid" : (section.isEmpty() ? key : section + "." + key);
            int y = 38 + (i - page * rowsPerPage) * 28;
            // Leaf rows show their current value after a colon, and nested sections show a >
            // marker instead.
            String suffix = entry.getValue() instanceof ForgeConfigSpec.ConfigValue<?> value
                    ? " : " + displayValue(value.get())
                    : "  >";
            var button = Button.m_253074_(
                    "Personality".equals(key)
                            ? Component.m_237115_("spore_ai.text.586f852351b5")
                            : label(path.startsWith("coreRaid.") ? path : key).m_6881_().m_130946_(suffix),
                    b -> openEntry(key, path, entry.getValue()))
                    .m_252987_(x, y, width, 22)
                    .m_253136_();
            if (entry.getValue() instanceof ForgeConfigSpec.ConfigValue) {
                // Only leaves whose spec has a comment get a tooltip; a translation of the spec's
                // translation key plus ".tooltip" is preferred, and the raw comment text is the
                // fallback.
                ForgeConfigSpec.ValueSpec spec = HiveConfig.SPEC.getSpec().get(path);
                if (spec != null && spec.getComment() != null) {
                    String tooltipKey = spec.getTranslationKey() + ".tooltip";
                    button.m_257544_(Tooltip.m_257550_(I18n.m_118936_(tooltipKey) ? Component.m_237115_(tooltipKey) : Component.m_237113_(spec.getComment())));
                }
            }
            // Personality editing requires a loaded world.
            if ("Personality".equals(key) && f_96541_ != null && f_96541_.f_91073_ == null) {
                // The button is disabled rather than left out, so the rows below keep their
                // positions.
                button.f_93623_ = false;
            }
            m_142416_(button);
        }

        // The paging buttons change page and then call m_232761_; previous is enabled only after
        // the first page, and next only while entries remain past end.
        var previous = m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> { page--; m_232761_(); })
                .m_252987_(x, f_96544_ - 30, 36, 20).m_253136_());
        previous.f_93623_ = page > 0;
        var next = m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> { page++; m_232761_(); })
                .m_252987_(f_96543_ - x - 36, f_96544_ - 30, 36, 20).m_253136_());
        next.f_93623_ = end < entries.size();
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 70, f_96544_ - 30, 140, 20).m_253136_());
    }

    /**
     * TranslatableEnum values show their translated name and anything else goes through
     * String.valueOf, so null shows as "null"; text longer than 64 characters is cut to 61 plus
     * "...", which is 64 in all.
     */
    private static String displayValue(Object value) {
        String text = value instanceof TranslatableEnum enumValue
                ? enumValue.getTranslatedName().getString()
                : String.valueOf(value);
        return text.length() > 64 ? text.substring(0, 61) + "..." : text;
    }

    /**
     * Uses the translation spore_ai.configuration.<key> when one exists, otherwise shows the key
     * itself as literal text.
     */
    private static Component label(String key) {
        String translation = "spore_ai.configuration." + key;
        return I18n.m_118936_(translation)
                ? Component.m_237115_(translation)
                : Component.m_237113_(key);
    }

    /**
     * Nested sections are routed by key: DeepSeek, War, Economy_Costs (unless rawSection) and
     * Personality get dedicated screens, and any other section opens a nested screen of this class
     * with its full path. Leaf values open ValueEditor; any other value does nothing.
     */
    private void openEntry(String key, String path, Object value) {
        if (f_96541_ == null) return;
        if (value instanceof UnmodifiableConfig) {
            if ("DeepSeek".equals(key)) f_96541_.m_91152_(new AIConfigScreen(this));
            else if ("War".equals(key)) f_96541_.m_91152_(new WarConfigurationSectionScreen(this));
            else if ("Economy_Costs".equals(key) && !rawSection) f_96541_.m_91152_(new UnitEconomyConfigScreen(this));
            else if ("Personality".equals(key)) {
                // Personality opens only when f_91073_ is set, the same check that disables its
                // button during layout.
                if (f_96541_.f_91073_ != null) f_96541_.m_91152_(new MindPersonalityScreen());
            } else {
                f_96541_.m_91152_(new AIConfigurationSectionScreen(this, path, false));
            }
        } else if (value instanceof ForgeConfigSpec.ConfigValue<?> configValue) {
            f_96541_.m_91152_(new ValueEditor(this, path, configValue));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Draws the background first, then the title centred at y 15, then the widgets through
        // super so they appear on top.
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 15, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(parent); }

    /**
     * Single-line editor for one config leaf; the typed text is parsed by the runtime type of the
     * value's current content, and the spec only validates the result.
     */
    private static final class ValueEditor extends Screen {
        private static final Gson GSON = new Gson();
        private final Screen parent;
        private final String path;
        private final ForgeConfigSpec.ConfigValue<?> value;
        private EditBox input;
        /**
         * Stays empty until a save fails, then is drawn in red below the input.
         */
        private Component error = Component.m_237119_();

        ValueEditor(Screen parent, String path, ForgeConfigSpec.ConfigValue<?> value) {
            super(Component.m_237113_(path));
            this.parent = parent;
            this.path = path;
            this.value = value;
        }

        @Override
        protected void m_7856_() {
            input = new EditBox(f_96547_, 20, f_96544_ / 2 - 20, f_96543_ - 40, 22, f_96539_);
            input.m_94199_(32767);
            Object current = value.get();
            // Lists are shown as JSON arrays so that save can parse the same text back; all other
            // values use String.valueOf.
            input.m_94144_(current instanceof List ? GSON.toJson(current) : String.valueOf(current));
            m_142416_(input);
            m_264313_(input);
            m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> save())
                    .m_252987_(f_96543_ / 2 - 105, f_96544_ - 35, 100, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_())
                    .m_252987_(f_96543_ / 2 + 5, f_96544_ - 35, 100, 20).m_253136_());
        }

        /**
         * Any parse error, spec rejection or exception thrown while saving ends in the catch,
         * which sets the error text and keeps the editor open; a successful save returns to the
         * parent.
         */
        private void save() {
            try {
                String raw = input.m_94155_();
                Object current = value.get();
                Object parsed;
                if (current instanceof Boolean) {
                    // Only "true" or "false" in any case is accepted, because Boolean.parseBoolean
                    // alone would turn every other text into false.
                    if (!raw.equalsIgnoreCase("true") && !raw.equalsIgnoreCase("false")) throw new IllegalArgumentException();
                    parsed = Boolean.parseBoolean(raw);
                } else if (current instanceof Integer) parsed = Integer.valueOf(raw);
                else if (current instanceof Long) parsed = Long.valueOf(raw);
                else if (current instanceof Double) parsed = Double.valueOf(raw);
                else if (current instanceof Enum<?> enumValue) {
                    // The text must match an enum constant name exactly, including case.
                    parsed = Enum.valueOf(enumValue.getDeclaringClass(), raw);
                } else if (current instanceof List) {
                    List<Object> values = new ArrayList<>();
                    // Only a JSON array of primitives is accepted, so nested arrays or objects
                    // fail. Numbers stay Gson Number values rather than the list's original
                    // element type, and spec.test decides whether they pass.
                    for (var element : JsonParser.parseString(raw).getAsJsonArray()) {
                        if (!element.isJsonPrimitive()) throw new IllegalArgumentException();
                        var primitive = element.getAsJsonPrimitive();
                        values.add(primitive.isBoolean() ? primitive.getAsBoolean()
                                : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString());
                    }
                    parsed = values;
                } else parsed = raw;

                ForgeConfigSpec.ValueSpec spec = HiveConfig.SPEC.getSpec().get(path);
                // The spec's own validation is the final check, and a path with no spec is
                // rejected as well.
                if (spec == null || !spec.test(parsed)) throw new IllegalArgumentException();

                // The raw cast is needed because the wildcard type parameter of value won't accept
                // an Object argument to set.
                ForgeConfigUpdates.save(HiveConfig.SPEC, () -> ((ForgeConfigSpec.ConfigValue) value).set(parsed));
                m_7379_();
            } catch (Exception ignored) {
                error = Component.m_237115_("spore_ai.text.c8d934fa2222");
            }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            m_280273_(graphics);
            graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xFFFFFF);
            // A hint line is drawn only when the value being edited is a list.
            if (value.get() instanceof List<?>) {
                graphics.m_280653_(f_96547_, Component.m_237115_("spore_ai.text.502a21006a9f"),
                        f_96543_ / 2, f_96544_ / 2 + 15, 0xBBBBBB);
            }
            graphics.m_280653_(f_96547_, error, f_96543_ / 2, f_96544_ / 2 + 32, 0xFF7777);
            super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        }

        @Override
        public void m_86600_() { input.m_94120_(); }

        @Override
        public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(parent); }
    }
}
