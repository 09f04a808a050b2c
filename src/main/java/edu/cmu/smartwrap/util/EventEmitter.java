/*
 * Lets code register handlers under an event name and send JSON payloads to them through one
 * shared instance. Initializing the class creates that instance and then loads the classes listed
 * in the sw.load.classes property, so their own static setup runs at startup.
 */
package edu.cmu.smartwrap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventEmitter
{
	public static interface EventHandler
	{
		public void handleEvent(String eventName, JSONObject event) throws Exception;
	}

	/**
	 * Handlers for a name run in the order on() added them. An exception from one handler
	 * propagates out of emit and skips the handlers after it.
	 */
	public Map<String, List<EventHandler>> handlers = new HashMap<String, List<EventHandler>>();
	
	public void emit(String eventName, JSONArray payload) throws Exception
	{
		// An array is wrapped as the "payload" field, so handlers always receive a JSONObject.
		JSONObject obj = new JSONObject();
		obj.put("payload", payload);
		emit(eventName, obj);
	}
	
	public void emit(String eventName, JSONObject payload) throws Exception
	{
		if (handlers.containsKey(eventName))
		{
			List<EventHandler> hlist = handlers.get(eventName);
			for (EventHandler handler:hlist)
			{
				handler.handleEvent(eventName, payload);
			}
		}
	}
	
	public void on(String eventName, EventHandler handler)
	{
		List<EventHandler> hlist;
		if (handlers.containsKey(eventName))
		{
			hlist = handlers.get(eventName);
		}
		else
		{
			hlist = new ArrayList<EventHandler>();
			handlers.put(eventName, hlist);
		}
		hlist.add(handler);
	}
	
	public static boolean classesLoaded = false;
	
	public static void loadClasses()
	{
		// The flag makes repeat calls do nothing. It is set before loading, so a loaded class that
		// calls back into loadClasses does not load the list again.
		if (classesLoaded) return;
		classesLoaded = true;
		//names of classes to be initialized at startup are read from this property as a JSON array
		try
		{
			String swlc = System.getProperty("sw.load.classes", "[]");
			JSONArray clazzes = new JSONArray(swlc);

			for (int i=0; i<clazzes.length(); i++)
			{
				String clazzName = clazzes.optString(i);
				if (clazzName.equals("")) continue;
				try
				{
					// Class.forName also initializes the class, running its static initializers. A
					// failure for one name is printed and the loop moves on to the next name.
					Class clazz = Class.forName(clazzName);
					System.err.println("STARTUP LAODED: "+clazz);
				}
				catch (Exception ex1)
				{
					ex1.printStackTrace(System.err);
				}			     
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}
	
	public static EventEmitter instance = null;

	public static EventEmitter getInstance()
	{
		return instance;
	}

	static
	{
		// The instance is assigned before loadClasses, so classes initialized there already see it
		// through getInstance.
		instance = new EventEmitter();
		loadClasses();
	}
}
