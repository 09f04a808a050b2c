/*
 * Trains a wrapper with the named learner, then runs the model over the document to get a
 * replayable program, extracted contents and Microdata markup. The first ModelInterpreter pass
 * over the model gets a ProgramAccumulator, a MicrodataLabeler that adds itemscope and itemprop
 * attributes to doc itself, and an XPathAccumulator as listeners. A second pass interprets the
 * recorded program to gather column-wise contents and an explicit program. The model, the modified
 * document and timings come back in one JSONObject.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;

import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Facade supporting SW scraping
 **/
public class SmartwrapWorkflow{
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
    protected SmartwrapWorkflow(){ }//constructor

    /**
     * Created eagerly and handed out by getInstance; execute keeps all its working state in
     * locals.
     */
    protected static SmartwrapWorkflow instance = new SmartwrapWorkflow();

    public static SmartwrapWorkflow getInstance(){
        return instance;
    }//getInstance

    public JSONObject execute(String algName, JSONArray examples, Document doc)throws Exception{
        // With empty metadata there is no CONFIG entry, so the XPath dump goes to System.err.
        return execute(algName,examples,doc,new JSONObject());
    }//execute

    public JSONObject execute(String algName, JSONArray examples, JSONObject metadata)throws Exception{
        // The document comes from the metadata's "document" entry and is null when that entry is
        // absent.
        return execute(algName,examples,(Document)metadata.opt("document"),metadata);
    }//execute

    public JSONObject execute(
        String algName, 
        JSONArray examples, 
        Document doc, 
        JSONObject meta
    )throws Exception{
        long startTime = System.currentTimeMillis();
        // AUTO resolves to the swDefaultLearner system property, or PREFIX when it is unset; other
        // names go to LearnTable, which rejects unknown ones.
        if(algName.equals("AUTO")){
            algName = System.getProperty("swDefaultLearner","PREFIX");
        }//if
        /**
         * Generate a wrapper
         **/
        LearnTable learnTable = new LearnTable(algName);
        LogUtil.log(LOGGER,LogUtil.INFO,"EXAMPLES: {0}",new LogUtil(examples));
        // The JSON overload of trainModel picks out meta's DOM, DOMINFO and CONFIG keys.
        JSONArray model = learnTable.getLearner().trainModel(examples,meta);
        LogUtil.log(LOGGER,LogUtil.FINE,"MODEL: {0}",new LogUtil(model));

        /** 
         * Interpret-it-yourself
         * Save generated DOM XPaths to the configured stream, else to stderr
         **/
        XPathAccumulator xpathAccum = null;
        // meta's CONFIG entry may carry an OutputStream under "xpaths_stream"; without it the
        // XPath dump falls back to stderr.
        JSONObject config = (JSONObject)meta.opt(TableLearner.ATTRIBUTE.CONFIG.toString());
        if(config!=null){
            OutputStream xpathStream = (OutputStream)config.opt("xpaths_stream");
            if(xpathStream!=null){
                PrintStream xpathOut = new PrintStream(xpathStream);
                xpathAccum = new XPathAccumulator(xpathOut);
            }//if
        }//if
        if(xpathAccum==null){
            xpathAccum = new XPathAccumulator(System.err);
        }//if
        ProgramAccumulator progAccum = new ProgramAccumulator();
        MicrodataLabeler micro = new MicrodataLabeler(doc);
        ModelInterpreter interpreter = new ModelInterpreter(
            doc, 
            progAccum,
            micro,
            xpathAccum
        );
        interpreter.interpret(model);
        // Read after interpret, so a matchRows seen during this pass has already flagged the first
        // table as hidden.
        JSONArray program = progAccum.getProgram();
        LogUtil.log(LOGGER,LogUtil.FINE,"PROGRAM: {0}",new LogUtil(program));
        ColWiseAccumulator contentAccum = new ColWiseAccumulator();
        ProgramAccumulator explicitAccum = new ProgramAccumulator();
        ModelInterpreter contentInterpreter = new ModelInterpreter(
            doc, 
            contentAccum,
            explicitAccum
        );
        // This pass runs the recorded program, not the model, against the same doc.
        contentInterpreter.interpret(program);
        JSONObject contents = contentAccum.getContents();
        LogUtil.log(LOGGER,LogUtil.FINER,"CONTENTS: {0}",new LogUtil(contents));

        JSONObject responseObject = new JSONObject();
        responseObject.put("contents",contents);
        responseObject.put("wrapper",model);
        responseObject.put("explicitProgram",explicitAccum.getProgram());
        // putOpt drops a null scrapedURL or document, so those keys may be missing; the times are
        // epoch milliseconds and elapsedTime is their difference.
        responseObject.putOpt("scrapedURL",explicitAccum.scrapedURL);
        responseObject.putOpt("document",doc);
        long stopTime = System.currentTimeMillis();
        long elapsed = stopTime-startTime;
        responseObject.put("startTime",startTime);
        responseObject.put("stopTime",stopTime);
        responseObject.put("elapsedTime",elapsed);
        return responseObject;
    }//execute
}//class SmartwrapWorkflow
