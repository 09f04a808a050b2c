/*
 * Learns one libsvm classifier per table concept (the row and each column) from example table
 * cells, then turns the elements each classifier labels positive into XPath selectors. trainModel
 * lets ModelInterpreter fill a ColWiseAccumulator. It then runs setupConcepts,
 * addPositiveExamples, addNegativeExamples, addPredictionSet, learnConcepts, predictConcepts and
 * extractTables in that order over one shared JSON model, each stage reading keys that earlier
 * stages wrote. Every example is encoded by getFeatureVector, which fills a per-node property map,
 * expands the feature templates over it and maps feature names to indices through a dictionary
 * shared by training and prediction. extractTables joins each concept's predicted paths with | and
 * hands the resulting spec to PrefixTableLearner.getProgram, while trainModel1 runs the same
 * stages inline.
 */
package edu.cmu.smartwrap.margin;

import edu.cmu.smartwrap.capstone11.NodeMLAdapter;
import edu.cmu.smartwrap.capstone11.libsvmProxy;
import edu.cmu.smartwrap.heuristic.PrefixTableLearner;
import edu.cmu.smartwrap.learning.ColWiseAccumulator;
import edu.cmu.smartwrap.learning.LearnTable;
import edu.cmu.smartwrap.learning.ModelInterpreter;
import edu.cmu.smartwrap.learning.ParseTreeAccumulator;
import edu.cmu.smartwrap.learning.ProgramAccumulator;
import edu.cmu.smartwrap.learning.TableLearner;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.StringUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance keeps featureTemplates after its first training call, while windowsize is static and
 * shared by every instance.
 */
public class LibSVMTableLearner extends TableLearner {

	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
	
	/**
	 * Stores the algorithm that trainModel passes to getFeatureTemplates and to each stage.
	 */
	public LibSVMTableLearner(LearnTable.ALGORITHM algorithm) {
		this.algorithm = algorithm;
	} 
	
	/**
	 * Returns the dominfo entry whose xpath equals the given path, or null when none matches. On
	 * the first call it builds an index object keyed by xpath and caches it in info under
	 * "indexed", so later lookups are a single map access. info must hold a dominfo array at that
	 * first call, and when two entries share an xpath the later one wins.
	 */
	public JSONObject getInfo(JSONObject info, String xpath) throws Exception {
		if (!info.has("indexed")) {
			JSONObject indexed = new JSONObject();
			JSONArray dominfo = info.optJSONArray("dominfo");
			for (int nodeno=0; nodeno<dominfo.length(); nodeno++) {
				JSONObject nodeObj = dominfo.optJSONObject(nodeno);
				String xpath1 = nodeObj.optString("xpath");
				indexed.putOpt(xpath1, nodeObj);
			}
			info.putOpt("indexed", indexed);
		}
		return info.optJSONObject("indexed").optJSONObject(xpath);
	}
	
