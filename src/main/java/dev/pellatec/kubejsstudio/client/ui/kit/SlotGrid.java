package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.kubejsstudio.client.files.CodeFormat;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A grid of hand-drawn slots for recipe items and fluids. Each slot holds a
 * plain string value: an id, a {@code #tag}, pipe-joined alternatives, or raw
 * JSON for ingredients that cannot be edited here.
 */
public final class SlotGrid extends UIElement {

    /** Slot size and the distance between neighbouring slots, in pixels. */
    public static final int SLOT = 18;
    /**
     * Slot size plus a 2 px gap. Grid size is maxCol * STEP + SLOT, so three columns (maxCol 2)
     * give 2 * 20 + 18 = 58 px.
     */
    public static final int STEP = 20;

    public enum Role {
        INPUT,
        OUTPUT,
        FLUID_IN,
        FLUID_OUT,
        GENERIC
    }

    private final List<Slot> slots = new ArrayList<>();
    private boolean arrow;
    private int maxCol;
    private int maxRow;

    /**
     * Starts at one slot's size so a grid with no slots still takes 18 x 18.
     */
    public SlotGrid() {
        layout(l -> {
            l.width(SLOT);
            l.height(SLOT);
        });
    }

    /**
     * col and row are grid cells, not pixels. The grid grows to cover the furthest cell, so a slot
     * at (2, 1) makes it 58 x 38. maxCol and maxRow start at 0, so negative cells never grow it.
     * Two slots at the same cell are both kept and overlap.
     */
    public Slot addSlot(int col, int row, Role role, String registry, boolean allowTags) {
        var s = new Slot(col, row, role, registry, allowTags);
        slots.add(s);
        addChild(s);
        maxCol = Math.max(maxCol, col);
        maxRow = Math.max(maxRow, row);
        layout(l -> {
            l.width(maxCol * STEP + SLOT);
            l.height(maxRow * STEP + SLOT);
        });
        return s;
    }

    public SlotGrid showArrow(boolean on) {
        this.arrow = on;
        return this;
    }

    /**
     * This is the backing list itself. Adding to it skips addChild and the size update.
     */
    public List<Slot> slots() {
        return slots;
    }

    @Override
    public void drawBackgroundAdditional(GUIContext ctx) {
        if (!arrow) return;
        // Only the first output or fluid-output slot gets the arrow. Without one, nothing is
        // drawn.
        Slot out = null;
        for (var s : slots) {
            if (s.role == Role.OUTPUT || s.role == Role.FLUID_OUT) {
                out = s;
                break;
            }
        }
        if (out == null) return;
        Font font = Minecraft.getInstance().font;
        // Places the ">" 8 px left of that slot's left edge and 5 px down from its top.
        int x = Math.round(getContentX()) + out.col * STEP - 8;
        int y = Math.round(getContentY()) + out.row * STEP + 5;
        ctx.graphics.drawString(font, ">", x, y, Palette.current().textDim(), false);
    }

    // ---------------------------------------------------------------------
    // Dragging across slots
    // ---------------------------------------------------------------------

    /** What a drag across slots does to the slots it touches. */
    private enum Drag {
        COPY, // copies the origin's value onto each touched slot
        SELECT, // selects touched slots, then one pick fills them all
        CLEAR // clears every touched slot
    }

    /*
     * Drag state is static because only one drag exists at a time. A left
     * press on a filled slot copies, on an empty slot selects; a right press
     * clears. Touching fewer than two slots leaves the click to act alone.
     */
    private static Slot dragFrom;
    /**
     * The origin is always the first entry, so a drag that never leaves it has size 1. Being
     * static, this list may also take slots of another SlotGrid, since accepts checks only
     * enabled, role and registry.
     */
    private static final List<Slot> dragTouched = new ArrayList<>();
    private static Drag dragMode;
    /**
     * Set by endDrag and cleared on every press, so it suppresses at most the click that ends a
     * drag.
     */
    private static boolean skipClick;

    private static final Gson JSON = new Gson();

    /** Tag members per registry and tag, so they are not looked up every frame. */
    private static final Map<String, List<ItemStack>> tagCache = new HashMap<>();

    /**
     * The cache is static and shared by all grids. Call this after a data reload so tag members
     * are fetched again.
     */
    public static void dataReloaded() {
        tagCache.clear();
    }

    private static void beginDrag(Slot origin, Drag mode) {
        dragFrom = origin;
        dragMode = mode;
        dragTouched.clear();
        dragTouched.add(origin);
        // A copy drag leaves the origin unhighlighted. Select and clear drags tint it like every
        // slot they touch.
        origin.selected = mode != Drag.COPY;
        origin.startDrag(null, null);
    }

    private static void dragOver(Slot slot) {
        // Both dragEnter and dragPerform land here. The contains check keeps a slot from being
        // handled twice, and slots of another role or registry are passed over.
        if (dragFrom == null || dragTouched.contains(slot) || !dragFrom.accepts(slot)) return;
        dragTouched.add(slot);
        if (dragMode == Drag.COPY) {
            // Copies are written as the pointer passes, so onChange fires per slot mid-drag.
            // Select and clear only mark the slot and wait for endDrag.
            slot.commit(dragFrom.value);
        } else {
            slot.selected = true;
        }
    }

    private static void endDrag(Slot origin) {
        // Only the slot that began the drag may end it.
        if (dragFrom != origin) return;
        // Takes a snapshot and resets state before any commit. onChange callbacks then see no drag
        // in progress, and the picker keeps its own list after later drags reuse dragTouched.
        List<Slot> touched = List.copyOf(dragTouched);
        Drag mode = dragMode;
        dragFrom = null;
        dragTouched.clear();
        for (var s : touched) s.selected = false;
        // With fewer than two slots, the press was a plain click and onClick handles it.
        if (touched.size() < 2) return;
        // The drag handled the gesture; the following click must not.
        skipClick = true;
        if (mode == Drag.CLEAR) {
            for (var s : touched) s.clear();
        } else if (mode == Drag.SELECT) {
            // Uses the origin's registry and tag setting. Every target passed accepts against the
            // origin, so they share both.
            origin.pickInto(touched);
        }
    }

    /**
     * One slot. Left-click picks, shift-click appends an alternative,
     * ctrl-click edits components, right-click clears.
     */
    public final class Slot extends UIElement {
        private final Role role;
        private final String registry;
        private final boolean allowTags;
        private final int col;
        private final int row;
        /**
         * Never null: setValue and commit both map null to "".
         */
        private String value = "";
        private String label;
        private Runnable onChange = () -> {};
        private BooleanSupplier hasData;
        private Runnable editData;
        private boolean hovered;
        private boolean enabled = true;
        private boolean selected;

        private Slot(int col, int row, Role role, String registry, boolean allowTags) {
            this.col = col;
            this.row = row;
            this.role = role;
            // A null registry falls back to "fluid" for fluid roles and "item" for the rest.
            this.registry = registry == null ? (fluid() ? "fluid" : "item") : registry;
            this.allowTags = allowTags;
            this.label = defaultLabel();
            layout(l -> {
                l.positionType(TaffyPosition.ABSOLUTE);
                l.left(col * STEP);
                l.top(row * STEP);
                l.width(SLOT);
                l.height(SLOT);
            });
            addEventListener("mouseEnter", e -> hovered = true);
            addEventListener("mouseLeave", e -> hovered = false);
            addEventListener("mouseDown", e -> onPress(e.button));
            addEventListener("mouseClick", e -> onClick(e.button, Screen.hasShiftDown(), Screen.hasControlDown()));
            addEventListener("dragEnter", e -> dragOver(this));
            addEventListener("dragPerform", e -> dragOver(this));
            addEventListener("dragEnd", e -> endDrag(this));
            addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(tooltip(), null, null, null));
        }

        public String getValue() {
            return value;
        }

        /**
         * Does not fire onChange. User edits go through commit instead.
         */
        public Slot setValue(String v) {
            this.value = v == null ? "" : v;
            return this;
        }

        public Slot label(String text) {
            this.label = text;
            return this;
        }

        public Slot onChange(Runnable r) {
            this.onChange = r == null ? () -> {} : r;
            return this;
        }

        /** Output-slot data editor: draws a marker when data is set and opens the editor on ctrl-click. */
        public Slot dataEditor(BooleanSupplier has, Runnable open) {
            this.hasData = has;
            this.editData = open;
            return this;
        }

        public Slot setEnabled(boolean on) {
            this.enabled = on;
            return this;
        }

        public Role role() {
            return role;
        }

        private boolean fluid() {
            return role == Role.FLUID_IN || role == Role.FLUID_OUT;
        }

        private boolean ingredient() {
            return role == Role.INPUT;
        }

        private String defaultLabel() {
            return switch (role) {
                case OUTPUT -> "Result";
                case FLUID_IN -> "Fluid input";
                case FLUID_OUT -> "Fluid result";
                default -> "Ingredient";
            };
        }

        /**
         * The only path that fires onChange.
         */
        private void commit(String v) {
            this.value = v == null ? "" : v;
            onChange.run();
        }

        private void clear() {
            // Clearing a slot that is already blank fires no onChange.
            if (!value.isBlank()) commit("");
        }

        private void onPress(int button) {
            // Reset before the enabled check, so a stale flag from an earlier drag never swallows
            // this click.
            skipClick = false;
            if (!enabled) return;
            // A right press starts a clearing drag; a plain left press copies
            // a filled slot or selects from an empty one.
            if (button == 1) {
                beginDrag(this, Drag.CLEAR);
            } else if (button == 0 && !Screen.hasShiftDown() && !Screen.hasControlDown()) {
                beginDrag(this, value.isBlank() ? Drag.SELECT : Drag.COPY);
            }
        }

        private void onClick(int button, boolean shift, boolean ctrl) {
            if (!enabled || skipClick) return;
            if (button == 1) {
                clear();
            } else if (button == 0) {
                // Fluid slots always open the picker. Ctrl-click on a filled
                // slot edits components; shift-click on a filled ingredient
                // appends an alternative.
                if (fluid()) {
                    openPicker(false);
                } else {
                    boolean filled = !value.isBlank();
                    // Ingredients go to the component editor first. Other filled slots with an
                    // editor (outputs) use editData. Blank slots fall through to the picker.
                    if (ctrl && ingredient() && filled) openData();
                    else if (ctrl && editData != null && filled) editData.run();
                    else openPicker(shift && ingredient() && filled && !isOpaque(value));
                }
            }
        }

        private void openPicker(boolean append) {
            var target = getModularUI().ui.rootElement;
            EntryPicker.show(target, registry, allowTags, id -> applyPick(id, append), !append);
        }

        /** One pick applied to every slot of a drag selection. */
        private void pickInto(List<Slot> targets) {
            // Replaces every target's value with the one pick. Nothing is appended.
            EntryPicker.show(getModularUI().ui.rootElement, registry, allowTags,
                    id -> { for (var s : targets) s.commit(id); }, true);
        }

        // Same role and same registry - fluid #tags are not item #tags.
        private boolean accepts(Slot other) {
            return other.enabled && other.role == role && other.registry.equals(registry);
        }

        /** Whether another enabled slot of the same role exists in this grid. */
        private boolean hasPeers() {
            for (var s : slots) if (s != this && s.enabled && s.role == role) return true;
            return false;
        }

        private void applyPick(String id, boolean append) {
            if (append) {
                // Append: a blank slot takes the id alone, and an id already present is ignored
                // without onChange. "a" plus "#b" becomes "a|#b".
                if (value.isBlank()) commit(id);
                else if (!hasPart(value, id)) commit(value + "|" + id);
            } else {
                commit(id);
            }
        }

        private void openData() {
            JsonObject comp = DataIngredient.as(value);
            // A value that already carries components is unwrapped to its base, so editing changes
            // the data and keeps the item.
            String base = comp != null ? parseIngredient(DataIngredient.base(comp)) : value;
            // Does nothing for raw JSON, a blank base, or a base DataIngredient will not take
            // components for.
            if (base == null || base.isBlank() || isOpaque(base) || !DataIngredient.canAttach(base)) return;
            String existing = comp != null ? DataIngredient.data(comp) : "{}";
            // The strict flag of existing component data is carried into the rebuilt value.
            boolean strict = comp != null && DataIngredient.strict(comp);
            ItemDataDialog.show(getModularUI().ui.rootElement, existing,
                    saved -> applyData(base, strict, saved));
        }

        // An empty editor removes the components rather than storing "{}".
        private void applyData(String base, boolean strict, String data) {
            if (DataIngredient.isEmpty(data)) {
                commit(base); // no components = plain ingredient
                return;
            }
            JsonObject built = DataIngredient.build(base, data, strict);
            // If building fails, nothing is committed and the old value stays.
            if (built != null) commit(JSON.toJson(built));
        }


        @Override
        public void drawBackgroundAdditional(GUIContext ctx) {
            GuiGraphics g = ctx.graphics;
            Font font = Minecraft.getInstance().font;
            int x = Math.round(getContentX());
            int y = Math.round(getContentY());

            inset(g, x, y);
            if (fluid()) {
                drawFluid(g, font, x, y);
            } else if (role == Role.OUTPUT) {
                drawOutput(g, font, x, y);
            } else {
                drawItem(g, font, x, y);
            }
            // Hover tint inside the border plus an accent outline. Disabled
            // slots show no hover; selected slots stay tinted during a drag.
            if (selected || hovered && enabled) {
                var p = Palette.current();
                g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, p.slotHoverFill());
                g.renderOutline(x, y, SLOT, SLOT, p.accent());
            }
        }

        private void drawFluid(GuiGraphics g, Font font, int x, int y) {
            var p = Palette.current();
            if (value.isBlank()) {
                // At +6, +5 a single glyph sits near the middle of the 18 px slot. The other
                // glyphs below use the same offset.
                g.drawString(font, "~", x + 6, y + 5, p.textMuted(), false);
            } else if (!resolves(value)) {
                // Unknown fluid ids get a red "!" instead of looking empty.
                g.drawString(font, "!", x + 6, y + 5, p.error(), false);
            }
            else if (value.startsWith("#")) g.drawString(font, "#", x + 6, y + 5, p.warn(), false);
            else {
                ItemStack ic = GameState.iconFor("fluid", value);
                // The id is registered but has no icon to render.
                if (ic.isEmpty()) g.drawString(font, "?", x + 6, y + 5, p.warn(), false);
                else g.renderItem(ic, x + 1, y + 1);
            }
        }

        private void drawOutput(GuiGraphics g, Font font, int x, int y) {
            if (value.isBlank()) return;
            if (resolves(value)) g.renderItem(icon(value), x + 1, y + 1);
            else g.drawString(font, "!", x + 6, y + 5, Palette.current().error(), false);
            // A "*" in the corner marks a result that carries data.
            if (hasData != null && hasData.getAsBoolean()) {
                g.pose().pushPose();
                // Lifts the marker in front of the item icon drawn before it.
                g.pose().translate(0, 0, 170);
                g.drawString(font, "*", x + SLOT - 7, y - 1, Palette.current().synLit(), true);
                g.pose().popPose();
            }
        }

        private void drawItem(GuiGraphics g, Font font, int x, int y) {
            if (value.isBlank()) return;
            var p = Palette.current();
            JsonObject comp = DataIngredient.as(value);
            String base = comp != null ? parseIngredient(DataIngredient.base(comp)) : value;
            // base is null when the wrapped ingredient is missing, blank or an empty list.
            if (base == null || isOpaque(base)) { // custom ingredient: glyph only
                g.drawString(font, "?", x + 6, y + 5, p.error(), false);
                return;
            }
            // Tags and alternatives cycle through their members with a "#"
            // or "+" badge; a single id shows its item, or a red "!" when it
            // is not registered.
            if (base.startsWith("#") || base.contains("|")) {
                String badge = base.contains("|") ? "+" : "#";
                List<ItemStack> members = displayStacks(base);
                if (members.isEmpty()) {
                    // Nothing to show: a known but empty value keeps its
                    // badge, an unregistered one gets a red "!".
                    boolean known = resolves(base);
                    g.drawString(font, known ? badge : "!", x + 6, y + 5, known ? p.warn() : p.error(), false);
                } else {
                    // Shows a new member every 900 ms. With 3 members a full cycle takes 2.7 s.
                    // Unregistered parts of a mix are skipped, not shown.
                    g.renderItem(members.get((int) ((System.currentTimeMillis() / 900) % members.size())), x + 1, y + 1);
                    g.pose().pushPose();
                    // Puts the badge in front of the cycling icon.
                    g.pose().translate(0, 0, 160);
                    g.drawString(font, badge, x + 1, y + 1, p.warn(), true);
                    g.pose().popPose();
                }
            } else if (resolves(base)) {
                g.renderItem(icon(base), x + 1, y + 1);
            } else {
                g.drawString(font, "!", x + 6, y + 5, p.error(), false);
            }
            // A "*" in the corner marks an ingredient with components.
            if (comp != null) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 170); // above the icon
                g.drawString(font, "*", x + SLOT - 7, y - 1, p.synLit(), true);
                g.pose().popPose();
            }
        }

        private ItemStack icon(String id) {
            return GameState.iconFor(registry, id);
        }

        /** Every id and tag in the value must exist in the slot's registry. */
        private boolean resolves(String v) {
            return unresolved(v).isEmpty();
        }

        /**
         * Splits on a literal "|" and skips blank parts, so "a||b" checks two ids. A blank value
         * gives an empty list and counts as resolved.
         */
        private List<String> unresolved(String v) {
            List<String> bad = new ArrayList<>();
            for (String part : v.split("\\|")) {
                if (part.isBlank()) continue;
                boolean ok = part.startsWith("#") ? GameState.tagExists(registry, part) : GameState.idInRegistry(registry, part);
                if (!ok) bad.add(part);
            }
            return bad;
        }

        /** All stacks a value may stand for: each listed id and the members of each #tag. */
        private List<ItemStack> displayStacks(String v) {
            // Unregistered ids and empty tags add nothing. An item listed twice appears twice in
            // the cycle.
            List<ItemStack> out = new ArrayList<>();
            for (String part : v.split("\\|")) {
                if (part.isBlank()) continue;
                if (part.startsWith("#")) {
                    out.addAll(tagStacks(registry, part));
                } else {
                    ItemStack st = icon(part);
                    if (!st.isEmpty()) out.add(st);
                }
            }
            return out;
        }

        private List<Component> tooltip() {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(label).withStyle(ChatFormatting.YELLOW));
            if (fluid()) {
                fluidTooltip(lines);
                return lines;
            }
            if (value.isBlank()) {
                if (enabled)
                    lines.add(Component.literal(role == Role.OUTPUT ? "Left-click to choose the result" : "Left-click to choose an item").withStyle(ChatFormatting.GRAY));
                if (ingredient() && allowTags) lines.add(Component.literal("Items and #tags supported").withStyle(ChatFormatting.GRAY));
                if (enabled && hasPeers())
                    lines.add(Component.literal("Drag across slots to fill them all at once").withStyle(ChatFormatting.GRAY));
                return lines;
            }

            // Component JSON is recognised only on ingredients. Outputs show their value as a
            // plain id.
            JsonObject comp = ingredient() ? DataIngredient.as(value) : null;
            if (comp != null) {
                String base = parseIngredient(DataIngredient.base(comp));
                lines.add(Component.literal("Item + components").withStyle(ChatFormatting.LIGHT_PURPLE));
                if (base != null)
                    lines.add(Component.literal("  " + base).withStyle(base.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
                appendJson(lines, DataIngredient.data(comp));
            } else if (ingredient() && isOpaque(value)) {
                lines.add(Component.literal("Custom ingredient").withStyle(ChatFormatting.GOLD));
                appendJson(lines, value);
            } else if (ingredient() && value.contains("|")) {
                String[] parts = value.split("\\|");
                lines.add(Component.literal("Any of " + parts.length).withStyle(ChatFormatting.AQUA));
                for (String p : parts) if (!p.isBlank())
                    lines.add(Component.literal("  " + p).withStyle(p.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
            } else if (value.startsWith("#")) {
                lines.add(Component.literal(value).withStyle(ChatFormatting.AQUA));
                List<ItemStack> members = tagStacks(registry, value);
                lines.add(Component.literal("Item tag - " + members.size() + (members.size() == 1 ? " item" : " items")).withStyle(ChatFormatting.GRAY));
                // Lists at most 8 members. A tag of 11 shows 8 lines plus "+3 more".
                int shown = Math.min(members.size(), 8);
                for (int i = 0; i < shown; i++)
                    lines.add(Component.literal("  " + GameState.idOf(members.get(i))).withStyle(ChatFormatting.DARK_AQUA));
                if (members.size() > shown)
                    lines.add(Component.literal("  +" + (members.size() - shown) + " more").withStyle(ChatFormatting.GRAY));
            } else {
                ItemStack st = icon(value);
                if (!st.isEmpty()) {
                    lines.add(st.getHoverName());
                    lines.add(Component.literal(value).withStyle(ChatFormatting.GRAY));
                } else {
                    lines.add(Component.literal(value).withStyle(ChatFormatting.GRAY));
                }
            }
            // Name the unregistered ids; component and custom values are not checked here.
            if (comp == null && !isOpaque(value)) {
                List<String> bad = unresolved(value);
                if (!bad.isEmpty())
                    lines.add(Component.literal("Not registered: " + String.join(", ", bad)).withStyle(ChatFormatting.RED));
            }
            if (enabled) {
                lines.add(Component.literal(hasPeers() ? "Right-click to clear, drag to clear several"
                        : "Right-click to clear").withStyle(ChatFormatting.GRAY));
                if (hasPeers()) lines.add(Component.literal("Drag onto other slots to copy this").withStyle(ChatFormatting.GRAY));
                // Mirrors the ctrl and shift branches of onClick, so the hints match what a click
                // does.
                if (ingredient() && comp != null) lines.add(Component.literal("Ctrl-click to edit components").withStyle(ChatFormatting.GRAY));
                else if (ingredient() && !isOpaque(value)) {
                    lines.add(Component.literal("Shift-click to add an option").withStyle(ChatFormatting.GRAY));
                    if (DataIngredient.canAttach(value)) lines.add(Component.literal("Ctrl-click to add components").withStyle(ChatFormatting.GRAY));
                } else if (editData != null) {
                    String verb = hasData != null && hasData.getAsBoolean() ? "Ctrl-click to edit " : "Ctrl-click to add ";
                    lines.add(Component.literal(verb + "components").withStyle(ChatFormatting.GRAY));
                }
            }
            return lines;
        }

        private void fluidTooltip(List<Component> lines) {
            if (value.isBlank()) {
                if (enabled) lines.add(Component.literal("Left-click to choose a fluid").withStyle(ChatFormatting.GRAY));
                if (allowTags) lines.add(Component.literal("Fluid #tags supported").withStyle(ChatFormatting.GRAY));
            } else {
                lines.add(Component.literal(value).withStyle(value.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
                if (!resolves(value)) lines.add(Component.literal("Not registered: " + value).withStyle(ChatFormatting.RED));
                if (enabled) lines.add(Component.literal("Right-click to clear").withStyle(ChatFormatting.GRAY));
            }
        }

        private void appendJson(List<Component> lines, String json) {
            if (Screen.hasShiftDown()) {
                // If formatting throws, the value is shown unformatted on one line.
                try {
                    for (String ln : CodeFormat.prettyJson(json).split("\n"))
                        lines.add(Component.literal(ln).withStyle(ChatFormatting.GRAY));
                } catch (RuntimeException e) {
                    lines.add(Component.literal(json).withStyle(ChatFormatting.GRAY));
                }
            } else {
                // Cut at 56 characters: an 80-character value shows its first 56 followed by
                // "...", plus the Shift hint.
                lines.add(Component.literal(json.length() > 56 ? json.substring(0, 56) + "..." : json).withStyle(ChatFormatting.GRAY));
                if (json.length() > 56) lines.add(Component.literal("Hold Shift for full").withStyle(ChatFormatting.GRAY));
            }
        }
    }

    private static final int ITEM_DEPTH = 150;

    /** Slot frame: background, edge outline and a shaded top and left inner edge. */
    private static void inset(GuiGraphics g, int x, int y) {
        var p = Palette.current();
        g.fill(x, y, x + SLOT, y + SLOT, p.slotBg());
        g.renderOutline(x, y, SLOT, SLOT, p.slotEdge());
        g.fill(x + 1, y + 1, x + SLOT - 1, y + 2, 0x55000000);
        g.fill(x + 1, y + 1, x + 2, y + SLOT - 1, 0x33000000);
    }

    /** Cached per registry and tag; the cache is dropped when it grows past 2048 entries. */
    private static List<ItemStack> tagStacks(String registry, String tag) {
        // Drops the whole cache rather than single entries, and later lookups refill it. Keys join
        // registry and tag with a space, for example "item #x".
        if (tagCache.size() > 2048) tagCache.clear();
        return tagCache.computeIfAbsent(registry + " " + tag, k -> GameState.tagStacks(registry, tag));
    }

    private static boolean hasPart(String value, String id) {
        // Matches whole parts only, so "a" is not found in "ab|c".
        for (String p : value.split("\\|")) if (p.equals(id)) return true;
        return false;
    }

    /** Raw JSON values (objects or arrays) that the slot shows but cannot edit as ids. */
    private static boolean isOpaque(String s) {
        // Looks only at the first character, so JSON with leading whitespace is not counted as
        // opaque. A null value is not opaque.
        return s != null && (s.startsWith("{") || s.startsWith("["));
    }

    // ---------------------------------------------------------------------
    // Recipe JSON -> value
    // ---------------------------------------------------------------------

    /**
     * Turns an ingredient element into a slot value: a bare id string,
     * {@code {"item"}} as the id, {@code {"tag"}} as {@code #tag}, a list of
     * plain entries as pipe-joined alternatives, and any other object or
     * list as its raw JSON. {@code null} for missing, blank or empty input.
     */
    private static String parseIngredient(JsonElement el) {
        if (el == null) return null;
        if (el.isJsonPrimitive()) {
            String s = el.getAsString();
            return s.isBlank() ? null : s;
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // Only single-key objects become ids. An object holding "item" plus any other key
            // stays raw JSON.
            if (o.size() == 1 && o.has("item")) return o.get("item").getAsString();
            if (o.size() == 1 && o.has("tag")) return "#" + o.get("tag").getAsString();
            return el.toString();
        }
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            if (a.size() == 0) return null;
            List<String> parts = new ArrayList<>();
            for (JsonElement e : a) {
                String p = parseIngredient(e);
                // One opaque or empty element keeps the whole array as raw JSON, since "|" can
                // join only plain entries. ["a", {"tag":"b"}] becomes "a|#b".
                if (p == null || isOpaque(p)) return el.toString();
                parts.add(p);
            }
            return String.join("|", parts);
        }
        // JSON null gives null.
        return null;
    }
}
