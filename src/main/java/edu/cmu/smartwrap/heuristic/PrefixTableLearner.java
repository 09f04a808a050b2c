/*
 * Learns a table-extraction program from example cells by inferring XPath selectors from where
 * those cells sit in the page. trainModel runs a ModelInterpreter over the examples to fill a
 * column accumulator. For each table it then finds the longest slash-bounded prefix that all cell
 * paths share, uses the next step name as the row selector, and uses each column's common
 * remainder after the row step as a relative column selector. getProgram turns the resulting
 * per-table spec into a nested JSON step list, and getXPath rewrites every row and column selector
 * before it is stored.
 */
package edu.cmu.smartwrap.heuristic;

import edu.cmu.smartwrap.learning.ColWiseAccumulator;
import edu.cmu.smartwrap.learning.ModelInterpreter;
import edu.cmu.smartwrap.learning.ParseTreeAccumulator;
import edu.cmu.smartwrap.learning.ProgramAccumulator;
import edu.cmu.smartwrap.learning.TableLearner;
import edu.cmu.smartwrap.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/** Heuristic prefix table learner. Caution: very ugly! */
public class PrefixTableLearner extends TableLearner {
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    public void init() {
    }

    /**
     * Orders strings by descending length, so the longest path comes first after sorting.
     */
    public class StringLengthComparator implements Comparator<String> {
        public int compare(String o1, String o2) {
            return -1 * Integer.compare(o1.length(), o2.length());
        }
    }

