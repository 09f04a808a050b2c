/*
 * Gives every ModelInterpreter.ModelEventListener callback a default that only writes params to
 * the trace log, so subclasses override just the events they need. It also keeps rownum, reset to
 * 0 on startTable and incremented on each endRow, so it counts rows finished in the current table.
 * A subclass that overrides either method without calling super loses this count unless it redoes
 * it.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ModelDefaultListener implements ModelInterpreter.ModelEventListener{
    /**
     * Example: a table with three rows reads 0 after startTable and 3 after its last endRow.
     */
    public int rownum=0;
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
    public void startTable(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT STARTTABLE: {0}",params);
        rownum=0;
    }//startTable
    public void endTable(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT ENDTABLE: {0}",params);
    }//endTable
    public void startRow(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT STARTROW: {0}",params);
    }//startRow
    public void endRow(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT ENDROW: {0}",params);
        rownum++;
    }//endRow
    public void makeCell(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT MAKECELL: {0}",params);
    }//makeCell
    public void defineColumn(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT DEFINECOLUMN: {0}",params);
    }//defineColumn
    public void query(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT QUERY: {0}",params);
    }//query
    public void matchRows(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT ROWMATCH: {0}",params);
    }//matchRows
    public void rowRange(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT ROWRANGE: {0}",params);
    }//rowRange
    public void cellRange(JSONObject params)throws Exception{
        LogUtil.log(LOGGER,LogUtil.TRACE,"DEFAULT CELLRANGE: {0}",params);
    }//cellRange
}//class ModelDefaultListener
