package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Dialog that edits an ingredient's component data: the components patch as a JSON object, as
 * {@link DataIngredient} holds it. Values given as SNBT strings (such as
 * {@code minecraft:custom_data}) are checked with {@link Snbt}. Save hands on the text only
 * while it checks out; blank text removes the components.
 */
public final class ItemDataDialog {

    private ItemDataDialog() {}

    public static void show(UIElement root, String existingData, Consumer<String> onSave) {
        var dialog = new Dialog("Item components (JSON)");
        var area = new TextArea();
        area.setText(existingData);
        area.layout(l -> l.width(240f).height(110f));
        var status = new Label();
        status.style(s -> s.color(0xFFFF8080));
        area.setTextResponder(t -> status.setText(orEmpty(error(t)), false));
        status.setText(orEmpty(error(existingData)), false);
        var buttons = new UIElement().layout(l -> l.flexDirection(FlexDirection.ROW).gapAll(4f));
        buttons.addChildren(new Button().setText("Save").setOnClick(() -> {
            if (error(area.getValue()) != null) return;
            dialog.close();
            onSave.accept(area.getValue());
        }), new Button().setText("Cancel").setOnClick(dialog::close));
        dialog.content.addChildren(area, status, buttons);
        dialog.show(root);
        area.focus();
    }

    /** Why {@code text} can't be saved, or null when it can. */
    private static String error(String text) {
        if (text == null || text.isBlank()) return null;
        JsonElement el;
        try {
            el = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return "Not valid JSON";
        }
        if (!el.isJsonObject()) return "Components must be a JSON object";
        for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString() || !v.getAsString().startsWith("{")) continue;
            String err = Snbt.error(Snbt.textOf(v.toString()));
            if (err != null) return e.getKey() + ": " + err;
        }
        return null;
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
