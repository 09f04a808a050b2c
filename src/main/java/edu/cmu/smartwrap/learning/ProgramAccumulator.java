/*
 * Records interpreter callbacks as a JSON program of nested arrays, each headed by a step name.
 * root starts as ["begin"]; each startTable appends a new ["begin", ["startTable", meta]] block
 * and points pointer at it, and later callbacks append their steps to that block until the next
 * table. makeCell turns a cell's DOM range into an absolute XPath query step, so SmartwrapWorkflow
 * can interpret the recorded program against the document in a second pass.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ProgramAccumulator extends ModelDefaultListener{
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
    public JSONArray root=null;
    public JSONArray pointer = null;
    public String scrapedURL = null;
    /**
     * Set by matchRows and cleared by the next getProgram, which then marks the first table
     * hidden.
     */
    public boolean reverse=false;

    public ProgramAccumulator()throws Exception{
        root=new JSONArray("[begin]");
    }//constructor

    /**
     * When rows were matched, sets hidden=true on root[1][1][1], the meta object of the first
     * table's startTable step; if no table was recorded, the null lookup throws and the empty
     * catch leaves root as it was.
     */
    public JSONArray getProgram(){
        if(reverse){
            reverse=false;
            LogUtil.log(LOGGER,LogUtil.INFO,"PREREV: {0}",new LogUtil(root));
            try{
                root.optJSONArray(1).optJSONArray(1).optJSONObject(1).putOpt("hidden",true);
            }catch(Exception ex){}
            LogUtil.log(LOGGER,LogUtil.INFO,"POSTREV: {0}",new LogUtil(root));
        }//if
        return root;
    }//getProgram

    public void matchRows(JSONObject params)throws Exception{
        super.matchRows(params);
        reverse=true;
    }//matchRows
    public void startTable(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PROGACC STARTTABLE: {0}",params);
        JSONArray step0 = new JSONArray("[startTable]");
        JSONObject meta = new JSONObject();
        // putOpt skips null values, so tableid, scrapedURL and label appear only when supplied,
        // while hidden is always written as a boolean.
        meta.putOpt("tableid",params.optString("tableid",null));
        meta.putOpt("scrapedURL",params.optString("scrapedURL",null));
        meta.putOpt("label",params.optString("label",null));
        meta.putOpt("hidden",params.optBoolean("hidden",false));
        step0.put(meta);
        // Keeps the latest non-null scrapedURL seen across tables.
        if(params.optString("scrapedURL",null)!=null)
            scrapedURL = params.optString("scrapedURL");
        pointer = new JSONArray("[begin]");
        pointer.put(step0);
        root.put(pointer);        
    }//startTable

    /**
     * endTable, startRow, endRow, defineColumn and makeCell all append to pointer, so each needs
     * an earlier startTable.
     */
    public void endTable(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PROGACC ENDTABLE: {0}",params);
        pointer.put(new JSONArray("[endTable]"));
    }//endTable

    public void startRow(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PROGACC STARTROW: {0}",params);
        pointer.put(new JSONArray("[startRow]"));
    }//startRow
    public void endRow(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PROGACC ENDROW: {0}",params);
        pointer.put(new JSONArray("[endRow]"));
    }//endRow


    public void defineColumn(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PROGACC DEFCOL: {0}",params);
        JSONObject definition = (JSONObject)params.opt("definition");
        JSONArray defStep = new JSONArray("[defineColumn, DEFINITION]");
        // Replaces the placeholder at index 1 with the definition object itself.
        defStep.put(1,definition);
        pointer.put(defStep);
    }//defineColumn


    /**
     * params must carry a "range". The step built is [makeCell, [selectNodeContents,
     * [createRange], [query, xpath]], {colid}], with colid "" when params lack one.
     */
    public void makeCell(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PROGACC MAKECELL: {0}",params);
        Range range = (Range)params.opt("range");
        Node node = range.getCommonAncestorContainer();
        String xpath = getAbsoluteLocationXPath(node);
        JSONArray makeStep = new JSONArray("[makeCell, SELECT]");
        JSONArray selectStep = new JSONArray("[selectNodeContents, [createRange], QUERY]");
        JSONArray queryStep = new JSONArray("[query, XPATH]");
        makeStep.put(1,selectStep);
        selectStep.put(2,queryStep);
        queryStep.put(1,xpath);
        JSONObject meta = new JSONObject();
        meta.putOpt("colid",params.optString("colid"));
        makeStep.put(meta);
        pointer.put(makeStep);
    }//makeCell

    /**
     * Walks up from node to the document, emitting one step per ancestor with a 1-based position
     * among earlier siblings of the same node name. Example: for the second div child of body
     * under html, with html the only like-named child of the document, the result is
     * /html[1]/body[1]/div[2]; the Document node has no parent and contributes "".
     */
    public String getAbsoluteLocationXPath(Node node){
        // A text node's name is "#text", which no XPath step matches; text() selects it.
        String relpath = "/"+(node.getNodeType()==Node.TEXT_NODE ? "text()" : node.getNodeName());
        Node parent = node.getParentNode();
        if(node.getNodeType()==Node.ATTRIBUTE_NODE){
            relpath = String.format("/@%s",node.getNodeName());
            // An Attr has no DOM parent, so the walk continues from its owner element, giving a
            // step such as /@class[1].
            parent=((Attr)node).getOwnerElement();
        }//if
        LogUtil.log(LOGGER,LogUtil.TRACE,"RELPATH: {0}",relpath);
        LogUtil.log(LOGGER,LogUtil.TRACE,"PARENT: {0}",parent);
        String suffix="";
        int relPos=0;
        Node sib = node.getPreviousSibling();
        while(sib!=null){
            // Counting by node name ranks text nodes only among text siblings, which matches
            // text() positions.
            if(sib.getNodeName().equals(node.getNodeName())){
                relPos++;
            }//if
            sib=sib.getPreviousSibling();
        }//while
        if(relPos>=0){
            relPos++;
            suffix=String.format("[%d]",relPos);
        }//if
        if(parent!=null){
            return getAbsoluteLocationXPath(parent)+relpath+suffix; 
        }else{
            return "";
        }//else
    }//getAbsoluteLocationXPath
}//class ProgramAccumulator
