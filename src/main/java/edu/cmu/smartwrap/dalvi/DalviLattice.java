/*
 * Searches for XPath expressions that select exactly a given set of target nodes in a DOM
 * fragment, by walking a lattice of candidate paths from the most general one downward. A path is
 * a list of JSON step objects holding an axis, a tag and an optional position. Rules turn one path
 * into more specific variants, getXPath renders each variant as an XPath string, and evaluate
 * scores the nodes it selects against the targets. run summarizes the first target's ancestry as
 * the context that rules draw tags and positions from. It then expands candidates breadth-first,
 * keeping paths that find every target and emitting those that select nothing else.
 */
package edu.cmu.smartwrap.dalvi;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DalviLattice {
	
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
	
	/**
	 * Shallow copy: the new array holds the same element objects as the input.
	 */
	public static JSONArray copyJSONArray(JSONArray input) {
		JSONArray out = new JSONArray();
		for (int k = 0; k < input.length(); k++) {
			out.put(input.opt(k));
		}
		return out;
	}
	
	/**
	 * Each step becomes a new JSONObject over its own key names, so a rule can change one step of
	 * the copy without altering the original path.
	 */
	public static ArrayList<JSONObject> copyXPath(ArrayList<JSONObject> input) {
		ArrayList<JSONObject> out = new ArrayList<JSONObject>();
		for (int k = 0; k < input.size(); k++) {
			JSONObject step = input.get(k);
			JSONObject copy = new JSONObject(step, JSONObject.getNames(step));
			out.add(copy);
		}
		return out;
	}

	/**
	 * Every rule in the list receives the same input path, so an implementation must return new
	 * lists and leave the input and its steps unmodified.
	 */
	public abstract class SpecializationRule {
		public abstract ArrayList<ArrayList<JSONObject>> specialize(ArrayList<JSONObject> xpath, JSONArray context) throws Exception;
	}
	
	/** Replaces a wildcard tag with each tag from the context path. */
	public class DalviRule1 extends SpecializationRule {
		public ArrayList<ArrayList<JSONObject>> specialize(ArrayList<JSONObject> xpath, 
				JSONArray context)
						throws Exception {
			ArrayList<ArrayList<JSONObject>> out = new ArrayList<ArrayList<JSONObject>>();
			int cmax = context.length() - 1;
			// Steps are scanned last to first while cmax moves down the context in step, so the
			// step k places from the end only takes tags from context entries at least k places
			// from the leaf end. Example: with 2 steps and 3 context entries, the last step tries
			// indices 2, 1, 0 and the first step tries 1, 0.
			for (int ppt = xpath.size()-1; ppt >= 0; ppt--) {
				JSONObject step = xpath.get(ppt);
				System.err.println("STEP: " + step);
				if (step.optString("tag", "*").equals("*")) {
					System.err.println("STEP! " + step);
					// One path per context entry, each a fresh copy with only this step's tag
					// replaced; repeated tags give repeated paths, which run filters by XPath
					// string.
					for (int i = cmax; i >= 0; i--) {
						JSONObject cobj = context.optJSONObject(i);
						String tag = cobj.optString("tag");
						System.err.println(String.format("* -> %s", tag));
						ArrayList<JSONObject> copy = copyXPath(xpath);
						JSONObject copiedStep = copy.get(ppt);
						copiedStep.put("tag", tag);
						out.add(copy);
					}
				}
				cmax--;
			}
			return out;
		}
	}
	
	public static final String DESCENDANT = "descendant";
	public static final String CHILD = "child";

	/** Adds a position predicate to child-axis steps, using positions from the context path. */
	public class DalviRule3 extends SpecializationRule {
		public ArrayList<ArrayList<JSONObject>> specialize(ArrayList<JSONObject> xpath, 
														   JSONArray context)
						throws Exception {
			ArrayList<ArrayList<JSONObject>> out = new ArrayList<ArrayList<JSONObject>>();
			int cmax = context.length() - 1;
			for (int ppt = xpath.size()-1; ppt >= 0; ppt--) {
				JSONObject step = xpath.get(ppt);
				System.err.println("STEP3: " + step);
				String stag = step.optString("tag", "*");
				// Only child-axis steps get a position, taken from context entries whose tag
				// equals the step's tag, or from any entry when the step is a wildcard.
				if (step.optString("axis", "descendant").equals("child")) {
					System.err.println("STEP! " + step);
					JSONObject redund = new JSONObject();
					for (int i = cmax; i >= 0; i--) {
						JSONObject cobj = context.optJSONObject(i);
						String tag = cobj.optString("tag");
						if (stag.equals("*") || stag.equals(tag)) {
							int pos = cobj.optInt("position", -1);
							// A missing position reads as -1 and is skipped, so only 1-based
							// positions are used.
							if (pos > 0) {
								ArrayList<JSONObject> copy = copyXPath(xpath);
								JSONObject copiedStep = copy.get(ppt);
								copiedStep.put("position", pos);
								String path = getXPath(copy);
								// Deduplicates within this call by rendered XPath, so two entries
								// giving the same tag and position yield one path.
								if (!redund.has(path)) {
									out.add(copy);
									redund.put(path, path);
								}
							}
						}
					}
				}
				cmax--;
			}
			return out;
		}
	}

	/** Prepends a trivial descendant wildcard step. */
	public class DalviRule4 extends SpecializationRule {
		public ArrayList<ArrayList<JSONObject>> specialize(ArrayList<JSONObject> xpath, 
														   JSONArray context)
						throws Exception {
			ArrayList<ArrayList<JSONObject>> out = new ArrayList<ArrayList<JSONObject>>();
			ArrayList<JSONObject> copy = new ArrayList<JSONObject>();
			// Only the list is new and its step objects are the input's own, so changing a step
			// here would alter the input; the rule only inserts one.
			copy.addAll(xpath);
			copy.add(0, getTriv());
			out.add(copy);
			return out;
		}
	}

	/** Narrows a descendant-axis step to the child axis. */
	public class DalviRule5 extends SpecializationRule {
		public ArrayList<ArrayList<JSONObject>> specialize(ArrayList<JSONObject> xpath, 
														   JSONArray context)
						throws Exception {
			ArrayList<ArrayList<JSONObject>> out = new ArrayList<ArrayList<JSONObject>>();
			for (int ppt = xpath.size()-1; ppt >= 0; ppt--) {
				JSONObject step = xpath.get(ppt);
				System.err.println("STEP5: " + step);
				// A step without an axis counts as descendant, as in getXPath; each such step
				// gives one variant with just that step switched to child.
				if (step.optString("axis", "descendant").equals("descendant")) {
					System.err.println("STEP! " + step);
					ArrayList<JSONObject> copy = copyXPath(xpath);
					JSONObject copiedStep = copy.get(ppt);
					copiedStep.put("axis", "child");
					out.add(copy);
				}
			}
			return out;
		}
	}
	
	/**
	 * Applied in this order by specialize, which fixes the order in which candidates are checked
	 * and queued.
	 */
	public List<SpecializationRule> rules = new ArrayList<SpecializationRule>();
	
	/**
	 * Reused by run to compile every candidate.
	 */
	private XPath xpathImpl = null;

	public DalviLattice() {
		xpathImpl = XPathFactory.newInstance().newXPath();
		rules.add(new DalviRule1());
		rules.add(new DalviRule3());
		rules.add(new DalviRule4());
		rules.add(new DalviRule5());
	}
	
	public static JSONObject getTriv() throws JSONException {
		JSONObject triv = new JSONObject();
		triv.putOpt("axis", "descendant");
		triv.putOpt("tag", "*");
		return triv;
	}

	public static ArrayList<JSONObject> getTop() throws JSONException {
		ArrayList<JSONObject> top = new ArrayList<JSONObject>();
		top.add(getTriv());
		return top;
	}
	
	public ArrayList<ArrayList<JSONObject>> specialize(ArrayList<JSONObject> input, 
													   JSONArray context)
			throws Exception {
		ArrayList<ArrayList<JSONObject>> specs = new ArrayList<ArrayList<JSONObject>>();
		for (SpecializationRule rule : rules) {
			ArrayList<ArrayList<JSONObject>> rulespecs = 
					rule.specialize(input, context);
			// Duplicates across rules are kept here and dropped by run's redundancy check.
			specs.addAll(rulespecs);
		}
		return specs;
	}

	public double getPrecision(NodeList found, JSONArray correct) {
		return 0.0;
	}

	public double getPrecision(JSONObject eval) {
		return eval.optDouble("precision", 0.0);
	}

	public double getRecall(NodeList found, JSONArray correct) {
		return 1.0;
	}

	public double getRecall(JSONObject eval) {
		return eval.optDouble("recall", 0.0);
	}

	/**
	 * Stores counts as well as ratios: pdenom is the number found, rdenom the number of targets,
	 * num the matches.
	 */
	public JSONObject evaluate(NodeList found, JSONArray correct)
			throws Exception {
		JSONObject eval = new JSONObject();
		eval.put("pdenom", 1.0*found.getLength());
		eval.put("rdenom", 1.0*correct.length());
		double num = 0.0;
		for (int j = 0; j < correct.length(); j++) {
			JSONObject corrObj = correct.optJSONObject(j);
			Node corrNode = (Node)corrObj.opt("fragnode");
			// Matching is by node identity against each target's "fragnode"; a target listed twice
			// is counted twice.
			for (int i = 0; i < found.getLength(); i++) {
				if (found.item(i) == corrNode) {
					num += 1.0;
				}
			}
		}
		eval.put("num", num);
		// Example: 4 found nodes including both of 2 targets gives recall 2/2 = 1.0 and precision
		// 2/4 = 0.5; num of zero gives 0.0 without dividing, covering empty lists.
		eval.put("recall", (num == 0.0) ? 0.0 : num/(1.0*correct.length()));
		eval.put("precision", (num == 0.0) ? 0.0 : num/(1.0*found.getLength()));
		return eval;
	}

	public boolean isMinimal(ArrayList<JSONObject> spec, JSONObject context) {
		return true;
	}

	public static String getXPath(ArrayList<JSONObject> spec) {
		String s = "";
		for (JSONObject step : spec) {
			s += String.format("%s", step.optString("axis", "descendant").equals("descendant") ? "//" : "/");
			s += String.format("%s", step.optString("tag", "*"));
			int pos = step.optInt("position", -1);
			if (pos > 0) {
				s += String.format("[%d]", pos);
			}
		}
		return s;
	}

	public static void main(String args[])
		throws Exception {
		DalviLattice dl = new DalviLattice();
		dl.run(new JSONObject(args[0]));
	}

	public void run(JSONObject context) throws Exception {
		// The context holds the fragment under "frag" and targets under "nodes"; the first
		// target's "node" seeds the summary, while evaluate matches targets by "fragnode".
		DocumentFragment frag = (DocumentFragment)context.opt("frag");
		JSONArray nodes = context.optJSONArray("nodes");
		JSONObject node0 = nodes.optJSONObject(0);
		Element elt0 = (Element)node0.opt("node");
		ArrayList<JSONObject> eltsumms = new ArrayList<JSONObject>();

		// Summarize the ancestor path of the first node: tag and sibling position per level
		for (Node par = elt0.getParentNode(); par != null; par = par.getParentNode()) {
			JSONObject eltsumm = new JSONObject();
			String tag = elt0.getNodeName();
			eltsumm.put("tag", tag);
			// Counts preceding siblings with the same node name, matching XPath's 1-based
			// positional predicate on a named child step.
			int position = 1;
			for (Node prev = elt0.getPreviousSibling(); prev != null; prev = prev.getPreviousSibling()) {
				if (prev.getNodeName().equals(tag)) {
					position++;
				}
			}
			eltsumm.put("position", position);
			// Front insertion orders the summary from the top down to the first target, which the
			// rules index from the end.
			eltsumms.add(0, eltsumm);
			// elt0 only climbs to element ancestors; a non-element parent leaves it in place.
			elt0 = (par.getNodeType() == Node.ELEMENT_NODE) ? 
					(Element)par : elt0;
		}
	
		JSONArray pathsumm = new JSONArray(eltsumms);
		
		LogUtil.log(LOGGER, LogUtil.TRACE, "SUMM {0}", pathsumm);
		
		ArrayList<ArrayList<JSONObject>> partials = new ArrayList<ArrayList<JSONObject>>();
		partials.add(getTop());
		
		ArrayList<ArrayList<JSONObject>> output = new ArrayList<ArrayList<JSONObject>>();
		
		// Maps every rendered XPath already evaluated, across the whole search, so a string
		// reached by different rule sequences is compiled and scored once.
		JSONObject redund = new JSONObject();
		
		// Caps how many candidates are dequeued, not how many are evaluated; each dequeue may
		// check many specializations.
		int iters = Integer.parseInt(System.getProperty("ITERS", "3000"));
		
		while(iters > 0 && !partials.isEmpty()) {
			// Taking from the front while appending new partials at the end makes the search
			// breadth-first, so general paths are expanded before their specializations.
			ArrayList<JSONObject> xpath = partials.remove(0);
			ArrayList<ArrayList<JSONObject>> specs = specialize(xpath, pathsumm);
			
			for (ArrayList<JSONObject> spec : specs) {
				String tocheck = getXPath(spec);
				if (!redund.has(tocheck)) {
					LogUtil.log(LOGGER, LogUtil.TRACE, "CHECK {0}", tocheck);
					XPathExpression expr = xpathImpl.compile(tocheck);
					NodeList results = (NodeList)expr.evaluate(frag, XPathConstants.NODESET);
					JSONObject eval = evaluate(results, nodes);
					LogUtil.log(LOGGER, LogUtil.TRACE, "CHECKING {0} {1}", tocheck, eval);
		
					// Paths that miss any target are never queued, so they are not expanded.
					if (getRecall(eval) == 1.0) {
						LogUtil.log(LOGGER, LogUtil.TRACE, "R1: {0} {1}", tocheck, eval);
						if (isMinimal(spec, context)) {
							if (getPrecision(eval) > 0.75) {
								LogUtil.log(LOGGER, LogUtil.TRACE, "P0.75: {0} {1}", tocheck, eval);
							}
							// Full precision means exactly the targets are selected, so the path
							// is a result; lower precision sends it back to be narrowed.
							if (getPrecision(eval) == 1.0) {
								output.add(spec);
							} else {
								partials.add(spec);
							}
						}
					}
					// Recorded whether or not it passed, so failing paths are not rechecked.
					redund.put(tocheck, (Object)spec);
				}
			}
			iters--;
		}
		
		// Printed when the queue or the cap ends the loop: full-recall paths still waiting to be
		// expanded.
		for (ArrayList<JSONObject> partial : partials) {
			System.err.println("PART: " + getXPath(partial));
		}

		System.err.println("OUT:   " + output);
	}
}
