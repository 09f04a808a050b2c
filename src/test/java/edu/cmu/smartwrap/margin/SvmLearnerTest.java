package edu.cmu.smartwrap.margin;

import static edu.cmu.smartwrap.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.cmu.smartwrap.capstone11.libsvmProxy;

import edu.cmu.smartwrap.util.XmlUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The learners that train support vector machines, through svm_train and svm_predict. */
public class SvmLearnerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static List<List<String>> wrap(String algorithm, String page) throws Exception {
        HttpResponse<byte[]> response = post("/Wrap", "algorithm", algorithm, "examples", program(2).toString(),
                "domxml", URLEncoder.encode(page, "UTF-8"),
                "dominfo", URLEncoder.encode(domInfo(XmlUtil.parse(page)).toString(), "UTF-8"));
        assertEquals(text(response), 200, response.statusCode());
        return rows(new JSONObject(text(response)).getJSONObject("contents"));
    }

    @Test
    public void nodeLearnersFindARowBeyondTheExamples() throws Exception {
        for (String algorithm : new String[] { "LIBSVM", "SUBSVM", "REFORM" }) {
            List<List<String>> rows = wrap(algorithm, PAGE);
            assertTrue(algorithm + rows, rows.size() > 2 && rows.toString().contains("cherry"));
        }
    }

    @Test
    public void featureLearnersAnswerTheExampleCellsOfALongTable() throws Exception {
        // Eight rows: the learned selectors are unions of more paths than the JDK's XPath limit allows.
        String page = PAGE.replace("</table>", "<tr><td>kiwi</td><td>green</td></tr><tr><td>lemon</td><td>yellow</td></tr>"
                + "<tr><td>grape</td><td>blue</td></tr><tr><td>peach</td><td>orange</td></tr></table>");
        List<List<String>> rows = wrap("LIBSVM2", page);
        assertEquals(new HashSet<String>(Arrays.asList("apple", "red")), new HashSet<String>(rows.get(0)));
    }

    @Test
    public void trainAndFindAnswersTheLearnedColumns() throws Exception {
        String positives = "<document><table><column><name>name</name>"
                + "<node>/html[1]/body[1]/table[1]/tr[1]/td[1]</node><node>/html[1]/body[1]/table[1]/tr[2]/td[1]</node>"
                + "</column><column><name>color</name>"
                + "<node>/html[1]/body[1]/table[1]/tr[1]/td[2]</node><node>/html[1]/body[1]/table[1]/tr[2]/td[2]</node>"
                + "</column></table></document>";
        String dominfo = new JSONObject().put("dom", domInfo()).toString();
        for (String path : new String[] { "/TrainAndFind", "/Capstone11", "/MixerServer/TrainAndFind" }) {
            HttpResponse<byte[]> response = post(path, "positives", positives, "dominfo", dominfo);
            assertEquals(path, 200, response.statusCode());
            JSONObject name = new JSONObject(text(response)).getJSONArray("0").getJSONObject(0);
            assertTrue(path, name.getJSONArray("name").toString().contains("/tr[3]/td[1]"));
        }
        // A column of whole rows beside one of their cells: each row's box is the row itself.
        String rowsAndCells = positives.replace("/td[1]</node>", "</node>");
        assertEquals(200, post("/TrainAndFind", "positives", rowsAndCells, "dominfo", dominfo).statusCode());
        assertEquals(500, post("/TrainAndFind", "positives", positives, "dominfo", "{").statusCode());
    }

    @Test
    public void learnTableWritesTheLearnedProgramIntoTheInstance() throws Exception {
        File examples = new File(tmp.getRoot(), "examples.xml");
        ok("edu.cmu.smartwrap.learning.ForgetLabels", "-h", "2", instance(tmp.getRoot()).getPath(), examples.getPath());
        File learned = new File(tmp.getRoot(), "learned.xml");
        ok("edu.cmu.smartwrap.learning.LearnTable", "-a", "LIBSVM", examples.getPath(), learned.getPath());
        String table = ok("edu.cmu.smartwrap.learning.ApplyModel", learned.getPath()).out;
        assertTrue(table, table.contains("\"cherry\""));
        ok("edu.cmu.smartwrap.learning.LearnTable", "-a", "PREFIX", examples.getPath(), learned.getPath());
        table = ok("edu.cmu.smartwrap.learning.ApplyModel", learned.getPath()).out;
        assertTrue(table, table.contains("\"plum\""));
    }

    @Test
    public void pipelineReportsPrecisionAndRecall() throws Exception {
        File gold = tmp.newFolder("gold");
        instance(gold).renameTo(new File(gold, "fruit")); // a name with no extension
        File work = tmp.newFolder("work");
        String report = ok("edu.cmu.smartwrap.eval.Pipeline", "-i", gold.getPath(), "-t", work.getPath(),
                "-a", "LIBSVM", "-n", "2", "-e", "cellclass", "-c").out;
        assertTrue(Arrays.toString(work.list()), Arrays.asList(work.list()).contains("[examples]_fruit"));
        JSONObject aggregate = new JSONObject(report);
        assertEquals(8, aggregate.getJSONObject("recallFraction").getInt("denominator"));
        assertTrue(report, aggregate.getDouble("recall") > 0.5);
    }

    @Test
    public void libsvmProxyRunsTheToolsOnFiles() throws Exception {
        File train = write(tmp.getRoot(), "train.txt", "+1 1:1 2:1\n+1 1:0.9 2:1.1\n-1 1:-1 2:-1\n-1 1:-1.1 2:-0.9\n");
        File model = new File(tmp.getRoot(), "train.model");
        ok("-DCLASSNAME=svm_train", "edu.cmu.smartwrap.capstone11.libsvmProxy", "-c", "10", train.getPath(), model.getPath());
        assertTrue(text(model).startsWith("svm_type c_svc"));
        File test = write(tmp.getRoot(), "test.txt", "1 1:0.8 2:1\n1 1:-0.8 2:-1\n");
        File output = new File(tmp.getRoot(), "out.txt");
        ok("-DCLASSNAME=svm_predict", "edu.cmu.smartwrap.capstone11.libsvmProxy", test.getPath(), model.getPath(), output.getPath());
        assertEquals("1.0\n-1.0\n", text(output));
        // A tool that fails leaves standard output as it was.
        PrintStream out = System.out;
        try {
            libsvmProxy.callMain("no_such_tool", new String[0]);
        } catch (ClassNotFoundException expected) {
        }
        assertSame(out, System.out);
    }
}
