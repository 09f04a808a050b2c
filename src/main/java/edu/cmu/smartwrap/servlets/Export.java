/*
 * Turns exported table data into files or remote spreadsheets, reached through the "/Export"
 * mapping. doPost is the entry point and doGet delegates to it: it chooses csv or xls from the
 * request parameters, redirects requests on "/Export" to a format path, and otherwise gets the
 * model from an swPreExport handler or the "json" parameter. It then runs the model through
 * SimpleJsonInterpreter, emits swExport, and writes the listener's string or bytes. doPost1 reads
 * a "relations" object instead and dispatches on TARGET through getData, with createResource
 * handling the remote targets. Each converter walks "ids" in order, looks each id up in
 * "relations", and writes its "tuples" in the order of its "columns".
 */
package edu.cmu.smartwrap.servlets;

import au.com.bytecode.opencsv.CSVWriter;

import edu.cmu.smartwrap.export.CsvListener;
import edu.cmu.smartwrap.export.ExcelListener;
import edu.cmu.smartwrap.export.FusionTables;
import edu.cmu.smartwrap.export.GoogleDocs;
import edu.cmu.smartwrap.export.SimpleJsonInterpreter;
import edu.cmu.smartwrap.util.EventEmitter;
import edu.cmu.smartwrap.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet implementation class Export
 */
@WebServlet(urlPatterns = { "/Export" })
public class Export extends HttpServlet {

	// The local flag decides in doPost1 whether a result goes back in the response body or a
	// remote resource is created; only GOOGLEDOC and FUSIONTABLES pass false.
	public static enum TARGET {
		CSV, JSON, XLS, SQL, GOOGLEDOC(false), FUSIONTABLES(false);

		public boolean local = true;

		TARGET(final boolean local) {
			this.local = local;
		}

		/**
		 * Constants declared without arguments get this constructor, so they are local.
		 */
		TARGET() {
			this(true);
		}
	}

	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	// Writes every relation into one CSV stream with no header row and no separator between
	// relations, one line per tuple. For example, columns a,b and tuple {a:1} give a row whose
	// first cell is "1" and whose second cell is null.
	protected String getCSV(final JSONObject relations) throws Exception {
		final StringWriter sw = new StringWriter();
		final CSVWriter csv = new CSVWriter(sw);
		final JSONArray relationIds = relations.optJSONArray("ids");
		for (int relno = 0; relno < relationIds.length(); relno++) {
			final String relid = relationIds.optString(relno);
			final JSONObject relation = relations.optJSONObject("relations").optJSONObject(relid);
			final JSONArray columns = relation.optJSONArray("columns");
			final JSONArray tuples = relation.optJSONArray("tuples");
			LogUtil.log(LOGGER, LogUtil.TRACE, "COLUMNS: {0}", new LogUtil(columns));
			// The array is reused for every tuple, but writeNext writes each row out before the
			// next tuple overwrites the slots.
			final String[] contents = new String[columns.length()];
			for (int i = 0; i < tuples.length(); i++) {
				final JSONObject tuple = tuples.optJSONObject(i);
				LogUtil.log(LOGGER, LogUtil.TRACE, "TUPLE[{1}]: {0}", new LogUtil(tuple), i);
				for (int j = 0; j < columns.length(); j++) {
					contents[j] = null;
					final String colid = columns.optJSONObject(j).optString("colid");
					LogUtil.log(LOGGER, LogUtil.TRACE, "COLUMN: {0}", new LogUtil(columns.optJSONObject(j)));
					LogUtil.log(LOGGER, LogUtil.TRACE, "COLID: {0}", new LogUtil(columns.optJSONObject(j).optString("colid")));
					// opt returns null only for an absent key; a JSON null comes back as
					// JSONObject.NULL, so its cell reads "null".
					final Object value = tuple.opt(colid);
					if (value != null) {
						contents[j] = value.toString();
					} else {
						contents[j] = null;
					}
				}
				csv.writeNext(contents);
			}
		}
		// Closing flushes the CSV writer into sw, so the text must not be read before this.
		csv.close();

		return sw.toString();
	}

