// Rewrites the classes of a jar built against the old Android support library to androidx, with the
// type map of jetifier-core's default.generated.config, and writes them into a classes folder.
// Run by scripts/aars.sh: java -cp asm.jar:asm-commons.jar scripts/Jetify.java jetifier-core.jar in.jar out-dir
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Map<String, String> types = readTypes(args[0]);
        Path out = Path.of(args[2]);
        int rewritten = 0;
        try (ZipFile jar = new ZipFile(args[1])) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                byte[] bytes;
                try (InputStream in = jar.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                if (entry.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, new TypeRemapper(types)), 0);
                    bytes = writer.toByteArray();
                    rewritten++;
                }
                Path target = out.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            }
        }
        System.out.println("jetify: " + rewritten + " classes of " + Path.of(args[1]).getParent().getFileName());
    }

    /** Maps a type by the table; a nested type (Outer$Inner) by its outer type, as the table names no nested ones. */
    static class TypeRemapper extends Remapper {
        final Map<String, String> types;

        TypeRemapper(Map<String, String> types) {
            this.types = types;
        }

        @Override
        public String map(String internalName) {
            String mapped = types.get(internalName);
            if (mapped != null) return mapped;
            int nested = internalName.indexOf('$');
            if (nested > 0) {
                String outer = types.get(internalName.substring(0, nested));
                if (outer != null) return outer + internalName.substring(nested);
            }
            return internalName;
        }
    }

    /** The "map" → "types" section of default.generated.config: old type name → androidx type name. */
    static Map<String, String> readTypes(String jetifierCore) throws Exception {
        String config;
        try (ZipFile jar = new ZipFile(jetifierCore);
             InputStream in = jar.getInputStream(jar.getEntry("default.generated.config"))) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int start = config.indexOf("\"types\"", config.indexOf("\"map\":"));
        int end = config.indexOf('}', start);
        Map<String, String> types = new HashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]+)\"").matcher(config.substring(start, end));
        while (m.find()) types.put(m.group(1), m.group(2));
        return types;
    }
}
