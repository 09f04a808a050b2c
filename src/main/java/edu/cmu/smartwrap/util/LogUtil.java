/*
 * Sets up java.util.logging once when the class loads, and routes java.util.logging Levels onto a
 * commons-logging Log. The static block reads /config/logging.properties from the classpath unless
 * the java.util.logging.config.file property is set. The pattern form of log formats the message
 * only when the target level is enabled. LogUtil instances wrap an object so that XML, JSON and
 * exceptions print in full through toString.
 */
package edu.cmu.smartwrap.util;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DocumentFragment;

public class LogUtil
{
	public static Log LOGGER;
	
	static
	{
		try
		{
			//possibly, clients can set the property before launching the JVM
			if (System.getProperty("java.util.logging.config.file", null)!=null)
			{
				System.err.println ("EXPLICITLY CONFIGURED LOGGING: "+System.getProperty("java.util.logging.config.file"));
			}
			else
			{
				// Any failure while reading this resource is caught below, and the default
				// LogManager configuration stays in place.
				try (InputStream is =
				LogUtil.class.getResourceAsStream ("/config/logging.properties"))
				{
					LogManager.getLogManager().readConfiguration(is);
				}
				// This applies after the file is read, so it overrides whatever level the file
				// gave the "sun" logger.
				Logger.getLogger ("sun").setLevel (Level.INFO);

			}
		}
		catch (Throwable ex)
		{
			//use the default LogManager
			ex.printStackTrace (System.err);
		}
		// Called from this static block, getInvokingClassName returns LogUtil itself.
		LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
	}
	
	public static String getInvokingClassName()
	{
		// Index 0 of the stack trace is this method, so index 1 is its caller. Inside a class's
		// static field initializer that caller is the declaring class, which is how each LOGGER
		// gets its own class name.
		return new Throwable().getStackTrace()[1].getClassName();
	}	
	
	public static void logException(Log logger, Level level, Exception ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		log(logger, level, sw.toString());
	}	

	/**
	 * FINEST goes to trace, FINE and FINER go to debug, INFO goes to info and WARNING goes to
	 * warn. Every other level, including SEVERE and CONFIG, goes to error.
	 */
	public static void log(Log logger, Level level, Object msg)
	{
		if (level==Level.FINEST) {
			logger.trace(msg);
		}
		else
		if (level==Level.FINE || level==Level.FINER) {
			logger.debug(msg);
		}
		else
		if (level==Level.INFO) {
			logger.info(msg);
		}
		else
		if (level==Level.WARNING) {
			logger.warn(msg);
		}
		else{
			logger.error(msg);
		}
	}

	/**
	 * Returns false without formatting when the target level is disabled, and true once the
	 * message has been logged.
	 */
	public static boolean log(Log logger, Level level, String pattern, Object ...params)
	{
		if (level==Level.FINEST)
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(MessageFormat.format(pattern, params));
			}
			else return false;
		}
		else
		if (level==Level.FINE || level==Level.FINER) {
			if (logger.isDebugEnabled())
			{
				logger.debug(MessageFormat.format(pattern, params));
			}
			else return false;
		}
		else
		if (level==Level.INFO) {
			if (logger.isInfoEnabled())
			{
				logger.info(MessageFormat.format(pattern, params));
			}
			else return false;
		}
		else
		if (level==Level.WARNING) {
			if (logger.isWarnEnabled())
			{
				logger.warn(MessageFormat.format(pattern, params));
			}
			else return false;
		}
		else{
			if (logger.isErrorEnabled())
			{
				logger.error(MessageFormat.format(pattern, params));
			}
			else return false;
		}
		return true;
	}

	public static void setLevel(Log logger, Level level)
	{
		// Sets the level on the root java.util.logging logger and on each of its handlers, so it
		// affects every logger that inherits its level from root.
		Logger.getLogger("").setLevel(level);
		Handler handlers[] = Logger.getLogger("").getHandlers();
		for (Handler handler:handlers)
		{
			handler.setLevel(level);
		}
	}

	public static void setLevel(Log logger, String levelName)
	{
		// Level.parse does not know TRACE, so TRACE is accepted here as an alias for FINEST. Any
		// other name that Level.parse rejects throws IllegalArgumentException.
		if (levelName.equals("TRACE")) levelName = "FINEST";
		setLevel(logger, Level.parse(levelName));
	}

	public static Level FINEST = Level.FINEST;
	public static Level FINER = Level.FINER;
	public static Level FINE = Level.FINE;
	public static Level CONFIG = Level.CONFIG;
	public static Level INFO = Level.INFO;
	public static Level WARNING = Level.WARNING;
	public static Level SEVERE = Level.SEVERE;
	
	/**
	 * Commons-logging style aliases. ERROR and FATAL both map to SEVERE, so log() sends both to
	 * error.
	 */
	public static Level TRACE = Level.FINEST;
	public static Level DEBUG = Level.FINE;
	public static Level WARN = Level.WARNING;
	public static Level ERROR = Level.SEVERE;
	public static Level FATAL = Level.SEVERE;
	
	private Object o = null;
	
	public LogUtil(Object o)
	{
		this.o=o;
	}
	
	@Override
	public String toString()
	{
		//XML, JSON and exceptions are rendered in full instead of their default toString
		try
		{
			// Null gives "NULL", and JSON is indented by two spaces. Any other type, or a
			// rendering failure (which is logged), falls back to o.toString().
			if (o==null) return "NULL";
			if (o instanceof Document) return ((Document)o).toXML();
			if (o instanceof Element) return ((Element)o).toXML();
			if (o instanceof org.w3c.dom.Document) return XmlUtil.domToString((org.w3c.dom.Document)o);
			if (o instanceof DocumentFragment) return XmlUtil.domToString((DocumentFragment)o);
			if (o instanceof org.w3c.dom.Element) return XmlUtil.domToString((org.w3c.dom.Element)o);
			if (o instanceof JSONObject) return (((JSONObject)o).toString(2));
			if (o instanceof JSONArray) return (((JSONArray)o).toString(2));
			if (o instanceof Exception) 
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				((Exception)o).printStackTrace(pw);
				pw.close();
				return sw.toString();
			}
		}
		catch (Exception ex)
		{
			log (LOGGER, SEVERE, ex);
		}
		return o.toString();
	}
	
	public static void main (String args[])
	{
		// With two arguments, the second is logged at error as an exception, and the first is
		// still logged at debug afterwards.
		if (args.length>1)
		{
			log (LOGGER, ERROR, new Exception(args[1]));
		}		
		if (args.length>0)
		{
			log (LOGGER, Level.FINE, "{0}", args[0]);
		}
		else
		{	
			// The wrapper goes through the pattern form, so its toString runs only if debug
			// logging is enabled.
			log (LOGGER, Level.FINE, "{0}", new LogUtil(
					Integer.parseInt(System.getProperty("N", "10000000"))));
		}
	}
}
