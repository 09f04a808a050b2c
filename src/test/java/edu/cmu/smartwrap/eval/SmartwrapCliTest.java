package edu.cmu.smartwrap.eval;

import static edu.cmu.smartwrap.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import standin.BlobStore;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmartwrapCliTest {

    static final String CSV = "\"red\",\"apple\"\n\"yellow\",\"banana\"\n\"dark red\",\"cherry\"\n\"purple\",\"plum\"\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File page;
    File examples;

    @Before
    public void writeRequest() throws Exception {
        page = write(tmp.getRoot(), "page.xml", PAGE);
        examples = write(tmp.getRoot(), "examples.json", new JSONObject().put("examples", program(2)).toString());
    }

    String cli(String format) throws Exception {
        File out = new File(tmp.getRoot(), "out." + format);
        ok("edu.cmu.smartwrap.eval.SmartwrapCli", "-d", page.getPath(), "-e", examples.getPath(), "-f", format,
                "-o", out.getPath());
        return text(out);
    }

    @Test
    public void writesTheTableAsCsvWithoutDomInfo() throws Exception {
        assertEquals(CSV, cli("csv"));
    }

    @Test
    public void aPageThatCannotBeReadExits1() throws Exception {
        assertEquals(1, run("edu.cmu.smartwrap.eval.SmartwrapCli", "-d", "missing.xml", "-e", examples.getPath()).exit);
    }

    @Test
    public void writesTheTableAsAnExcelWorkbook() throws Exception {
        cli("xls");
        assertWorkbook(Files.readAllBytes(new File(tmp.getRoot(), "out.xls").toPath()), 1, 2, "cherry");
    }

    @Test
    public void writesThePageWithMicrodata() throws Exception {
        String xhtml = cli("xhtml");
        assertTrue(xhtml, xhtml.contains("<tr itemscope=\"true\"") && xhtml.contains("<td itemprop=\"Name\""));
    }

    @Test
    public void takesOneJsonSpec() throws Exception {
        JSONObject spec = new JSONObject().put("getDocumentLoc", page.getPath()).put("getExampleLoc", examples.getPath())
                .put("getDomInfoLoc", write(tmp.getRoot(), "dominfo.json", domInfo().toString()).getPath());
        assertEquals(CSV, ok("edu.cmu.smartwrap.eval.SmartwrapCli", spec.toString()).out);
    }

    @Test
    public void clientRolePrintsTheServersUrlForTheSpec() throws Exception {
        String url = ok("edu.cmu.smartwrap.eval.SmartwrapCli", "-r", "client", "-p", "9191", "-d", page.getPath()).out.trim();
        assertTrue(url, url.startsWith("http://localhost:9191/cli?spec="));
        JSONObject spec = new JSONObject(URLDecoder.decode(url.substring(url.indexOf('=') + 1), "utf-8"));
        assertEquals(page.getPath(), spec.getString("getDocumentLoc"));
    }

    @Test
    public void serverAnswersCsvForTheNamedFilesInsideItsFolder() throws Exception {
        try {
            System.setProperty("sw.cli.dir", tmp.getRoot().getPath());
            assertEquals(CSV, text(post("/cli", "getDocumentLoc", page.getPath(), "getExampleLoc", examples.getPath())));
            System.setProperty("sw.cli.dir", tmp.newFolder("served").getPath());
            assertEquals(500, post("/cli", "getDocumentLoc", page.getPath(), "getExampleLoc", examples.getPath()).statusCode());
        } finally {
            System.clearProperty("sw.cli.dir");
        }
    }

    @Test
    public void serverAnswersCsvForAStoredRequest() throws Exception {
        File request = tmp.newFolder("blobs", "r1");
        Files.copy(page.toPath(), new File(request, "document").toPath());
        Files.copy(examples.toPath(), new File(request, "examples").toPath());
        write(request, "metainfo", domInfo().toString());
        HttpServer blobs = BlobStore.start(0, request.getParentFile());
        try {
            System.setProperty("sw.blob.url", "http://localhost:" + blobs.getAddress().getPort() + "/admin/blob?token=T");
            assertEquals(CSV, text(post("/cli", "reqid", "r1")));
            assertEquals(500, post("/cli", "reqid", "unknown").statusCode());
        } finally {
            blobs.stop(0);
            System.clearProperty("sw.blob.url");
        }
    }
}
