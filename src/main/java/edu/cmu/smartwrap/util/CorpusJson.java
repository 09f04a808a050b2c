/*
 * Reads the CSV file named in args[0] and groups its rows by the first column into one array per
 * name. Each array holds the name, an optional marker in slot 1, a license and a comma-joined
 * author list. The result is printed to stdout as a JavaScript variable holding those arrays in
 * first-seen order.
 */
package edu.cmu.smartwrap.util;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CorpusJson {

    public static void main (String[] args) throws Exception {

        System.err.println("OK");
        
        JSONObject table = new JSONObject();
        JSONArray corpora = new JSONArray();
        
        CSVReader csv = new CSVReader(new FileReader(args[0]));

        // The first row is read and dropped as the header.
        String[] row = csv.readNext(); // columns
        for (;(row = csv.readNext()) != null;) {
            
            // One-field rows are skipped; any other row needs at least 14 fields, because index 13
            // is read.
            if (row.length == 1) continue;
            
            String name = row[0];
            String license = row[13];
            
            JSONArray entry = table.optJSONArray(name);
            // Writing slot 3 first pads slots 0 to 2 with JSON nulls. The same array is kept in
            // table for lookup and in corpora for output order.
            if (entry == null) {
                
                entry = new JSONArray();
                entry.put(3, "");
                table.putOpt(name, entry);
                corpora.put(entry);
            }
            
            // Each later row with the same name overwrites these slots, so the last row's license
            // wins.
            entry.put(0, name);
            entry.put(2, license);
            
            String author = row[1];
            // This one author value goes into slot 1 and is not added to the author list.
            if (author.equals("vlis turk")) {
                
                entry.put(1, "vlis turk");
                continue;
            }
            
            // Rows with authors A and then B give "A, B".
            String authorlist = entry.optString(3, "");
            if (!authorlist.equals(""))
                authorlist += ", ";
            
            authorlist += author;
            entry.put(3, authorlist);
        }
        
        System.out.println("var corpustable = " + corpora.toString(2));
    }
}
