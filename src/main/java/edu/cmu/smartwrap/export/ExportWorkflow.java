/*
 * Turns a response into an export in CSV, XLS or XHTML form, then writes the result out. For xhtml
 * it serializes the response's DOM document to bytes. For the other formats it replays the
 * response's contents model through SimpleJsonInterpreter into a CsvListener or ExcelListener. It
 * then returns that listener's output plus the source JSON, the format name and the content type.
 * serialize writes either the "string" or the "bytes" entry of such a result to a writer or
 * stream.
 */
package edu.cmu.smartwrap.export;

import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ExportWorkflow{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
	
	protected ExportWorkflow(){}

	protected static ExportWorkflow instance = new ExportWorkflow();

	public static ExportWorkflow getInstance(){
		return instance;
	}
	
	/**
	 * Built on the first call to getContentTypes and shared after that; maps each format name to
	 * its MIME type.
	 */
	public static JSONObject ctypes = null;
	
	public static JSONObject getContentTypes() throws Exception{
		if(ctypes == null){
			ctypes = new JSONObject(""
				+"{csv: 'text/csv',"
					+"xls: 'application/vnd.ms-excel',"
					+"xhtml: 'text/xhtml',"
				+"}"
			);
		}
		return ctypes;
	}
	
	public JSONObject execute(String format, JSONObject response) throws Exception{
		JSONObject ctypes = getContentTypes();
		if(format == null) format = "csv";

		String ctype = ctypes.optString(format);
		
		// The xhtml result carries only bytes, without the json, format and contentType entries
		// the other formats add.
		if(format.equals("xhtml")){
			JSONObject output = new JSONObject();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XmlUtil.serialize((Document)response.opt("document"), baos);
			output.putOpt("bytes", baos.toByteArray());
			return output;
		}
		
		JSONObject contents = response.optJSONObject("contents");
		
		SimpleJsonInterpreter.JsonListener listener = null;
		
		if(format.equals("csv")){
			listener = new CsvListener();
		}else if(format.equals("xls")){
			listener = new ExcelListener();
		}
	
		SimpleJsonInterpreter interp = new SimpleJsonInterpreter(listener);

		interp.interpret(contents);
		
		JSONObject output = listener.getContents();
		output.putOpt("json", contents);
		output.putOpt("format", format);
		output.putOpt("contentType", ctype);
		return output;
	}

	public void serialize(JSONObject contents, Writer writer) throws Exception{
		serialize(contents, null, writer);
	}
	
	public void serialize(JSONObject contents, OutputStream out) throws Exception{
		serialize(contents, out, null);
	}

	public void serialize(JSONObject contents, OutputStream out, Writer writer) throws Exception{
		// String output wins when both keys are present; a given writer is used as is, and
		// otherwise the stream is wrapped with the platform default charset.
		if(contents.has("string")){
				if(writer == null){
					writer = new OutputStreamWriter(out);
				}
				
				PrintWriter pw = new PrintWriter(writer);

				pw.print(contents.optString("string"));
				// Closing the PrintWriter also closes the underlying writer or stream, so each
				// call uses up its target.
				pw.close();
		}else if(contents.has("bytes")){
			if(out == null){
				throw new Exception("NOT SURE HOW TO CONVERT WRITER TO OUTPUTSTREAM");
			}
			byte[] bytes = (byte[])contents.opt("bytes");
			PrintStream ps = new PrintStream(out);
			ps.write(bytes, 0, bytes.length);
			ps.close();
		}		
	}
}
