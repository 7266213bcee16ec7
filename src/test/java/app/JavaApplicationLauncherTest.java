/*
 * Starts the launcher stub in a child JVM against small app bundles built in a temporary folder,
 * then checks what the child printed and its exit status. bundle() writes an Info.plist whose Java
 * dictionary holds the given keys, start() runs the stub with that bundle path or with system
 * properties alone, and each test matches the merged output. start() stores the exit status in a
 * field, so a test reads it only after that call returns. The nested classes are the apps being
 * launched, including the failing ones.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the README's start on small bundles, as a child process, and reads what it prints.
 * The nested classes are the launched apps.
 */
public class JavaApplicationLauncherTest
{
    /**
     * Joins its arguments with "|", so a test can see exactly how the arguments were split, for
     * example "main got x|y|z".
     */
    public static class Echo
    {
        public static void main(String[] args) {
            System.out.println("main got " + String.join("|", args));
        }
    }

    /**
     * Package-private, yet a test expects its main to run and print.
     */
    static class Hidden
    {
        public static void main(String[] args) {
            System.out.println("hidden main got " + String.join("|", args));
        }
    }

    static class NoMain
    {
    }

    /**
     * Its main is not static, which the failure test expects to be reported with code 3.
     */
    static class InstanceMain
    {
        public void main(String[] args) {
        }
    }

    public static class Throws
    {
        public static void main(String[] args) {
            throw new IllegalStateException("thrown by main");
        }
    }

    static class BadInit
    {
        static {
            // The if (true) is needed because Java rejects a static initializer that cannot
            // complete normally; the exception is thrown when the class is first initialized.
            if (true)
                throw new IllegalStateException("thrown by initializer");
        }

        public static void main(String[] args) {
        }
    }

    /**
     * Gives each test a fresh folder that is deleted afterwards. Every bundle in a test has the
     * same path, so a later bundle() call overwrites the earlier Info.plist.
     */
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    /**
     * Set only by the last start() call.
     */
    private int fExitStatus;

    /** Writes Bundle.app/Contents/Info.plist whose Java dictionary holds the given XML, and returns the bundle. */
    private File bundle(String javaDictionary) throws Exception {
        File bundle = new File(fTemp.getRoot(), "Bundle.app");
        new File(bundle, "Contents").mkdirs();
        Files.writeString(new File(bundle, "Contents/Info.plist").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>Java</key><dict>"
                + javaDictionary + "</dict></dict></plist>\n");
        return bundle;
    }

