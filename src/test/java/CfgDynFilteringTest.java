/*
 * Tests of CfgDynFiltering_mxJPO. Each call splits one line on single spaces, then builds a new
 * instance and calls mxMain with the same arguments, as the host server does. Sessions therefore
 * outlive instances and are reached through the static map from getAllSessions. printed captures
 * System.out so that print output can be searched, and run builds the run command. The @After hook
 * empties the shared map, so ids such as S1 never carry over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.After;
import org.junit.Test;

/**
 * Drives CfgDynFiltering_mxJPO as the host server does: a new instance per call, then mxMain.
 */
public class CfgDynFilteringTest
{
    /**
     * The same Context goes to every constructor and every mxMain call.
     */
    private static final Context CONTEXT = new Context();

    @After
    public void emptySessions()
    {
        // Without this, a later init of S1 would reuse a session left by an earlier test and see
        // its old options.
        CfgDynFiltering_mxJPO.getAllSessions().clear();
    }

    private static String call(String sLine) throws Exception
    {
        // An empty line must give zero arguments, not one empty string; the printAll test relies
        // on this to reach the no-argument path. Words must be separated by exactly one space.
        String[] args = sLine.isEmpty() ? new String[0] : sLine.split(" ");
        return new CfgDynFiltering_mxJPO(CONTEXT, args).mxMain(CONTEXT, args);
    }

