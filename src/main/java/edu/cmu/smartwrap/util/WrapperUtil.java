/*
 * Turns a JSON wrapper description into a simpler selector structure. The extract methods parse
 * JSON and pick the arrays whose first string is "reconstructTable" out of the "wrapper" field.
 * getWrapper converts one such array into a one-element array holding a base xpathSelector and
 * per-column relative selectors under "attributes". The validity checks go through getWrapper, so
 * a raw wrapper is valid exactly when that conversion gives non-null.
 */
package edu.cmu.smartwrap.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrapperUtil 
{
  public static boolean isValidRawWrapper(JSONArray rawWrapper)
    throws Exception
  {
    if (rawWrapper == null) return false;
    return (getWrapper(rawWrapper) != null);
  }
  
  public static boolean isValidRawWrapper(String json)
    throws Exception
  {
    if (json == null) return false;
    
    JSONArray rawWrapper;
    
    rawWrapper = extractRawWrapper(json);
    return isValidRawWrapper(rawWrapper);
  }
  
  public static void dumpRawWrapperInfo(JSONArray rawWrapper)
  {
    System.out.println("Invalid Wrapper: ");
    System.out.println(rawWrapper);
    
    System.out.println();
  }

  public static JSONArray extractRawWrapper(String json)
    throws Exception
  {
    JSONObject object;
    
    object = new JSONObject(json);
    return extractRawWrapper(object);
  }
  
  /**
   * Returns a non-empty argument as is. Otherwise it returns the object's "scrapedURL"; because
   * optString yields an empty string for a missing key, the result is null when neither is set.
   */
  public static String extractScrapedURL(String url, JSONObject object)
    throws Exception
  {
    // first check argument
    if(url != null && !url.equals("")) {
      return url;
    }
    // if no argument, use existing scrapedURL
    url = object.optString("scrapedURL");
    if(url != null && !url.equals("")) {
      return url;
    }
    
    return null;
  }
  
  /**
   * Expects "wrapper" to hold an array whose element at index 1 lists the steps, and returns the
   * first step whose leading string is "reconstructTable", or null when there is none.
   */
  public static JSONArray extractRawWrapper(JSONObject object)
    throws Exception
  {
    JSONArray steps;
    
    steps = object.optJSONArray("wrapper").optJSONArray(1);
    
    for(int i=0; i < steps.length(); i++) {
      JSONArray metadata;
      String type;
      
      metadata = steps.optJSONArray(i);
      if (metadata == null) continue;
      
      type = metadata.optString(0, "");
      
      if (type.equals("reconstructTable")) {
        return metadata;
      }
    }
    
    return null;
  }

  public static JSONArray extractRawWrappers(String json)
    throws Exception
  {
    JSONObject object;
    
    object = new JSONObject(json);
    return extractRawWrappers(object);
  }
  
  /**
   * Unlike the single-step version, this scans every array inside "wrapper", not only index 1, and
   * collects all reconstructTable steps in order; the result is empty rather than null when none
   * match.
   */
  public static JSONArray extractRawWrappers(JSONObject object)
    throws Exception
  {
    JSONArray wrapper, rawWrappers;
    
    wrapper = object.optJSONArray("wrapper");
    rawWrappers = new JSONArray();
    
    for(int i=0; i < wrapper.length(); i++) {
      JSONArray wrapperDescriptor;
      
      wrapperDescriptor = wrapper.optJSONArray(i);
      if (wrapperDescriptor == null) continue;

      for(int j=0; j < wrapperDescriptor.length(); j++) {
        JSONArray tableDescriptor;
        
        tableDescriptor = wrapperDescriptor.optJSONArray(j);
        if (tableDescriptor == null) continue;
        
        String descriptorType;
        
        descriptorType = tableDescriptor.optString(0, "");
        
        if (descriptorType.equals("reconstructTable")) {
          rawWrappers.put(tableDescriptor);
        }
      }
    }
    
    return rawWrappers;
  }
  
  public static String getWrapperString(JSONArray rawWrapper)
    throws Exception
  {
    return getWrapper(rawWrapper).toString();
  }

  /**
   * In each entry, element 1 is an array holding the selector at position 1. Two-element entries
   * set the base selector, three-element entries add a column, and other lengths are ignored.
   * Example: ["s",["t","//td/b"],{"label":"Price"}] becomes attributes.Price =
   * {"xpathSelector":"./td/b"}.
   */
  public static JSONArray getWrapper(JSONArray rawWrapper)
    throws Exception
  {
    if (rawWrapper == null) return null;
    
    JSONArray wrappers;
    JSONObject wrapper, attributes;
    
    wrappers = new JSONArray();
    wrapper = new JSONObject();
    attributes = new JSONObject();
    
    wrappers.put(wrapper);
    wrapper.put("attributes", attributes);
    
    for(int i=0; i < rawWrapper.length(); i++) {
      JSONArray selectorDescriptor;
      String selector;

      selectorDescriptor = rawWrapper.optJSONArray(i);
      if (selectorDescriptor == null) continue;

      selector = selectorDescriptor.optJSONArray(1).optString(1);

      if (selectorDescriptor.length() == 2) {
        // if xpathSelector is null, then the rawWrapper is invalid
        if (selector.equals("null")) return null;

        // the main/base xpathSelector
        wrapper.putOpt("xpathSelector", selector);
      }

      else if (selectorDescriptor.length() == 3) {
        String colname = null;
        JSONObject selectorMeta, childXpathSelector;

        // xpathSelector for a descendant
        if (selector.equals("//null")) selector = ".";

        selectorMeta = selectorDescriptor.optJSONObject(2);
        
        // prefer label but can use colid
        String label;
        label = selectorMeta.optString("label", "");
        // An empty or missing label falls back to colid, which gives an empty column name if both
        // are absent.
        colname = label.equals("") ? selectorMeta.optString("colid") : label;
        
        childXpathSelector = new JSONObject();
        // selector is in absolute form, but it needs to be in
        // relative form for our purposes, so make relative
        String transformedChildXpathSelector = selector.replace("//", "./");
        childXpathSelector.putOpt("xpathSelector", transformedChildXpathSelector);

        // Columns with the same name overwrite each other, so the last one wins.
        attributes.putOpt(colname, childXpathSelector);
      }
    }

    return wrappers;
  }
}
