/*
 * Runs an embedded Jetty server on the port from the "port" system property (default 9090) and
 * maps the project's servlets, including SmartwrapServlet, to fixed paths under the root context.
 * The inner server counts handled requests. When the SWPROOF system property is true, a watcher
 * thread exits the JVM with status 1 if no request has been handled ten seconds after it starts.
 * main runs everything on the calling thread, which blocks in join until the server stops.
 */
package edu.cmu.smartwrap.servlets;

import edu.cmu.smartwrap.eval.SmartwrapCli;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class SmartwrapStandalone implements Runnable 
{
    public class StandaloneServer extends Server implements Runnable 
    {
       /**
        * Volatile so the watcher thread sees increments from request threads; it is only compared
        * with zero.
        */
       public volatile int handled = 0;

       public StandaloneServer(int portNo) 
       {
           super(portNo);
       }

       @Override
       public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
       throws IOException, ServletException
       {
          handled++;
          super.handle(target,baseRequest,request,response);
       }

       @Override
       public void run() 
       {
            try 
            {
               // Ten-second grace period before checking whether any request arrived.
               Thread.sleep(10000);
               if (handled == 0)
                  System.exit(1);
            }
            catch(Exception ex) 
            {
                ex.printStackTrace(System.err);
            }
       }
    }

    public void run() 
    {
        try 
        {
            // Class.forName initializes TrayIcon, running its static setup; if it fails, the catch
            // below exits with status 1.
            Class.forName("edu.cmu.smartwrap.util.TrayIcon");

            int port = Integer.parseInt(System.getProperty("port", "9090"));
            StandaloneServer server = new StandaloneServer(port);
            // The watcher starts before the handlers are registered, so its ten seconds include
            // server startup.
            if (Boolean.parseBoolean(System.getProperty("SWPROOF","false")))
               new Thread(server).start();

            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            // Raises the form size limit to 900000 bytes so large form posts, such as a page DOM
            // in domxml, are accepted.
            context.setMaxFormContentSize(900000);
            context.setContextPath("/");
            server.setHandler(context);
            context.addServlet(new ServletHolder(new Capstone11()), "/TrainAndFind");
            context.addServlet(new ServletHolder(new Capstone11()), "/Capstone11");
            context.addServlet(new ServletHolder(new Capstone11()), "/MixerServer/TrainAndFind");
            context.addServlet(new ServletHolder(new HelloWorld()), "/HI");
            context.addServlet(new ServletHolder(new HelloWorld()), "/CIAO");
            context.addServlet(new ServletHolder(new Echo()), "/ECHO");
            // The "/" mapping makes Echo the default servlet for any path not matched by another
            // mapping.
            context.addServlet(new ServletHolder(new Echo()), "/");
            context.addServlet(new ServletHolder(new Timing()), "/TIMING");
            context.addServlet(new ServletHolder(new Timing()), "/TIMING/timing.js");
            context.addServlet(new ServletHolder(new SmartwrapServlet()), "/Wrap");
            context.addServlet(new ServletHolder(new SmartwrapServlet()), "/smartwrap/Wrap");
            context.addServlet(new ServletHolder(new Export()), "/Export");
            context.addServlet(new ServletHolder(new Export()), "/csv/*");
            context.addServlet(new ServletHolder(new Export()), "/xls/*");
            context.addServlet(new ServletHolder(new Persist()), "/Persist");
            context.addServlet(new ServletHolder(new SmartwrapCli()), "/cli");
            context.addServlet(new ServletHolder(new SmartwrapCli()), "/admin/cli");
            server.start();
            // join blocks the calling thread until the server stops.
            server.join();
        } 
        catch (Exception ex) 
        {
            // Any startup failure prints its trace and ends the process with status 1.
            ex.printStackTrace(System.err);
            System.exit(1);
        }
    }

    public static void main(String[] args) throws Exception 
    {
        SmartwrapStandalone standalone = new SmartwrapStandalone();
        standalone.run();
    }

}
