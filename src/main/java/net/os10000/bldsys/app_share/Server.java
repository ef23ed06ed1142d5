/*
 * Puts the share servlets on an embedded web server and starts it. The constructor maps the root
 * listing, root files, protected directory listings and protected files to their paths, and
 * redirects "/" to the root listing page. main loads the properties, picks the first non-loopback
 * address of the local host and offers it as the default for the web server's "address" property
 * before starting.
 */
package net.os10000.bldsys.app_share;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.mod_webserver.RedirectServlet;

public class Server
{
    net.os10000.bldsys.mod_webserver.Server server;

    public Server (Logger logger, String jar_prefix)
    {
	server = new net.os10000.bldsys.mod_webserver.Server (logger, jar_prefix);

	server.addServlet ("/dir", new ServDir(logger, jar_prefix) );
	server.addServlet ("/dir_file", new ServFile(logger, jar_prefix) );
	server.addServlet ("/dir_dir", new ServAuthDir(logger, jar_prefix) );
	server.addServlet ("/dir_dir_file", new ServAuthFile(logger, jar_prefix) );
	// Visitors to "/" are sent to the root listing, whose template is the Dir resource.
	server.addServlet ("/", new RedirectServlet ("/dir/Dir.html"));
    }
    public void start() {
	server.start();
    }
    public static void main (String args[])  
    {
	Properties.load("app_share.properties");
	Logger my_logger = new Logger ("Share Application");

        try {
            // Try to determine our IP address.
            InetAddress lh = InetAddress.getLocalHost();
            String hn = lh.getHostName();
            String ip = null;
            InetAddress as[] = InetAddress.getAllByName(hn);
            Iterator aa = Arrays.asList(as).iterator();
	    // Stops at the first non-loopback address; if every address is loopback, ip stays null.
	    while (aa.hasNext() && ip == null) {
		InetAddress ia = (InetAddress) aa.next();
		if (!ia.isLoopbackAddress()) {
		    ip = ia.getHostAddress();
		}
	    }
            Properties.get(net.os10000.bldsys.mod_webserver.Server.class, "address", ip);
        } catch (Exception e) {
            my_logger.log_stacktrace(e);
        }
	// Prefix under which the page templates such as Dir.html, File.html and AuthDir.html are
	// looked up as class-loader resources.
	Server s = new Server (my_logger, "net/os10000/bldsys/app_share/data");

        s.start();
	my_logger.logln ("done.");
    }
}
