/*
 * Stand-in for Google's ClientLogin sign-in and its document-list and spreadsheet feeds, which
 * cannot be reached from here. An HTTP server on loopback that keeps spreadsheets, worksheets and
 * cells in memory and answers only the requests edu.cmu.smartwrap.export.GoogleDocs makes, in the
 * Atom forms the gdata client parses:
 *   POST   /accounts/ClientLogin                  any user and password get a new token
 *   POST   /feeds/default/private/full/           the upload: a spreadsheet with one worksheet
 *   GET    /feeds/spreadsheets/KEY                 the spreadsheet entry
 *   GET    /feeds/worksheets/KEY/private/full      the worksheets feed
 *   POST   /feeds/worksheets/KEY/private/full      a new worksheet
 *   DELETE /feeds/worksheets/KEY/private/full/WS   a worksheet removed
 *   POST   /feeds/cells/KEY/WS/private/full        a cell set
 * Start: java -cp target/smartwrap.jar standin.GoogleDocsStandIn PORT, then run GoogleDocs with
 * -Dgoogle.base=http://localhost:PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class GoogleDocsStandIn {

    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String GS = "http://schemas.google.com/spreadsheets/2006";

    public static class Worksheet {
        public String id;
        public String title;
        public int rows;
        public int cols;
        /** Cell values by "RrCc", e.g. "R1C1". */
        public Map<String, String> cells = new TreeMap<String, String>();
    }

    public static class Spreadsheet {
        public String key;
        public String title;
        public List<Worksheet> worksheets = new ArrayList<Worksheet>();
    }

    public Map<String, Spreadsheet> spreadsheets = new LinkedHashMap<String, Spreadsheet>();
    public HttpServer server;
    private Set<String> tokens = new HashSet<String>();
    private int serial = 0;

    public GoogleDocsStandIn(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                answer(exchange, 400, "text/plain", String.valueOf(ex));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new GoogleDocsStandIn(Integer.parseInt(args[0]));
    }

    synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");

        if (path.length == 3 && path[2].equals("ClientLogin")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // A valid token opens every spreadsheet held here, because nothing ties spreadsheets to
        // the account that signed in, unlike Google's feeds, which serve only the signed-in user's
        // documents.
        if (!tokens.contains(auth.replaceFirst("^GoogleLogin auth=", ""))) {
            answer(exchange, 401, "text/plain", "Token invalid");
            return;
        }
        String feed = path.length > 2 ? path[2] : "";
        Spreadsheet sheet = path.length > 3 ? spreadsheets.get(path[3]) : null;
        if (method.equals("POST") && feed.equals("default")) {
            // the upload is multipart: the Atom entry, then the (empty) document
            Element entry = parse(body.substring(body.indexOf("<entry"), body.indexOf("</entry>") + 8));
            sheet = new Spreadsheet();
            sheet.key = "ss" + (++serial);
            sheet.title = text(entry, ATOM, "title");
            // The uploaded content is never read, so every upload yields one empty 100-by-20
            // worksheet named Sheet1, whereas Google builds the spreadsheet from the file's
            // content.
            addWorksheet(sheet, "Sheet1", 100, 20);
            spreadsheets.put(sheet.key, sheet);
            answer(exchange, 201, "application/atom+xml", "<entry xmlns='" + ATOM
                    + "' xmlns:gd='http://schemas.google.com/g/2005'><id>" + base + "/feeds/id/spreadsheet%3A" + sheet.key
                    + "</id><title>" + esc(sheet.title) + "</title><gd:resourceId>spreadsheet:" + sheet.key
                    + "</gd:resourceId></entry>");
        } else if (sheet == null) {
            answer(exchange, 404, "text/plain", "no such spreadsheet");
        } else if (method.equals("GET") && feed.equals("spreadsheets")) {
            String worksheets = base + "/feeds/worksheets/" + sheet.key + "/private/full";
            answer(exchange, 200, "application/atom+xml", "<entry xmlns='" + ATOM + "'><id>" + base
                    + "/feeds/spreadsheets/" + sheet.key + "</id><title>" + esc(sheet.title)
                    + "</title><content type='application/atom+xml;type=feed' src='" + worksheets + "'/><link rel='" + GS
                    + "#worksheetsfeed' type='application/atom+xml' href='" + worksheets + "'/></entry>");
        } else if (method.equals("GET") && feed.equals("worksheets")) {
            StringBuilder entries = new StringBuilder();
            for (Worksheet worksheet : sheet.worksheets) entries.append(worksheetEntry(base, sheet, worksheet, ""));
            answer(exchange, 200, "application/atom+xml", "<feed xmlns='" + ATOM + "' xmlns:gs='" + GS + "'><id>" + base
                    + "/feeds/worksheets/" + sheet.key + "/private/full</id><title>" + esc(sheet.title) + "</title>"
                    + entries + "</feed>");
        } else if (method.equals("POST") && feed.equals("worksheets")) {
            Element entry = parse(body);
            Worksheet worksheet = addWorksheet(sheet, text(entry, ATOM, "title"),
                    Integer.parseInt(text(entry, GS, "rowCount")), Integer.parseInt(text(entry, GS, "colCount")));
            answer(exchange, 201, "application/atom+xml", worksheetEntry(base, sheet, worksheet, " xmlns:gs='" + GS + "'"));
        } else if (method.equals("DELETE") && feed.equals("worksheets") && path.length > 6
                && sheet.worksheets.removeIf(worksheet -> worksheet.id.equals(path[6]))) {
            answer(exchange, 200, "text/plain", "");
        } else if (method.equals("POST") && feed.equals("cells")) {
            Worksheet worksheet = sheet.worksheets.stream().filter(w -> w.id.equals(path[4])).findFirst().get();
            Element cell = (Element) parse(body).getElementsByTagNameNS(GS, "cell").item(0);
            String id = "R" + cell.getAttribute("row") + "C" + cell.getAttribute("col");
            // The input value is stored and echoed as is, with no formula evaluation, unlike
            // Google, whose cell content shows the computed value of a formula.
            worksheet.cells.put(id, cell.getAttribute("inputValue"));
            answer(exchange, 201, "application/atom+xml", "<entry xmlns='" + ATOM + "' xmlns:gs='" + GS + "'><id>" + base
                    + "/feeds/cells/" + sheet.key + "/" + worksheet.id + "/private/full/" + id + "</id><title>" + id
                    + "</title><gs:cell row='" + cell.getAttribute("row") + "' col='" + cell.getAttribute("col")
                    + "' inputValue='" + esc(cell.getAttribute("inputValue")) + "'>" + esc(cell.getAttribute("inputValue"))
                    + "</gs:cell></entry>");
        } else {
            answer(exchange, 404, "text/plain", "not served here: " + method + " " + exchange.getRequestURI());
        }
    }

    Worksheet addWorksheet(Spreadsheet sheet, String title, int rows, int cols) {
        Worksheet worksheet = new Worksheet();
        worksheet.id = "ws" + (++serial);
        worksheet.title = title;
        worksheet.rows = rows;
        worksheet.cols = cols;
        sheet.worksheets.add(worksheet);
        return worksheet;
    }

    static String worksheetEntry(String base, Spreadsheet sheet, Worksheet worksheet, String namespaces) {
        String self = base + "/feeds/worksheets/" + sheet.key + "/private/full/" + worksheet.id;
        return "<entry xmlns='" + ATOM + "'" + namespaces + "><id>" + self + "</id><title>" + esc(worksheet.title)
                + "</title><link rel='" + GS + "#cellsfeed' type='application/atom+xml' href='" + base + "/feeds/cells/"
                + sheet.key + "/" + worksheet.id + "/private/full'/><link rel='self' type='application/atom+xml' href='"
                + self + "'/><link rel='edit' type='application/atom+xml' href='" + self + "'/><gs:rowCount>"
                + worksheet.rows + "</gs:rowCount><gs:colCount>" + worksheet.cols + "</gs:colCount></entry>";
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static String text(Element entry, String namespace, String name) {
        return entry.getElementsByTagNameNS(namespace, name).item(0).getTextContent();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    static void answer(HttpExchange exchange, int status, String type, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
