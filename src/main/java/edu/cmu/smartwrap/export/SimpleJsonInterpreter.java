/*
 * Turns a JSON object of tables into a stream of named events and delivers each one to every
 * registered listener through ModelInterpreter.demuxEvent. Each key of the input names a table
 * whose value is an array of rows, and each row is an array of cell objects. The walk fires
 * startTable, then for each row startRow, one makeCell per cell and endRow, and finally endTable.
 */
package edu.cmu.smartwrap.export;

import edu.cmu.smartwrap.learning.ModelInterpreter;
import edu.cmu.smartwrap.learning.ModelInterpreter.ModelEventListener;
import edu.cmu.smartwrap.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleJsonInterpreter {

	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    public static interface Exporter {
        JSONObject getContents() throws Exception;
    }

    public static interface JsonListener extends Exporter, ModelEventListener {
    }

    /**
     * Keyed by the listener's class, so registering a second listener of the same class replaces
     * the first; events reach the listeners in HashMap order, not in the order they were
     * registered.
     */
    public Map<Class, ModelEventListener> listeners = new HashMap<Class, ModelEventListener>();

    public SimpleJsonInterpreter(ModelEventListener... listeners) throws Exception {
        for (ModelEventListener listener : listeners) {
            addListener(listener);
        }
    }

    public void addListener(ModelEventListener listener) {
        LogUtil.log(LOGGER, LogUtil.TRACE, "LISTENERCLAZZ: {0}", listener.getClass());
        this.listeners.put(listener.getClass(), listener);
    }

    public void fireEvent(String eventName) {
        fireEvent(eventName, null);
    }

    /**
     * A listener that throws is logged and skipped, so the remaining listeners still receive the
     * event.
     */
    public void fireEvent(String eventName, JSONObject params) {
        for (ModelEventListener listener : listeners.values()) {
            try {
                ModelInterpreter.demuxEvent(listener, eventName, params);
            }
            catch (Exception ex){
                LogUtil.log(LOGGER, LogUtil.WARN, "MISFIRE: {0}", new LogUtil(ex));
            }
        }
    }

    public void interpret(JSONObject obj) {
        LogUtil.log(LOGGER, LogUtil.WARN, "JSONINTERP: {0}", obj);
        for (String tabid : obj.keySet()) {
            this.fireEvent("startTable");
            JSONArray rows = obj.optJSONArray(tabid);
            for (int rowno=0; rowno<rows.length(); rowno++) {
                // A row that is not a JSON array fires no row events at all; within a row, a cell
                // that is not a JSON object reaches makeCell as null params.
                JSONArray rowContents = rows.optJSONArray(rowno);
                if (rowContents != null) {
                    this.fireEvent("startRow");
                    for (int colno=0; colno<rowContents.length(); colno++) {
                        JSONObject cell = rowContents.optJSONObject(colno);
                        this.fireEvent("makeCell", cell);
                    }
                    this.fireEvent("endRow");
                }
            }
            this.fireEvent("endTable");
        }
    }
}
