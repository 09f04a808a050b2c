/*
 * Test endpoint that optionally sleeps, then writes a fixed JavaScript setTimeout line as
 * text/plain and, if asked, also sends a 500 error.
 */
package edu.cmu.smartwrap.servlets;

import edu.cmu.smartwrap.util.LogUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@WebServlet(
   value          = "/TIMING")
public class Timing extends HttpServlet
{
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
	   doPost(request,response);
	}

	protected void doPost (HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();

      // -1 means no sleep; fetchDelay is read second and overrides delay, e.g.
      // delay=100&fetchDelay=2000 sleeps 2000 ms, and a non-numeric value throws
      // NumberFormatException.
      int delay = -1;
      String delayString = request.getParameter("delay");
      if (delayString != null)
         delay = Integer.parseInt(delayString);
      delayString = request.getParameter("fetchDelay");
      if (delayString != null)
         delay = Integer.parseInt(delayString);
      String failString = request.getParameter("fail");
      boolean fail = false;
      if (failString != null)
         fail = Boolean.parseBoolean(failString);

      // Zero or negative delays skip the sleep entirely.
      if (delay > 0)
      {
         try 
         {
            Thread.sleep(delay);
         }
         catch(Exception ex) 
         {
            LogUtil.log(LOGGER, LogUtil.SEVERE, ex);
         }
      }
      out.println("setTimeout(function() { alert(5); }, 10000);");
      if (fail)
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cuz");
      out.close();
   }
}
