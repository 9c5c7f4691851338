package dev.pellatec.kubejsstudio.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.Window;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.files.CodeFormat;
import dev.pellatec.kubejsstudio.compat.Compat;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.CreateForms;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RecipeForms;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;
import dev.pellatec.kubejsstudio.core.serializer.DatapackSerializer;
import dev.pellatec.kubejsstudio.core.serializer.KubeJSSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.lwjgl.glfw.GLFW;

/** The recipe builder hub: form editor, recipe browser, pending queue. */
public final class WorkspaceScreen extends Screen {

    private static final int SLOT = 18, TITLE_H = 24, PAD = 8, RAIL = 16, SIDE_HEAD_H = 16,
            BOTTOM_BAR_H = 22, GAP = 10;
    /** Extra readable area between the screen edges and every panel. */
    private static final int MARGIN = 6;

    // Slot roles.
    private static final int ROLE_GRID = 0, ROLE_INPUT = 1, ROLE_RESULT = 2;
    /** Fluid input tank (create mixing / filling). Value is a fluid registry id or #tag. */
    private static final int ROLE_FLUID_IN = 3;
    /** Optional fluid output tank (create mixing / compacting / emptying). */
    private static final int ROLE_FLUID_OUT = 4;
    /** A (chance + count) bonus result slot, processing types only. */
    private static final int ROLE_EXTRA = 5;
    /** Item/fluid pickers float above the editable form fields. */
    private static final float POPUP_Z = 300f;

    // ---- form type -------------------------------------------------------

    private enum RType {
        SHAPED("Shaped"), SHAPELESS("Shapeless"), SMELTING("Smelting"), BLASTING("Blasting"),
        SMOKING("Smoking"), CAMPFIRE("Campfire"), STONECUTTING("Stonecutting"),
        SMITHING("Smithing"),
        // Create mod processing recipes (drop-in compat).
        MIXING("Create Mixing"), COMPACTING("Create Compacting"), CRUSHING("Create Crushing"),
        MILLING("Create Milling"), CUTTING("Create Cutting"), PRESSING("Create Pressing"),
        DEPLOYING("Create Deploying"), ITEM_APPLICATION("Create Item Application"),
        FILLING("Create Filling"), EMPTYING("Create Emptying"), SPLASHING("Create Splashing"),
        HAUNTING("Create Haunting"), SANDPAPER_POLISHING("Create Sandpaper"),
        MECHANICAL_CRAFTING("Create Mech Crafting"),
        /** Built-in special crafting recipes (only removable). */
        SPECIAL("Special"),
        CUSTOM("Custom");

        /** Every Create recipe type, MIXING through MECHANICAL_CRAFTING. */
        private static final java.util.Set<RType> CREATE = java.util.EnumSet.range(MIXING,
                MECHANICAL_CRAFTING);

        final String label;

        RType(final String label) {
            this.label = label;
        }

        boolean grid() { return this == SHAPED || this == SHAPELESS; }
        boolean cook() { return this == SMELTING || this == BLASTING || this == SMOKING || this == CAMPFIRE; }

        /** Default cooking time for the vanilla cooking types, shown as a starting value. */
        int defaultCookTime() {
            // These are also the values loadVisual uses when a loaded cooking recipe has no
            // cookingtime.
            switch (this) {
                case BLASTING: case SMOKING: return 100;
                case CAMPFIRE: return 600;
                default: return 200; // furnace / smelting
            }
        }
        boolean smith() { return this == SMITHING; }
        boolean custom() { return this == CUSTOM; }

        /**
         * CREATE is an EnumSet.range, so membership follows declaration order: a constant added
         * between MIXING and MECHANICAL_CRAFTING becomes a Create type automatically, and one
         * added outside that span does not.
         */
        boolean create() { return CREATE.contains(this); }
        /** Create basins take up to nine item ingredients in a 3x3 grid. */
        boolean basin() { return this == MIXING || this == COMPACTING; }
        /** Single-ingredient Create processing (one input, one or more results). */
        boolean procSingle() {
            // Only these types get the three bonus-result rows, and only their loader accepts
            // results that have a chance.
            return this == CRUSHING || this == MILLING || this == CUTTING || this == PRESSING
                    || this == SPLASHING || this == HAUNTING || this == SANDPAPER_POLISHING;
        }
        /** Crushing/milling/cutting take a processing time. */
        boolean procTime() { return this == CRUSHING || this == MILLING || this == CUTTING; }
        /** Deploying and item application take exactly two inputs. */
        boolean twoInput() { return this == DEPLOYING || this == ITEM_APPLICATION; }
        /** Mixing, compacting or filling can consume one fluid ingredient. */
        boolean fluidIn() { return basin() || this == FILLING; }
        /** Mixing, compacting or emptying can produce one fluid. */
        boolean fluidOut() { return basin() || this == EMPTYING; }
        /**
         * Every Create type shows the count box, including mechanical crafting and the emptying
         * form.
         */
        boolean hasCount() {
            return grid() || this == STONECUTTING || this == SMITHING || create();
        }
        /** The Create serializer id for a processing type (matches its registry name). */
        String createType() { return "create:" + name().toLowerCase(java.util.Locale.ROOT); }
        /** The vanilla datapack {@code type} for the cooking forms, or "" otherwise. */
        String mcType() {
            // Only the cook() branches pass this string on, so the empty default never reaches
            // RecipeForms.cooking.
            switch (this) {
                case SMELTING: return "minecraft:smelting";
                case BLASTING: return "minecraft:blasting";
                case SMOKING: return "minecraft:smoking";
                case CAMPFIRE: return "minecraft:campfire_cooking";
                default: return "";
            }
        }
    }

    // ---- immutable-ish state ----------------------------------------------

    private final RecipeBrowserPanel browser = new RecipeBrowserPanel();
    private final PendingChangesPanel pending = new PendingChangesPanel();
    private final PendingBar pendingBar = new PendingBar();
    private final ItemPickerPopup itemPopup = new ItemPickerPopup();
    private final DropdownPopup dropdown = new DropdownPopup();
    /** Drag handle between the recipe builder and the recipe browser. */
    private final PanelResizer browserResize = new PanelResizer(true); // drag where the browser starts
    /** True while the window is being rebuilt live mid-drag. */
    private boolean resizing;
    private StudioTabs tabs;

    private RType type = RType.SHAPED;
    private Backend backend = Backend.DATAPACK;

    /**
     * This array is shared by the vanilla 3x3 grids, mechanical crafting and the basin ingredient
     * grid; index = row * 3 + column.
     */
    private final String[] grid = new String[9];
    /**
     * Inputs in use: one for cooking, stonecutting and the single-input Create types, two for
     * deploying and item application, three for smithing (template, base, addition).
     */
    private final String[] inputs = new String[3];
    /**
     * Item id of the main result, or null when unset. Its data components are kept separately in
     * resultData.
     */
    private String result;
    /** Non-null = "Load for override" mode: the recipe being replaced. */
    private String overrideTarget;
    /**
     * The original JSON of the loaded recipe, kept so a backend switch or a Duplicate can
     * re-render the unedited source.
     */
    private String overrideJson;
    /** True if an existing override already manages the loaded recipe (Reset available). */
    private boolean overrideManaged;
    /** Chosen recipe-book category (or basin heat) for the form; empty = default. */
    private String categoryValue = "";

    /** Chosen special recipe type id when {@link #type} is SPECIAL. */
    private String specialType = SPECIALS.get(0).id();
    /** Result NBT as JSON object text (DataComponentPatch), or null for a plain id. */
    private String resultData;

    /** Fluid ingredient / output (a fluid registry id or {@code #tag}), Create only. */
    private String fluidIn;
    /**
     * Same value form as fluidIn; the amounts live in fluidInAmtBox and fluidOutAmtBox.
     */
    private String fluidOut;
    /** Optional secondary result slots, processing types only. */
    private final String[] extraOut = new String[3];

    /**
     * Keyed by the tag string including its '#'. Entries are filled on first use and dropped only
     * after a data reload (see markStale), so otherwise they live as long as this reused screen.
     */
    private final Map<String, List<ItemStack>> tagCache = new HashMap<>();

    /**
     * The slot the open picker writes into; when null, picks are ignored.
     */
    private SlotRef pickTarget;
    /** True when picking into a multi-value slot appends another alternative. */
    private boolean pickAppend;
    /** Registry the picker last listed (item vs fluid), so it is only switched when needed. */
    private String pickerRegistry = "item";
    private final CodeEditor editor = new CodeEditor();

    private FlatButton typeButton, wrapBtn, formatBtn, fullBtn;
    private FlatButton browserFilterBtn, browserSortBtn, categoryBtn;
    private OutputButton outputBtn;
    private FlatButton queueBtn, clearBtn, removeBtn, resetBtn, nbtBtn, duplicateBtn, heldBtn, giveBtn;
    private EditBox nameBox, groupBox, countBox, xpBox, timeBox, browserSearch,
            fluidInAmtBox, fluidOutAmtBox;
    /** Count/chance settings for the three optional bonus-result slots. */
    private final EditBox[] extraCountBox = new EditBox[3];
    private final EditBox[] extraChanceBox = new EditBox[3];

    /**
     * An empty status hides the status line.
     */
    private String status = "";
    private int statusColor = Theme.TEXT_DIM;

    // ---- layout ------------------------------------------------------------
    private int winX, winY, winW, winH;
    private int contentTop, rowTop, rowBottom;
    private int leftX, rightX, rightW;
    private int editorX, editorW, bottomTop, bottomH, formTop, formCardH, formCardW, bandH, editorTop;
    private int optX, gridX, gridY, inY, resultX, resultY, arrowX;
    /** Fluid tank slot positions. */
    private int fluidInX, fluidInY, fluidOutX, fluidOutY;
    /** Top y of the optional bonus-result rows (processing types). */
    private int extraY;
    private final int[] inX = new int[3];

    // ---- screen -----------------------------------------------------------

    public WorkspaceScreen() {
        super(Component.translatable("kubejsstudio.screen.title"));
        // Preferences must be loaded before Prefs.kubejs is read below.
        Prefs.load();
        // A KubeJS preference is ignored when that backend is unavailable, so the screen never
        // starts on an output it can't write.
        if (Prefs.kubejs && Workspace.INSTANCE.backendAvailable(Backend.KUBEJS)) {
            this.backend = Backend.KUBEJS;
        }
    }

    /**
     * This is the starting text for a new Custom recipe on the datapack backend. In KUBE_TEMPLATE,
     * the .id(...) call is what extractKubeId picks up when the recipe is queued.
     */
    private static final String JSON_TEMPLATE = ""
            + "{\n"
            + "  \"type\": \"minecraft:crafting_shapeless\",\n"
            + "  \"ingredients\": [\n"
            + "    { \"item\": \"minecraft:stone\" }\n"
            + "  ],\n"
            + "  \"result\": { \"id\": \"minecraft:stone\", \"count\": 1 }\n"
            + "}\n";

    private static final String KUBE_TEMPLATE = ""
            + "event.shapeless('minecraft:stone', ['minecraft:cobblestone']).id('kubejsstudio:my_recipe')\n";

    /** Recipe id declared in a KubeJS snippet: {@code .id('x')} or {@code id: 'x'}. */
    private static final Pattern KUBE_ID = Pattern.compile("\\.id\\('([^']+)'\\)|id:\\s*'([^']+)'");

    private static final DatapackSerializer PREVIEW = new DatapackSerializer();

    /** The hub instance reused across tab switches, so its state survives. */
    private static WorkspaceScreen cached;

    /** Re-enters the studio through whichever tab was last open (the recipe editor at the root). */
    public static Screen restore() {
        // Reload the stored preferences, including the last open tab.
        Prefs.load();
        // The hub is created once and then reused by every later restore(), so the form and the
        // browser state carry over.
        if (cached == null) {
            cached = new WorkspaceScreen();
        }
        // Any other value falls back to the hub.
        return switch (Prefs.tab) {
            case StudioTabs.TAGS -> TagEditorScreen.open(cached);
            case StudioTabs.LOOT -> LootTableScreen.open(cached);
            case StudioTabs.PROPS -> PropertiesScreen.open(cached);
            case StudioTabs.FILES -> FilesScreen.open(cached);
            default -> cached;
        };
    }

    /** Swaps to a tab's screen over the cached hub, never stacking duplicates (see {@link StudioTabs}). */
    static void go(final int tab, final WorkspaceScreen hub) {
        // An unknown tab number does nothing and leaves the current screen up.
        final Minecraft mc = Minecraft.getInstance();
        switch (tab) {
            case StudioTabs.RECIPES -> mc.setScreen(hub);
            case StudioTabs.TAGS -> mc.setScreen(TagEditorScreen.open(hub));
            case StudioTabs.LOOT -> mc.setScreen(LootTableScreen.open(hub));
            case StudioTabs.PROPS -> mc.setScreen(PropertiesScreen.open(hub));
            case StudioTabs.FILES -> mc.setScreen(FilesScreen.open(hub));
            default -> {
            }
        }
    }

    /** Work for the hub's next init, once its widgets exist (see openRecipe and openCreate). */
    private static java.util.function.Consumer<WorkspaceScreen> atInit;
    /** Set by a data reload: the hub re-reads its tag members and picker rows at its next init. */
    private static boolean stale;

    /** Shows a tab through the cached hub from outside the studio (tab numbers as in go). */
    public static void open(final int tab) {
        if (cached == null) {
            cached = new WorkspaceScreen();
        }
        go(tab, cached);
    }

    /** Shows the recipe tab with recipe {@code id} loaded for override, as a browser selection does. */
    public static void openRecipe(final String id) {
        atInit = hub -> {
            final MinecraftServer s = GameState.server();
            final ResourceLocation rl = ResourceLocation.tryParse(id);
            if (s != null && rl != null) {
                s.getRecipeManager().byKey(rl).ifPresent(hub::loadForOverride);
            }
        };
        open(0);
    }

    /** Shows the recipe tab on the Create forms: the first Create type, unless one is up already. */
    public static void openCreate() {
        atInit = hub -> {
            if (!hub.type.create()) {
                hub.selectType(RType.MIXING);
            }
        };
        open(0);
    }

    /** Drops every cached tab (the Files tab saves its dirty buffers first); the next open starts afresh. */
    public static void forget() {
        FilesScreen.autosave();
        cached = null;
        TagEditorScreen.forget();
        LootTableScreen.forget();
        PropertiesScreen.forget();
        FilesScreen.forget();
    }

    /** After a data reload: the hub's caches of game data are re-read at its next init. */
    public static void markStale() {
        stale = true;
    }

