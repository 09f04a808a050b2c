/*
 * Runs several command-line main classes by their class names with arguments and checks what they
 * print to standard output or standard error, their exit status, or the files they write. Inputs
 * are written into a per-test temporary folder and handed to the programs as paths. ApplyModel
 * also serves as a reader, turning the instance file written by ForgetLabels back into a JSON
 * table.
 */
package edu.cmu.smartwrap.util;

import static edu.cmu.smartwrap.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The smaller command-line programs, each run as its users run it. */
public class ToolsTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so fixed names such as
     * head.xml or eval.json never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void applyModelPrintsTheInstancesTable() throws Exception {
        File instance = instance(tmp.getRoot());
        JSONArray table = new JSONArray(ok("edu.cmu.smartwrap.learning.ApplyModel", instance.getPath()).out);
        // The array is the tag "table" followed by one row per entry of NAMES, hence NAMES.length
        // + 1, and index 3 is the third row.
        assertEquals(NAMES.length + 1, table.length());
        assertEquals("[\"row\",[\"cell\",\"cherry\"],[\"cell\",\"dark red\"]]", table.get(3).toString());
        // With -s the same table is printed as an s-expression instead of JSON.
        String sexpr = ok("edu.cmu.smartwrap.learning.ApplyModel", "-s", instance.getPath()).out;
        assertTrue(sexpr, sexpr.startsWith("(table") && sexpr.contains("(cell \"plum\")"));
    }

    @Test
    public void forgetLabelsKeepsTheFirstRows() throws Exception {
        File out = new File(tmp.getRoot(), "head.xml");
        // -h 1 keeps only the first row, so reading the output back gives a table holding just the
        // apple row.
        ok("edu.cmu.smartwrap.learning.ForgetLabels", "-h", "1", instance(tmp.getRoot()).getPath(), out.getPath());
        JSONArray table = new JSONArray(ok("edu.cmu.smartwrap.learning.ApplyModel", out.getPath()).out);
        assertEquals("[\"table\",[\"row\",[\"cell\",\"apple\"],[\"cell\",\"red\"]]]", table.toString());
    }

    @Test
    public void evaluateTableScoresTheTestCellsAgainstTheGold() throws Exception {
        File gold = write(tmp.getRoot(), "gold.json", "[table, [row, [cell, a], [cell, b]], [row, [cell, c], [cell, d]]]");
        File test = write(tmp.getRoot(), "test.json", "[table, [row, [cell, a], [cell, x]]]");
        File out = new File(tmp.getRoot(), "eval.json");
        ok("edu.cmu.smartwrap.eval.EvaluateTable", "-e", "cellclass", "--", gold.getPath(), test.getPath(), out.getPath());
        JSONObject eval = new JSONObject(text(out));
        // The test has 2 cells and only "a" matches the gold's 4 cells, so precision is 1/2 = 0.5
        // and recall is 1/4 = 0.25.
        assertEquals(0.5, eval.getDouble("precision"), 0.0);
        assertEquals(0.25, eval.getDouble("recall"), 0.0);
        // A test table without cells scores 0, not NaN.
        ok("edu.cmu.smartwrap.eval.EvaluateTable", "-e", "cellclass", "--", gold.getPath(),
                write(tmp.getRoot(), "empty.json", "[table]").getPath(), out.getPath());
        assertEquals(0.0, new JSONObject(text(out)).getDouble("precision"), 0.0);
    }

    @Test
    public void corpusJsonMergesTheRowsOfEachCorpus() throws Exception {
        // Eleven commas of padding put license in the fourteenth column: 1 + 11 + 1 = 13 commas
        // give 14 fields.
        String row = ",,,,,,,,,,,";
        File csv = write(tmp.getRoot(), "corpus.csv", "name,author" + row + ",license\n"
                + "c1,ann" + row + ",MIT\nc1,bob" + row + ",MIT\nc2,vlis turk" + row + ",GPL\n\n");
        String out = ok("edu.cmu.smartwrap.util.CorpusJson", csv.getPath()).out;
        assertTrue(out, out.startsWith("var corpustable = "));
        // Cutting at the first '[' drops the "var corpustable = " prefix and leaves the JSON
        // array.
        JSONArray corpora = new JSONArray(out.substring(out.indexOf('[')));
        // The two c1 lines collapse into one entry, with a null second field and both authors
        // joined as "ann, bob" in the fourth; c2, with one line, keeps its author in the second
        // field and "" in the fourth.
        assertEquals("[\"c1\",null,\"MIT\",\"ann, bob\"]", corpora.get(0).toString());
        assertEquals("[\"c2\",\"vlis turk\",\"GPL\",\"\"]", corpora.get(1).toString());
    }

    @Test
    public void trayIconExitsOnceAPolledUrlRefuses() throws Exception {
        // POLLDELAY=100 goes in as a system property before the class name, and the run must end
        // with exit status 0.
        assertEquals(0, run("-DPOLLDELAY=100", "edu.cmu.smartwrap.util.TrayIcon", "http://localhost:" + freePort() + "/").exit);
    }

    @Test
    public void logUtilLogsTheException() throws Exception {
        // The second argument shows up on standard error as the message of a java.lang.Exception
        // logged at SEVERE.
        String err = ok("edu.cmu.smartwrap.util.LogUtil", "a message", "a failure").err;
        assertTrue(err, err.contains("SEVERE: java.lang.Exception: a failure"));
    }

    @Test
    public void excelListenerWritesItsTableAsAWorkbook() throws Exception {
        assertWorkbook(ok("edu.cmu.smartwrap.export.ExcelListener").bytes, 0, 1, "bar");
    }
}