	protected String protectSQLIdentifier(final String input) {
		// Doubles embedded double quotes, so my"col becomes "my""col".
		return String.format("\"%s\"", input.replace("\"", "\"\""));
	}

	protected String protectSQLString(final String input) {
		// Doubles single quotes, so O'Neil becomes 'O''Neil'; the pattern has no regex
		// metacharacters, so it matches literally.
		return String.format("'%s'", input.replaceAll("'", "''"));
	}

	// Input has "tablename" and "columns". Every column is typed STRING, so tablename t with
	// columns a,b yields CREATE TABLE "t" ("a":STRING, "b":STRING followed by a newline and ");".
	// Returns the text under "sql" with command "create", for getSQLCommands and loadFusionTables.
	protected JSONObject getSQLCreateTable(final JSONObject tableInfo) throws Exception {
		final JSONArray columns = tableInfo.optJSONArray("columns");
		final String relname = tableInfo.optString("tablename");
		final JSONArray colDefs = new JSONArray();
		String colDefString = "";
		for (int j = 0; j < columns.length(); j++) {
			final String colid = columns.optJSONObject(j).optString("colid");
			final String colname = colid;
			colDefs.put(String.format("%s:%s", protectSQLIdentifier(colname), "STRING"));
			if (j > 0) {
				colDefString = colDefString + ", ";
			}
			colDefString = colDefString + colDefs.opt(j).toString();
			LogUtil.log(LOGGER, LogUtil.TRACE, "COLDEF: {0}", colDefs.opt(j).toString());
		}
		JSONObject stmt = new JSONObject();
		stmt.put("sql", String.format("CREATE TABLE %s (%s\n);", protectSQLIdentifier(relname), colDefString));
		stmt.put("command", "create");
		stmt.put("tablename", relname);
		return stmt;
	}

	// Only columns whose key is present in the tuple are listed, and columnList and valueList grow
	// together so index k pairs name and value. Tuple {a:"x"} with columns a,b on table t gives
	// INSERT INTO "t" ("a") VALUES ('x');. Numbers are quoted as strings too.
	protected JSONObject getSQLInsertInto(final JSONObject tupleInfo) throws Exception {
		final List<String> columnList = new ArrayList<String>();
		final List<String> valueList = new ArrayList<String>();
		final JSONObject tuple = tupleInfo.optJSONObject("tuple");
		final JSONArray columns = tupleInfo.optJSONArray("columns");
		final String relname = tupleInfo.optString("tablename");
		LogUtil.log(LOGGER, LogUtil.TRACE, "TUPLE: {0}", new LogUtil(tuple));
		for (int j = 0; j < columns.length(); j++) {
			final String colid = columns.optJSONObject(j).optString("colid");
			final String colname = colid;
			LogUtil.log(LOGGER, LogUtil.TRACE, "COLUMN: {0}", new LogUtil(columns.optJSONObject(j)));
			LogUtil.log(LOGGER, LogUtil.TRACE, "COLID: {0}", new LogUtil(columns.optJSONObject(j).optString("colid")));
			final Object value = tuple.opt(colid);
			// A tuple holding none of the column keys leaves both lists empty and produces INSERT
			// INTO "t" () VALUES ();.
			if (value != null) {
				columnList.add(protectSQLIdentifier(colname));
				valueList.add(protectSQLString(value.toString()));
			}
		}
		String colString = "";
		String valString = "";
		for (int k = 0; k < columnList.size(); k++) {
			if (k > 0) {
				colString = colString + ", ";
				valString = valString + ", ";
			}
			colString = colString + columnList.get(k);
			valString = valString + valueList.get(k);
		}
		JSONObject stmt = new JSONObject();
		stmt.put("sql", String.format("INSERT INTO %s (%s) VALUES (%s);", protectSQLIdentifier(relname), colString, valString));
		stmt.put("tablename", relname);
		stmt.put("command", "insert");
		return stmt;
	}

