import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (java source launcher, JDK only): turns the androidx AARs that
 * maven-dependency-plugin copied into target/aars/{main,test} into what the Kotlin and Java
 * compilers and Robolectric need, as the Android Gradle plugin would:
 * 1. unpacks each AAR and puts its classes.jar and libs/*.jar onto the class path by extracting
 *    them into target/classes (main) or target/test-classes (test);
 * 2. runs Debian's aapt over the app's res and every AAR's res, writing the app's R.java and the
 *    binary resource table target/resources.ap_ that Robolectric loads;
 * 3. writes one small R class per library package holding only that library's symbols, with the
 *    ids of the final table.
 * aapt v1 does not know a few newer framework attributes (android:lStar); those are dropped for
 * aapt and put back into the library styleables with their real ids, read from android-all.
 */
public class AarPrep {
    static Path target;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String a : args) opt.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        target = Paths.get(opt.get("target"));
        List<Path> libs = new ArrayList<>();
        for (String scope : new String[]{"main", "test"}) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Files.createDirectories(classes);
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                    libs.add(unpack(aar, target.resolve("aars/unpacked").resolve(scope), classes));
                }
            }
        }
        Set<String> dropped = new LinkedHashSet<>(List.of("lStar"));
        Path rDir = target.resolve("generated-sources/r");
        Path symbols = target.resolve("aapt-symbols");
        for (int attempt = 0; ; attempt++) {
            for (Path lib : libs) patchValues(lib.resolve("res"), dropped);
            String err = aapt(opt, libs, rDir, symbols);
            if (err == null) break;
            Matcher m = Pattern.compile("attr 'android:(\\w+)'").matcher(err);
            if (attempt >= 5 || !m.find() || !dropped.add(m.group(1))) {
                System.err.println(err);
                throw new IllegalStateException("aapt failed");
            }
        }
        writeLibraryRs(libs, symbols.resolve("R.txt"), rDir, frameworkAttrIds(opt.get("androidJar"), dropped));
    }

    /** Unpacks an AAR once per change and extracts its jars into the class directory. */
    static Path unpack(Path aar, Path unpackRoot, Path classes) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path out = unpackRoot.resolve(name);
        String stamp = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
        Path stampFile = out.resolve(".stamp");
        Path marker = classes.resolve("META-INF/aars/" + name);
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(marker)) return out;
        deleteTree(out);
        Files.createDirectories(out);
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(aar.toFile()))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path p = out.resolve(e.getName()).normalize();
                if (!p.startsWith(out) || e.isDirectory()) continue;
                Files.createDirectories(p.getParent());
                Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        if (Files.isDirectory(out.resolve("libs"))) {
            try (Stream<Path> s = Files.list(out.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) extractJar(jar, classes);
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, stamp);
        Files.writeString(stampFile, stamp);
        return out;
    }

    static void extractJar(Path jar, Path classes) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(jar.toFile()))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                Path p = classes.resolve(n).normalize();
                if (!p.startsWith(classes)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 reads neither aapt2's {@code <id name=".."/>} nor attributes newer than its framework. */
    static void patchValues(Path res, Set<String> dropped) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String patched = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
            for (String attr : dropped) {
                patched = patched.replaceAll("<attr\\s+name=\"android:" + attr + "\"\\s*/>", "");
            }
            if (!patched.equals(text)) Files.writeString(f, patched);
        }
    }

    /** Runs aapt; returns its error output on failure, null on success. */
    static String aapt(Map<String, String> opt, List<Path> libs, Path rDir, Path symbols) throws Exception {
        Files.createDirectories(rDir);
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", opt.get("manifest"), "-S", opt.get("res")));
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (Files.isDirectory(res)) {
                try (Stream<Path> s = Files.list(res)) {
                    if (s.findAny().isPresent()) cmd.addAll(List.of("-S", res.toString()));
                }
            }
        }
        cmd.addAll(List.of("-I", opt.get("framework"), "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", symbols.toString()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() == 0 ? null : out;
    }

    static Map<String, Integer> frameworkAttrIds(String androidJar, Set<String> names) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(androidJar).toUri().toURL()}, null)) {
            Class<?> attr = cl.loadClass("android.R$attr");
            for (String n : names) ids.put(n, attr.getField(n).getInt(null));
        }
        return ids;
    }

    /** One R class per library package, holding only the symbols of that library's R.txt. */
    static void writeLibraryRs(List<Path> libs, Path finalSymbols, Path rDir, Map<String, Integer> droppedIds) throws IOException {
        Map<String, String> ints = new HashMap<>();   // "type name" -> value
        Map<String, List<Integer>> arrays = new HashMap<>();
        for (String line : Files.readAllLines(finalSymbols)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            if (f[0].equals("int[]")) arrays.put(f[2], parseArray(f[3]));
            else ints.put(f[1] + " " + f[2], f[3]);
        }
        Map<String, Map<String, List<String>>> byPackage = new TreeMap<>(); // package -> type -> lines
        for (Path lib : libs) {
            Path rTxt = lib.resolve("R.txt");
            Path manifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(manifest) || Files.size(rTxt) == 0) continue;
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (!pm.find()) continue;
            Map<String, List<String>> types = byPackage.computeIfAbsent(pm.group(1), k -> new TreeMap<>());
            String libText = Files.readString(rTxt);
            String styleable = null;
            List<Integer> restored = null;
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                List<String> out = types.computeIfAbsent(f[1], k -> new ArrayList<>());
                if (f[0].equals("int[]")) {
                    styleable = f[2];
                    restored = null;
                    List<Integer> ids = arrays.get(f[2]);
                    if (ids == null) continue;
                    restored = new ArrayList<>(ids);
                    for (Map.Entry<String, Integer> d : droppedIds.entrySet()) {
                        if (libText.contains("int styleable " + f[2] + "_android_" + d.getKey() + " ")) {
                            if (!restored.contains(d.getValue())) restored.add(d.getValue());
                        }
                    }
                    Collections.sort(restored);
                    out.add("public static final int[] " + f[2] + " = " + restored.stream().map(i -> String.format("0x%08x", i))
                            .collect(Collectors.joining(", ", "{ ", " }")) + ";");
                } else if (f[1].equals("styleable")) {
                    if (restored == null || !f[2].startsWith(styleable + "_")) continue;
                    Integer id = null;
                    String v = ints.get("styleable " + f[2]);
                    if (v != null) id = arrays.get(styleable).get(Integer.parseInt(v.trim()));
                    for (Map.Entry<String, Integer> d : droppedIds.entrySet()) {
                        if (f[2].equals(styleable + "_android_" + d.getKey())) id = d.getValue();
                    }
                    if (id != null) out.add("public static final int " + f[2] + " = " + restored.indexOf(id) + ";");
                } else {
                    String v = ints.get(f[1] + " " + f[2]);
                    if (v != null) out.add("public static final int " + f[2] + " = " + v + ";");
                }
            }
        }
        for (Map.Entry<String, Map<String, List<String>>> e : byPackage.entrySet()) {
            if (e.getKey().equals("com.drarirel.app")) continue;
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String l : new LinkedHashSet<>(t.getValue())) sb.append("    ").append(l).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path file = rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
        }
    }

    static List<Integer> parseArray(String s) {
        List<Integer> out = new ArrayList<>();
        for (String p : s.replace("{", "").replace("}", "").split(",")) {
            if (!p.isBlank()) out.add(Integer.decode(p.trim()));
        }
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
