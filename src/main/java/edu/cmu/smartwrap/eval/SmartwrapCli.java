/*
 * Runs one table-extraction job from a spec held in a JSONObject, whether the spec comes from the
 * command line, a single JSON argument or an HTTP request. main and doPost both build the spec
 * under keys named after the Spec getters, such as getDocumentLoc. Both then hand it to run, which
 * reads the XML document, the examples and the optional DOM info. run passes these to
 * SmartwrapWorkflow, then sends the result through ExportWorkflow to the output stream.
 * defaultOutput is the state the callers share: doPost points it at the HTTP response for the
 * length of one run and then puts System.out back.
 */
package edu.cmu.smartwrap.eval;

import com.lexicalscope.jewel.cli.CliFactory;
import com.lexicalscope.jewel.cli.Option;
import com.lexicalscope.jewel.cli.Unparsed;

import edu.cmu.smartwrap.export.ExportWorkflow;
import edu.cmu.smartwrap.learning.SmartwrapWorkflow;
import edu.cmu.smartwrap.learning.TableLearner;
import edu.cmu.smartwrap.servlets.SmartwrapStandalone;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.SmartwrapUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class SmartwrapCli extends HttpServlet {
	
	/**
	 * Maps a location string to a stream: null gives null (which lets optional inputs such as DOM
	 * info be skipped), "-" gives standard input, anything starting with "http" is opened as a
	 * URL, and everything else is read as a file path.
	 */
	public InputStream getInputStream(final String loc) throws IOException {
		if(loc == null)
			return null;
		if(loc.equals("-"))
			return System.in;
		if(loc.startsWith("http")) {
			final URL url = new URL(loc);
			final URLConnection conn = url.openConnection();
			// A timeout of zero means connecting and reading wait with no time limit.
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);
			return conn.getInputStream();
		}
		return new FileInputStream(new File(loc));
	}
	
	/**
	 * Target for the location "-" in getOutputStream; doPost swaps in the servlet response stream
	 * while a request runs.
	 */
	public OutputStream defaultOutput = System.out;
	/**
	 * "-" gives defaultOutput, and any other value creates or truncates the file of that name.
	 */
	public OutputStream getOutputStream(final String loc) throws IOException {
		if(loc.equals("-"))
			return defaultOutput;
		return new FileOutputStream(new File(loc));
	}

	/**
	 * A location that a request names, kept inside the folder sw.cli.dir (the working directory
	 * unless set); "-" stays the response or the standard stream.
	 */
	public static String inside(final String loc) throws IOException {
		if(loc == null || loc.equals("-"))
			return loc;
		// For example, with sw.cli.dir=/data, "a/../b.csv" becomes /data/b.csv, while "../etc/x"
		// or an absolute "/tmp/x" resolves outside /data and is rejected. Path.startsWith compares
		// whole name elements, so /data2 does not count as inside /data.
		final Path dir = Paths.get(System.getProperty("sw.cli.dir", ".")).toAbsolutePath().normalize();
		final Path path = dir.resolve(loc).normalize();
		if(!path.startsWith(dir))
			throw new IOException("not inside " + dir + ": " + loc);
		return path.toString();
	}

	/**
	 * jewelcli reads the command-line options into this interface; main then copies every getter's
	 * value into a JSONObject keyed by the getter's name.
	 */
	public static interface Spec {
		@Option(shortName="o", longName="output", defaultValue="-", description= "where to place output")
		String getOutputLoc();
		@Option(shortName="x", longName="xpaths", defaultToNull=true, description= "where to place xpaths")
		String getXPathsLoc();
		@Option(shortName="e", longName="examples", defaultValue="-", description= "where to find examples")
		String getExampleLoc();
		@Option(shortName="i", longName="dominfo", defaultToNull=true, description= "where to find dominfo")
		String getDomInfoLoc();
		@Option(shortName="d", longName="document", defaultValue="-", description= "where to find XML document")
		String getDocumentLoc();
		@Option(shortName="a", longName="algorithm", defaultValue="AUTO", description= "what algorithm to use")
		String getAlgorithm();
		@Option(shortName="f", longName="format", defaultValue="csv", description= "what serialization format to use")
		String getFormat();
		@Option(shortName="l", longName="loglevel", defaultValue="WARNING", description= "what level to log at")
		String getLogLevel();
		@Option(shortName="r", longName="role", defaultValue="cli", description= "play your position")
		String getRole();
		@Option(shortName="p", longName="port", defaultValue="9090", description= "port")
		String getPort();
		/**
		 * Positional arguments; main uses them to fill the document, examples and output
		 * locations.
		 */
		@Unparsed(defaultToNull=true)
		List<String> getLocs();
	}
	
	public static void main(String[] args) {
		// A single argument that parses as JSON is taken as a complete spec and skips option
		// parsing.
		if(args.length == 1) {
			JSONObject spec = null;
			try {
				spec = new JSONObject(args[0]);
			} catch(final Exception ex) {
				//not a JSON spec, fall back to regular argument parsing
			}
			if(spec != null) {
				try {
					new SmartwrapCli().run(spec);
				} catch(final Exception ex) {
					// run has already printed the stack trace, so only the exit status reports the
					// failure.
					System.exit(1);
				}
				return;
			}
		}
		try {
			final Spec spec = CliFactory.parseArguments(Spec.class, args);
			System.err.println("CLI!  HURRAY: " + spec);
			// The "server" role starts the standalone server and builds no spec.
			if(spec.getRole().equals("server")) {
				SmartwrapStandalone.main(new String[0]);
				return;
			}
			final JSONObject fullSpec = new JSONObject();
			final Class<?> clazz = Spec.class;
			final Method[] allMethods = clazz.getDeclaredMethods();
			for (final Method m : allMethods) {
			   // putOpt skips null values, so options declared defaultToNull that were not given
			   // leave no key.
			   fullSpec.putOpt(m.getName(), m.invoke(spec));
			}
			if(spec.getLocs() != null) {
				final List<String> locs = spec.getLocs();
				// Positional arguments fill the slots still at "-", in the order document,
				// examples, output; for example "doc.xml ex.json out.csv" with no options sets all
				// three.
				if(locs.size() > 0 && spec.getDocumentLoc().equals("-"))
					fullSpec.putOpt("getDocumentLoc", locs.remove(0));
				if(locs.size() > 0 && spec.getExampleLoc().equals("-"))
					fullSpec.putOpt("getExampleLoc", locs.remove(0));
				if(locs.size() > 0 && spec.getOutputLoc().equals("-"))
					fullSpec.putOpt("getOutputLoc", locs.remove(0));
			}
			// The DOCUMENTLOC and ALGORITHM system properties override the spec only when set,
			// since putOpt ignores null.
			fullSpec.putOpt("getDocumentLoc", System.getProperty("DOCUMENTLOC"));
			fullSpec.putOpt("getAlgorithm", System.getProperty("ALGORITHM"));
			System.err.println("RESPEC: " + fullSpec.toString(2));
			LogUtil.setLevel(null, fullSpec.optString("getLogLevel", "WARNING"));
			if(spec.getRole().equals("cli"))
				new SmartwrapCli().run(fullSpec);
			// The "client" role runs nothing and prints a /cli URL on localhost at the given port,
			// with the spec URL-encoded as the spec parameter.
			if(spec.getRole().equals("client"))
				System.out.println(String.format("http://localhost:%s/cli?spec=%s",spec.getPort(),URLEncoder.encode(fullSpec.toString(), "utf-8")));
		} catch(final Exception ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
	}
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
	    doPost(request, response);
	}
	
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException  {
		JSONObject spec = new JSONObject();
		try {
			if(request.getParameter("spec") != null)
				spec = new JSONObject(request.getParameter("spec"));
			for(final String key : new String[] { "getDocumentLoc", "getExampleLoc", "getDomInfoLoc", "getOutputLoc", "getXPathsLoc" })
				spec.putOpt(key, inside(spec.optString(key, null)));
			spec.putOpt("reqid", request.getParameter("reqid"));
			spec.putOpt("algorithm", request.getParameter("getAlgorithm"));
			spec.putOpt("random.seed", request.getParameter("random.seed"));
			spec.putOpt("keywords", request.getParameterValues("keyword"));
			// The cache key is taken before cacheKey and defer are added, so it covers the
			// request's inputs but not those two fields.
			final String cacheKey = spec.toString();
			System.err.println("CACHEKEY: " + cacheKey);
			spec.putOpt("cacheKey", cacheKey);
			spec.putOpt("defer", request.getParameter("defer"));
			spec.putOpt("defer", spec.optString("defer","true"));

			// A reqid replaces the three input locations with blob-store URLs. This happens after
			// the confinement above, so they stay URLs that getInputStream opens over HTTP.
			if(spec.has("reqid")) {
				// the blob store that holds stored requests; sw.blob.url points it elsewhere
				final String blobs = System.getProperty("sw.blob.url", "https://blobs.example/admin/blob?token=TOKEN_PLACEHOLDER");
				spec.putOpt("getDocumentLoc", String.format("%s&reqid=%s&type=%s", blobs, spec.optString("reqid"), "document"));
				spec.putOpt("getDomInfoLoc", String.format("%s&reqid=%s&type=%s", blobs, spec.optString("reqid"), "metainfo"));
				spec.putOpt("getExampleLoc", String.format("%s&reqid=%s&type=%s", blobs, spec.optString("reqid"), "examples"));
			}
			// Top-level request parameters override the spec only when present; location
			// parameters go through the same confinement.
			for(final String key : new String[] { "getDocumentLoc", "getExampleLoc", "getDomInfoLoc", "getOutputLoc", "getAlgorithm" })
				spec.putOpt(key, key.endsWith("Loc") ? inside(request.getParameter(key)) : request.getParameter(key));
			System.err.println("SPEC: " + spec.toString());
			
			// With no output file, the CSV goes straight into the response, and "output" in the
			// spec tells run to write there.
			if(spec.optString("getOutputLoc","-").equals("-")) {
				response.setContentType("text/csv");
				spec.putOpt("output", response.getOutputStream());
				defaultOutput = response.getOutputStream();
			}
			if(request.getParameter("random.seed") != null)
				SmartwrapUtil.setRandomSeed(Long.parseLong(request.getParameter("random.seed")));
			run(spec);
			
			// Closing the response stream ends the reply; defaultOutput is reset so later "-"
			// outputs go to standard output again.
			if(spec.has("output")) {
				((OutputStream)spec.opt("output")).close();
				defaultOutput = System.out;
			}
		} catch(final ServletException sex) {
			throw sex;
		} catch(final Exception ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			try {
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				pw.close();
				spec.putOpt("exception", sw.toString());
			} catch(final Exception inner) {
				ex.printStackTrace(System.err);
				inner.printStackTrace(System.err);
			}
		}
		// The spec itself is written as JSON only when the response stream was not handed to run
		// as "output".
		if(spec.opt("output") == null) {
			response.setContentType("application/json");
			final PrintWriter out = response.getWriter();
			out.println(spec.toString());
		}
	}

	/**
	 * Inputs are read in a fixed order: document, examples, output, DOM info, XPaths. The output
	 * file is therefore created or truncated before learning starts. Any exception is printed to
	 * standard error and thrown again to the caller.
	 */
	public void run(final JSONObject spec) throws Exception {
		System.err.println("CLI! " + spec.toString(2));
		try {
			final JSONObject meta = new JSONObject();
			final InputStream docStr = getInputStream(spec.optString("getDocumentLoc"));
			final Document doc = XmlUtil.parse(docStr);
			meta.putOpt(TableLearner.ATTRIBUTE.DOM.toString(), doc);
			final InputStream exStr = getInputStream(spec.optString("getExampleLoc"));
			final JSONObject examples = new JSONObject(new JSONTokener(new InputStreamReader(exStr)));
			// A stream already placed in the spec under "output" takes precedence over
			// getOutputLoc.
			final OutputStream outStr = spec.has("output") ? (OutputStream)spec.opt("output") : getOutputStream(spec.optString("getOutputLoc","-"));
			
			final InputStream diStr = getInputStream(spec.optString("getDomInfoLoc", null));
			if(diStr!=null)
				meta.putOpt(TableLearner.ATTRIBUTE.DOMINFO.toString(), new JSONArray(new JSONTokener(new InputStreamReader(diStr))));
			// XPaths are written only when getXPathsLoc is present; they reach the learner through
			// CONFIG under xpaths_stream.
			final OutputStream xpathOut = spec.has("getXPathsLoc") ? getOutputStream(spec.optString("getXPathsLoc","-")) : null;
			if(xpathOut != null) {
				final JSONObject config = new JSONObject();
				config.put("xpaths_stream", xpathOut);
				meta.putOpt(TableLearner.ATTRIBUTE.CONFIG.toString(), config);
			}
	
			final SmartwrapWorkflow sw = SmartwrapWorkflow.getInstance();
			// Only the "examples" array of the examples object goes to the learner; the parsed
			// document goes both as an argument and in meta under DOM.
			final JSONObject response = sw.execute(spec.optString("getAlgorithm","AUTO"), examples.optJSONArray("examples"), doc, meta);
			
			final ExportWorkflow ew = ExportWorkflow.getInstance();
			final JSONObject exported = ew.execute(spec.optString("getFormat","csv"), response);
			// The export format defaults to csv, and the serialized result goes to the stream
			// chosen above.
			ew.serialize(exported, outStr);
		} catch(final Exception ex) {
			ex.printStackTrace(System.err);
			throw ex;
		}
	}		
}
