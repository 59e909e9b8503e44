/*
 * Turns the library .aar files and the app's own resources into what a plain JVM build and
 * Robolectric tests need. main walks the aars in sorted order: each is unpacked to its own folder,
 * its classes.jar and any jars under libs are extracted over target/classes, and its res folder is
 * patched by rewrite and added to the one aapt command as a further -S. Library packages taken
 * from the aar manifests are passed to --extra-packages, so aapt writes an R class for each of
 * them as well as for the app. aapt runs once, after the loop, and test_config.properties is
 * written only if it exits with 0.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before compiling: unpacks each .aar that maven-dependency-plugin copied
 * to target/aars (classes into target/classes, resources into target/aar), rewrites what Debian's
 * aapt (Android 10) cannot read, then runs aapt to make R for the app and its libraries and the
 * resource apk (assets inside) that Robolectric loads through test_config.properties.
 * Arguments: the project folder and its target folder.
 */
public class AndroidResources {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Its R.java is part of the app's sources, with fixed ids. */
    private static final String OWN_R_PACKAGE = "androidx.cardview";

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar");
        Files.createDirectories(classes);

        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK,
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.apk").toString(),
                "-A", project.resolve("src/main/assets").toString(),
                "-S", project.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();

        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting keeps the extraction order and the order of the -S flags the same on every
            // run; because unzip replaces existing files, a later aar's classes overwrite an
            // earlier one's on a name clash.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            // unzip closes the stream it is given, through its ZipInputStream.
            unzip(Files.newInputStream(aar), dir);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) {
                unzip(Files.newInputStream(jar), classes);
            }
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path lib : s.toList()) {
                        unzip(Files.newInputStream(lib), classes);
                    }
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                rewrite(res);
                command.add("-S");
                command.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Every aar must carry AndroidManifest.xml; without it readString throws
            // NoSuchFileException and the whole build step stops.
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // A package is added only when its R.txt exists and is non-empty, it is not
            // OWN_R_PACKAGE, and it is not already listed, so two aars declaring the same package
            // give a single R class.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0 && m.find()
                    && !m.group(1).equals(OWN_R_PACKAGE) && !packages.contains(m.group(1))) {
                packages.add(m.group(1));
            }
        }
        command.add("--extra-packages");
        command.add(String.join(":", packages));

        Files.createDirectories(target.resolve("generated-sources/r"));
        // Error output is merged into the one stream, which is read to its end before waitFor, so
        // aapt cannot block on a full pipe; the text is printed only when aapt fails.
        Process aapt = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) {
            System.err.println(output);
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        // Robolectric reads com/android/tools/test_config.properties from the test classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.apk") + "\n"
                + "android_custom_package=it.dcl.autobusaroundmi\n");
    }

    /** What aapt v1 rejects in these libraries: value ids, formats on android: attrs, @id/ forward references. */
    private static void rewrite(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path file : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                // The immediate parent folder, such as values-v21 or layout-land, so qualified
                // folders still match by prefix.
                String folder = file.getParent().getFileName().toString();
                String text = Files.readString(file);
                String fixed = text;
                if (folder.startsWith("values")) {
                    // For example, <id name="x"/> becomes <item type="id" name="x"/>, and <attr
                    // name="android:text" format="string"/> becomes <attr name="android:text"/>;
                    // the third pattern covers format written before name.
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                } else if (folder.startsWith("layout") || folder.startsWith("menu")) {
                    // "@id/foo" becomes "@+id/foo", which declares the id where it is used, so a
                    // reference placed before the id's declaration still compiles.
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // Rewritten text no longer matches any of the patterns, so a second run finds
                // nothing to change and writes no file.
                if (!fixed.equals(text)) {
                    Files.writeString(file, fixed);
                }
            }
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leads outside dir, such as ../x, are skipped.
                if (!out.startsWith(dir)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
