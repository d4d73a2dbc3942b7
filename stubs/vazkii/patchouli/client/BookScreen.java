/*
 * Stand-in for Patchouli (a mod, not served): a book open at the first page of one of its entries,
 * read from the book's JSON in the resources (assets/<namespace>/patchouli_books/<book>/en_us/):
 * the entry names its page's template, whose custom components ("patchouli:custom") are made by
 * Gson from their JSON, as Patchouli does, and built at their x, y; the page's origin is the
 * window's. Other component types draw nothing here. The entry's name is the screen's title; the
 * book's text is black, in the default font.
 */
package vazkii.patchouli.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import vazkii.patchouli.api.IComponentRenderContext;
import vazkii.patchouli.api.ICustomComponent;

public class BookScreen extends Screen implements IComponentRenderContext {
    private final List<ICustomComponent> components = new ArrayList<>();
    private List<Component> tooltip = List.of();

    public BookScreen(ResourceLocation book, String entry) {
        this(book, json(folder(book) + "entries/" + entry + ".json"));
    }

    private BookScreen(ResourceLocation book, JsonObject entry) {
        super(Component.m_237115_(entry.get("name").getAsString()));
        JsonObject page = entry.getAsJsonArray("pages").get(0).getAsJsonObject();
        String template = ResourceLocation.m_135820_(page.get("type").getAsString()).path();
        for (JsonElement element : json(folder(book) + "templates/" + template + ".json").getAsJsonArray("components")) {
            JsonObject json = element.getAsJsonObject();
            if (!json.get("type").getAsString().equals("patchouli:custom")) continue;
            try {
                var component = (ICustomComponent) new Gson().fromJson(json, Class.forName(json.get("class").getAsString()));
                component.onVariablesAvailable(UnaryOperator.identity());
                component.build(json.get("x").getAsInt(), json.get("y").getAsInt(), 0);
                components.add(component);
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException("No component class " + json.get("class"), error);
            }
        }
    }

    private static String folder(ResourceLocation book) {
        return "assets/" + book.namespace() + "/patchouli_books/" + book.path() + "/en_us/";
    }

    private static JsonObject json(String resource) {
        try (Reader reader = new InputStreamReader(Objects.requireNonNull(BookScreen.class.getClassLoader()
                .getResourceAsStream(resource), resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Override
    protected void m_7856_() {
        components.forEach(component -> component.onDisplayed(this));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        tooltip = List.of();
        components.forEach(component -> component.render(g, this, partialTick, mouseX, mouseY));
        for (int i = 0; i < tooltip.size(); i++) g.m_280056_(f_96547_, tooltip.get(i).getString(), mouseX, mouseY + i * 9, 0xFFFFFF, false);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        return components.stream().anyMatch(component -> component.mouseClicked(this, x, y, button));
    }

    @Override public Screen getGui() { return this; }
    @Override public Style getFont() { return Style.EMPTY; }
    @Override public int getTextColor() { return 0; }
    @Override public void setHoverTooltipComponents(List<Component> tooltip) { this.tooltip = tooltip; }
}
