/*
 * Loads a DOM description, an array of node objects that each carry an xpath, a style map and a
 * features map, and indexes it for the learner. initialization walks the array once. It reduces
 * each node to a "#"-joined string of eleven integer style and feature values, and it fills the
 * xpath-keyed maps and two lists aligned by position. Labels written by xpath through jmap land on
 * the same node objects that the index-based getters read from jarray. Feature lookups take small
 * JSON expressions that can step to neighbouring nodes, and row ids are assigned later by xpath
 * prefix.
 */
package edu.cmu.smartwrap.capstone11;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientDomInfo {
	
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    /**
     * Keyed by xpath. initialization stores an empty string for every node, so getTextForXPath
     * yields "" for loaded xpaths and null for any other.
     */
    public HashMap<String, String> _xpath2text;
    public HashMap<String, String> _xpath2nodeinfo;
    /**
     * _allxpath and _allnodeinfo hold one entry per node in jarray order, so a position in either
     * list is also an index into jarray.
     */
    public ArrayList<String> _allxpath;
    public ArrayList<String> _allnodeinfo;

    /**
     * Filled only by assignRowid2Xpath; getrowid returns -1 for any xpath it never matched.
     */
    public HashMap<String, Integer> _xpath2rowid;
    public JSONObject json = null;
    /**
     * Maps each xpath to the same node object held in jarray, not a copy, so labels written
     * through setLabel are visible to getLabel by index.
     */
    public JSONObject jmap = null;
    public JSONArray jarray = null;

    /**
     * Takes the node array directly. The private constructor runs first so that the maps exist
     * before initialization fills them.
     */
    public ClientDomInfo(JSONArray json)
    {
        this();
        jarray = json;
        initialization();
    }

    /**
     * Takes a wrapper object whose "dom" entry is the node array.
     */
    public ClientDomInfo(JSONObject json)
    {
        this();
        this.json = json;
        initialization();
    }

    private ClientDomInfo() {
        _xpath2text = new HashMap<String, String>();
        _xpath2nodeinfo = new HashMap<String, String>();
        _allxpath = new ArrayList<String>();
        _allnodeinfo = new ArrayList<String>();
        _xpath2rowid = new HashMap<String, Integer>();
    }

    public int extractIntValue(String s)
    {
        // Keeps the number, sign and point included, and drops its fraction, so "12px" gives 12,
        // "-1.5em" gives -1, and a string with no digits throws NumberFormatException.
        String t = s.replaceAll("[^-.\\d]","");
        return (int) Double.parseDouble(t);
    }

    /**
     * Takes element 1 of each [key, value] pair; for example, [["font-size",16],["attr_count",2]]
     * gives [16,2].
     */
    public JSONArray extractValues(JSONArray in)
    {
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) 
            out.put(in.optJSONArray(i).opt(1));
        return out; 
    }

    /**
     * A duplicate xpath adds a second list entry but overwrites the map entries and jmap, so the
     * views keyed by xpath keep only the last node with that xpath.
     */
    public void initialization() {
        // The array constructor has already set jarray; the object constructor leaves it null, so
        // here it is read from "dom".
        if (jarray == null) jarray = (JSONArray) json.opt("dom");
        if (jmap == null) jmap = new JSONObject();

        String[] styleKeys = { "font-size", "color_id", "background-color_id", "font-family_id", "text-align_id", 
                               "text-transform_id", "font-style_id", "word-spacing_id", "font-weight_id" };
        String[] featureKeys = { "child_count", "attr_count" };

        for (int i = 0; i < jarray.length(); i++) {
            JSONObject obj = jarray.optJSONObject(i);

            String xpath = obj.optString("xpath");
            String nodeinfo = "";
            String text = "";
            try {
                JSONObject features = obj.optJSONObject("features");
                JSONObject style = obj.optJSONObject("style");
                LogUtil.log(LOGGER,LogUtil.DEBUG,"FEATURES: {0}",new LogUtil(features));
                LogUtil.log(LOGGER,LogUtil.DEBUG,"STYLE: {0}",new LogUtil(style));
                JSONArray vector = new JSONArray();

                for (String styleKey : styleKeys) {
                    LogUtil.log(LOGGER,LogUtil.TRACE,"STYLE {0}",styleKey);
                    // Every listed key must be present, because a missing one makes opt return
                    // null and the resulting exception is rethrown as an Error, which aborts
                    // construction. A value such as "16px" becomes 16.
                    vector.put(new JSONArray(String.format("[\"%s\",%d]", styleKey, extractIntValue(style.opt(styleKey).toString()))));
                }
                for (String featureKey : featureKeys) {
                    LogUtil.log(LOGGER,LogUtil.TRACE,"FEATURE {0}",featureKey);
                    vector.put(new JSONArray(String.format("[\"%s\",%d]", featureKey, extractIntValue(features.opt(featureKey).toString()))));
                }

                LogUtil.log(LOGGER,LogUtil.DEBUG,"VECTOR: {0}",new LogUtil(vector));
                JSONArray values = extractValues(vector);
                LogUtil.log(LOGGER,LogUtil.DEBUG,"VECTOR1: {0}",new LogUtil(vector));
                // With values [16,3,0,…] this gives "16#3#0#…". The order of styleKeys followed by
                // featureKeys fixes what each position means.
                nodeinfo = values.join("#");
            } catch (Exception ex) {
                throw new Error(ex);
            }
            try {
                jmap.putOpt(xpath, obj);
            } catch (Exception ex) {
                throw new Error(ex);
            }

            _allxpath.add(xpath);
            _allnodeinfo.add(nodeinfo);
            _xpath2text.put(xpath, text);
            _xpath2nodeinfo.put(xpath, nodeinfo);
        }

    }

    /**
     * The xpath must already be loaded, since the node comes from jmap. The labels object is
     * created on first use, and a later call for the same label overwrites its value.
     */
    public void setLabel(String xpath, String label, boolean valence) {
        try {
            JSONObject obj = jmap.optJSONObject(xpath);
            JSONObject labels = obj.optJSONObject("labels");
            if (labels == null) {
                labels = new JSONObject();
                obj.putOpt("labels",labels);
            }
            LogUtil.log(LOGGER,LogUtil.TRACE,"PUTLBL: {0} IN {2}:{1}",label,new LogUtil(labels),xpath);
            labels.putOpt(label,valence);
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    public void setIntLabel(String xpath, String label, int num) {
        try {
            JSONObject obj = jmap.optJSONObject(xpath);
            JSONObject labels = obj.optJSONObject("labels");
            if (labels == null) {
                labels = new JSONObject();
                obj.putOpt("labels",labels);
            }
            LogUtil.log(LOGGER,LogUtil.TRACE,"PUTLBL: {0} IN {2}:{1}",label,new LogUtil(labels),xpath);
            labels.putOpt(label,num);
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    /**
     * Returns false both when the node has no labels and when this label is absent or not a
     * boolean.
     */
    public boolean getLabel(int ix, String label) {
        JSONObject obj = jarray.optJSONObject(ix);
        JSONObject labels = obj.optJSONObject("labels");
        LogUtil.log(LOGGER,LogUtil.TRACE,"LOOKLBL: {0} IN {2}:{3}:{1}",label,new LogUtil(labels),ix,obj.optString("xpath"));
        if (labels == null) return false;
        else return labels.optBoolean(label);
    }

    /**
     * Returns null when there are no labels, or when getInt throws because the label is missing or
     * not numeric, so callers can tell an unset label from 0.
     */
    public Integer getIntLabel(int ix, String label) {
        JSONObject obj = jarray.optJSONObject(ix);
        JSONObject labels = obj.optJSONObject("labels");
        LogUtil.log(LOGGER,LogUtil.TRACE,"LOOKLBL: {0} IN {2}:{3}:{1}",label,new LogUtil(labels),ix,obj.optString("xpath"));
        if (labels == null) return null;
        else try{ return labels.getInt(label); } catch (JSONException je) { return null; }
    }

    public String getXPath(int ix) {
        return getNodeObject(ix).optString("xpath");
    }

    private JSONObject getNodeObject(int ix) {
        return jarray.optJSONObject(ix);
    }

    public int getNodeCount() {
        return jarray.length();
    }

    /**
     * Index-based entry point, and also the target of prec/succ steps; an index outside the node
     * range gives 0, as with prec of node 0.
     */
    public int getFeatureValue(JSONArray featName, int ix) {
        if (ix < 0) return 0;           // could use null or Integer to indicate no value
        if (ix >= jarray.length()) return 0;   // ditto
        JSONObject jobj = jarray.optJSONObject(ix);
        return getFeatureValue(featName,jobj,ix);
    }

    public int getFeatureValue(JSONArray featName, String xpath) {
        JSONObject jobj = jmap.optJSONObject(xpath);
        // The xpath's own position, so prec/succ here resolve against its neighbours.
        return getFeatureValue(featName,jobj,_allxpath.indexOf(xpath));
    }

    /**
     * featName is a small expression. ["style",key] or ["features",key] reads that map's value as
     * an int. ["prec",inner] and ["succ",inner] evaluate inner on the node before or after, and
     * they can nest, so ["prec",["prec",["style","color_id"]]] reads two nodes back. Any other
     * head is logged and yields 10.
     */
    public int getFeatureValue(JSONArray featName, JSONObject jobj, int ix) {
        String head = featName.opt(0).toString();
        JSONObject table = null;
        if (head.equals("prec")) return getFeatureValue(featName.optJSONArray(1),ix-1);
        if (head.equals("succ")) return getFeatureValue(featName.optJSONArray(1),ix+1);
        if (head.equals("style")) table = jobj.optJSONObject("style");
        if (head.equals("features")) table = jobj.optJSONObject("features");
        if (table != null) {
            String key = featName.opt(1).toString();
            // optString gives "" for an absent key, and extractIntValue("") throws
            // NumberFormatException.
            return extractIntValue(table.optString(key));
        }
        LogUtil.log(LOGGER,LogUtil.DEBUG,"LOOKUP: {0} IN {1}",new LogUtil(featName),new LogUtil(jobj));
        return 10;
    }

    /**
     * Produces one value per feature expression, in featureNames order, all evaluated for node ix.
     */
    public JSONArray getFeatureValues(JSONArray featureNames, int ix) {
        JSONArray out = new JSONArray();
        for (int j = 0; j < featureNames.length(); ++j) {
            out.put(getFeatureValue(featureNames.optJSONArray(j),ix));
        }
        return out;
    }

    public int getrowid(String xpath) {
        if (_xpath2rowid.containsKey(xpath))
            return _xpath2rowid.get(xpath);
        else
            return -1;
    }

    public String getTextForXPath(String xpath) {
        return _xpath2text.get(xpath);
    }

    public ArrayList<String> getallpath() {
        return _allxpath;
    }

    public ArrayList<String> getallnodeinfo() {
        return _allnodeinfo;
    }

    public String getNodeInfo(String xpath) {
        return _xpath2nodeinfo.get(xpath);
    }

    /**
     * Each prefix's position in path becomes the row id of every loaded xpath that starts with
     * that prefix. When several prefixes match, the later one wins because its put comes last. For
     * example, ["/t/tr[1]","/t/tr[2]"] gives "/t/tr[2]/td" row 1.
     */
    public void assignRowid2Xpath(ArrayList<String> path) {
        int rowid = 0;
        for (String s:path) {
            for (String xpath: _allxpath) {
                if (isChildPath(s, xpath))
                    _xpath2rowid.put(xpath,rowid);
            }
            rowid++;
        }
    }

    /**
     * A character-prefix test on the strings, not a comparison of path steps; a path counts as its
     * own child.
     */
    public boolean isChildPath(String path1, String path2) {
        return path2.indexOf(path1) == 0;
    }
    

}