	/**
	 * Orders features by ascending index so a vector can be written in the increasing index order
	 * the libsvm sparse format expects. A feature without an index counts as -1 and sorts first;
	 * the subtraction cannot overflow for the small positive indices getFeatureIndex hands out.
	 */
	public static class FeatureComparator implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject f1, JSONObject f2) {
			return f1.optInt("index",-1) - f2.optInt("index",-1);
		}
	}
	
	/**
	 * One shared comparator instance; it holds no state.
	 */
	public static FeatureComparator fcomp = new FeatureComparator();
			
	/**
	 * Expands one template against a node's property map into zero or more {name, value} features.
	 * A self template yields at most one feature and an ancestor template yields one per distinct
	 * ancestor tag. Placeholders of the form ${key} in a self template are filled from the keys of
	 * info.
	 */
	public JSONArray evaluateFeatureTemplate(JSONObject featureTemplate, JSONObject info, Document doc) throws Exception {
		JSONArray vals = new JSONArray();
		if (featureTemplate.optString("scope","self").equals("self")) {
			JSONObject val = new JSONObject();
			// The StrSubstitutor is built once per info object from a snapshot of its keys and
			// cached in info under "subber". Keys added to info after the first template call are
			// therefore not seen by later templates, which is why getFeatureVector sets every key
			// before evaluating any template.
			if (!info.has("subber")) {
				Map<String,String> map = new HashMap<String,String>();
				for (int i=0; i<info.names().length(); i++) {
					String key = info.names().optString(i);
					String value = info.optString(key);
					if (value != null) {
						map.put(key, value);
					}
				}
				info.putOpt("subber", new StrSubstitutor(map));
			}
			StrSubstitutor subber = (StrSubstitutor)info.opt("subber");
			val.putOpt("name", subber.replace(featureTemplate.optString("name")));
			// A placeholder with no matching key stays as written, so a name like
			// style.color=${style.color} still becomes a feature when the node has no color.
			String valStr = subber.replace(featureTemplate.optString("value","1.0"));
			// A value that is not a number drops the feature instead of failing: with no
			// attr_count key the value stays ${attr_count}, parseDouble throws and nothing is
			// added.
			try { 
				val.putOpt("value", Double.parseDouble(valStr));
				vals.put(val);
			} catch (NumberFormatException nfe) { }
		}
		if (featureTemplate.optString("scope","self").equals("ancestor")) {
			// Make anctag = tag of each ancestor
			JSONArray tagpath = info.optJSONArray("tagpath");
			// Index 0 is the empty step before the leading slash and the last index is the node
			// itself, so only real ancestors are visited. For /html/body/div/p the loop reads
			// html, body and div.
			for (int ix=1; ix<-1+tagpath.length(); ix++) {
				String anctag = tagpath.optString(ix);
				// One feature per ancestor tag, so nested divs give no repeated index.
				if (tagpath.toList().subList(1, ix).contains(anctag)) continue;
				JSONObject subs = new JSONObject();
				subs.put("name", anctag);
				JSONObject val = new JSONObject();
				val.putOpt("name",  StringUtil.format(featureTemplate.optString("name"), subs));
				// Unlike the self scope, the value here is parsed without a catch, so a
				// non-numeric value in an ancestor template throws out of the method.
				val.putOpt("value", Double.parseDouble(featureTemplate.optString("value","1.0")));
				vals.put(val);
			}
		}
		LogUtil.log(LOGGER, LogUtil.TRACE, "FEATVAL {0} -> {1}", new LogUtil(featureTemplate), new LogUtil(vals));
		return vals;
	}


	/**
	 * Convenience overload that takes the document from info under "document", where trainModel
	 * stores it.
	 */
	public JSONArray getFeatureVector(JSONObject dictionary, String xpath, JSONObject info) throws Exception {
		Document doc = (Document) info.opt("document");
		return getFeatureVector(dictionary, doc, xpath, info);
	}
	
	/**
	 * Builds the sparse feature vector of the element at xpath as a list of {name, value, index}
	 * objects sorted by index. It enriches the node's dominfo entry, or an empty object when the
	 * path has none, with derived keys, evaluates every template in featureTemplates against it
	 * and assigns indices through the dictionary. featureTemplates must already be set, as
	 * trainModel ensures. The dominfo entry is changed in place, so the derived keys stay on it
	 * for later calls with the same path.
	 */
	public JSONArray getFeatureVector(JSONObject dictionary, Document doc, String xpath, JSONObject info) throws Exception {
		List<JSONObject> fv = new ArrayList<JSONObject>();
		JSONObject infoObj = getInfo(info, xpath);
		if (infoObj == null) infoObj = new JSONObject();
		// Example: /html/body/div[2]/p splits into "", html, body, div[2] and p; the leading empty
		// step is kept in both paths.
		JSONArray postagpath = new JSONArray(xpath.split("/"));
		infoObj.putOpt("postagpath", postagpath);
		JSONArray tagpath = new JSONArray();
		for (int j=0; j<postagpath.length(); j++) {
			// Removes everything from the first bracket on, so div[2] becomes div and the tag path
			// reads "", html, body, div, p.
			tagpath.put(postagpath.optString(j).replaceAll("\\[.*", ""));
		}
		infoObj.putOpt("tagpath", tagpath);
		// The last tag, p in the example, is what templates read as ${name}.
		infoObj.putOpt("name", tagpath.optString(-1+tagpath.length()));
		
		// Style properties are flattened into keys of the form style.<property>, such as
		// style.color, which the style templates read.
		JSONObject stylemap = infoObj.optJSONObject("style");
		if (stylemap != null) { 
			for (int j=0; j<stylemap.names().length(); j++) {
				String key = stylemap.names().optString(j);
				infoObj.putOpt(String.format("style.%s",key), stylemap.optString(key));
			}
		}
		// Keys under features are copied to the top level as strings, overwriting any derived key
		// with the same name.
		JSONObject featmap = infoObj.optJSONObject("features");
		if (featmap != null) { 
			for (int j=0; j<featmap.names().length(); j++) {
				String key = featmap.names().optString(j);
				infoObj.putOpt(key, featmap.optString(key));
			}
		}

		// Transfer properties of nodes near this one (w/in window) 
		String follXPath = String.format("%s/following::*[position() <= %d]", xpath, windowsize);
		
		// The following axis skips the node's own descendants. Keys depth+k and taglen+k are set
		// only for as many nodes as exist, and the templates that read a missing key drop their
		// feature.
		NodeList follNodes = (NodeList)XmlUtil.queryDoc(follXPath, doc);
		for (int i=0; i<follNodes.getLength(); i++) {
			Node follNode = follNodes.item(i);
			String fxpath = XmlUtil.getCanonicalXPath(follNode);
			double depth = 0.0;
			double taglen = 0.0;
			// Depth counts the steps of the path, including the empty one before the leading
			// slash, and taglen sums tag-name lengths without position predicates: /html/body/p[2]
			// gives depth 4 and taglen 0+4+4+1 = 9.
			for (String step : fxpath.split("/")) {
				depth += 1.0;
				int brIx = step.indexOf("[");
				taglen += brIx>=0 ? (double) brIx : step.length();
			}
			infoObj.putOpt(String.format("depth+%s",1+i), depth);
			infoObj.putOpt(String.format("taglen+%s",1+i), taglen);
		}
		// Computes the same measures for up to windowsize elements on the preceding axis, which
		// excludes ancestors. The node set comes in document order, so it is read from its end:
		// the keys run from depth-1, the nearest, to depth-windowsize, as the templates read them.
		String precXPath = String.format("%s/preceding::*[position() <= %d]", xpath, windowsize);
		NodeList precNodes = (NodeList)XmlUtil.queryDoc(precXPath, doc);
		for (int i=0; i<precNodes.getLength(); i++) {
			Node precNode = precNodes.item(precNodes.getLength()-1-i);
			String pxpath = XmlUtil.getCanonicalXPath(precNode);
			double depth = 0.0;
			double taglen = 0.0;
			for (String step : pxpath.split("/")) {
				depth += 1.0;
				int brIx = step.indexOf("[");
				taglen += brIx>=0 ? (double) brIx : step.length();
			}
			infoObj.putOpt(String.format("depth-%s",1+i), depth);
			infoObj.putOpt(String.format("taglen-%s",1+i), taglen);
		}

		LogUtil.log(LOGGER, LogUtil.TRACE, "FEAT {0} -> {1}", xpath, new LogUtil(infoObj));
		
		// Templates run in list order, and all their features are collected before any index is
		// assigned.
		for (int i=0; i<featureTemplates.length(); i++) {
			JSONObject featureTemplate = featureTemplates.optJSONObject(i);
			JSONArray featVals = evaluateFeatureTemplate(featureTemplate, infoObj, doc);
			for (int j=0; j<featVals.length(); j++) {
				fv.add(featVals.optJSONObject(j));
			}
		}
		// A feature without a name is indexed as "constant". New names receive new indices here,
		// so the dictionary grows as more nodes are encoded.
		for (int i=0; i<fv.size(); i++) {
			JSONObject feat = fv.get(i);
			feat.putOpt("index", getFeatureIndex(dictionary, feat.optString("name","constant")));
		}
		// Sorting after indexing keeps each written libsvm line in ascending index order; features
		// that share a name share an index and end up adjacent.
		Collections.sort(fv, fcomp);
		LogUtil.log(LOGGER, LogUtil.TRACE, "FEATVV {0} -> {1}", xpath, new LogUtil(fv));
		
		return new JSONArray(fv);
	}
	
	/**
	 * Maps a feature name to a stable 1-based index kept in dictionary under "features", with the
	 * last number handed out stored under "seqno". The first new name gets 1 and the next gets 2,
	 * while a known name returns its stored number. Because trainModel passes one dictionary to
	 * positives, negatives and the prediction set, a name has the same index in training and
	 * prediction lines.
	 */
	public int getFeatureIndex(JSONObject dictionary, String featName) throws Exception {
		if (!dictionary.has("features")) {
			dictionary.put("features", new JSONObject());
		}
		JSONObject featmap = dictionary.optJSONObject("features");
		if (featmap.has(featName)) {
			return featmap.optInt(featName);
		} else {
			if (!dictionary.has("seqno")) dictionary.put("seqno", 0);
			int seqno = dictionary.optInt("seqno");
			seqno+=1;
			featmap.put(featName, seqno);
			dictionary.put("seqno", seqno);
			return seqno;
		}
	}
	
	/**
	 * Null until the first trainModel or trainModel1 call fills it; once set it is reused for
	 * every later call on this instance.
	 */
	public JSONArray featureTemplates = null;
	
	/**
	 * Builds the fixed template list: six tag, ancestor and count templates, four neighbour
	 * templates per loop step and one equality template for each of nine style properties. With
	 * windowsize 5 the loop runs six times, giving 6 + 24 + 9 = 39 templates.
	 */
	public JSONArray getFeatureTemplates(LearnTable.ALGORITHM algorithm) throws Exception {
		JSONArray featureTemplates = new JSONArray();
		// Indicator templates put the node's data in the name and use value 1, so each distinct
		// tag or count becomes its own binary feature.
		featureTemplates.put( new JSONObject("{scope: 'self', value: '1', name: 'self::${name}'}") );
		featureTemplates.put( new JSONObject("{scope: 'ancestor', value: '1', name: 'ancestor::${name}'}") );
		featureTemplates.put( new JSONObject("{scope: 'self', value: '1', name: 'attr_count=${attr_count}'}") );
		featureTemplates.put( new JSONObject("{scope: 'self', value: '1', name: 'child_count=${child_count}'}") );
		// These two templates put the count in the value under one fixed name instead, giving a
		// single numeric feature.
		featureTemplates.put( new JSONObject("{scope: 'self', value: '${attr_count}', name: 'attr_count'}") );
		featureTemplates.put( new JSONObject("{scope: 'self', value: '${child_count}', name: 'child_count'}") );
		
		// Step i reads keys with suffix i+1, matching the depth and taglen keys set in
		// getFeatureVector, so i = 0 reads the nearest neighbour on each side.
		for (int i=0; i<=windowsize; i++) {
			JSONObject llfeat = new JSONObject("{scope: 'self'}");
			llfeat.putOpt("name", String.format("taglen(preceding::*[%d])",1+i));
			llfeat.putOpt("value", String.format("${taglen-%d}",1+i));
			featureTemplates.put( llfeat );
			
			JSONObject rlfeat = new JSONObject("{scope: 'self'}");
			rlfeat.putOpt("name", String.format("taglen(following::*[%d])",1+i));
			rlfeat.putOpt("value", String.format("${taglen+%d}",1+i));
			featureTemplates.put( rlfeat );
			
			JSONObject ldfeat = new JSONObject("{scope: 'self'}");
			ldfeat.putOpt("name", String.format("depth(preceding::*[%d])",1+i));
			ldfeat.putOpt("value", String.format("${depth-%d}",1+i));
			featureTemplates.put( ldfeat );
			
			JSONObject rdfeat = new JSONObject("{scope: 'self'}");
			rdfeat.putOpt("name", String.format("depth(following::*[%d])",1+i));
			rdfeat.putOpt("value", String.format("${depth+%d}",1+i));
			featureTemplates.put( rdfeat );
		}
		
		// Each style template name carries the property's value, such as style.color=red, so every
		// distinct value becomes a separate binary feature.
		String[] styleKeys = {"font-size", "color", "background-color", "font-family", "text-align", "text-transform", "font-style", "word-spacing", "font-weight"};
		for (String styleKey : styleKeys) {
			JSONObject featureTemplate = new JSONObject("{scope: 'self', value: '1'}");
			featureTemplate.putOpt("name", String.format("style.%s=${style.%s}",styleKey,styleKey));
			featureTemplates.put( featureTemplate );
		}
		return featureTemplates;
	}
	
	/**
	 * Overload that takes the document from info under "document".
	 */
	public JSONArray getGlobalNegatives(String minpath, JSONObject dictionary, JSONObject info) throws Exception {
		Document doc = (Document) info.opt("document");
		return getGlobalNegatives(minpath, doc, dictionary, info);
	}
	
	/**
	 * Encodes every element that precedes minpath or encloses it as a negative feature vector.
	 * These elements lie before the first example row, and each concept receives all of them as
	 * negatives.
	 */
	public JSONArray getGlobalNegatives(String minpath, Document doc, JSONObject dictionary, JSONObject info) throws Exception {
		
		// nodes preceding or enclosing the first row are negatives shared by all concepts
		String prefixPath = MessageFormat.format("{0}/preceding::*|{0}/ancestor::*", minpath);
		// The | union yields each node once, even when it matches both axes.
		NodeList prefixNodes = (NodeList) XmlUtil.queryDoc(prefixPath, doc);
		JSONArray prefixes = new JSONArray();
		JSONArray globalNegs = new JSONArray();
		for (int i=0; i<prefixNodes.getLength(); i++) {
			Node node = prefixNodes.item(i);
			String cxpath = XmlUtil.getCanonicalXPath(node);
			prefixes.put( cxpath );
			// Uses the doc-taking overload, so the document need not be stored in info.
			globalNegs.put( getFeatureVector(dictionary, doc, cxpath, info) );
		}
		return globalNegs;
	}
	
	/**
	 * Number of neighbour elements on each side whose depth and tag length become features. It is
	 * static, so changing it affects every instance and every template list built afterwards.
	 */
	public static int windowsize = 5;
	public LearnTable.ALGORITHM algorithm = LearnTable.ALGORITHM.LIBSVM2;
	public JSONObject settings = null;
	
	/**
	 * Creates the settings object on first use and returns that same object on every later call.
	 */
	public JSONObject getSettings() { 
		if (settings == null) settings = new JSONObject();
		return settings;
	}
	
	/**
	 * The stage order matters. setupConcepts writes tablenames, concepts and minpath, and the
	 * example and prediction stages need those keys and the document in info. learnConcepts needs
	 * the positives and negatives, predictConcepts needs trainedmodel and the predict string, and
	 * extractTables needs predDisjunct.
	 */
	@Override
	public JSONArray trainModel(JSONArray examples, Map<ATTRIBUTE, Object> metadata) throws Exception {
		// Templates are built once and kept, so a windowsize change after the first call does not
		// reach this instance.
		if (featureTemplates == null) {
			featureTemplates = getFeatureTemplates(algorithm);
		}
		
		JSONArray dominfo = (JSONArray) metadata.get(ATTRIBUTE.DOMINFO);
		Document doc = (Document) metadata.get(ATTRIBUTE.DOM);
		JSONObject config = (JSONObject) metadata.get(ATTRIBUTE.CONFIG);
		
		JSONObject info = new JSONObject();
		info.putOpt("dominfo",  dominfo);
		// The document goes into info so the info-only overloads of getFeatureVector and
		// getGlobalNegatives can find it.
		info.putOpt("document", doc);
		
        LogUtil.log(LOGGER, LogUtil.TRACE, "examples: {0}", new LogUtil(examples));
        LogUtil.log(LOGGER, LogUtil.TRACE, "doc: {0}", new LogUtil(doc));
        LogUtil.log(LOGGER, LogUtil.TRACE, "config: {0}", new LogUtil(config));

        ColWiseAccumulator colAccum = new ColWiseAccumulator(config);
        ParseTreeAccumulator parseAccum = new ParseTreeAccumulator();
        
        // Interpreting the examples fills colAccum with the tables, rows and cells that
        // setupConcepts reads.
        ModelInterpreter interp = new ModelInterpreter(doc, colAccum, parseAccum, new ProgramAccumulator());
        interp.interpret(examples);
		
        // The model holds each table as a top-level key next to dictionary, tablenames, minpath
        // and the prediction keys. Later stages find the tables by looking for objects that have a
        // concepts key.
        JSONObject model = new JSONObject();
        JSONObject dictionary = new JSONObject();
        model.putOpt("dictionary", dictionary);
            	        
        // Each stage adds keys to the same model object and returns it.
        model = setupConcepts(algorithm, model, colAccum);
        model = addPositiveExamples(algorithm, model, info);
        model = addNegativeExamples(algorithm, model, info);
        model = addPredictionSet(algorithm, model, info);
        model = learnConcepts(algorithm, model);
        model = predictConcepts(algorithm, model);
        JSONObject spec = extractTables(algorithm, model, info);
        return PrefixTableLearner.getProgram( spec );
	}
	
	/** The number of each position predicate in a path. */
	static final Pattern POSITION = Pattern.compile("(?<=\\[)\\d+");

	/**
	 * The path with each position padded to nine digits, so that string order follows positions.
	 */
	static String positions(String xpath) {
		// Example: /html/body/div[2]/p[13] becomes /html/body/div[000000002]/p[000000013]; the
		// lookbehind keeps the brackets out of the match.
		return POSITION.matcher(xpath).replaceAll(m -> String.format("%09d", Long.parseLong(m.group())));
	}

	/**
	 * Reads each table from colAccum and records under xpaths the cell paths for every column id,
	 * plus one row path per row. It also creates an empty concept object for row and for each
	 * column. minpath, the smallest row path over all tables, marks where the first row begins and
	 * is used for the shared negatives.
	 */
	public JSONObject setupConcepts(LearnTable.ALGORITHM algorithm, JSONObject model, ColWiseAccumulator colAccum)
			throws Exception {
		// /zzz is only a starting value: a row path such as /html/... compares lower and replaces
		// it, and with no rows at all minpath stays /zzz.
		String minpath = "/zzz";
		JSONArray tableNames = colAccum.getTableNames();
		model.putOpt("tablenames", tableNames);
		
        for (int k=0; k<tableNames.length(); k++) {
        	String tableName = tableNames.optString(k);
            LogUtil.log(LOGGER, LogUtil.TRACE, "TABNAME: {0}", tableName);
            JSONObject tModel = new JSONObject();
            model.putOpt(tableName, tModel);
            
        	JSONArray table = colAccum.getTableContents(tableName);
            JSONObject xpaths   = new JSONObject();
            JSONArray  rowPaths = new JSONArray();
            // Row paths are stored under "row" in the same object as the columns, so the row
            // becomes one more concept.
            xpaths.putOpt("row", rowPaths);
            
            JSONArray  row2Paths = new JSONArray();
            tModel.putOpt("row2", row2Paths);
            
            for (int rowno=0; rowno<table.length(); rowno++) {
            	JSONArray currRowPaths = new JSONArray();
            	JSONArray row = table.optJSONArray(rowno);
            	for (int cellno=0; cellno<row.length(); cellno++) {
            		JSONObject cell = row.optJSONObject(cellno);
            		String colid = cell.optString("colid");
            		if (!xpaths.has(colid)) {
            			xpaths.putOpt(colid, new JSONArray());
            		}
            		JSONArray colPaths = xpaths.optJSONArray(colid);
            		colPaths.put(cell.optString("xpath"));
            		
            		currRowPaths.put(cell.optString("xpath"));
            	}
            	// The row path, derived from all cells in the row, is the positive example for the
            	// row concept.
            	String rowPath = PrefixTableLearner.getLongestXPathPrefix(currRowPaths, true);
            	rowPaths.put(rowPath);
            	// Positions are compared as numbers, so "/html/body/div[2]" sorts before
            	// "/html/body/div[10]", as in the document.
            	minpath = positions(minpath).compareTo(positions(rowPath)) > 0 ? rowPath : minpath;
            	String rowPath2 = NodeMLAdapter.commonparent(currRowPaths);
            	row2Paths.put(rowPath2);
            }
            tModel.putOpt("xpaths", xpaths);
            
            JSONObject tConcepts = new JSONObject();
            tModel.putOpt("concepts", tConcepts);
            // One concept is created per key in xpaths: "row" plus each column id seen in any row.
            JSONArray conceptNames = xpaths.names();
            for (int ix=0; ix<conceptNames.length(); ix++) {
            	String conceptName = conceptNames.optString(ix);
            	JSONObject concept = new JSONObject();
            	tConcepts.put(conceptName, concept);
            }
        }
        model.putOpt("minpath", minpath);
        return model;
	}
	
	/**
	 * For each concept, encodes every recorded path as a positive feature vector: row paths for
	 * the row concept and cell paths for a column. The document is read from context, and the
	 * tablenames, xpaths and concepts written by setupConcepts must already be present.
	 */
	public JSONObject addPositiveExamples(LearnTable.ALGORITHM algorithm, JSONObject model, JSONObject context) throws Exception {
		JSONObject dictionary = model.optJSONObject("dictionary");
        JSONArray tableNames = model.optJSONArray("tablenames");
        for (int k=0; k<tableNames.length(); k++) {
        	String tableName = tableNames.optString(k);
            LogUtil.log(LOGGER, LogUtil.TRACE, "TABNAME: {0}", tableName);
            JSONObject tModel = model.optJSONObject(tableName);            
            JSONObject xpaths = tModel.optJSONObject("xpaths");
            JSONObject tConcepts = tModel.optJSONObject("concepts");
            JSONArray conceptNames = tConcepts.names();
            for (int ix=0; ix<conceptNames.length(); ix++) {
            	String conceptName = conceptNames.optString(ix);
            	JSONObject concept = tConcepts.optJSONObject(conceptName);
            	JSONArray positives = new JSONArray();
            	JSONArray posXPaths = xpaths.optJSONArray(conceptName);
            	for (int ii=0; ii<posXPaths.length(); ii++) {
            		positives.put(getFeatureVector(dictionary, posXPaths.optString(ii), context));
            	}
            	concept.putOpt("positives", positives);
            }
        }
        return model;
	}
	
	/**
	 * Gives every concept the shared negatives, which are computed once from the minpath written
	 * by setupConcepts.
	 */
	public JSONObject addNegativeExamples(LearnTable.ALGORITHM algorithm, JSONObject model, JSONObject context) throws Exception {
		JSONObject dictionary = model.optJSONObject("dictionary");
		String minpath = model.optString("minpath");
		JSONArray globalNegs = getGlobalNegatives(minpath, dictionary, context);
		
		// Loops over every top-level key. dictionary has no concepts key and non-object values
		// give null, so both checks leave only the table models.
		for (int tableno=0; tableno<model.names().length(); tableno++) {
			String tablename = model.names().optString(tableno);
			JSONObject tModel = model.optJSONObject(tablename);
			if (tModel == null) continue;
			JSONObject concepts = tModel.optJSONObject("concepts");
			if (concepts == null) continue;
			for (int conceptno=0; conceptno<concepts.names().length(); conceptno++) {
				String conceptname = concepts.names().optString(conceptno);
				JSONObject concept = concepts.optJSONObject(conceptname);
				JSONArray negatives = new JSONArray();
				concept.put("negatives", negatives);
				
				for (int i=0; i<globalNegs.length(); i++) {
					negatives.put(globalNegs.optJSONArray(i));
				}
				for (int c2=0; c2<concepts.names().length(); c2++) {
					String c2name = concepts.names().optString(conceptno);
					if (c2name.equals(conceptname)) continue;
					JSONObject c2c = concepts.optJSONObject(c2name);
					JSONArray c2pos = c2c.optJSONArray(c2name);
					for (int j=0; j<c2pos.length(); j++) {
					}
				}
			}
		}
		
		return model;
	}
	
	public JSONObject addPredictionSet(LearnTable.ALGORITHM algorithm, JSONObject model, JSONObject context) throws Exception {
		JSONObject dictionary = model.optJSONObject("dictionary");
		Document doc = (Document) context.opt("document");
		NodeList allNodes = (NodeList) XmlUtil.queryDoc("//*", doc);
		JSONArray predictset = new JSONArray();
		JSONArray predictpaths = new JSONArray();
		JSONArray predictnodes = new JSONArray();
		// Make the prediction set
		for (int i=0; i<allNodes.getLength(); i++) {
			Node node = allNodes.item(i);
			String cxpath = XmlUtil.getCanonicalXPath(node);
			predictpaths.put(cxpath);
			predictset.put( getFeatureVector(dictionary, cxpath, context) );
			predictnodes.put(node);
		}
		// Every point is written with label 1 only because the line format needs a label column;
		// svm_predict outputs its own label for each line.
		String predict = makeLibsvmPredictString(predictset);
		model.putOpt("predictset", predictset);
		model.putOpt("predictnodes", predictnodes);
		model.putOpt("predictpaths", predictpaths);
		model.putOpt("predict", predict);
		return model;
	}
	
	/**
	 * For each concept, writes the positives with label 1 and the negatives with label -1, keeps
	 * that text under traininglines and trains through libsvmProxy's svm_train entry, with the
	 * input and model streams passed in tmap. The resulting model text is stored under
	 * trainedmodel.
	 */
	public JSONObject learnConcepts(LearnTable.ALGORITHM algorithm, JSONObject model) throws Exception {
		// The same fixed options are used for every concept; -c sets the cost parameter and -b 1
		// asks for a model that supports probability estimates.
		final String[] args_train = { "-c",  "2", "-w1", "1", "-w2", "15", "-b", "1" };
		
		for (int tableno=0; tableno<model.names().length(); tableno++) {
			String tablename = model.names().optString(tableno);
			JSONObject tModel = model.optJSONObject(tablename);
			if (tModel == null) continue;
			JSONObject concepts = tModel.optJSONObject("concepts");
			if (concepts == null) continue;
			for (int conceptno=0; conceptno<concepts.names().length(); conceptno++) {
				String conceptname = concepts.names().optString(conceptno);
				JSONObject concept = concepts.optJSONObject(conceptname);
				String training = makeLibsvmTrainingString(concept);
				concept.put("traininglines", training);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ByteArrayInputStream input = new ByteArrayInputStream(training.getBytes());
				
				JSONObject tmap = new JSONObject();
				tmap.put("input", input);
				tmap.put("model", baos);
				// The trained model is written into baos and read back from it as text.
				libsvmProxy.callMain("svm_train",   args_train, tmap);
				concept.put("trainedmodel", baos.toString());
			}
		}
		
		return model;
	}
	
	/**
	 * Runs each concept's stored model over the shared prediction set with svm_predict, then
	 * parses one label per point. Points with a label of 0 or more are kept, which are those
	 * labelled 1, since training used only 1 and -1. For each hit it stores the vector, label and
	 * node, adds the node and its path to parallel lists and appends the path to a |-joined string
	 * under predDisjunct. The number of hits goes under #predicted.
	 */
	public JSONObject predictConcepts(LearnTable.ALGORITHM algorithm, JSONObject model) throws Exception {
		// -b 0 makes svm_predict write one label per test line with no header, so token i of the
		// output is the label of predictset entry i and every token parses as a number.
		final String[] args_predict = { "-b",  "0" };
		String predict = model.optString("predict");
		JSONArray predictset = model.optJSONArray("predictset");
		JSONArray predictnodes = model.optJSONArray("predictnodes");
		JSONArray predictpaths = model.optJSONArray("predictpaths");
		
		for (int tableno=0; tableno<model.names().length(); tableno++) {
			String tablename = model.names().optString(tableno);
			JSONObject tModel = model.optJSONObject(tablename);
			if (tModel == null) continue;
			JSONObject concepts = tModel.optJSONObject("concepts");
			if (concepts == null) continue;
			for (int conceptno=0; conceptno<concepts.names().length(); conceptno++) {
				String conceptname = concepts.names().optString(conceptno);
				JSONObject concept = concepts.optJSONObject(conceptname);
				
				concept.put("predictlines", predict);
				String trainedmodel = concept.optString("trainedmodel");
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				JSONObject pmap = new JSONObject();
				pmap.put("test",   new ByteArrayInputStream(predict.getBytes())); 
				pmap.put("output", output); 
				// The model text stored by learnConcepts is fed back in as an input stream.
				pmap.put("model",  new ByteArrayInputStream(trainedmodel.getBytes())); 
				libsvmProxy.callMain("svm_predict", args_predict, pmap);
				
				LogUtil.log(LOGGER, LogUtil.TRACE, "predictions: {0}", output.toString());
				JSONArray predictions = parseLibsvmPredictionString( output.toString() );
				concept.put("predictions", predictions);
				
				JSONArray predicted = new JSONArray();
				concept.put("predicted", predicted);
				
				JSONArray predictedNodes = new JSONArray();
				concept.put("predictedNodes", predictedNodes);
				JSONArray predictedPaths = new JSONArray();
				concept.put("predictedPaths", predictedPaths);
				
				for (int i=0; i<predictset.length(); i++) {
					double predlabel = predictions.optDouble(i);
					if (predlabel >= 0) {
						JSONArray fv = predictset.optJSONArray(i);
						JSONObject obj = new JSONObject();
						predicted.put(obj);
						obj.put("vector", fv);
						obj.put("label", predlabel);
						obj.put("node", predictnodes.opt(i));
						predictedNodes.put( predictnodes.opt(i) );
						predictedPaths.put( predictpaths.opt(i) );
						// Each hit appends a | and its path: hits /a/b[1] and /a/b[3] give
						// |/a/b[1]|/a/b[3], and extractTables drops the leading bar to form the
						// XPath union /a/b[1]|/a/b[3].
						concept.putOpt("predDisjunct", concept.optString("predDisjunct","") + "|" + predictpaths.opt(i));
					}
				}
				concept.put("#predicted", predicted.length());
			}
		}
		return model;
	}
	
	/**
	 * Builds the spec for PrefixTableLearner.getProgram: tablenames plus, per table, a rowSelector
	 * from the row concept and a columns list of {colid, colSelector} for every other concept.
	 * Each selector is the concept's predDisjunct without its leading bar. A concept with no hits
	 * has no predDisjunct, so the default " " yields an empty selector.
	 */
	public JSONObject extractTables(LearnTable.ALGORITHM algorithm, JSONObject model, JSONObject context) throws Exception {
		JSONArray tableNames = model.optJSONArray("tablenames");
		JSONObject spec = new JSONObject();
		spec.putOpt("tablenames", tableNames);
		for (int tableno=0; tableno<tableNames.length(); tableno++) {
			String tablename = tableNames.optString(tableno);
			JSONObject tspec = new JSONObject();
			spec.putOpt(tablename, tspec);
			JSONArray specCols = new JSONArray();
			tspec.putOpt("columns", specCols);
			
			JSONObject tModel = model.optJSONObject(tablename);
			if (tModel == null) continue;
			JSONObject concepts = tModel.optJSONObject("concepts");
			if (concepts != null) {
				JSONObject rowConcept = concepts.optJSONObject("row"); 
				// substring(1) removes the leading | that predictConcepts writes.
				tspec.putOpt("rowSelector", rowConcept.optString("predDisjunct"," ").substring(1));
				
				JSONObject colNodes = new JSONObject(); 
				JSONArray colnames = concepts.names();
				for (int colno=0; colno<colnames.length(); colno++) {
					String colname = colnames.optString(colno, "row");
					if (colname.equals("row")) { 
						// Removing row shifts the next name into this slot, so the index steps
						// back to read that name on the next pass.
						colnames.remove(colno);
						colno--;
					} else {
						JSONObject cspec = new JSONObject();
						specCols.put(cspec); 
						JSONObject colConcept = concepts.optJSONObject(colname);
						cspec.put("colid", colname);
						cspec.put("colSelector", colConcept.optString("predDisjunct"," ").substring(1));
						colNodes.putOpt(colname, concepts.optJSONObject(colname).optJSONArray("predictedNodes") );
					}
				}
				// The stored colnames list holds only the column concepts, with row removed.
				tModel.put("colnames", colnames);
			}
		}
		return spec;
	}
	
	/**
	 * Runs the whole pipeline inline. It builds positives while setting up concepts, encodes the
	 * prediction set, adds the global negatives, then trains and predicts each concept in a single
	 * pass and builds the spec as extractTables does. info holds no document here, so every
	 * feature call passes doc explicitly. It also stores colAccum's contents under COCOTENT and
	 * logs the finished model.
	 */
	public JSONArray trainModel1(JSONArray examples, Map<ATTRIBUTE, Object> metadata) throws Exception {
		if (featureTemplates == null) {
			featureTemplates = getFeatureTemplates(algorithm);
		}
		
		JSONArray dominfo = (JSONArray) metadata.get(ATTRIBUTE.DOMINFO);
		Document doc = (Document) metadata.get(ATTRIBUTE.DOM);
		JSONObject config = (JSONObject) metadata.get(ATTRIBUTE.CONFIG);
		
		JSONObject info = new JSONObject();
		info.putOpt("dominfo",  dominfo);
		
        LogUtil.log(LOGGER, LogUtil.TRACE, "examples: {0}", new LogUtil(examples));
        LogUtil.log(LOGGER, LogUtil.TRACE, "doc: {0}", new LogUtil(doc));
        LogUtil.log(LOGGER, LogUtil.TRACE, "config: {0}", new LogUtil(config));

        ColWiseAccumulator colAccum = new ColWiseAccumulator(config);
        ParseTreeAccumulator parseAccum = new ParseTreeAccumulator();
        
        ModelInterpreter interp = new ModelInterpreter(doc, colAccum, parseAccum, new ProgramAccumulator());
        interp.interpret(examples);
		
        JSONObject model = new JSONObject();
        
        // The model loops below skip any top-level key whose value has no concepts object.
        model.putOpt("COCOTENT", colAccum.getContents());
        JSONObject dictionary = new JSONObject();
        model.putOpt("dictionary", dictionary);
        
		String minpath = "/zzz";
        JSONArray tableNames = colAccum.getTableNames();
        for (int k=0; k<tableNames.length(); k++) {
        	String tableName = tableNames.optString(k);
            LogUtil.log(LOGGER, LogUtil.TRACE, "TABNAME: {0}", tableName);
            JSONObject tModel = new JSONObject();
            model.putOpt(tableName, tModel);
            
        	JSONArray table = colAccum.getTableContents(tableName);
            JSONObject xpaths   = new JSONObject();
            JSONArray  rowPaths = new JSONArray();
            xpaths.putOpt("row", rowPaths);
            
            JSONArray  row2Paths = new JSONArray();
            tModel.putOpt("row2", row2Paths);
            
            for (int rowno=0; rowno<table.length(); rowno++) {
            	JSONArray currRowPaths = new JSONArray();
            	JSONArray row = table.optJSONArray(rowno);
            	for (int cellno=0; cellno<row.length(); cellno++) {
            		JSONObject cell = row.optJSONObject(cellno);
            		String colid = cell.optString("colid");
            		if (!xpaths.has(colid)) {
            			xpaths.putOpt(colid, new JSONArray());
            		}
            		JSONArray colPaths = xpaths.optJSONArray(colid);
            		colPaths.put(cell.optString("xpath"));
            		
            		currRowPaths.put(cell.optString("xpath"));
            	}
            	String rowPath = PrefixTableLearner.getLongestXPathPrefix(currRowPaths, true);
            	rowPaths.put(rowPath);
            	minpath = minpath.compareTo(rowPath) > 0 ? rowPath : minpath;
            	String rowPath2 = NodeMLAdapter.commonparent(currRowPaths);
            	row2Paths.put(rowPath2);
            }
            tModel.putOpt("xpaths", xpaths);
            
            JSONObject tConcepts = new JSONObject();
            tModel.putOpt("concepts", tConcepts);
            JSONArray conceptNames = xpaths.names();
            for (int ix=0; ix<conceptNames.length(); ix++) {
            	String conceptName = conceptNames.optString(ix);
            	JSONObject concept = new JSONObject();
            	JSONArray positives = new JSONArray();
            	JSONArray posXPaths = xpaths.optJSONArray(conceptName);
            	for (int ii=0; ii<posXPaths.length(); ii++) {
            		positives.put(getFeatureVector(dictionary, doc, posXPaths.optString(ii), info));
            	}
            	concept.putOpt("positives", positives);
            	tConcepts.put(conceptName, concept);
            }
        }
        model.putOpt("minpath", minpath);
        
		NodeList allNodes = (NodeList) XmlUtil.queryDoc("//*", doc);
		JSONArray predictset = new JSONArray();
		JSONArray predictpaths = new JSONArray();
		JSONArray predictnodes = new JSONArray();
		// Make the prediction set
		for (int i=0; i<allNodes.getLength(); i++) {
			Node node = allNodes.item(i);
			String cxpath = XmlUtil.getCanonicalXPath(node);
			predictpaths.put(cxpath);
			predictset.put( getFeatureVector(dictionary, doc, cxpath, info) );
			predictnodes.put(node);
		}
		// The prediction set is encoded before the negatives, so dictionary indices for names
		// first seen here are fixed at this point.
		String predict = makeLibsvmPredictString(predictset);

		JSONArray globalNegs = getGlobalNegatives(minpath, doc, dictionary, info);
		
		for (int tableno=0; tableno<model.names().length(); tableno++) {
			String tablename = model.names().optString(tableno);
			JSONObject tModel = model.optJSONObject(tablename);
			if (tModel == null) continue;
			JSONObject concepts = tModel.optJSONObject("concepts");
			if (concepts == null) continue;
			for (int conceptno=0; conceptno<concepts.names().length(); conceptno++) {
				String conceptname = concepts.names().optString(conceptno);
				JSONObject concept = concepts.optJSONObject(conceptname);
				JSONArray negatives = new JSONArray();
				concept.put("negatives", negatives);
				
				for (int i=0; i<globalNegs.length(); i++) {
					negatives.put(globalNegs.optJSONArray(i));
				}
				
				for (int c2=0; c2<concepts.names().length(); c2++) {
					String c2name = concepts.names().optString(conceptno);
					if (c2name.equals(conceptname)) continue;
					JSONObject c2c = concepts.optJSONObject(c2name);
					JSONArray c2pos = c2c.optJSONArray(c2name);
					for (int j=0; j<c2pos.length(); j++) {
					}
				}
			}
		}
		
		final String[] args_train   = { "-c",  "2", "-w1", "1", "-w2", "15", "-b", "1" };
		final String[] args_predict = { "-b",  "0" };
		
		for (int tableno=0; tableno<model.names().length(); tableno++) {
			String tablename = model.names().optString(tableno);
			JSONObject tModel = model.optJSONObject(tablename);
			if (tModel == null) continue;
			JSONObject concepts = tModel.optJSONObject("concepts");
			if (concepts == null) continue;
			for (int conceptno=0; conceptno<concepts.names().length(); conceptno++) {
				String conceptname = concepts.names().optString(conceptno);
				JSONObject concept = concepts.optJSONObject(conceptname);
				String training = makeLibsvmTrainingString(concept);
				concept.put("traininglines", training);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ByteArrayInputStream input = new ByteArrayInputStream(training.getBytes());
				
				JSONObject tmap = new JSONObject();
				tmap.put("input", input);
				tmap.put("model", baos);
				// Training and prediction run back to back for each concept on the same in-memory
				// streams.
				libsvmProxy.callMain("svm_train",   args_train, tmap);
				concept.put("trainedmodel", baos.toString());
				concept.put("predictlines", predict);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				JSONObject pmap = new JSONObject();
				pmap.put("test",   new ByteArrayInputStream(predict.getBytes())); 
				pmap.put("output", output); 
				// The trained model bytes go straight to svm_predict as its model input.
				pmap.put("model",  new ByteArrayInputStream(baos.toByteArray())); 
				libsvmProxy.callMain("svm_predict", args_predict, pmap);
				
				LogUtil.log(LOGGER, LogUtil.TRACE, "predictions: {0}", output.toString());
				JSONArray predictions = parseLibsvmPredictionString( output.toString() );
				concept.put("predictions", predictions);
				
				JSONArray predicted = new JSONArray();
				concept.put("predicted", predicted);
				
				JSONArray predictedNodes = new JSONArray();
				concept.put("predictedNodes", predictedNodes);
				JSONArray predictedPaths = new JSONArray();
				concept.put("predictedPaths", predictedPaths);
				
				for (int i=0; i<predictset.length(); i++) {
					double predlabel = predictions.optDouble(i);
					if (predlabel >= 0) {
						JSONArray fv = predictset.optJSONArray(i);
						JSONObject obj = new JSONObject();
						predicted.put(obj);
						obj.put("vector", fv);
						obj.put("label", predlabel);
						obj.put("node", predictnodes.opt(i));
						predictedNodes.put( predictnodes.opt(i) );
						predictedPaths.put( predictpaths.opt(i) );
						concept.putOpt("predDisjunct", concept.optString("predDisjunct","") + "|" + predictpaths.opt(i));
					}
				}
				concept.put("#predicted", predicted.length());
			}
		}
		
		// Produces the same spec shape as extractTables: a rowSelector and a columns list per
		// table, each taken from a concept's predDisjunct.
		JSONObject spec = new JSONObject();
		spec.putOpt("tablenames", tableNames);
		for (int tableno=0; tableno<tableNames.length(); tableno++) {
			String tablename = tableNames.optString(tableno);
			JSONObject tspec = new JSONObject();
			spec.putOpt(tablename, tspec);
			JSONArray specCols = new JSONArray();
			tspec.putOpt("columns", specCols);
			
			JSONObject tModel = model.optJSONObject(tablename);
			if (tModel == null) continue;
			JSONObject concepts = tModel.optJSONObject("concepts");
			if (concepts != null) {
				JSONObject rowConcept = concepts.optJSONObject("row"); 
				tspec.putOpt("rowSelector", rowConcept.optString("predDisjunct"," ").substring(1));
				
				JSONObject colNodes = new JSONObject(); 
				JSONArray colnames = concepts.names();
				for (int colno=0; colno<colnames.length(); colno++) {
					String colname = colnames.optString(colno, "row");
					if (colname.equals("row")) { 
						colnames.remove(colno);
						colno--;
					} else {
						JSONObject cspec = new JSONObject();
						specCols.put(cspec); 
						JSONObject colConcept = concepts.optJSONObject(colname);
						cspec.put("colid", colname);
						cspec.put("colSelector", colConcept.optString("predDisjunct"," ").substring(1));
						colNodes.putOpt(colname, concepts.optJSONObject(colname).optJSONArray("predictedNodes") );
					}
				}
				tModel.put("colnames", colnames);
			}
		}
		
		LogUtil.log(LOGGER, LogUtil.TRACE, "MODEL: {0}", new LogUtil(model));
		return PrefixTableLearner.getProgram( spec );
	}


	/**
	 * Reads each whitespace-separated token as a double, in order. Empty input gives an empty
	 * array, and a non-numeric token throws NumberFormatException.
	 */
	public static JSONArray parseLibsvmPredictionString(String s) throws Exception {
		JSONArray predictions = new JSONArray();
		Scanner scan = new Scanner(new StringReader(s));
		while (scan.hasNext()) {
			predictions.put( Double.parseDouble(scan.next()) );
		}
		return predictions;
	}
	
	/**
	 * Positives come first with label 1, followed by negatives with label -1; both arrays must be
	 * present on the concept.
	 */
	public static String makeLibsvmTrainingString(JSONObject concept) throws Exception {
		JSONArray positives = concept.optJSONArray("positives");
		JSONArray negatives = concept.optJSONArray("negatives");
		StringWriter sw = new StringWriter();
		writeLibsvmTrainingLines(+1, positives, sw);
		writeLibsvmTrainingLines(-1, negatives, sw);
		return sw.toString();
	}
	
	public static String makeLibsvmPredictString(JSONArray points) throws Exception {
		StringWriter sw = new StringWriter();
		writeLibsvmTrainingLines(+1, points, sw);
		return sw.toString();
	}

	/**
	 * Writes one libsvm sparse line per point: the label, then index:value for each feature in the
	 * vector's order, then a newline. A point with features 3 and 7 valued 1.0 and 4.0 gives "1
	 * 3:1.0 7:4.0" for label 1. The vector must already be sorted by index, as getFeatureVector
	 * leaves it.
	 */
	public static void writeLibsvmTrainingLines(int label, JSONArray points, Writer w) throws Exception { 
		LogUtil.log(LOGGER, LogUtil.TRACE, "TRAINING POINTS: {0} {1}", label, new LogUtil(points));
		for (int i=0; i<points.length(); i++) {
			JSONArray point = points.optJSONArray(i);
			w.write(Integer.toString(label));
			for (int j=0; j<point.length(); j++) {
				JSONObject feat = point.optJSONObject(j);
				w.write(" ");
				// A feature without an index is written as 0, and one without a value is written
				// as NaN.
				w.write( Integer.toString(feat.optInt("index")) );
				w.write(":");
				w.write( Double.toString(feat.optDouble("value")) );
			}
			w.write("\n");
		}
	}
	
}
