package edu.cmu.smartwrap.servlets;

import static edu.cmu.smartwrap.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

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
        HttpResponse<byte[]> response = post(path, "algorithm", algorithm, "examples", program(2).toString(),
                "domxml", URLEncoder.encode(PAGE, "UTF-8"));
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
    }

    @Test
    public void exportAnswersAnExcelWorkbook() throws Exception {
        HttpResponse<byte[]> xls = post("/xls/abc.xls", "xls", "1", "json", "{fruit: [[{text: apple}]]}");
        assertEquals(200, xls.statusCode());
        assertEquals("application/vnd.ms-excel", xls.headers().firstValue("Content-Type").get().split(";")[0]);
        assertWorkbook(xls.body(), 0, 0, "apple");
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
