/*
 * Picks a wrapper learner from an algorithm name and trains it on the examples held in an XML
 * document, then writes the learned model back in place of those examples. As an event recipient,
 * each File payload is parsed, trained on and serialized to a result file named from outputDir and
 * templates, and that file is fired on to the dispatcher. From the command line, main reads one
 * input location, trains once and writes to the output location, which defaults to "-". Both paths
 * read examples and metadata through SmartwrapUtil and replace the program with the model before
 * serializing.
 */
package edu.cmu.smartwrap.learning;

import com.lexicalscope.jewel.cli.ArgumentValidationException;
import com.lexicalscope.jewel.cli.Cli;
import com.lexicalscope.jewel.cli.CliFactory;
import com.lexicalscope.jewel.cli.Option;
import com.lexicalscope.jewel.cli.Unparsed;

import edu.cmu.smartwrap.capstone11.Capstone11TableLearner;
import edu.cmu.smartwrap.capstone11.Reform;
import edu.cmu.smartwrap.capstone11.SubSampleSVMLearner;
import edu.cmu.smartwrap.dalvi.DalviTableLearner;
import edu.cmu.smartwrap.events.Dispatcher;
import edu.cmu.smartwrap.events.EventRecipient;
import edu.cmu.smartwrap.heuristic.ConjPrefixLearner;
import edu.cmu.smartwrap.heuristic.PrefixTableLearner;
import edu.cmu.smartwrap.heuristic.TagSoupLearner;
import edu.cmu.smartwrap.margin.LibSVMTableLearner;
import edu.cmu.smartwrap.util.FileSystemUtil;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.SmartwrapUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.w3c.dom.Document;

/**
 * Driver class for smart wrapper learning
 */
public class LearnTable implements EventRecipient  {
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
	/**
	 * Names accepted by main and by the String constructor; both upper-case the name before
	 * valueOf, so matching ignores case.
	 */
	public static enum ALGORITHM{
		DALVI,
		LIBSVM,
		LIBSVM2,
		CAPSTONE2,
		SUBSVM,
		REFORM,
		PREFIX,
		CONJPREFIX,
		TAGSOUP,
		IDENTITY
	}//enum
	/**
	 * Set once by the constructor, which has a case for every ALGORITHM constant, so it is
	 * non-null after construction.
	 */
	public TableLearner learner=null;
	/**
	 * Passed with templates to FileSystemUtil.generateResultFile to name result files; it stays
	 * null unless a caller sets it.
	 */
	public File outputDir = null;
	public String templates[];
	public TableLearner getLearner(){ return learner; }

	public LearnTable(ALGORITHM alg){
		switch(alg){
		case LIBSVM:
			learner = new Capstone11TableLearner();
			break;
		case CAPSTONE2:
		case LIBSVM2:
			// CAPSTONE2 and LIBSVM2 share one learner class, which is given the constant itself.
			learner = new LibSVMTableLearner(alg);
			break;
		case SUBSVM:
			learner = new SubSampleSVMLearner();
			break;
		case REFORM:
			learner = new Reform();
			break;
		case PREFIX:
			learner = new PrefixTableLearner();
			break;
		case CONJPREFIX:
			learner = new ConjPrefixLearner();
			break;
		case TAGSOUP:
			learner = new TagSoupLearner();
			break;
		case IDENTITY:
			learner = new IdentityNonLearner();
			break;
		case DALVI:
			learner = new DalviTableLearner();
			break;
		}
	} //constructor

