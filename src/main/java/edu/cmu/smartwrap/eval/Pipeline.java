/*
 * Runs a whole experiment over a directory of input files by registering stages as listeners on
 * the shared Dispatcher and then driving them with events. main registers the evaluators, a gold
 * ApplyModel, ForgetLabels, LearnTable and a test ApplyModel before firing one File event per
 * matching input. Once all files are sent, it fires a CLOSE stream token. The Pipeline instance
 * writes each JSONObject result to the output. When cleanup is enabled, it also collects File
 * events coming from FileSystemUtil and marks those files for deletion when a result is written.
 */
package edu.cmu.smartwrap.eval;

import com.lexicalscope.jewel.cli.ArgumentValidationException;
import com.lexicalscope.jewel.cli.Cli;
import com.lexicalscope.jewel.cli.CliFactory;
import com.lexicalscope.jewel.cli.Option;
import com.lexicalscope.jewel.cli.Unparsed;

import edu.cmu.smartwrap.events.Dispatcher;
import edu.cmu.smartwrap.events.EventRecipient;
import edu.cmu.smartwrap.learning.ApplyModel;
import edu.cmu.smartwrap.learning.ForgetLabels;
import edu.cmu.smartwrap.learning.LearnTable;
import edu.cmu.smartwrap.util.FileSystemUtil;
import edu.cmu.smartwrap.util.LogUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class Pipeline implements EventRecipient {
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	public interface Spec {

		@Option(shortName = "o", longName = "output", description = "where to place output", defaultValue = "-")
		public String getOutputLoc();

		@Option(shortName = "i", longName = "input", description = "where to find input", defaultToNull = true)
		public File getInputDir();

		@Option(shortName = "p", longName = "pattern", description = "regexp for finding input files", defaultValue = ".*")
		public String getPattern();

		@Option(shortName = "t", longName = { "transitional", "tmp" }, description = "where to create transitory files", defaultToNull = true)
		public File getTmpDir();

		@Option(shortName = "c", longName = "cleanup", description = "inhibit cleanup of transitory files")
		public boolean getInhibitCleanup();

		@Option(shortName = "r", longName = "recursive", description = "inhibit recursive search for input files")
		public boolean getInhibitRecursion();

		@Option(shortName = "a", longName = "algorithm", description = "what algorithm to use", defaultToNull = true)
		public String getAlgorithm();

		@Option(shortName = "n", longName = { "rows", "nrows" }, description = "how many rows to use for training", defaultValue = "2")
		public int getRowCount();

		@Option(shortName = "e", longName = "eval", description = "required evaluator", minimum = 1)
		List<String> getEval();

		@Unparsed
		List<String> getArgs();
	}

	public static void main(String[] args) {
		try {
			Spec spec = CliFactory.parseArguments(Spec.class, args);

			Pipeline p = new Pipeline(spec.getOutputLoc());
			Dispatcher dispatcher = Dispatcher.getInstance();

			// Cleanup is on unless -c is given, and only then does p receive the File events from
			// FileSystemUtil that fill cleanupFiles.
			boolean cleanup = !spec.getInhibitCleanup();
			if (cleanup) {
				dispatcher.registerListener(p, File.class, Object.class, FileSystemUtil.class);
			}

			boolean recurse = !spec.getInhibitRecursion();

			Pattern pattern = Pattern.compile(spec.getPattern());
			File inputDir = spec.getInputDir();

			if (null == inputDir) {
				throw new ArgumentValidationException("no input directory provided");
			}

			// Without -t, the system temporary directory is used. It is found as the parent of a
			// throwaway temp file, which is itself deleted on exit.
			File tmpDir = spec.getTmpDir();
			if (null == tmpDir) {
				File tmpFile = File.createTempFile("blah", "txt");
				tmpDir = tmpFile.getParentFile();
				tmpFile.deleteOnExit();
			}

			for (String evalName : spec.getEval()) {
				EvaluateTable.EVALUATOR eval = EvaluateTable.EVALUATOR.valueOf(evalName.toUpperCase());
				TableEvaluator tabEval = null;
				switch (eval) {
				case CELLCLASS:
					tabEval = new CellClassificationEval();
					break;
				}
				tabEval.init();
				// Evaluators are registered for stream tokens from Pipeline.class, the same pair
				// the CLOSE event after the file loop uses.
				dispatcher.registerListener(tabEval, Dispatcher.STREAM_TOKEN.class, Pipeline.class, Object.class);
				dispatcher.registerListener(p, JSONObject.class, TableEvaluator.class, OutputStream.class);
			}

			// goldApply and forgetter are registered under File.class and Pipeline.class, the pair
			// each per-file fireEvent below uses. learner is registered under ForgetLabels.class
			// and testApply under LearnTable.class.
			ApplyModel goldApply = new ApplyModel(TableEvaluator.GoldRecipient.class, "{0}", "json", "goldTable");
			goldApply.outputDir = tmpDir;
			dispatcher.registerListener(goldApply, File.class, Pipeline.class, Object.class);

			// The head value of 2 in the literal is overwritten by -n, whose default is also 2.
			JSONObject forgetConfig = new JSONObject("{head: 2}");
			forgetConfig.put("head", spec.getRowCount());
			ForgetLabels forgetter = new ForgetLabels(forgetConfig, "{0}", null, "examples");
			forgetter.outputDir = tmpDir;
			dispatcher.registerListener(forgetter, File.class, Pipeline.class, Object.class);

			LearnTable learner = new LearnTable(spec.getAlgorithm(), "{0}", null, "model");
			learner.outputDir = tmpDir;
			dispatcher.registerListener(learner, File.class, ForgetLabels.class, Object.class);

			ApplyModel testApply = new ApplyModel(TableEvaluator.TestRecipient.class, "{0}", "json", "testTable");
			testApply.outputDir = tmpDir;
			dispatcher.registerListener(testApply, File.class, LearnTable.class, Object.class);

			for (File goldFile : FileSystemUtil.findFiles(inputDir, pattern, recurse)) {
				LogUtil.log(LOGGER, LogUtil.INFO, "GOLDFILE: {0}", goldFile);
				dispatcher.fireEvent(File.class, goldFile, Pipeline.class);
			}

			// Fired once, after events for every input file have been sent.
			dispatcher.fireEvent(Dispatcher.STREAM_TOKEN.class, Dispatcher.STREAM_TOKEN.CLOSE, Pipeline.class);

		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			Cli<Spec> cli = CliFactory.createCli(Spec.class);
			System.err.println(cli.getHelpMessage());
			System.exit(1);
		}
	}

	public Writer out;

	public Pipeline(String outputLoc) throws Exception {
		this.out = FileSystemUtil.getWriter(outputLoc);
	}

	/**
	 * Branches on payloadType. JSONObject results are printed with two-space indentation and a
	 * newline, File payloads are only recorded, and anything else is logged and dropped. Recorded
	 * files are marked deleteOnExit, so they remain available until the JVM exits, and each new
	 * result marks the whole list again.
	 */
	@Override
	public void receiveEvent(Class payloadType, Object payload, Dispatcher dispatcher, Object event) throws Exception {
		if (payloadType == JSONObject.class) {
			PrintWriter pw = new PrintWriter(out);
			pw.println(((JSONObject) payload).toString(2));
			pw.flush();
			for (File cleanupFile : cleanupFiles) {
				cleanupFile.deleteOnExit();
			}
			return;
		}
		if (payloadType == File.class) {
			File f = (File) payload;
			cleanupFiles.add(f);
			return;
		}
		LogUtil.log(LOGGER, LogUtil.INFO, "ignoring unknown payload type {0}:: {1}", payloadType, payload);
	}

	/**
	 * Filled by File events; each JSONObject result marks every entry in it for deletion on exit.
	 */
	public List<File> cleanupFiles = new ArrayList<>();

}
