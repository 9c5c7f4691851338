package dev.pellatec.kubejsstudio.core.apply;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride.Kind;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.serializer.DatapackSerializer;
import dev.pellatec.kubejsstudio.core.serializer.KubeJSSerializer;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Writes queued operations to disk and reports what the mod's output manages. Datapack JSON goes
 * to the mod's own pack in the world's datapacks folder; KubeJS output to generated scripts under
 * {@code kubejs/}: server scripts for recipes (one file per recipe), tags (one file per registry)
 * and loot tables, startup scripts for item and block properties. A recipe, tag or loot write
 * first takes the id's earlier output out of both backends, so each id lives in one place; a tag
 * edit not whole is merged into what the tag declares, and a property edit replaces only the
 * fields it sets.
 */
public final class ApplyPipeline {

    private static final String DIR = "kubejsstudio";
    private static final DatapackSerializer SERIALIZER = new DatapackSerializer();
    /** A generated statement's call and first argument: {@code event.add('ns:tag'}. */
    private static final Pattern FIRST = Pattern.compile("event\\.(\\w+)\\(\\s*'([^']*)'");
    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");

    /**
     * Writes every op in queue order through its backend and returns the status message. Running
     * {@code /reload} afterwards is the caller's part.
     */
    public static String apply(MinecraftServer server, List<Operation> ops) throws IOException {
        write(dataRoot(server), kubejsRoot(), ops);
        boolean restart = ops.stream().anyMatch(o -> o instanceof SetProperty);
        return "Wrote " + ops.size() + " change(s)" + (restart ? ", item and block stats apply on restart" : "");
    }

    /** The {@code data/} folder of the mod's pack in the running world's datapacks folder. */
    public static Path dataRoot() {
        return dataRoot(GameState.server());
    }

    /** The {@code kubejs/} folder of the game directory. */
    public static Path kubejsRoot() {
        return FMLPaths.GAMEDIR.get().resolve("kubejs");
    }

    public static Set<String> managedRecipeIds(MinecraftServer server) {
        return managed(dataRoot(server), kubejsRoot(), Kind.RECIPE, "");
    }

    /** Tag ids (no '#') of the registry with a datapack file or script statements. */
    public static Set<String> managedTagIds(MinecraftServer server, String registry) {
        return managed(dataRoot(server), kubejsRoot(), Kind.TAG, registry);
    }

    public static Set<String> managedLootTableIds(MinecraftServer server) {
        return managed(dataRoot(server), kubejsRoot(), Kind.LOOT, "");
    }

    public static Set<String> managedPropertyIds(MinecraftServer server, SetProperty.Kind kind) {
        return managed(dataRoot(server), kubejsRoot(), Kind.PROPERTY, registry(kind));
    }

    private static Path dataRoot(MinecraftServer server) {
        return server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(DIR).resolve("data");
    }

    static void write(Path data, Path kube, List<Operation> ops) throws IOException {
        for (Operation op : ops) {
            switch (op) {
                case RemoveOverride r -> clear(data, kube, r.kind(), r.id(), r.registry());
                case SetProperty p -> {
                    // Per field: the new statements replace the ones setting the same field.
                    List<String> add = KubeJSSerializer.statement(p).lines().toList();
                    Script s = script(kube, Kind.PROPERTY, registry(p.kind()), p.targetId());
                    edit(s, st -> add.stream().anyMatch(a -> field(a).equals(field(st))), add);
                }
                case EditTag t -> replace(data, kube, merge(data, kube, t), Kind.TAG, t.registry(), t.tagId());
                case EditLoot l -> replace(data, kube, l, Kind.LOOT, "", l.tableId());
                case AddRecipe a -> replace(data, kube, a, Kind.RECIPE, "", a.id());
                case RecipeJson r -> replace(data, kube, r, Kind.RECIPE, "", r.id());
                case KubeScript k -> replace(data, kube, k, Kind.RECIPE, "", k.id());
                case RemoveRecipe r -> replace(data, kube, r, Kind.RECIPE, "", r.id());
            }
        }
    }

    /** Takes the id's earlier output away, then writes op through its backend. */
    private static void replace(Path data, Path kube, Operation op, Kind kind, String reg, String id)
            throws IOException {
        clear(data, kube, kind, id, reg);
        if (op.backend() == Backend.DATAPACK) {
            Path meta = data.resolveSibling("pack.mcmeta");
            if (!Files.exists(meta)) {
                writeFile(meta, "{\n  \"pack\": {\n    \"pack_format\": 48,\n"
                    + "    \"description\": \"Changes applied in the studio\"\n  }\n}\n");
            }
            DatapackSerializer.Output out = SERIALIZER.serialize(op);
            writeFile(data.resolve(out.path()), out.content());
            return;
        }
        Script s = script(kube, kind, reg, id);
        String text = KubeJSSerializer.statement(op);
        // A recipe's statements may span lines, so its file is written whole.
        if (kind == Kind.RECIPE) writeFile(s.path, KubeJsAssembler.script(s.event, s.args, List.of(text)));
        else edit(s, st -> false, text.lines().filter(l -> !l.isBlank()).toList());
    }

    /** Takes the mod's output for one id out of both backends. */
    private static void clear(Path data, Path kube, Kind kind, String id, String reg) throws IOException {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (kind != Kind.PROPERTY) {
            Files.deleteIfExists(data.resolve(rl.getNamespace()).resolve(folder(kind, reg)).resolve(rl.getPath() + ".json"));
        }
        Script s = script(kube, kind, reg, id);
        if (kind == Kind.RECIPE) {
            Files.deleteIfExists(s.path);
            return;
        }
        String arg = kind == Kind.LOOT ? rl.getNamespace() + ":loot_table/" + rl.getPath() : id;
        edit(s, st -> arg.equals(firstArg(st)), List.of());
    }

