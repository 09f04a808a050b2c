/*
 * Scores a test table against a gold table through Dispatcher events. Two inner recipients each
 * collect one table, as a JSONArray or as a JSON file. Once both are present, evaluate compares
 * them, clears both and fires the result as a JSONObject event. The evaluator itself is registered
 * for those JSONObject events and appends each result to points. A CLOSE or FLUSH stream token
 * makes it fire aggregate(points) onward. init must run first so the three listeners are
 * registered.
 */
package edu.cmu.smartwrap.eval;

import edu.cmu.smartwrap.events.Dispatcher;
import edu.cmu.smartwrap.events.EventRecipient;
import edu.cmu.smartwrap.util.LogUtil;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class TableEvaluator implements EventRecipient {

	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	/**
	 * Holds one incoming table and the URL of the file it came from, if any.
	 */
	public class TableRecipient implements EventRecipient {
		public JSONArray table = null;
		public String source = null;

		@Override
		public void receiveEvent(final Class payloadType, final Object payload, final Dispatcher dispatcher, final Object event) throws Exception {
			if(payloadType == JSONArray.class)
				table = (JSONArray)payload;
			if(payloadType == File.class) {
				final File f = (File)payload;
				// The file's URL becomes source, and evaluate(TableRecipient, TableRecipient)
				// copies it into the result.
				source = f.toURI().toURL().toString();
				try (FileReader reader = new FileReader(f)) {
					table = new JSONArray(new JSONTokener(reader));
				}
				
			}
			// Every arrival tries to evaluate. If the other table has not come yet, evaluate
			// throws and the exception is only logged at TRACE, so the first table of a pair
			// simply waits.
			if(table != null)
				try {
					evaluate();
				} catch(final Exception ex) {
					LogUtil.log(LOGGER, LogUtil.TRACE, ex);
				}
		}

		public void clear() {
			source = null;
			table = null;
		}
	}
	public class GoldRecipient extends TableRecipient {}
	public class TestRecipient extends TableRecipient {}

	public TableRecipient goldReceiver = new GoldRecipient();
	public TableRecipient testReceiver = new TestRecipient();
	
	/**
	 * Each recipient is registered with its own class as the final argument, and the evaluator is
	 * registered for JSONObject payloads with TableEvaluator.class, matching what evaluate fires.
	 */
	public void init() {
		final Dispatcher dispatcher = Dispatcher.getInstance();
		dispatcher.registerListener(goldReceiver, Object.class, Object.class, GoldRecipient.class);
		dispatcher.registerListener(testReceiver, Object.class, Object.class, TestRecipient.class);
		dispatcher.registerListener(this, JSONObject.class, TableEvaluator.class, TableEvaluator.class);
	}

	public abstract JSONObject evaluate(final JSONArray goldRows, final JSONArray testRows) throws Exception;
	/**
	 * Subclasses supply the comparison; this overload adds goldSource and testSource only for
	 * tables read from files.
	 */
	public JSONObject evaluate(final TableRecipient goldTable, final TableRecipient testTable) throws Exception {
		final JSONObject eval = evaluate(goldTable.table, testTable.table);
		if(goldTable.source != null)
			eval.put("goldSource", goldTable.source);
		if(testTable.source != null)
			eval.put("testSource", testTable.source);
		return eval;
	}
	public abstract JSONObject aggregate(List<JSONObject> results) throws Exception;
	
	/**
	 * Both tables are cleared after scoring, so the next pair starts empty and one table is never
	 * scored twice.
	 */
	public void evaluate() throws Exception {
		final Dispatcher dispatcher = Dispatcher.getInstance();
		if(goldReceiver.table == null)
			throw new Exception ("MISSING GOLD TABLE");
		if(testReceiver.table == null)
			throw new Exception ("MISSING TEST TABLE");
		final JSONObject eval = evaluate(goldReceiver, testReceiver);
		goldReceiver.clear();
		testReceiver.clear();
		dispatcher.fireEvent(JSONObject.class, eval, TableEvaluator.class, TableEvaluator.class);
	}

	
	/**
	 * Grows with every result and is never cleared, so each aggregate covers all results received
	 * so far, including those already aggregated at an earlier FLUSH.
	 */
	public List<JSONObject> points = new ArrayList<JSONObject>();
	
	
	@Override
	public void receiveEvent(final Class payloadType, final Object payload, final Dispatcher dispatcher, final Object event) throws Exception {
		if(payloadType == JSONObject.class) {
			final JSONObject point = (JSONObject)payload;
			points.add(point);
			LogUtil.log(LOGGER, LogUtil.INFO, "point: {0}", new LogUtil(point));
			LogUtil.log(LOGGER, LogUtil.TRACE, "points: {0}", points);
			return;
		}
		if(payloadType == Dispatcher.STREAM_TOKEN.class) {
			final Dispatcher.STREAM_TOKEN token = (Dispatcher.STREAM_TOKEN)payload;
			// Stream tokens other than CLOSE and FLUSH fall through to the "ignoring" log below.
			if(token == Dispatcher.STREAM_TOKEN.CLOSE || token == Dispatcher.STREAM_TOKEN.FLUSH) {
				final JSONObject agg = aggregate(points);
				dispatcher.fireEvent(JSONObject.class, agg, TableEvaluator.class, OutputStream.class);
				return;
			}
		}
		LogUtil.log(LOGGER, LogUtil.INFO, "ignoring unknown payload type {0}:: {1}", payloadType, payload);
	}

}
