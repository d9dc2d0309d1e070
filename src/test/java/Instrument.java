import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;

/**
 * Test build step: copies the game's classes and data, passing each class through MicroEmulator's
 * ClassPreprocessor as its MIDlet class loader does (resource lookups go to the MIDlet's loader),
 * so that the tests can run the MIDlet on the system class loader and reach its statics.
 */
public class Instrument {
    public static void main(String[] args) throws IOException {
        // args[0] is the directory of built classes and data, args[1] the output directory.
        copy(new File(args[0]), new File(args[1]));
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // mkdirs also creates missing parents of the output directory.
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else if (from.getName().endsWith(".class")) {
            try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
                // Class files are rewritten by the preprocessor, never copied as they are.
                out.write(ClassPreprocessor.instrument(in, new InstrumentationConfig()));
            }
        } else {
            // Other files are copied unchanged, replacing older copies from an earlier build.
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