    /** Runs the start with these JVM options and arguments; returns what it prints, stdout and stderr together. */
    private String start(String classPath, String[] options, String... args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + "/bin/java");
        // The library path is resolved against the working directory, so the tests must run from
        // the project root.
        command.add("-Dapple.launcher.library=" + new File("target/liblauncher.so").getAbsolutePath());
        command.addAll(Arrays.asList(options));
        command.add("-cp");
        // classPath is appended as it stands, so callers add their own leading ":" and pass "" to
        // add nothing.
        command.add("target/classes:target/test-classes" + classPath);
        command.add("apple.launcher.JavaApplicationStub");
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts stack traces and alert lines in the returned text.
        // Reading the whole stream before waitFor() keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        fExitStatus = process.waitFor();
        return output;
    }

    private String start(String... args) throws Exception {
        return start("", new String[0], args);
    }

    @Test
    public void mainClassWithArgumentsArrayExpandsVariables() throws Exception {
        File bundle = bundle("<key>MainClass</key><string>app.JavaApplicationLauncherTest$Echo</string>"
                + "<key>Arguments</key><array><string>$APP_PACKAGE/a</string><string>$JAVAROOT/b.jar</string></array>");
        // The expected expansion is built from the canonical path, since the temporary root may
        // sit behind a symbolic link.
        String path = bundle.getCanonicalPath();
        String output = start("", new String[] { "-Dapple.launcher.verbose=true" }, bundle.getPath());
        assertEquals(output, 0, fExitStatus);
        assertTrue(output, output.contains("main got " + path + "/a|" + path + "/Contents/Resources/Java/b.jar\n"));
        assertTrue(output, output.contains("[LaunchRunner] Calling app.JavaApplicationLauncherTest$Echo.main(String[]) method"));
    }

    @Test
    public void commandLineArgumentsReplaceThePlists() throws Exception {
        File bundle = bundle("<key>MainClass</key><string>app.JavaApplicationLauncherTest$Echo</string>"
                + "<key>Arguments</key><string>from plist</string>");
        // One argument after the bundle path, and the test expects the plist's Arguments string to
        // be ignored.
        String output = start(bundle.getPath(), "one", "two");
        assertEquals(output, 0, fExitStatus);
        assertEquals("main got one|two\n", output);
    }

    @Test
    public void jarManifestNamesMainClassAndStringArgumentsSplit() throws Exception {
        File jar = fTemp.newFile("app.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "app.JavaApplicationLauncherTest$Echo");
        // The jar holds only the manifest; Echo is still loaded from target/test-classes on the
        // class path.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        File bundle = bundle("<key>Jar</key><string>" + jar.getPath() + "</string>"
                + "<key>Arguments</key><string> x  y\tz </string>");
        String output = start(":" + jar.getPath(), new String[0], bundle.getPath());
        assertEquals(output, 0, fExitStatus);
        assertEquals("main got x|y|z\n", output);
    }

    @Test
    public void mrjPropertiesNameClassAndParameters() throws Exception {
        // With no bundle argument, the stub launches from these MRJ properties, and "p  q" is
        // expected to give p|q.
        String output = start("", new String[] { "-Dcom.apple.mrj.application.main=app.JavaApplicationLauncherTest$Echo",
                "-Dcom.apple.mrj.application.parameters=p  q" });
        assertEquals(output, 0, fExitStatus);
        assertEquals("main got p|q\n", output);
    }

    @Test
    public void mainOfNonPublicClassRunsNatively() throws Exception {
        File bundle = bundle("<key>MainClass</key><string>app.JavaApplicationLauncherTest$Hidden</string>");
        // -Xcheck:jni makes the JVM check each JNI call the native code makes.
        String output = start("", new String[] { "-Xcheck:jni" }, bundle.getPath(), "h");
        assertEquals(output, 0, fExitStatus);
        assertEquals("hidden main got h\n", output);
    }

    @Test
    public void jnlpIsHandedToWebStartWithTheUrl() throws Exception {
        File bundle = bundle("<key>JNLP</key><string>app.jnlp</string>");
        String output = start("", new String[] { "-Dapple.jnlp.app.url=file:/tmp/app.jnlp" }, bundle.getPath());
        assertEquals(output, 0, fExitStatus);
        assertEquals("Java Web Start stand-in: would open file:/tmp/app.jnlp\n", output);
    }

    @Test
    public void failuresEndInTheAlertWithTheirCode() throws Exception {
        // Each row pairs a MainClass value with the expected "code: detail" part of the alert; an
        // empty name gives code 0 with "<<null>>".
        String[][] cases = {
            { "", "0: <<null>>" },
            { "app.Missing", "1: app.Missing" },
            { "app.JavaApplicationLauncherTest$NoMain", "2: app.JavaApplicationLauncherTest$NoMain" },
            { "app.JavaApplicationLauncherTest$InstanceMain", "3: app.JavaApplicationLauncherTest$InstanceMain" },
            { "app.JavaApplicationLauncherTest$Throws", "4: java.lang.IllegalStateException: thrown by main" },
            { "app.JavaApplicationLauncherTest$BadInit", "5: java.lang.IllegalStateException: thrown by initializer" },
        };
        for (int i = 0; i < cases.length; i++) {
            String output = start(bundle("<key>MainClass</key><string>" + cases[i][0] + "</string>").getPath());
            assertEquals(output, 1, fExitStatus);
            assertTrue(output, output.contains("[LaunchRunner Alert] failure " + cases[i][1] + "\n"));
        }
    }
}
