/*
 * Renders nested JSON arrays as indented S-expressions, starting each nested list on a new line.
 */
package edu.cmu.smartwrap.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class SexprSerializer
{
	public int indent = 2;
	
	public String serialize(JSONArray list)
	{
		return serialize(list, 0)+"\n";
	}
	
	/**
	 * Each list's first element is written bare and later scalar elements are JSON-quoted. A
	 * nested list is indented indent more spaces. For example, ["add",1,["neg",2]] gives (add "1"
	 * on the first line and   (neg "2")) on the next.
	 */
	private String serialize(JSONArray list, int currentIndent)
	{
		String s = String.format("%"+(1+currentIndent)+"s", "(");
		
		for (int i=0; i<list.length(); i++)
		{
		  JSONArray sublist = list.optJSONArray(i);
		  if (sublist==null)
		  {
			  Object o = list.opt(i);
			  if (i>0)
			  {
				  s=s+JSONObject.quote(o.toString())+" ";
			  }
			  else
			  {
				  s=s+o.toString()+" ";
			  }
		  }
		  else
		  {
			  s=s+"\n";
			  s=s+serialize(sublist, currentIndent+indent);
		  }
		}
		s=s.replaceAll("\\ $", "");
		s=s+")";
		return s;
	}		
	
	
}
