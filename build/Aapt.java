// Build step (run by pom.xml as `java build/Aapt.java ...`): unpacks the AAR dependencies, puts their classes
// on the class path (the classes directory) and packages the app's and the AARs' resources with aapt 1.
// Args: aarsDir workDir classesDir manifest resDir extraPackages(colon-separated)
// Writes workDir/resources.ap_ and the R classes into workDir/gen; skipped while those are newer than every input.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

public class Aapt
{
    /**
     * Framework resources passed to aapt with -I; the path is fixed rather than taken from the
     * arguments.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception
    {
        Path aars = Path.of(args[0]), work = Path.of(args[1]), classes = Path.of(args[2]);
        Path manifest = Path.of(args[3]), res = Path.of(args[4]);
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>();
        resDirs.add(res.toString());
        // Stamp file listing, one per line, the AAR names whose jars are already unpacked. The
        // lookup is by name only, so a newer AAR with the same file name is unzipped again below
        // but its classes are not copied while its name stays listed.
        Path stamp = classes.resolve(".aar-classes");
        Set<String> extracted = new HashSet<>(Files.exists(stamp) ? Files.readAllLines(stamp) : List.of());
        List<Path> aarFiles;
        try (Stream<Path> s = Files.list(aars))
        {
            // Sorted so the AARs, and the -S directories added for them, come in the same order on
            // every run.
            aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aarFiles)
        {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            // Unzips when the AAR has no directory yet or the AAR file is newer than that
            // directory.
            if (!Files.isDirectory(dir) || Files.getLastModifiedTime(aar).compareTo(Files.getLastModifiedTime(dir)) > 0)
            {
                unzip(aar, dir);
                // Runs after every unzip, because unzipping writes the AAR's original value files
                // over the rewritten ones.
                fixIds(dir.resolve("res/values"));
            }
            if (!extracted.contains(name))
            {
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                for (Path jar : jars) unzip(jar, classes);
                // Appended only after all the jars are unpacked, so a run that fails midway
                // unpacks them again next time.
                Files.writeString(stamp, name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
        }

        // core 1.9.0 reads android:lStar (API 31), which the API-29 framework-res lacks: a tiny `android` package declares it
        Path lstar = work.resolve("lstar");
        Path lstarApk = lstar.resolve("lstar.apk");
        // Built once and checked only for existence, so a change to the values text below takes
        // effect only after lstar.apk is deleted.
        if (!Files.exists(lstarApk))
        {
            Files.createDirectories(lstar.resolve("res/values"));
            Files.writeString(lstar.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
            Files.writeString(lstar.resolve("res/values/values.xml"),
                "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
            // Packages the tiny package into lstar.apk, which the main aapt call takes as a second
            // -I.
            run(List.of("aapt", "package", "-f", "-x", "-M", lstar.resolve("AndroidManifest.xml").toString(),
                "-S", lstar.resolve("res").toString(), "-F", lstarApk.toString()));
        }

        Path out = work.resolve("resources.ap_"), gen = work.resolve("gen");
        // Newest modification time across the manifest, the app resources, the AARs and this
        // script, walking directories. Editing the build step therefore also forces a repackage.
        long newest = Math.max(newest(manifest), Math.max(newest(res), newest(aars)));
        newest = Math.max(newest, newest(Path.of("build/Aapt.java")));
        // Skipped only when both outputs exist and the package is strictly newer than every input;
        // gen's own time is not compared.
        if (Files.exists(out) && Files.exists(gen) && Files.getLastModifiedTime(out).toMillis() > newest)
        {
            System.out.println("aapt: resources up to date");
            return;
        }
        // written aside, then moved in place: builds running at the same time in this tree see whole files
        Path tmp = Files.createTempDirectory(work, "tmp");
        // The temporary directory sits inside work so the moves below stay on one file system,
        // which ATOMIC_MOVE needs.
        Files.createDirectories(tmp.resolve("gen"));
        // -m creates package directories under -J, and --extra-packages makes aapt also write R
        // classes for the listed packages. The app's res is the first -S, followed by each AAR's.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", FRAMEWORK, "-I", lstarApk.toString(), "--extra-packages", args[5],
            "-J", tmp.resolve("gen").toString(), "-F", tmp.resolve("resources.ap_").toString()));
        for (String d : resDirs)
        {
            cmd.add("-S");
            cmd.add(d);
        }
        try
        {
            run(cmd);
            // Moving a directory fails when the target exists, so the old gen tree is removed
            // first.
            deleteTree(gen);
            Files.move(tmp.resolve("gen"), gen);
            Files.move(tmp.resolve("resources.ap_"), out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        finally
        {
            // Removes everything after a failure, or only the emptied directory after success.
            deleteTree(tmp);
        }
    }

    static void run(List<String> cmd) throws Exception
    {
        // stderr is merged into stdout so one reader drains both. Reading to the end before
        // waitFor keeps aapt from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            // the lStar package's harmless warnings are left out
            r.lines().filter(l -> !l.contains("0x01010647") && !l.contains("entry count inconsistent")).forEach(System.out::println);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    // aapt 1 rejects <id name="..."/> in values: rewrite as <item type="id" name="..."/>
    static void fixIds(Path values) throws IOException
    {
        // An AAR without res/values is left alone.
        if (!Files.isDirectory(values)) return;
        try (Stream<Path> s = Files.list(values))
        {
            // Only files directly inside values are read. For example, <id name="x"/> becomes
            // <item type="id" name="x"/> and a separate </id> becomes </item>.
            for (Path f : (Iterable<Path>) s::iterator)
            {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String fixed = text.replaceAll("<id(\\s+name=)", "<item type=\"id\"$1").replace("</id>", "</item>");
                // A file is written only when it changed, so untouched files keep their
                // modification times.
                if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static void unzip(Path zip, Path dest) throws IOException
    {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip))))
        {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
            {
                // Parent directories are created per file, so directory entries are not needed;
                // module-info.class and the jar manifest are never copied into the shared classes
                // directory.
                if (e.isDirectory() || e.getName().endsWith("module-info.class") || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path f = dest.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dest, such as ../x, is not written.
                if (!f.startsWith(dest)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static long newest(Path p) throws IOException
    {
        // A missing path counts as time 0, so it never forces a rebuild on its own; directories
        // count with their own times as well.
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p))
        {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path p) throws IOException
    {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p))
        {
            // Reverse path order puts every child before its parent, so each directory is already
            // empty when it is deleted.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
