/*
 * Maps the canonical XPath of each row's start element to "tuple" and of each cell's start element
 * to "field", in one JSONObject kept for the listener's lifetime. Because keys are XPaths, a node
 * reported twice keeps one entry. The map is never cleared, so each endTable printout also holds
 * entries from earlier tables.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

/**
 * Receiver collecting canonical XPaths of rows and cells,
 *    printed as JSON when a table ends
 **/
public class XPathAccumulator extends ModelDefaultListener{
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    public JSONObject cols = new JSONObject();
    public JSONObject xpaths = new JSONObject();
    public PrintStream pw = null;

    public XPathAccumulator(PrintStream pw){
        this.pw=pw;
    }//constructor

    public void rowRange(JSONObject params)throws Exception{
        Range range = (Range)params.opt("rowRange");
        if(range!=null){
            // The range must start on an Element, or the cast throws ClassCastException.
            Element elt = (Element)range.getStartContainer();
            String cxpath = XmlUtil.getCanonicalXPath(elt,true);
            xpaths.putOpt(cxpath,"tuple");
        }//if
    }//rowRange

    /**
     * The cell's colid must have been registered by defineColumn before its cellRange arrives.
     */
    public void cellRange(JSONObject params)throws Exception{
        Range range = (Range)params.opt("cellRange");
        if(range!=null){
            Element elt = (Element)range.getStartContainer();
            JSONObject coldef = cols.optJSONObject(params.opt("colid").toString());
            String propname = coldef.optString("label","property");
            if(propname.equals("")) 
                propname=coldef.optString("colid","property");
            String cxpath = XmlUtil.getCanonicalXPath(elt,true);
            xpaths.putOpt(cxpath,"field");
        }//if
    }//cellRange

    public void defineColumn(JSONObject params)throws Exception{
        JSONObject def = params.optJSONObject("definition");
        cols.putOpt(def.optString("colid"),def);
    }//defineColumn

    public void endTable(JSONObject params)throws Exception{
        // Printed with two-space indentation to the stream given at construction.
        pw.println(xpaths.toString(2));
    }//endTable

}//class XPathAccumulator
