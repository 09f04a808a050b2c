/*
 * Builds a nested JSONArray parse tree from interpreter callbacks: a table array holding row
 * arrays, each holding cell arrays with the cell range's string form. The first table fills the
 * root made in the constructor; a second one wraps the root as ["tables", firstTable], and each
 * later table is appended beside it. startTable must come before startRow and startRow before
 * makeCell, since they append to currentTable and currentRow.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.ranges.Range;

public class ParseTreeAccumulator extends ModelDefaultListener{
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
    public JSONArray root=null;
    public JSONArray currentTable = null;
    public JSONArray currentRow=null;

    public ParseTreeAccumulator(){
        root=new JSONArray();
        root.put("table");
    }//constructor

    public JSONArray getParseTree(){
        return root;
    }//getParseTree

    public void startTable(JSONObject params)throws Exception{
        if(currentTable==null){
            currentTable=root;
        }else{
            String rootSym = root.optString(0);
            // Only the first extra table rewrites root; checking the head symbol keeps a third
            // table from being wrapped again.
            if(rootSym.equals("table")){
                root=new JSONArray();
                root.put("tables");
                root.put(currentTable);
            }//if
            currentTable = new JSONArray();
            currentTable.put("table");
            root.put(currentTable);
        }//else
        // Reset here because this override does not call super.startTable.
        rownum=0;
    }//startTable
    public void startRow(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PARSETREE STARTROW: {0}",params);
        currentRow=new JSONArray();
        currentRow.put("row");
        currentTable.put(currentRow);
    }//startRow
    public void makeCell(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"PARSETREE MAKECELL: {0}",params);
        JSONArray cell=new JSONArray();
        cell.put("cell");        
        Range range = (Range)params.opt("range");
        if(range!=null){
            cell.put(range.toString());
        }//if
        currentRow.put(cell);
    }//makeCell
}//class ParseTreeAccumulator
