package edu.cmu.smartwrap.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a plain-text hello, to check that the server is up.
 **/
@WebServlet(urlPatterns = { "/HI", "/CIAO" })
public class HelloWorld extends HttpServlet
{
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
	   doPost(request,response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      out.println("Hello, World!");
      out.close();
   }
}
