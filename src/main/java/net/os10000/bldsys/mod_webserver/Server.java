/*
 * Builds one Jetty servlet context at "/" that serves class-path resources under /jar/ and any
 * servlets callers add. On start it binds a new Jetty server, holding that context, to the
 * configured address and port, and it logs errors instead of throwing them.
 */
package net.os10000.bldsys.mod_webserver;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class Server
{
    private Logger logger;
    private ServletContextHandler context = new ServletContextHandler();

    public Server (Logger logger, String jar_prefix)
    {
	this.logger = logger;
	context.setContextPath ("/");
	// /jar/NAME answers the class-path resource jar_prefix/NAME
	ServletHolder jar = new ServletHolder (new DefaultServlet());
	// getResource returns null when jar_prefix is not on the class path, so the constructor then
	// throws NullPointerException.
	jar.setInitParameter ("resourceBase", Thread.currentThread()
		.getContextClassLoader().getResource(jar_prefix).toExternalForm());
	// Only the path after /jar is resolved, so /jar/format.css reads jar_prefix/format.css.
	jar.setInitParameter ("pathInfoOnly", "true");
	context.addServlet (jar, "/jar/*");
    }
    // mounts servlet for path and every path below it
    public void addServlet (String path, HttpServlet servlet)
    {
	String spec = path.endsWith("/") ? path + "*" : path + "/*";
	context.addServlet (new ServletHolder(servlet), spec);
    }
    public void start ()
    {
	try {
	    // A null default stores nothing and binds every interface; a port that is not a number is
	    // logged by the catch below.
	    String address = Properties.get (Server.class, "address", null);
	    int    port    = Integer.parseInt (Properties.get (Server.class, "port", "8080"));
	    org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server (
		address == null ? new InetSocketAddress (port)
				: new InetSocketAddress (address, port));
	    jetty.setHandler (context);
	    jetty.start ();
	    logger.logln ("listening on " + jetty.getURI());
	} catch (Exception e) { logger.log_stacktrace(e); }
    }
    public static String replace (String text, String what, String with)
    {
	return text.replace (what, with);
    }
}
