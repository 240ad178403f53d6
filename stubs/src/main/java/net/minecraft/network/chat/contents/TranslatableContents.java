// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * A translation key with arguments. It reads as the language's text for the key (the assets/&lt;namespace&gt;/lang/en_us.json
 * files on the classpath) with the arguments filled in at %s / %1$s; a key no file holds reads as its fallback or the key.
 */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String m_237508_() { return key; }

    public String fallback() { return fallback; }

    public Object[] m_237523_() { return args; }

    @Override public String text() {
        // Always the en_us files here; Minecraft's client looks keys up in the selected language.
        String format = Language.ENTRIES.get(key);
        // Returned as is here; Minecraft fills the arguments into the fallback or key too.
        if (format == null) return fallback != null ? fallback : key;
        Matcher arg = Language.ARG.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (arg.find()) {
            int index = arg.group(2).equals("%") ? -1 : arg.group(1) != null ? Integer.parseInt(arg.group(1)) - 1 : next++;
            // An out-of-range index stays as written and any conversion letter is filled like %s
            // here; Minecraft then shows the whole format text unfilled.
            String text = index < 0 ? "%" : index >= args.length ? arg.group() : args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]);
            arg.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return arg.appendTail(out).toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

    @Override public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray()) + "}";
    }

    /** The language's texts by key, read once from every namespace's lang/en_us.json on the classpath. */
    private static final class Language {
        static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
        static final Map<String, String> ENTRIES = load();

        private static Map<String, String> load() {
            Map<String, String> out = new HashMap<>();
            try {
                for (URL root : Collections.list(TranslatableContents.class.getClassLoader().getResources("assets"))) {
                    URI uri = root.toURI();
                    if (uri.getScheme().equals("jar")) try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) { }
                    try (Stream<Path> namespaces = Files.list(Path.of(uri))) {
                        for (Path file : (Iterable<Path>) namespaces.map(n -> n.resolve("lang/en_us.json")).filter(Files::isRegularFile)::iterator)
                            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> out.putIfAbsent(e.getKey(), e.getValue().getAsString()));
                            }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot read the language files", e);
            }
            return out;
        }
    }
}
