/*
 * Collects cells into rows of strings and renders them as CSV text. Each makeCell appends one cell
 * to the current row, and endRow writes that row through the CSV writer and starts a new one.
 * getContents closes the writer and returns the accumulated text under "string".
 */
package edu.cmu.smartwrap.export;

import au.com.bytecode.opencsv.CSVWriter;

import edu.cmu.smartwrap.learning.ModelDefaultListener;
import edu.cmu.smartwrap.util.LogUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class CsvListener extends ModelDefaultListener implements SimpleJsonInterpreter.JsonListener{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	public StringWriter sw = new StringWriter();
	public CSVWriter csv = new CSVWriter(sw);
		
	List<String> curr = new ArrayList();
	@Override
	public void endRow(JSONObject params) {
		csv.writeNext(curr.toArray(new String[0]));
		curr = new ArrayList();
	}

	@Override
	public void makeCell(JSONObject params) {		
		LogUtil.log(LOGGER, LogUtil.TRACE, "DEFAULT MAKECELL: {0}", params);
		// A cell's value is its trimmed text, else its trimmed contents, else the whole params
		// object as JSON, so every call adds exactly one column.
		if(params.has("text"))
			curr.add(params.optString("text").trim());
		else if(params.has("contents"))
			curr.add(params.optString("contents").trim());
		else
			curr.add(params.toString());
	}
	
	@Override
	public JSONObject getContents() throws Exception{
		JSONObject output = new JSONObject();

		csv.close();
		output.putOpt("string", sw.toString());

		return output;
	}
}
