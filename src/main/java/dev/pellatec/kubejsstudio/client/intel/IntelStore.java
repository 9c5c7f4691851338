package dev.pellatec.kubejsstudio.client.intel;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The symbol index of the script API, read by reflection from the running KubeJS (bindings, event
 * groups and their handlers, and the types reachable from them) and kept on disk in
 * {@code config/kubejsstudio/symbols.json}, so later launches have it without KubeJS. Loaded once on
 * first use; {@link #rebuild} reads KubeJS again. Until an index exists, {@link #index} is empty.
 */
public final class IntelStore {

    private static final IntelStore INSTANCE = new IntelStore();
    private static final String KUBEJS = "dev.latvian.mods.kubejs.";
    private static final Gson GSON = new Gson();

    private SymbolIndex index;

    private IntelStore() {}

    public static IntelStore get() {
        if (INSTANCE.index == null) INSTANCE.load();
        return INSTANCE;
    }

    /** Whether an index exists (built from KubeJS now or on an earlier launch). */
    public boolean ready() {
        return !index.globals.isEmpty() || !index.types.isEmpty();
    }

    public SymbolIndex index() {
        return index;
    }

    public SymbolIndex.Type type(String typeName) {
        return typeName == null ? null : index.types.get(typeName);
    }

    /** A type's members, inherited ones included, overloads listed one by one; empty for an unknown type. */
    public List<SymbolIndex.Member> members(String typeName) {
        SymbolIndex.Type t = type(typeName);
        return t == null ? List.of() : t.members();
    }

    /** Reads the index and the recipe schemas from KubeJS again and saves the index; without KubeJS the index stays. */
    public void rebuild() {
        KubeSchemas.reload();
        SymbolIndex built = build();
        if (built == null) return;
        index = built;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(built));
        } catch (Exception e) {
            System.out.println("[kubejsstudio] Could not save the symbol index: " + e);
        }
    }

    private void load() {
        index = new SymbolIndex();
        try {
            SymbolIndex disk = GSON.fromJson(Files.readString(file()), SymbolIndex.class);
            if (disk != null && disk.globals != null && disk.events != null && disk.eventMeta != null
                    && disk.types != null) {
                index = disk;
                return;
            }
        } catch (Exception ignored) {
            // no cache yet, or unreadable: built below
        }
        rebuild();
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("kubejsstudio").resolve("symbols.json");
    }

    /** The index as KubeJS has it now, or null when KubeJS is absent or shaped differently. */
    @SuppressWarnings("unchecked")
    private static SymbolIndex build() {
        try {
            SymbolIndex idx = new SymbolIndex();
            Class<?> scriptType = Class.forName(KUBEJS + "script.ScriptType");
            Map<?, ?> bindings = (Map<?, ?>) Class.forName(KUBEJS + "script.BindingRegistry").getField("GLOBALS").get(null);
            Deque<Class<?>> todo = new ArrayDeque<>();
            for (Map.Entry<?, ?> e : bindings.entrySet()) {
                String name = (String) e.getKey();
                Object value = e.getValue();
                if (!value.getClass().getName().equals(KUBEJS + "event.EventGroup")) {
                    Class<?> c = value instanceof Class<?> k ? k : value.getClass();
                    idx.globals.put(name, typeName(c));
                    todo.add(c);
                    continue;
                }
                // An event group is a global and a type of its own, whose members are its handlers.
                List<SymbolIndex.Member> handlers = new ArrayList<>();
                for (Object h : ((Map<?, ?>) prop(value, "handlers")).values()) {
                    String handler = (String) prop(h, "name");
                    Predicate<Object> types = (Predicate<Object>) prop(h, "scriptTypePredicate");
                    Class<?> eventType = (Class<?>) prop(h, "eventType");
                    String target = prop(h, "extra") == null ? "" : (Boolean) prop(h, "extraRequired") ? "required" : "optional";
                    StringBuilder sides = new StringBuilder();
                    for (String side : List.of("server", "client", "startup")) {
                        Object st = Enum.valueOf(scriptType.asSubclass(Enum.class), side.toUpperCase());
                        if (types.test(st)) sides.append(sides.isEmpty() ? "" : "+").append(side);
                    }
                    String event = name + "." + handler;
                    idx.events.put(event, typeName(eventType));
                    idx.eventMeta.put(event, sides + "|" + target);
                    String arg = target.equals("required") ? "target: String, " : target.equals("optional") ? "target?: String, " : "";
                    handlers.add(new SymbolIndex.Member(handler, SymbolIndex.Kind.METHOD,
                            handler + "(" + arg + "(event: " + typeName(eventType) + ") => void)", doc(eventType)));
                    todo.add(eventType);
                }
                idx.globals.put(name, name);
                idx.types.put(name, new SymbolIndex.Type(name, handlers, "Event group: " + String.join(", ",
                        handlers.stream().map(SymbolIndex.Member::name).toList())));
            }
            // The bound classes, the event types and the KubeJS types their members give, transitively.
            while (!todo.isEmpty()) {
                Class<?> c = todo.poll();
                if (idx.types.containsKey(typeName(c))) continue;
                List<SymbolIndex.Member> members = new ArrayList<>();
                for (Field f : c.getFields()) {
                    members.add(new SymbolIndex.Member(f.getName(), SymbolIndex.Kind.FIELD,
                            f.getName() + ": " + typeName(f.getType()), doc(f)));
                    follow(f.getType(), todo);
                }
                Method[] methods = c.getMethods();
                Arrays.sort(methods, Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
                for (Method m : methods) {
                    if (m.getDeclaringClass() == Object.class || m.isBridge() || m.isSynthetic()) continue;
                    members.add(new SymbolIndex.Member(m.getName(), SymbolIndex.Kind.METHOD, signature(m), doc(m)));
                    follow(m.getReturnType(), todo);
                }
                idx.types.put(typeName(c), new SymbolIndex.Type(typeName(c), members, doc(c)));
            }
            return idx;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Queues a KubeJS type that a member gives, so chains through it resolve. */
    private static void follow(Class<?> c, Deque<Class<?>> todo) {
        while (c.isArray()) c = c.getComponentType();
        if (c.getName().startsWith(KUBEJS)) todo.add(c);
    }

    /** {@code name(param: Type, ...rest: Type): Return}; parameter names when the class kept them. */
    private static String signature(Method m) {
        StringBuilder b = new StringBuilder(m.getName()).append('(');
        Parameter[] ps = m.getParameters();
        for (int i = 0; i < ps.length; i++) {
            if (i > 0) b.append(", ");
            boolean rest = m.isVarArgs() && i == ps.length - 1;
            Class<?> t = rest ? ps[i].getType().getComponentType() : ps[i].getType();
            if (rest) b.append("...");
            if (ps[i].isNamePresent()) b.append(ps[i].getName()).append(": ");
            b.append(typeName(t));
        }
        return b.append("): ").append(typeName(m.getReturnType())).toString();
    }

    static String typeName(Class<?> c) {
        return c.getSimpleName();
    }

    /** The doc KubeJS attaches to a class or member ({@code @Info}), or "". */
    @SuppressWarnings("unchecked")
    private static String doc(AnnotatedElement e) {
        try {
            Annotation a = e.getAnnotation((Class<? extends Annotation>) Class.forName(KUBEJS + "typings.Info"));
            return a == null ? "" : (String) a.annotationType().getMethod("value").invoke(a);
        } catch (Throwable t) {
            return "";
        }
    }

    /** A public field, else a no-arg method (record component) of a KubeJS object. */
    static Object prop(Object o, String name) throws ReflectiveOperationException {
        try {
            return o.getClass().getField(name).get(o);
        } catch (NoSuchFieldException e) {
            return o.getClass().getMethod(name).invoke(o);
        }
    }
}
