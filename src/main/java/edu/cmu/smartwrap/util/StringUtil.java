/*
 * Replaces ${name} placeholders in a template with values from a JSONObject or Properties, using
 * commons-lang StrSubstitutor.
 */
package edu.cmu.smartwrap.util;

import java.util.Properties;

import org.apache.commons.lang.text.StrSubstitutor;
import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtil
{
	public static String format(String template, JSONObject subs)
	{
		Properties p = new Properties();
		JSONArray names = subs.names();
		// names() is null for an empty object, which this loop guard covers. Values are turned
		// into text with optString, so "${a}-x" with {"a":3} gives "3-x".
		for (int i=0; names!=null && i<names.length(); i++)
		{
			String name = names.optString(i);
			p.put(name, subs.optString(name));
		}
		return format(template, p);
	}

	public static String format(String template, Properties p)
	{
		return StrSubstitutor.replace(template,  p);
	}
}