    /**
     * Same as the list version, but trailing slashes are stripped from the result, so
     * "/html/body/" comes back as "/html/body".
     */
    public static String getLongestXPathPrefix(JSONArray xpaths, boolean ignoreSelectors) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < xpaths.length(); i++) {
            list.add(xpaths.optString(i));
        }
        String prefix = getLongestXPathPrefix(list, ignoreSelectors);
        prefix = prefix.replaceAll("/+$", "");
        return prefix;
    }

    /**
     * Grows a prefix of the first path one step at a time and keeps it only while every other path
     * starts with it. With ignoreSelectors true, "/html/body/div[1]/span" and
     * "/html/body/div[2]/span" give "/html/body/". With it false, a step may also end just after
     * '[', giving "/html/body/div[". An empty list fails at get(0), and a single path is returned
     * whole.
     */
    public static String getLongestXPathPrefix(List<String> xpaths, boolean ignoreSelectors) {
        String prefix = "";
        int index = 0;

        LogUtil.log(LOGGER, LogUtil.TRACE, "xpaths: {0}", new LogUtil(xpaths));

        String xpath0 = xpaths.get(0);
        boolean isPrefix = true;
        // Once isPrefix turns false it stays false, so the loop ends at the first mismatch or when
        // the whole first path has been accepted.
        for (int i = 0; isPrefix; ++i) {

            // indexOf returns -1 when nothing is found, so adding 1 turns "not found" into 0,
            // which the check below turns into "take the rest of the path".
            int newIndex = 1 + xpath0.indexOf('/', index);
            if (!ignoreSelectors) {
                int selectorIndex = 1 + xpath0.indexOf('[', index);
                if (selectorIndex > 0) {
                    newIndex = Math.min(newIndex, selectorIndex);
                }
            }
            if (newIndex == 0) {
                newIndex = xpath0.length();
            }

            prefix = xpath0.substring(0, newIndex);
            LogUtil.log(LOGGER, LogUtil.TRACE, "prefix: {0} |{1}|", String.format("%03d", newIndex), prefix);

            // Each pass rechecks every other path against the candidate; the variable i only
            // counts passes.
            for (int j = 1; j < xpaths.size(); ++j) {
                isPrefix = isPrefix && xpaths.get(j).startsWith(prefix);
            }

            if (isPrefix) {
                index = newIndex;
            }

            // Stops the loop when the first path is fully consumed, which also happens when the
            // other paths match it entirely.
            if (index >= xpath0.length()) {
                isPrefix = false;
            }
        }
        for (int j = 0; j < xpaths.size(); ++j) {
            LogUtil.log(LOGGER, LogUtil.TRACE, "postfix: {0} |{1}| |{2}|",
                    String.format("%03d", index),
                    xpaths.get(j).substring(0, index),
                    xpaths.get(j).substring(index)
            );
        }
        // Returns only the last accepted prefix, not the candidate that failed.
        prefix = xpath0.substring(0, index);
        LogUtil.log(LOGGER, LogUtil.TRACE, "longprefix: {0}", prefix);
        return prefix;
    }

    /**
     * Examples must go through the interpreter before the accumulator can report table names,
     * columns and cells. The metadata must hold DOM, DOMINFO and CONFIG under the ATTRIBUTE keys,
     * or the casts fail.
     */
    public JSONArray trainModel(JSONArray examples, Map<ATTRIBUTE, Object> metadata) throws Exception {

        init();

        JSONArray dominfo = (JSONArray)metadata.get(ATTRIBUTE.DOMINFO);
        Document doc = (Document)metadata.get(ATTRIBUTE.DOM);
        JSONObject config = (JSONObject)metadata.get(ATTRIBUTE.CONFIG);

        // get node lists for examples

        LogUtil.log(LOGGER, LogUtil.TRACE, "examples: {0}", new LogUtil(examples));
        LogUtil.log(LOGGER, LogUtil.TRACE, "config: {0}", new LogUtil(config));

        ColWiseAccumulator colAccum = new ColWiseAccumulator(config);
        ParseTreeAccumulator parseAccum = new ParseTreeAccumulator();
        ModelInterpreter interp = new ModelInterpreter(doc, colAccum, parseAccum, new ProgramAccumulator());
        interp.interpret(examples);

        JSONObject spec = new JSONObject();
        JSONArray tableNames = colAccum.getTableNames();
        spec.put("tablenames", tableNames);
        for (int k = 0; k < tableNames.length(); k++) {
            String tableName = tableNames.optString(k);
            JSONObject tspec = new JSONObject();
            spec.putOpt(tableName, tspec);
            JSONObject colwise = colAccum.getColwise(tableName);
            LogUtil.log(LOGGER, LogUtil.TRACE, "colwise: {0}", new LogUtil(colwise));
            JSONArray cells = colAccum.getCellList(tableName);
            LogUtil.log(LOGGER, LogUtil.TRACE, "cells: {0}", new LogUtil(cells));

            // Now, build the table....
            // Collect the cell xpaths, longest first.
            List<String> xpaths = new ArrayList<String>();
            // A cell may be an object with an "xpath" field or a bare path string.
            for (int i = 0; i < cells.length(); i++) {
                JSONObject cellObj = cells.optJSONObject(i);
                if (cellObj != null) {
                    xpaths.add(cellObj.optString("xpath"));
                } else {
                    xpaths.add(cells.optString(i));
                }
            }
            // Longest first, so the path whose remainder sets the row prefix below is the deepest
            // cell.
            Collections.sort(xpaths, new StringLengthComparator());

            // Common prefix shared by all cell xpaths.

            String tablePrefix = getLongestXPathPrefix(xpaths, true);

            JSONArray columns = colwise.optJSONArray("columns");

            String rowPrefix = null;

            if (columns.length() > 0) {
                //
                // Identify prefix.
                //
                String xpath0 = xpaths.get(0).substring(tablePrefix.length());
                LogUtil.log(LOGGER, LogUtil.TRACE, "XPATH0: {0}", xpath0);
                String[] split = xpath0.split("[\\[/]", 2);
                rowPrefix = split[0];
                LogUtil.log(LOGGER, LogUtil.TRACE, "SEL0: {0}", rowPrefix);
            } else {
                rowPrefix = "";
            }

            //
            // Guess the beginning of the row.
            //
            String rowSelector = String.format("%s%s", tablePrefix, rowPrefix);

            // When the row prefix is empty, this removes the trailing slash left by the table
            // prefix.
            rowSelector = rowSelector.replaceFirst("/+$", "");
            rowSelector = getXPath(rowSelector);
            tspec.putOpt("rowSelector", rowSelector);

            // putOpt skips null values, so the keys absent from colwise do not appear in tspec.
            tspec.putOpt("tableid", colwise.optString("tableid", null));
            tspec.putOpt("scrapedURL", colwise.optString("scrapedURL", null));
            tspec.putOpt("label", colwise.optString("label", null));
            tspec.putOpt("childtableid", colwise.optString("childtableid", null));

            tspec.putOpt("columns", columns);
            tspec.putOpt("cells", cells);

            //
            // Guess the columns.
            //
            for (int j = 0; j < columns.length(); j++) {
                List<String> newCol = new ArrayList<String>();
                JSONObject colObj = columns.optJSONObject(j);
                JSONArray nodes = colObj.optJSONArray("nodes");
                // Column nodes, like cells, are either objects with "xpath" or bare strings. Each
                // one must start with the table prefix for the substring below to line up.
                for (int rownum = 0; rownum < nodes.length(); rownum++) {
                    JSONObject nodeObj = nodes.optJSONObject(rownum);
                    String nodeXPath;
                    if (nodeObj != null) {
                        nodeXPath = nodeObj.optString("xpath");
                    } else {
                        nodeXPath = nodes.optString(rownum);
                    }
                    // A row with no cell in this column leaves a gap in its nodes and adds no path.
                    if (nodeXPath.isEmpty()) continue;
                    newCol.add(nodeXPath.substring(tablePrefix.length()));
                }
                LogUtil.log(LOGGER, LogUtil.TRACE, "newCol: {0}", newCol);
                //
                // Divide the column field.
                //
                String suffix = null;
                // A failure here is only logged. suffix then keeps whatever it held: null if the
                // first path failed, or otherwise the first path's suffix.
                try {
                    if (newCol.isEmpty()) {
                        // mark the column as empty
                        colObj.putOpt("empty", true);
                        throw new PrefixException("EMPTY COLUMN");
                    }
                    // Each relative path such as "div[2]/span" splits into its row step "div[2]"
                    // and remainder "span". The row step must start with the row prefix, and every
                    // remainder must equal the first one.
                    for (String xpath : newCol) {
                        String[] split = xpath.split("/", 2);
                        if (!split[0].startsWith(rowPrefix)) {
                            throw new Exception(String.format("NONMATCH PREFIX: |%s| |%s|", split[0], rowPrefix));
                        }
                        if (suffix == null) {
                            if (split.length < 2) {
                                throw new PrefixException("UNSPLIT XPATH");
                            }
                            suffix = split[1];
                            LogUtil.log(LOGGER, LogUtil.TRACE, "SUFFIX: {0}", suffix);
                        } else if (!suffix.equals(split[1])) {
                            throw new Exception(String.format("NONMATCH SUFFIX: |%s| |%s|", split[1], suffix));
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.logException(LOGGER, LogUtil.WARN, ex);
                }

                // Usually gives a row-relative selector such as "./span". The system property
                // use.prefixed.colsel set to "true" puts the row selector in front instead.
                String colSelector = String.format("%s./%s",
                        System.getProperty("use.prefixed.colsel", "false").equals("true") ? rowSelector : "",
                        suffix
                );
                LogUtil.log(LOGGER, LogUtil.TRACE, "COLSEL: {0} //{1}", colSelector, suffix);
                colSelector = colSelector.replaceFirst("/+$", "");
                colSelector = getXPath(colSelector);
                colObj.putOpt("colSelector", colSelector);
            }
        }
        //
        // We have enough to learn a program.  Let's do it!
        //
        return getProgram(spec);
    }

    /**
     * Builds ["begin", per-table steps...]. Each table becomes ["begin", ["startTable", meta],
     * ["defineColumn", def]..., ["reconstructTable", rowSelect, colSelect..., optional matchRows],
     * ["endTable"]].
     */
    public static JSONArray getProgram(JSONObject spec) throws Exception {
        // org.json reads unquoted tokens as strings, and the capitalised ones are placeholders
        // overwritten by put at index 1 or 2.
        JSONArray program = new JSONArray("[begin]");

        JSONArray tableNames = spec.optJSONArray("tablenames");

        for (int k = 0; k < tableNames.length(); k++) {
            String tableName = tableNames.optString(k);
            JSONObject tspec = spec.optJSONObject(tableName);

            List<List<String>> cols = new ArrayList<List<String>>();

            JSONArray tableSteps = new JSONArray("[begin, START]");
            program.put(tableSteps);

            JSONArray startStep = new JSONArray("[startTable]");
            JSONObject meta = new JSONObject();
            startStep.put(meta);
            meta.putOpt("tableid", tspec.optString("tableid", null));
            meta.putOpt("scrapedURL", tspec.optString("scrapedURL", null));
            meta.putOpt("label", tspec.optString("label", null));
            // Replaces the START placeholder, so the defineColumn steps appended later follow the
            // startTable step.
            tableSteps.put(1, startStep);

            JSONArray wrapup = new JSONArray("[reconstructTable, ROWS]");

            JSONArray rowStep = new JSONArray("[selectNodes, ROWSELECTOR]");
            wrapup.put(1, rowStep);
            JSONArray rowSelect = new JSONArray("[query, XPATH]");
            rowSelect.put(1, tspec.optString("rowSelector"));
            rowStep.put(1, rowSelect);

            JSONArray columns = tspec.optJSONArray("columns");
            for (int j = 0; j < columns.length(); j++) {
                List<String> newCol = new ArrayList<String>();
                JSONObject colObj = columns.optJSONObject(j);
                // Columns marked empty by trainModel get neither a defineColumn nor a selectNodes
                // step.
                if (colObj.optBoolean("empty", false)) {
                    continue;
                }
                JSONArray defineStep = new JSONArray("[defineColumn, COLOBJ]");
                LogUtil.log(LOGGER, LogUtil.TRACE, "COLOBJ: {0}", colObj);
                tableSteps.put(defineStep);
                JSONObject defObj = new JSONObject();
                defObj.put("colid", colObj.optString("colid"));
                defObj.put("label", colObj.optString("label"));
                defObj.put("types", colObj.opt("types"));
                defineStep.put(1, defObj);

                JSONArray colStep = new JSONArray("[selectNodes, COLSELECTOR, COLMETA]");
                wrapup.put(colStep);
                JSONArray colSelect = new JSONArray("[query, XPATH]");
                colSelect.put(1, colObj.optString("colSelector"));
                colStep.put(1, colSelect);
                // The same defObj instance is shared by the defineColumn step and this column's
                // selection step.
                colStep.put(2, defObj);
                // cols only gathers empty lists and is used for nothing except the log line below.
                cols.add(newCol);
            }
            LogUtil.log(LOGGER, LogUtil.TRACE, "cols: {0}", cols);

            // optString returns "" for a missing key, so matchRows is added only when a child
            // table id was recorded.
            String childTableId = tspec.optString("childtableid");
            if (childTableId != null && !childTableId.equals("")) {
                JSONArray matchRows = new JSONArray("[matchRows, KIDID]");
                matchRows.put(1, childTableId);
                wrapup.put(matchRows);
            }

            // wrapup is appended after all defineColumn steps, and endTable comes last.
            tableSteps.put(wrapup);
            tableSteps.put(new JSONArray("[endTable]"));
        }
        LogUtil.log(LOGGER, LogUtil.FINE, "program: {0} -> {1}", new LogUtil(spec), new LogUtil(program));
        return program;
    }

    //================================================================
    // Hook for subclasses to rewrite an XPath; identity here.
    //================================================================

    public String getXPath(String input) {
        return input;
    }

    /**
     * Thrown only inside trainModel's column loop, where it is caught and logged like the plain
     * Exceptions beside it.
     */
    public class PrefixException extends Exception {
        public PrefixException(String msg) {
            super(msg);
        }
    }
}
