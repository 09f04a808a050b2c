/*
 * Turns user-labelled examples into a table-extraction program. trainModel runs the examples
 * through a ModelInterpreter into a column-wise accumulator and renders the result as an XML
 * document of columns and node xpaths. It hands that document, with the DOM info array from the
 * metadata, to a NodeMLAdapter that obtains its learners back through createNodeML. output2program
 * then rewrites the adapter's output as a JSON list of steps that starts a table, defines its
 * columns, emits one row per cell index and ends the table.
 */
package edu.cmu.smartwrap.capstone11;

import edu.cmu.smartwrap.learning.ColWiseAccumulator;
import edu.cmu.smartwrap.learning.ModelInterpreter;
import edu.cmu.smartwrap.learning.TableLearner;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance serves both as the TableLearner entry point and as the NodeMLFactory that the
 * adapter is given during training.
 */
public class Capstone11TableLearner extends TableLearner implements NodeMLFactory {
	
    /********************************************************************************/
    /*										*/
    /*	Static storage								*/
    /*										*/
    /********************************************************************************/

    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    /********************************************************************************/
    /*										*/
    /*	Setup methods								*/
    /*										*/
    /********************************************************************************/


    public Document getData(JSONArray examples,Document doc) throws Exception {
        // Interprets the examples against doc, which trainModel passes as null, and returns the
        // newly built document from colwise2document rather than doc itself.
        LogUtil.log(LOGGER,LogUtil.TRACE,"examples: {0}",examples);

        // The interpreter fills accum as it runs, so the column-wise table is read only after
        // interpret returns.
        ColWiseAccumulator accum = new ColWiseAccumulator();
        ModelInterpreter interp = new ModelInterpreter(doc, accum);
        interp.interpret(examples);
        JSONObject colwise = accum.getColwise();
        LogUtil.log(LOGGER,LogUtil.TRACE,"table: {0}",new LogUtil(colwise));
        Document out = colwise2document(colwise);
        LogUtil.log(LOGGER,LogUtil.TRACE,"OUTDOC: {0}",new LogUtil(out));
        return out;
    }



    /**
     * Builds document/table with one column element per entry of the "columns" array, each holding
     * a name with its colid and one node per xpath. For example,
     * {columns:[{colid:"COL00",nodes:[{xpath:"/a"}]}]} gives a column named COL00 with one node
     * "/a". The "columns" array and each "nodes" array are read without null checks.
     */
    private Document colwise2document(JSONObject colwise)
    {
        Document doc = XmlUtil.newDocument();
        doc.appendChild(doc.createElement("document"));
        Element tableElt = doc.createElement("table");
        doc.getDocumentElement().appendChild(tableElt);
        
        JSONArray columns = colwise.optJSONArray("columns");
        for (int i = 0; i < columns.length(); ++i) {
            Element colElt = doc.createElement("column");
            tableElt.appendChild(colElt);
            JSONObject colObj = columns.optJSONObject(i);
            Element nameElt = doc.createElement("name");
            colElt.appendChild(nameElt);
            nameElt.appendChild(doc.createTextNode(colObj.optString("colid")));
            JSONArray nodes = colObj.optJSONArray("nodes");
            for ( int j = 0; j < nodes.length(); ++j) {
                JSONObject nodeObj = nodes.optJSONObject(j);
                Element nodeElt = doc.createElement("node");
                colElt.appendChild(nodeElt);
                nodeElt.appendChild(doc.createTextNode(nodeObj.optString("xpath")));
            }
        }

        return doc;
    }

