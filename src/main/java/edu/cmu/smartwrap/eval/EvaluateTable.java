/*
 * Command-line entry point that reads a gold table and a test table as JSON arrays, sends them
 * through the shared Dispatcher, and prints each JSONObject result it receives. main takes each
 * location from its option first and from the positional arguments second. It builds and
 * initializes the named evaluators, then fires the gold table before the test table, each
 * addressed to its own recipient class. Any exception during parsing or running prints the stack
 * trace and the usage text, then exits with status 1.
 */
package edu.cmu.smartwrap.eval;

import com.lexicalscope.jewel.cli.ArgumentValidationException;
import com.lexicalscope.jewel.cli.Cli;
import com.lexicalscope.jewel.cli.CliFactory;
import com.lexicalscope.jewel.cli.Option;
import com.lexicalscope.jewel.cli.Unparsed;

import edu.cmu.smartwrap.events.Dispatcher;
import edu.cmu.smartwrap.events.EventRecipient;
import edu.cmu.smartwrap.util.FileSystemUtil;
import edu.cmu.smartwrap.util.LogUtil;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EvaluateTable implements EventRecipient {
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	/**
	 * Names accepted by --eval, matched after upper-casing, so "cellclass" selects CELLCLASS.
	 */
	public enum EVALUATOR {
		CELLCLASS
	}

	public interface Spec {
		@Option(shortName = "e", longName = "eval", description = "required evaluator", minimum=1)
		List<String> getEval();

		@Option(shortName = "g", longName = "gold", description = "location of gold table", defaultToNull = true)
		String getGoldLoc();

		@Option(shortName = "t", longName = "test", description = "location of test table", defaultToNull = true)
		String getTestLoc();

		@Option(shortName = "o", longName = "output", description = "output location", defaultToNull = true)
		String getOutputLoc();

		@Unparsed
		List<String> getArgs();
	}

	public static void main(String[] args) {
		try {
			Spec spec = CliFactory.parseArguments(Spec.class, args);

			// Leftover arguments fill the missing options in the order gold, test, output. poll on
			// an empty list returns null, and the checks below turn that into an error for gold
			// and test.
			LinkedList<String> rest = (LinkedList<String>) spec.getArgs();

			if (null == rest) {
				rest = new LinkedList<>();
			}

			String goldLoc = spec.getGoldLoc();
			if (null == goldLoc) {
				goldLoc = rest.poll();
			}

			String testLoc = spec.getTestLoc();
			if (null == testLoc) {
				testLoc = rest.poll();
			}

			String outputLoc = spec.getOutputLoc();
			if (null == outputLoc) {
				outputLoc = rest.poll();
			}
			// Output falls back to "-" when neither the option nor a third positional argument
			// supplies it.
			if (null == outputLoc) {
				outputLoc = "-";
			}

			if (null == goldLoc) {
				throw new ArgumentValidationException("no gold table provided");
			}

			if (null == testLoc) {
				throw new ArgumentValidationException("no test table provided");
			}

			for (String evalName : spec.getEval()) {
				// An unrecognized name makes valueOf throw, which reaches the catch block and
				// prints usage.
				EVALUATOR eval = EVALUATOR.valueOf(evalName.toUpperCase());
				TableEvaluator tabEval = null;
				switch (eval) {
				case CELLCLASS:
					tabEval = new CellClassificationEval();
					break;
				}
				tabEval.init();
			}

			JSONArray goldTable = new JSONArray(new JSONTokener(FileSystemUtil.getReader(goldLoc)));
			JSONArray testTable = new JSONArray(new JSONTokener(FileSystemUtil.getReader(testLoc)));

			Writer output = FileSystemUtil.getWriter(outputLoc);
			PrintWriter pw = new PrintWriter(output);

			EvaluateTable et = new EvaluateTable(pw);
			Dispatcher dispatcher = Dispatcher.getInstance();

			// The JSONObject.class registration matches the cast in receiveEvent.
			dispatcher.registerListener(et, JSONObject.class, TableEvaluator.class, Object.class);			

			dispatcher.fireEvent(JSONArray.class, goldTable, Object.class, TableEvaluator.GoldRecipient.class);
			dispatcher.fireEvent(JSONArray.class, testTable, Object.class, TableEvaluator.TestRecipient.class);

		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			Cli<Spec> cli = CliFactory.createCli(Spec.class);
			System.err.println(cli.getHelpMessage());
			System.exit(1);
		}
	}

	public PrintWriter writer = null;

	public EvaluateTable(PrintWriter writer) {
		this.writer = writer;
	}

	/**
	 * Prints the result indented by two spaces with no trailing newline, then flushes so the text
	 * is written out immediately.
	 */
	@Override
	public void receiveEvent(Class payloadType, Object payload, Dispatcher dispatcher, Object event) throws Exception {
		JSONObject output = (JSONObject) payload;
		writer.print(output.toString(2));
		writer.flush();
	}

}