    @Override
    protected void init() {
        // This must run first: it sets this.width and this.height, from which every layout value
        // below is derived.
        applyScale();
        // Skip the recipe rescan during live resizes.
        if (!resizing) {
            browser.refresh();
        }
        if (stale) {
            stale = false;
            tagCache.clear();
            itemPopup.useRegistry(pickerRegistry);
        }
        // The hub is tab 0, so recording it makes restore() reopen here. Prefs are saved only on a
        // change, so a rebuild doesn't save every time.
        if (Prefs.tab != StudioTabs.RECIPES) {
            Prefs.tab = StudioTabs.RECIPES;
            Prefs.save();
        }
        // A resize-driven rebuild must not lose what's typed into the numeric form;
        // captured before the widget graph is thrown away.
        final String[] keepForm = nameBox == null ? null : new String[] {
                nameBox.getValue(), groupBox.getValue(), countBox.getValue(), xpBox.getValue(),
                timeBox.getValue(), fluidInAmtBox.getValue(), fluidOutAmtBox.getValue(),
                extraCountBox[0].getValue(), extraCountBox[1].getValue(), extraCountBox[2].getValue(),
                extraChanceBox[0].getValue(), extraChanceBox[1].getValue(), extraChanceBox[2].getValue() };

        // The window is inset by MARGIN on every side, so a 640x360 scaled screen gives a 628x348
        // window at (6, 6).
        winX = MARGIN;
        winY = MARGIN;
        winW = this.width - MARGIN * 2;
        winH = this.height - MARGIN * 2;
        // winBottom leaves 8 px under the pending pane.
        final int winBottom = winY + winH - 8;
        // A tab row to match the other tabs, then the split panes.
        contentTop = winY + TITLE_H + 19 + MARGIN;
        rowTop = contentTop;
        // The pending pane may grow only while 100 px remain above it. With winBottom 346 and
        // contentTop 55: pendingMax = (346 - 55 - 10) - 100 = 181.
        final int pendingMax = (winBottom - contentTop - GAP) - 100; // keep >=100px of recipe area
        // Collapsed, the pane shows only its 22 px header bar; otherwise the stored height is
        // clamped to pendingMax.
        bottomH = Prefs.pendingCollapsed ? BOTTOM_BAR_H : PendingBar.clampHeight(Prefs.pendingHeight, pendingMax);
        bottomTop = winBottom - bottomH;
        rowBottom = bottomTop - GAP;
        leftX = winX + PAD;
        // The recipe browser is user-resizable; the builder takes whatever is left.
        final int browserMax = Math.min(340, winW / 3);
        // The preferred width is clamped to [150, browserMax], but the outer max wins when
        // browserMax is below 150, so an expanded browser is never narrower than 150 px.
        final int browserFullW = Math.max(150, Math.min(browserMax, Prefs.recipesBrowserW));
        // When collapsed, only the 16 px rail remains and the builder widens to fill the space.
        rightW = Prefs.browserCollapsed ? RAIL : browserFullW;
        rightX = winX + winW - PAD - rightW;
        editorX = leftX;
        // With rightW 200 in a 628 px window, rightX = 6 + 628 - 8 - 200 = 426 and editorW = 426 -
        // 10 - 14 = 402.
        editorW = rightX - GAP - editorX;
        // The resizer gets the same 150..browserMax limits, so a drag and a rebuild agree on the
        // width.
        browserResize.layout(rightX, rightW, rowTop, rowBottom, 150, browserMax, RAIL,
                Prefs.browserCollapsed);

        // Tabs are rebuilt on every init; the callback goes through go(), so tab 0 returns to this
        // same instance.
        tabs = new StudioTabs(this.font, StudioTabs.RECIPES, tab -> go(tab, this));
        tabs.layout(winX, winY, winW);
        tabs.onTheme = () -> Themes.openPicker(dropdown, tabs.themeX(), contentTop - 4,
                this.width, this.height);

        // Editor header: type, output toggle + full-screen
        final int typeW = Math.min(120, editorW / 3);
        typeButton = new FlatButton(editorX, contentTop, typeW, 20, Component.literal("Type:  " + type.label),
                b -> openTypeDropdown());
        typeButton.help = "Choose what kind of recipe to create";
        addRenderableWidget(typeButton);

        // The output-backend toggle sits in the window header bar so it reads as a
        // session-level setting, clear of the wrap/format row below.
        final int outW = Math.max(this.font.width("Output: Datapack"),
                this.font.width("Output: KubeJS")) + 16;
        // The button is as wide as the longer label plus 16 px, so toggling the backend never
        // resizes it.
        outputBtn = new OutputButton(winX + winW - 8 - outW, winY + 3, outW,
                () -> backend, b -> toggleBackend());
        outputBtn.help = "Switch output between datapack JSON and a KubeJS script";
        addRenderableWidget(outputBtn);
        fullBtn = new FlatButton(editorX + editorW - 46, contentTop, 46, 18, Component.literal("Full"),
                b -> minecraft.setScreen(new CodeEditorScreen(editor, this)));
        fullBtn.help = "Open the code editor full-screen";
        addRenderableWidget(fullBtn);
        // Header buttons are laid out right to left from Full with 6 px gaps, so each x depends on
        // the button placed before it.
        formatBtn = new FlatButton(fullBtn.getX() - 6 - 60, contentTop, 60, 18, Component.literal("Format"),
                b -> formatToggle());
        formatBtn.help = "Reformat the editor text";
        addRenderableWidget(formatBtn);
        wrapBtn = new FlatButton(formatBtn.getX() - 6 - 52, contentTop, 52, 18, Component.literal("Wrap"),
                b -> toggleWrap());
        wrapBtn.selected = Prefs.wrap;
        wrapBtn.help = "Toggle line wrapping in the editor";
        addRenderableWidget(wrapBtn);

        // Form numeric fields (sized/positioned in updateMode).
        formTop = contentTop + 30;
        // Every filter accepts the empty string so a field can be cleared while typing; the parse
        // methods then supply defaults. The count box takes two digits, and parseCount raises 0 to
        // 1.
        countBox = numBox(28, "1", "\\d{0,2}");
        countBox.setMaxLength(2);
        // XP takes up to two digits and two decimals, such as "12.5". No sign can be typed.
        xpBox = numBox(38, "0.1", "\\d{0,2}(\\.\\d{0,2})?");
        // Up to five digits; parseTime still clamps the value to 1..100000.
        timeBox = numBox(42, "200", "\\d{0,5}");
        timeBox.setMaxLength(5);
        // Fluid amounts in mB take up to six digits; parseAmount clamps them to 1..1000000.
        fluidInAmtBox = numBox(44, "1000", "\\d{0,6}");
        fluidOutAmtBox = numBox(44, "1000", "\\d{0,6}");
        // Bonus chances accept an optional 0 or 1 followed by up to four decimals, such as "0.25",
        // ".5" or "1". parseChance passes anything outside 0 < c < 1 on as 0.
        for (int i = 0; i < 3; i++) {
            extraCountBox[i] = numBox(24, "1", "\\d{0,2}");
            // Chance is a 0-1 probability.
            extraChanceBox[i] = numBox(34, "1", "[01]?(\\.\\d{0,4})?");
        }

        // Actions for the result: custom data, the held item,
        // and a give-to-self so the player can inspect the result directly.
        nbtBtn = new FlatButton(0, 0, 40, 12, Component.literal("NBT"), b -> openNbtEditor());
        nbtBtn.help = "Edit the result item's data components (NBT) as JSON";
        addRenderableWidget(nbtBtn);
        heldBtn = new FlatButton(0, 0, 38, 12, Component.literal("Held"), b -> fromHeld());
        heldBtn.help = "Copy the item you're holding (id + NBT) into the result";
        addRenderableWidget(heldBtn);
        giveBtn = new FlatButton(0, 0, 36, 12, Component.literal("Give"), b -> giveResult());
        giveBtn.help = "Give yourself the result item to inspect it";
        addRenderableWidget(giveBtn);

        // Recipe name + group live beside Queue, so the form body can show the
        // common controls without reserving a separate metadata strip.
        nameBox = new EditBox(this.font, 0, 0, 180, 18, Component.literal("name"));
        nameBox.setHint(Component.literal("my_recipe_name").withStyle(ChatFormatting.DARK_GRAY));
        // Every edit in a form field clears editor.dirty, so the next frame's syncPreview rebuilds
        // the source from the form and drops any hand edits in it.
        nameBox.setResponder(s -> editor.dirty = false);
        addRenderableWidget(nameBox);
        groupBox = new EditBox(this.font, 0, 0, 110, 18, Component.literal("group"));
        groupBox.setHint(Component.literal("(none)").withStyle(ChatFormatting.DARK_GRAY));
        groupBox.setResponder(s -> editor.dirty = false);
        addRenderableWidget(groupBox);
        // Recipe-book category: a dropdown (its options depend on the recipe type),
        // placed under the group field.
        categoryBtn = new FlatButton(0, 0, 108, 18, Component.literal("Cat: default"),
                b -> openCategoryDropdown());
        categoryBtn.help = "Recipe-book category used by the vanilla recipe book";
        addRenderableWidget(categoryBtn);
        // The action column: queue, new, and the override actions.
        queueBtn = new FlatButton(0, 0, 84, 22, Component.literal("Queue"), b -> queue());
        queueBtn.primary = true;
        queueBtn.help = "Add this recipe to the pending changes list below";
        addRenderableWidget(queueBtn);
        clearBtn = new FlatButton(0, 0, 60, 22, Component.literal("New"), b -> resetEditor());
        clearBtn.help = "Start a new, blank recipe";
        addRenderableWidget(clearBtn);
        // Remove/Reset: shown only when an override is loaded; Reset additionally
        // requires that KubeJS Studio itself manages that recipe.
        removeBtn = new FlatButton(0, 0, 72, 22, Component.literal("Disable"), b -> queueRemove());
        removeBtn.help = "Queue disabling this recipe (it won't craft)";
        addRenderableWidget(removeBtn);
        resetBtn = new FlatButton(0, 0, 72, 22, Component.literal("Reset"), b -> queueReset());
        resetBtn.help = "Queue restoring the original (removes KubeJS Studio's override)";
        addRenderableWidget(resetBtn);
        duplicateBtn = new FlatButton(0, 0, 72, 22, Component.literal("Duplicate"), b -> duplicate());
        duplicateBtn.help = "Load these contents as a brand-new recipe you can edit";
        addRenderableWidget(duplicateBtn);

        // Recipe browser
        if (Prefs.browserCollapsed) {
            // With the browser collapsed, browserSearch is null, so renderTooltip skips the search
            // help.
            browserSearch = null;
            addRenderableWidget(new DockRail(rightX, rowTop, rightW, rowBottom - rowTop,
                    () -> "Recipes", b -> toggleBrowser()));
        } else {
            addRenderableWidget(new DockHeader(rightX, rowTop, rightW, SIDE_HEAD_H,
                    () -> "Recipes (" + browser.shown() + "/" + browser.total() + ")",
                    b -> toggleBrowser()));
            final int innerW = rightW - 6;
            // Filter + sort dropdowns sit just under the header (the type list is
            // data-driven, so it needs a popup rather than cycle-on-click), then search.
            final int halfW = (innerW - 4) / 2;
            // The filter and sort row sits 4 px below the 16 px header, the search box 24 px below
            // it and the list 44 px below it. An innerW of 194 gives two 95 px buttons with a 4 px
            // gap.
            // A rebuild keeps the old button's label, as the browser keeps its filter.
            browserFilterBtn = new FlatButton(rightX + 3, rowTop + SIDE_HEAD_H + 4, halfW, 16,
                    browserFilterBtn == null ? Component.literal("Type: All") : browserFilterBtn.getMessage(),
                    b -> openBrowserTypeFilter());
            browserFilterBtn.help = "Filter by recipe type or what KubeJS Studio manages";
            addRenderableWidget(browserFilterBtn);
            browserSortBtn = new FlatButton(rightX + 3 + halfW + 4, rowTop + SIDE_HEAD_H + 4,
                    innerW - halfW - 4, 16, Component.literal("Sort: " + browser.sortLabel()),
                    b -> openBrowserSort());
            browserSortBtn.help = "Change the recipe sort order";
            addRenderableWidget(browserSortBtn);
            // The old box is read before it is replaced, so a rebuild keeps the query. Calling
            // setValue after setResponder also pushes the kept query (empty after a fold) back into
            // the browser filter.
            final String keepSearch = browserSearch == null ? "" : browserSearch.getValue();
            browserSearch = new EditBox(this.font, rightX + 3, rowTop + SIDE_HEAD_H + 24, innerW, 16,
                    Component.literal("search"));
            browserSearch.setHint(Component.literal("search  (hover for syntax)")
                    .withStyle(ChatFormatting.DARK_GRAY));
            browserSearch.setResponder(browser::setFilter);
            browserSearch.setValue(keepSearch);
            addRenderableWidget(browserSearch);
            // The list fills the rest of the panel below the search box.
            final int listTop = rowTop + SIDE_HEAD_H + 44;
            browser.bounds(rightX + 3, listTop, innerW, rowBottom - listTop - 3);
            // Clicking a browser row loads that recipe into the form or the source view.
            browser.onSelect = this::loadForOverride;
            browser.onCopied = id -> setStatus("Copied JSON of " + id, Theme.SUCCESS);
        }

        // Apply sits in the pending header's unused right half so the list body
        // keeps its full width and the button never floats over a full-width row.
        final int fullW = winW - PAD * 2;
        final int applyW = 88;
        // This keeps the 88 px Apply button 3 px inside the pending header's right edge and 1 px
        // below its top.
        final FlatButton apply = new FlatButton(leftX + fullW - applyW - 3, bottomTop + 1, applyW, 20,
                Component.literal("Apply"), b -> applyAll());
        apply.primary = true;
        apply.help = "Write every pending change to disk and run /reload";
        addRenderableWidget(apply);

        // The bar is laid out on every init, collapsed or not, because its header shows in both
        // states.
        pendingBar.layout(leftX, bottomTop, fullW, bottomH, pendingMax);
        if (!Prefs.pendingCollapsed) {
            // The list sits under the pending header, across the full pane width.
            pending.bounds(leftX + 3, bottomTop + SIDE_HEAD_H + 6, fullW - 6, bottomH - SIDE_HEAD_H - 8);
        }

        // Picker selection writes into whichever slot is awaiting an item.
        itemPopup.onPick = id -> {
            // A pick arriving with no slot waiting for it is dropped.
            if (pickTarget == null) {
                return;
            }
            // Only ingredient slots append. For example, "minecraft:oak_log" followed by a
            // Shift-pick of "#minecraft:planks" gives "minecraft:oak_log|#minecraft:planks".
            // Picking an id that is already present changes nothing.
            if (pickAppend && pickTarget.role() != ROLE_RESULT) {
                // Multi-value inputs accumulate ordered alternatives when a different
                // entry is Shift-clicked, instead of each pick overwriting the last.
                final String cur = valueAt(pickTarget);
                if (isBlank(cur)) {
                    setValueAt(pickTarget, id);
                } else if (!hasPart(cur, id)) {
                    setValueAt(pickTarget, cur + "|" + id);
                }
            } else {
                setValueAt(pickTarget, id);
                // Auto-naming from the result path fills only an empty name box and never
                // overwrites a typed name.
                if (pickTarget.role() == ROLE_RESULT && nameBox.getValue().isBlank()) {
                    nameBox.setValue(pathOf(id));
                }
            }
        };
        editor.setWrap(Prefs.wrap);

        updateMode();
        // The form fields were recreated with defaults above; put the typed values back.
        if (keepForm != null) {
            // The indices follow the capture order above: 0 name, 1 group, 2 count, 3 xp, 4 time,
            // 5 and 6 fluid amounts, 7-9 bonus counts, 10-12 bonus chances. A new field must be
            // added in both places. The responders clear editor.dirty, so hand edits are kept aside.
            final boolean keepDirty = editor.dirty;
            nameBox.setValue(keepForm[0]);
            groupBox.setValue(keepForm[1]);
            countBox.setValue(keepForm[2]);
            xpBox.setValue(keepForm[3]);
            timeBox.setValue(keepForm[4]);
            fluidInAmtBox.setValue(keepForm[5]);
            fluidOutAmtBox.setValue(keepForm[6]);
            for (int i = 0; i < 3; i++) {
                extraCountBox[i].setValue(keepForm[7 + i]);
                extraChanceBox[i].setValue(keepForm[10 + i]);
            }
            editor.dirty = keepDirty;
            updateMode();
        }
        // Work queued from outside runs last, on the widgets built above.
        if (atInit != null) {
            final java.util.function.Consumer<WorkspaceScreen> run = atInit;
            atInit = null;
            run.accept(this);
        }
    }

