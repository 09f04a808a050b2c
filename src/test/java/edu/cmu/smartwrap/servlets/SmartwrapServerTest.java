package edu.cmu.smartwrap.servlets;

import static edu.cmu.smartwrap.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SmartwrapServerTest {

    @Test
    public void helloAnswers() throws Exception {
        assertTrue(text(post("/HI")).startsWith("Hello"));
    }

    @Test
    public void echoAnswersTheParametersAndFailsOnRequest() throws Exception {
        HttpResponse<byte[]> echo = post("/ECHO", "delay", "0", "fruit", "apple");
        assertEquals(200, echo.statusCode());
        assertTrue(text(echo).contains("fruit:\tapple"));
        assertEquals(500, post("/ECHO", "delay", "0", "fail", "true").statusCode());
    }

    @Test
    public void timingAnswersAScriptAndFailsOnRequest() throws Exception {
        assertTrue(text(post("/TIMING", "delay", "10")).startsWith("setTimeout("));
        assertEquals(500, post("/TIMING/timing.js", "fail", "true").statusCode());
    }

    /** Posts the page and the examples of two rows, as the browser side does. */
    static JSONObject wrap(String path, String algorithm) throws Exception {
        return wrap(path, algorithm, program(2), PAGE);
    }

    static JSONObject wrap(String path, String algorithm, JSONArray examples, String page) throws Exception {
        HttpResponse<byte[]> response = post(path, "algorithm", algorithm, "examples", examples.toString(),
                "domxml", URLEncoder.encode(page, "UTF-8"));
        assertEquals(text(response), 200, response.statusCode());
        return new JSONObject(text(response));
    }

    @Test
    public void prefixLearnerExtractsTheRowsBeyondTheExamples() throws Exception {
        JSONObject answer = wrap("/Wrap", "PREFIX");
        List<List<String>> rows = rows(answer.getJSONObject("contents"));
        assertEquals(4, rows.size());
        assertTrue(rows.get(2).containsAll(Arrays.asList("cherry", "dark red")));
        assertTrue(answer.has("wrapper") && answer.has("explicitProgram") && answer.has("elapsedTime"));
        // Example cells that link to a relative address, on a page with no scrapedURL to resolve it.
        String links = PAGE.replace("<td>apple</td>", "<td><a href='apple.html'>apple</a></td>")
                .replace("<td>banana</td>", "<td><a href='banana.html'>banana</a></td>");
        assertEquals(4, rows(wrap("/Wrap", "PREFIX", program(2), links).getJSONObject("contents")).size());
    }

    @Test
    public void prefixLearnerTakesAColumnFromTheRowsThatHaveItsCell() throws Exception {
        JSONArray examples = program(3);
        examples.remove(6); // the first row's color
        List<List<String>> rows = rows(wrap("/Wrap", "PREFIX", examples, PAGE).getJSONObject("contents"));
        assertTrue(rows.toString(), rows.size() == 4 && rows.get(0).contains("red") && rows.get(3).contains("purple"));
    }

    @Test
    public void conjunctiveAndTagSoupLearnersExtractEveryRow() throws Exception {
        for (String algorithm : new String[] { "CONJPREFIX", "TAGSOUP" }) {
            List<List<String>> rows = rows(wrap("/smartwrap/Wrap", algorithm).getJSONObject("contents"));
            assertEquals(algorithm, 4, rows.size());
            assertTrue(algorithm, rows.get(3).contains("plum"));
        }
    }

    @Test
    public void identityLearnerKeepsJustTheExamples() throws Exception {
        assertEquals(2, rows(wrap("/Wrap", "IDENTITY").getJSONObject("contents")).size());
        // Examples that select the cells' text nodes are recorded as text() steps, which select them again.
        JSONArray texts = new JSONArray(program(2).toString().replaceAll("(td\\[\\d\\])\"", "$1/text()\""));
        JSONObject answer = wrap("/Wrap", "IDENTITY", texts, PAGE);
        assertTrue(answer.toString(), answer.getJSONArray("explicitProgram").toString().contains("/tr[2]/td[1]/text()[1]")
                && answer.getJSONObject("contents").toString().contains("[#text: banana]"));
        // An example whose XPath does not compile selects nothing; the others still make the table.
        JSONArray typo = new JSONArray(program(2).toString().replace("tr[2]/td[2]", "tr[2]/td["));
        assertTrue(rows(wrap("/Wrap", "IDENTITY", typo, PAGE).getJSONObject("contents")).get(0).contains("apple"));
    }

    @Test
    public void dalviLearnerSearchesButReturnsNoModel() throws Exception {
        JSONObject answer = wrap("/Wrap", "DALVI");
        assertEquals(0, answer.getJSONObject("contents").length());
        assertEquals(new JSONArray("[begin]").toString(), answer.getJSONArray("explicitProgram").toString());
    }

    @Test
    public void unparsableParametersAnswer400() throws Exception {
        assertEquals(400, post("/Wrap", "algorithm", "LIBSVM", "examples", program(2).toString(),
                "dominfo", "[{not json").statusCode());
    }

    @Test
    public void exportRedirectsToTheFormatsPathThatAnswersCsv() throws Exception {
        String json = "{fruit: [[{text: ' apple '}, {contents: red}], [{text: banana}, {text: yellow}]]}";
        HttpResponse<byte[]> redirect = post("/Export", "csv", "1", "json", json);
        assertEquals(302, redirect.statusCode());
        String location = redirect.headers().firstValue("Location").get();
        assertTrue(location, location.endsWith("/csv/abc.csv"));
        assertEquals("\"apple\",\"red\"\n\"banana\",\"yellow\"\n", text(post("/csv/abc.csv", "csv", "1", "json", json)));
        assertEquals("", text(post("/csv/abc.csv", "csv", "1", "json", "{}")));
    }

    @Test
    public void exportAnswersAnExcelWorkbook() throws Exception {
        HttpResponse<byte[]> xls = post("/xls/abc.xls", "xls", "1", "json", "{fruit: [[{text: apple}]]}");
        assertEquals(200, xls.statusCode());
        assertEquals("application/vnd.ms-excel", xls.headers().firstValue("Content-Type").get().split(";")[0]);
        assertWorkbook(xls.body(), 0, 0, "apple");
        // Each table's sheet starts at its own first row.
        xls = post("/xls/abc.xls", "xls", "1", "json", "{fruit: [[{text: apple}], [{text: plum}]], tree: [[{text: oak}]]}");
        Workbook workbook = Workbook.getWorkbook(new ByteArrayInputStream(xls.body()));
        assertTrue(!workbook.getSheet(0).getCell(0, 0).getContents().isEmpty() && !workbook.getSheet(1).getCell(0, 0).getContents().isEmpty());
    }

    @Test
    public void exportWithoutAModelAnswers500() throws Exception {
        assertEquals(500, post("/csv/abc.csv", "csv", "1").statusCode());
        assertEquals(500, post("/csv/abc.csv", "csv", "1", "json", "not json").statusCode());
    }

    @Test
    public void serverStartedFromTheCommandLineExitsWhenNoRequestCame() throws Exception {
        int port = freePort();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dport=" + port, "-DSWPROOF=true",
                "edu.cmu.smartwrap.eval.SmartwrapCli", "-r", "server")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitForPort(port);
        assertTrue(server.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(1, server.exitValue());
    }
}
