/*
 * Turns a labelled wrapper program into a partial one by deleting makeCell steps, so that only
 * some rows keep their cells. applyFilters walks the nested program, counting startRow steps to
 * track the current row and asking each filter whether a cell in that row should go. forgetLabels
 * then drops top-level startRow/endRow pairs with nothing between them. The same work runs from
 * the command line or for each File event: the program is read out of an XML instance, and the
 * instance is written back with the reduced program.
 */
package edu.cmu.smartwrap.learning;

import com.lexicalscope.jewel.cli.ArgumentValidationException;
import com.lexicalscope.jewel.cli.Cli;
import com.lexicalscope.jewel.cli.CliFactory;
import com.lexicalscope.jewel.cli.Option;
import com.lexicalscope.jewel.cli.Unparsed;

import edu.cmu.smartwrap.events.Dispatcher;
import edu.cmu.smartwrap.events.EventRecipient;
import edu.cmu.smartwrap.util.FileSystemUtil;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.SmartwrapUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import nu.xom.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForgetLabels
  implements EventRecipient
{
  public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

  public File outputDir  = null;
  public String[] templates = null;

  public ForgetLabels () {
    this.filters = new Vector<ForgetfulFilter>();
  }
  /**
   * With only templates given, the filter keeps the first two rows.
   */
  public ForgetLabels(String... templates) {
    this();
    this.filters.add(new HeadFilter(2));
    this.templates = templates;
  }

  public ForgetLabels(JSONObject config, String... templates) {
    this();
    // A missing or non-positive head adds no filter, so every cell is kept.
    int  head = config.optInt("head", -1);
    if (head > 0) {
      this.filters.add(new HeadFilter(head));
    }
    this.templates = templates;
  }

  /**
   * Only the head option is applied, and templates stay null.
   */
  public ForgetLabels(Spec spec) {
    this();
    if (spec.getHead() > 0) {
      this.filters.add(new HeadFilter(spec.getHead()));
    }
  }


  public void receiveEvent(Class payloadType, Object payload,
                           Dispatcher dispatcher, Object event)
    throws Exception
  {
    if (payloadType == File.class) {
      File inFile = (File)payload;
      File outFile = FileSystemUtil.generateResultFile(inFile, this.outputDir, this.templates);
 
      Document doc;
      try (FileReader in = new FileReader(inFile)) {
        doc = XmlUtil.parseXOM(in);
      }
      JSONArray goldProg = SmartwrapUtil.getProgram(doc);
      JSONArray partialProg = forgetLabels(goldProg);
      SmartwrapUtil.setProgram(doc, partialProg);
      try (OutputStream out = new FileOutputStream(outFile)) {
        XmlUtil.serialize(doc, out);
      }
      // The rewritten file is announced with Object.class as the target type, only after the
      // output stream is closed.
      dispatcher.fireEvent(File.class, outFile, ForgetLabels.class, Object.class);
    } else {
      LogUtil.log(LOGGER, LogUtil.INFO,
                  "ignoring unknown payload type {0}:: {1}",
                  payloadType, payload);
    }
  }

  public interface Spec {

    @Option(
            longName="output",
            shortName="o",
            defaultValue="-",
            description="where to place output"
            )
    String getOutputLoc();

    @Option(
            longName="input",
            shortName="i",
            defaultToNull=true,
            description="where to find input"
            )
    String getInputLoc();


    @Option(
            longName="head",
            shortName="h",
            defaultValue="-1",
            description="how many of the first rows to use"
            )
    int getHead();

    @Option(
            longName="tail",
            shortName="t",
            defaultValue="-1",
            description="how many of the last rows to use"
            )
    int getTail();

    // hidden -- collect all other arguments
    @Unparsed List<String> getArgs();
  }


  /**
   * Index of the current row: -1 before the first startRow, so the first row counts as 0.
   * forgetLabels resets it, and applyFilters advances it on each startRow, so steps must be
   * visited in program order.
   */
  private int rownum = -1;

  public abstract class ForgetfulFilter
    {
      public abstract boolean forgetCell(JSONObject criteria);
    }

  public class HeadFilter
    extends ForgetfulFilter
    {
      public int n = -1;
    
      public HeadFilter(int n) { this.n = n; }

      /**
       * A missing rownum yields Integer.MIN_VALUE and is never forgotten. With n = 2, rows 0 and 1
       * keep their cells and rows 2 onward lose them.
       */
      public boolean forgetCell(JSONObject criteria) {
        int rownum = criteria.optInt("rownum", Integer.MIN_VALUE);
        return (rownum >= this.n);
      }
    }

  private List<ForgetfulFilter> filters = null;

  /**
   * A program is an array whose first element is the step name. A begin step is rebuilt from its
   * children in order, dropping any child that comes back null, and every step other than makeCell
   * is returned unchanged.
   */
  public JSONArray applyFilters(JSONArray inProg)
    throws Exception
  {
    LogUtil.log(LOGGER, LogUtil.TRACE, "APPLY: {0}", inProg);
    String funname = inProg.getString(0);
    if (funname.equals("begin")) {
      JSONArray outProg = new JSONArray();
      outProg.put("begin");
      for (int i = 1 ; i < inProg.length() ; i++) {
        JSONArray out = applyFilters(inProg.getJSONArray(i));
        if (out != null) {
          outProg.put(out);
        }
      }
      return outProg;
    } else if (funname.equals("startRow")) {
      this.rownum++;
      return inProg;
    } else if (funname.equals("makeCell")) {
      JSONObject  criteria = new JSONObject();
      boolean     forget   = false;
      criteria.put("rownum", this.rownum);
      // A cell is forgotten when any filter asks for it; with no filters, none is.
      for (ForgetfulFilter filter : this.filters) {
        forget = forget || filter.forgetCell(criteria);
      }
      if (forget) {
        return null;
      } else {
        return inProg;
      }
    } else {
      return inProg;
    }
  }

  public JSONArray forgetLabels(JSONArray inProg) throws Exception
  {
    // Resetting the counter lets one instance process several programs.
    this.rownum = -1;
    JSONArray outProg = applyFilters(inProg);
    LogUtil.log(LOGGER, LogUtil.INFO, "FORGOT: {0}", outProg);
    // Index 0 holds the name begin, so pair checks start with steps 1 and 2. For [begin, startRow,
    // endRow, startRow, makeCell, endRow], the first pair is removed and the second row stays.
    int i = 2;
    // drop rows that were left empty by the filters
    while (i<outProg.length()) {
        LogUtil.log(LOGGER, LogUtil.TRACE, "EMPTY? {0}", outProg.get(i));
        JSONArray step0 = outProg.getJSONArray(i-1);
        JSONArray step1 = outProg.getJSONArray(i);
        if (step1.getString(0).equals("endRow") && step0.getString(0).equals("startRow")){
          // remove the empty startRow/endRow pair; i stays on the next step
          outProg.remove(i-1);
          outProg.remove(i-1);
        }
        else {
          i += 1;
        }
    }
    LogUtil.log(LOGGER, LogUtil.INFO, "UNEMPTY: {0}", outProg);
    return outProg;
  }


  static public void main(String[] args)
  {
    try {
      Spec spec = CliFactory.parseArguments(Spec.class, args);
      LinkedList<String> rest = (LinkedList<String>)spec.getArgs();

      if (rest == null) {
        rest = new LinkedList<String>();
      }

      String inLoc = spec.getInputLoc();
      if (inLoc == null) {
        inLoc = rest.poll();
      }

      String outLoc = spec.getOutputLoc();
      // Only while the output is still "-" does a positional argument left after the input become
      // the output.
      if (outLoc.equals("-") && !rest.isEmpty()) {
        outLoc = rest.poll();
      }

      if (inLoc == null) {
        throw new ArgumentValidationException("no input provided");
      }

      
      Document doc = XmlUtil.parseXOM(FileSystemUtil.getInputStream(inLoc));
      JSONArray goldProg = SmartwrapUtil.getProgram(doc);

      // The spec constructor sets only the head filter, so without --head no cell is forgotten.
      ForgetLabels fl = new ForgetLabels(spec);
      JSONArray partialProg = fl.forgetLabels(goldProg);
      SmartwrapUtil.setProgram(doc, partialProg);

      OutputStream out = FileSystemUtil.getOutputStream(outLoc);
      XmlUtil.serialize(doc, out);
    } catch (Exception ex) {
      ex.printStackTrace(System.err);

      Cli<Spec> cli = CliFactory.createCli(Spec.class);
      System.err.println(cli.getHelpMessage());
      System.exit(1);
    }
    
  }
}
