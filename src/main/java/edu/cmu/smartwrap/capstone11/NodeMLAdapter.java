/*
 * Turns example node xpaths, grouped by column in the data Document, into the learned contents of
 * each column and row of a page described by ClientDomInfo, then writes them out as JSON. When
 * there is more than one column, run first joins each row's examples into one common-parent xpath.
 * A learner expands these into all row bounding boxes, which assign row ids to nodes; run then
 * learns each column's xpaths from its examples. columnLearner labels positives, and the negatives
 * before the first positive, in CDI, then hands CDI and a window feature list to a NodeML from
 * mlfactory. getOutput reads the per-column results and row count that run leaves in the fields.
 */
package edu.cmu.smartwrap.capstone11;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeMLAdapter {
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    /**
     * Must be assigned before run, since each columnLearner call asks it for a new NodeML.
     */
    public NodeMLFactory mlfactory = null;

    public Document data;
    /**
     * Built only by the JSON constructors; the Document-only constructor leaves it null, and run
     * and getOutput both dereference it.
     */
    private ClientDomInfo CDI;
    // column names, one per column
    private ArrayList<String> _COLUMNNAME = new ArrayList<String>();
    // number of rows
    private int _RowCount_ = 0;
    /**
     * Maps a column's index, in Document order, to the xpaths the learner returned for it;
     * getOutputString reads it by the same index.
     */
    private HashMap<Integer, ArrayList<String>> _RESULT = new HashMap<Integer, ArrayList<String>>(); // learning
                                                                                                    // result
    private boolean bOneColumn;

    /**
     * Cache of feature lists keyed by the window size as a decimal string, shared by all instances
     * and filled on the first request for each size.
     */
    private static JSONObject capstoneFeatureMap = new JSONObject();

    public NodeMLAdapter(Document data) {
        this.data = data;
    }
    public NodeMLAdapter(Document data, JSONObject dominfo) {
        this(data);
        CDI = new ClientDomInfo(dominfo);
    }
    public NodeMLAdapter(Document data, JSONArray dominfo) {
        this(data);
        CDI = new ClientDomInfo(dominfo);
    }


    /**
     * Builds, or returns from the cache, the feature spec for a window of wsize nodes, where each
     * entry is a JSON path such as ["style","color_id"]. taglen is wrapped in one "prec" or "succ"
     * level per step from the centre, giving 2*window_edge-1 window entries ordered from farthest
     * preceding to farthest following, then the nine style keys and the two feature keys. For
     * wsize 5, window_edge is 3 and the list holds 5 + 9 + 2 = 16 entries; wsize 9 gives 20.
     */
    public static JSONArray getCapstoneFeatures(int wsize) {
        String key = Integer.toString(wsize);
        JSONArray capstoneFeatures = capstoneFeatureMap.optJSONArray(key);
        if (capstoneFeatures == null) {

            String styleKeys[] = { "font-size",
                                     "color_id",
                                     "background-color_id",
                                     "font-family_id",
                                     "text-align_id",
                                     "text-transform_id",
                                     "font-style_id",
                                     "word-spacing_id",
                                     "font-weight_id",
                                     };
            String featureKeys[] = { "child_count", "attr_count", };

            try {
                capstoneFeatures = new JSONArray();

                // Integer division, so an even size behaves like the odd size below it: wsize 3
                // and 4 both give 2, a three-node window.
                int window_edge = (wsize + 1) / 2;
                Stack<JSONArray> windowFeatures = new Stack<JSONArray>();
                JSONArray wf0 = new JSONArray(String.format("[\"features\",\"%s\"]", "taglen"));
                JSONArray prec = wf0;
                JSONArray succ = wf0;
                windowFeatures.push(wf0);
                // Each pass wraps the previous outer entry once more, so offset 2 yields
                // ["prec",["prec",["features","taglen"]]]; inserting at index 0 and pushing at the
                // end keeps the order from farthest preceding to farthest following.
                for (int offset = 1; offset < window_edge; offset++) {
                    JSONArray prec0 = prec;
                    prec = new JSONArray("[\"prec\"]");
                    prec.put(prec0);
                    JSONArray succ0 = succ;
                    succ = new JSONArray("[\"succ\"]");
                    succ.put(succ0);
                    windowFeatures.add(0, prec);
                    windowFeatures.push(succ);
                }
                // Stack iterates from index 0 upward, not in pop order, so the window order built
                // above is kept.
                for (JSONArray wFeat : windowFeatures) {
                    capstoneFeatures.put(wFeat);
                }

                for (String s : styleKeys) {
                    capstoneFeatures.put(new JSONArray(String.format("[\"style\",\"%s\"]", s)));
                }
                for (String s : featureKeys) {
                    capstoneFeatures.put(new JSONArray(String.format("[\"features\",\"%s\"]", s)));
                }

                capstoneFeatureMap.put(key, capstoneFeatures);
            } catch (Exception ex) {
                // The partly built array is still returned but not cached, so the next call for
                // this size rebuilds it.
                LogUtil.log(LOGGER, LogUtil.INFO, "FEATEX: {0}", new LogUtil(ex));
            }
        }
        return capstoneFeatures;
    }

    /**
     * Fills _COLUMNNAME, _RESULT and, for several columns, _RowCount_ and the row ids in CDI; it
     * must complete before getOutput. Each column element's first child holds the column name and
     * every later child one example cell.
     */
    public void run() throws Exception{
        /*
         * step 1: with more than one column, learn the row bounding boxes from the first-level xpaths
         * and assign a row id to every node; 2: for each column learn the xpaths belonging to it
         */
        NodeList cols = data.getElementsByTagName("column");
        if (cols.getLength() > 1) {
            ArrayList<String> _BboxesPosPath = RowXpathLearner(cols);
            // Window size 5 and prefix "row" give the row boxes their own truth and guess labels,
            // apart from the columns' labels.
            ArrayList<String> _BboxesAllPath = columnLearner(_BboxesPosPath, CDI, 5, "row");
            _RowCount_ = _BboxesAllPath.size();

            // assign rowid to all nodes based on bounding box answer
            CDI.assignRowid2Xpath(_BboxesAllPath);
        } else {
            bOneColumn = true;
        }

        for (int i = 0; i < cols.getLength(); ++i) {
            Node col = cols.item(i);
            NodeList nodes = col.getChildNodes();
            String colname = nodes.item(0).getTextContent();// 取列名字
            _COLUMNNAME.add(colname);
            ArrayList<String> _POSXPATH = new ArrayList<String>();// 初始化POS轮廓为空
            for (int j = 1; j < nodes.getLength(); ++j) {
                Node node = nodes.item(j);// 底层的孩子
                NodeList nestnode = node.getChildNodes();
                // A cell with several children is reduced to the common parent of their texts; the
                // trailing "@" does no harm because String.split drops trailing empty strings.
                if (nestnode.getLength() > 1) {
                    // need to solve this later
                    String neststr = "";
                    for (int k = 0; k < nestnode.getLength(); ++k) {
                        neststr += nestnode.item(k).getTextContent() + "@";
                    }
                    _POSXPATH.add(commonparent(neststr));
                } else {
                    String _tmpxpath = node.getTextContent();
                    // A single space marks an empty cell, the same marker RowXpathLearner uses to
                    // drop rows, so it is not taken as a positive example.
                    if (_tmpxpath.compareTo(" ") != 0) {// need to double check about this judgement..
                        _POSXPATH.add(node.getTextContent());

                    }
                }

            }
            // Columns use window size 9; the result's index matches the column's position in
            // _COLUMNNAME.
            _RESULT.put(i, columnLearner(_POSXPATH, CDI, 9, colname));
        }

    }


    /**
     * Builds the text {"0":[{name:[{"nodes":[{"xpath":…,"text":…}]},…]},…]} by hand, one object
     * per column in order. For several columns it walks row ids 0 to _RowCount_-1 and emits, for
     * each row, only the first node of the column whose row id matches, so rows with no match are
     * skipped and extra nodes in a row are left out. The last row and the last column are written
     * separately so that they carry no trailing comma.
     */
    private String getOutputString() {
        // construct output
        String outstr = "{\"0\":[";
        // write column name first -> corresponding colomn array next

        for (int i = 0; i < _COLUMNNAME.size() - 1; ++i) {
            outstr += "{\"" + _COLUMNNAME.get(i) + "\":[";
            ArrayList<String> nodes_tmp = _RESULT.get(i);
            for (int j = 0; j < _RowCount_ - 1; ++j) {// outer loop for each row
                for (String p : nodes_tmp) {
                    if (CDI.getrowid(p) == j) {

                        outstr += "{\"nodes\":[";// for each node write out xpath and text
                        String txtcontent = CDI.getTextForXPath(p);
                        // The pattern is a regex escape of a line feed, so only line feeds are
                        // removed, carriage returns stay, and JSONObject.quote then escapes the
                        // rest.
                        txtcontent = txtcontent.replaceAll("\\\n", "");// remove newlines
                        outstr += "{\"xpath\":\"" + p + "\",\"text\":" + JSONObject.quote(txtcontent) + "}]},";// end nodes
                        break;
                    }
                }

            }
            for (String p : nodes_tmp) {
                if (CDI.getrowid(p) == _RowCount_ - 1) {
                    outstr += "{\"nodes\":[";// for each node write out xpath and text
                    String txtcontent = CDI.getTextForXPath(p);
                    txtcontent = txtcontent.replaceAll("\\\n", "");// remove newlines
                    outstr += "{\"xpath\":\"" + p + "\",\"text\":" + JSONObject.quote(txtcontent) + "}]}";// end nodes

                    break;
                }
            }
            outstr += "]},";
        }
        // With one column the loop above runs zero times and all output comes from here.
        outstr += "{\"" + _COLUMNNAME.get((_COLUMNNAME.size() - 1)) + "\":[";
        ArrayList<String> nodes_tmp = _RESULT.get((_COLUMNNAME.size() - 1));
        // for last column
        if (!bOneColumn) {
            for (int j = 0; j < _RowCount_ - 1; ++j) {// outer loop for each row
                for (String p : nodes_tmp) {
                    if (CDI.getrowid(p) == j) {
                        outstr += "{\"nodes\":[";// for each node write out xpath and text
                        String txtcontent = CDI.getTextForXPath(p);
                        txtcontent = txtcontent.replaceAll("\\\n", "");// remove newlines
                        outstr += "{\"xpath\":\"" + p + "\",\"text\":" + JSONObject.quote(txtcontent) + "}]},";// end nodes
                        break;
                    }

                }
            }
            for (String p : nodes_tmp) {
                if (CDI.getrowid(p) == (_RowCount_ - 1)) {
                    outstr += "{\"nodes\":[";// for each node write out xpath and text
                    String txtcontent = CDI.getTextForXPath(p);
                    txtcontent = txtcontent.replaceAll("\\\n", "");// remove newlines
                    outstr += "{\"xpath\":\"" + p + "\",\"text\":" + JSONObject.quote(txtcontent) + "}]}";// end nodes
                    break;
                }

            }
        } else {// with one column every node is its own row

            // Overwrites the row count so that, for example, three learned nodes become rows 0 to
            // 2, in the order the learner returned them.
            _RowCount_ = nodes_tmp.size();
            for (int j = 0; j < _RowCount_ - 1; j++) {
                outstr += "{\"nodes\":[";
                String txtcontent = CDI.getTextForXPath(nodes_tmp.get(j));
                txtcontent = txtcontent.replaceAll("\\\n", "");
                outstr += "{\"xpath\":\"" + nodes_tmp.get(j) + "\",\"text\":" + JSONObject.quote(txtcontent) + "}]},";

            }

            outstr += "{\"nodes\":[";
            String txtcontent = CDI.getTextForXPath(nodes_tmp.get(_RowCount_ - 1));
            txtcontent = txtcontent.replaceAll("\\\n", "");
            outstr += "{\"xpath\":\"" + nodes_tmp.get(_RowCount_ - 1) + "\",\"text\":" + JSONObject.quote(txtcontent) + "}]}";

        }
        // end last column
        outstr += "]}";// end all columns
        outstr += "]}";// end level0
        return outstr;
    }

    /**
     * Parses the hand-built string, so it needs a completed run and column names that are valid
     * inside a JSON string.
     */
    public JSONObject getOutput() throws Exception {
        return new JSONObject(getOutputString());
    }

    /**
     * Joins the array's entries with "@" and applies the string form, giving their longest shared
     * leading steps.
     */
    public static String commonparent(JSONArray xpaths) throws Exception {
        String s = xpaths.optString(0);
        for (int i = 1; i < xpaths.length(); i++) {
            s += "@" + xpaths.optString(i);
        }
        return commonparent(s);
    }

    /**
     * Returns the steps shared by all "@"-separated paths up to the first step where any differ.
     * For example, "/html/body/div[1]/a@/html/body/div[2]/a" splits into
     * ["","html","body","div[1]","a"] pairs, differs at index 3 and gives "/html/body". A single
     * path, or paths that agree over the shortest length, such as a path and its ancestor, give
     * those shared steps whole: the shortest path.
     */
    public static String commonparent(String s) {// 传入新的轮廓
        // then compare with all paths, get commonparent
        LogUtil.log(LOGGER, LogUtil.DEBUG, "COMMONPARENT: {0}", s);
        String result = "";
        String data[] = s.split("@");
        ArrayList<String[]> tokens = new ArrayList<String[]>();
        // Start value above any real step count; the loop lowers it to the shortest path's length,
        // so index i below stays in range for every path.
        int minlen = 999999;
        int len = 0;
        for (int i = 0; i < data.length; ++i) {// line by line get old xpaths
            // 得到单行xpath的词串
            tokens.add(data[i].split("/"));
            len = tokens.get(i).length;
            // find shortest branch
            if (len < minlen) {
                minlen = len;
            }
        }

        int pos = minlen; // position of the first differing step, or minlen if none differs

        boolean bDif;
        // Comparing adjacent pairs is enough: if every neighbour agrees at step i, all paths agree
        // there.
        for (int i = 0; i < minlen; ++i)
        // each par
        {
            bDif = false;
            for (int j = 0; j < tokens.size() - 1; ++j) {

                String[] s1 = tokens.get(j);
                String[] s2 = tokens.get(j + 1);
                if (s1[i].compareTo(s2[i]) != 0) {
                    bDif = true;
                    break;
                }
            }

            if (bDif) {
                pos = i;
                break;
            }
        }
        // Rebuilds the result from the first path's first pos steps; its leading empty token,
        // which comes from the leading slash, turns back into the opening "/".
        String s1[] = tokens.get(0);
        for (int i = 0; i < (pos - 1); ++i) {
            result += (s1[i] + "/");
        }
        result += s1[pos - 1];
        return result;
    }

    // get bounding box xpaths for the rows
    private ArrayList<String> RowXpathLearner(NodeList cols) {
        // Maps each column index to its example xpaths in Document order, skipping the name child,
        // so entry i of every list stands for the same row; rownum ends as the example count of
        // the last column.
        HashMap<Integer, ArrayList<String>> rowmap = new HashMap<Integer, ArrayList<String>>();// row,nodes in this row[by col0,col1...]
        int rownum = 0;
        int colnum = cols.getLength();

        for (int i = 0; i < cols.getLength(); ++i) {
            Node col = cols.item(i);
            NodeList nodes = col.getChildNodes();
            ArrayList<String> _POSXPATH = new ArrayList<String>();// 初始化POS轮廓为空
            rownum = 0;
            for (int j = 1; j < nodes.getLength(); ++j) {
                rownum++;
                Node node = nodes.item(j);// 底层的孩子
                _POSXPATH.add(node.getTextContent());
            }
            rowmap.put(i, _POSXPATH);
            // should add exception here since some table may be inequal for evry row
        }
        // convert and store xpaths in each row

        LogUtil.log(LOGGER, LogUtil.TRACE, "ROWMAP: {0} -> {1}", new LogUtil(cols), rowmap);

        ArrayList<String> paths_per_row = new ArrayList<String>();

        // Each row's cells are joined across columns and reduced to their common parent:
        // "/html/body/table/tr[1]/td[1]@/html/body/table/tr[1]/td[2]@" differs at the td step and
        // yields "/html/body/table/tr[1]".
        for (int i = 0; i < rownum; ++i) {
            String _str = "";
            boolean bDirtyRow = false;
            for (int j = 0; j < colnum; ++j) {
                ArrayList<String> tmp = rowmap.get(j);
                _str += tmp.get(i) + "@";
                if (tmp.get(i).compareTo(" ") == 0)
                // which mean any one of the col is empty,totally with structural difference,record it
                {
                    bDirtyRow = true;
                }
            }
            if (!bDirtyRow) {
                paths_per_row.add(_str);
            }
        }
        LogUtil.log(LOGGER, LogUtil.TRACE, "PATHS_PR: {0}", paths_per_row);
        ArrayList<String> xpathForBoundingBox = getXPathForBBox(paths_per_row);
        LogUtil.log(LOGGER, LogUtil.TRACE, "XPATH4BB: {0}", xpathForBoundingBox);
        return xpathForBoundingBox;
    }

    /**
     * One bounding-box xpath per kept row, in row order.
     */
    private ArrayList<String> getXPathForBBox(ArrayList<String> paths) {

        ArrayList<String> result = new ArrayList<String>();
        for (String s : paths) {
            result.add(commonparent(s));
        }
        return result;
    }

    /**
     * Looks up the cached feature list for wsize, logs it and delegates.
     */
    private ArrayList<String> columnLearner(
      ArrayList<String> positive_path,
      ClientDomInfo cdi,
      int wsize,
      String prefix) {
        JSONArray features = getCapstoneFeatures(wsize);
        LogUtil.log(LOGGER, LogUtil.INFO, "CAPSTONEFEATURES: {1}:: {0}", new LogUtil(features), wsize);
        return columnLearner(positive_path, cdi, features, prefix);
    }

    /**
     * Positives get truth:prefix:positive, paths of getallpath before the first positive get
     * truth:prefix:negative, and every path's guess:prefix int label is reset to 0. positive_path
     * must hold at least one entry, and if its first entry is not in all_path, every path becomes
     * a negative.
     */
    private ArrayList<String> columnLearner(
      ArrayList<String> positive_path,
      ClientDomInfo cdi,
      JSONArray features,
      String prefix) {
        ArrayList<String> negative_path = new ArrayList<String>();
        ArrayList<String> all_path = cdi.getallpath();
        ArrayList<String> all_nodeinfo = cdi.getallnodeinfo();
        ArrayList<String> all_posnodeinfo = new ArrayList<String>();

        for (String s : positive_path) {
            all_posnodeinfo.add(cdi.getNodeInfo(s));
            cdi.setLabel(s, String.format("truth:%s:positive", prefix), true);
        }
        boolean foundFirst = false;
        for (String s : all_path) {
            if (!foundFirst) {
                if (s.compareTo(positive_path.get(0)) != 0) {
                    negative_path.add(s);
                    cdi.setLabel(s, String.format("truth:%s:negative", prefix), true);
                } else {
                    foundFirst = true;
                }
            }
            cdi.setIntLabel(s, String.format("guess:%s", prefix), 0);
        }

        // The map only feeds the trace log below and plays no part in learning.
        Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        map.put("ALL", all_path);
        map.put("NEGS", negative_path);
        map.put("POSS", positive_path);
        map.put("ALLINFO", all_nodeinfo);
        map.put("POSINFO(ignored)", all_posnodeinfo);

        for (String key : map.keySet()) {
            LogUtil.log(LOGGER, LogUtil.TRACE, "KEY: {0}\nVALUE: {1}", key, map.get(key));
        }

        // The per-path trace loop runs only when the header log call returns true.
        if (LogUtil.log(LOGGER, LogUtil.TRACE, "PATHS {0}", all_path.size())) {
            for (String path : all_path) {
                Boolean pos = (positive_path.indexOf(path) >= 0);
                Boolean neg = (negative_path.indexOf(path) >= 0);
                LogUtil.log(LOGGER, LogUtil.TRACE, "PATH: {0} {1} {2}", pos, neg, path);
            }
        }



        // A fresh NodeML per call, over the labels just set.
        NodeML nodeml = mlfactory.createNodeML(cdi);

        return nodeml.predictNode(cdi, features, prefix);
    }

}
