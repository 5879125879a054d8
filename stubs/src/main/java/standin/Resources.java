// Stand-in host code: finds resource files on the class path (folders and jars) and in data packs.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public final class Resources {
    private Resources() {
    }

    private static List<Path> roots;

    /** The class path's roots: folders as they are, jars opened as file systems. */
    public static synchronized List<Path> classPathRoots() {
        if (roots != null) {
            return roots;
        }
        roots = new ArrayList<>();
        List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        // A launcher such as Maven's exec:java loads the game through a class loader of its own.
        for (ClassLoader loader = Resources.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    try {
                        entries.add(Path.of(url.toURI()).toString());
                    } catch (URISyntaxException | IllegalArgumentException ignored) {
                        // Not a local file: nothing to scan.
                    }
                }
            }
        }
        for (String entry : entries.stream().distinct().toList()) {
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    roots.add(path);
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    FileSystem jar = FileSystems.newFileSystem(path);
                    roots.add(jar.getPath("/"));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return roots;
    }

    /**
     * Every file under root/&lt;kind&gt;/&lt;namespace&gt;/&lt;folder&gt;/ ending in suffix, keyed by
     * "namespace:relative path without the suffix"; later roots replace earlier ones.
     */
    public static Map<String, Path> find(List<Path> roots, String kind, String folder, String suffix) {
        Map<String, Path> found = new TreeMap<>();
        for (Path root : roots) {
            Path base = root.resolve(kind);
            if (!Files.isDirectory(base)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path namespace : namespaces.sorted().toList()) {
                    Path dir = namespace.resolve(folder);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(file -> file.toString().endsWith(suffix) && Files.isRegularFile(file)).sorted().forEach(file -> {
                            String relative = dir.relativize(file).toString().replace('\\', '/');
                            String ns = namespace.getFileName().toString().replace("/", "");
                            found.put(ns + ":" + relative.substring(0, relative.length() - suffix.length()), file);
                        });
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return found;
    }
}