    /**
     * The tag's declaration after t: the adds and removes already written (in either backend)
     * with t's folded in, t winning conflicts. A replacing or whole t declares the tag by itself.
     */
    private static EditTag merge(Path data, Path kube, EditTag t) throws IOException {
        if (t.replace() || t.whole()) return t;
        boolean replace = false;
        Set<String> adds = new LinkedHashSet<>(), removes = new LinkedHashSet<>();
        ResourceLocation rl = ResourceLocation.parse(t.tagId());
        Path file = data.resolve(rl.getNamespace()).resolve(folder(Kind.TAG, t.registry())).resolve(rl.getPath() + ".json");
        if (Files.isRegularFile(file)) {
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            replace = o.has("replace") && o.get("replace").getAsBoolean();
            strings(o, "values", adds);
            strings(o, "remove", removes);
        }
        for (String st : KubeJsAssembler.statements(script(kube, Kind.TAG, t.registry(), t.tagId()).path, "ServerEvents.tags")) {
            Matcher m = FIRST.matcher(st);
            if (!m.lookingAt() || !m.group(2).equals(t.tagId())) continue;
            if (m.group(1).equals("removeAll")) replace = true;
            Matcher q = QUOTED.matcher(st);
            q.region(m.end(), st.length());
            while (q.find()) (m.group(1).equals("add") ? adds : removes).add(q.group(1));
        }
        adds.removeAll(t.removes());
        adds.addAll(t.adds());
        removes.removeAll(t.adds());
        removes.addAll(t.removes());
        return new EditTag(t.registry(), t.tagId(), List.copyOf(adds), List.copyOf(removes), replace, t.backend());
    }

    private static void strings(JsonObject o, String key, Set<String> out) {
        if (!o.has(key)) return;
        for (JsonElement e : o.getAsJsonArray(key)) if (e.isJsonPrimitive()) out.add(e.getAsString());
    }

    /** The ids with output of that kind: datapack files, then script files or statements. */
    static Set<String> managed(Path data, Path kube, Kind kind, String reg) {
        Set<String> ids = new TreeSet<>();
        if (kind != Kind.PROPERTY) files(data, folder(kind, reg), ".json", ids);
        if (kind == Kind.RECIPE) {
            files(kube.resolve("server_scripts/" + DIR + "/recipes"), "", ".js", ids);
            return ids;
        }
        Script s = script(kube, kind, reg, "");
        for (String st : KubeJsAssembler.statements(s.path, s.event)) {
            String arg = firstArg(st);
            if (arg != null) ids.add(kind == Kind.LOOT ? arg.replaceFirst(":loot_table/", ":") : arg);
        }
        return ids;
    }

    /** ns:path for every root/ns/folder/path.ext file. */
    private static void files(Path root, String folder, String ext, Set<String> out) {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> namespaces = Files.list(root)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(ext)).forEach(p -> {
                        String rel = dir.relativize(p).toString().replace('\\', '/');
                        out.add(ns.getFileName() + ":" + rel.substring(0, rel.length() - ext.length()));
                    });
                }
            }
        } catch (IOException e) {
            // An unreadable folder adds nothing.
        }
    }

    /** Rewrites a generated script: drops the statements drop accepts, then appends add. */
    private static void edit(Script s, Predicate<String> drop, List<String> add) throws IOException {
        if (!Files.exists(s.path) && add.isEmpty()) return;
        List<String> statements = new ArrayList<>(KubeJsAssembler.statements(s.path, s.event));
        statements.removeIf(drop);
        statements.addAll(add);
        writeFile(s.path, KubeJsAssembler.script(s.event, s.args, statements));
    }

    /** A generated script's file, its event and the event's leading arguments. */
    private record Script(Path path, String event, String args) {}

    private static Script script(Path kube, Kind kind, String reg, String id) {
        Path server = kube.resolve("server_scripts/" + DIR);
        return switch (kind) {
            case RECIPE -> {
                ResourceLocation rl = ResourceLocation.parse(id);
                yield new Script(server.resolve("recipes/" + rl.getNamespace() + "/" + rl.getPath() + ".js"),
                    "ServerEvents.recipes", "");
            }
            case TAG -> new Script(server.resolve("tags/" + reg + ".js"), "ServerEvents.tags", "'" + reg + "'");
            case LOOT -> new Script(server.resolve("loot_tables.js"), "ServerEvents.generateData", "'after_mods'");
            case PROPERTY -> new Script(kube.resolve("startup_scripts/" + DIR + "/" + reg + "_properties.js"),
                reg.equals("block") ? "BlockEvents.modification" : "ItemEvents.modification", "");
        };
    }

    private static String folder(Kind kind, String reg) {
        return switch (kind) {
            case TAG -> "tags/" + reg;
            case LOOT -> "loot_table";
            default -> "recipe";
        };
    }

    private static String registry(SetProperty.Kind kind) {
        return kind == SetProperty.Kind.BLOCK ? "block" : "item";
    }

    /** The first quoted argument of a generated statement, or null. */
    private static String firstArg(String statement) {
        Matcher m = FIRST.matcher(statement);
        return m.lookingAt() ? m.group(2) : null;
    }

    /** A property statement up to its " = ": the target and the field it sets. */
    private static String field(String statement) {
        int eq = statement.indexOf(" = ");
        return eq < 0 ? statement : statement.substring(0, eq);
    }

    private static void writeFile(Path p, String text) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private ApplyPipeline() {}
}
