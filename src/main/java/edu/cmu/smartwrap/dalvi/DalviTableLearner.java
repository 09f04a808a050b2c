/*
 * Learns wrapper paths for the example tables. The examples are interpreted into per-table column
 * data. A cloned fragment is cut from the document start through the last example cell. The first
 * column's cells are then passed to DalviLattice.run for its path search. Each cell's xpath is
 * resolved again inside the fragment to give the fragnode that the lattice compares by identity,
 * and the method itself returns null.
 */
package edu.cmu.smartwrap.dalvi;

import edu.cmu.smartwrap.learning.ColWiseAccumulator;
import edu.cmu.smartwrap.learning.ModelInterpreter;
import edu.cmu.smartwrap.learning.ParseTreeAccumulator;
import edu.cmu.smartwrap.learning.ProgramAccumulator;
import edu.cmu.smartwrap.learning.TableLearner;
import edu.cmu.smartwrap.util.LogUtil;

import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

public class DalviTableLearner extends TableLearner {
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
	
	/**
	 * run keeps all of its search state in local variables, so one lattice serves every table in
	 * turn.
	 */
	public DalviLattice lattice;
	private XPath xpathImpl;
	
	public DalviTableLearner() {
		super();
		lattice = new DalviLattice();
		xpathImpl = XPathFactory.newInstance().newXPath();
	}

	public JSONArray trainModel(JSONArray examples, Map<ATTRIBUTE, Object> metadata) throws Exception {
		JSONArray dominfo = (JSONArray)metadata.get(ATTRIBUTE.DOMINFO);
		// The document must also implement DocumentRange, since the range code below casts it.
		Document doc = (Document)metadata.get(ATTRIBUTE.DOM);
		JSONObject config = (JSONObject)metadata.get(ATTRIBUTE.CONFIG);

		LogUtil.log(LOGGER, LogUtil.TRACE, "examples: {0}", new LogUtil(examples));

		ColWiseAccumulator colAccum = new ColWiseAccumulator(config);
		ParseTreeAccumulator parseAccum = new ParseTreeAccumulator();
		
		ModelInterpreter interp = new ModelInterpreter(doc, colAccum, parseAccum, new ProgramAccumulator());
	
		// This call fills colAccum, so the table names and column data read below exist only after
		// it.
		interp.interpret(examples);

		JSONObject spec = new JSONObject();
		JSONArray tableNames = colAccum.getTableNames();
		for (int k = 0; k < tableNames.length(); k++) {
			String tableName = tableNames.optString(k);
			JSONObject tspec = new JSONObject();
			spec.put(tableName, tspec);
			JSONObject colwise = colAccum.getColwise(tableName);
			JSONArray cells = colAccum.getCellList(tableName);
			// Grow a range from the document start until it covers every example cell
			Range range = ((DocumentRange)doc).createRange();
			// The range starts as an empty range just inside the document element and only its end
			// is moved later.
			range.setStartBefore(doc.getDocumentElement());
			range.setEndBefore(doc.getDocumentElement().getFirstChild());
			// The end only ever moves forward, so the range ends just after whichever cell ends
			// last in document order, whatever the order of the list.
			for (int i = cells.length() - 1; i >= 0; i--) {
				JSONObject cell = cells.optJSONObject(i);
				Node cellNode = (Node)cell.opt("node");
				Range cellRange = ((DocumentRange)doc).createRange();
				cellRange.selectNode(cellNode);
				// A positive result means the cell's end lies after the range's current end.
				int compar = cellRange.compareBoundaryPoints(Range.END_TO_END, range);
				LogUtil.log(LOGGER, LogUtil.TRACE, "COMPARE: {0} {1}", cell, compar);
				if (compar > 0) {
					range.setEndAfter(cellNode);
				}
			}
			// cloneContents copies nodes, so the example nodes are not inside frag. Each cell is
			// found again in the fragment through its xpath below.
			DocumentFragment frag = range.cloneContents();
			LogUtil.log(LOGGER, LogUtil.TRACE, "FRAG: {0}", new LogUtil(frag));
			JSONArray columns = colwise.optJSONArray("columns");
			// Only the first column is searched.
			for (int j = 0; j < 1; j++) {
				JSONObject colObj = columns.optJSONObject(j);
				JSONArray colCells = colObj.optJSONArray("nodes");
				for (int i = 0; i < colCells.length(); i++) {
					JSONObject cell = colCells.optJSONObject(i);
					String xpath = cell.optString("xpath");
					XPathExpression expr = xpathImpl.compile(xpath);
					NodeList results = (NodeList)expr.evaluate(frag, XPathConstants.NODESET);
					// item(0) is null when the xpath matches nothing in the fragment. evaluate
					// then never counts that cell as found, so no path can reach recall 1.0.
					cell.put("fragnode", results.item(0));
					LogUtil.log(LOGGER, LogUtil.TRACE, "colcell[{1}]: {0}", new LogUtil(cell), i);
				}
				LogUtil.log(LOGGER, LogUtil.TRACE, "colcells: {0}", new LogUtil(colCells));
				JSONObject context = new JSONObject();
				context.put("doc", doc);
				context.put("frag", frag);
				context.put("nodes", colCells);
				lattice.run(context);
			}
		}

		return null;
	}
}