	// For each relation, emits one create statement followed by one insert per tuple, so every
	// table precedes its rows; the relation id serves directly as the table name.
	protected JSONArray getSQLCommands(final JSONObject relations) throws Exception {
		final JSONArray commands = new JSONArray();
		final JSONArray relationIds = relations.optJSONArray("ids");
		for (int relno = 0; relno < relationIds.length(); relno++) {
			final String relid = relationIds.optString(relno);
			final String relname = relid;
			final JSONObject relation = relations.optJSONObject("relations").optJSONObject(relid);
			final JSONArray columns = relation.optJSONArray("columns");
			final JSONArray tuples = relation.optJSONArray("tuples");
			// create table
			JSONObject tableInfo = new JSONObject();
			tableInfo.put("tablename", relname);
			tableInfo.put("columns", columns);
			commands.put(getSQLCreateTable(tableInfo));
			LogUtil.log(LOGGER, LogUtil.TRACE, "COLUMNS: {0}", new LogUtil(columns));
			for (int i = 0; i < tuples.length(); i++) {
				final JSONObject tuple = tuples.optJSONObject(i);
				LogUtil.log(LOGGER, LogUtil.TRACE, "TUPLE[{1}]: {0}", new LogUtil(tuple), i);
				JSONObject tupleInfo = new JSONObject();
				tupleInfo.put("tablename", relname);
				tupleInfo.put("tuple", tuple);
				tupleInfo.put("columns", columns);
				commands.put(getSQLInsertInto(tupleInfo));
				// insert into table
			}
		}
		LogUtil.log(LOGGER, LogUtil.TRACE, "SQLCOMMANDS:\n{0}\n\n", commands.toString());
		return commands;
	}

	// One statement per line, in the order getSQLCommands produced them.
	protected String getSQL(final JSONObject relations) throws Exception {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		final JSONArray commands = getSQLCommands(relations);
		for (int i = 0; i < commands.length(); i++) {
			final JSONObject command = commands.optJSONObject(i);
			pw.println(command.optString("sql").toString());
		}
		pw.close();
		LogUtil.log(LOGGER, LogUtil.TRACE, "SQL:\n{0}\n\n", sw.toString());
		return sw.toString();
	}

	// Builds a workbook with one sheet per relation, named by its id and placed at index relno.
	protected byte[] getXLS(final JSONObject relations) throws Exception {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final WritableWorkbook workbook = Workbook.createWorkbook(baos);
		final JSONArray relationIds = relations.optJSONArray("ids");
		for (int relno = 0; relno < relationIds.length(); relno++) {
			final String relid = relationIds.optString(relno);
			final String relname = relid;
			final JSONObject relation = relations.optJSONObject("relations").optJSONObject(relid);
			final WritableSheet sheet = workbook.createSheet(relname, relno);
			final JSONArray columns = relation.optJSONArray("columns");
			final JSONArray tuples = relation.optJSONArray("tuples");
			LogUtil.log(LOGGER, LogUtil.TRACE, "COLUMNS: {0}", new LogUtil(columns));
			for (int i = 0; i < tuples.length(); i++) {
				final JSONObject tuple = tuples.optJSONObject(i);
				LogUtil.log(LOGGER, LogUtil.TRACE, "TUPLE[{1}]: {0}", new LogUtil(tuple), i);
				for (int j = 0; j < columns.length(); j++) {
					final String colid = columns.optJSONObject(j).optString("colid");
					LogUtil.log(LOGGER, LogUtil.TRACE, "COLUMN: {0}", new LogUtil(columns.optJSONObject(j)));
					LogUtil.log(LOGGER, LogUtil.TRACE, "COLID: {0}", new LogUtil(columns.optJSONObject(j).optString("colid")));
					final Object value = tuple.opt(colid);
					if (value != null) {
						// Label takes column then row, so tuple i lands in row i from the top,
						// with no header row; absent keys leave the cell empty.
						final Label lbl = new Label(j, i, value.toString());
						sheet.addCell(lbl);
					}
				}
			}
		}
		// The workbook must be written and closed before the buffer holds the complete file.
		workbook.write();
		workbook.close();
		return baos.toByteArray();
	}

