package edu.cmu.smartwrap.export;

import static edu.cmu.smartwrap.TestSupport.run;

import edu.cmu.smartwrap.TestSupport.Run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lexicalscope.jewel.cli.CliFactory;

import java.util.Date;

import org.junit.Test;

import standin.GoogleDocsStandIn;

public class GoogleDocsTest {

    @Test
    public void createsASpreadsheetOfFourWorksheetsDatedOnTheirDiagonal() throws Exception {
        GoogleDocsStandIn google = new GoogleDocsStandIn(0);
        try {
            System.setProperty("google.base", "http://localhost:" + google.server.getAddress().getPort());
            new GoogleDocs("SmartWrap").main(
                    CliFactory.parseArguments(GoogleDocs.Spec.class, "-u", "user", "-p", "secret", "-s", "S", "-w", "W"));
        } finally {
            System.clearProperty("google.base");
            google.server.stop(0);
        }
        assertEquals(1, google.spreadsheets.size());
        GoogleDocsStandIn.Spreadsheet spreadsheet = google.spreadsheets.values().iterator().next();
        assertEquals("S", spreadsheet.title);
        assertEquals(4, spreadsheet.worksheets.size());
        for (int j = 0; j < 4; j++) {
            GoogleDocsStandIn.Worksheet worksheet = spreadsheet.worksheets.get(j);
            assertEquals("W" + j, worksheet.title);
            assertEquals(j + 4, worksheet.rows);
            assertEquals(1, worksheet.cells.size());
            String date = worksheet.cells.get(String.format("R%dC%d", j + 1, j + 1));
            assertTrue(date, new Date().toString().substring(0, 10).equals(date.substring(0, 10)));
        }
    }

    @Test
    public void missingCredentialsPrintTheOptionsAndExit1() throws Exception {
        Run run = run("edu.cmu.smartwrap.export.GoogleDocs", "-w", "W");
        assertEquals(1, run.exit);
        assertTrue(run.err, run.err.contains("The options available are:") && run.err.contains("--username -u value"));
    }
}