	public LearnTable(String algName, String... templates){
		// An unknown name makes valueOf throw IllegalArgumentException, so no LearnTable is built;
		// with no templates given, this.templates is an empty array.
		this(ALGORITHM.valueOf(algName.toUpperCase()));
		this.templates = templates;
	}
	/**
	 * Handles only File payloads. The input stream is closed before training starts, and the
	 * output file is fully written and closed before it is fired on, so the next recipient sees a
	 * complete file. Any parse, training or I/O failure propagates and no event is fired.
	 */
	public void receiveEvent(Class payloadType,Object payload, Dispatcher dispatcher, Object event)throws Exception{
		if(payloadType==File.class){
		    File inFile = (File)payload;
		    File outFile = FileSystemUtil.generateResultFile(inFile,outputDir,templates);
			Document doc;
			try (FileInputStream in = new FileInputStream(inFile)) {
				doc = XmlUtil.parse(in);
			}
			JSONArray examples = SmartwrapUtil.getProgram(doc);
			LogUtil.log(LOGGER,LogUtil.TRACE,"EXAMPLES: {0}",examples);
			JSONArray model = learner.trainModel(examples,SmartwrapUtil.getMetadata(doc));
			SmartwrapUtil.setProgram(doc,model);
			try (FileOutputStream out = new FileOutputStream(outFile)) {
				XmlUtil.serialize(doc,out);
			}
	        dispatcher.fireEvent(File.class,outFile, LearnTable.class, Object.class);
	        return;
		}
		LogUtil.log(LOGGER,LogUtil.INFO,"ignoring unknown payload type {0}:: {1}",payloadType,payload);
   }//receiveEvent

   /**
    * Input comes from -i or else the first unparsed argument; output comes from -o, or from the
    * next unparsed argument when -o is left at "-". Example: "-a prefix in.xml out.xml" gives
    * inLoc in.xml, outLoc out.xml and ALGORITHM.PREFIX. Any exception, an unknown algorithm name
    * included, prints the stack trace and help text and exits with status 1.
    */
   public static void main(String[] args){
   		try{
		    Spec spec=CliFactory.parseArguments(Spec.class, args);
		    LinkedList<String> rest = (LinkedList<String>)spec.getArgs();
		    if(rest==null) rest = new LinkedList<String>();
	    	String inLoc = spec.getInputLoc();
	    	if(inLoc==null)
	    		inLoc=rest.poll();
	    	String outLoc = spec.getOutputLoc();
	    	if(outLoc.equals("-") && !rest.isEmpty())
	    		outLoc=rest.poll();
	    	if(inLoc==null)	
	    		throw new ArgumentValidationException("no input provided");
	    	ALGORITHM alg = null;
	    	if(spec.getAlgorithm()!=null)	
	    		alg = ALGORITHM.valueOf(spec.getAlgorithm().toUpperCase());
	    	if(alg==null)	
	    		throw new ArgumentValidationException("no algorithm provided");

		    nu.xom.Document xom = XmlUtil.parseXOM(FileSystemUtil.getInputStream(inLoc));
			JSONArray examples = SmartwrapUtil.getProgram(xom);
			LogUtil.log(LOGGER,LogUtil.TRACE,"EXAMPLES: {0}",examples);

		    // The constructor maps each algorithm to its learner, LIBSVM to Capstone11TableLearner.
		    TableLearner learner = new LearnTable(alg).getLearner();
			// Metadata is read from a W3C DOM built by re-parsing the XOM tree's XML text, while
			// the model is written back into the XOM tree itself.
			JSONArray model = learner.trainModel(examples,SmartwrapUtil.getMetadata(XmlUtil.parse(xom.toXML())));
			SmartwrapUtil.setProgram(xom,model);
			OutputStream out = FileSystemUtil.getOutputStream(outLoc);
			XmlUtil.serialize(xom,out);
	    }catch(Exception ex){
	        ex.printStackTrace(System.err);
	        Cli<Spec> cli=CliFactory.createCli(Spec.class);
	        System.err.println(cli.getHelpMessage());
	        System.exit(1);
	    }//catch
   }//main

    /**
     * Options read by JewelCli; -i and -a default to null so main can fall back to positional
     * arguments or report a missing algorithm.
     */
    public static interface Spec  {
		@Option(longName="output", shortName="o", defaultValue="-", description="where to place output")
		public String getOutputLoc();
		
		@Option(longName="input", shortName="i", defaultToNull = true, description="where to find input")
		public String getInputLoc();
    
	    @Option(longName="algorithm", shortName="a", defaultToNull=true, description="what algorithm to use")
	    public String getAlgorithm();

	    @Unparsed
	    public List<String> getArgs();
    }


} //class LearnTable