	// Works in two passes: the first appends one worksheet per relation, sized tuples by columns.
	protected String createGoogleSpreadsheet(final JSONObject relations, final JSONObject data) throws Exception {
		final GoogleDocs gd = new GoogleDocs("Export");
		gd.authenticate(data);

		final JSONObject spreadsheetInfo = new JSONObject();
		spreadsheetInfo.put("title", "New SmartWrap Spreadsheet");

		final Object spreadsheetHandle = gd.createSpreadsheet(spreadsheetInfo);

		final JSONArray relationIds = relations.optJSONArray("ids");
		for (int relno = 0; relno < relationIds.length(); relno++) {
			final String relid = relationIds.optString(relno);
			final String relname = relid;
			final JSONObject relation = relations.optJSONObject("relations").optJSONObject(relid);
			final JSONArray columns = relation.optJSONArray("columns");
			final JSONArray tuples = relation.optJSONArray("tuples");

			/**
			 * Create a local representation of the new worksheet.
			 */
			final JSONObject worksheetInfo = new JSONObject();
			worksheetInfo.put("title", relname);
			worksheetInfo.put("rows", tuples.length());
			worksheetInfo.put("cols", columns.length());
			gd.appendWorksheet(spreadsheetHandle, worksheetInfo);
			gd.shiftWorksheet(spreadsheetHandle);
		}
		// The second pass fetches worksheets by relation index, so it relies on the first pass
		// having kept relation order.
		for (int relno = 0; relno < relationIds.length(); relno++) {
			final String relid = relationIds.optString(relno);
			final String relname = relid;
			final JSONObject relation = relations.optJSONObject("relations").optJSONObject(relid);
			final JSONArray columns = relation.optJSONArray("columns");
			final JSONArray tuples = relation.optJSONArray("tuples");

			final Object worksheetHandle = gd.getWorksheet(spreadsheetHandle, relno);
			for (int i = 0; i < tuples.length(); i++) {
				final JSONObject tuple = tuples.optJSONObject(i);
				LogUtil.log(LOGGER, LogUtil.TRACE, "TUPLE[{1}]: {0}", new LogUtil(tuple), i);
				for (int j = 0; j < columns.length(); j++) {
					final String colid = columns.optJSONObject(j).optString("colid");
					LogUtil.log(LOGGER, LogUtil.TRACE, "COLUMN: {0}", new LogUtil(columns.optJSONObject(j)));
					LogUtil.log(LOGGER, LogUtil.TRACE, "COLID: {0}", new LogUtil(columns.optJSONObject(j).optString("colid")));
					final Object value = tuple.opt(colid);
					if (value != null) {
						gd.setCellValue(worksheetHandle, i, j, value.toString());
					}
				}
			}
		}
		// The returned URL becomes the redirect target in createResource.
		return gd.getSpreadsheetUrl(spreadsheetHandle);
	}

	// For each relation, creates a table from getSQLCreateTable and keeps the returned handle
	// under the relation id. It then sends all that relation's inserts as one newline-separated
	// batch.
	protected String loadFusionTables(final JSONObject relations, final JSONObject data) throws Exception {
		final FusionTables ft = new FusionTables();
		ft.authenticate(data);
		final JSONObject tables = new JSONObject();
		final JSONArray relationIds = relations.optJSONArray("ids");
		for (int relno = 0; relno < relationIds.length(); relno++) {
			final String relid = relationIds.optString(relno);
			final String relname = relid;
			final JSONObject relation = relations.optJSONObject("relations").optJSONObject(relid);

			final JSONArray columns = relation.optJSONArray("columns");
			final JSONArray tuples = relation.optJSONArray("tuples");
			final JSONObject tableInfo = new JSONObject();
			tableInfo.put("tablename", relname);
			tableInfo.put("columns", columns);
			JSONObject stmt = getSQLCreateTable(tableInfo);
			final JSONObject tableHandle = ft.execute(stmt.optString("sql"));
			tables.put(relid, tableHandle);

			String insertRowsCommand = "";
			for (int i = 0; i < tuples.length(); i++) {
				final JSONObject tuple = tuples.optJSONObject(i);
				LogUtil.log(LOGGER, LogUtil.TRACE, "TUPLE[{1}]: {0}", new LogUtil(tuple), i);
				JSONObject tupleInfo = new JSONObject();
				// Inserts address the "tableid" from the create result, not the relation name used
				// at creation.
				tupleInfo.put("tablename", tableHandle.optString("tableid"));
				tupleInfo.put("tuple", tuple);
				tupleInfo.put("columns", columns);
				stmt = getSQLInsertInto(tupleInfo);
				insertRowsCommand = insertRowsCommand + stmt.optString("sql") + "\n";
			}
			ft.execute(insertRowsCommand);
		}
		LogUtil.log(LOGGER, LogUtil.TRACE, "TABLES: {0}", new LogUtil(tables));
		// Only the table of the first relation id is linked. With no table recorded for it, for
		// example when "ids" is empty, the method returns null.
		final String relid = relationIds.optString(0);
		final JSONObject table0 = tables.optJSONObject(relid);
		if (table0 != null) {
			return ft.getTableUrl(table0);
		}
		return null;
	}

