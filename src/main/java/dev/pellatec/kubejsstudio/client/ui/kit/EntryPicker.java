package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;

import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Picker for one registry's entries (and its {@code #tags} when allowed), as a dialog over
 * {@code root}: the kit's {@link BrowserList} over {@link GameState}'s entries. A {@code single}
 * picker closes on the first pick; otherwise every pick is handed on until it is closed.
 */
public final class EntryPicker {

    private EntryPicker() {}

    public static void show(UIElement root, String registry, boolean allowTags, Consumer<String> onPick, boolean single) {
        var dialog = new Dialog(single ? "Pick from " + registry : "Add from " + registry);
        var list = new BrowserList(id -> {
            if (single) dialog.close();
            onPick.accept(id);
        }, id -> {});
        list.layout(l -> l.width(240f).height(170f));
        List<BrowserList.Entry> entries = new ArrayList<>();
        for (GameState.Entry e : GameState.entries(registry)) {
            // Entries without an icon are listed by their id.
            String label = e.icon().isEmpty() ? e.id() : e.icon().getHoverName().getString();
            entries.add(new BrowserList.Entry(e.id(), label, namespace(e.id()), e.icon(), false));
        }
        if (allowTags) {
            for (GameState.ItemTagOption t : GameState.tagOptions(registry))
                entries.add(new BrowserList.Entry(t.id(), t.id(), namespace(t.id().substring(1)), t.icons(), false));
        }
        list.setEntries(entries);
        dialog.content.addChildren(list, new Button().setText(single ? "Cancel" : "Done").setOnClick(dialog::close));
        dialog.show(root);
        list.focusSearch();
    }

    private static String namespace(String id) {
        int i = id.indexOf(':');
        return i < 0 ? "minecraft" : id.substring(0, i);
    }
}
