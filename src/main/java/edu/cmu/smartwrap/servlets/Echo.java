/*
 * Answers requests on "/ECHO" and the default "/" mapping, with GET handled the same as POST. Each
 * request runs four steps in order: a timed output loop, a dump of the parameters, an event
 * emission, and an optional error response. The response writer stays open throughout so that
 * event listeners can still write to it.
 */
package edu.cmu.smartwrap.servlets;

import edu.cmu.smartwrap.util.EventEmitter;
import edu.cmu.smartwrap.util.LogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Writes the current time once per second, "delay" times (default 1),
 * then echoes the request parameters back as plain text and emits an
 * "echoed" event. If "fail" is true, a 500 error is sent afterwards.
 **/
@WebServlet(urlPatterns = { "/ECHO", "/" })
public class Echo extends HttpServlet
{
    public static Log  LOGGER  = LogFactory.getLog(LogUtil.getInvokingClassName());
    
	

    protected void doGet(final HttpServletRequest request,
                            final HttpServletResponse response)
            throws ServletException, IOException
    {

        doPost(request, response);
    }

    protected void doPost(final HttpServletRequest request,
                             final HttpServletResponse response)
            throws ServletException, IOException
    {
        response.setContentType("text/plain");

        final PrintWriter out = response.getWriter();
        String delayString = request.getParameter("delay");
        int delay = 1;

        if (null != delayString)
        {
            // A non-numeric value throws NumberFormatException, which is not caught here. A zero
            // or negative value skips the timing loop entirely.
            delay = Integer.parseInt(delayString);
        }

        String failString = request.getParameter("fail");
        boolean fail = false;

        if (null != failString)
        {
            // Only "true" in any letter case gives true, and every other value leaves fail false.
            fail = Boolean.parseBoolean(failString);
        }

        while (delay > 0)
        {
            
            // The counter is decremented at the top of each pass, so the loop runs exactly delay
            // times; delay=3 prints three timestamps over about three seconds.
            delay--;

            final Date now = new Date();

            out.println( "THE CURRENT TIME IS: " + now );
            out.println();
            
            LogUtil.log( LOGGER, LogUtil.INFO, "THE CURRENT TIME IS: {0}", new LogUtil(now) );

            try
            {
                // The sleep also follows the last timestamp, so the parameter dump appears about
                // delay seconds after the request.
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {
                // An interrupted sleep is only logged, and the loop continues with the next pass.
                LogUtil.log(LOGGER, LogUtil.SEVERE, ex);
            }
        }

        out.println("PARAMS");
        {
            Map<String, String[]> map = request.getParameterMap();

            for (final String key : map.keySet())
            {
                final String[] values = map.get(key);

                // The first value shares the key's line, and extra values go on indented lines;
                // a=1&a=2 prints "a:\t1" and then "\t2".
                out.println(String.format("%s:\t%s", key, values[0]));
                LogUtil.log( LOGGER, LogUtil.INFO, "{0}:\t{1}", key, values[0] );

                for (int i = 1; i < values.length; i++)
                {
                    out.println(String.format("\t%s", values[i]));
                    LogUtil.log( LOGGER, LogUtil.INFO, "\t{0}", values[i] );
                }
            }
        }

        EventEmitter eve = EventEmitter.getInstance();

        try
        {
            // org.json accepts the unquoted key, so the observation starts as abc=1 before the
            // live request, response and writer objects are added.
            JSONObject observation = new JSONObject("{abc:1}");

            observation.putOpt("request", request);
            observation.putOpt("response", response);
            observation.putOpt("printwriter", out);
            eve.emit("echoed", observation);
        }
        catch (Exception ex)
        {
            // Failures while building or emitting the event go to stderr rather than the logger,
            // and the response still completes.
            ex.printStackTrace(System.err);
        }
        if (fail)
        {
            // The error is sent after the body has been written, so it only takes effect if the
            // response has not yet been committed.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cuz");
        }
        out.close();
        
    }
}
