/*
 * Creates and fills Google spreadsheets through the GData document-list and spreadsheet services,
 * and also runs the same steps as a command-line demo. An instance holds one DocsService, used to
 * upload new documents, and one SpreadsheetService, used for worksheets and cells; authenticate
 * signs both in and must come before any other call. Spreadsheets and worksheets are passed around
 * as plain Object handles that each method casts back to SpreadsheetEntry or WorksheetEntry.
 * Worksheet feeds are cached per spreadsheet, and the methods that add or delete a worksheet drop
 * that spreadsheet's entry so the next read fetches the feed again.
 */
package edu.cmu.smartwrap.export;

import com.google.gdata.client.docs.DocsService;
import com.google.gdata.client.spreadsheet.FeedURLFactory;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.lexicalscope.jewel.cli.Cli;
import com.lexicalscope.jewel.cli.CliFactory;
import com.lexicalscope.jewel.cli.Option;

import edu.cmu.smartwrap.util.LogUtil;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class GoogleDocs {

    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    DocsService docSvc = null;

    SpreadsheetService ssSvc = null;

    // cache for worksheet feed, so we would not have to call getFeed all the time!
    Map<SpreadsheetEntry, WorksheetFeed> wfeedCache = new HashMap();

    public GoogleDocs(String appName) {
        String[] login = base("https://www.google.com").split("://");
        docSvc = new DocsService(appName, login[0], login[1]);
        ssSvc = new SpreadsheetService(appName, login[0], login[1]);
    }

    /**
     * The system property google.base (protocol://host[:port]) points the sign-in and both feeds
     * at another server; unset, each keeps Google's own address.
     */
    static String base(String google) {
        return System.getProperty("google.base", google);
    }

    /**
     * Both keys must be present, though has() is also true for an empty-string value, which is
     * passed on as is. The same username and password go to both services, and a missing key
     * throws here instead of leaving the services unsigned.
     */
    public void authenticate(JSONObject credentials) throws Exception {
        if (credentials.has("google.username") && credentials.has("google.password")) {
            docSvc.setUserCredentials(
                credentials.optString("google.username"), credentials.optString("google.password")
            );
            ssSvc.setUserCredentials(
                credentials.optString("google.username"), credentials.optString("google.password")
            );
        }
        else {
            // the password is left out of the message
            throw new UnsupportedOperationException("cannot authenticate with these credentials for user: " + credentials.optString("google.username"));
        }
    }

    /**
     * A failure in either argument parsing or the demo run prints the stack trace and the
     * generated option help, then exits with status 1.
     */
    public static void main(String[] args) {
        System.err.println("HOOGLE!");
        try {
            Spec spec = CliFactory.parseArguments(Spec.class, args);
            GoogleDocs gd = new GoogleDocs("SmartWrap");
            gd.main(spec);
        }
        catch (Exception ex){
            ex.printStackTrace(System.err);
            Cli cli = CliFactory.createCli(Spec.class);
            System.err.println(cli.getHelpMessage());
            System.exit(1);
        }
    }

    /**
     * Uploads an empty temporary .csv file, titled with info's "title", to the document list to
     * make a new spreadsheet. It then fetches that document again by its document id from the
     * spreadsheets feed, so the returned entry works with the worksheet methods.
     */
    public SpreadsheetEntry createSpreadsheet(JSONObject info) throws Exception {
        File file = File.createTempFile("google", ".csv");
        String mimeType =
            DocumentListEntry.MediaType.fromFileName(file.getName()).getMimeType();
        URL destUrl =
            new URL(base("https://docs.google.com") + "/feeds/default/private/full/");
        DocumentListEntry newDocument = new DocumentListEntry();
        newDocument.setFile(file, mimeType);
        newDocument.setTitle(new PlainTextConstruct(info.optString("title")));

        DocumentListEntry addedSpreadsheet = docSvc.insert(destUrl, newDocument);
        // The temporary file is only needed for the upload and is removed once insert has
        // returned.
        file.delete();
        String spreadsheetURL = base("https://spreadsheets.google.com") + "/feeds/spreadsheets/" + addedSpreadsheet.getDocId();
        return ssSvc.getEntry(new URL(spreadsheetURL), SpreadsheetEntry.class);
    }

    public String getSpreadsheetUrl(Object spreadsheetHandle) throws Exception {
        SpreadsheetEntry spreadsheet = (SpreadsheetEntry)spreadsheetHandle;
        return spreadsheet.getSpreadsheetLink().getHref();
    }

    public WorksheetEntry appendWorksheet(Object spreadsheetHandle, JSONObject info) throws Exception {
        SpreadsheetEntry spreadsheet = (SpreadsheetEntry)spreadsheetHandle;
        URL worksheetFeedUrl = spreadsheet.getWorksheetFeedUrl();
        WorksheetEntry worksheet = new WorksheetEntry();
        worksheet.setTitle(new PlainTextConstruct(info.optString("title")));
        worksheet.setRowCount(info.optInt("rows", 10));
        worksheet.setColCount(info.optInt("cols", 10));
        worksheet = ssSvc.insert(worksheetFeedUrl, worksheet);
        wfeedCache.remove(spreadsheet); // invalidate cache

        return worksheet;
    }

    /**
     * Deletes the worksheet at index 0 of the feed. The feed is read before its cache entry is
     * dropped, so the delete acts on the cached list, and later reads fetch a feed without that
     * sheet.
     */
    public void shiftWorksheet(Object spreadsheetHandle) throws Exception {
        SpreadsheetEntry spreadsheet = (SpreadsheetEntry)spreadsheetHandle;
        WorksheetFeed feed = getWorksheetFeed(spreadsheet);
        wfeedCache.remove(spreadsheet);
        feed.getEntries().get(0).delete();
    }

    /**
     * Fetches the feed at most once per spreadsheet key until appendWorksheet or shiftWorksheet
     * removes the entry; lookups go through a HashMap, so they depend on SpreadsheetEntry's equals
     * and hashCode.
     */
    public WorksheetFeed getWorksheetFeed(SpreadsheetEntry spreadsheet) throws Exception {
        if (!wfeedCache.containsKey(spreadsheet)) {
            WorksheetFeed feed = ssSvc.getFeed(spreadsheet.getWorksheetFeedUrl(), WorksheetFeed.class);
            wfeedCache.put(spreadsheet, feed);
        }
        return wfeedCache.get(spreadsheet);
    }

    /**
     * index is zero-based into the cached feed's entries; an index at or past the entry count
     * throws IndexOutOfBoundsException.
     */
    public WorksheetEntry getWorksheet(Object spreadsheetHandle, int index) throws Exception {
        SpreadsheetEntry spreadsheet = (SpreadsheetEntry)spreadsheetHandle;

        WorksheetFeed wfeed = getWorksheetFeed(spreadsheet);
        return wfeed.getEntries().get(index);
    }

    public void setCellValue(Object worksheetHandle, int rowno, int colno, String value) throws Exception {
        WorksheetEntry worksheet = (WorksheetEntry)worksheetHandle;
        URL cellFeedURL = worksheet.getCellFeedUrl();
        // Takes a zero-based row and column and adds one to each for the one-based cell feed, so
        // (0, 0) writes R1C1 and (2, 3) writes R3C4.
        CellEntry cell = new CellEntry(rowno+1, colno+1, value);
        ssSvc.insert(cellFeedURL, cell);
    }

    /**
     * Demo run: signs in, creates a spreadsheet, appends four worksheets, writes a timestamp into
     * four of them and then deletes the worksheet at index 0.
     */
    public void main(Spec spec) throws Exception {
        JSONObject credentials = new JSONObject();
        // putOpt leaves a key out when its value is null, so a null username or password makes
        // authenticate throw.
        credentials.putOpt("google.username", spec.getUsername());
        credentials.putOpt("google.password", spec.getPassword());
        authenticate(credentials);


        FeedURLFactory factory = FeedURLFactory.getDefault();
        System.out.println("FRESH: " + factory.getSpreadsheetsFeedUrl());

        // create a new spreadsheet
        JSONObject spreadsheetInfo = new JSONObject();
        spreadsheetInfo.putOpt("title", spec.getSpreadsheetName());

        SpreadsheetEntry spreadsheet = createSpreadsheet(spreadsheetInfo);

        JSONObject worksheetInfo = new JSONObject();
        worksheetInfo.put("title", spec.getWorksheetName());
        worksheetInfo.put("rows", 12);
        worksheetInfo.put("cols", 12);
        WorksheetEntry worksheet = null;

        if (worksheet != null) {
            URL worksheetFeedUrl = spreadsheet.getWorksheetFeedUrl();
            WorksheetFeed wfeed = ssSvc.getFeed(worksheetFeedUrl, WorksheetFeed.class);
            List wentries = wfeed.getEntries();
            worksheet = (WorksheetEntry)wentries.get(-1 + wentries.size());
            // Write some cell values.
            URL cellFeedURL = worksheet.getCellFeedUrl();
            for (int i = 0; i < 4; i++) {
                CellEntry cell = new CellEntry(i + 2, i + 1, Integer.toString((i + 2) * (i + 1)));
                ssSvc.insert(cellFeedURL, cell);
            }
        }

        // Appends four worksheets named with suffixes 0 to 3 and sized from 4x4 up to 7x7; for
        // example j = 2 gives the title worksheetName + "2" with 6 rows and 6 columns.
        for (int j=0; j<4; j++) {
            worksheetInfo = new JSONObject();
            worksheetInfo.put("title", spec.getWorksheetName() + Integer.toString(j));
            worksheetInfo.put("rows", j+4);
            worksheetInfo.put("cols", j+4);
            worksheet = appendWorksheet(spreadsheet, worksheetInfo);
        }

        // Indices 1 through 4 skip the worksheet at index 0. The last append dropped the cached
        // feed, so the first lookup fetches it again with all four new sheets. Each gets the
        // current date at zero-based cell (j, j), so j = 0 writes R1C1 and j = 3 writes R4C4.
        for (int j=0; j<4; j++) {
            worksheet = getWorksheet(spreadsheet, 1+j);
            setCellValue(worksheet, j, j, new Date().toString());
        }

        // Deletes the worksheet at index 0, the one the loop above did not write to.
        shiftWorksheet(spreadsheet);
    }

    /**
     * Options that CliFactory parses in the static main; both name options fall back to their
     * defaultValue when they are not given.
     */
    public static interface Spec {
        @Option(longName="username", shortName="u", description="google username")
        String getUsername();

        @Option(longName="password", shortName="p", description="google password")
        String getPassword();

        @Option(longName="worksheetName", shortName="w", description="worksheet name", defaultValue="BLAHBLAH")
        String getWorksheetName();

        @Option(longName="spreadsheetName", shortName="s", description="spreadsheet name", defaultValue="NUTSO")
        String getSpreadsheetName();
    }
}
