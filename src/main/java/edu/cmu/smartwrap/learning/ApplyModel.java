/*
 * Runs a wrapper program over an XML instance document and emits the table it extracts. The
 * command-line path reads the instance and takes the program either from a separate JSON model
 * file or from the instance itself. It then writes the table as indented JSON or as an
 * s-expression. The event path does the same for each File payload, using the embedded program,
 * and then announces the result file to the dispatcher. Both paths go through extractTable, which
 * interprets the program with two accumulators and returns the parse tree one of them builds.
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
import edu.cmu.smartwrap.util.SexprSerializer;
import edu.cmu.smartwrap.util.SmartwrapUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class ApplyModel
  implements EventRecipient
{
  public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());


  /**
   * Sent as the final argument of the File event fired after each processed file; defaults to
   * Object.class.
   */
  public Class    targetType = Object.class;
  public File     outputDir  = null;
  // The templates to transform input filenames into output filenames
  public String[] templates  = null;

  public ApplyModel(Class targetType, String... templates)
  {
    this.targetType = targetType;
    this.templates  = templates;
  }

  public void receiveEvent(Class payloadType, Object payload,
                           Dispatcher dispatcher, Object event)
    throws Exception
  {
    // Only File payloads are processed; anything else is logged at info level and dropped without
    // firing an event.
    if (payloadType == File.class) {
      File inFile = (File)payload;
      File outFile = FileSystemUtil.generateResultFile(inFile, this.outputDir, this.templates);
      // Passing null as the model makes applyModel use the program stored in the instance
      // document. The event fires only after both streams are closed, and an exception from
      // applyModel propagates before any event is fired.
      try (InputStream in = new FileInputStream(inFile); OutputStream out = new FileOutputStream(outFile)) {
        applyModel(in, null, out);
      }
      dispatcher.fireEvent(File.class, outFile, ApplyModel.class, targetType);
    } else {
      LogUtil.log(LOGGER, LogUtil.INFO,
                  "ignoring unknown payload type {0}:: {1}",
                  payloadType, payload);
    }
  }

  /**
   * Options read by JewelCLI; the string options default to null so main can fall back to
   * positional arguments.
   */
  public interface Spec {
    @Option(
            longName="instance",
            shortName="i",
            defaultToNull=true,
            description="required location of instance file"
            )
    String getInstanceLoc();

    @Option(
            longName="model",
            shortName="m",
            defaultToNull=true,
            description="location of model file (if not specified, model in instance file is used)"
            )
    String getModelLoc();

    @Option(
            longName="output",
            shortName="o",
            defaultToNull=true,
            description="output location"
            )
    String getOutputLoc();

    @Option(
            longName="sexp",
            shortName="s",
            description="output table in s-expression format"
            )
    boolean getSexp();

    @Unparsed List<String> getArgs();
  }

  public static void main(String[] args)
  {
    try {
      Spec spec = CliFactory.parseArguments(Spec.class, args);
      // poll yields null once the list is empty, so a missing positional argument simply leaves
      // that location null.
      LinkedList<String> rest = (LinkedList<String>) spec.getArgs();
      if (rest == null) {
        rest = new LinkedList<String>();
      }

      // Each location comes from its option if given, otherwise from the next unused positional
      // argument. So "a.xml m.json out.json" fills instance, model and output in that order, and
      // an option for one of them shifts the positionals onto the remaining ones.
      String instanceLoc = spec.getInstanceLoc();
      if (instanceLoc == null) {
        instanceLoc = rest.poll();
      }

      String modelLoc = spec.getModelLoc();
      if (modelLoc == null) {
        modelLoc = rest.poll();
      }

      String outputLoc = spec.getOutputLoc();
      if (outputLoc == null) {
        outputLoc = rest.poll();
      }

      boolean sexp = spec.getSexp();

      // Load up the config...
      Properties p = new Properties();
      if (instanceLoc != null) {
        p.put("instance", instanceLoc);
      }
      if (modelLoc != null) {
        p.put("model", modelLoc);
      }

      LogUtil.log(LOGGER, LogUtil.DEBUG, "CONFIG: {0}", p);
      // A missing instance throws into the catch below, which prints the usage text and exits with
      // status 1.
      if (instanceLoc == null) {
        throw new ArgumentValidationException("no instance provided");
      }

      if (outputLoc == null) {
        outputLoc = "-";
      }

      Document instanceDoc =
        XmlUtil.parse(FileSystemUtil.getInputStream(instanceLoc));
      LogUtil.log(LOGGER, LogUtil.TRACE, "INSTANCE: {0}", new LogUtil(instanceDoc));
      // The program embedded in the instance; it becomes the model when no separate model file was
      // named.
      JSONArray goldModel = SmartwrapUtil.getProgram(instanceDoc);
      LogUtil.log(LOGGER, LogUtil.TRACE, "GOLD: {0}", goldModel);

      JSONArray mainModel = null;
      if (modelLoc != null) {
        mainModel = new JSONArray
          (new JSONTokener(new InputStreamReader(FileSystemUtil.getInputStream(modelLoc))));
        LogUtil.log(LOGGER, LogUtil.TRACE, "MAIN: {0}", mainModel);
      } else {
        mainModel = goldModel;
        goldModel = null;
      }

      // extract the table structure
      JSONObject meta = new JSONObject();
      JSONArray mainTable = extractTable(instanceDoc, mainModel, meta);
      LogUtil.log(LOGGER, LogUtil.TRACE, "TABLE: {0}", mainTable);

      // JSON with two-space indentation is the default; the -s flag replaces it with the
      // SexprSerializer rendering of the same table.
      String s = mainTable.toString(2);
      if (sexp) {
        SexprSerializer ser = new SexprSerializer();
        s = ser.serialize(mainTable);
      }
      BufferedWriter bw =
        new BufferedWriter(FileSystemUtil.getWriter(outputLoc));
      bw.write(s);
      bw.close();
    } catch (Exception ex) {
      ex.printStackTrace(System.err);

      Cli<Spec> cli = CliFactory.createCli(Spec.class);
      System.err.println(cli.getHelpMessage());
      System.exit(1);
    }
    
  }


  /**
   * Runs the program against the document with a ModelInterpreter feeding two accumulators. The
   * ProgramAccumulator's explicit program is only logged at debug level, and the
   * ParseTreeAccumulator's parse tree is returned as the table.
   */
  public static JSONArray extractTable(Document doc, JSONArray model, JSONObject meta)
    throws Exception
  {
    ParseTreeAccumulator accum = new ParseTreeAccumulator();
    ProgramAccumulator progAccum = new ProgramAccumulator();
    ModelInterpreter interpreter =
      new ModelInterpreter(doc, accum, progAccum);
    interpreter.interpret(model);

    JSONArray explicit = progAccum.getProgram();
    LogUtil.log(LOGGER, LogUtil.DEBUG, "EXPLICIT: {0}",
                new LogUtil(explicit));

    return accum.getParseTree();
  }


  /**
   * Same pipeline as main, without the s-expression option: a non-null model stream overrides the
   * instance's embedded program. Closing the writer also closes out, so callers cannot write to it
   * afterwards.
   */
  public void applyModel(InputStream in, InputStream model, OutputStream out)
    throws Exception
  {
    Document instanceDoc = XmlUtil.parse(in);
    JSONArray program = SmartwrapUtil.getProgram(instanceDoc);

    if (model != null) {
      program = new JSONArray(new JSONTokener(new InputStreamReader(model)));
    }
    LogUtil.log(LOGGER, LogUtil.TRACE, "PROGRAM: {0}", new LogUtil(program));

    // extract the table structure
    JSONObject meta = new JSONObject();
    JSONArray mainTable = extractTable(instanceDoc, program, meta);

    String s = mainTable.toString(2);
    BufferedWriter bw =
      new BufferedWriter(new OutputStreamWriter(out));
    bw.write(s);
    bw.close();
  }

}
