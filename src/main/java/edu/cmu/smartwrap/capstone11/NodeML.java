/*
 * Builds libsvm-format training and test data for DOM nodes, runs svm_train and then svm_predict
 * in memory through libsvmProxy, and turns the predicted labels into a list of positive node
 * paths. Two pipelines share executeML. One reads labels and feature values from a ClientDomInfo
 * under a prefix and writes each prediction back into it. The other works on path and node-info
 * lists that the six-argument predictNode stores in fields, and uses as features a window of
 * neighbouring path lengths plus '#'-separated integers. In both, predictions are matched to nodes
 * only by line order, so the test writer and the result reader must walk nodes in the same order.
 */
package edu.cmu.smartwrap.capstone11;

import edu.cmu.smartwrap.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class NodeML {
	public static Log LOGGER = LogFactory
			.getLog(LogUtil.getInvokingClassName());
	// ////////////////////////////
	// Node classification
	// ////////////////////////////
	ArrayList<String> _allpath = null;
	/**
	 * Set together with _allpath, _pospath and _allnodeinfo only by the six-argument predictNode,
	 * so the parameterless builders need that call first.
	 */
	ArrayList<String> _negpath = null;
	ArrayList<String> _pospath = null;
	/**
	 * _allnodeinfo.get(i) holds the '#'-separated integer features of _allpath.get(i), so the two
	 * lists must be parallel.
	 */
	ArrayList<String> _allnodeinfo = null;

	/**
	 * Filled by makeTestString(), mapping each test line number to the path it was written for.
	 */
	HashMap<Integer, String> result_path = null;
	/**
	 * Filled by makeTrainPositives(); keys are the _allpath indices of matched positive paths, and
	 * every value is 1.
	 */
	HashMap<Integer, Integer> pos_in_allpath = null;

	/**
	 * Total window width; the window code uses half of it rounded up, so 5 gives 3, which is two
	 * neighbours on each side.
	 */
	int _windowsize = 5;
	/**
	 * Only getXpathLen reads this; the ClientDomInfo pipeline takes its cdi as a parameter
	 * instead.
	 */
	ClientDomInfo cdi0 = null;

	protected NodeML(ClientDomInfo cdi) {
		cdi0 = cdi;
	}

	/**
	 * Training rows come from nodes marked truth:<prefix>:positive or negative and test rows from
	 * nodes carrying a guess:<prefix> label. getMLResult then walks that same guessed set to write
	 * each predicted label back.
	 */
	public ArrayList<String> predictNode(ClientDomInfo cdi,
			JSONArray featureNames, String prefix) {
		String trainString = makeTrainString(cdi, featureNames, prefix);
		System.err.println("TRAIN: " + trainString);
		String testString = makeTestString(cdi, featureNames, prefix);
		System.err.println("TEST: " + testString);
		String outputString = executeML(trainString, testString, prefix);
		ArrayList<String> result = getMLResult(cdi, outputString, prefix);

		LogUtil.log(LOGGER, LogUtil.INFO, "PREDICT1: {0}", result);
		return result;
	}

	/**
	 * Stores its inputs in the fields read by the parameterless builders, then trains and
	 * predicts. A null test or training string makes getBytes throw inside executeML, which
	 * returns null, and that null is passed on as the result.
	 */
	public ArrayList<String> predictNode(int wsize, ArrayList<String> allpath,
			ArrayList<String> negs, ArrayList<String> poss,
			ArrayList<String> allnodeinfo, ArrayList<String> posnodeinfo) {
		_allpath = allpath;
		_negpath = negs;
		_pospath = poss;
		_allnodeinfo = allnodeinfo;
		_windowsize = wsize;

		String trainString = makeTrainString();
		String testString = makeTestString();
		String output = executeML(trainString, testString);
		ArrayList<String> result = output == null ? null : getMLResult(output);

		LogUtil.log(LOGGER, LogUtil.INFO, "PREDICT0: {0}", result);
		return result;
	}

	/**
	 * Falls back only when the taglen lookup throws. It then counts the non-digit characters, so
	 * "/html[1]/body[2]" gives 14.
	 */
	public int getXpathLen(String path) {
		try {
			JSONArray featureNames = new JSONArray("[features, taglen]");
			return cdi0.getFeatureValue(featureNames, path);
		}
		catch (Exception e) {
			LogUtil.log(LOGGER, LogUtil.WARN, new LogUtil(e));
		}
		/* 
		 * could not find feature[taglen] for path 
		 * just count path for the time being 
		 */
		int len = 0;
		for (int i = 0; i < path.length(); i++) {
			if(path.charAt(i) >= '0' && path.charAt(i) <= '9')
				continue;
			len++;
		}

		return len;
	}

	/**
	 * Replaces each value by the mean of itself and up to w-1 neighbours on each side, dividing by
	 * how many neighbours actually exist, so edge values average fewer numbers. With window size 5
	 * and values [2,4,6], position 0 averages 2, 4 and 6 to 4.0.
	 */
	public ArrayList<Double> smoothWindow(ArrayList<Integer> value) {

		int w = (_windowsize + 1) / 2;
		ArrayList<Double> result = new ArrayList<Double>();

		for (int i = 0; i < value.size(); i++) {
			double sum = 0;
			int count = 1;
			int _idx = w - 1;
			for (; _idx >= 1; _idx--) {
				if (i - _idx >= 0) {
					sum = sum + (double) value.get(i - _idx);
					count++;
				}
			}
			sum = sum + (double) value.get(i);
			for (_idx = 1; _idx < w; _idx++) {
				if (i + _idx < value.size()) {
					sum = sum + (double) value.get(i + _idx);
					count++;
				}
			}
			sum = sum / (double) (count);
			result.add(sum);
		}
		return result;
	}

	/**
	 * Returns 2*halfwidth-1 path lengths centred on index i, farthest left first, with 0 for
	 * positions before the start or past the end. With halfwidth 3 and i 0 on five paths it gives
	 * [0, 0, len0, len1, len2]. i must be a valid _allpath index, otherwise the centre lookup
	 * throws.
	 */
	public ArrayList<Integer> getWindow(int i, int halfwidth) {
		ArrayList<Integer> value = new ArrayList<Integer>();
		int _idx;

		for (_idx = halfwidth - 1; _idx >= 1; _idx--) {
			if (_idx <= i) {
				value.add(getXpathLen(_allpath.get(i - _idx)));
			} else
				value.add(0);
		}

		value.add(getXpathLen(_allpath.get(i)));

		for (_idx = 1; _idx < halfwidth; _idx++) {
			if (_idx + i < _allpath.size()) {
				value.add(getXpathLen(_allpath.get(i + _idx)));
			} else
				value.add(0);
		}
		return value;
	}

	/**
	 * Writes one libsvm row: the label with an explicit sign, then 1-based index:value pairs, so
	 * label -1 with [3,0,7] gives "-1 1:3 2:0 3:7". The last pair is written outside the loop
	 * without a trailing space, so an empty value list throws IndexOutOfBoundsException.
	 */
	public void writeTrainingLine(int label, ArrayList<Integer> value,
			PrintWriter out, int ix) {
		String outstr = "";

		/* write node label for training data */
		outstr = outstr + String.format("%+d ", label);

		/* write actual training data */
		ArrayList<Integer> features = value;

		int j = 0;
		for (j = 0; j < features.size() - 1; j++) {
			outstr = outstr + String.valueOf(j + 1) + ":" + features.get(j)
					+ " ";
		}
		outstr = outstr + String.valueOf(j+1) + ":"
				+ features.get(j);

		out.println(outstr);
	}

	/**
	 * Writes makeTrainString's text to a new temp file whose name includes the prefix; any
	 * exception returns null.
	 */
	public File makeTrainFile(ClientDomInfo cdi, JSONArray featureNames, String prefix) {
		try {
			File trainFile = File.createTempFile(String.format("train_%s_", prefix),
					".txt");
			LogUtil.log(LOGGER, LogUtil.INFO, "TRAINFILE: {0}", trainFile);
			PrintWriter out = new PrintWriter(new FileWriter(trainFile));
			out.print(makeTrainString(cdi, featureNames, prefix));
			out.close();
			return trainFile;
		} catch (Exception ex) {
			return null;
		}

	}

	public boolean getLabel(ClientDomInfo cdi, int nodeno, String label) {
		return cdi.getLabel(nodeno, label);
	}

	/**
	 * Rows follow node index order. A node marked both positive and negative gets +1, and a node
	 * with neither mark is left out. optInt turns missing or non-numeric feature entries into 0.
	 */
	public String makeTrainString(ClientDomInfo cdi, JSONArray featureNames, String prefix) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);

			boolean pos, neg;
			for (int i = 0; i < cdi.getNodeCount(); i++) {
				pos = getLabel(cdi, i, String.format("truth:%s:positive", prefix));
				neg = getLabel(cdi, i, String.format("truth:%s:negative", prefix));
				if (!neg && !pos) continue;
				ArrayList<Integer> value = new ArrayList<Integer>();
				JSONArray featureValues = cdi.getFeatureValues(featureNames, i);	
				for(int j = 0; j < featureValues.length(); j++){
						value.add(featureValues.optInt(j));
				}
				int label = pos ? 1 : -1;
				writeTrainingLine(label, value, out, i);
			}
			out.close();
			return sw.toString();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	public File makeTestFile(ClientDomInfo cdi, JSONArray featureNames, String prefix) {
		try {
			File testFile = File.createTempFile(String.format("test_%s_", prefix),
					".txt");
			LogUtil.log(LOGGER, LogUtil.INFO, "TESTFILE: {0}", testFile);
			PrintWriter out = new PrintWriter(new FileWriter(testFile));
			out.print(makeTestString(cdi, featureNames, prefix));
			out.close();
			return testFile;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Every node carrying a guess:<prefix> label becomes one row with label +1, in node index
	 * order; getMLResult relies on this order to pair each prediction with its node.
	 */
	public String makeTestString(ClientDomInfo cdi, JSONArray featureNames, String prefix) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);

			Integer guess;
			for (int i = 0; i < cdi.getNodeCount(); i++) {
				guess = cdi.getIntLabel(i, String.format("guess:%s", prefix));
				if (guess == null) continue;
				ArrayList<Integer> value = new ArrayList<Integer>();
				JSONArray featureValues = cdi.getFeatureValues(featureNames, i);	
				for(int j = 0; j < featureValues.length(); j++){
						value.add(featureValues.optInt(j));
				}
				int label = 1;
				writeTrainingLine(label, value, out, i);
			}
			out.close();
			return sw.toString();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	public ArrayList<String> getMLResult(ClientDomInfo cdi, File outputFile, String prefix) {
		try {
			try (FileReader outputReader = new FileReader(outputFile)) {
				return getMLResult(cdi, outputReader, prefix);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			return null;
		}
	}

	public ArrayList<String> getMLResult(ClientDomInfo cdi, String outputString, String prefix) {
		System.err.println("OUTPUT: " + outputString);
		return getMLResult(cdi, new StringReader(outputString), prefix);
	}

	/**
	 * Applies makeTestString's filter again in the same node order, so the k-th number in the
	 * output belongs to the k-th guessed node. Each value is read as a float and truncated, so 1.0
	 * gives 1; it is stored back by XPath, and only labels above 0 are returned. If there are
	 * fewer numbers than guessed nodes, nextFloat throws and the method returns null.
	 */
	public ArrayList<String> getMLResult(ClientDomInfo cdi, Reader outputReader, String prefix) {
		try {
			ArrayList<String> result = new ArrayList<String>();

			Scanner scan = new Scanner(outputReader);

			/* store integer prediction in cdi and return list of positive nodes */
			Integer guess;
			for (int i = 0; i < cdi.getNodeCount(); i++) {
				guess = cdi.getIntLabel(i, String.format("guess:%s", prefix));
				if (guess == null) continue;
				int label = (int) scan.nextFloat();

				String xpath = cdi.getXPath(i);

				cdi.setIntLabel(xpath, String.format("guess:%s", prefix), label);

				if (label > 0)
					result.add(xpath);
			}
			return result;
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * If makeTrainString() returns null, write throws on it and this method returns null, though
	 * the temp file has already been created.
	 */
	public File makeTrainFile() {
		try {
			File trainFile = File.createTempFile("data0", ".txt");
			LogUtil.log(LOGGER, LogUtil.INFO, "TRAINFILE: {0}", trainFile);
			PrintWriter out = new PrintWriter(new FileWriter(trainFile));
			out.write(makeTrainString());
			out.close();
			return trainFile;
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * Each negative path becomes a -1 row of window lengths followed by its node-info integers;
	 * for example "3#0#12" appends 3, 0 and 12. A path absent from _allpath gives index -1, the
	 * centre lookup in getWindow throws, and the whole method returns null; a non-integer
	 * node-info field has the same effect.
	 */
	public String makeTrainNegatives() {
		System.err.println("DEF NEG");
		try {
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);

			int left = (_windowsize + 1) / 2;// half window size
			// negs
			for (String s : _negpath) {
				// The window and node info are those of the negative path's own place in _allpath.
				int i = _allpath.indexOf(s);
				ArrayList<Integer> value = getWindow(i, left);
				/* 
				 * Get misc features saved here
				 */
				String featureStr = _allnodeinfo.get(i);
				String[] featureS = featureStr.split("#");
				for(String x : featureS) 
					value.add(Integer.valueOf(x));

				writeTrainingLine(-1, value, out, i);
			}
			out.close();
			return sw.toString();

		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * Works like makeTrainNegatives but writes +1 rows, finds each path by a linear compareTo scan
	 * and records its index in pos_in_allpath, which is rebuilt on every call. An unmatched path
	 * leaves i at _allpath.size(), so getWindow throws and the method returns null.
	 */
	public String makeTrainPositives() {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);
			int left = (_windowsize + 1) / 2;// half window size

			// poss
			pos_in_allpath = new HashMap<Integer, Integer>();
			for (String s : _pospath) {
				int i = 0;
				for (i = 0; i < _allpath.size(); i++) {
					if (_allpath.get(i).compareTo(s) == 0) {
						pos_in_allpath.put(i, 1);
						break;
					}
				}
				ArrayList<Integer> value = getWindow(i, left);
				/*
				 * Get node feature / metrics saved here
				 */
				String featureStr = _allnodeinfo.get(i);
				String[] featureS = featureStr.split("#");
				for(String x : featureS) 
					value.add(Integer.valueOf(x));

				writeTrainingLine(1, value, out, i);
			}
			out.close();
			return sw.toString();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * Negative rows come before positive ones; if either builder returns null, the whole result is
	 * null.
	 */
	public String makeTrainString() {
		String negatives = makeTrainNegatives();
		String positives = makeTrainPositives();
		return negatives == null || positives == null ? null : negatives + positives;
	}

	/**
	 * Writes makeTestString()'s text to a temp file named from test0, returning null if creating
	 * or writing the file throws.
	 */
	public File makeTestFile() {
		try {
			File testFile = File.createTempFile("test0", ".txt");
			LogUtil.log(LOGGER, LogUtil.INFO, "TESTFILE: {0}", testFile);
			PrintWriter out = new PrintWriter(new FileWriter(testFile));
			out.print(makeTestString());
			out.close();
			return testFile;
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * Writes one +1 row for every _allpath entry from index 0, so getMLResult(Reader) can map
	 * output line i straight to _allpath.get(i). It returns null when _allpath has no more than
	 * _windowsize entries (with 5, at least 6 are needed), when the first path equals the first
	 * positive path, or when _pospath is empty and get(0) throws.
	 */
	public String makeTestString() {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);
			int left = (_windowsize + 1) / 2;// half window size

			int startidx = 0;
			if (startidx >= _allpath.size() - _windowsize)
				return null;
			if (_allpath.get(startidx).compareTo(_pospath.get(0)) == 0)
				return null;
			int result_index = 0;
			result_path = new HashMap<Integer, String>();
			for (int i = startidx; i < _allpath.size(); i++) {
				ArrayList<Integer> value = getWindow(i, left);
				String featureStr = _allnodeinfo.get(i);
				String[] featureS = featureStr.split("#");
				for(String x : featureS) 
					value.add(Integer.valueOf(x));
				int label = 1;
				writeTrainingLine(label, value, out, i);
				// result_index counts the rows written; with startidx at 0 it always equals i, so
				// the logged difference is 0.
				result_path.put(result_index, _allpath.get(i));

				LogUtil.log(LOGGER, LogUtil.INFO, "DIVERGENCE: {0}-{1}={2}",
						result_index, i, (result_index - i));
				result_index++;
			}
			out.close();
			return sw.toString();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	public String executeML(String trainFile, String testFile) {
		try {
			return executeML(trainFile, testFile, "");
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * Both streams are closed by try-with-resources once the in-memory run returns or throws.
	 */
	public String executeML(File trainFile, File testFile, String prefix) {
		try {
			try (InputStream train = new FileInputStream(trainFile);
					InputStream test = new FileInputStream(testFile)) {
				return executeML(train, test, prefix);
			}
		}

		catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * getBytes uses the platform default charset, and a null string throws here, so the method
	 * returns null.
	 */
	public String executeML(String trainString, String testString, String prefix) {
		try {

			return executeML(new ByteArrayInputStream(trainString.getBytes()),
					new ByteArrayInputStream(testString.getBytes()), prefix);
		}

		catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return null;
	}

	/**
	 * Trains a model into a byte buffer, then feeds those bytes back as the model input for
	 * prediction, so training must finish before the buffer is read. "-c 10" sets the libsvm cost,
	 * and "-b 0" asks for plain predicted labels, one per line, which is what both getMLResult
	 * parsers read. If either call throws, the method returns null.
	 */
	public String executeML(InputStream train, InputStream test, String prefix) {
		try {
			String[] args_scale = { "-l", "-1", "-u", "1", "-s", };
			String[] args_train = { "-c", "10", "-w1", "1", "-w2", "15", };
			String[] args_predict = { "-b", "0", };

			// Prepare Output of Training module
			ByteArrayOutputStream model = new ByteArrayOutputStream();

			JSONObject tmap = new JSONObject();
			tmap.put("input", train);
			tmap.put("model", model); // Train OutPut
			libsvmProxy.callMain("svm_train", args_train, tmap);

			// Prepare Output of Prediction module
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			JSONObject pmap = new JSONObject();
			pmap.put("model",
					new ByteArrayInputStream(model.toByteArray()));// Train Output
			pmap.put("test", test);
			pmap.put("output", output); // prediction output
			libsvmProxy.callMain("svm_predict", args_predict, pmap);
			return output.toString();
		} catch (Exception ex) {
			LogUtil.log(LOGGER, LogUtil.SEVERE, new LogUtil(ex));
		}
		return null;
	}

	/**
	 * Unlike the String and Reader overloads, this one catches any Exception from parsing, logs it
	 * and returns null.
	 */
	public ArrayList<String> getMLResult(File outputFile) {
		try {
			return getMLResult(new FileReader(outputFile));
		} catch (Exception ex) {
			LogUtil.log(LOGGER, LogUtil.SEVERE, new LogUtil(ex));
			return null;
		}
	}

	public ArrayList<String> getMLResult(String outputString) {
		return getMLResult(new StringReader(outputString));
	}

	/**
	 * Reads one number per line and returns _allpath.get(i) for each line i whose value is above
	 * 0; for example, lines "1", "-1", "1" return paths 0 and 2. Only IOException is caught, so a
	 * non-numeric line sends NumberFormatException to the caller, and more lines than _allpath
	 * entries throw IndexOutOfBoundsException.
	 */
	public ArrayList<String> getMLResult(Reader outputReader) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(outputReader);
			String line = "";
			ArrayList<Double> dresult = new ArrayList<Double>();

			while ((line = in.readLine()) != null) {
				dresult.add(Double.valueOf(line));
			}

			for (int i = 0; i < dresult.size(); i++) {
				if (dresult.get(i) > 0)
					result.add(_allpath.get(i));
			}

			in.close();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		return result;
	}
}
