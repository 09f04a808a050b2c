/*
 * Answers a wrap request. It picks a learner from the "algorithm" parameter, reads the example
 * JSON and the optional domxml, dominfo, config and inhibited parameters, and trains a model. The
 * model is interpreted twice: first into a program, then that program into column-wise contents
 * plus an explicit program. The result goes back as JSON, and the response, the examples and a
 * context object are emitted as events on the shared emitter. Request-parsing failures answer 400
 * and any other failure answers 500, both after emitting "swServletError".
 */
package edu.cmu.smartwrap.servlets;

import edu.cmu.smartwrap.learning.ColWiseAccumulator;
import edu.cmu.smartwrap.learning.LearnTable;
import edu.cmu.smartwrap.learning.ModelInterpreter;
import edu.cmu.smartwrap.learning.ProgramAccumulator;
import edu.cmu.smartwrap.learning.TableLearner;
import edu.cmu.smartwrap.util.EventEmitter;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.SmartwrapUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

@WebServlet(
   value          = "/Wrap")
public class SmartwrapServlet extends HttpServlet
{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());
    /**
     * Emitter obtained from EventEmitter.getInstance(); every event in doPost is emitted through
     * it.
     */
    public static EventEmitter eve = EventEmitter.getInstance();

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
	   // GET is handled exactly like POST, so all parameters may also come from the query string.
	   doPost(request,response);
	}

	protected void doPost (HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
      try
      {
          long startTime = System.currentTimeMillis();
          String algName = request.getParameter("algorithm");
	      LogUtil.log(LOGGER, LogUtil.DEBUG, "ALG: {0}", algName);
          // A missing "algorithm" parameter makes this equals call throw outside the inner try, so
          // it ends in the 500 path; "AUTO" is replaced by the swDefaultLearner system property,
          // defaulting to "PREFIX".
          if (algName.equals("AUTO"))
             algName = System.getProperty("swDefaultLearner","PREFIX");
	      LearnTable lt = new LearnTable(algName);
	      // Examples are parsed outside the inner try, so malformed example JSON yields a 500
	      // rather than a 400.
	      JSONArray examples = new JSONArray(request.getParameter("examples"));
	      LogUtil.log(LOGGER, LogUtil.INFO, "EXAMPLES: {0}", new LogUtil(examples));

          //parse any meta maps
          Map<TableLearner.ATTRIBUTE,Object> meta = new HashMap<TableLearner.ATTRIBUTE, Object>();
          // Collects document, domjson, config, the examples id and response_id, then is emitted
          // as "swContext" at the end.
          JSONObject context = new JSONObject();
          // Defaults to empty so that, without the parameter, no response key is removed.
          JSONObject inhibited = new JSONObject();
          // Stays null when no domxml is sent; both interpreters below receive it either way.
          Document doc = null;
          try
          {
	          Map<String,String[]> params = request.getParameterMap();
           if (params.containsKey("domxml"))
           {
              String domstr = params.get("domxml")[0];
              // Takes at most the first 100 characters; Math.min keeps substring in range for
              // shorter strings.
              String domsnip = domstr.substring(0,Math.min(domstr.length(),100));
              LogUtil.log(LOGGER, LogUtil.INFO, "DOMXML0: {0}", domsnip);
           
              // The boolean returned by LogUtil.log decides whether the full raw string is dumped
              // to a temp file.
              boolean logging = LogUtil.log(LOGGER, LogUtil.INFO, "DOMXML0: {0}", domsnip);
              if (logging) {
                 try {
                    File out = File.createTempFile("domxml", ".xml");
                    LogUtil.log(LOGGER, LogUtil.INFO, "DOMXMLFILE0: {0}", out);

                    PrintWriter pw = new PrintWriter(new FileWriter(out));
                    pw.print(domstr);
                    pw.close();
	              }
                 catch(Exception ex) {
                    LogUtil.log(LOGGER, LogUtil.INFO, new LogUtil(ex));
                 }
              }
              // The DOM arrives URL-encoded; it is decoded before parsing, and both the raw and
              // the decoded forms can be dumped.
              domstr = URLDecoder.decode(domstr,"UTF-8");
              domsnip = domstr.substring(0,Math.min(domstr.length(),100));
              LogUtil.log(LOGGER, LogUtil.INFO, "DOMXML1: {0}", domsnip);
              logging = LogUtil.log(LOGGER, LogUtil.INFO, "DOMXML1: {0}", domsnip);
              if (logging) {
                 try {
                    File out = File.createTempFile("domxml", ".xml");
                    LogUtil.log(LOGGER, LogUtil.INFO, "DOMXMLFILE1: {0}", out);

                    PrintWriter pw = new PrintWriter(new FileWriter(out));
                    pw.print(domstr);
                    pw.close();
	              }
                 catch(Exception ex) {
                    LogUtil.log(LOGGER, LogUtil.INFO, new LogUtil(ex));
                 }
              }

              // A parse failure throws into the catch below and answers 400.
              doc = XmlUtil.parse(domstr);
	          meta.put(TableLearner.ATTRIBUTE.DOM, doc);
	          context.putOpt("document", doc);
           }
           if (params.containsKey("dominfo"))
           {
	          String dominfo = request.getParameter("dominfo");
              dominfo = URLDecoder.decode(dominfo,"UTF-8");
              // An empty dominfo after decoding is skipped, so DOMINFO is absent from meta and
              // domjson from context.
              if (!dominfo.equals(""))
              {
                 LogUtil.log(LOGGER, LogUtil.FINE, "DOMINFO: {0}", dominfo);
                 JSONArray domjson = new JSONArray(dominfo);
                 LogUtil.log(LOGGER, LogUtil.FINE, "DOMJSON: {0}", new LogUtil(domjson));
                 meta.put(TableLearner.ATTRIBUTE.DOMINFO, domjson);
                 context.putOpt("domjson", domjson);
              }
           }
	       // Only the keys of this object matter; the response filter below checks them with has()
	       // and ignores the values.
	       if (params.containsKey("inhibited"))
	          inhibited = new JSONObject(request.getParameter("inhibited"));             
           if (params.containsKey("config"))
           {
	          JSONObject config = new JSONObject(request.getParameter("config"));
              meta.put(TableLearner.ATTRIBUTE.CONFIG, config);
	          context.put("config", config);
           }
          } 
          catch(Exception ex) 
          {
             // The failure record names the exception, the request and the stage, is emitted, and
             // is then passed to sendError with status 400.
             JSONObject fail = new JSONObject();
             fail.putOpt("thrown", ex);
             fail.putOpt("request", request);
             fail.putOpt("where", "parsing request");
             eve.emit("swServletError", fail);
             LogUtil.log(LOGGER, LogUtil.SEVERE, new LogUtil(ex));
             SmartwrapUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, ex, fail);
             return;
          }

	      LogUtil.log(LOGGER, LogUtil.INFO, "METAKEYS: {0}", meta.keySet().toString());
	      // meta holds only the attributes whose parameters were supplied, so the learner must
	      // cope with any of DOM, DOMINFO or CONFIG being absent.
	      JSONArray model = lt.getLearner().trainModel(examples, meta);
	      LogUtil.log(LOGGER, LogUtil.FINE, "MODEL: {0}", new LogUtil(model));
	      ProgramAccumulator progAccum = new ProgramAccumulator();
	      // First pass: interprets the trained model against the parsed document and accumulates a
	      // program.
	      ModelInterpreter interpreter = new ModelInterpreter(doc, progAccum);
	      interpreter.interpret(model);
	      JSONArray program = progAccum.getProgram();
	      LogUtil.log(LOGGER, LogUtil.FINE, "PROGRAM: {0}", new LogUtil(program));
	      ColWiseAccumulator contentAccum = new ColWiseAccumulator();
	      ProgramAccumulator explicitAccum = new ProgramAccumulator();
          // Second pass runs that program against the same document, filling column-wise contents
          // and, separately, an explicit program whose scrapedURL is reported below.
          ModelInterpreter contentInterpreter = new ModelInterpreter(doc, contentAccum, explicitAccum);
          contentInterpreter.interpret(program);
	      JSONObject contents = contentAccum.getContents();
	      LogUtil.log(LOGGER, LogUtil.FINER, "CONTENTS: {0}", new LogUtil(contents));

          JSONObject responseObject = new JSONObject();
	      responseObject.put("contents", contents);
	      responseObject.put("wrapper", model);
          responseObject.put("explicitProgram", explicitAccum.getProgram());
          // putOpt leaves scrapedURL out when it is null.
          responseObject.putOpt("scrapedURL", explicitAccum.scrapedURL);
	      LogUtil.log(LOGGER, LogUtil.FINE, "INHIBITED: {0}", new LogUtil(inhibited));
          // Filtering runs before the timing keys are added, so startTime, stopTime and
          // elapsedTime are never removed by "inhibited".
          for (String responseName : JSONObject.getNames(responseObject))
          {
             if (inhibited.has(responseName))
                responseObject.remove(responseName);
          }

          long stopTime = System.currentTimeMillis();
          long elapsed = stopTime-startTime;
          responseObject.put("startTime", startTime);
          responseObject.put("stopTime", stopTime);
          // Milliseconds between the two stamps, e.g. start 1000 and stop 1250 gives 250.
          responseObject.put("elapsedTime", elapsed);

         JSONObject exObj = new JSONObject();
  	      exObj.putOpt("examples", examples);
         exObj.putOpt("url", explicitAccum.scrapedURL);
         // putOpt drops consent and url when they are null.
         exObj.putOpt("consent", request.getParameter("consent"));

         eve.emit("swResponse", responseObject);
         eve.emit("swExamples", exObj);

	      // Nothing here sets "id" or "response_id", so these come only from what the emitted
	      // objects hold after emit returns; optString gives "" for a missing id and null for a
	      // missing response_id, which putOpt then drops.
	      context.putOpt("examples", exObj.optString("id"));
	      context.putOpt("response_id", responseObject.optString("response_id",null));
          eve.emit("swContext", context);

	      LogUtil.log(LOGGER, LogUtil.FINE, "RESPONSE: {0}", new LogUtil(responseObject));
	      // The body is written only after every event has been emitted.
	      response.setContentType("application/json");
	      PrintWriter out = response.getWriter();
	      out.print(responseObject.toString());
      }
      catch (Exception ex)
      {
         JSONObject fail = new JSONObject();
         // Nested try so that a failure while building or emitting the error record still reaches
         // sendError.
         try 
         {
            fail.putOpt("thrown", ex);
            fail.putOpt("request", request);
            fail.putOpt("where", "modeling");
            eve.emit("swServletError", fail);
         }
         catch (Exception e2)
         {
            e2.printStackTrace(System.err);
         }
	      LogUtil.log(LOGGER, LogUtil.SEVERE, new LogUtil(ex));
         SmartwrapUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex, fail);
         return;
      }
  }

}
