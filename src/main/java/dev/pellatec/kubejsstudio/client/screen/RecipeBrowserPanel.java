/*
 * Builds a searchable, sortable list of the loaded recipes and draws it as rows of a scrolling
 * list. refresh takes a snapshot of every recipe from GameState as an Entry, recording its type
 * path, namespace, result id, input ids and whether the apply pipeline manages it. refilter
 * rebuilds the visible list from that snapshot whenever the query, type filter, managed toggle or
 * sort changes. Rendering, tooltips and clicks all index into the filtered list, never the
 * snapshot. Left clicks hand the holder to onSelect, and right clicks copy its JSON and report the
 * id to onCopied.
 */
package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Scrolling recipe list with text, type and managed-only filters plus sorting.
 * Reads recipes via {@link GameState}; clicking an entry fires {@link #onSelect},
 * right-clicking copies the recipe's JSON.
 */
final class RecipeBrowserPanel extends ScrollPanel {
	enum Sort {
		ID_ASC("A-Z"), ID_DESC("Z-A"), TYPE("Type"), MOD("Mod"), MODIFIED("Modified");
		final String label;
		Sort(String label) { this.label = label; }
	}

	/**
	 * Holds every value that filtering, sorting and drawing read, so refilter works only from
	 * these strings; inputs is lowercased, while id, type and resultId keep their registry text.
	 */
	private record Entry(String id, String type, String namespace, String resultId,
						 String inputs, RecipeHolder<?> holder, boolean managed, boolean special) {}

	private final List<Entry> all = new ArrayList<>();
	private final List<Entry> filtered = new ArrayList<>();
	private String query = "";
	/**
	 * Compared by exact equality with Entry.type, which is only the type's path, such as
	 * "smelting" without its namespace.
	 */
	private String typeFilter = ""; // "" = all
	private boolean onlyManaged;
	private Sort sort = Sort.ID_ASC;

	Consumer<RecipeHolder<?>> onSelect = h -> {};
	Consumer<String> onCopied = id -> {};

	RecipeBrowserPanel() {
		super(11);
		refresh();
	}

	void refresh() {
		all.clear();
		MinecraftServer server = GameState.server();
		// Without a server, no id counts as managed and access stays null, so resultId gives ""
		// for every entry.
		Set<String> managed = server == null ? Set.of() : ApplyPipeline.managedRecipeIds(server);
		RegistryAccess.Frozen access = server == null ? null : server.registryAccess();
		for (RecipeHolder<?> h : GameState.recipes()) {
			// A type missing from the registry is shown and filtered as "?".
			ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(h.value().getType());
			String id = h.id().toString();
			// The namespace is the text before the first colon, so "foo:bar/baz" gives "foo"; an
			// id with no colon is given "minecraft".
			int c = id.indexOf(':');
			String ns = c < 0 ? "minecraft" : id.substring(0, c);
			all.add(new Entry(id, type == null ? "?" : type.getPath(), ns, resultId(h, access),
					inputsOf(h), h, managed.contains(id), isSpecial(h)));
		}
		refilter();
	}

	/** Dynamic/special recipes (special crafting, decorated pot) - deletable, not editable. */
	private static boolean isSpecial(RecipeHolder<?> h) {
		ResourceLocation ser = BuiltInRegistries.RECIPE_SERIALIZER.getKey(h.value().getSerializer());
		if (ser == null) return false;
		String p = ser.getPath();
		return p.startsWith("crafting_special_") || p.equals("crafting_decorated_pot");
	}

	/** Space-separated lowercase ids of the recipe's input items (best effort). */
	private static String inputsOf(RecipeHolder<?> h) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Ingredient ing : h.value().getIngredients()) {
				if (ing == null) continue;
				for (ItemStack st : ing.getItems()) {
					if (!st.isEmpty()) {
						sb.append(BuiltInRegistries.ITEM.getKey(st.getItem())).append(' ');
					}
				}
				// The limit is checked only after a whole ingredient is appended, so the text can
				// pass 4000 characters by one ingredient's ids.
				if (sb.length() > 4000) break;
			}
			return sb.toString().toLowerCase(Locale.ROOT);
		} catch (Exception e) {
			// If reading ingredients throws, the entry has empty inputs, so only a bare "in:"
			// token still matches it.
			return "";
		}
	}

	/** Output item id (best effort; some dynamic recipes have no fixed result). */
	private static String resultId(RecipeHolder<?> h, HolderLookup.Provider access) {
		if (access == null) return "";
		try {
			ItemStack out = h.value().getResultItem(access);
			if (out == null || out.isEmpty()) return "";
			return BuiltInRegistries.ITEM.getKey(out.getItem()).toString();
		} catch (Exception e) {
			return "";
		}
	}

	void setFilter(String q) {
		query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
		refilter();
	}

	void setTypeFilter(String type) {
		typeFilter = type == null ? "" : type;
		refilter();
	}

	void setManagedFilter(boolean only) {
		onlyManaged = only;
		refilter();
	}

	void setSort(Sort s) {
		this.sort = s;
		refilter();
	}

	String sortLabel() { return sort.label; }

	private void refilter() {
		filtered.clear();
		for (Entry e : all) {
			if (onlyManaged && !e.managed()) continue;
			if (!typeFilter.isEmpty() && !e.type().equals(typeFilter)) continue;
			if (matches(e)) filtered.add(e);
		}
		filtered.sort(comparator());
		// Scroll goes back to the top after every filter or sort change.
		scroll = 0;
	}

	private Comparator<Entry> comparator() {
		return switch (sort) {
			case ID_ASC -> Comparator.comparing(Entry::id);
			case ID_DESC -> Comparator.comparing(Entry::id).reversed();
			case TYPE -> Comparator.comparing(Entry::type).thenComparing(Entry::id);
			case MOD -> Comparator.comparing(Entry::namespace).thenComparing(Entry::id);
			// The key is !managed, and false sorts before true, so managed recipes come first,
			// each group ordered by id.
			case MODIFIED -> Comparator.<Entry, Boolean>comparing(e -> !e.managed()).thenComparing(Entry::id);
		};
	}

	private boolean matches(Entry e) {
		if (query.isEmpty()) return true;
		// Tokens are ANDed: "@create in:iron" keeps only entries whose namespace contains "create"
		// and whose inputs contain "iron". A token with no prefix searches the id, type and result
		// id. A prefix with nothing after it, such as "@", matches every entry.
		for (String tok : query.split("\\s+")) {
			if (tok.isEmpty()) continue;
			boolean ok;
			if (tok.startsWith("@")) ok = e.namespace().contains(tok.substring(1));
			else if (tok.startsWith("type:")) ok = e.type().contains(tok.substring(5));
			else if (tok.startsWith("in:")) ok = e.inputs().contains(tok.substring(3));
			else if (tok.startsWith("out:")) ok = e.resultId().contains(tok.substring(4));
			else ok = e.id().contains(tok) || e.type().contains(tok) || e.resultId().contains(tok);
			if (!ok) return false;
		}
		return true;
	}

	/** Distinct recipe types currently loaded, sorted. */
	List<String> distinctTypes() {
		Set<String> types = new TreeSet<>();
		for (Entry e : all) types.add(e.type());
		return new ArrayList<>(types);
	}

	int total() { return all.size(); }

	int shown() { return filtered.size(); }

	/** Hover tooltip for a row - full id plus type/output/status hints. */
	List<Component> tooltipFor(int index) {
		// index must lie in 0 to shown() - 1, or get throws.
		Entry e = filtered.get(index);
		List<Component> lines = new ArrayList<>();
		lines.add(Component.literal(e.id()));
		lines.add(Component.literal("Type: " + e.type()).withStyle(ChatFormatting.GRAY));
		if (!e.resultId().isEmpty()) {
			lines.add(Component.literal("Output: " + e.resultId()).withStyle(ChatFormatting.DARK_GRAY));
		}
		if (e.special()) {
			lines.add(Component.literal("Special recipe - can only be removed")
					.withStyle(ChatFormatting.RED));
		}
		if (e.managed()) {
			lines.add(Component.literal("Custom / overridden by KubeJS Studio")
					.withStyle(ChatFormatting.GREEN));
		}
		lines.add(Component.literal("Right-click: copy recipe JSON")
				.withStyle(ChatFormatting.DARK_GRAY));
		return lines;
	}

	// --- ScrollPanel base --------------------------------------------------

	@Override
	protected int rowCount() { return filtered.size(); }

	@Override
	protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY,
							 int rowW, boolean hovered, int mouseX, int mouseY) {
		Entry e = filtered.get(index);
		// Hover wins over every state colour; after that, a special recipe shows the error colour
		// even when it is also managed.
		int color = hovered ? Theme.ACCENT
				: e.special() ? Theme.ERROR
				: e.managed() ? Theme.SUCCESS : Theme.TEXT_DIM;
		// The id is cut to fit the row width, so long ids lose their tail without any marker.
		g.drawString(font, font.plainSubstrByWidth(e.id(), rowW), rowX, rowY + 2, color, false);
	}

	@Override
	protected void onRowClick(int index, double mouseX, double mouseY, int button) {
		Entry e = filtered.get(index);
		// Button 1 copies instead of selecting; when recipeToJson gives null, nothing is copied
		// and onCopied is not called.
		if (button == 1) {
			String json = GameState.recipeToJson(e.holder());
			if (json != null) {
				Minecraft.getInstance().keyboardHandler.setClipboard(json);
				onCopied.accept(e.id());
			}
			return;
		}
		onSelect.accept(e.holder());
	}
}
