import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Writes the classes of each .aar (its classes.jar and libs/*.jar) into a class folder: AarClasses <outDir> <aar path list>. */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        if (args.length < 2 || args[1].isEmpty()) return;
        for (String aar : args[1].split(File.pathSeparator)) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(aar))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) unpack(new ZipInputStream(zip), out);
                }
            }
        }
    }

    private static void unpack(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path target = out.resolve(e.getName());
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
