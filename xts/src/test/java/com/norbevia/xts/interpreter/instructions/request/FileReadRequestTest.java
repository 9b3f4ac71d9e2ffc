/*
 * Tests the FILEREAD and DBGFILEREAD request protocols through ReqCall. Setup makes a temporary
 * debug directory holding run1/input.xml, and a sibling directory whose path is the debug path
 * with "2" appended. It then starts the engine with option.debugdir naming the first directory.
 * Teardown stops the engine and deletes both trees.
 */
package com.norbevia.xts.interpreter.instructions.request;

import static org.junit.Assert.*;

import com.norbevia.xts.XTSTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FILEREAD from the class path and template.root; DBGFILEREAD under option.debugdir only. */
public class FileReadRequestTest
{
    private static Path dbg;

    @BeforeClass
    public static void start() throws Exception
    {
        dbg = Files.createTempDirectory("xtsdbg");
        // createDirectories returns the run1 path it made, so the file is written inside run1 in
        // one statement.
        Files.writeString(Files.createDirectories(dbg.resolve("run1")).resolve("input.xml"), "<dumped/>");
        // a sibling whose name starts with the debug directory's name is outside it
        Files.writeString(Files.createDirectories(Path.of(dbg + "2")).resolve("secret.xml"), "<secret/>");
        // The engine starts only after the files exist and with option.debugdir set, because
        // DBGFILEREAD resolves each href against that directory.
        XTSTestSupport.start("option.debugdir", dbg.toString());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        XTSTestSupport.stop();
        // Files come before their directories in this order because deleteIfExists fails on a
        // directory that still has entries.
        for (Path p : new Path[] {dbg.resolve("run1/input.xml"), dbg.resolve("run1"), dbg, Path.of(dbg + "2/secret.xml"), Path.of(dbg + "2")})
            Files.deleteIfExists(p);
    }

    @Test
    public void fileReadFindsClassPathAndTemplateFilesOrGivesTheErrorNode() throws Exception
    {
        assertTrue(ReqCall.result("<call protocol='FILEREAD' href='interpreter/instructions/transform/schemas/xml.xsd'/>").contains("schema"));
        assertEquals("<data>from templates</data>", ReqCall.result("<call protocol='FILEREAD' href='req/data.xml'/>").trim());
        // With genErrorNode='missing', an absent file gives an element of that name holding the
        // href and the message instead of a fault. Without it, the next call fails with
        // protocol.fileopenfailed.
        assertEquals("<missing>req/none.xml - file not available</missing>", ReqCall.result("<call protocol='FILEREAD' href='req/none.xml' genErrorNode='missing'/>"));
        assertTrue(ReqCall.fault("<call protocol='FILEREAD' href='req/none2.xml'/>").contains("protocol.fileopenfailed"));
    }

    @Test
    public void dbgFileReadReadsUnderTheDebugDirectoryOnly() throws Exception
    {
        assertEquals("<dumped/>", ReqCall.result("<call protocol='DBGFILEREAD' href='run1/input.xml'/>"));
        // The href goes up one level out of the debug directory and into its "2" sibling. The call
        // must fail with reader.securityviolation rather than return <secret/>.
        String f = ReqCall.fault("<call protocol='DBGFILEREAD' href='../" + dbg.getFileName() + "2/secret.xml'/>");
        assertTrue(f, f.contains("reader.securityviolation"));
    }
}
