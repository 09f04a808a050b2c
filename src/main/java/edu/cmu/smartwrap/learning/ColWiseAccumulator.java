/*
 * Collects the cells produced for each table in three parallel views. The first is a column-wise
 * object per table id whose columns hold one cell per row; the second is a flat list of placed
 * cells; the third is a row-by-row list of cells. Callbacks arrive as startTable, defineColumn,
 * startRow, query and makeCell. A query fills a pending cell with the matched node, its xpath and
 * any image or link found under it, and the next makeCell files that cell under its column and the
 * current row. Addresses are resolved against the table's scrapedURL, and a JSON config decides
 * whether user-action or inferred cells are kept.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ColWiseAccumulator
  extends ModelDefaultListener
{
  public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());


  //  Columnwise format: one object per table id, holding its columns;
  //  each column keeps one cell per row in its "nodes" list.

  public JSONObject          root          = new JSONObject();
  public JSONArray           tableNames    = new JSONArray();
  /**
   * Column-wise objects indexed by table number in startTable order; they are the same objects
   * root holds by table id. colwise is the one currently being filled.
   */
  public JSONArray           colwises      = new JSONArray();
  public JSONObject          colwise       = null;

  public int tablenum = 0;
  public int colnum   = 0;

  /**
   * Cell being assembled: query creates or extends it and makeCell places it. Each call replaces
   * it once it already carries the field that call would set.
   */
  public JSONObject currentCell = null;
  public URL        scrapedURL = null;

  /**
   * Per table id, the cells placed by makeCell, in placement order.
   */
  public JSONObject          cellTree      = new JSONObject();
  public JSONArray           cellList      = null;


  /**
   * Per table id, an array of rows, each an array of the cells placed while that row was current.
   * tableContents and rowContents point at the arrays for the current table and row.
   */
  public JSONObject          contents      = new JSONObject();
  public JSONArray           tableContents = null;
  public JSONArray           rowContents   = null;

  /**
   * Filter settings read by makeCell; the no-argument constructor supplies an empty object, so the
   * defaults apply.
   */
  public JSONObject config = null;

  public XPathExpression extras = null;

  public ColWiseAccumulator() {
    this(new JSONObject());
  }

  public ColWiseAccumulator(JSONObject config) {
    super();
    this.config  = config;
    try {
      // Selects descendant img and a elements of a query result; if compiling fails, extras is
      // left null.
      this.extras = XPathFactory.newInstance().newXPath().compile(".//img|.//a");
    } catch (Exception ex) {
      this.extras = null;
    }
  }

  public void startTable(JSONObject params) throws Exception
  {
    LogUtil.log(LOGGER, LogUtil.TRACE, "COLWISE STARTTABLE: {0}", params);
    // A new table starts fresh containers, replacing earlier entries under the same tableid in
    // root, cellTree and contents, while tableNames and colwises keep both.
    colwise = new JSONObject();
    colwise.putOpt("tableid", params.optString("tableid"));
    colwise.putOpt("label", params.optString("label"));
    colwise.put("columns", new JSONArray());
    colwise.put("colIndices", new JSONObject());

    root.put(params.optString("tableid"), colwise);
    tableNames.put(params.optString("tableid"));

    colwises.put(tablenum, colwise);
    tablenum++;

    colnum = 0;
    
    cellList = new JSONArray();
    cellTree.put(params.optString("tableid"), cellList);

    tableContents = new JSONArray();
    contents.put(params.optString("tableid"), tableContents);

    // An address that java.net.URL rejects is logged and stored as given, and scrapedURL then
    // keeps whatever value it held before, possibly from an earlier table.
    String urlString = params.optString("scrapedURL");
    if (urlString != null) {
      LogUtil.log(LOGGER, LogUtil.TRACE, "COLWISE URLSTRING: |{0}|", urlString);
      try {
        scrapedURL = new URL(urlString);
        colwise.putOpt("scrapedURL", scrapedURL.toString());
      } catch (Exception bogus) {
        LogUtil.log(LOGGER, LogUtil.INFO, bogus);
        colwise.putOpt("scrapedURL", urlString);
      }
    }
    
    colwise.putOpt("parenttableid", params.optString("parenttableid"));
    colwise.putOpt("childtableid", params.optString("childtableid"));
    
    // rownum is inherited from ModelDefaultListener and reset to 0 for each table; makeCell uses
    // it as the row index into each column's nodes.
    rownum = 0;
  }

  /**
   * Appends a column to the current table and records its position in colIndices, so the first
   * colid maps to 0, the second to 1, and so on. Needs startTable first and a definition object in
   * params; a repeated colid adds another column and points colIndices at the newer one.
   */
  public void defineColumn(JSONObject params) throws Exception
  {
    LogUtil.log(LOGGER, LogUtil.TRACE, "COLWISE DEFINECOLUMN: {0}", params);

    JSONObject colObj = params.optJSONObject("definition");
    
    JSONArray colsdata = colwise.optJSONArray("columns");

    JSONObject coldata = new JSONObject();
    coldata.put("label", colObj.optString("label"));
    coldata.put("colid", colObj.optString("colid"));
    coldata.put("types", colObj.opt("types"));

    JSONArray colcells = new JSONArray();
    coldata.put("nodes", colcells);

    colsdata.put(coldata);
    JSONObject colIndices = colwise.optJSONObject("colIndices");
    colIndices.put(colObj.optString("colid"), colnum);
    colnum++;
  }


  public void startRow(JSONObject params) throws Exception
  {
    // The row is added to tableContents at once, so a row that gets no cells still appears as an
    // empty array.
    super.startRow(params);
    rowContents = new JSONArray();
    tableContents.put(rowContents);
  }

  public void makeCell(JSONObject params) throws Exception
  {
    LogUtil.log(LOGGER, LogUtil.TRACE, "COLWISE MAKECELL: {0}", params);
    LogUtil.log(LOGGER, LogUtil.TRACE, "COLWISE SOFAR: {0}", new LogUtil(colwise));
    String colid = params.optString("colid");
    JSONObject colIndices = colwise.optJSONObject("colIndices");
    // An unknown colid gets optInt's default of 0, so its cell lands in the first column.
    int colIndex = colIndices.optInt(colid);
    String cellSource = params.optString("cellSource", null);

    // With the default config, user-action cells are kept and inferred cells are skipped. A
    // skipped cell is placed nowhere, and currentCell is left as it was.
    if (cellSource != null && config != null) {
      if (cellSource.equals("swUserAction")) {
        boolean sendUserAction = config.optBoolean("sendUserAction", true);
        if (! sendUserAction){
          return;
        }
      }

      if (cellSource.equals("swInferred")) {
        boolean sendInferred = config.optBoolean("sendInferred", false);
        if (! sendInferred){
          return;
        }
      }
    }

    JSONArray coldata = colwise.optJSONArray("columns");
    JSONObject column = coldata.optJSONObject(colIndex);

    JSONArray nodes = column.optJSONArray("nodes");

    // Reuse the cell started by a preceding query unless it already belongs to a column
    if (currentCell == null || currentCell.optString("colid", null) != null)
       currentCell = new JSONObject();

    // JSONArray.put at an index pads any gap with nulls, so a column with cells only in rows 0 and
    // 2 gets nodes [cell, null, cell].
    nodes.put(rownum, currentCell);
    cellList.put(currentCell);
    rowContents.put(currentCell);

    currentCell.putOpt("colid", colid);


    // The range text becomes the contents; when query flagged the cell as a src or href attribute,
    // the text is first resolved with absolute.
    if (params.opt("range") != null)  {
      String contents = params.opt("range").toString();
      LogUtil.log(LOGGER, LogUtil.TRACE, "CONTENT0: {0}", contents);

      if (currentCell.optBoolean("resolve", false)) {
        String absolute = absolute(contents);
        LogUtil.log(LOGGER, LogUtil.TRACE, "ABSOLUTE: {0}", absolute);
        contents = absolute;
      }

      LogUtil.log(LOGGER, LogUtil.TRACE, "CONTENT1: {0}", contents);
      currentCell.putOpt("contents", contents);
      currentCell.putOpt("foo", "baz");
    }
  }

  public void query(JSONObject params) throws Exception
  {
    LogUtil.log(LOGGER, LogUtil.TRACE, "COLWISE QUERY: {0}", params);

    // A query on a cell that already has an xpath starts a new cell, so of two queries before one
    // makeCell, only the second cell is placed.
    if (currentCell == null || currentCell.optString("xpath", null) != null)
       currentCell = new JSONObject();

    Node result0 = (Node)params.opt("result");

    if (result0 != null) {
      // Each img sets imageSource and imageAltText, and each a sets linkTarget, all resolved
      // against scrapedURL. With several matches, the last one in the returned list overwrites the
      // earlier ones.
      NodeList extraElts = (NodeList)
        this.extras.evaluate(result0, XPathConstants.NODESET);
      
      for (int i = 0; i < extraElts.getLength(); i++) {
        Element extraElt = (Element) extraElts.item(i);

        if (extraElt.getTagName().equals("img")) {
          String src = extraElt.getAttribute("src");
          currentCell.putOpt("imageSource", absolute(src));
          currentCell.putOpt("imageAltText", extraElt.getAttribute("alt"));
        }
        
        if (extraElt.getTagName().equals("a")) {
          String href = extraElt.getAttribute("href");
          currentCell.putOpt("linkTarget", absolute(href));
        }
      }

      // attribute nodes holding links are resolved against the scraped URL later
      if (result0.getNodeType() == Node.ATTRIBUTE_NODE) {
        boolean resolve = false;
        resolve = resolve || result0.getNodeName().equals("src");
        resolve = resolve || result0.getNodeName().equals("href");
        if (resolve) {
          currentCell.put("resolve", true);
        }
      }
      currentCell.putOpt("node", result0);
    }
    currentCell.putOpt("xpath", params.optString("xpath"));
  }


  /**
   * The address made absolute against the table's scrapedURL; as written when it cannot be, as
   * when there is no scrapedURL to resolve a relative address against.
   */
  public String absolute(String address) {
    try {
      // For a page whose URL path is /a/b.html, "img.png" resolves to /a/img.png on the same host,
      // while an already absolute address keeps its own host and path.
      return new URL(scrapedURL, address).toString();
    } catch (MalformedURLException ex) {
      return address;
    }
  }

  public JSONArray getTableNames() {
    return this.tableNames;
  }

  // This one is useful when you know the tableno of the table you're interested in
  public JSONObject getColwise(int tableno) {
    // Returns null when tableno is out of range.
    return this.colwises.optJSONObject(tableno);
  }

  public JSONObject getColwise(String tableid) {
    return this.root.optJSONObject(tableid);
  }

  // This one is useful only when there's only one table
  public JSONObject getColwise() {
    LogUtil.log(LOGGER, LogUtil.DEBUG, "GETCOLWISE FROM {0}", new LogUtil(root));
    // Zero tables fail here as well as several.
    if (this.root.length() == 1) {
      String tableid = this.root.names().optString(0);
      return getColwise(tableid);
    } else {
      throw new IllegalArgumentException("ambiguous call without explicit tableid " + this.root.names());
    }
  }

  public JSONArray getCellList(String tableid) {
    return this.cellTree.optJSONArray(tableid);
  }

  // This one is useful only when there's only one table
  public JSONArray getCellList() {
    // Same single-table rule as getColwise(), applied to the cell lists.
    if (this.cellTree.length() == 1) {
      String tableid = this.cellTree.names().optString(0);
      return getCellList(tableid);
    } else {
      throw new IllegalArgumentException("ambiguous call without explicit tableid");
    }
  }

  public JSONObject getContents() {
    return this.contents;
  }

  public JSONArray getTableContents(String tableid) {
    return this.contents.optJSONArray(tableid);
  }

  // This one is useful only when there's only one table
  public JSONArray getTableContents() {
    if (this.contents.length() == 1) {
      String tableid = this.contents.names().optString(0);
      return getTableContents(tableid);
    } else {
      throw new IllegalArgumentException("ambiguous call without explicit tableid");
    }
  }



}
