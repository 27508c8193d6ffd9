// Build step (run by pom.xml as `java build/AndroidAllWithoutHttp.java <android-all jar> <copy>`): copies android-all
// without its old org.apache.http classes, for Robolectric's sandbox (robolectric-deps.properties points at it).
// Robolectric loads a class from android-all before the class path, so those old classes hid Apache HttpClient's
// (SSLConnectionSocketFactory failed on the old AllowAllHostnameVerifier).
import java.nio.file.*;

public class AndroidAllWithoutHttp
{
    public static void main(String[] args) throws Exception
    {
        Path from = Path.of(args[0]), to = Path.of(args[1]).toAbsolutePath();
        // Nothing to do while the copy is newer than the android-all jar.
        if (Files.exists(to) && Files.getLastModifiedTime(to).compareTo(Files.getLastModifiedTime(from)) > 0) return;
        Files.createDirectories(to.getParent());
        // Named after this process's id so two builds running at once use different files; it sits
        // next to the target for the atomic move.
        Path tmp = to.resolveSibling("android-all-" + ProcessHandle.current().pid() + ".jar");
        Files.copy(from, tmp, StandardCopyOption.REPLACE_EXISTING);
        // Needs the zip tool on the path; -d deletes every entry under org/apache/http from the
        // copy.
        Process p = new ProcessBuilder("zip", "-q", "-d", tmp.toString(), "org/apache/http/*").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("zip -d failed");
        Files.move(tmp, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