    /** What the call writes to System.out. */
    private static String printed(String sLine) throws Exception
    {
        PrintStream            previous = System.out;
        ByteArrayOutputStream  buffer   = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            // print and printAll are expected to return TRUE; a failure throws before the buffer
            // is read.
            assertEquals("TRUE", call(sLine));
        }
        finally
        {
            // Restoring in finally keeps a failed call from leaving System.out captured for later
            // tests.
            System.setOut(previous);
        }
        return buffer.toString();
    }

    /**
     * A run of From U1 over R1 to U2, with no static mapping. sEff holds the config, unified and
     * interface effectivity flags, sFlags the IRPC From, IRPC To, Ref From, Ref To, ER From and ER
     * To context flags.
     */
    private static String run(String sId, String sFromIsIRPC, String sEff, String sCompiledForm, String sFlags)
    {
        // Example: run("A", "TRUE", "TRUE TRUE TRUE", "F1", IRPC_FROM) gives "run A" followed by
        // fifteen more values: U1 TRUE R1 U2 TRUE TRUE TRUE FALSE F1 TRUE FALSE FALSE FALSE FALSE
        // FALSE. With the id that makes sixteen, and the FALSE after the effectivity flags is the
        // static mapping.
        return "run " + sId + " U1 " + sFromIsIRPC + " R1 U2 " + sEff + " FALSE " + sCompiledForm + " " + sFlags;
    }

    private static final String NO_FLAGS = "FALSE FALSE FALSE FALSE FALSE FALSE";
    private static final String IRPC_FROM = "TRUE FALSE FALSE FALSE FALSE FALSE";

    @Test
    public void initCreatesSessionWithRootPathAndFilterWhateverTheKeywordCase() throws Exception
    {
        // The keywords are written in mixed case here, and print still shows them parsed.
        assertEquals("TRUE", call("init S1 ROOTPATH U1 U2 Binary F1 CfgRev:V1 compomatrix M1"));

        String sOut = printed("print S1");
        assertTrue(sOut, sOut.contains("[U1, U2]"));
        assertTrue(sOut, sOut.contains("[F1, CfgRev:V1]"));
        assertTrue(sOut, sOut.contains("compoMatrix             : M1"));
    }

    @Test
    public void initAgainReusesTheSessionAndKeepsItsFirstOptions() throws Exception
    {
        call("init S1 compoMatrix M1 binary F1");
        // The object is kept to prove that the second init does not replace it.
        Object session = CfgDynFiltering_mxJPO.getAllSessions().get("S1");
        assertEquals("TRUE", call("init S1 compoMatrix M2 binary F2"));

        assertSame(session, CfgDynFiltering_mxJPO.getAllSessions().get("S1"));
        String sOut = printed("print S1");
        assertTrue(sOut, sOut.contains("compoMatrix             : M1"));
        // A second init keeps the first composition matrix (M1) but replaces the filter list with
        // [F2].
        assertTrue(sOut, sOut.contains("filter                  : [F2]"));
    }

    @Test
    public void initRejectsMalformedOptions()
    {
        // The cases are a repeated rootpath, a value with no keyword before it, and a keyword with
        // no value before the next keyword. A bare init fails on the missing id before any check.
        assertThrows(MatrixException.class, () -> call("init S1 rootpath U1 rootpath U2"));
        assertThrows(MatrixException.class, () -> call("init S1 U1"));
        assertThrows(MatrixException.class, () -> call("init S1 binary rootpath U1"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> call("init"));
        // A rejected init leaves no session behind.
        assertTrue(CfgDynFiltering_mxJPO.getAllSessions().isEmpty());
    }

    @Test
    public void runPicksItsBranchInOrderOfPrecedence() throws Exception
    {
        // Configuration Revision with a regular filter and no composition matrix comes first,
        call("init A binary F1 CfgRev:U2");
        // All three effectivity flags are TRUE, yet the combined revision check is the one logged,
        // which shows that it comes first.
        assertEquals("TRUE", call(run("A", "TRUE", "TRUE TRUE TRUE", "F1", IRPC_FROM)));
        assertTrue(printed("print A").contains("applied applyCfgRevAndRegularFiltersWithNoCompMatrix U1 R1 U2 -> true"));

        // then Configuration Revision alone, which here selects another revision,
        call("init B binary CfgRev:U9");
        // B selects only U9, so the run to U2 is FALSE, and the check logged is applyCfgRevFilter.
        assertEquals("FALSE", call(run("B", "TRUE", "TRUE TRUE TRUE", "F1", IRPC_FROM)));
        assertTrue(printed("print B").contains("applied applyCfgRevFilter U1 R1 U2 -> false"));

        // then unified, configuration and interface effectivity, and last none of them.
        call("init C binary F1 CfgRev:U2 compoMatrix M1");
        // M1 disables both revision branches. The effectivity flags are config, unified and
        // interface, so the four runs reach the unified, config, interface and buffering paths in
        // turn.
        call(run("C", "TRUE", "TRUE TRUE TRUE", "F1", NO_FLAGS));
        call(run("C", "TRUE", "TRUE FALSE TRUE", "F1", NO_FLAGS));
        call(run("C", "TRUE", "FALSE FALSE TRUE", "F1", NO_FLAGS));
        call(run("C", "TRUE", "FALSE FALSE FALSE", "F1", NO_FLAGS));
        String sOut = printed("print C");
        assertTrue(sOut, sOut.contains("  applied applyFilterUnifiedEffectivity U1 R1 U2 -> true\n"
                + "  applied applyFilter U1 R1 U2 -> true\n"
                + "  applied applyFilterER U1 R1 U2 -> true\n"));
        // With no effectivity and no flags, the instance is buffered rather than checked. The
        // fields are from, rel, to, static mapping, compiled form, four folded flags and a null
        // last value.
        assertTrue(sOut, sOut.contains("buffered U1 R1 U2 FALSE F1 FALSE FALSE FALSE FALSE null"));
    }

    @Test
    public void runFoldsTheContextFlagsByFromIsIRPC() throws Exception
    {
        call("init S1 binary F1");
        // Ref From and raw ER To are TRUE: an IRPC From takes only the IRPC types, a non-IRPC From
        // only the ER types, any other value neither. Buffered as IRPC From, ER From, IRPC To, ER To.
        String sFlags = "FALSE FALSE TRUE FALSE FALSE TRUE";
        // Trace: flags FALSE FALSE TRUE FALSE FALSE TRUE. Lowercase "true" counts as IRPC, so Ref
        // From becomes IRPC From and ER To is dropped (TRUE FALSE FALSE FALSE). "FALSE" turns Ref
        // From into ER From and keeps ER To (FALSE TRUE FALSE TRUE). "maybe" keeps nothing.
        call(run("S1", "true", "FALSE FALSE FALSE", "-", sFlags));
        call(run("S1", "FALSE", "FALSE FALSE FALSE", "-", sFlags));
        call(run("S1", "maybe", "FALSE FALSE FALSE", "-", sFlags));

        String sOut = printed("print S1");
        assertTrue(sOut, sOut.contains("  buffered U1 R1 U2 FALSE - TRUE FALSE FALSE FALSE null\n"
                + "  buffered U1 R1 U2 FALSE - FALSE TRUE FALSE TRUE null\n"
                + "  buffered U1 R1 U2 FALSE - FALSE FALSE FALSE FALSE null\n"));
    }

    @Test
    public void runWithoutEffectivityAppliesTheLocalFilterOfARoot() throws Exception
    {
        call("init S1 rootpath U1 binary F1 CfgRev:V1 compoMatrix M1");
        // The root gets its compiled form, so the IRPC check applies, then the ER check,
        assertEquals("FALSE", call(run("S1", "TRUE", "FALSE FALSE FALSE", "F9", IRPC_FROM)));
        // ER From alone logs applyFilterER, which is true.
        assertEquals("TRUE", call(run("S1", "FALSE", "FALSE FALSE FALSE", "F1", "FALSE FALSE FALSE FALSE TRUE FALSE")));
        // and with no flag at all nothing applies and the result is FALSE.
        assertEquals("FALSE", call(run("S1", "TRUE", "FALSE FALSE FALSE", "F1", NO_FLAGS)));

        String sOut = printed("print S1");
        // Only U1 gets a compiled form, and it is F1, not the F9 passed on the first run.
        assertTrue(sOut, sOut.contains("compiled forms          : {U1=F1}"));
        assertTrue(sOut, sOut.contains("  applied applyFilter U1 R1 U2 -> false\n  applied applyFilterER U1 R1 U2 -> true\n"));
        // The root runs are never buffered, even the one with no flags.
        assertFalse(sOut, sOut.contains("buffered"));
    }

    @Test
    public void callIsTrueOnlyWhenEveryCommandIsAndStopsAtTheFirstFalse() throws Exception
    {
        call("init S1 binary F1");
        // The run returns FALSE, so the release after it never runs and S1 survives.
        assertEquals("FALSE", call(run("S1", "TRUE", "TRUE FALSE FALSE", "F9", NO_FLAGS) + " release S1"));
        assertTrue(CfgDynFiltering_mxJPO.getAllSessions().containsKey("S1"));

        // Here the run is TRUE, so the release runs and the map ends empty.
        assertEquals("TRUE", call(run("S1", "TRUE", "TRUE FALSE FALSE", "F1", NO_FLAGS) + " release S1"));
        assertTrue(CfgDynFiltering_mxJPO.getAllSessions().isEmpty());
    }

    @Test
    public void runNeedsItsSixteenValuesAndAKnownSession() throws Exception
    {
        call("init S1 binary F1");
        // Only fifteen values follow run, so reading the last one goes past the array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> call("run S1 U1 TRUE R1 U2 TRUE FALSE FALSE FALSE F1 FALSE FALSE FALSE FALSE FALSE"));
        // An unknown session id is a MatrixException, not a silent FALSE.
        assertThrows(MatrixException.class, () -> call(run("S9", "TRUE", "TRUE FALSE FALSE", "F1", NO_FLAGS)));
    }

    @Test
    public void releaseAndReleaseAllRemoveSessions() throws Exception
    {
        call("init S1");
        call("init S2");
        // Releasing an unknown id such as S9 is no error, and the call stays TRUE.
        assertEquals("TRUE", call("release S1 release S9"));
        assertEquals("[S2]", CfgDynFiltering_mxJPO.getAllSessions().keySet().toString());

        assertEquals("TRUE", call("releaseAll"));
        assertTrue(CfgDynFiltering_mxJPO.getAllSessions().isEmpty());
    }

    @Test
    public void printAllAndNoArgumentsPrintEverySessionAndPrintNeedsAKnownOne() throws Exception
    {
        call("init S1");
        call("init S2");
        // The empty line gives zero arguments, which prints every session just as printAll does.
        for (String sLine : new String[] { "printAll", "" })
        {
            String sOut = printed(sLine);
            assertTrue(sOut, sOut.contains("session S1") && sOut.contains("session S2"));
        }
        assertThrows(MatrixException.class, () -> call("print S9"));
    }

    @Test
    public void logValueAndClassNameAreSkippedAndAnUnknownCommandThrows() throws Exception
    {
        call("init S1");
        // The class name, and log with its one value, are consumed without effect; release S1 then
        // runs.
        assertEquals("TRUE", call("CfgDynFiltering log anything release S1"));
        assertTrue(CfgDynFiltering_mxJPO.getAllSessions().isEmpty());

        assertThrows(MatrixException.class, () -> call("bogus"));
    }
}
