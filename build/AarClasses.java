import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: extracts classes.jar and libs/*.jar of every .aar in args[0] into the class folder
 * args[1], leaving out META-INF/. Maven puts no AAR on a class path by itself.
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        // listFiles returns null when args[0] is not a readable folder, and then nothing is
        // written.
        if (aars == null) return;
        Path out = Path.of(args[1]);
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry jar : zip.stream().toList()) {
                    String name = jar.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpack(zip.getInputStream(jar), out);
                    }
                }
            }
        }
    }

    private static void unpack(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Skipping META-INF/ keeps each jar's manifest and signature files out of the
                // shared class folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path target = out.resolve(e.getName());
                // Class entries sit in package folders that may not exist yet.
                Files.createDirectories(target.getParent());
                // With REPLACE_EXISTING, a class of the same name from a later jar overwrites an
                // earlier one. Files.copy leaves the stream open, so the loop can read the next
                // entry.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
