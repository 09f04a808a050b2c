/*
 * Builds an Excel workbook in memory from a stream of table, row and cell callbacks. startTable
 * adds a sheet named after the table's tabid, or TABLE, and resets the row counter. makeCell
 * advances the column and writes a label at the current column and row, and endRow moves to the
 * next row and resets the column. getContents writes and closes the workbook and returns its
 * bytes. The main method runs a sample model through SimpleJsonInterpreter and prints the
 * resulting file to standard output.
 */
package edu.cmu.smartwrap.export;

import edu.cmu.smartwrap.learning.ModelDefaultListener;
import edu.cmu.smartwrap.util.LogUtil;

import java.io.ByteArrayOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ExcelListener extends ModelDefaultListener implements SimpleJsonInterpreter.JsonListener{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	public ByteArrayOutputStream baos = new ByteArrayOutputStream();
	public WritableWorkbook workbook = null;
	
	public ExcelListener() throws Exception{
		workbook = Workbook.createWorkbook(baos);
	}

	public WritableSheet sheet = null;
	public int relno = 0;
	public int rowno = 0;
	/**
	 * Starts at -1 because makeCell increments before writing, so the first cell of each row lands
	 * in column 0.
	 */
	public int colno = -1;

	@Override
	public void startTable(JSONObject params) {
		System.err.println("sT");
		
		String relname = (params == null) ? "TABLE" : params.optString("tabid", "TABLE");
		
		// Sheets are placed by index in the order tables start: the first table gets index 0, the
		// second gets 1.
		sheet = workbook.createSheet(relname, relno);
		relno++;
		// Each sheet starts at its first row.
		rowno = 0;
		
		System.err.println("/sT");
	}

	
	@Override
	public void endRow(JSONObject params) {
		System.err.println("eR");
		
		rowno++; colno = -1;	

		System.err.println("/eR");
	}

	@Override
	public void makeCell(JSONObject params) throws Exception{		
		colno++;
		
		System.err.println("mC: "+params.toString());
		
		LogUtil.log(LOGGER, LogUtil.TRACE, "DEFAULT MAKECELL: {0}", params);
		
		// A cell with neither text nor contents still advances the column, which leaves a blank
		// cell in the sheet.
		if(params.has("text")){
			String text = params.optString("text").trim();		
			
			Label lbl = new Label(colno, rowno, text);
			sheet.addCell(lbl);

			System.err.println(text+"/mC");
		}else if(params.has("contents")){
			String text = params.optString("contents").trim();		

			Label lbl = new Label(colno, rowno, text);
			sheet.addCell(lbl);
			System.err.println(text+"/mC");
		}
	}
	
	@Override
	public JSONObject getContents() throws Exception{
		// write must precede close. baos holds the complete file only after both, so call this once.
		workbook.write();
		workbook.close();

		JSONObject output = new JSONObject();
		output.putOpt("bytes", baos.toByteArray());
		
		System.err.println("OUT: "+output);
		
		return output;
	}

	public static void main(String[] args) throws Exception{
		JSONObject smodel = null;
		if(args.length <= 0){
			smodel = new JSONObject("{abc:[[{text:'foo'},{text:'1'}],[{text:'bar'},{text:3}]]}");
		}
		ExcelListener listener = new ExcelListener();
		SimpleJsonInterpreter interp = new SimpleJsonInterpreter(listener);
		interp.interpret(smodel);
		
		byte[] bytes = (byte[])listener.getContents().opt("bytes");

		System.out.write(bytes, 0, bytes.length);
		System.out.close();
	}
}
