/*
 * Runs a table learner over example nodes and returns its result as JSON, with GET requests
 * handled the same as POST. The "positives" parameter is parsed as an XML document, and DOM info
 * comes from the "dominfo" parameter or else from the session. Both are handed to a NodeMLAdapter
 * with a Capstone11TableLearner as its learner, and the adapter's output JSON is written back. Any
 * exception is logged and answered with a 500 error.
 */
package edu.cmu.smartwrap.servlets;

import edu.cmu.smartwrap.capstone11.Capstone11TableLearner;
import edu.cmu.smartwrap.capstone11.NodeMLAdapter;
import edu.cmu.smartwrap.util.LogUtil;
import edu.cmu.smartwrap.util.XmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.w3c.dom.Document;

@WebServlet(urlPatterns = { "/Capstone11", "/MixerServer/TrainAndFind", "/TrainAndFind" })
public class Capstone11 extends HttpServlet
{
    public static Log                   LOGGER             = LogFactory.getLog(LogUtil.getInvokingClassName());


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
        LogUtil.log(LOGGER, LogUtil.TRACE, "POST11");

        try
        {
            // Passing true creates a session if none exists, so the fallback branch below may read
            // from a brand-new, empty session.
            HttpSession session = request.getSession(true);
            Document data = XmlUtil.parse(request.getParameter("positives"));
            JSONObject json = null;
            if ( request.getParameter( "dominfo" ) != null )
            {
                json = new JSONObject(request.getParameter("dominfo"));
            }
            else
            {
                // falls back to the DOM info kept in the session
                json = new JSONObject( String.valueOf( session.getAttribute( "doc" ) ) );
            }

            NodeMLAdapter adapter = new NodeMLAdapter(data, json);
            adapter.mlfactory = new Capstone11TableLearner();
            adapter.run();
            JSONObject output = adapter.getOutput();

            response.setContentType( "application/json" );
            PrintWriter out = response.getWriter();
            out.print(output.toString());
            // Returning here skips the sendError below, which is reached only when an exception
            // was caught.
            return;
        }
        catch (Exception ex)
        {
            LogUtil.log(LOGGER, LogUtil.SEVERE, new LogUtil(ex));
        }
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

}
