/*
 * Takes a "wrapper" JSON array and an optional "wrappername" and passes them in one object to
 * swPersist event handlers. It then answers with the "keys" object those handlers stored in that
 * same object. GET and POST behave the same.
 */
package edu.cmu.smartwrap.servlets;

import edu.cmu.smartwrap.util.EventEmitter;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet implementation class Persist
 */
@WebServlet(urlPatterns = { "/Persist" })
public class Persist extends HttpServlet {

	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
		IOException {
		// GET requests follow the POST path.
		doPost(request, response);
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
		IOException {
		try {
			// A missing wrapper is rejected with 400 before any event fires.
			if (request.getParameter("wrapper") == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			final JSONArray wrapper = new JSONArray(request.getParameter("wrapper"));
			// putOpt skips null values, so without this parameter spec carries no "wrapperName".
			final String wrapperName = request.getParameter("wrappername");

			final JSONObject spec = new JSONObject();
			spec.putOpt("wrapper", wrapper);
			spec.putOpt("wrapperName", wrapperName);
			final EventEmitter eve = EventEmitter.getInstance();
			// Handlers receive spec itself, and the reply depends on them writing "keys" into it.
			eve.emit("swPersist", spec);
			LogUtil.log(LOGGER, LogUtil.TRACE, "wrapper({1}): {0}", wrapper.toString(), wrapper.toString().length());

			// If no handler stored "keys", keys is null and the print below throws, which the
			// catch turns into 500.
			final JSONObject keys = spec.optJSONObject("keys");

			response.setContentType("application/json");
			final PrintWriter out = response.getWriter();
			out.print(keys.toString());
		} catch (Exception ex) {
			// A wrapper that is no JSON array answers 400, and any other failure 500.
			LogUtil.log(LOGGER, LogUtil.SEVERE, new LogUtil(ex));
			response.sendError(ex instanceof JSONException ? HttpServletResponse.SC_BAD_REQUEST
				: HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
