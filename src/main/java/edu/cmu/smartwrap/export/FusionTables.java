/*
 * Client for a remote tables query service. authenticate posts credentials to a login endpoint and
 * stores the returned Auth token. execute then posts an SQL command with that token in the
 * Authorization header and parses the CSV reply. Request bodies are URL-encoded forms built by
 * encodeForm, and replies are read either as key=value tokens or as CSV with a header row. execute
 * sends whatever token the last authenticate stored.
 */
package edu.cmu.smartwrap.export;

import au.com.bytecode.opencsv.CSVReader;

import edu.cmu.smartwrap.util.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class FusionTables{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	String authToken;
	
	/**
	 * Joins each key and value, URL-encoded as UTF-8, into key=value pairs separated by &. For
	 * example, {a:'x y'} becomes a=x+y. Key order follows JSONObject.getNames.
	 */
	public String encodeForm(JSONObject params) throws Exception{
		StringWriter sw = new StringWriter();
		
		// only key names are logged; values may hold credentials
		LogUtil.log(LOGGER, LogUtil.TRACE, "ENCODE: {0}", Arrays.toString(JSONObject.getNames(params)));

		String[] keys = JSONObject.getNames(params);
		
		for(int i=0;i<keys.length;i++){
			String key = keys[i];
			String value = params.optString(key);
			
			if(i > 0) sw.write("&");
			
			sw.write(URLEncoder.encode(key, "UTF-8"));
			sw.write("=");
			sw.write(URLEncoder.encode(value, "UTF-8"));
		}

		sw.flush();
		LogUtil.log(LOGGER, LogUtil.TRACE, "ENCODED: {0}", Arrays.toString(keys));

		return sw.toString();
	}

	public JSONObject parseKeyValueResponse(InputStream is) throws Exception{
		JSONObject p = new JSONObject();

		Scanner scan = new Scanner(is);
		// Splitting on = and on whitespace turns a reply such as Auth=abc followed by a newline
		// into alternating key and value tokens, so each pass takes two.
		scan.useDelimiter("=|\\s+");

		while(scan.hasNext()){
			String key = scan.next();
			String value = scan.next();
			p.putOpt(key, value);

			LogUtil.log(LOGGER, LogUtil.TRACE, "NOW: {0}", key);
		}
		scan.close();
		
		return p;
	}
	
	public JSONObject parseCSVResponse(InputStream is) throws Exception{
		JSONObject p = new JSONObject();
		
		CSVReader reader = new CSVReader(new InputStreamReader(is));
		List<String[]> allRows = reader.readAll();
		reader.close();

		// The first row is taken as the column names and removed, so the rows list holds only
		// data.
		String[] headers = allRows.remove(0);
		
		JSONArray headerJSON = new JSONArray();
		for(String header:headers){
			headerJSON.put(header);
		}

		JSONArray rowsJSON = new JSONArray();
		for(String[] rowArr:allRows){
			JSONObject rowJSON = new JSONObject();
			for(int index=0;index<rowArr.length;index++){
				// Each cell is keyed by the header at the same index. p also receives every column
				// directly, so after the loop its top-level value for a column is the one from the
				// last row that had that column.
				String colname = headerJSON.optString(index);
				String value = rowArr[index];
				rowJSON.put(colname, value);
				p.put(colname, value);
			}
			rowsJSON.put(rowJSON);
		}
		
		// p ends up holding the raw header and row arrays and their JSON forms, next to the
		// flattened last-row values.
		p.put("headers", headers);
		p.put("rows", allRows);
		p.put("headerJSON", headerJSON);
		p.put("rowsJSON", rowsJSON);
		
		LogUtil.log(LOGGER, LogUtil.TRACE, "RESPONSE: {0}", new LogUtil(p));

		return p;
	}
	
	public void authenticate(JSONObject credentials) throws Exception{
		if(	credentials.has("google.username") &&
			credentials.has("google.password")
		){
			String username = credentials.getString("google.username");
			String password = credentials.getString("google.password");
			String url = "https://www.google.com/accounts/ClientLogin";
			URLConnection connection = new URL(url).openConnection();
			connection.setDoOutput(true); // Triggers POST.
			
			JSONObject data = new JSONObject();
			data.put("accountType", "GOOGLE");
			data.put("Email", username);
			data.put("Passwd", password);
			data.put("service", "fusiontables");
			
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			out.write(encodeForm(data));
		    out.close();

		    JSONObject p = parseKeyValueResponse(connection.getInputStream());
		    // Only the Auth entry of the reply is kept; if it is absent, the token becomes an
		    // empty string.
		    authToken = p.optString("Auth");
		    LogUtil.log(LOGGER, LogUtil.TRACE, "RESOIBE: {0}", Arrays.toString(JSONObject.getNames(p)));
			return;
		}
		// Reached when the credentials lack the username or the password key; only their key names
		// go into the message.
		throw new UnsupportedOperationException("cannot authenticate with these credentials: "+Arrays.toString(JSONObject.getNames(credentials)));
	}

	@Deprecated
	public JSONObject execute(JSONObject command) throws Exception{
		return execute(
			command.optString("sql")
		);
	}

	public JSONObject execute(String sqlCommand) throws Exception{
		JSONObject p;
		
		String url = "https://www.google.com/fusiontables/api/query?encid=true";
		URLConnection connection = new URL(url).openConnection();
		
		connection.setRequestProperty("Accept-Charset", "utf-8");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The token from authenticate goes into the Authorization header in the auth= form of the
		// login scheme.
		connection.setRequestProperty("Authorization", String.format("GoogleLogin auth=%s", authToken));
		connection.setDoOutput(true);
		
		JSONObject data = new JSONObject();
		data.put("sql", sqlCommand);
		OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
		out.write(encodeForm(data));
	    out.close();

	    
	    p = parseCSVResponse(connection.getInputStream());


		LogUtil.log(LOGGER, LogUtil.TRACE, "P: {0}", p.toString());

		return p;
	}
	
	/**
	 * Expects a JSONObject with a tableid entry and builds the service's data-source URL from it;
	 * a missing tableid yields an empty id.
	 */
	public String getTableUrl(Object tableHandle){
		JSONObject table = (JSONObject)tableHandle;
		String tableid = table.optString("tableid");
		return String.format("https://www.google.com/fusiontables/DataSource?docid=%s", tableid);
	}

}
