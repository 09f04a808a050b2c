/*
 * Runs a small program written as nested JSON arrays, each headed by an operation name, against a
 * DOM document. Queries evaluate XPath, selectNodes turns matches into DOM ranges, and
 * reconstructTable assigns column ranges to row ranges, then replays the result as table, row and
 * cell events. Every event goes through fireEvent to each registered ModelEventListener, at most
 * one per listener class. State shared between interpret calls lives in env: the current table id,
 * per-table row data used to nest child tables, and, while columns are read, an XPath prefix. The
 * deprecated startRow, endRow and makeCell methods instead record steps into a program array that
 * starts as a begin form.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.EventEmitter;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

public class ModelInterpreter // not a listener...
{
	/**
	 * Callbacks for the events interpret produces; each gets the params object built by the
	 * matching operation, which is null for endTable, startRow and endRow.
	 */
	public static interface ModelEventListener {
		void startTable(JSONObject params) throws Exception ;
		void endTable(JSONObject params) throws Exception ;
		void startRow(JSONObject params) throws Exception ;
		void endRow(JSONObject params) throws Exception ;
		void makeCell(JSONObject params) throws Exception ;
		void defineColumn(JSONObject params) throws Exception ;
		void query(JSONObject params) throws Exception ;
		void matchRows(JSONObject params) throws Exception ;
		void rowRange(JSONObject params) throws Exception ;
		void cellRange(JSONObject params) throws Exception ;
	}

	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	// Learned selectors are unions of many paths; lift the JDK's limit of 100 operators per XPath.
	static { System.setProperty("jdk.xml.xpathExprOpLimit", "0"); }
	/**
	 * Receives an swModelError event when a query's XPath compiles neither after XmlUtil.fixXPath
	 * nor as given.
	 */
	public static EventEmitter eve = EventEmitter.getInstance();

	/**
	 * When true, a row counts as usable only if every column gave it a cell (or the row itself);
	 * when false, any cell is enough. Usable rows are the ones child-table rows attach to.
	 */
	@Deprecated
    public static boolean forbidNullValues = true ;

	/**
	 * With no document, createRange returns null and queries return no results.
	 */
	private Document doc = null ;

	private JSONObject meta = null ;

	/**
	 * Looks up env's "columns" object by id; if env has no "columns" entry, optJSONObject returns
	 * null and this throws NullPointerException.
	 */
	public JSONObject getColumnObject(String colid) {
		return env.optJSONObject("columns").optJSONObject(colid);
	}

	/**
	 * optInt gives 0 when the column object has no "index".
	 */
	public int getColumnIndex(String colid) {
		return getColumnObject(colid).optInt("index");
	}

	public void setContextDoc(Document doc) throws Exception {
		this.doc = doc ;
	}

	/**
	 * program starts as ["begin"], so the steps recorded later by the deprecated methods form one
	 * begin form that interpret can run.
	 */
	public ModelInterpreter(ModelEventListener ... listeners) throws Exception {
		xpath = XPathFactory.newInstance().newXPath();
		this.program = new JSONArray("[begin]") ;
		this.contents = new JSONArray() ;
		for (ModelEventListener listener : listeners) {
			addListener(listener);
		}
	}

	public ModelInterpreter(Document doc, ModelEventListener ... listeners) throws Exception {
		this(listeners) ;
		setContextDoc(doc);
	}

	/**
	 * Registers the two accumulators that the deprecated getters look up by class.
	 */
	@Deprecated
	public ModelInterpreter(Document doc, JSONObject meta) throws Exception {
		this(doc) ;
		this.meta = meta ;
		addListener(new ColWiseAccumulator());
		addListener(new ParseTreeAccumulator());
	}

	/**
	 * Keyed by concrete class, so registering a second listener of the same class replaces the
	 * first. HashMap iteration means fireEvent calls listeners in no fixed order.
	 */
	public Map<Class, ModelEventListener> listeners = new HashMap<Class, ModelEventListener>() ;
	public void addListener(ModelEventListener listener) {
		LogUtil.log(LOGGER, LogUtil.TRACE, "LISTENERCLAZZ: {0}", listener.getClass());
		listeners.put(listener.getClass(), listener);
	}

	/**
	 * Maps an event name to its callback; an unknown name calls nothing.
	 */
	public static void demuxEvent(ModelEventListener listener, String eventName, JSONObject params) throws Exception {
		if (eventName.equals("startTable")) {
			listener.startTable(params);
		} else if (eventName.equals("endTable")) {
			listener.endTable(params);
		} else if (eventName.equals("startRow")) {
			listener.startRow(params);
		} else if (eventName.equals("endRow")) {
			listener.endRow(params);
		} else if (eventName.equals("makeCell")) {
			listener.makeCell(params);
		} else if (eventName.equals("defineColumn")) {
			listener.defineColumn(params);
		} else if (eventName.equals("query")) {
			listener.query(params);
		} else if (eventName.equals("matchRows")) {
			listener.matchRows(params);
		} else if (eventName.equals("cellRange")) {
			listener.cellRange(params);
		} else if (eventName.equals("rowRange")) {
			listener.rowRange(params);
		}
	}

	/**
	 * A listener's exception is logged at trace level and the remaining listeners are still
	 * called, so a failing listener never stops interpretation.
	 */
	public void fireEvent(String eventName, JSONObject params) {
		for (ModelEventListener listener : listeners.values()) {
			try {
				demuxEvent(listener, eventName, params);
			} catch (Exception ex) {
				LogUtil.log(LOGGER, LogUtil.TRACE, "MISFIRE: {0}", new LogUtil(ex));
			}
		}
	}

	private JSONArray table = new JSONArray() ;
	private JSONObject colwise = null ;
	private JSONArray cells = new JSONArray() ;
	/**
	 * Starts at -1 so the first startRow makes it 0, the index of the first row.
	 */
	private int rownum = -1 ;
	private JSONArray currentRow = null ;

	private XPath xpath = null ;
	private JSONObject currentCell = null ;
	private JSONArray program = null ;
	private JSONArray contents = null ;
	private JSONArray contentRow = null ;
	private JSONObject contentCell = null ;

	@Deprecated
	public void startRow() throws Exception {
		LogUtil.log(LOGGER, LogUtil.TRACE, "STARTROW");
		currentRow = new JSONArray();
		currentRow.put("row") ;
		table.put(currentRow) ;
		contentRow = new JSONArray();
		contents.put(contentRow) ;
		program.put(new JSONArray("[startRow]")) ;
		rownum += 1 ;
	}

	@Deprecated
	public void endRow() throws Exception {
		// After this, makeCell fails until startRow is called again, since currentRow is null.
		currentRow = null ;
		contentRow = null ;
		program.put(new JSONArray("[endRow]")) ;
	}

	@Deprecated
	public JSONArray makeCell(Range range, JSONObject meta) throws Exception {
		LogUtil.log(LOGGER, LogUtil.TRACE, "MAKECELL: {0} {1}", range, meta);
		JSONArray cell = new JSONArray() ;
		cell.put("cell") ;
		if (range != null) {
			cell.put(range.toString());
			if (contentCell != null) {
				contentCell.put("content", range.toString());
			}
		}
		currentRow.put(cell) ;
		if (meta != null) {
			String colid = meta.optString("colid");
			int colnum = getColumnIndex(colid);
		    JSONArray coldata = colwise.optJSONArray("columns");
		    JSONObject column = coldata.optJSONObject(colnum);
			JSONArray nodes = column.optJSONArray("nodes");
			nodes.put(rownum, currentCell);
		}
		cells.put(currentCell);
		Node node = range.getCommonAncestorContainer() ;
		LogUtil.log(LOGGER, LogUtil.TRACE, "NODE: {0}", node);
	    // The XPath goes into position 1 of the query step, then the whole selector into position
	    // 1 of makeStep, giving for example [makeCell, [selectNodeContents, [createRange], [query,
	    // /HTML/BODY/DIV[2]]], meta].
	    JSONArray makeStep = new JSONArray("[makeCell, SELECT]");
	    JSONArray selectStep = new JSONArray("[selectNodeContents, [createRange], [query, XPATH]]");
	    String xpath = getAbsoluteLocationXPath(node);
		LogUtil.log(LOGGER, LogUtil.TRACE, "XPATH: |{0}|", xpath);
	    selectStep.optJSONArray(2).put(1, xpath) ;
	    makeStep.put(1, selectStep);
	    if (meta != null) {
	    	makeStep.put(meta) ;
	    }
	    program.put(makeStep);
	    return cell ;
	}

	public String getAbsoluteLocationXPath(Node node) {
		String relpath = "/"+node.getNodeName() ;
		Node parent = node.getParentNode() ;
		if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			relpath = String.format("/@%s", node.getNodeName());
			parent = ((Attr) node).getOwnerElement() ;
		}
		LogUtil.log(LOGGER, LogUtil.TRACE, "RELPATH: {0}", relpath);
		LogUtil.log(LOGGER, LogUtil.TRACE, "PARENT: {0}", parent);
		// A position index is added only when earlier siblings share the name: the third TD, with
		// two TDs before it, gets relPos 2, then 3, giving "/TD[3]"; a node with no earlier
		// same-named sibling gets no suffix.
		String suffix = "";
		int relPos = 0;
		Node sib = node.getPreviousSibling() ;
		while (sib != null) {
			if (sib.getNodeName().equals(node.getNodeName())) {
				relPos++ ;
			}
			sib = sib.getPreviousSibling();
		}
		if (relPos > 0) {
			relPos += 1;
			suffix = String.format("[%d]", relPos);
		}
		if (parent != null) {
			return getAbsoluteLocationXPath(parent) + relpath + suffix;
		} else {
			return "" ;
		}
	}

	/**
	 * Holds state kept across interpret calls: "tableid", "tabledata" (table id to its row data),
	 * and during reconstructTable "xpath_prefix".
	 */
	private JSONObject env = new JSONObject() ;
	/**
	 * Evaluates one form: element 0 names the operation and the rest are copied, shifted down by
	 * one, into args. A null form gives null, as does any operation not listed below.
	 */
	public Object interpret(JSONArray program) throws Exception {
		LogUtil.log(LOGGER, LogUtil.TRACE, "INTERPRET: {0}", program);
		if (program == null) return null ;
		String funname = program.optString(0) ;
		JSONArray args = new JSONArray() ;
		for (int i =1 ; i < program.length() ; i++) {
		    args.put(i-1, program.opt(i));
		}

		LogUtil.log(LOGGER, LogUtil.TRACE, "INTERPRET1: [{0} {1}]", funname, args);

		// Evaluates each argument in order and returns the last value; each argument must be a
		// JSONArray or the cast fails.
		if (funname.equals("begin")) {
			Object retValue = null ;
			for (int i =0 ; i < args.length() ; i++) {
				retValue = interpret((JSONArray)args.get(i));
			}
			return retValue ;
		}

		else if (funname.equals("startTable")) {
			// Missing fields pass on as "" through optString, and hidden as false.
			JSONObject tabObj = args.optJSONObject(0);
			if (tabObj == null) tabObj = new JSONObject();
			JSONObject params = new JSONObject();
			params.putOpt("tableid", tabObj.optString("tableid"));
			params.putOpt("scrapedURL", tabObj.optString("scrapedURL"));
			params.putOpt("label", tabObj.optString("label"));
			params.putOpt("childtableid", tabObj.optString("childtableid"));
			params.putOpt("parenttableid", tabObj.optString("parenttableid"));
			params.putOpt("hidden", tabObj.optBoolean("hidden", false));
			fireEvent("startTable", params) ;
			String tableid = tabObj.optString("tableid");
			env.putOpt("tableid", tableid);
			// An existing tabledata entry is kept, so rows a child table stored earlier stay there
			// for a later matchRows lookup.
			if (!env.has("tabledata")) {
				env.putOpt("tabledata",new JSONObject());
			}
			if (!env.optJSONObject("tabledata").has(tableid)) {
				env.optJSONObject("tabledata").putOpt(tableid,new JSONObject());
			}
			return null ;
		}

		else if (funname.equals("endTable")) {
			// Besides notifying listeners, appends an endTable step to the recorded program.
			fireEvent("endTable", null) ;
			this.program.put(new JSONArray("[endTable]")) ;
			return null ;
		}

		else if (funname.equals("startRow")) {
			fireEvent("startRow", null) ;
			return null ;
		}

		else if (funname.equals("endRow")) {
			fireEvent("endRow", null) ;
			return null ;
		}

		else if (funname.equals("makeCell")) {
			// The selector must yield an object with a "range", as selectNodeContents does;
			// without meta no event fires.
			JSONObject arg1 = (JSONObject) interpret(args.optJSONArray(0)) ;
			if (arg1 == null) arg1 = new JSONObject() ;
			Range range = (Range) arg1.opt("range");
			JSONObject meta = args.optJSONObject(1);
			LogUtil.log(LOGGER, LogUtil.TRACE, "INTERP MAKECELL META {0}", meta);
			if (meta == null) return null ;
			JSONObject params = new JSONObject() ;
			params.putOpt("colid", meta.optString("colid"));
			// putOpt skips null values, so cellSource is absent from params when meta has none.
			params.putOpt("cellSource", meta.optString("cellSource",null));
			params.putOpt("range", range);
			fireEvent("makeCell", params) ;
			return null ;
		}

		else if (funname.equals("createRange")) {
			// The cast needs a DOM implementation that supports DocumentRange.
			if (doc == null) return null ;
			return ((DocumentRange) doc).createRange() ;
		}

		else if (funname.equals("matchRows")) {
			// Returns a descriptor whose tableid reconstructTable uses to find the child table's
			// rows.
			JSONObject params = new JSONObject() ;
			params.putOpt("tableid", args.optString(0));
			fireEvent("matchRows", params) ;
			JSONObject desc = new JSONObject() ;
			desc.putOpt("matchRows", true);
			desc.putOpt("tableid", args.optString(0));
			return desc ;
		}

		else if (funname.equals("query") || funname.equals("jquery")) {
			// "jquery" is handled exactly like "query". The first argument must be a string.
			String s = (String) args.get(0) ;
			LogUtil.log(LOGGER, LogUtil.TRACE, "S0: {0}", s);
			// A relative path is joined to the prefix: prefix "/HTML/BODY/TABLE/TR" and "TD[2]"
			// become "/HTML/BODY/TABLE/TR/TD[2]"; paths starting with "/" are used unchanged.
			String prefix = env.optString("xpath_prefix",null);
			if (prefix != null && !s.startsWith("/")) {
				s = prefix+"/"+s ;
				LogUtil.log(LOGGER, LogUtil.TRACE, "S1: {0}", s);
			}
			NodeList results = null;
			JSONObject params = new JSONObject() ;
			params.putOpt("xpath",s);
			if (doc == null) {
				LogUtil.log(LOGGER, LogUtil.TRACE, "DOC NULL");
			} else {
			    XPathExpression expr = null ;
			    try {
			    	try {
			    		String t = XmlUtil.fixXPath(s);
			    		expr = xpath.compile(t);
			    		LogUtil.log(LOGGER, LogUtil.TRACE, "COMPILED FIXED XPATH: |{0}|", t);
			    	} catch (Exception ex) {
			    		expr = xpath.compile(s);
			    		LogUtil.log(LOGGER, LogUtil.TRACE, "COMPILED RAW XPATH: |{0}|", s);
			    	}
			    } catch (Exception e2) {
			    	LogUtil.log(LOGGER, LogUtil.WARN, String.format("Bad Xpath: |%s|", s));
			    	JSONObject fail = new JSONObject();
			    	fail.putOpt("thrown", e2);
			    	fail.putOpt("where", "xpath");
			    	fail.putOpt("xpath", s);
			    	eve.emit("swModelError", fail);
			    }
			    params.putOpt("expr", expr);
				// Evaluates against env's "context" when set, else against the whole document.
				Object context = env.opt("context");
			    if (context == null) {
					LogUtil.log(LOGGER, LogUtil.TRACE, "CONTEXT NULL");
			    	context = doc;
			    } else {
					LogUtil.log(LOGGER, LogUtil.TRACE, "CONTEXT NON NULL");
			    }
			    // An XPath that did not compile finds nothing, as without a document.
			    results = expr == null ? null : (NodeList)expr.evaluate(context, XPathConstants.NODESET) ;
			    params.putOpt("result", results == null ? null : results.item(0));
			    params.putOpt("results", results);
			    LogUtil.log(LOGGER, LogUtil.TRACE, "RETURN: {0}", params);
			}
		    // With no document, results is null and putOpt omits the key, so listeners and callers
		    // see no "results"; the params object itself is always returned.
		    params.putOpt("results", results);
		    fireEvent("query", params) ;
		    return params;
		}

		else if (funname.equals("selectNodeContents")) {
			// args[0] must produce a range and args[1] a query; the range is set to the contents
			// of the first match. No document, no range or no match gives null.
			String t = args.toString();
			LogUtil.log(LOGGER, LogUtil.TRACE, "SNC: {0}", t);
			Range range = (Range) interpret((JSONArray)args.get(0)) ;
			JSONObject arg1 = (JSONObject) interpret((JSONArray)args.get(1)) ;
			NodeList nodelist = (NodeList)arg1.opt("results");
			if (nodelist == null) return null ;
			Node node = nodelist.item(0) ;
			LogUtil.log(LOGGER, LogUtil.TRACE, "RANGE0: {0} NODE: {1}", range, node);
			if (range == null) return null ;
			if (node == null) return null ;
			range.selectNodeContents(node);
			LogUtil.log(LOGGER, LogUtil.TRACE, "RANGE1: {0} NODE: {1}", range, node);
			JSONObject result = new JSONObject();
			result.putOpt("range", range) ;
			return result ;
		}

		else if (funname.equals("defineColumn")) {
			// Passes the column definition object through unchanged.
			JSONObject colObj = args.optJSONObject(0);
			JSONObject params = new JSONObject() ;
			params.putOpt("definition", colObj) ;
			fireEvent("defineColumn", params) ;
			return null ;
		}

		else if (funname.equals("selectNodes")) {
			// Produces one range per node of the NodeList, in that list's order, and carries the
			// XPath so reconstructTable can use it as a prefix for column queries.
			JSONObject arg1 = (JSONObject) interpret(args.optJSONArray(0)) ;
			NodeList results = (NodeList)arg1.opt("results");
			JSONObject meta = args.optJSONObject(1);
			List<Range> ranges = new ArrayList<Range>();
			// A query that found nothing to evaluate (no document, or an XPath that did not compile)
			// gives no ranges.
			for (int i =0 ; results != null && i < results.getLength() ; i++) {
				Node node = results.item(i);
				Range r = ((DocumentRange) doc).createRange();
				r.selectNodeContents(node);
				LogUtil.log(LOGGER, LogUtil.TRACE, "RANGE: {0}", r);
				ranges.add(r);
			}
			JSONObject result = new JSONObject();
			result.putOpt("results", results) ;
			result.putOpt("ranges", ranges);
			result.putOpt("meta", meta) ;
			result.putOpt("xpath", arg1.optString("xpath"));
			LogUtil.log(LOGGER, LogUtil.TRACE, "SNOUT: {0}", result);
			return result ;
		}

		else if (funname.equals("reconstructTable")) {
			// args[0] selects the rows; each further argument is either a column selector (a
			// selectNodes form) or a matchRows form naming a child table. Columns are keyed by
			// meta colid, so a repeated colid replaces the earlier one; with several matchRows
			// forms the last wins.
			JSONObject rowDesc = (JSONObject) interpret(args.optJSONArray(0));
			List<Range> rowRanges = (List<Range>) rowDesc.opt("ranges");
			JSONObject colRanges = new JSONObject();
			JSONObject colMetas = new JSONObject();
			JSONObject nestInfo = null;
			// While column selectors run, query prepends the row XPath to those not starting with
			// "/", so relative column XPaths are read against it. The prefix and any context are
			// removed once all columns are read.
			env.putOpt("xpath_prefix", rowDesc.optString("xpath"));
			LogUtil.log(LOGGER, LogUtil.TRACE, "RECKENV: {0}", env);
			for (int j = 1; j < args.length(); j += 1) {
				LogUtil.log(LOGGER, LogUtil.TRACE,"COLSEL: {0}", args.optJSONArray(j));
				JSONArray colsel = args.optJSONArray(j);
				if (colsel.optString(0).equals("matchRows")) {
					JSONObject nest = (JSONObject) interpret(colsel);
					LogUtil.log(LOGGER, LogUtil.TRACE, "NESTER: {0}", new LogUtil(nest));
					String childtableid = nest.optString("tableid");
					nestInfo = env.optJSONObject("tabledata").optJSONObject(childtableid);
				} else {
					JSONObject coldesc = (JSONObject) interpret(colsel);
					List<Range> ranges = (List<Range>) coldesc.opt("ranges");
					JSONObject meta = coldesc.optJSONObject("meta");
					colRanges.putOpt(meta.optString("colid"), ranges);
					colMetas.putOpt(meta.optString("colid"), meta);
				}
			} // we've processed all columns now.

			// Removed so queries run after this table are not prefixed.
			env.remove("xpath_prefix");
			env.remove("context");

			// Initialize tabledata entry.
		    String tableid = env.optString("tableid");
			// Requires an earlier startTable for the current table id; otherwise tabledata or its
			// entry is null and putOpt fails.
			JSONObject tabledata = env.optJSONObject("tabledata").optJSONObject(tableid);
			JSONArray rows = new JSONArray() ;
			// Each reconstruction replaces the table's rows, which a later table reads through
			// matchRows.
			tabledata.putOpt("rows", rows);

			// Initialize nesting info
			if (nestInfo != null) {
				// Walks child rows and main rows together in one pass, so both lists must be in
				// document order. Each child row starting at or before a main row's end gets that
				// row's index as foreignIndex: with main rows ending at A then B, a child starting
				// before A gets 0 and one starting between A and B gets 1; child rows starting
				// after the last end get none. The child table must already have been
				// reconstructed, or nestRows is null.
				JSONArray nestRows = nestInfo.optJSONArray("rows");
				int ni = 0 ;
				JSONObject nestObj = nestRows.optJSONObject(ni) ;
				for (int mi=0 ; mi < rowRanges.size() ; mi++) {
					Range mainRange = rowRanges.get(mi);
					while (ni < nestRows.length() && ((Range)nestObj.opt("range")).compareBoundaryPoints(Range.END_TO_START, mainRange) <= 0) {
						nestObj.putOpt("foreignIndex", mi);
						ni += 1 ;
						nestObj = nestRows.optJSONObject(ni) ;
					}
				}
			}

			LogUtil.log(LOGGER, LogUtil.TRACE, "RECONSTRUCT ENV: {0}", new LogUtil(env));
			
			// Child rows attach to the latest usable row, or to the first row while none has been
			// usable.
			JSONObject parentRow = null ;

			// Populate tabledata entry.
			for (int i=0 ; i < rowRanges.size() ; i++) {
				Range rowRange = rowRanges.get(i) ;
				JSONObject rowObj = new JSONObject();
				rowObj.putOpt("rowno", i);
				rowObj.putOpt("range", rowRange);
				rows.put(rowObj);
				JSONArray envCells = new JSONArray();
				rowObj.putOpt("cells", envCells);
				JSONArray subrows = new JSONArray();
				rowObj.putOpt("subrows", subrows);

				LogUtil.log(LOGGER, LogUtil.TRACE, "ROWRANGE: {0}", rowRange);
				List<Range> cells = new ArrayList<Range>() ;
				int cellCount = 0 ;
				// Needs at least one column selector.
				String[] colids = JSONObject.getNames(colRanges);
				for (int j=0 ; j < colids.length ; j++) {
					// Whether this column found a cell, or only the row itself, is its own.
					boolean rowIsCell = false ;
					boolean foundCell = false ;
					String colid = colids[j] ;
					List<Range> columnRanges = (List<Range>) colRanges.opt(colid);
					// The first candidate lying strictly inside the row wins for this column.
					for (Range candidate : columnRanges) {
						LogUtil.log(LOGGER, LogUtil.TRACE, "CRANGE: {0}", candidate);
						Range candidate1 = candidate.cloneRange();
						Node ancestor = candidate1.getCommonAncestorContainer();
						// A range within an attribute is widened to its owner element for the
						// comparison only; the stored cell keeps the original range.
						if (ancestor.getNodeType() == Node.ATTRIBUTE_NODE) {
							candidate1.selectNodeContents(((Attr)ancestor).getOwnerElement());
						}
						boolean startsIn = candidate1.compareBoundaryPoints(Range.START_TO_START, rowRange) >= 0 ;
						boolean endsIn   = candidate1.compareBoundaryPoints(Range.END_TO_END, rowRange) <= 0 ;
						boolean startsAt = candidate1.compareBoundaryPoints(Range.START_TO_START, rowRange) == 0 ;
						boolean endsAt   = candidate1.compareBoundaryPoints(Range.END_TO_END, rowRange) == 0 ;
						boolean contained = startsIn && endsIn ;
						// Strict means inside the row's bounds but not equal to them at both ends;
						// a candidate equal to the row range only marks rowIsCell.
						boolean strictlyContained = contained && (!startsAt || !endsAt) ;
						if (!strictlyContained) {
							LogUtil.log(LOGGER, LogUtil.DEBUG, "REJECT: {0}", candidate);
							if (contained) rowIsCell = true;
							continue ;
						} else {
							LogUtil.log(LOGGER, LogUtil.DEBUG, "ACCEPT: {0}", candidate);
							JSONObject rowEvent = new JSONObject();
							rowEvent.putOpt("rowRange", rowRange);							
							fireEvent("rowRange", rowEvent);
							JSONObject cellEvent = new JSONObject();
							cellEvent.putOpt("cellRange", candidate);
							cellEvent.putOpt("colid", colid);
							fireEvent("cellRange", cellEvent);
						}
						// cells is padded with the row range up to one slot per column, then slot
						// j takes this column's range; cellno is 1-based in the order cells are
						// found.
						while (cells.size() < colids.length) {
							cells.add(rowRange);
						}
						cells.set(j, candidate);
						cellCount += 1 ;
						JSONObject cellObj = new JSONObject();
						cellObj.putOpt("cellno", cellCount);
						cellObj.putOpt("range", candidate);
						cellObj.putOpt("colid", colid);
						envCells.put(cellObj);
						foundCell = true ;
						break ;
					}
					// The row itself fills the column's slot and counts toward cellCount, but no
					// cell object is stored, so nothing is posted for it.
					if (!foundCell && rowIsCell) {
						while (cells.size() < colids.length) {
							cells.add(rowRange);
						}
						cells.set(j, rowRange);
						cellCount += 1 ;
					}
				}
				boolean useRow = false ;
				if (forbidNullValues) {
					// For example, with three columns and only two cells found, the row is not
					// usable and child rows go to the previous usable row.
					useRow = (cellCount >= colids.length);
				} else {
					useRow = !cells.isEmpty() ;
				}
				// The first row always becomes parentRow even if unusable; later rows replace it
				// only when usable.
				if (useRow || parentRow == null) parentRow = rowObj ;
				if (nestInfo != null) {
					JSONArray nestRows = nestInfo.optJSONArray("rows");
					for (int ni=0 ; ni < nestRows.length() ; ni++) {
						JSONObject nestRow = nestRows.optJSONObject(ni);
						Range nestRange = (Range)nestRow.opt("range");
						// Each child row lying within this row's start and end is added to
						// parentRow's subrows; every row scans all child rows.
						if (nestRange.compareBoundaryPoints(Range.END_TO_END, rowRange) <= 0 &&
								nestRange.compareBoundaryPoints(Range.START_TO_START, rowRange) >= 0 ) {
							parentRow.optJSONArray("subrows").put(nestRow);
						}
					}
				}
			}

			// Now that we have the parse of the table, post her.
			for (int i=0 ; i<rows.length() ; i++) {
				JSONObject row = rows.optJSONObject(i);
				LogUtil.log(LOGGER, LogUtil.TRACE, "POSTROW: {0}", new LogUtil(row));
				JSONArray cells = row.optJSONArray("cells");
				if (cells.length() > 0) {
				  fireEvent("startRow", null) ;
				  for (int j=0 ; j < cells.length() ; j++) {
					JSONObject cell = cells.optJSONObject(j);
					String colid = cell.optString("colid");
					Range cellRange = (Range)cell.opt("range");
					JSONObject meta = colMetas.optJSONObject(colid);
					LogUtil.log(LOGGER, LogUtil.TRACE, "POSTCELL: {0} {1}", new LogUtil(cell), new LogUtil(meta));
					JSONObject params = new JSONObject() ;
					params.putOpt("range", cellRange);
					params.putOpt("colid", meta.optString("colid"));
					fireEvent("makeCell", params);
				  }
				  JSONArray subrows = row.optJSONArray("subrows");
				  if (subrows.length() > 0) {
					  fireEvent("startTable", new JSONObject());
					  for (int ni=0 ; ni < subrows.length() ; ni++ ) {
						  JSONObject subrow = subrows.optJSONObject(ni);
						  fireEvent("startRow", null);
						  JSONArray subcells = subrow.optJSONArray("cells");
						  for (int nj=0 ; nj < subcells.length() ; nj++) {
							  JSONObject subcell = subcells.optJSONObject(nj);
							  Range subcellRange = (Range)subcell.opt("range");
							  JSONObject params = new JSONObject();
							  params.putOpt("range", subcellRange);
							  fireEvent("makeCell", params);
						  }
						  fireEvent("endRow", null);
					  }
					  fireEvent("endTable", null);
				  }
				  fireEvent("endRow", null) ;
				}
			}
			return null ;
		}

		else {
			// Unknown operation: logged at error level; null is returned below.
			LogUtil.log(LOGGER, LogUtil.ERROR, "INTERPRET2: [{0} {1}]", funname, args);
		}

		return null ;
	}


    @Deprecated
	public JSONArray getParseTree() {
		ParseTreeAccumulator accum = (ParseTreeAccumulator)listeners.get(ParseTreeAccumulator.class);
		if (accum !=null) {
			return accum.getParseTree();
		} else {
			return null ;
		}
	}

    @Deprecated
	public JSONObject getColwise() {
		ColWiseAccumulator accum = (ColWiseAccumulator)listeners.get(ColWiseAccumulator.class);
		if (accum !=null) {
			return accum.getColwise();
		} else {
			return null ;
		}
	}

    @Deprecated
	public JSONArray getCells() {
		ColWiseAccumulator accum = (ColWiseAccumulator)listeners.get(ColWiseAccumulator.class);
		if (accum !=null) {
			return accum.getCellList();
		} else {
			return null ;
		}
	}

	@Deprecated
	public JSONArray getProgram() {
		return this.program ;
	}

	@Deprecated
	public JSONArray getContents() {
		return this.contents ;
	}




}