	// Text formats go under "contents". XLS puts its bytes under "bytes" plus the content type,
	// charset and extension used in doPost1's download headers. The Google targets get only fixed
	// google.username and google.password entries, which createResource hands to the authenticate
	// calls.
	protected JSONObject getData(final TARGET target, final JSONObject relations) throws Exception {
		final JSONObject data = new JSONObject();
		switch (target) {
		case JSON:
			// The argument 2 sets the indent width of the pretty-printed JSON.
			data.putOpt("contents", relations.toString(2));
			break;
		case CSV:
			data.putOpt("contents", getCSV(relations));
			break;
		case SQL:
			data.putOpt("contents", getSQL(relations));
			break;
		case XLS:
			data.putOpt("bytes", getXLS(relations));
			data.putOpt("contentType", "application/vnd.ms-excel");
			data.putOpt("charset", "UTF-8");
			data.putOpt("extension", "xls");
			break;
		case GOOGLEDOC:
		case FUSIONTABLES:
			data.putOpt("google.username", "GOOGLE_USERNAME");
			data.putOpt("google.password", "GOOGLE_PASSWORD");
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return data;
	}

	// Stores the URL of the created spreadsheet or table under "redirect" in data. A null URL from
	// loadFusionTables makes new URL throw MalformedURLException, and local targets reach the
	// default branch.
	protected void createResource(final TARGET target, final JSONObject relations, final JSONObject data) throws Exception {
		String ssURL;
		String ftURL;
		switch (target) {
		case GOOGLEDOC:
			ssURL = createGoogleSpreadsheet(relations, data);
			data.putOpt("redirect", new URL(ssURL));
			break;
		case FUSIONTABLES:
			ftURL = loadFusionTables(relations, data);
			data.putOpt("redirect", new URL(ftURL));
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share one handler.
		doPost(request, response);
	}

	// Reads "relations" and the case-insensitive "target" parameter. A missing target throws
	// NullPointerException and an unknown one IllegalArgumentException; the catch only logs such
	// failures, so nothing is written to the response.
	protected void doPost1(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		try {
			// load data
			final JSONObject relations = new JSONObject(request.getParameter("relations"));
			final TARGET target = TARGET.valueOf(request.getParameter("target").toUpperCase());

			// construct a return value
			final JSONObject data = getData(target, relations);

			final JSONObject output = new JSONObject();
			if (target.local) {
				if (data.has("bytes")) {
					response.setContentType(String.format("%s; charset=%s", data.optString("contentType"), data.optString("charset")));
					// The download name is fixed as FILE plus the extension, for example FILE.xls.
					response.setHeader("Content-Disposition", String.format("attachment; filename=%s.%s", "FILE", data.optString("extension")));
					final byte[] bytes = (byte[]) data.opt("bytes");
					final PrintStream ps = new PrintStream(response.getOutputStream());
					ps.write(bytes, 0, bytes.length);
					ps.close();
					// Returning here skips the JSON reply because the body has already been sent.
					return;
				} else {
					output.putOpt("contents", data.optString("contents"));
				}
			} else {
				createResource(target, relations, data);
				// Remote targets answer with {"redirect": url}, local text targets with
				// {"contents": text}.
				output.putOpt("redirect", (URL) data.opt("redirect"));
			}

			// prepare a return value
			response.setContentType("application/json");
			final PrintWriter out = response.getWriter();
			out.print(output.toString());
		} catch (Exception ex) {
			LogUtil.log(LOGGER, LogUtil.SEVERE, new LogUtil(ex));
		}
	}

	// Shared by all requests and built on first use by getContentTypes.
	public static JSONObject ctypes = null;

	public static JSONObject getContentTypes() throws Exception {
		if (ctypes == null) {
			// The org.json parser accepts the unquoted keys, single quotes and trailing comma,
			// giving keys csv and xls.
			ctypes = new JSONObject("{csv: 'text/csv',xls: 'application/vnd.ms-excel',}");
		}
		return ctypes;
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		try {
			String ctype = null;
			String format = null;

			// select content-type and format
			final JSONObject ctypes = Export.getContentTypes();
			// Any parameter named like a key selects that format. If both csv and xls are present,
			// whichever key getNames lists last wins; with neither, csv applies.
			for (final String key : JSONObject.getNames(ctypes)) {
				if (req.getParameter(key) != null) {
					format = key;
				}
			}
			if (format == null) {
				format = "csv";
			}
			ctype = ctypes.optString(format);
			// Defaults to "true" and reaches swExport handlers as "logexport".
			String logme = req.getParameter("logme");
			if (logme == null) {
				logme = "true";
			}
			if (req.getServletPath().equals("/Export")) {
				// {0} appears twice, so the csv format redirects to /csv/abc.csv; only requests
				// under another servlet path reach the export branch.
				resp.sendRedirect(MessageFormat.format("/{0}/abc.{0}", format));
				return;
			} else {
				// emitter for the swPreExport and swExport events
				final EventEmitter eve = EventEmitter.getInstance();

				// configure the HTTP response header and content type
				resp.setHeader("Content-Disposition", "attachment");
				resp.setContentType(ctype);

				JSONObject smodel = null;

				// Without a "json" parameter, a swPreExport handler must store a "json" object
				// whose "contents" is the model. Otherwise the chained call throws and the catch
				// answers 500.
				if (req.getParameter("json") == null) {
					final JSONObject map = new JSONObject();
					map.putOpt("request", req);
					map.putOpt("contextPath", req.getContextPath());
					map.putOpt("pathInfo", req.getPathInfo());
					map.putOpt("servletPath", req.getServletPath());
					eve.emit("swPreExport", map);
					smodel = map.optJSONObject("json").optJSONObject("contents");
				}

				// get smartwrap model from request
				if (smodel == null) {
					// If no model came from the event, the "json" parameter is parsed directly.
					smodel = new JSONObject(req.getParameter("json"));
				}

				// select the appropriate export listener
				SimpleJsonInterpreter.JsonListener listener = null;
				// format is always csv or xls, so exactly one branch sets the listener.
				if (format.equals("csv")) {
					listener = new CsvListener();
				} else if (format.equals("xls")) {
					listener = new ExcelListener();
				}
				final SimpleJsonInterpreter interp = new SimpleJsonInterpreter(listener);
				interp.interpret(smodel);

				// get output after successful JSON interpretation
				final JSONObject contents = listener.getContents();
				// Handlers of swExport see the model, format, content type and logging flag, and
				// since the body is written after the event they can still change the contents.
				contents.putOpt("json", smodel);
				// add content-type data
				contents.putOpt("format", format);
				contents.putOpt("contentType", ctype);
				contents.putOpt("logexport", logme);
				// emit an swExport event
				eve.emit("swExport", contents);

				if (contents.has("string")) {
					resp.getWriter().print(contents.optString("string"));
				}
				if (contents.has("bytes")) {
					final byte[] bytes = (byte[]) contents.opt("bytes");
					final PrintStream ps = new PrintStream(resp.getOutputStream());
					ps.write(bytes, 0, bytes.length);
					ps.close();
				}

			}
		} catch (final Exception ex) {
			// Every failure becomes a bare 500 without logging.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
