/*
 * Tests RatioM by packing compiled nested classes into a jar, running RatioM.main on it, and
 * checking the two method lists it writes to the working directory. Before each test both output
 * files are deleted, so their contents and existence come only from that run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Test;

// Runs in target/ (see the surefire setting in pom.xml), where RatioM writes its files.
public class RatioMTest {

    static class Shapes {
        int area() { return side(); }
        static int side() { return 2; }
    }

    static class Skipped {
        void run() { }
    }

    private final File invoked = new File("invoked_methods.txt");
    private final File nonInvoked = new File("nonInvoked_methods.txt");

    @Before
    public void removeOutput() {
        // delete returns false without an error when the file is absent.
        invoked.delete();
        nonInvoked.delete();
    }

    private static void put(JarOutputStream jar, String entry, String resource) throws Exception {
        jar.putNextEntry(new JarEntry(entry));
        // The class file must be on the test classpath, otherwise in is null and transferTo
        // throws.
        try (InputStream in = RatioMTest.class.getResourceAsStream(resource)) {
            in.transferTo(jar);
        }
        jar.closeEntry();
    }

    @Test
    public void sortsMethodsOfTheJarIntoTheTwoFiles() throws Exception {
        File app = new File("app.jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(app))) {
            put(jar, "RatioMTest$Shapes.class", "RatioMTest$Shapes.class");
            // Skipped's bytes are stored under a com/ path, and the assertions expect none of its
            // methods in either file.
            put(jar, "com/Skipped.class", "RatioMTest$Skipped.class");
        }

        RatioM.main(new String[] {app.getPath()});

        // Each line is the class name joined directly to the method name, with the constructor as
        // <init>.
        assertEquals(Arrays.asList("RatioMTest$Shapes<init>", "RatioMTest$Shapesarea"),
                Files.readAllLines(invoked.toPath()));
        assertEquals(Arrays.asList("RatioMTest$Shapesside"), Files.readAllLines(nonInvoked.toPath()));
    }

    @Test
    public void missingJarWritesNoFile() {
        RatioM.main(new String[] {"no/such/app.jar"});

        assertFalse(invoked.exists());
        assertFalse(nonInvoked.exists());
    }
}