    /** True when a {@code |}-joined value already contains {@code id}. */
    private static boolean hasPart(final String csv, final String id) {
        // Each part must match exactly: "a|#b" contains "#b" but not "b".
        for (final String p : csv.split("\\|")) {
            if (p.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowers the GUI scale while the hub is open so it fits the window: the user's
     * scale, capped at one step per 760 framebuffer pixels of width.
     */
    private void applyScale() {
        // With a 1920 px wide framebuffer, maxFit is 2, so a user scale of 3 drops to 2. Below 760
        // px the floor of 1 applies.
        final Window w = this.minecraft.getWindow();
        final int userScale = w.calculateScale(this.minecraft.options.guiScale().get(),
                this.minecraft.options.forceUnicodeFont().get());
        final int maxFit = Math.max(1, w.getWidth() / 760);
        w.setGuiScale(Math.min(userScale, maxFit));
        // The screen size is recomputed at the reduced scale so the layout uses it.
        this.width = w.getGuiScaledWidth();
        this.height = w.getGuiScaledHeight();
    }

    // Restores the user's GUI scale when the hub closes.
    @Override
    public void removed() {
        super.removed();
        // Only the GUI scale is restored here; the next init applies the reduced scale again.
        final Window w = this.minecraft.getWindow();
        w.setGuiScale(w.calculateScale(this.minecraft.options.guiScale().get(),
                this.minecraft.options.forceUnicodeFont().get()));
    }

    /**
     * Each numeric box is registered as a widget here. setValue runs before setFilter, so the
     * default value is never tested against the filter.
     */
    private EditBox numBox(final int w, final String value, final String regex) {
        final EditBox b = new EditBox(this.font, 0, 0, w, 16, Component.literal(""));
        b.setValue(value);
        b.setFilter(s -> s.isEmpty() || s.matches(regex));
        b.setResponder(s -> editor.dirty = false);
        addRenderableWidget(b);
        return b;
    }

    private void toggleBrowser() {
        Prefs.browserCollapsed = !Prefs.browserCollapsed;
        Prefs.save();
        rebuildWidgets();
    }

    /** Rebuilds mid-drag without rescanning the recipes. */
    private void liveResize() {
        resizing = true;
        rebuildWidgets();
        resizing = false;
    }

    private void toggleWrap() {
        Prefs.wrap = !Prefs.wrap;
        Prefs.save();
        editor.setWrap(Prefs.wrap);
        wrapBtn.selected = Prefs.wrap;
    }

    /** Reformats the editor text; the status line reports when the text is unformattable. */
    private void formatToggle() {
        if (!editor.toggleFormat()) {
            setStatus("Cannot format", Theme.ERROR);
        }
    }

    /** The type picker as a floating popup, so it always renders on top of other fields. */
    private void openTypeDropdown() {
        // SPECIAL is never offered here; it is reached only by loading an existing special recipe.
        // Create types appear only when Compat.CREATE is set.
        final List<RType> types = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        for (final RType t : RType.values()) {
            if (t == RType.SPECIAL || (t.create() && !Compat.CREATE)) {
                continue;
            }
            types.add(t);
            labels.add(t.label);
        }
        // Dropdown indices refer to this filtered list, not to RType.values().
        dropdown.onSelect = i -> selectType(types.get(i));
        dropdown.open(labels, editorX, contentTop + 21, this.height);
    }

    /** Options of the recipe-book category dropdown (Create basins have their own set). */
    private static final String[] CRAFT_CATS = {"building", "redstone", "equipment", "misc"};
    private static final String[] COOK_CATS = {"food", "blocks", "misc"};

    private void openCategoryDropdown() {
        // categoryValue also holds the basin heat requirement. createJson passes it only for basin
        // types, and selectType resets it.
        if (type.basin()) {
            // Basins take a heat requirement instead of a recipe-book tab.
            final List<String> opts = List.of("none", "heated", "superheated");
            dropdown.onSelect = i -> {
                // Index 0 ("none") stores "", which emits no heat requirement; other picks store
                // the option text, such as "superheated".
                categoryValue = i == 0 ? "" : opts.get(i);
                categoryBtn.setMessage(Component.literal(categoryValue.isEmpty() ? "none" : categoryValue));
                editor.dirty = false;
            };
            dropdown.open(opts, categoryBtn.getX(), categoryBtn.getY() + 19, this.height);
            return;
        }
        // "(default)" at index 0 maps to "", the form default. Cooking types get COOK_CATS and all
        // others CRAFT_CATS.
        final List<String> opts = new ArrayList<>();
        opts.add("(default)");
        for (final String c : (type.cook() ? COOK_CATS : CRAFT_CATS)) {
            opts.add(c);
        }
        dropdown.onSelect = i -> {
            categoryValue = i == 0 ? "" : opts.get(i);
            categoryBtn.setMessage(Component.literal(
                    categoryValue.isEmpty() ? "default" : categoryValue));
            editor.dirty = false;
        };
        dropdown.open(opts, categoryBtn.getX(), categoryBtn.getY() + 19, this.height);
    }
    /** A special-recipe category entry (id + display + what it does). */
    private record Special(String id, String label, String desc) {
    }

    /** Vanilla crafting-category builtins that can't be authored as a normal recipe. */
    private static final List<Special> SPECIALS = List.of(
            new Special("minecraft:crafting_special_armordye", "Armor dyeing", "Dye leather armor with dyes"),
            new Special("minecraft:crafting_special_bannerduplicate", "Banner duplicate", "Copy a banner pattern"),
            new Special("minecraft:crafting_special_bookcloning", "Book cloning", "Copy a written book"),
            new Special("minecraft:crafting_special_shulkerboxcoloring", "Shulker coloring", "Dye a shulker box"),
            new Special("minecraft:crafting_special_tippedarrow", "Tipped arrow", "Arrows around a lingering potion"),
            new Special("minecraft:crafting_special_firework_rocket", "Firework rocket", "Gunpowder, paper and stars"),
            new Special("minecraft:crafting_special_firework_star", "Firework star", "Gunpowder, dye and shapes"),
            new Special("minecraft:crafting_special_firework_star_fade", "Firework star fade", "Add fade colors to a star"),
            new Special("minecraft:crafting_special_mapcloning", "Map cloning", "Copy a filled map"),
            new Special("minecraft:crafting_special_mapextending", "Map extending", "Enlarge a map with paper"),
            new Special("minecraft:crafting_special_repairitem", "Repair item", "Combine two damaged items"),
            new Special("minecraft:crafting_special_shielddecoration", "Shield decoration", "Apply a banner to a shield"),
            new Special("minecraft:crafting_special_suspiciousstew", "Suspicious stew", "Bowl, mushrooms and a flower"),
            new Special("minecraft:crafting_decorated_pot", "Decorated pot", "Four sherds or bricks"));

    private Special currentSpecial() {
        // An id missing from SPECIALS falls back to an entry that shows the raw id as its label,
        // with no description.
        for (final Special sp : SPECIALS) {
            if (sp.id().equals(specialType)) {
                return sp;
            }
        }
        return new Special(specialType, specialType, "");
    }

    /** Recipe-browser type filter as a floating popup (data-driven list, so a popup). */
    private void openBrowserTypeFilter() {
        // Two fixed entries come before the listed types, so a pick at index i maps to types.get(i
        // - 2).
        final List<String> types = browser.distinctTypes();
        final List<String> options = new ArrayList<>();
        options.add("All types");
        options.add("Custom / overridden");
        options.addAll(types);
        dropdown.onSelect = i -> {
            if (i == 0) {
                // The type filter and the managed filter are exclusive; each branch clears the
                // other.
                browser.setManagedFilter(false); browser.setTypeFilter("");
                browserFilterBtn.setMessage(Component.literal("Type: All"));
            } else if (i == 1) {
                browser.setTypeFilter(""); browser.setManagedFilter(true);
                browserFilterBtn.setMessage(Component.literal("Managed"));
            } else {
                final String t = types.get(i - 2);
                browser.setManagedFilter(false); browser.setTypeFilter(t);
                browserFilterBtn.setMessage(Component.literal("Type: " + t));
            }
        };
        // The popup's left edge is kept at least 136 px from the screen's right edge.
        dropdown.open(options, Math.min(browserFilterBtn.getX(), this.width - 136),
                browserFilterBtn.getY() + 17, this.height);
    }

    /** Recipe-browser sort order as a floating popup. */
    private void openBrowserSort() {
        final List<String> opts = new ArrayList<>();
        for (final RecipeBrowserPanel.Sort s : RecipeBrowserPanel.Sort.values()) {
            opts.add(s.label);
        }
        dropdown.onSelect = i -> {
            // The labels were built from Sort.values() in the same order, so the index maps
            // straight back.
            final RecipeBrowserPanel.Sort sort = RecipeBrowserPanel.Sort.values()[i];
            browser.setSort(sort);
            browserSortBtn.setMessage(Component.literal("Sort: " + sort.label));
        };
        dropdown.open(opts, Math.min(browserSortBtn.getX(), this.width - 136),
                browserSortBtn.getY() + 17, this.height);
    }

    private void selectType(final RType t) {
        // Switching type discards the loaded override and every slot value, including fluids,
        // bonuses and result data; the name box keeps what was typed.
        type = t;
        overrideTarget = null;
        overrideJson = null;
        overrideManaged = false;
        // Fresh form: nothing carries over from the previous selection.
        Arrays.fill(grid, null);
        Arrays.fill(inputs, null);
        result = null;
        resultData = null;
        clearCreateForm();
        groupBox.setValue("");
        countBox.setValue("1");
        categoryValue = "";
        // Only cooking types reset the time box; the Create time types keep its value.
        if (t.cook()) {
            timeBox.setValue(String.valueOf(t.defaultCookTime()));
        }
        editor.dirty = false; // let the source re-sync to the fresh template (or preview)
        // Custom focuses the editor so syncPreview leaves the template in place.
        if (type.custom()) {
            editor.setText(customTemplate());
            editor.focused = true;
        } else {
            editor.focused = false; // let the source sync to the form preview
        }
        updateMode();
    }

    // ---- load for override -------------------------------------------------

    private void loadForOverride(final RecipeHolder<?> holder) {
        // Loaders are tried from most to least specific: special, Create form, then vanilla form.
        // Each returns false without touching state when it can't model the recipe, and the last
        // resort opens the raw source as CUSTOM.
        final String json = GameState.recipeToJson(holder);
        if (json == null) {
            setStatus("Cannot read that recipe's JSON", Theme.ERROR);
            return;
        }
        final String id = holder.id().toString();
        // This is set before any loader runs because the Reset button depends on it in every
        // branch.
        overrideManaged = isManagedRecipe(id);
        if (loadSpecial(id, json)) {
            setStatus("Editing special recipe " + id, Theme.ACCENT);
            return;
        }
        if (loadCreateVisual(id, json) || loadVisual(id, json)) {
            setStatus("Editing " + type.label.toLowerCase(java.util.Locale.ROOT) + " override for " + id,
                    Theme.ACCENT);
            return;
        }
        // In the fallback, the editor gets the JSON (or its KubeJS rendering) and keeps focus, so
        // syncPreview won't replace it.
        type = RType.CUSTOM;
        overrideTarget = id;
        overrideJson = json;
        editor.setText(overrideContent(json));
        editor.focused = true;
        updateMode();
        setStatus("Editing override for " + id, Theme.ACCENT);
    }

    /**
     * Loads a special (crafting-category builtin) recipe into the SPECIAL form so it can
     * be removed/reset. Returns true when it handled the load.
     */
    private boolean loadSpecial(final String id, final String json) {
        final String t;
        final String cat;
        // Any shape error counts as "not special" and lets the other loaders try.
        try {
            final JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            t = o.has("type") ? o.get("type").getAsString() : "";
            // crafting_decorated_pot lacks the crafting_special_ prefix, so it is checked on its
            // own.
            if (!t.startsWith("minecraft:crafting_special_") && !t.equals("minecraft:crafting_decorated_pot")) {
                return false;
            }
            cat = o.has("category") ? o.get("category").getAsString() : "";
        } catch (final RuntimeException e) {
            return false;
        }
        type = RType.SPECIAL;
        specialType = t;
        overrideTarget = id;
        overrideJson = json;
        Arrays.fill(grid, null);
        Arrays.fill(inputs, null);
        result = null;
        resultData = null;
        categoryValue = cat;
        nameBox.setValue(pathOf(id));
        editor.dirty = false;
        editor.focused = false;
        updateMode();
        return true;
    }

    /**
     * Loads a recipe of a form the editor supports into the visual form rather than the
     * source view, so an Edit is an edit of fields instead of of raw text.
     * Returns false (leaving the editor untouched) for anything it can't model.
     */
    private boolean loadVisual(final String id, final String json) {
        // Everything is parsed into locals and committed only after validation, so a rejected
        // recipe leaves the current form as it was.
        final RType rt;
        final String res;
        final int count;
        final String group;
        final String category;
        final String[] cells = new String[9];
        final String[] in = new String[3];
        String xpStr = null;
        String timeStr = null;
        String comps = null;
        try {
            final JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // A missing type reads as "" and falls to the default branch, which rejects the
            // recipe.
            rt = switch (o.has("type") ? o.get("type").getAsString() : "") {
                case "minecraft:crafting_shaped" -> RType.SHAPED;
                case "minecraft:crafting_shapeless" -> RType.SHAPELESS;
                case "minecraft:smelting" -> RType.SMELTING;
                case "minecraft:blasting" -> RType.BLASTING;
                case "minecraft:smoking" -> RType.SMOKING;
                case "minecraft:campfire_cooking" -> RType.CAMPFIRE;
                case "minecraft:stonecutting" -> RType.STONECUTTING;
                case "minecraft:smithing_transform" -> RType.SMITHING;
                default -> null;
            };
            if (rt == null) {
                return false;
            }
            final JsonElement resEl = o.get("result");
            res = resultIdOf(resEl);
            // Only plain result stacks (id, count, components) load into the form.
            if (res == null || !simpleStack(resEl)) {
                return false;
            }
            count = resultCountOf(resEl);
            // The cook forms emit no result count; a recipe with one must stay on
            // source to preserve it.
            if (rt.cook() && count != 1) {
                return false;
            }
            if (resEl.isJsonObject() && resEl.getAsJsonObject().has("components")) {
                comps = resEl.getAsJsonObject().get("components").toString();
            }
            group = o.has("group") ? o.get("group").getAsString() : "";
            category = o.has("category") ? o.get("category").getAsString() : "";
            switch (rt) {
                case SHAPED -> {
                    if (!(o.has("pattern") && o.has("key"))) {
                        return false;
                    }
                    final JsonArray pat = o.getAsJsonArray("pattern");
                    final JsonObject key = o.getAsJsonObject("key");
                    // More than three rows, or a row longer than three characters, can't fit the
                    // 3x3 grid, so the recipe stays on source.
                    if (pat.size() > 3) {
                        return false;
                    }
                    for (int r = 0; r < pat.size(); r++) {
                        final String line = pat.get(r).getAsString();
                        if (line.length() > 3) {
                            return false;
                        }
                        for (int c = 0; c < line.length(); c++) {
                            final char ch = line.charAt(c);
                            // A space is an empty cell. Any other character must resolve through
                            // key or the recipe is rejected. The cell index is row * 3 + column,
                            // so row 1, column 2 goes to grid[5].
                            if (ch != ' ') {
                                final String ing = parseIngredient(key.get(String.valueOf(ch)));
                                if (ing == null) {
                                    return false;
                                }
                                cells[r * 3 + c] = ing;
                            }
                        }
                    }
                }
                case SHAPELESS -> {
                    if (!o.has("ingredients")) {
                        return false;
                    }
                    final JsonArray ings = o.getAsJsonArray("ingredients");
                    // More than nine ingredients can't fit the grid.
                    if (ings.size() > 9) {
                        return false;
                    }
                    for (int i = 0; i < ings.size(); i++) {
                        final String ing = parseIngredient(ings.get(i));
                        if (ing == null) {
                            return false;
                        }
                        cells[i] = ing;
                    }
                }
                case SMITHING -> {
                    // All three smithing parts are required; a missing key gives null from
                    // parseIngredient.
                    in[0] = parseIngredient(o.get("template"));
                    in[1] = parseIngredient(o.get("base"));
                    in[2] = parseIngredient(o.get("addition"));
                    if (in[0] == null || in[1] == null || in[2] == null) {
                        return false;
                    }
                }
                default -> { // cooking + stonecutting
                    in[0] = parseIngredient(o.get("ingredient"));
                    if (in[0] == null) {
                        return false;
                    }
                }
            }
            if (rt.cook()) {
                // Experience is read as a float and printed with String.valueOf, so 0.35 becomes
                // "0.35". An absent field gives "0" and the type's default cook time.
                xpStr = o.has("experience") ? String.valueOf(o.get("experience").getAsFloat()) : "0";
                timeStr = o.has("cookingtime") ? String.valueOf(o.get("cookingtime").getAsInt())
                        : String.valueOf(rt.defaultCookTime());
            }
        } catch (final RuntimeException e) {
            return false;
        }
        // All parsed and validated — commit to editor state.
        type = rt;
        overrideTarget = id;
        overrideJson = json;
        System.arraycopy(cells, 0, grid, 0, 9);
        System.arraycopy(in, 0, inputs, 0, 3);
        result = res;
        resultData = comps;
        nameBox.setValue(pathOf(id));
        groupBox.setValue(group);
        categoryValue = category;
        // The loaded count is forced into the box's 1..99 range, so a stored 0 shows as 1.
        countBox.setValue(String.valueOf(Math.max(1, Math.min(99, count))));
        // XP and time are set only for cooking types; other types leave those boxes as they were.
        if (xpStr != null) {
            xpBox.setValue(xpStr);
        }
        if (timeStr != null) {
            timeBox.setValue(timeStr);
        }
        editor.dirty = false;
        editor.focused = false;
        updateMode();
        return true;
    }

    /**
     * Loads an override whose serializer type is a Create type the form models, so
     * editing keeps the visual form instead of forcing the source view. Returns false
     * for anything the form can't round-trip.
     */
    private boolean loadCreateVisual(final String id, final String json) {
        final JsonObject o;
        final RType rt;
        try {
            // The tree is parsed once here and passed down, so both loaders work on the same
            // object.
            o = JsonParser.parseString(json).getAsJsonObject();
            rt = switch (o.has("type") ? o.get("type").getAsString() : "") {
                case "create:mixing" -> RType.MIXING;
                case "create:compacting" -> RType.COMPACTING;
                case "create:crushing" -> RType.CRUSHING;
                case "create:milling" -> RType.MILLING;
                case "create:cutting" -> RType.CUTTING;
                case "create:pressing" -> RType.PRESSING;
                case "create:deploying" -> RType.DEPLOYING;
                case "create:item_application" -> RType.ITEM_APPLICATION;
                case "create:filling" -> RType.FILLING;
                case "create:emptying" -> RType.EMPTYING;
                case "create:splashing" -> RType.SPLASHING;
                case "create:haunting" -> RType.HAUNTING;
                case "create:sandpaper_polishing" -> RType.SANDPAPER_POLISHING;
                case "create:mechanical_crafting" -> RType.MECHANICAL_CRAFTING;
                default -> null;
            };
        } catch (final RuntimeException e) {
            return false;
        }
        if (rt == null) {
            return false;
        }
        // Field-access errors inside either loader also count as "can't model", leaving the form
        // untouched.
        try {
            return rt == RType.MECHANICAL_CRAFTING
                    ? loadMechCrafting(id, json, o) : loadCreateProcessing(id, json, o, rt);
        } catch (final RuntimeException e) {
            return false;
        }
    }

    /** Loads a key-pattern mechanical crafting recipe; returns false for anything off-grid. */
    private boolean loadMechCrafting(final String id, final String json, final JsonObject o) {
        // Only these four keys are allowed. Any other top-level key is data the form would drop on
        // re-save, so the recipe stays on source.
        for (final String k : o.keySet()) {
            if (!List.of("type", "pattern", "key", "result").contains(k)) {
                return false;
            }
        }
        final String[] cells = new String[9];
        final JsonArray pat = o.getAsJsonArray("pattern");
        final JsonObject key = o.getAsJsonObject("key");
        // The shape rules are the same as for vanilla shaped recipes: at most three rows of at
        // most three characters, and a space means an empty cell.
        if (pat.size() > 3) {
            return false;
        }
        for (int r = 0; r < pat.size(); r++) {
            final String line = pat.get(r).getAsString();
            if (line.length() > 3) {
                return false;
            }
            for (int c = 0; c < line.length(); c++) {
                final char ch = line.charAt(c);
                if (ch != ' ') {
                    final String ing = parseIngredient(key.get(String.valueOf(ch)));
                    if (ing == null) {
                        return false;
                    }
                    cells[r * 3 + c] = ing;
                }
            }
        }
        final JsonElement resEl = o.get("result");
        final String res = resultIdOf(resEl);
        if (res == null || !simpleStack(resEl)) {
            return false;
        }
        type = RType.MECHANICAL_CRAFTING;
        overrideTarget = id;
        overrideJson = json;
        System.arraycopy(cells, 0, grid, 0, 9);
        // Inputs and the Create-only fields are cleared because mechanical crafting uses only the
        // grid and the result.
        Arrays.fill(inputs, null);
        clearCreateForm();
        result = res;
        resultData = resEl.isJsonObject() && resEl.getAsJsonObject().has("components")
                ? resEl.getAsJsonObject().get("components").toString() : null;
        nameBox.setValue(pathOf(id));
        countBox.setValue(String.valueOf(Math.max(1, Math.min(99, resultCountOf(resEl)))));
        // Mechanical crafting has neither a recipe-book category nor a heat requirement.
        categoryValue = "";
        editor.dirty = false;
        editor.focused = false;
        updateMode();
        return true;
    }

    /** Loads a Create processing recipe (basin/press/fill/empty and the rest) into the form. */
    private boolean loadCreateProcessing(final String id, final String json, final JsonObject o,
            final RType rt) {
        // Unknown fields are data the form would drop on re-save.
        for (final String k : o.keySet()) {
            if (!List.of("type", "ingredients", "results", "processing_time",
                    "heat_requirement").contains(k)) {
                return false;
            }
        }
        // Fields the form can re-emit only for the types that use them; anything else
        // (a stray processing_time, heat_requirement) is data a re-save would drop.
        if (o.has("processing_time") && !rt.procTime()) {
            return false;
        }
        if (o.has("heat_requirement") && !rt.basin()) {
            return false;
        }
        final List<String> items = new ArrayList<>();
        String fIn = null; int fInAmt = 0;
        for (final JsonElement el : o.getAsJsonArray("ingredients")) {
            // An ingredient carrying "amount" is a fluid. Only one fluid fits, and only on types
            // that have a fluid-in tank.
            if (el.isJsonObject() && el.getAsJsonObject().has("amount")) {
                if (fIn != null || !rt.fluidIn()) {
                    return false; // second fluid, or a fluid this type has no slot for
                }
                final JsonObject f = el.getAsJsonObject();
                if (f.has("fluid")) {
                    fIn = f.get("fluid").getAsString();
                } else if (f.has("tag")) {
                    // A fluid tag is stored with a leading '#', matching how the picker and
                    // resolveFluid treat tags.
                    fIn = "#" + f.get("tag").getAsString();
                } else {
                    return false;
                }
                fInAmt = f.get("amount").getAsInt();
                continue;
            }
            final String ing = parseIngredient(el);
            if (ing == null) {
                return false;
            }
            items.add(ing);
        }
        // Input counts by type: basins take up to nine, deploying and item application exactly
        // two, and every other type exactly one (filling and emptying included).
        if (rt.basin()) {
            if (items.size() > 9) {
                return false;
            }
        } else if (rt.twoInput()) {
            if (items.size() != 2) {
                return false;
            }
        } else if (items.size() != 1) {
            return false;
        }
        // Filling without a fluid has nothing to fill with, so the recipe stays on source.
        if (rt == RType.FILLING && fIn == null) {
            return false;
        }
        String res = null; int count = 1;
        String fOut = null; int fOutAmt = 0;
        final List<String> extras = new ArrayList<>();
        final List<Integer> extraCounts = new ArrayList<>();
        final List<String> extraChances = new ArrayList<>();
        for (final JsonElement el : o.getAsJsonArray("results")) {
            if (!el.isJsonObject()) {
                return false;
            }
            final JsonObject r = el.getAsJsonObject();
            if (r.has("amount")) {                         // a fluid result
                // A fluid result needs an id and a type that produces fluid, and it must be the
                // only fluid result.
                if (fOut != null || !rt.fluidOut() || !r.has("id")) {
                    return false;
                }
                fOut = r.get("id").getAsString();
                fOutAmt = r.get("amount").getAsInt();
            } else if (r.has("id") && !r.has("components")) {
                // The form reloads no components; an item result carrying them must stay in
                // the hand-edited view or a save would drop its NBT.
                final int c = r.has("count") ? r.get("count").getAsInt() : 1;
                // Counts must fit the two-digit count box.
                if (c < 1 || c > 99) {
                    return false;
                }
                if (res == null && !r.has("chance")) {      // the first certain result
                    res = r.get("id").getAsString();
                    count = c;
                } else if (rt.procSingle() && extras.size() != 3) {
                    final String chance = r.has("chance")
                            ? String.valueOf(r.get("chance").getAsDouble()) : "1";
                    // The chance is compared as text. 0.25 gives "0.25" (4 chars) and passes;
                    // 0.123456 gives "0.123456" (8 chars) and is rejected, in line with the
                    // four-decimal chance box.
                    if (chance.length() > 6) {
                        return false; // not a form-authored 0.xxxx chance
                    }
                    extras.add(r.get("id").getAsString());
                    extraCounts.add(c);
                    extraChances.add(chance);
                } else {
                    return false;
                }
            } else {                                       // no id, or a components item
                return false;
            }
        }
        if (res == null && !(rt.fluidOut() && fOut != null)) {
            return false; // nothing producible at all
        }
        type = rt;
        overrideTarget = id;
        overrideJson = json;
        Arrays.fill(grid, null);
        Arrays.fill(inputs, null);
        clearCreateForm();
        // Basins fill grid cells from 0 in ingredient order; other types fill inputs from 0. The
        // item count was already checked against the slot count, so no index overflows.
        if (rt.basin()) {
            for (int i = 0; i < items.size(); i++) {
                grid[i] = items.get(i);
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                inputs[i] = items.get(i);
            }
        }
        fluidIn = fIn;
        // The amount boxes are set only when a fluid exists; clearCreateForm has already reset
        // them to 1000.
        if (fIn != null) {
            fluidInAmtBox.setValue(String.valueOf(fInAmt));
        }
        fluidOut = fOut;
        if (fOut != null) {
            fluidOutAmtBox.setValue(String.valueOf(fOutAmt));
        }
        result = res;
        resultData = null;
        // extras holds at most three entries, matching extraOut and the box arrays.
        for (int i = 0; i < extras.size(); i++) {
            extraOut[i] = extras.get(i);
            extraCountBox[i].setValue(String.valueOf(extraCounts.get(i)));
            extraChanceBox[i].setValue(extraChances.get(i));
        }
        nameBox.setValue(pathOf(id));
        countBox.setValue(String.valueOf(count));
        // Without processing_time, the time box keeps its current value.
        if (o.has("processing_time")) {
            timeBox.setValue(String.valueOf(o.get("processing_time").getAsInt()));
        }
        // heat_requirement becomes the basin heat option, such as "heated"; when absent it is "".
        categoryValue = o.has("heat_requirement") ? o.get("heat_requirement").getAsString() : "";
        editor.dirty = false;
        editor.focused = false;
        updateMode();
        return true;
    }

    /**
     * Renders an ingredient as the slot's single-string form: an item id, a {@code #tag},
     * an {@code a|b} alternatives join, or the raw JSON for any other shape; null when
     * missing or empty.
     */
    private static String parseIngredient(final JsonElement el) {
        if (el == null) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            final String s = el.getAsString();
            return s.isBlank() ? null : s;
        }
        // {"item":"minecraft:stone"} gives "minecraft:stone" and {"tag":"c:ingots"} gives
        // "#c:ingots". An object with any other key, or with extra keys, comes back as raw JSON.
        if (el.isJsonObject()) {
            final JsonObject o = el.getAsJsonObject();
            if (o.size() == 1 && o.has("item")) {
                return o.get("item").getAsString();
            }
            if (o.size() == 1 && o.has("tag")) {
                return "#" + o.get("tag").getAsString();
            }
            return el.toString(); // kept as raw JSON
        }
        if (el.isJsonArray()) {
            // An array of plain items/tags becomes "a|b|c"; one holding anything
            // else stays raw JSON.
            final JsonArray a = el.getAsJsonArray();
            // An empty array is treated like a missing ingredient.
            if (a.size() == 0) {
                return null;
            }
            final List<String> parts = new ArrayList<>();
            for (final JsonElement e : a) {
                final String p = parseIngredient(e);
                // [{"item":"a"},{"tag":"b"}] gives "a|#b". A single raw or empty member makes the
                // whole array raw.
                if (p == null || isOpaque(p)) {
                    return el.toString();
                }
                parts.add(p);
            }
            return String.join("|", parts);
        }
        // JSON null ends up here.
        return null;
    }

    /** True for raw JSON slot values ({@code {...}} or {@code [...]}). */
    private static boolean isOpaque(final String s) {
        // Only the first character is checked, so "#tag" and "a|b" count as plain.
        return s != null && (s.startsWith("{") || s.startsWith("["));
    }

    /** The {@code neoforge:components} wrapper view of a slot value, or null for a plain one. */
    private static JsonObject asComponentsIngredient(final String v) {
        // Parse errors and objects of any other type return null, so the value is then treated as
        // a plain or raw ingredient.
        if (v == null || !v.startsWith("{")) {
            return null;
        }
        try {
            final JsonObject o = JsonParser.parseString(v).getAsJsonObject();
            return o.has("type") && "neoforge:components".equals(o.get("type").getAsString()) ? o : null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /** JSON for a slot item value: the id string, or an array when it carries alternatives. */
    private static JsonElement itemsElement(final String base) {
        // "a|b|" becomes ["a","b"] because blank parts are dropped. A value without '|' becomes a
        // single string.
        if (base.contains("|")) {
            final JsonArray a = new JsonArray();
            for (final String p : base.split("\\|")) {
                if (!p.isBlank()) {
                    a.add(p);
                }
            }
            return a;
        }
        return new JsonPrimitive(base);
    }

    /** True if any slot carries an opaque ingredient marker. */
    private boolean hasOpaque() {
        // A raw value in any slot forces the full-JSON path in buildOperation and previewText.
        // neoforge:components values count too, since they also start with '{'.
        for (final String s : grid) {
            if (isOpaque(s)) {
                return true;
            }
        }
        for (final String s : inputs) {
            if (isOpaque(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "id" is checked before "item", so an object carrying both reads as its id.
     */
    private static String resultIdOf(final JsonElement el) {
        if (el == null) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            return el.getAsString();
        }
        if (el.isJsonObject()) {
            final JsonObject o = el.getAsJsonObject();
            if (o.has("id")) {
                return o.get("id").getAsString();
            }
            if (o.has("item")) {
                return o.get("item").getAsString();
            }
        }
        return null;
    }

    private static int resultCountOf(final JsonElement el) {
        // A result with no explicit count means 1.
        if (el != null && el.isJsonObject()) {
            final JsonObject o = el.getAsJsonObject();
            if (o.has("count")) {
                return o.get("count").getAsInt();
            }
        }
        return 1;
    }

    /** True when the result is a plain id or an object of only id, count and components. */
    private static boolean simpleStack(final JsonElement el) {
        if (el == null) {
            return false;
        }
        if (el.isJsonPrimitive()) { // shorthand id string = {id, count 1}
            return true;
        }
        if (!el.isJsonObject()) { // arrays + other shapes are not item stacks
            return false;
        }
        // Any key beyond id, count and components is something the form can't re-emit.
        for (final String k : el.getAsJsonObject().keySet()) {
            if (!k.equals("id") && !k.equals("count") && !k.equals("components")) {
                return false;
            }
        }
        return true;
    }

    private String customTemplate() {
        return backend == Backend.KUBEJS ? expandKube(KUBE_TEMPLATE) : JSON_TEMPLATE;
    }

    /** Content shown in the editor for an Edit, converted to the active output backend. */
    private String overrideContent(final String json) {
        // overrideTarget must already be set, since it becomes both the id and the label;
        // loadForOverride and toggleBackend set it before calling.
        if (backend == Backend.KUBEJS) {
            return kubeText(new RecipeJson(overrideTarget, json, true, overrideTarget, backend));
        }
        return json; // DATAPACK round-trips the JSON unchanged
    }

    /** Renders an operation as KubeJS source, pretty-printed for the editor + preview. */
    private static String kubeText(final Operation op) {
        return expandKube(KubeJSSerializer.statement(op));
    }

    /** Pretty-prints KubeJS source, falling back to the raw text if it can't be reflowed. */
    private static String expandKube(final String s) {
        // A formatting failure returns the unformatted text rather than losing the snippet.
        try {
            return CodeFormat.expandJs(s);
        } catch (RuntimeException e) {
            return s;
        }
    }

    /**
     * Layout and visibility are derived from type, backend and override state. This must run after
     * any of them changes, because widgets keep their old positions until then.
     */
    private void updateMode() {
        typeButton.setMessage(Component.literal("Type:  " + type.label));
        categoryBtn.setMessage(Component.literal(categoryValue.isEmpty()
                ? (type.basin() ? "none" : "default") : categoryValue));
        categoryBtn.help = type.basin()
                ? "Blaze burner heat required under the basin"
                : "Recipe-book category used by the vanilla recipe book";
        // Language, script type and snippet context follow the backend on every call.
        editor.setLang(backend == Backend.KUBEJS ? CodeEditor.Lang.KUBEJS : CodeEditor.Lang.JSON);
        // KubeJS source is edited as a server script inside a ServerEvents.recipes
        // callback; plain JSON gets neither.
        editor.setScriptType(backend == Backend.KUBEJS ? "server" : null);
        editor.setSnippet(backend == Backend.KUBEJS
                ? "ServerEvents.recipes(event => {" : null);

        // Geometry for the active type's form.
        gridX = editorX + 16;
        gridY = formTop + 10;
        if (type.grid() || type == RType.MECHANICAL_CRAFTING) {
            formCardH = 72;
            resultX = gridX + 54 + 28;
            resultY = gridY + 18;
            arrowX = gridX + 54 + 10;
        } else if (type.basin()) {
            // For basins, the fluid row sits 6 px under the 54 px grid, with fluid in below the
            // grid's left edge and fluid out below the result.
            formCardH = 98;
            resultX = gridX + 54 + 28;        // 3x3 grid, result beside the arrow
            resultY = gridY + 18;
            arrowX = gridX + 54 + 10;
            fluidInX = gridX;
            fluidInY = gridY + 54 + 6;
            fluidOutX = resultX;
            fluidOutY = fluidInY;
            fluidInAmtBox.setPosition(fluidInX + 18 + 4, fluidInY + 1);
            fluidOutAmtBox.setPosition(fluidOutX + 18 + 4, fluidOutY + 1);
        } else if (type.procSingle()) {
            formCardH = 118;                  // input + result, then up to 3 optional bonuses
            inX[0] = editorX + 16;
            inY = formTop + 12;
            resultX = inX[0] + 18 + 30;
            resultY = inY;
            arrowX = inX[0] + 18 + 10;
            // Bonus rows start 40 px below the input row and are 20 px apart. With formTop 85 they
            // sit at 137, 157 and 177.
            extraY = formTop + 52;
            for (int i = 0; i < 3; i++) {
                // The count box sits 14 px right of the bonus slot, and the chance box another 42
                // px further (24 px count box + 18 px gap).
                extraCountBox[i].setPosition(inX[0] + 18 + 14, extraY + i * 20 + 1);
                extraChanceBox[i].setPosition(inX[0] + 18 + 14 + 24 + 18, extraY + i * 20 + 1);
            }
            if (type.procTime()) {
                timeBox.setPosition(editorX + 158, extraY + 1);
            }
        } else if (type.twoInput() || type == RType.FILLING) {
            // Filling reuses the second input slot's position for its fluid tank.
            formCardH = 72;                   // input + a second slot (or fluid tank)
            inX[0] = editorX + 16;
            inX[1] = inX[0] + 18 + 4;
            inY = formTop + 22;
            resultX = inX[1] + 18 + 26;
            resultY = inY;
            arrowX = inX[1] + 18 + 8;
            if (type == RType.FILLING) {
                fluidInX = inX[1];
                fluidInY = inY;
                fluidInAmtBox.setPosition(fluidInX - 2, inY + 18 + 4);
            }
        } else if (type == RType.EMPTYING) {
            formCardH = 72;                   // item in → item result + drained fluid
            inX[0] = editorX + 16;
            inY = formTop + 22;
            resultX = inX[0] + 18 + 30;
            resultY = inY;
            arrowX = inX[0] + 18 + 10;
            // The drained fluid sits right of the result, leaving room for the count box between
            // them.
            fluidOutX = resultX + 18 + 16 + 28 + 8;
            fluidOutY = inY;
            fluidOutAmtBox.setPosition(fluidOutX + 18 + 4, inY + 1);
        } else if (type.cook()) {
            formCardH = 72;                   // XP + time row under the slots
            inX[0] = editorX + 16;
            inY = formTop + 12;
            resultX = inX[0] + 18 + 30;
            resultY = inY;
            arrowX = inX[0] + 18 + 10;
            xpBox.setPosition(editorX + 34, formTop + 46);
            timeBox.setPosition(editorX + 138, formTop + 46);
        } else if (type.smith()) {
            formCardH = 72;
            inX[0] = editorX + 16;
            inX[1] = inX[0] + 18 + 4;
            inX[2] = inX[1] + 18 + 4;
            inY = formTop + 22;
            resultX = inX[2] + 18 + 22;
            resultY = inY;
            arrowX = inX[2] + 18 + 6;
        } else if (type == RType.SPECIAL) {
            formCardH = 60;           // info panel, no slots
            resultX = editorX + 16;
            resultY = formTop + 12;
            arrowX = editorX;
        } else if (type.custom()) {
            formCardH = 0;                    // editor only
        } else {
            // Every other type ends up here, which in this enum is only stonecutting.
            formCardH = 48;                   // stonecutting: one ingredient
            inX[0] = editorX + 16;
            inY = formTop + 12;
            resultX = inX[0] + 18 + 30;
            resultY = inY;
            arrowX = inX[0] + 18 + 10;
        }
        // The count box is placed beside the result slot for every type; types without a count
        // simply hide it.
        countBox.setPosition(resultX + 18 + 16, resultY + 1);
        // Custom-data and held-item buttons sit under the result slot.
        nbtBtn.setPosition(resultX, resultY + 18 + 4);
        nbtBtn.setMessage(Component.literal(isBlank(resultData) ? "NBT" : "NBT*"));
        heldBtn.setPosition(resultX + 42, resultY + 18 + 4);
        giveBtn.setPosition(resultX + 82, resultY + 18 + 4);
        // A zero width hides the card and lets the name and option fields start at editorX.
        formCardW = type.custom() ? 0 : 230;

        // Override actions appear only while a recipe is loaded; Reset only when we manage it.
        final boolean overriding = overrideTarget != null;
        final boolean showRemove = overriding;
        final boolean showReset = overriding && overrideManaged;
        // Special recipes can't be recreated, so they can't be duplicated.
        final boolean canDuplicate = overriding && type != RType.SPECIAL;
        // The action buttons stack down the right edge of the editor column.
        optX = type.custom() ? editorX : editorX + formCardW + 12;
        final int actW = 80;
        final int actX = editorX + editorW - actW;
        // actSlot counts only the buttons shown, so they stack without gaps. With a managed,
        // non-special override, Queue, New, Disable, Reset and Duplicate sit at formTop + 2, 26,
        // 50, 74 and 98.
        int actSlot = 0;
        queueBtn.setWidth(actW);
        queueBtn.setPosition(actX, formTop + 2 + (actSlot++) * 24);
        clearBtn.setWidth(actW);
        clearBtn.setPosition(actX, formTop + 2 + (actSlot++) * 24);
        if (showRemove) { removeBtn.setWidth(actW);
            removeBtn.setPosition(actX, formTop + 2 + (actSlot++) * 24); }
        if (showReset) { resetBtn.setWidth(actW);
            resetBtn.setPosition(actX, formTop + 2 + (actSlot++) * 24); }
        if (canDuplicate) { duplicateBtn.setWidth(actW);
            duplicateBtn.setPosition(actX, formTop + 2 + (actSlot++) * 24); }
        // Name/group/category fields fill the space left of the action column.
        final int labelW = 44;
        final int fieldX = optX + labelW;
        // The name and group fields fill the space up to 12 px before the action column, clamped
        // to 70..230 px.
        final int fieldW = Math.max(70, Math.min(230, (actX - 12) - fieldX));
        nameBox.setPosition(fieldX, formTop + 2);
        nameBox.setWidth(fieldW);
        groupBox.setPosition(fieldX, formTop + 26);
        groupBox.setWidth(fieldW);
        categoryBtn.setPosition(fieldX, formTop + 50);
        categoryBtn.setWidth(Math.min(fieldW, 130));
        final int actionsH = actSlot * 24;
        // The editor starts below the taller of the form card and the action stack. A procSingle
        // card of 118 px gives a bandH of at least 120, so editorTop is formTop + 136.
        bandH = type.custom()
                ? Math.max(50, actionsH)
                : Math.max(Math.max(74, formCardH + 2), actionsH);

        editorTop = formTop + bandH + 16;
        // The editor always gets at least 80 px, even if that runs past rowBottom.
        editor.bounds(editorX, editorTop, editorW, Math.max(80, rowBottom - 2 - editorTop));

        // While overriding, renderControlsBand draws the target id as text in place of the name
        // box.
        setWidget(nameBox, !overriding && type != RType.SPECIAL);
        // Group is shown only for the vanilla grid, cooking and stonecutting forms.
        setWidget(groupBox, !type.custom() && !type.smith() && type != RType.SPECIAL && !type.create());
        setWidget(categoryBtn, type.grid() || type.cook() || type.basin());
        setWidget(countBox, type.hasCount());
        setWidget(xpBox, type.cook());
        setWidget(timeBox, type.cook() || type.procTime());
        setWidget(fluidInAmtBox, type.fluidIn());
        setWidget(fluidOutAmtBox, type.fluidOut());
        for (int i = 0; i < 3; i++) {
            setWidget(extraCountBox[i], type.procSingle());
            setWidget(extraChanceBox[i], type.procSingle());
        }
        setWidget(removeBtn, showRemove);
        setWidget(resetBtn, showReset);
        setWidget(duplicateBtn, canDuplicate);
        setWidget(queueBtn, type != RType.SPECIAL);
        // Result custom data is offered for the vanilla forms, not Create, Custom or Special.
        setWidget(nbtBtn, !type.custom() && type != RType.SPECIAL && !type.create());
        setWidget(heldBtn, !type.custom() && type != RType.SPECIAL);
        // Give needs a result to give.
        setWidget(giveBtn, !type.custom() && type != RType.SPECIAL && !isBlank(result));
    }

    /**
     * Both flags are set, so a hidden widget also stops taking clicks and focus.
     */
    private void setWidget(final AbstractWidget w, final boolean on) {
        w.visible = on;
        w.active = on;
    }

    // ---- slots / selection --------------------------------------------------

    private List<SlotRef> currentSlots() {
        // Slots are recomputed on every call from the layout fields, so this must follow
        // updateMode. Rendering, tooltips and clicks all use it, and the first slot under the
        // mouse wins.
        final List<SlotRef> slots = new ArrayList<>();
        if (type.grid() || type == RType.MECHANICAL_CRAFTING) {
            for (int i = 0; i < 9; i++) {
                // Index i maps to column i % 3 and row i / 3 at 18 px per step, so i = 5 is column
                // 2, row 1.
                slots.add(new SlotRef(gridX + (i % 3) * SLOT, gridY + (i / 3) * SLOT,
                        ROLE_GRID, i, "Ingredient"));
            }
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
        } else if (type.basin()) {
            for (int i = 0; i < 9; i++) {
                slots.add(new SlotRef(gridX + (i % 3) * SLOT, gridY + (i / 3) * SLOT,
                        ROLE_GRID, i, "Ingredient"));
            }
            slots.add(new SlotRef(fluidInX, fluidInY, ROLE_FLUID_IN, 0, "Fluid input"));
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
            slots.add(new SlotRef(fluidOutX, fluidOutY, ROLE_FLUID_OUT, 0, "Fluid result"));
        } else if (type.procSingle()) {
            slots.add(new SlotRef(inX[0], inY, ROLE_INPUT, 0, "Ingredient"));
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
            for (int i = 0; i < 3; i++) {
                // Bonus slot i sits in the input column at 20 px per row, sharing its row with
                // extraCountBox[i] and extraChanceBox[i].
                slots.add(new SlotRef(inX[0], extraY + i * 20, ROLE_EXTRA, i, "Extra result"));
            }
        } else if (type.twoInput()) {
            slots.add(new SlotRef(inX[0], inY, ROLE_INPUT, 0,
                    type == RType.DEPLOYING ? "Target" : "Base"));
            slots.add(new SlotRef(inX[1], inY, ROLE_INPUT, 1,
                    type == RType.DEPLOYING ? "Held item" : "Applied item"));
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
        } else if (type == RType.FILLING) {
            slots.add(new SlotRef(inX[0], inY, ROLE_INPUT, 0, "Item"));
            slots.add(new SlotRef(fluidInX, fluidInY, ROLE_FLUID_IN, 0, "Fluid"));
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
        } else if (type == RType.EMPTYING) {
            slots.add(new SlotRef(inX[0], inY, ROLE_INPUT, 0, "Ingredient"));
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
            slots.add(new SlotRef(fluidOutX, fluidOutY, ROLE_FLUID_OUT, 0, "Drained fluid"));
        } else if (type.smith()) {
            for (int i = 0; i < 3; i++) {
                slots.add(new SlotRef(inX[i], inY, ROLE_INPUT, i, SMITH_LABELS[i]));
            }
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
        } else if (!type.custom() && type != RType.SPECIAL) {
            // Cooking and stonecutting: one ingredient, one result.
            // Special recipes have no editable slots at all (info panel).
            slots.add(new SlotRef(inX[0], inY, ROLE_INPUT, 0, "Ingredient"));
            slots.add(new SlotRef(resultX, resultY, ROLE_RESULT, 0, "Result"));
        }
        return slots;
    }

    /**
     * The order matches inputs[0..2] and the T, B and A labels in renderForm.
     */
    private static final String[] SMITH_LABELS = {"Template", "Base", "Addition"};

    private String valueAt(final SlotRef s) {
        // Any role not matched here is treated as the result slot.
        return switch (s.role()) {
            case ROLE_GRID -> grid[s.index()];
            case ROLE_INPUT -> inputs[s.index()];
            case ROLE_FLUID_IN -> fluidIn;
            case ROLE_FLUID_OUT -> fluidOut;
            case ROLE_EXTRA -> extraOut[s.index()];
            default -> result;
        };
    }

    private void setValueAt(final SlotRef s, final String id) {
        if (s == null) {
            return;
        }
        switch (s.role()) {
            case ROLE_GRID -> grid[s.index()] = id;
            case ROLE_INPUT -> inputs[s.index()] = id;
            case ROLE_FLUID_IN -> fluidIn = id;
            case ROLE_FLUID_OUT -> fluidOut = id;
            case ROLE_EXTRA -> extraOut[s.index()] = id;
            default -> {
                // Picking a new result keeps the existing resultData; only clearing the slot drops
                // it.
                result = id;
                if (id == null) {
                    resultData = null; // clearing the result drops its NBT too
                }
                updateMode(); // Give shows only while a result is set
            }
        }
        editor.dirty = false; // regenerate the form preview
    }

    /** Drops every create-only field, returning those inputs to their defaults. */
    private void clearCreateForm() {
        fluidIn = null;
        fluidOut = null;
        Arrays.fill(extraOut, null);
        // The boxes are null until init creates them; until then only the plain fields are
        // cleared.
        if (fluidInAmtBox != null) {
            fluidInAmtBox.setValue("1000");
            fluidOutAmtBox.setValue("1000");
            for (int i = 0; i < 3; i++) {
                extraCountBox[i].setValue("1");
                extraChanceBox[i].setValue("1");
            }
        }
    }

    // ---- actions -------------------------------------------------------------

    private void queue() {
        final Operation op = buildOperation();
        if (op == null) {
            return; // validation error already reported
        }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
        // A successful queue clears the form, including any loaded override.
        resetEditor();
    }

    /** Queue a removal of the recipe loaded for override, then return to a fresh builder. */
    private void queueRemove() {
        if (overrideTarget == null) {
            return;
        }
        // Removal uses the current backend. A validation error shows in the status line and keeps
        // the recipe loaded.
        final RemoveRecipe op = new RemoveRecipe(overrideTarget, backend);
        final List<String> errs = op.validate();
        if (!errs.isEmpty()) {
            setStatus(errs.get(0), Theme.ERROR);
            return;
        }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
        resetEditor();
    }

    /** Queue a reset of the loaded recipe, removing KubeJS Studio's override of it. */
    private void queueReset() {
        if (overrideTarget == null) {
            return;
        }
        final RemoveOverride op = new RemoveOverride(
                RemoveOverride.Kind.RECIPE, overrideTarget, "", backend);
        final List<String> errs = op.validate();
        if (!errs.isEmpty()) {
            setStatus(errs.get(0), Theme.ERROR);
            return;
        }
        Workspace.INSTANCE.add(op);
        setStatus("Queued: " + op.summary(), Theme.SUCCESS);
        resetEditor();
    }

    /** True when KubeJS Studio already manages this recipe id. */
    private boolean isManagedRecipe(final String id) {
        // When GameState has no server, no recipe counts as managed and Reset stays hidden.
        final MinecraftServer s = GameState.server();
        return s != null && ApplyPipeline.managedRecipeIds(s).contains(id);
    }

    /**
     * Turns the loaded recipe into a brand-new unsaved recipe: no override target, the
     * name set to the original's path, and for Custom the copied source re-targeted at a
     * new kubejsstudio id.
     */
    private void duplicate() {
        if (overrideTarget == null || type == RType.SPECIAL) {
            return;
        }
        // The path is taken before overrideTarget is cleared. "minecraft:iron_block" becomes the
        // name "iron_block", and a Custom clone is re-targeted at "kubejsstudio:iron_block".
        final String path = pathOf(overrideTarget);
        final String json = overrideJson;
        overrideTarget = null;
        overrideJson = null;
        overrideManaged = false;
        nameBox.setValue(path);
        // Visual types then regenerate their preview with the new name.
        editor.dirty = false;
        if (type.custom()) {
            // The clone takes a new kubejsstudio id.
            final String newTarget = "kubejsstudio:" + path;
            editor.setText(backend == Backend.KUBEJS
                    ? kubeText(new RecipeJson(newTarget, json, false, newTarget, backend)) : json);
            editor.focused = true;
        }
        updateMode();
        setStatus("Cloned " + path + " as a new recipe", Theme.SUCCESS);
    }

    /** Builds the op for the current mode, or reports a validation error and returns null. */
    private Operation buildOperation() {
        // Custom mode or a hand-edited source queues the editor text itself.
        if (type.custom() || editor.dirty) {
            // The branches run in priority order: source text, special, override, result data or
            // raw slots, Create, grid, then the remaining vanilla forms. Each later branch assumes
            // the earlier ones didn't match.
            final String name = recipeName();
            final boolean override = overrideTarget != null;
            if (backend == Backend.KUBEJS) {
                // Keep the id the script actually declares.
                final String declaredId = extractKubeId(editor.getText());
                // An override keeps its target id even if the script declares another. Otherwise
                // the declared id wins over the name box.
                final String target = override ? overrideTarget
                        : (declaredId != null ? declaredId : "kubejsstudio:" + name);
                final KubeScript op = new KubeScript(target, editor.getText(), override, target, backend);
                return reportOrReturn(op, op.validate());
            }
            // Datapack source is queued under the override id or under kubejsstudio:<name>.
            final String target = override ? overrideTarget : "kubejsstudio:" + name;
            final RecipeJson op = new RecipeJson(target, editor.getText(), override, target, backend);
            return reportOrReturn(op, op.validate());
        }

        // Overriding an existing recipe: regenerate its JSON from the visual form.
        // Result NBT and raw JSON ingredients also go through the full form JSON.
        if (type == RType.SPECIAL) {
            return null; // special recipes can only be removed
        }
        // Overrides always go through visualJson, so result data and raw slots survive whatever
        // the type.
        if (overrideTarget != null) {
            final List<String> errs = visualErrors();
            final RecipeJson op = new RecipeJson(overrideTarget, visualJson(), true,
                    type.label.toLowerCase(java.util.Locale.ROOT) + " -> " + nz(result), backend);
            errs.addAll(op.validate());
            return reportOrReturn(op, errs);
        }

        // AddRecipe and the RecipeForms helpers take plain strings, so result data or a raw-JSON
        // slot sends the recipe through visualJson instead.
        if (!isBlank(resultData) || hasOpaque()) {
            final String name = recipeName();
            final List<String> errs = visualErrors();
            if (name.isEmpty()) {
                errs.add("Recipe name is not set");
            }
            final RecipeJson op = new RecipeJson("kubejsstudio:" + name, visualJson(), false,
                    type.label.toLowerCase(java.util.Locale.ROOT) + " -> " + nz(result), backend);
            errs.addAll(op.validate());
            return reportOrReturn(op, errs);
        }

        // Create types are queued as their generated JSON.
        if (type.create()) {
            final String name = recipeName();
            final List<String> errs = visualErrors();
            if (name.isEmpty()) {
                errs.add("Recipe name is not set");
            }
            final RecipeJson op = new RecipeJson("kubejsstudio:" + name, visualJson(), false,
                    type.label.toLowerCase(java.util.Locale.ROOT) + " -> "
                            + (isBlank(result) ? nz(fluidOut) : result), backend);
            errs.addAll(op.validate());
            return reportOrReturn(op, errs);
        }

        // Grid recipes go through AddRecipe.
        if (type.grid()) {
            final String name = recipeName();
            final AddRecipe.Kind kind = type == RType.SHAPED ? AddRecipe.Kind.SHAPED : AddRecipe.Kind.SHAPELESS;
            final AddRecipe op = new AddRecipe(kind, grid, result, parseCount(),
                    "kubejsstudio", name, backend, groupVal(), catVal());
            final List<String> errs = new ArrayList<>(op.validate());
            // Each filled cell must resolve as an item or tag in the running game.
            for (final String s : grid) {
                resolve(errs, s);
            }
            resolveResult(errs);
            return reportOrReturn(op, errs);
        }

        // The other vanilla forms (cooking / smithing / stonecutting) as recipe JSON.
        final List<String> errs = new ArrayList<>();
        final String name = recipeName();
        if (name.isEmpty()) {
            errs.add("Recipe name is not set");
        }
        resolveResult(errs);
        final String json;
        final String label;
        if (type.cook()) {
            resolve(errs, inputs[0]);
            if (isBlank(inputs[0])) {
                errs.add("Input item is not set");
            }
            json = RecipeForms.cooking(type.mcType(), nz(inputs[0]), nz(result), parseXp(), parseTime(),
                    groupVal(), catVal());
            label = type.label.toLowerCase(java.util.Locale.ROOT) + " -> " + nz(result);
        } else if (type.smith()) {
            for (int i = 0; i < 3; i++) {
                resolve(errs, inputs[i]);
            }
            if (isBlank(inputs[0]) || isBlank(inputs[1]) || isBlank(inputs[2])) {
                errs.add("Smithing needs template, base and addition");
            }
            json = RecipeForms.smithing(nz(inputs[0]), nz(inputs[1]), nz(inputs[2]), nz(result), parseCount());
            label = "smithing -> " + nz(result);
        } else {
            resolve(errs, inputs[0]);
            if (isBlank(inputs[0])) {
                errs.add("Input item is not set");
            }
            json = RecipeForms.stonecutting(nz(inputs[0]), nz(result), parseCount(), groupVal());
            label = "stonecutting -> " + nz(result);
        }
        final RecipeJson op = new RecipeJson("kubejsstudio:" + name, json, false, label, backend);
        errs.addAll(op.validate());
        return reportOrReturn(op, errs);
    }

    private String recipeName() {
        String n = nameBox.getValue().trim();
        // With an empty box, a result of "minecraft:iron_ingot" gives "iron_ingot"; a blank result
        // and a blank box give "".
        if (n.isEmpty() && !isBlank(result)) { // auto-name from the result path
            n = pathOf(result);
        }
        return n;
    }

    private String groupVal() {
        return groupBox.getValue().trim();
    }

    /** Chosen recipe-book category for grid + cooking forms ("" = the form default). */
    private String catVal() {
        // This is the raw categoryValue, which for basins is the heat option.
        return categoryValue;
    }

    /**
     * Extracts the recipe id declared in a KubeJS snippet. Returns null when no id is
     * declared (caller falls back to the queued name). Handles {@code .id('x')} and
     * {@code id: 'x'}.
     */
    private static String extractKubeId(final String body) {
        // Only single-quoted ids match, and the first match wins. ".id('kubejsstudio:a')" gives
        // "kubejsstudio:a" through group 1, and "id: 'x'" gives "x" through group 2.
        final Matcher m = KUBE_ID.matcher(body);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** Shows the first of {@code errs} in the status line and returns null when non-empty, else the op. */
    private Operation reportOrReturn(final Operation op, final List<String> errs) {
        // Only the first error is shown, though all of them were collected.
        if (!errs.isEmpty()) {
            setStatus(errs.get(0), Theme.ERROR);
            return null;
        }
        return op;
    }

    private void resolve(final List<String> errs, final String s) {
        // Blank slots are skipped; only filled ones are checked.
        if (!isBlank(s) && !GameState.ingredientResolves(s)) {
            errs.add("Unknown ingredient: " + s);
        }
    }

    private void resolveResult(final List<String> errs) {
        if (isBlank(result)) {
            errs.add("Result item is not set");
        } else if (!GameState.itemExists(result)) {
            errs.add("Unknown result item: " + result);
        }
    }

    private void resetEditor() {
        if (type == RType.SPECIAL) {
            type = RType.SHAPED; // Special is not a creatable form
        }
        Arrays.fill(grid, null);
        Arrays.fill(inputs, null);
        result = null;
        resultData = null;
        clearCreateForm();
        overrideTarget = null;
        overrideJson = null;
        overrideManaged = false;
        nameBox.setValue("");
        groupBox.setValue("");
        countBox.setValue("1");
        categoryValue = "";
        editor.dirty = false;
        // Custom goes back to its template; other types regenerate their preview now that dirty is
        // cleared.
        if (type.custom()) {
            editor.setText(customTemplate());
        }
        updateMode();
    }

    private void applyAll() {
        final Workspace.Result r = Workspace.INSTANCE.apply();
        setStatus(r.message(), r.ok() ? Theme.SUCCESS : Theme.ERROR);
    }

    private int parseCount() {
        // Range 1..99 with a default of 1, so empty input and "0" both give 1.
        return clampInt(countBox.getValue(), 1, 99, 1);
    }

    private int parseTime() {
        // Empty input falls back to 200, the smelting default from defaultCookTime, whatever the
        // type.
        return clampInt(timeBox.getValue(), 1, 100000, 200);
    }

    private float parseXp() {
        try {
            // Negative values clamp to 0; unparseable or empty input gives 0.
            return Math.max(0f, Float.parseFloat(xpBox.getValue()));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static int clampInt(final String s, final int lo, final int hi, final int def) {
        try {
            // Non-numeric or empty input gives def and out-of-range input is clamped:
            // clampInt("0", 1, 99, 1) and clampInt("", 1, 99, 1) both give 1.
            return Math.max(lo, Math.min(hi, Integer.parseInt(s)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The Operation the current form would queue (used for the editor preview). */
    private Operation formOp(final String name) {
        // This mirrors buildOperation's plain branches for the preview, without any validation.
        final String target = "kubejsstudio:" + name;
        if (type.create()) {
            return new RecipeJson(target, createJson(), false, name, backend);
        }
        if (type.grid()) {
            final AddRecipe.Kind kind = type == RType.SHAPED ? AddRecipe.Kind.SHAPED : AddRecipe.Kind.SHAPELESS;
            // "minecraft:air" fills in for an unset result so the grid preview still builds.
            final String res = nz(result).isEmpty() ? "minecraft:air" : result;
            return new AddRecipe(kind, grid, res, parseCount(), "kubejsstudio", name, backend, groupVal(), catVal());
        }
        final String json;
        if (type.cook()) {
            json = RecipeForms.cooking(type.mcType(), nz(inputs[0]), nz(result), parseXp(), parseTime(),
                    groupVal(), catVal());
        } else if (type.smith()) {
            json = RecipeForms.smithing(nz(inputs[0]), nz(inputs[1]), nz(inputs[2]), nz(result), parseCount());
        } else {
            json = RecipeForms.stonecutting(nz(inputs[0]), nz(result), parseCount(), groupVal());
        }
        return new RecipeJson(target, json, false, name, backend);
    }

    private String visualJson() {
        // A special recipe carries only its type and an optional category, with no slots.
        if (type == RType.SPECIAL) {
            final JsonObject o = new JsonObject();
            o.addProperty("type", specialType);
            if (!catVal().isBlank()) {
                o.addProperty("category", catVal());
            }
            return JSON.toJson(o);
        }
        final String base;
        if (type.create()) {
            base = createJson();
        } else if (type.grid()) {
            final AddRecipe.Kind kind = type == RType.SHAPED ? AddRecipe.Kind.SHAPED : AddRecipe.Kind.SHAPELESS;
            final String res = nz(result).isEmpty() ? "minecraft:air" : result;
            base = PREVIEW.serialize(new AddRecipe(kind, grid, res, parseCount(), "kubejsstudio",
                    recipeName(), backend, groupVal(), catVal())).content();
        } else if (type.cook()) {
            base = RecipeForms.cooking(type.mcType(), nz(inputs[0]), nz(result), parseXp(), parseTime(),
                    groupVal(), catVal());
        } else if (type.smith()) {
            base = RecipeForms.smithing(nz(inputs[0]), nz(inputs[1]), nz(inputs[2]), nz(result), parseCount());
        } else {
            base = RecipeForms.stonecutting(nz(inputs[0]), nz(result), parseCount(), groupVal());
        }
        // Result data is added last, on top of the generated base JSON.
        return injectResultData(base);
    }

    /**
     * Attaches {@link #resultData} (a DataComponentPatch JSON object) to the result as a
     * {@code components} field. No-op when no custom data is set.
     */
    private String injectResultData(final String json) {
        if (isBlank(resultData)) {
            return json;
        }
        try {
            // Only an object result gets components; a string result is returned unchanged.
            // {"result":{"id":"minecraft:stone"}} gains a "components" field inside "result"; a
            // Create processing recipe's main result is the first of its "results".
            final JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            final JsonElement r = o.has("results") && !o.getAsJsonArray("results").isEmpty()
                    ? o.getAsJsonArray("results").get(0) : o.get("result");
            if (r == null || !r.isJsonObject()) {
                return json;
            }
            // Invalid resultData lands in the catch and returns the JSON unmodified; visualErrors
            // reports it separately.
            r.getAsJsonObject().add("components", JsonParser.parseString(resultData));
            return JSON.toJson(o);
        } catch (final RuntimeException e) {
            return json;
        }
    }

    private List<String> visualErrors() {
        final List<String> errs = new ArrayList<>();
        // Create types are validated separately and skip the result-data check.
        if (type.create()) {
            createErrors(errs);
            return errs;
        }
        resolveResult(errs);
        if (type.grid()) {
            boolean any = false;
            for (final String s : grid) {
                resolve(errs, s);
                if (!isBlank(s)) {
                    any = true;
                }
            }
            if (!any) {
                errs.add("Add at least one ingredient");
            }
        } else if (type.smith()) {
            for (int i = 0; i < 3; i++) {
                resolve(errs, inputs[i]);
            }
            if (isBlank(inputs[0]) || isBlank(inputs[1]) || isBlank(inputs[2])) {
                errs.add("Smithing needs template, base and addition");
            }
        } else {
            resolve(errs, inputs[0]);
            if (isBlank(inputs[0])) {
                errs.add("Input item is not set");
            }
        }
        if (!isBlank(resultData)) {
            try {
                // Only the JSON syntax is checked here, not the component names.
                JsonParser.parseString(resultData);
            } catch (final RuntimeException e) {
                errs.add("Result NBT is not valid JSON");
            }
        }
        return errs;
    }

    private void createErrors(final List<String> errs) {
        // Mechanical crafting is checked like a shaped grid: a result plus at least one
        // ingredient.
        if (type == RType.MECHANICAL_CRAFTING) {
            resolveResult(errs);
            boolean any = false;
            for (final String s : grid) {
                resolve(errs, s);
                if (!isBlank(s)) {
                    any = true;
                }
            }
            if (!any) {
                errs.add("Add at least one ingredient");
            }
            return;
        }

        // For Create processing the item result is optional when a fluid output exists; either one
        // is enough.
        final boolean itemOut = !isBlank(result);
        final boolean fOut = type.fluidOut() && !isBlank(fluidOut);
        if (itemOut) {
            resolveResult(errs);
        }
        // The drained fluid IS the product for emptying, so the item result stops
        // being mandatory whenever a fluid output exists.
        if (type == RType.EMPTYING && !fOut) {
            errs.add("Set the drained fluid");
        }
        if (!itemOut && !fOut) {
            errs.add(type.fluidOut() ? "Set an item or fluid result" : "Result item is not set");
        }

        if (type.basin()) {
            boolean any = false;
            for (final String s : grid) {
                resolve(errs, s);
                if (!isBlank(s)) {
                    any = true;
                }
            }
            // A fluid input alone also counts as an ingredient.
            if (!any && isBlank(fluidIn)) {
                errs.add("Add at least one ingredient");
            }
        } else if (type.twoInput()) {
            resolve(errs, inputs[0]);
            resolve(errs, inputs[1]);
            if (isBlank(inputs[0]) || isBlank(inputs[1])) {
                errs.add(type == RType.DEPLOYING
                        ? "Deploying needs a target and a held item"
                        : "Item application needs a base and an applied item");
            }
        } else {
            resolve(errs, inputs[0]);
            if (isBlank(inputs[0])) {
                errs.add("Input item is not set");
            }
            // This generic branch covers the single-input types as well as filling and emptying.
            if (type == RType.FILLING && isBlank(fluidIn)) {
                errs.add("Set the fluid to fill with");
            }
        }

        if (type.procSingle()) {
            for (final String s : extraOut) {
                // Bonus results are checked as item ids; tags are not accepted here.
                if (!isBlank(s) && !GameState.itemExists(s)) {
                    errs.add("Unknown extra result: " + s);
                }
            }
        }
        if (type.fluidIn()) {
            resolveFluid(errs, fluidIn);
        }
        if (type.fluidOut()) {
            resolveFluid(errs, fluidOut);
        }
    }

    /** Checks a fluid/tag value against the {@code fluid} registry section. */
    private static void resolveFluid(final List<String> errs, final String id) {
        if (isBlank(id)) {
            return; // optional
        }
        // A "#name" value is checked as a fluid tag, anything else as a fluid id.
        if (id.startsWith("#")) {
            if (!GameState.tagExists("fluid", id)) {
                errs.add("Unknown fluid tag: " + id);
            }
        } else if (!GameState.idInRegistry("fluid", id)) {
            errs.add("Unknown fluid: " + id);
        }
    }

    /** The create-mod JSON the form would submit, regenerated for preview and synced edits. */
    private String createJson() {
        if (type == RType.MECHANICAL_CRAFTING) {
            final String res = nz(result).isEmpty() ? "minecraft:air" : result;
            return CreateForms.mechanicalCrafting(grid, res, parseCount());
        }
        final List<String> ings = new ArrayList<>();
        if (type.basin()) {
            // Blank grid cells are skipped, so ingredients are compacted. A basin with cells 0 and
            // 4 filled emits two ingredients, which load back into cells 0 and 1.
            for (final String s : grid) {
                if (!isBlank(s)) {
                    ings.add(s);
                }
            }
        } else if (type.twoInput()) {
            if (!isBlank(inputs[0])) {
                ings.add(inputs[0]);
            }
            if (!isBlank(inputs[1])) {
                ings.add(inputs[1]);
            }
        } else if (!isBlank(inputs[0])) {
            ings.add(inputs[0]);
        }
        // A fluid is included only for types that have the matching tank; a leftover fluid value
        // on another type is ignored.
        final CreateForms.FluidStack fin = type.fluidIn() && !isBlank(fluidIn)
                ? new CreateForms.FluidStack(fluidIn, parseAmount(fluidInAmtBox)) : null;
        final CreateForms.FluidStack fout = type.fluidOut() && !isBlank(fluidOut)
                ? new CreateForms.FluidStack(fluidOut, parseAmount(fluidOutAmtBox)) : null;
        final List<CreateForms.ItemOut> outs = new ArrayList<>();
        if (!isBlank(result)) {
            // The main result passes chance 0, the same value parseChance returns for a bonus at
            // chance 1.
            outs.add(new CreateForms.ItemOut(result, parseCount(), 0));
        }
        if (type.procSingle()) {
            for (int i = 0; i < extraOut.length; i++) {
                if (!isBlank(extraOut[i])) {
                    outs.add(new CreateForms.ItemOut(extraOut[i],
                            clampInt(extraCountBox[i].getValue(), 1, 99, 1), parseChance(i)));
                }
            }
        }
        // createType lowercases the constant name, so ITEM_APPLICATION becomes
        // "create:item_application". Processing time is 0 for types without a time field, and heat
        // is passed only for basins.
        return CreateForms.processing(type.createType(), ings, fin, outs, fout,
                type.procTime() ? parseTime() : 0, type.basin() ? categoryValue : "");
    }

    private static int parseAmount(final EditBox box) {
        // Fluid amounts are in mB, clamped to 1..1000000; empty input gives 1000.
        return clampInt(box.getValue(), 1, 1000000, 1000);
    }

    /** The chance for bonus slot {@code i}, or 0 when it isn't strictly between 0 and 1. */
    private double parseChance(final int i) {
        try {
            // "0.25" gives 0.25, while "1", "0" and "1.5" all give 0.
            final double c = Double.parseDouble(extraChanceBox[i].getValue());
            return c > 0 && c < 1 ? c : 0;
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    /** The source text the editor would show for the current form, or null if not buildable. */
    private String previewText() {
        try {
            // This mirrors buildOperation's special, override, result-data and raw-slot branches,
            // so the preview shows what would be queued.
            if (!type.custom() && (type == RType.SPECIAL || overrideTarget != null
                    || !isBlank(resultData) || hasOpaque())) {
                final boolean override = overrideTarget != null;
                final String name = recipeName();
                // "new_recipe" fills in for an empty name in the preview only.
                final String target = override ? overrideTarget : "kubejsstudio:" + (name.isEmpty() ? "new_recipe" : name);
                final RecipeJson op = new RecipeJson(target, visualJson(), override,
                        type.label.toLowerCase(java.util.Locale.ROOT) + " -> " + nz(result), backend);
                return backend == Backend.KUBEJS ? kubeText(op) : PREVIEW.serialize(op).content();
            }
            final String name = recipeName();
            final Operation op = formOp(name.isEmpty() ? "new_recipe" : name);
            return backend == Backend.KUBEJS ? kubeText(op) : PREVIEW.serialize(op).content();
        } catch (final RuntimeException e) {
            return null; // form not yet buildable; leave the editor as-is
        }
    }

    /** Regenerates the editor preview when the form changed, unless the source is hand-edited. */
    private void syncPreview() {
        // This runs every frame from render. It does nothing for Custom, hand-edited or focused
        // source, so text the user typed is never overwritten.
        if (type.custom() || editor.dirty || editor.focused) {
            return;
        }
        final String gen = previewText();
        // A form that can't be built yet empties the editor.
        final String text = gen == null ? "" : gen;
        // setText is called only when the generated text differs, because this runs every frame.
        if (!text.equals(editor.getText())) {
            editor.setText(text);
        }
    }

    // ---- rendering ------------------------------------------------------------

    @Override
    public void renderBackground(final GuiGraphics g, final int mx, final int my, final float partial) {
        super.renderBackground(g, mx, my, partial); // vanilla blur + dark overlay
        Theme.window(g, winX, winY, winW, winH);
        g.fill(winX + 1, winY + 1, winX + winW - 1, winY + TITLE_H, Theme.TITLE_BG);
        // Browser panel, pending panel, and the form card behind the slots.
        Theme.panel(g, rightX, rowTop, rightW, rowBottom - rowTop);
        Theme.panel(g, leftX, bottomTop, winW - PAD * 2, bottomH);
        pendingBar.renderBar(g);
        if (!type.custom()) {
            Theme.card(g, editorX, formTop, formCardW, formCardH);
        }
    }

    @Override
    public void render(final GuiGraphics g, final int mx, final int my, final float partial) {
        // The preview syncs before widgets draw, so the editor shows this frame's form.
        syncPreview();
        super.render(g, mx, my, partial); // renderables + widgets
        // The focused edit box gets an accent outline.
        if (getFocused() instanceof EditBox eb && eb.visible) {
            g.renderOutline(eb.getX() - 1, eb.getY() - 1, eb.getWidth() + 2, eb.getHeight() + 2,
                    Theme.ACCENT);
        }
        tabs.render(g, mx, my); // on top of the widget layer, like the popups
        // While a popup is open, hover highlights beneath it are suppressed.
        int hmx = mx, hmy = my;
        // Integer.MIN_VALUE puts the hover point off-screen, so every hit test below fails while a
        // popup is open.
        if (itemPopup.visible() || dropdown.visible()) {
            hmx = Integer.MIN_VALUE;
            hmy = Integer.MIN_VALUE;
        }
        if (!type.custom()) {
            renderForm(g, hmx, hmy);
        }
        // Labels for the name/group/category fields (or the override target).
        renderControlsBand(g);

        String edLabel = backend == Backend.KUBEJS ? "KubeJS" : "JSON";
        if (editor.dirty && !type.custom()) {
            edLabel = edLabel + "  (edited)";
        }
        Theme.header(g, font, edLabel, editorX, editorTop - 11);
        if (!status.isEmpty()) {
            // The status is right-aligned and cut to editorW - 90 px so it stays clear of the
            // editor label.
            final int sw = Math.min(font.width(status), editorW - 90);
            g.drawString(font, font.plainSubstrByWidth(status, editorW - 90), editorX + editorW
                    - sw, editorTop - 11, statusColor, false);
        }
        editor.render(g, hmx, hmy);

        // Recipe browser panel
        if (!Prefs.browserCollapsed) {
            browser.render(g, font, hmx, hmy);
        }
        browserResize.render(g, hmx, hmy);

        // Pending bottom pane
        if (!Prefs.pendingCollapsed) {
            pending.render(g, font, hmx, hmy);
        }
        // The pending bar gets the real mouse position even under a popup.
        pendingBar.render(g, font, Workspace.INSTANCE.pending().size(), mx, my);

        if (itemPopup.visible() || dropdown.visible()) {
            g.pose().pushPose();
            // z 300 lifts the popups above item renders and the slot badges drawn at z 250 and
            // 260.
            g.pose().translate(0, 0, POPUP_Z);
            dropdown.renderPopup(g, font, mx, my);
            itemPopup.renderPopup(g, font, mx, my);
            g.pose().popPose();
        }
        // Tooltips draw last, above the popups.
        renderTooltip(g, mx, my);
    }

    private void renderControlsBand(final GuiGraphics g) {
        if (overrideTarget != null) {
            g.drawString(font, "Overriding ", optX, formTop + 6, Theme.TEXT_DIM, false);
            final int pre = font.width("Overriding ");
            // The override id is cut to the remaining editor width minus 4 px.
            final int w = editorX + editorW - (optX + pre) - 4;
            g.drawString(font, font.plainSubstrByWidth(overrideTarget, w), optX + pre, formTop + 6,
                    Theme.ACCENT, false);
            if (!type.custom()) {
                if (groupBox.visible) {
                    g.drawString(font, "Group", optX, formTop + 30, Theme.TEXT_DIM, false);
                }
                if (categoryBtn.visible) {
                    g.drawString(font, "Cat", optX, formTop + 54, Theme.TEXT_DIM, false);
                }
            }
            return;
        }
        g.drawString(font, "Name", optX, formTop + 6, Theme.TEXT_DIM, false);
        if (!type.custom()) {
            if (groupBox.visible) {
                g.drawString(font, "Group", optX, formTop + 30, Theme.TEXT_DIM, false);
            }
            if (categoryBtn.visible) {
                g.drawString(font, "Cat", optX, formTop + 54, Theme.TEXT_DIM, false);
            }
        }
    }

    private void renderForm(final GuiGraphics g, final int mx, final int my) {
        if (type == RType.SPECIAL) {
            final Special sp = currentSpecial();
            g.drawString(font, sp.label(), editorX + 16, formTop + 10, Theme.TEXT, false);
            g.drawString(font, sp.desc(), editorX + 16, formTop + 26, Theme.TEXT_MUTED, false);
            g.drawString(font, "Can only be removed", editorX + 16, formTop + 40, Theme.ERROR, false);
            return;
        }
        for (final SlotRef s : currentSlots()) {
            drawSlot(g, s, mx, my);
        }
        g.drawString(font, ">", arrowX, resultY + 5, Theme.TEXT_DIM, false);
        if (!isBlank(result)) {
            // This draws the count on the result stack.
            g.renderItemDecorations(font, resultStack(), resultX + 1, resultY + 1);
        }
        if (type.hasCount()) {
            g.drawString(font, "x", resultX + 18 + 5, resultY + 5, Theme.TEXT_DIM, false);
        }
        if (type.cook()) {
            g.drawString(font, "XP", editorX + 16, formTop + 49, Theme.TEXT_DIM, false);
            g.drawString(font, "Time", editorX + 110, formTop + 49, Theme.TEXT_DIM, false);
        }
        if (type.smith()) {
            g.drawString(font, "T", inX[0] + 6, inY - 9, Theme.TEXT_MUTED, false);
            g.drawString(font, "B", inX[1] + 6, inY - 9, Theme.TEXT_MUTED, false);
            g.drawString(font, "A", inX[2] + 6, inY - 9, Theme.TEXT_MUTED, false);
        }
        if (type.twoInput()) {
            g.drawString(font, "1", inX[0] + 6, inY - 9, Theme.TEXT_MUTED, false);
            g.drawString(font, "2", inX[1] + 6, inY - 9, Theme.TEXT_MUTED, false);
        }
        if (type.procSingle()) {
            // Per-result count and roll chance ride beside each bonus slot.
            for (int i = 0; i < 3; i++) {
                g.drawString(font, "x", inX[0] + 18 + 4, extraY + i * 20 + 5, Theme.TEXT_DIM, false);
                g.drawString(font, "ch", inX[0] + 18 + 14 + 24 + 4, extraY + i * 20 + 5,
                        Theme.TEXT_DIM, false);
            }
            g.drawString(font, "bonus results", inX[0], extraY - 10, Theme.TEXT_MUTED, false);
            if (type.procTime()) {
                g.drawString(font, "Time", editorX + 130, extraY + 5, Theme.TEXT_DIM, false);
            }
        }
        if (type.fluidIn() && fluidInAmtBox.visible) {
            g.drawString(font, "mB", fluidInAmtBox.getX() + fluidInAmtBox.getWidth() + 3,
                    fluidInAmtBox.getY() + 4, Theme.TEXT_DIM, false);
        }
        if (type.fluidOut() && fluidOutAmtBox.visible) {
            g.drawString(font, "mB", fluidOutAmtBox.getX() + fluidOutAmtBox.getWidth() + 3,
                    fluidOutAmtBox.getY() + 4, Theme.TEXT_DIM, false);
        }
        if (type == RType.SHAPELESS) {
            g.drawString(font, "order ignored", gridX, gridY + 54 + 3, Theme.TEXT_MUTED, false);
        }
    }

    private void drawSlot(final GuiGraphics g, final SlotRef s, final int mx, final int my) {
        Theme.inset(g, s.x(), s.y(), SLOT, SLOT);
        if (s.role() == ROLE_FLUID_IN || s.role() == ROLE_FLUID_OUT) {
            final String v = valueAt(s);
            if (isBlank(v)) {
                g.drawString(font, "~", s.x() + 6, s.y() + 5, Theme.TEXT_MUTED, false);
            } else if (v.startsWith("#")) {
                g.drawString(font, "#", s.x() + 6, s.y() + 5, ItemPickerPopup.TAG_COLOR, false);
            } else {
                final ItemStack icon = GameState.iconFor("fluid", v);
                if (icon.isEmpty()) {
                    g.drawString(font, "?", s.x() + 6, s.y() + 5, 0xFFFF8080, false);
                } else {
                    g.renderItem(icon, s.x() + 1, s.y() + 1);
                }
            }
        } else if (s.role() == ROLE_RESULT) {
            if (!isBlank(result)) {
                g.renderItem(resultStack(), s.x() + 1, s.y() + 1);
            }
        } else {
            final String v = valueAt(s);
            if (!isBlank(v)) {
                final JsonObject comp = asComponentsIngredient(v);
                final String base = comp != null ? parseIngredient(comp.get("items")) : v;
                if (base != null && !isOpaque(base)) {
                    if (base.startsWith("#") || base.contains("|")) {
                        // Tags and alternative sets cycle their members in-slot, with a marker
                        // so the slot never reads as a single certain item.
                        final String badge = base.contains("|") ? "+" : "#";
                        final List<ItemStack> members = displayStacks(base);
                        if (members.isEmpty()) {
                            g.drawString(font, badge, s.x() + 6, s.y() + 5, ItemPickerPopup.TAG_COLOR, false);
                        } else {
                            // Members cycle by index (millis / 900) % size: four members each show
                            // for 0.9 s, repeating every 3.6 s.
                            g.renderItem(members.get((int) ((System.currentTimeMillis() / 900) % members.size())),
                                    s.x() + 1, s.y() + 1);
                            g.pose().pushPose();
                            // z 250 draws the badge above the item just rendered.
                            g.pose().translate(0, 0, 250);
                            g.drawString(font, badge, s.x() + 1, s.y() + 1, ItemPickerPopup.TAG_COLOR, true);
                            g.pose().popPose();
                        }
                    } else {
                        g.renderItem(stackFor(base), s.x() + 1, s.y() + 1);
                    }
                    if (comp != null) {
                        nbtMark(g, s); // the ingredient carries data components
                    }
                } else {
                    // Raw JSON, or a components wrapper with no usable items, shows "?" because no
                    // single item can be drawn.
                    g.drawString(font, "?", s.x() + 6, s.y() + 5, 0xFFFF8080, false);
                }
            }
        }
        final boolean hovered = overRect(s.x(), s.y(), mx, my);
        if (hovered) {
            g.fill(s.x() + 1, s.y() + 1, s.x() + SLOT - 1, s.y() + SLOT - 1, Theme.SLOT_HOVER);
            g.renderOutline(s.x(), s.y(), SLOT, SLOT, Theme.ACCENT);
        }
    }

    /** Draws a {@code *} at the slot's top-right, above the stack, to mark data components. */
    private void nbtMark(final GuiGraphics g, final SlotRef s) {
        g.pose().pushPose();
        // z 260 draws the mark above the tag badge.
        g.pose().translate(0, 0, 260);
        g.drawString(font, "*", s.x() + SLOT - 7, s.y() - 1, 0xFFE080FF, true);
        g.pose().popPose();
    }

    private void renderTooltip(final GuiGraphics g, final int mx, final int my) {
        // Priority is tabs, then the item popup, then an open dropdown that blocks the rest, then
        // slots, browser rows, the search box and finally button help. The first hit returns.
        if (!itemPopup.visible() && !dropdown.visible()) {
            // Tab strip tooltips come first.
            final Component tab = tabs.tooltip(mx, my);
            if (tab != null) {
                g.renderTooltip(font, tab, mx, my);
                return;
            }
        }
        // Item-popup entries use item tooltips; an open dropdown suppresses the rest.
        if (itemPopup.visible()) {
            final String tag = itemPopup.hoveredTag(mx, my);
            if (tag != null) {
                g.renderTooltip(font, Component.literal(tag).withStyle(ChatFormatting.AQUA), mx, my);
            } else {
                final ItemStack s = itemPopup.hoveredStack(mx, my);
                if (!s.isEmpty()) {
                    g.renderComponentTooltip(font, itemTooltip(s), mx, my);
                }
            }
            return;
        }
        if (dropdown.visible()) {
            return;
        }
        if (!type.custom()) {
            for (final SlotRef s : currentSlots()) {
                if (overRect(s.x(), s.y(), mx, my)) {
                    g.renderComponentTooltip(font, slotTooltip(s), mx, my);
                    return;
                }
            }
        }
        if (!Prefs.browserCollapsed) {
            final int ri = browser.hoveredRow(mx, my);
            if (ri >= 0) {
                g.renderComponentTooltip(font, browser.tooltipFor(ri), mx, my);
                return;
            }
        }
        if (browserSearch != null && browserSearch.visible && browserSearch.isMouseOver(mx, my)) {
            g.renderComponentTooltip(font, searchGuide(), mx, my);
            return;
        }
        for (final net.minecraft.client.gui.components.events.GuiEventListener child : children()) {
            // Only active, visible buttons with help text show a tooltip, so hidden override
            // buttons stay silent.
            if (child instanceof final FlatButton fb && fb.help != null && fb.active && fb.visible
                    && fb.isMouseOver(mx, my)) {
                g.renderTooltip(font, Component.literal(fb.help), mx, my);
                return;
            }
        }
    }

    /** Tooltip for the browser's query box: the operator syntax it parses. */
    private List<Component> searchGuide() {
        final List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Recipe search").withStyle(ChatFormatting.YELLOW));
        lines.add(op("text", "match id, type or output"));
        lines.add(op("@mod", "by namespace, e.g. @create"));
        lines.add(op("type:", "by recipe type, e.g. type:smelting"));
        lines.add(op("in:", "by ingredient, e.g. in:iron_ingot"));
        lines.add(op("out:", "by result, e.g. out:diamond"));
        lines.add(Component.literal("Terms combine with spaces; all must match")
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static Component op(final String key, final String desc) {
        return Component.literal(key).withStyle(ChatFormatting.AQUA)
                .append(Component.literal("  " + desc).withStyle(ChatFormatting.GRAY));
    }

    /** Role-specific hints instead of a wall of identical slot controls. */
    private List<Component> slotTooltip(final SlotRef s) {
        final List<Component> lines = new ArrayList<>();
        final String v = valueAt(s);
        // Only grid and input slots take tags, alternatives and ingredient NBT.
        final boolean ingredient = s.role() == ROLE_GRID || s.role() == ROLE_INPUT;
        lines.add(Component.literal(s.label()).withStyle(ChatFormatting.YELLOW));
        if (s.role() == ROLE_FLUID_IN || s.role() == ROLE_FLUID_OUT) {
            if (isBlank(v)) {
                lines.add(Component.literal("Left-click to choose a fluid")
                        .withStyle(ChatFormatting.GRAY));
                if (s.role() == ROLE_FLUID_IN) {
                    lines.add(Component.literal("Fluid #tags supported")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                if (type.basin()) {
                    lines.add(Component.literal("Optional").withStyle(ChatFormatting.DARK_GRAY));
                }
            } else {
                lines.add(Component.literal(v).withStyle(
                        v.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
                final EditBox amt = s.role() == ROLE_FLUID_IN ? fluidInAmtBox : fluidOutAmtBox;
                lines.add(Component.literal(amt.getValue() + " mB")
                        .withStyle(ChatFormatting.DARK_GRAY));
                lines.add(Component.literal("Right-click to clear").withStyle(ChatFormatting.DARK_GRAY));
            }
        } else if (isBlank(v)) {
            // Hovering an empty slot explains how to fill it.
            lines.add(Component.literal(s.role() == ROLE_RESULT
                    ? "Left-click to choose the result"
                    : "Left-click to choose an item")
                    .withStyle(ChatFormatting.GRAY));
            if (ingredient) {
                lines.add(Component.literal("Items and #tags supported")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            if (s.role() == ROLE_EXTRA) {
                lines.add(Component.literal("Optional; set ch below 1 for a chance")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            final JsonObject comp = ingredient ? asComponentsIngredient(v) : null;
            if (comp != null) {
                final String base = parseIngredient(comp.get("items"));
                lines.add(Component.literal("Item + data (NBT)").withStyle(ChatFormatting.LIGHT_PURPLE));
                if (base != null) {
                    lines.add(Component.literal("  " + base).withStyle(
                            base.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
                }
                // Shift reveals the full data components as pretty-printed JSON.
                final String c = comp.has("components") ? comp.get("components").toString() : "{}";
                // Shift shows the full pretty-printed components; otherwise text past 56
                // characters is cut and ends with "...".
                if (hasShiftDown()) {
                    try {
                        for (final String ln : CodeFormat.prettyJson(c).split("\n")) {
                            lines.add(Component.literal(ln).withStyle(ChatFormatting.DARK_GRAY));
                        }
                    } catch (final RuntimeException e) {
                        lines.add(Component.literal(c).withStyle(ChatFormatting.DARK_GRAY));
                    }
                } else {
                    lines.add(Component.literal(c.length() > 56 ? c.substring(0, 56) + "..." : c)
                            .withStyle(ChatFormatting.DARK_GRAY));
                    if (c.length() > 56) {
                        lines.add(Component.literal("Hold Shift for full").withStyle(ChatFormatting.GRAY));
                    }
                }
            } else if (ingredient && isOpaque(v)) {
                lines.add(Component.literal("Custom ingredient").withStyle(ChatFormatting.GOLD));
                if (hasShiftDown()) {
                    try {
                        for (final String ln : CodeFormat.prettyJson(v).split("\n")) {
                            lines.add(Component.literal(ln).withStyle(ChatFormatting.DARK_GRAY));
                        }
                    } catch (final RuntimeException e) {
                        lines.add(Component.literal(v).withStyle(ChatFormatting.DARK_GRAY));
                    }
                } else {
                    lines.add(Component.literal(v.length() > 56 ? v.substring(0, 56) + "..." : v)
                            .withStyle(ChatFormatting.DARK_GRAY));
                    if (v.length() > 56) {
                        lines.add(Component.literal("Hold Shift for full").withStyle(ChatFormatting.GRAY));
                    }
                }
            } else if (ingredient && v.contains("|")) {
                final String[] parts = v.split("\\|");
                lines.add(Component.literal("Any of " + parts.length).withStyle(ChatFormatting.AQUA));
                for (final String p : parts) {
                    if (!p.isBlank()) {
                        lines.add(Component.literal("  " + p).withStyle(
                                p.startsWith("#") ? ChatFormatting.DARK_AQUA : ChatFormatting.GRAY));
                    }
                }
            } else if (v.startsWith("#")) {
                lines.add(Component.literal(v).withStyle(ChatFormatting.AQUA));
                // Tooltips and slot cycling share the same cached member list.
                final List<ItemStack> members = tagMembers(v);
                lines.add(Component.literal("Item tag - " + members.size()
                        + (members.size() == 1 ? " item" : " items")).withStyle(ChatFormatting.DARK_GRAY));
                // Only the first eight members are listed, followed by a "+N more" line.
                final int shown = Math.min(members.size(), 8);
                for (int i = 0; i < shown; i++) {
                    lines.add(Component.literal("  " + GameState.idOf(members.get(i)))
                            .withStyle(ChatFormatting.DARK_AQUA));
                }
                if (members.size() > shown) {
                    lines.add(Component.literal("  +" + (members.size() - shown) + " more")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
            } else {
                lines.addAll(itemTooltip(s.role() == ROLE_RESULT ? resultStack() : stackFor(v)));
                if (s.role() == ROLE_RESULT && !isBlank(resultData)) {
                    lines.add(Component.literal("Custom data (NBT) set").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            lines.add(Component.literal("Right-click to clear").withStyle(ChatFormatting.DARK_GRAY));
            // These hints match mouseClicked: raw values allow neither action, and components
            // values allow only Ctrl-click.
            if (ingredient && comp != null) {
                lines.add(Component.literal("Ctrl-click to edit data (NBT)")
                        .withStyle(ChatFormatting.DARK_GRAY));
            } else if (ingredient && !isOpaque(v)) {
                lines.add(Component.literal("Shift-click to add an option")
                        .withStyle(ChatFormatting.DARK_GRAY));
                lines.add(Component.literal("Ctrl-click to add data (NBT)")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return lines;
    }

    /** Vanilla-like tooltip body: display name, id, and the item's actual tags. */
    private List<Component> itemTooltip(final ItemStack stack) {
        final List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        lines.add(Component.literal(GameState.idOf(stack)).withStyle(ChatFormatting.DARK_GRAY));
        final List<net.minecraft.tags.TagKey<net.minecraft.world.item.Item>> tags =
                stack.getTags().sorted(java.util.Comparator.comparing(t -> t.location().toString())).toList();
        if (tags.isEmpty()) {
            lines.add(Component.literal("No tags").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.literal("Tags").withStyle(ChatFormatting.GRAY));
            final int shown = Math.min(tags.size(), 12);
            for (int i = 0; i < shown; i++) {
                lines.add(Component.literal("#" + tags.get(i).location())
                        .withStyle(ChatFormatting.DARK_AQUA));
            }
            if (tags.size() > shown) {
                lines.add(Component.literal("+" + (tags.size() - shown) + " more")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return lines;
    }

    /** Tag members resolved once (slot cycling renders every frame). */
    private List<ItemStack> tagMembers(final String tag) {
        // The tag is passed with its leading '#', as it is stored in slots.
        return tagCache.computeIfAbsent(tag, t -> GameState.tagStacks("item", t));
    }

    /** Stacks a slot value displays: items directly, tags as their members, alternatives expanded. */
    private List<ItemStack> displayStacks(final String v) {
        final List<ItemStack> out = new ArrayList<>();
        // "minecraft:oak_log|#minecraft:planks" yields the oak log followed by every member of the
        // planks tag; ids that give an empty stack are dropped.
        for (final String part : v.split("\\|")) {
            if (part.isBlank()) {
                continue;
            }
            if (part.startsWith("#")) {
                out.addAll(tagMembers(part));
            } else {
                final ItemStack s = stackFor(part);
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /** Captures the held item (id + any NBT) as the recipe result. */
    private void fromHeld() {
        // This needs a client player and the integrated server, whose registry access encodes the
        // stack with its components. Without either it returns silently.
        if (minecraft.player == null) {
            return;
        }
        final ItemStack held = minecraft.player.getMainHandItem();
        if (held.isEmpty()) {
            setStatus("Hold an item first", Theme.ERROR);
            return;
        }
        final MinecraftServer srv = GameState.server();
        if (srv == null) {
            return;
        }
        final net.minecraft.resources.RegistryOps<JsonElement> ops =
                srv.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
        // A failed encode gives null, which reports "Cannot read held item".
        final JsonElement enc = ItemStack.CODEC.encodeStart(ops, held)
                .result().orElse(null);
        if (enc != null && enc.isJsonObject()) {
            final JsonObject o = enc.getAsJsonObject();
            result = o.has("id") ? o.get("id").getAsString() : GameState.idOf(held);
            // The count is copied only for types that have a count box, clamped to 1..99.
            if (type.hasCount()) {
                final int c = o.has("count") ? o.get("count").getAsInt() : held.getCount();
                countBox.setValue(String.valueOf(Math.max(1, Math.min(99, c))));
            }
            // A stack with no components sets resultData to null, clearing any earlier data.
            resultData = o.has("components") ? o.get("components").toString() : null;
            if (nameBox.getValue().isBlank()) {
                nameBox.setValue(pathOf(result));
            }
            editor.dirty = false;
            updateMode();
            setStatus("Captured " + result + (resultData != null ? " + NBT" : ""), Theme.SUCCESS);
        } else {
            setStatus("Cannot read held item", Theme.ERROR);
        }
    }

    /** Gives one copy of the result to the player on the integrated server. */
    private void giveResult() {
        if (isBlank(result)) {
            setStatus("No result to give", Theme.ERROR);
            return;
        }
        final ItemStack stack = resultStack();
        if (stack.isEmpty()) {
            setStatus("Result item is invalid", Theme.ERROR);
            return;
        }
        final MinecraftServer srv = GameState.server();
        if (srv == null || minecraft.player == null) {
            return;
        }
        // A copy is handed over because the add runs later on the server thread.
        final ItemStack copy = stack.copy();
        // The server player is looked up by UUID on that thread; if they are gone, nothing is
        // given.
        final java.util.UUID id = minecraft.player.getUUID();
        srv.execute(() -> {
            final net.minecraft.server.level.ServerPlayer sp = srv.getPlayerList().getPlayer(id);
            // When the inventory is full, the stack is dropped at the player instead.
            if (sp != null && !sp.getInventory().add(copy)) {
                sp.drop(copy, false);
            }
        });
        setStatus("Gave " + result, Theme.SUCCESS);
    }

    /** The result as a stack, carrying any custom data (components) set on it. */
    private ItemStack resultStack() {
        // The count applies only where a count box exists. With data set, the stack is built from
        // {id, count, components} JSON.
        final int count = type.hasCount() ? parseCount() : 1;
        if (isBlank(resultData)) {
            final ItemStack st = stackFor(result);
            if (!st.isEmpty()) {
                st.setCount(count);
            }
            return st;
        }
        try {
            final JsonObject o = new JsonObject();
            o.addProperty("id", result);
            o.addProperty("count", count);
            o.add("components", JsonParser.parseString(resultData));
            final ItemStack st = GameState.stackFromJson(o);
            // An empty decode falls back to the plain item.
            return st.isEmpty() ? stackFor(result) : st;
        } catch (final RuntimeException e) {
            return stackFor(result); // bad NBT: still show the plain item
        }
    }

    private ItemStack stackFor(final String id) {
        // Tags and blank ids give EMPTY, since no single item applies.
        if (isBlank(id) || id.startsWith("#")) {
            return ItemStack.EMPTY;
        }
        final ResourceLocation rl = ResourceLocation.tryParse(id);
        // tryParse returns null for malformed ids; an unknown but well-formed id resolves to the
        // item registry's default entry.
        return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
    }

    // ---- input ------------------------------------------------------------------

    @Override
    public boolean mouseClicked(final double mx, final double my, final int button) {
        // Popups/dropdowns float on top and capture everything.
        if (itemPopup.click(mx, my, button)) {
            // The order of these checks sets priority: popups, tabs, resizer, pending bar, editor,
            // slots, browser, pending list, then vanilla widgets.
            return true;
        }
        if (dropdown.click(mx, my, button)) {
            return true;
        }
        if (tabs.click(mx, my, button)) {
            return true;
        }
        if (browserResize.mouseClicked(mx, my, button)) {
            return true;
        }
        if (pendingBar.click(mx, my, button)) {
            return true; // collapse toggle takes priority over widget routing
        }
        if (editor.mouseClicked(mx, my, button)) {
            setFocused(null); // keep the editor's focus from vanilla too
            editor.focused = true;
            return true;
        }
        // Any click outside the editor drops its focus, so syncPreview resumes.
        editor.focused = false;
        if (!type.custom()) {
            for (final SlotRef s : currentSlots()) {
                if (overRect(s.x(), s.y(), mx, my)) {
                    final boolean ingredient = s.role() == ROLE_GRID || s.role() == ROLE_INPUT;
                    // Right-click clears any slot. Ctrl-click edits data on a filled ingredient,
                    // and Shift-click appends an alternative to a filled plain ingredient.
                    // Otherwise the picker replaces the value.
                    if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                        setValueAt(s, null);
                    } else if (hasControlDown() && ingredient && !isBlank(valueAt(s))) {
                        openIngredientNbt(s); // Ctrl-click, shown in the tooltip
                    } else {
                        openItemPopup(s, hasShiftDown() && ingredient
                                && !isBlank(valueAt(s)) && !isOpaque(valueAt(s)));
                    }
                    return true;
                }
            }
        }
        if (!Prefs.browserCollapsed && browser.mouseClicked(mx, my, button)) {
            return true;
        }
        if (!Prefs.pendingCollapsed && pending.mouseClicked(mx, my, button)) {
            return true;
        }
        return super.mouseClicked(mx, my, button); // buttons and edit fields
    }

    private void toggleBackend() {
        // When the target backend is unavailable, only a status message appears and nothing else
        // changes.
        final Backend next = backend == Backend.DATAPACK ? Backend.KUBEJS : Backend.DATAPACK;
        if (!Workspace.INSTANCE.backendAvailable(next)) {
            setStatus("KubeJS is not installed", Theme.ERROR);
            return;
        }
        backend = next;
        Prefs.kubejs = next == Backend.KUBEJS;
        Prefs.save();
        editor.setLang(next == Backend.KUBEJS ? CodeEditor.Lang.KUBEJS : CodeEditor.Lang.JSON);
        // A loaded custom override is re-rendered from its original JSON, which replaces any edits
        // in the editor. An unedited new Custom recipe gets the other backend's template, and an
        // edited one keeps its text.
        if (type.custom()) {
            if (overrideTarget != null) {
                editor.setText(overrideContent(overrideJson));
            } else if (!editor.dirty) {
                editor.setText(customTemplate());
            }
        } else {
            editor.dirty = false; // preview regenerates in the new backend
        }
        updateMode();
        setStatus("Output: " + backend.label, Theme.ACCENT);
    }

    private void openItemPopup(final SlotRef s, final boolean append) {
        this.pickTarget = s;
        this.pickAppend = append;
        // Fluid slots pick from the fluid registry; item slots from the item registry.
        final boolean fluid = s.role() == ROLE_FLUID_IN || s.role() == ROLE_FLUID_OUT;
        final String reg = fluid ? "fluid" : "item";
        // useRegistry is called only when the registry changes, so moving between item slots keeps
        // the picker's state.
        if (!reg.equals(pickerRegistry)) {
            itemPopup.useRegistry(reg);
            pickerRegistry = reg;
        }
        // Tags are offered for ingredient slots and the fluid input. Results, bonus results and
        // fluid outputs take a single id.
        final boolean tags = s.role() == ROLE_GRID || s.role() == ROLE_INPUT
                || s.role() == ROLE_FLUID_IN;
        itemPopup.open(width, height, s.x(), s.y() + SLOT + 2, tags);
    }

    /**
     * Opens the full code editor for the RESULT's data components (custom data / NBT),
     * as a DataComponentPatch JSON object. Empty/{@code {}} means a plain item.
     */
    private void openNbtEditor() {
        final CodeEditor ed = new CodeEditor();
        ed.setLang(CodeEditor.Lang.JSON);
        String seed;
        try {
            // The editor starts with "{}" when there is no data; a value that can't be
            // pretty-printed is shown as it is.
            seed = isBlank(resultData) ? "{}" : CodeFormat.prettyJson(resultData);
        } catch (final RuntimeException e) {
            seed = resultData;
        }
        ed.setText(seed);
        final CodeEditorScreen scr = new CodeEditorScreen(ed, this);
        scr.palette = true;
        scr.onDone = () -> {
            // An empty object clears resultData. Invalid or non-object text is kept as typed so
            // visualErrors can report it.
            final String t = ed.getText().strip();
            try {
                // Empty object means no custom data: treat it as null.
                resultData = JsonParser.parseString(t).getAsJsonObject().size() == 0 ? null : t;
            } catch (final RuntimeException e) {
                resultData = t.isEmpty() ? null : t;
            }
            editor.dirty = false;
        };
        minecraft.setScreen(scr);
    }

    /**
     * Edits an ingredient slot's neoforge data components (Ctrl + click). The slot keeps
     * rendering its item/tag; only the components patch is edited here.
     */
    private void openIngredientNbt(final SlotRef s) {
        final String v = valueAt(s);
        final JsonObject comp = asComponentsIngredient(v);
        // The base is the plain item or tag: the wrapper's items when a components wrapper exists,
        // otherwise the slot value itself.
        final String base = comp != null ? parseIngredient(comp.get("items")) : v;
        if (isBlank(base) || isOpaque(base)) {
            setStatus("Set a plain item or tag in this slot first", Theme.ERROR);
            return;
        }
        final String existing = comp != null && comp.has("components")
                ? comp.get("components").toString() : null;
        final CodeEditor ed = new CodeEditor();
        ed.setLang(CodeEditor.Lang.JSON);
        String seed;
        try {
            seed = isBlank(existing) ? "{}" : CodeFormat.prettyJson(existing);
        } catch (final RuntimeException e) {
            seed = existing;
        }
        ed.setText(seed);
        final CodeEditorScreen scr = new CodeEditorScreen(ed, this);
        scr.palette = true;
        // Role, index and strict are captured now, so the callback writes back to the original
        // slot even if the form changes meanwhile.
        final int role = s.role();
        final int idx = s.index();
        final boolean strict = comp != null && comp.has("strict") && comp.get("strict").getAsBoolean();
        scr.onDone = () -> applyIngredientNbt(role, idx, base, strict, ed.getText().strip());
        minecraft.setScreen(scr);
    }

    /** Writes the edited components patch back into the slot's single-string value. */
    private void applyIngredientNbt(final int role, final int index, final String base,
            final boolean strict, final String compText) {
        final JsonElement comps;
        try {
            // Empty text is read as "{}".
            comps = JsonParser.parseString(compText.isEmpty() ? "{}" : compText);
        } catch (final RuntimeException e) {
            setStatus("Ingredient NBT is not valid JSON", Theme.ERROR);
            return;
        }
        // A non-object or an empty object unwraps the slot back to its base value.
        if (!comps.isJsonObject() || comps.getAsJsonObject().size() == 0) {
            setSlotRaw(role, index, base); // emptied out → back to a plain ingredient
            return;
        }
        final JsonObject o = new JsonObject();
        o.addProperty("type", "neoforge:components");
        // For example, base "minecraft:stone" with components {...} is stored as
        // {"type":"neoforge:components","items":"minecraft:stone","components":{...}}.
        o.add("items", itemsElement(base));
        o.add("components", comps);
        if (strict) {
            o.addProperty("strict", true); // keep an existing strict flag
        }
        setSlotRaw(role, index, JSON.toJson(o));
    }

    private void setSlotRaw(final int role, final int index, final String val) {
        // Only ingredient roles are written; any other role is ignored.
        if (role == ROLE_GRID) {
            grid[index] = val;
        } else if (role == ROLE_INPUT) {
            inputs[index] = val;
        }
        editor.dirty = false; // regenerate the form preview
    }

    @Override
    public boolean mouseScrolled(final double mx, final double my, final double dx, final double dy) {
        // Scrolling follows the same priority as clicks, without the tabs and the resizer.
        if (itemPopup.scrolled(mx, my, dy)) {
            return true;
        }
        if (dropdown.scrolled(mx, my, dy)) {
            return true;
        }
        if (editor.mouseScrolled(mx, my, dy)) {
            return true;
        }
        if (!Prefs.browserCollapsed && browser.mouseScrolled(mx, my, dy)) {
            return true;
        }
        if (!Prefs.pendingCollapsed && pending.mouseScrolled(mx, my, dy)) {
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean mouseDragged(final double mx, final double my, final int button, final double dragX,
            final double dragY) {
        // A drag can collapse the browser. The width preference is updated only while expanded,
        // and each step rebuilds without a recipe rescan.
        if (browserResize.mouseDragged(mx)) {
            Prefs.browserCollapsed = browserResize.collapsed();
            if (!browserResize.collapsed()) {
                Prefs.recipesBrowserW = browserResize.value();
            }
            liveResize();
            return true;
        }
        if (pendingBar.drag(my)) {
            liveResize();
            return true;
        }
        if (itemPopup.mouseDragged(mx, my, button)) {
            return true;
        }
        if (dropdown.mouseDragged(mx, my, button)) {
            return true;
        }
        if (editor.mouseDragged(mx, my, button)) {
            return true;
        }
        if (!Prefs.browserCollapsed && browser.mouseDragged(mx, my, button)) {
            return true;
        }
        if (!Prefs.pendingCollapsed && pending.mouseDragged(mx, my, button)) {
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final double mx, final double my, final int button) {
        // Prefs are saved once on release rather than on every drag step.
        if (browserResize.released()) {
            Prefs.save();
        }
        if (pendingBar.release()) {
            Prefs.save();
        }
        // Every component gets the release, wherever it happened.
        itemPopup.mouseReleased();
        dropdown.mouseReleased();
        editor.mouseReleased();
        browser.mouseReleased();
        pending.mouseReleased();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void mouseMoved(final double mx, final double my) {
        editor.mouseMoved(mx, my);
        super.mouseMoved(mx, my);
    }

    @Override
    public boolean charTyped(final char c, final int modifiers) {
        // Typed characters go to the picker's search first, then to the focused editor, then to
        // vanilla widgets.
        if (itemPopup.charTyped(c)) {
            return true;
        }
        if (editor.focused) {
            return editor.charTyped(c);
        }
        return super.charTyped(c, modifiers); // search edit box
    }

    @Override
    public boolean keyPressed(final int key, final int scan, final int modifiers) {
        if (itemPopup.visible()) {
            // Popup consumes all keys while open.
            return itemPopup.keyPressed(key);
        }
        // An open dropdown takes only Escape; other keys pass through.
        if (dropdown.visible() && key == GLFW.GLFW_KEY_ESCAPE) {
            dropdown.close();
            return true;
        }
        if (editor.focused && editor.keyPressed(key, scan, modifiers)) {
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    private boolean overRect(final int rx, final int ry, final double mx, final double my) {
        // The test is half-open, x in [rx, rx + 18), so neighbouring slots 18 px apart never both
        // match.
        return mx >= rx && mx < rx + SLOT && my >= ry && my < ry + SLOT;
    }

    private void setStatus(final String msg, final int color) {
        status = msg;
        statusColor = color;
    }

    private static boolean isBlank(final String s) {
        return s == null || s.isBlank();
    }

    private static String nz(final String s) {
        return s == null ? "" : s;
    }

    private static String pathOf(final String id) {
        // "minecraft:stone" gives "stone"; an id without ':' is returned whole.
        final int i = id.indexOf(':');
        return i < 0 ? id : id.substring(i + 1);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the integrated server ticking while the hub is open.
        return false;
    }

    /** A form slot: its top-left position, role, index within that role, and tooltip label. */
    private record SlotRef(int x, int y, int role, int index, String label) {
    }

    /**
     * Output is pretty-printed without HTML escaping, so characters such as '<', '>' and '=' in
     * components stay literal in the editor.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting()
            .disableHtmlEscaping().create();
}