    /**
     * Reads output["0"] as an array of objects that map a column label to its list of cells. It
     * flattens that array into nodelists, one entry per label, while emitting the header steps,
     * and then emits the rows.
     */
    private JSONArray output2program(JSONObject output) throws Exception
    {
        JSONArray columns = output.optJSONArray("0");
        JSONArray nodelists = new JSONArray();
        LogUtil.log(LOGGER,LogUtil.TRACE,"NODELISTS: {0}",new LogUtil(nodelists));

        
        int rownum = 0;
        boolean finished = false;
        JSONArray program = new JSONArray();
        program.put("begin");
        JSONArray startTableStep = new JSONArray();
        startTableStep.put("startTable");
        program.put(startTableStep);

        for(int i = 0; i < columns.length(); ++i) {
            JSONObject colObj = columns.optJSONObject(i);
            for(String key : JSONObject.getNames(colObj)) {
                JSONObject outObj = new JSONObject();
                outObj.put("colname",key);
                // The id comes from the object's index and not from the key, so two labels in the
                // same object share a colid; index 3 gives "COL03".
                outObj.put("colid",String.format("COL%02d",i));
                outObj.put("cells",colObj.optJSONArray(key));

                nodelists.put(outObj);
                JSONArray defineColumnStep = new JSONArray();
                defineColumnStep.put("defineColumn");
                JSONObject defObj = new JSONObject();
                defObj.put("colid",outObj.optString("colid"));
                defObj.put("label",outObj.optString("colname"));
                defineColumnStep.put(defObj);
                program.put(defineColumnStep);
            }
        }

        // A row is emitted while any column still has more than rownum cells. For example, columns
        // with 2 and 3 cells give rows 0, 1 and 2, and at row 2 the shorter column gets a bare
        // ["makeCell"]. The first rownum at which no column has a cell ends the loop.
        while (!finished) {
            boolean available = false;
            for( int j = 0; j < nodelists.length(); ++j) {
                JSONObject colObj = nodelists.optJSONObject(j);
                JSONArray cells = colObj.optJSONArray("cells");
                available = available || (cells.length() > rownum);
            }
            if (available) {
                JSONArray startRowStep = new JSONArray();
                startRowStep.put("startRow");
                program.put(startRowStep);
                for( int j = 0; j < nodelists.length(); ++j) {
                    JSONObject colObj = nodelists.optJSONObject(j);
                    JSONArray cells = colObj.optJSONArray("cells");

                    JSONArray makeCellStep = new JSONArray();
                    makeCellStep.put("makeCell");
                    // makeCellStep is added to the program before it is filled; the later puts
                    // change the same array, so the select step and the meta object still appear
                    // in the program.
                    program.put(makeCellStep);

                    // Past the end of a shorter column optJSONObject returns null, which is how
                    // missing cells are skipped.
                    JSONObject cellObj = cells.optJSONObject(rownum);
                    if (cellObj != null) {
                        JSONArray cellNodes = cellObj.optJSONArray("nodes");
                        // Only the first node of a cell is used, and a blank or whitespace-only
                        // xpath leaves the makeCell step empty.
                        JSONObject firstCell = cellNodes.optJSONObject(0);
                        String xpath = firstCell.optString("xpath");
                        if (xpath.matches(".*\\S.*")) {
                            // The resulting step is
                            // ["selectNodeContents",["createRange"],["jquery",xpath]], followed by
                            // a {colid} object that names the column.
                            JSONArray selectStep = new JSONArray();
                            selectStep.put("selectNodeContents");
                            JSONArray createRangeStep = new JSONArray();
                            createRangeStep.put("createRange");
                            selectStep.put(createRangeStep);
                            JSONArray queryStep = new JSONArray();
                            queryStep.put("jquery");
                            queryStep.put(xpath);
                            selectStep.put(queryStep);
                            makeCellStep.put(selectStep);

                            JSONObject meta = new JSONObject();
                            meta.put("colid",colObj.optString("colid"));
                            makeCellStep.put(meta);
                        }
                    }
                }
                JSONArray endRowStep = new JSONArray();
                endRowStep.put("endRow");
                program.put(endRowStep);
            }
            else finished = true;
            rownum++;
        }

        JSONArray endTableStep = new JSONArray();
        endTableStep.put("endTable");
        program.put(endTableStep);
        return program;
    }

    /**
     * Reached by NodeMLAdapter through its mlfactory field; each call builds a new NodeML over the
     * given DOM info.
     */
    @Override
    public NodeML createNodeML(ClientDomInfo cdi)
    {
        return new NodeML(cdi);
    }
    
    
    @Override
    public JSONArray trainModel(JSONArray examples,Map<ATTRIBUTE,Object> metadata) throws Exception {
        // Step 1: get document and accumulated row/column table
        JSONArray dominfo = (JSONArray) metadata.get(ATTRIBUTE.DOMINFO);
        // getData receives a null document here. The metadata must hold DOMINFO as a JSONArray, or
        // the cast above fails.
        Document data = getData(examples,null);
        LogUtil.log(LOGGER,LogUtil.INFO,"data: {0}",new LogUtil(data));
        NodeMLAdapter adapter = new NodeMLAdapter(data,dominfo);
        // Set before run so that the adapter can use this learner as its NodeML factory.
        adapter.mlfactory = this;
        adapter.run();
        JSONObject output = adapter.getOutput();
        LogUtil.log(LOGGER,LogUtil.TRACE,"OUTPUT: {0}",new LogUtil(output));
        JSONArray program = output2program(output);
        LogUtil.log(LOGGER,LogUtil.TRACE,"PROGRAM: {0}",new LogUtil(program));
        return program;
    }
    
    
}
