/*
 * Shared helpers for per-thread random numbers, for the smartwrap program kept as JSON in a meta
 * element's content attribute, for page metadata keyed by TableLearner attributes, and for servlet
 * error replies. Most document helpers come in a XOM form and a W3C DOM form that work alike.
 * getProgramMeta finds the element with id smartwrap_program, getProgram parses its content, and
 * setProgram replaces the content and returns the previous program.
 */
package edu.cmu.smartwrap.util;

import edu.cmu.smartwrap.learning.TableLearner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletResponse;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmartwrapUtil
{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	public static void setRandomSeed(long seed)
	{
		// Seeds only the calling thread's generator; other threads keep their own.
		Random rng = getRandom();
		rng.setSeed(seed);
	}

	/**
	 * Each thread has its own generator. When random.seed is set, every thread's generator starts
	 * from that same seed. A generator goes with its thread.
	 */
	public static Map <Thread, Random> rngs = Collections.synchronizedMap(new WeakHashMap<Thread, Random>());
	public static Random getRandom()
	{
		// The check and the put are separate calls, but the key is the current thread, so only
		// that thread ever creates its own entry. Long.getLong treats an unparsable random.seed
		// value as absent.
		if (!rngs.containsKey(Thread.currentThread()))
		{
			Random rng = null;
		    Long seed = Long.getLong("random.seed");
		    if (seed!=null)
		    {
		    	rng = new Random(seed);
		    }
		    else
		    {
		    	rng = new Random();
		    }
		    rngs.put(Thread.currentThread(), rng);
		}
		return rngs.get(Thread.currentThread());
	}

	public static Element getProgramMeta(Document doc)
	{
		Element elt = XmlUtil.getElementById(doc, "smartwrap_program");
		// Returns null when the id belongs to an element that is not meta. The helpers below use
		// the result directly, so they need the meta element to exist.
		if (elt.getLocalName().equals("meta"))
		{
			return elt;
		}
		return null;
	}

	public static org.w3c.dom.Element getProgramMeta(org.w3c.dom.Document doc) throws Exception
	{
		org.w3c.dom.Element elt = XmlUtil.getElementById(doc, "smartwrap_program");
		if (elt.getTagName().equals("meta"))
		{
			return elt;
		}
		return null;
	}

	public static String getProgramText(org.w3c.dom.Document doc) throws Exception
	{
		return getProgramMeta(doc).getAttribute("content");
	}

	public static String getProgramText(Document doc)
	{
		return getProgramMeta(doc).getAttributeValue("content");
	}

	public static JSONArray getProgram(Document doc) throws Exception
	{
		return new JSONArray(getProgramText(doc));
	}

	public static JSONArray getProgram(org.w3c.dom.Document doc) throws Exception
	{
		return new JSONArray(getProgramText(doc));
	}

	public static JSONArray setProgram(org.w3c.dom.Document doc, JSONArray newProg) throws Exception
	{
		// The old program is parsed first, so content that is not a JSON array throws before the
		// document changes.
		JSONArray oldProg = getProgram(doc);
		org.w3c.dom.Element meta = getProgramMeta(doc);
		meta.setAttribute("content", newProg.toString());
		return oldProg;
	}

	public static JSONArray setProgram(Document doc, JSONArray newProg) throws Exception
	{
		JSONArray oldProg = getProgram(doc);
		Element meta = getProgramMeta(doc);
		// The existing content Attribute is removed, and then a new one holding newProg's JSON
		// text is added.
		meta.removeAttribute(
		meta.getAttribute("content"));
		meta.addAttribute(new Attribute("content", newProg.toString()));
		return oldProg;
	}

	public static Map<TableLearner.ATTRIBUTE, Object> getMetadata(org.w3c.dom.Document doc)
	{
		Map<TableLearner.ATTRIBUTE, Object> metadata = new HashMap<TableLearner.ATTRIBUTE, Object>();
		try
		{
			// DOMINFO is set only when a meta element with id bwdominfo holds a JSON array. Lookup
			// or parse failures are logged and leave DOMINFO out.
			org.w3c.dom.Element meta = XmlUtil.getElementById(doc, "bwdominfo");
			if (meta!=null && meta.getTagName().equals("meta"))
			{
				String content = meta.getAttribute("content");
				metadata.put(TableLearner.ATTRIBUTE.DOMINFO, new JSONArray(content));
			}
		}
		catch (Exception ex)
		{
			LogUtil.log (LOGGER, LogUtil.ERROR, new LogUtil(ex));
		}

		// This W3C version also stores the document itself under DOM; the XOM version below does
		// not.
		metadata.put(TableLearner.ATTRIBUTE.DOM, doc);
		return metadata;
	}

	public static Map<TableLearner.ATTRIBUTE, Object> getMetadata(Document doc)
	{
		Map<TableLearner.ATTRIBUTE, Object> metadata = new HashMap<TableLearner.ATTRIBUTE, Object>();
		try
		{
			Element meta = XmlUtil.getElementById(doc, "bwdominfo");
			if (meta!=null && meta.getLocalName().equals("meta"))
			{
				String content = meta.getAttributeValue("content");
				metadata.put(TableLearner.ATTRIBUTE.DOMINFO, new JSONArray(content));
			}
		}
		catch (Exception ex)
		{
			LogUtil.log (LOGGER, LogUtil.ERROR, new LogUtil(ex));
		}

		return metadata;
	}

	public static void sendError(HttpServletResponse response, int statusCode, Throwable error)
	{
		sendError(response, statusCode, error, new JSONObject());
	}

	/**
	 * A "message" field in json replaces the stack trace as the error text. Anything sendError
	 * throws, such as when the response is already committed, is only printed to standard error.
	 */
	public static void sendError(HttpServletResponse response, int statusCode, Throwable error, JSONObject json)
	{
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			if (json.has("message")){
				pw.print(json.optString("message"));
			}
			else
			{
				error.printStackTrace(pw);
			}
			pw.close();
			response.sendError(statusCode, sw.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}

}
