package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

/**
 * Pseudo-event receiver to decorate an input HTML document
 *    with Microdata attributes
 * Annotates one row of a table (or singular tuple)
 *    with itemscope attribute
 * Annotates fields of a tuple with itemprop attributes
 **/
public class MicrodataLabeler extends ModelDefaultListener{
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    public Document doc = null;
    public JSONObject cols = new JSONObject();

    public MicrodataLabeler(Document doc){
        this.doc=doc;
    }//constructor

    /**
     * Marks the element where the row range starts as an item scope. A missing range is ignored.
     */
    public void rowRange(JSONObject params)throws Exception{
        Range range = (Range)params.opt("rowRange");
        if(range!=null){
            Element elt = (Element)range.getStartContainer();
            elt.setAttribute("itemscope","true");
        }//if
    }//rowRange

    /**
     * The itemprop is the column's label, or its colid when the label is empty, or "property" when
     * the key is absent. defineColumn must have run for this colid first.
     */
    public void cellRange(JSONObject params)throws Exception{
        Range range = (Range)params.opt("cellRange");
        if(range!=null){
            Element elt = (Element)range.getStartContainer();
            JSONObject coldef = cols.optJSONObject(params.opt("colid").toString());
            String propname = coldef.optString("label","property");
            if(propname.equals("")) 
                propname=coldef.optString("colid","property");
            elt.setAttribute("itemprop",propname);
        }//if
    }//cellRange

    /**
     * Stores definitions by colid for later cellRange calls. A repeated colid replaces the earlier
     * definition.
     */
    public void defineColumn(JSONObject params)throws Exception{
        JSONObject def = params.optJSONObject("definition");
        cols.putOpt(def.optString("colid"),def);
    }//defineColumn

}//class MicrodataLabeler
