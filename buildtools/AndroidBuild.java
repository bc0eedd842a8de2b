/*
 * Reads two lists of AAR paths and unpacks each AAR under target/aar. Classes from the main list's
 * AARs go to target/classes, and classes from AARs named only in the test list go to
 * target/test-classes. Each main AAR with a non-empty res folder is patched and added as a further
 * -S folder to a single aapt call. Main AARs with a non-empty R.txt add their manifest package so
 * that aapt also writes their R classes. The properties file is written only after aapt exits with
 * 0, and it points at the aapt output and at the app's own manifest and assets.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step for Maven, run as "java AndroidBuild.java basedir aars-main.txt aars-test.txt":
 * unpacks the AARs (their classes go to target/classes, those only the tests use to
 * target/test-classes), links the app's and the AARs' resources with aapt into
 * target/resources.ap_ and generated-sources/r, and writes Robolectric's test_config.properties.
 */
public class AndroidBuild {
    /**
     * Handed to aapt with -I as the framework resources the app and the AARs link against.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory, and args[1] and args[2] are the files listing the main
        // and the test AARs.
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        List<String> main = read(Path.of(args[1]));
        Set<String> test = new LinkedHashSet<>(read(Path.of(args[2])));
        // An AAR named in both lists counts as a main one, so its classes are copied only to
        // target/classes; the set also drops repeated test entries and keeps their order.
        test.removeAll(main);

        // -f overwrites earlier output, -m puts R.java in package folders under -J, and
        // --auto-add-overlay lets the AAR folders add resources that the app's res lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (String aar : main) {
            // The folder is named after the AAR's file name alone, so two AARs with the same file
            // name in different folders unpack into the same directory.
            Path dir = target.resolve("aar").resolve(Path.of(aar).getFileName().toString());
            unzip(Path.of(aar), dir);
            extractClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            // An empty or missing res folder is not handed to aapt.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                // The id tags are rewritten before aapt reads the folder, because aapt runs only
                // after the loop.
                fixIds(res);
                command.add("-S");
                command.add(res.toString());
            }
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt have their manifest package added; the others get
            // no R class of their own.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0)
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        for (String aar : test) {
            Path dir = target.resolve("aar").resolve(Path.of(aar).getFileName().toString());
            unzip(Path.of(aar), dir);
            extractClasses(dir, target.resolve("test-classes"));
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // The packages are joined with ':', so two AARs give for example "a.b:c.d"; the option is
        // left out when there are none.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        command.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        // inheritIO shows aapt's output in the build's console; a non-zero exit stops the build
        // before the properties file is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0)
            throw new IllegalStateException("aapt failed");

        // Robolectric reads com/android/tools/test_config.properties from the test classpath,
        // which target/test-classes is part of.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=com.melnetia\n");
    }

    static List<String> read(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // The file is trimmed and split on the platform's path separator, so "a.aar:b.aar\n" on
        // Unix gives [a.aar, b.aar]; blank pieces are dropped, and an empty file gives an empty
        // list.
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator))
            if (!s.isBlank())
                list.add(s.trim());
        return list;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, such as "../x", is skipped; directory
                // entries are skipped as well, since each file creates its own parent folders.
                if (!out.startsWith(dir) || e.isDirectory())
                    continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    // Replacing existing files lets a new build unpack over an earlier one.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void extractClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar")))
            jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs")))
            Files.list(aarDir.resolve("libs")).filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    Path out = classes.resolve(e.getName()).normalize();
                    // META-INF entries such as jar manifests are left out, as are entries whose
                    // path would leave the classes folder.
                    if (e.isDirectory() || !out.startsWith(classes) || e.getName().startsWith("META-INF/"))
                        continue;
                    Files.createDirectories(out.getParent());
                    // Files.copy reads the ZipInputStream only to the end of the current entry,
                    // and the loop then moves on to the next one.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** This aapt rejects {@code <id name="..."/>} in values files; the item form links. */
    static void fixIds(Path res) throws IOException {
        // Matches only the self-closing form with name as its only attribute: <id name="foo"/>
        // becomes <item type="id" name="foo"/>.
        Pattern id = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                Matcher m = id.matcher(xml);
                // Files without a match are not written back.
                if (m.find())
                    Files.writeString(f, m.replaceAll("<item type=\"id\" name=\"$1\"/>"), StandardCharsets.UTF_8);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." in the manifest text; a manifest without one stops the
        // build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find())
            throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }
}
