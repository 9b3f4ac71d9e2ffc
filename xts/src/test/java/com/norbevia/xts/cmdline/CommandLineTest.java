/*
 * Runs the command-line runner and compiler as separate java processes against a copy of the
 * examples directory in a temporary folder. It checks their exit codes, console text and output
 * files. The class setup runs the runner once per language, and the first tests share the two HTML
 * files it writes. Later tests run the compiler, a root that holds only the jar's morphlet, and
 * failing specs. The java helper collects each process's combined output in a temporary file and
 * waits for the process to end.
 */
package com.norbevia.xts.cmdline;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XTSCompiler2 and XTSRunner2 started as the README starts them ({@code java ... -xml examples/...}
 * from the repository root), on a copy of the README's example in a temporary root.
 * Their main ends with System.exit, so each start is a forked java process.
 */
public class CommandLineTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File root;
    static String en, fr;

    /**
     * Exit code and the combined standard output and error of one forked run.
     */
    static final class Run { int exit; String out; }

    /** java -cp (this test's class path + extraCp) main args, in dir; exit code and stdout+stderr. */
    static Run java(File dir, String extraCp, String main, String... args) throws Exception
    {
        // Uses the java binary of the running JVM and its class path, so the forked process sees
        // the same classes as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path") + (extraCp == null ? "" : File.pathSeparator + extraCp), main));
        cmd.addAll(Arrays.asList(args));
        File log = tmp.newFile();
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // A process still running after 120 seconds is killed; the second waitFor then returns the
        // killed process's exit code, and the assertions report the log so far.
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        Run r = new Run();
        r.out = read(log);
        r.exit = p.waitFor();
        return r;
    }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    static void copy(Path from, Path to) throws Exception
    {
        Files.createDirectories(to.getParent());
        try (Stream<Path> s = Files.walk(from))
        {
            // Path.startsWith compares whole name elements, so only out and what lies under it is
            // skipped, not a name such as outline. Walk gives each directory before its content,
            // and copying a directory creates an empty one, so each target directory exists before
            // its files arrive.
            for (Path p : (Iterable<Path>) s::iterator)
                if (!from.relativize(p).startsWith("out"))
                    Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
    }

    @BeforeClass
    public static void runTheExample() throws Exception
    {
        root = tmp.newFolder("repo");
        // Resolved against the test's working directory; out is left behind, so files from earlier
        // runs cannot satisfy the checks.
        copy(new File("../examples").toPath(), new File(root, "examples").toPath());
        for (String lang : new String[] { "en", "fr" })
        {
            // Each language is a separate run, and its -Plang value matches the hello_<lang>.html
            // file read below.
            Run r = java(root, null, "com.norbevia.xts.cmdline.XTSRunner2", "-xml", "examples/run.xml", "-Plang=" + lang);
            assertEquals(r.out, 0, r.exit);
        }
        en = read(new File(root, "examples/out/hello_en.html"));
        fr = read(new File(root, "examples/out/hello_fr.html"));
    }

    @Test
    public void runnerWritesOneOutputFilePerLanguage() throws Exception
    {
        // The output-mode XSLT block lists the input block's content; the logicsheet made the h1,
        // and the message string comes from hello_<lang>.xml.
        assertTrue(en, en.startsWith("<html>") && en.contains("<h1>Fruit list</h1>") && en.contains("<li>apple</li>\n<li>pear</li>"));
        assertTrue(fr, fr.contains("<h1>Liste des fruits</h1>") && fr.contains("<li>pear</li>"));
    }

    @Test
    public void falseConditionSkipsDependentsAndFaultBlockOutputReachesTheOutput() throws Exception
    {
        assertFalse(en, en.contains("cherry") || en.contains("kiwi"));
        assertTrue(en, en.contains("<recovered>\n<fault>") && en.contains("nodeoperation.mandatoryfailed"));
    }

    @Test
    public void compilerWritesObjectsAndJarsAndTheJarRunsTheSame() throws Exception
    {
        Run c = java(root, null, "com.norbevia.xts.cmdline.XTSCompiler2", "-xml", "examples/compile.xml");
        assertEquals(c.out, 0, c.exit);
        String compiled = read(new File(root, "examples/out/classes/com/norbevia/xts/demo/hello.xts"));
        // The compiled morphlet has the title string in place and no trace of the logicsheet it
        // was built with.
        assertTrue(compiled, compiled.contains("<h1><xts:string id=\"title\"/></h1>") && !compiled.contains("logicsheet"));
        for (String lang : new String[] { "en", "fr" })
            try (JarFile jar = new JarFile(new File(root, "examples/out/demo_" + lang + ".jar")))
            {
                assertNotNull(jar.getEntry("com/norbevia/xts/demo/hello.xts"));
                assertNotNull(jar.getEntry("com/norbevia/xts/xts.lst"));
            }
        // A second root whose templates hold only the messages: the morphlet can come only from the jar.
        File other = tmp.newFolder("fromjar");
        copy(new File(root, "examples/templates/demo/msgs").toPath(), new File(other, "examples/templates/demo/msgs").toPath());
        Files.copy(new File(root, "examples/run.xml").toPath(), new File(other, "examples/run.xml").toPath());
        // The jar is added to the class path in the second root, and the page it writes must equal
        // the first root's English page character for character.
        Run r = java(other, new File(root, "examples/out/demo_en.jar").getPath(),
            "com.norbevia.xts.cmdline.XTSRunner2", "-xml", "examples/run.xml", "-Plang=en");
        assertEquals(r.out, 0, r.exit);
        assertEquals(en, read(new File(other, "examples/out/hello_en.html")));
    }

    @Test
    public void unreadableSpecExitsWithOne() throws Exception
    {
        for (String main : new String[] { "com.norbevia.xts.cmdline.XTSCompiler2", "com.norbevia.xts.cmdline.XTSRunner2" })
        {
            Run r = java(root, null, main, "-xml", "examples/nosuch.xml", "-Plang=en");
            assertEquals(main + r.out, 1, r.exit);
            assertTrue(r.out, r.out.contains("Exception caught when reading input file"));
        }
    }

    @Test
    public void badRunSpecsPrintUsageOrTheMessageWithoutAStackTrace() throws Exception
    {
        // Without -xml the runner prints its usage and still exits with 0.
        Run noXml = java(root, null, "com.norbevia.xts.cmdline.XTSRunner2", "-Plang=en");
        assertEquals(noXml.out, 0, noXml.exit);
        assertTrue(noXml.out, noXml.out.startsWith("Usage: com.norbevia.xts.cmdline.XTSRunner2"));

        File bad = new File(root, "examples/bad.xml");
        // Replacing hello with nosuch makes the spec name a morphlet that does not exist.
        Files.write(bad.toPath(), read(new File(root, "examples/run.xml")).replace("hello", "nosuch").getBytes(StandardCharsets.UTF_8));
        Run missing = java(root, null, "com.norbevia.xts.cmdline.XTSRunner2", "-xml", "examples/bad.xml", "-Plang=en");
        assertEquals(missing.out, 1, missing.exit);
        assertTrue(missing.out, missing.out.contains("The object /demo/nosuch.xts could not be created"));
        // Lines starting with a tab and at, or containing Exception in, would show a printed stack
        // trace.
        assertFalse(missing.out, missing.out.contains("\tat ") || missing.out.contains("Exception in"));
    }
}
