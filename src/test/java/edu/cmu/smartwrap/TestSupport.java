package edu.cmu.smartwrap;

import static org.junit.Assert.assertEquals;

import edu.cmu.smartwrap.servlets.SmartwrapStandalone;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the tests share: the page and its program, the server started once as the README starts
 * it, form posts to it, and command-line runs of main classes in a JVM of their own.
 */
public class TestSupport {

    /** A page with a four-row table between a heading and a paragraph. */
    public static final String PAGE = "<html><body><h1>Fruit</h1><table>"
            + "<tr><td>apple</td><td>red</td></tr><tr><td>banana</td><td>yellow</td></tr>"
            + "<tr><td>cherry</td><td>dark red</td></tr><tr><td>plum</td><td>purple</td></tr>"
            + "</table><p>end</p></body></html>";

    public static final String[] NAMES = { "apple", "banana", "cherry", "plum" };

    /** The program that marks the first rows of the table's two columns as example cells. */
    public static JSONArray program(int rows) throws Exception {
        JSONArray program = new JSONArray("[begin, [startTable, {tableid: fruit}],"
                + " [defineColumn, {colid: name, label: Name}], [defineColumn, {colid: color, label: Color}]]");
        for (int row = 1; row <= rows; row++) {
            program.put(new JSONArray("[startRow]"));
            for (int col = 1; col <= 2; col++) {
                program.put(new JSONArray(String.format("[makeCell, [selectNodeContents, [createRange],"
                        + " [query, '/html[1]/body[1]/table[1]/tr[%d]/td[%d]']], {colid: %s}]",
                        row, col, col == 1 ? "name" : "color")));
            }
            program.put(new JSONArray("[endRow]"));
        }
        return program.put(new JSONArray("[endTable]"));
    }

    /** DOM info for every element, as the page's browser side sends it. */
    public static JSONArray domInfo(Document doc) throws Exception {
        JSONArray nodes = new JSONArray();
        NodeList elements = (NodeList) XmlUtil.queryDoc("//*", doc);
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String xpath = XmlUtil.getCanonicalXPath(element, false);
            JSONObject features = new JSONObject()
                    .put("taglen", xpath.replaceAll("\\[\\d+\\]|/", "").length())
                    .put("child_count", ((NodeList) XmlUtil.queryDoc("*", element)).getLength())
                    .put("attr_count", element.getAttributes().getLength());
            JSONObject style = new JSONObject("{'font-size': '16px', color_id: 1, 'background-color_id': 0,"
                    + " 'font-family_id': 2, 'text-align_id': 0, 'text-transform_id': 0, 'font-style_id': 0,"
                    + " 'word-spacing_id': 0, 'font-weight_id': 4}");
            if (element.getTagName().equals("td")) style.put("color_id", 3);
            if (element.getTagName().equals("h1")) style.put("font-size", "32px").put("font-weight_id", 7);
            nodes.put(new JSONObject().put("xpath", xpath).put("features", features).put("style", style));
        }
        return nodes;
    }

    public static JSONArray domInfo() throws Exception {
        return domInfo(XmlUtil.parse(PAGE));
    }

    /** The page as an instance file: the program of all rows and the DOM info in its head. */
    public static File instance(File dir) throws Exception {
        Document doc = XmlUtil.parse(PAGE);
        Element head = doc.createElement("head");
        doc.getDocumentElement().insertBefore(head, doc.getDocumentElement().getFirstChild());
        for (String id : new String[] { "smartwrap_program", "bwdominfo" }) {
            Element meta = doc.createElement("meta");
            meta.setAttribute("id", id);
            head.appendChild(meta);
        }
        JSONArray domInfo = domInfo(doc);
        ((Element) head.getFirstChild()).setAttribute("content", program(NAMES.length).toString());
        ((Element) head.getLastChild()).setAttribute("content", domInfo.toString());
        File file = new File(dir, "instance.xml");
        XmlUtil.serialize(doc, Files.newOutputStream(file.toPath()));
        return file;
    }

    public static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static int port = -1;

    /** Starts SmartwrapStandalone once for all tests, on a free port. */
    public static synchronized int serverPort() throws Exception {
        if (port < 0) {
            port = freePort();
            System.setProperty("port", Integer.toString(port));
            Thread server = new Thread(new SmartwrapStandalone());
            server.setDaemon(true);
            server.start();
            waitForPort(port);
        }
        return port;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitForPort(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    /** Posts the form of name, value pairs to the server at path, on a connection of its own. */
    public static HttpResponse<byte[]> post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + serverPort() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    public static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    public static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The cell contents of each row of the answer's tables. */
    public static List<List<String>> rows(JSONObject contents) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (String table : JSONObject.getNames(contents)) {
            JSONArray tableRows = contents.optJSONArray(table);
            for (int i = 0; i < tableRows.length(); i++) {
                List<String> cells = new ArrayList<String>();
                for (int j = 0; j < tableRows.optJSONArray(i).length(); j++) {
                    cells.add(tableRows.optJSONArray(i).optJSONObject(j).optString("contents"));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    public static class Run {
        public int exit;
        public byte[] bytes;
        public String out;
        public String err;
    }

    /** Runs java with these arguments (options, a main class and its arguments) on the test class path. */
    public static Run run(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("run", ".out");
        File err = File.createTempFile("run", ".err");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("still running: " + command);
        }
        Run run = new Run();
        run.exit = process.exitValue();
        run.bytes = Files.readAllBytes(out.toPath());
        run.out = new String(run.bytes, StandardCharsets.UTF_8);
        run.err = text(err);
        return run;
    }

    /** Like run, and the program must end with exit code 0. */
    public static Run ok(String... args) throws Exception {
        Run run = run(args);
        assertEquals(run.err, 0, run.exit);
        return run;
    }

    /** Reads the .xls back and compares the cell at column, row of its first sheet. */
    public static void assertWorkbook(byte[] bytes, int column, int row, String contents) throws Exception {
        assertEquals(contents, Workbook.getWorkbook(new ByteArrayInputStream(bytes)).getSheet(0).getCell(column, row).getContents());
    }
}
