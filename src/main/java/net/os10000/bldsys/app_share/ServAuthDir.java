/*
 * Lists the readable regular files of one password-protected subdirectory as links to the
 * dir_dir_file servlet. service is synchronized, so a request's authorisation check and the
 * rendering that reads auth_dir finish before another request can overwrite auth_dir.
 */
package net.os10000.bldsys.app_share;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServAuthDir extends ServAuth
{
    public ServAuthDir (Logger logger, String jar_prefix)
    {
        // Depth 2 matches URIs such as "/dir_dir/photos/", so "../../" reaches the root.
        super (logger, jar_prefix, "AuthDir", 2);
    }
    public String make_body ()
    {
        String who = System.getProperty("user.name");

        String body = "";
        String dir  = pfx_files + File.separator + auth_dir;
        File   d    = new File (dir);
        body += "<h1> This is the directory \"" + dir + "\" " +
                "on the computer of \"" +
	        who + "\" </h1>\n\n";
	
	body += "<ul>\n";

	// list the readable files
	Iterator i = file_list(dir).iterator();
	while (i.hasNext()) {
	    String fn = (String) i.next();
	    File f = new File(d,fn);
	    if (f.isFile() && f.canRead()) {
		body += "<li>"
		    +   "<a href="+quote+"../../dir_dir_file/"+URL_Encode(auth_dir)
		    + "/" + URL_Encode(fn) + quote+">"+fn+"</a></li>\n";
	    }
	}
	body += "</ul>\n";
	// Setting this before service calls setContentType makes the listing go out as HTML.
	content_type = "text/html";
        return body;
    }
    public synchronized void service (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	if (ensure_authorisation (req, res)) {
	    super.service (req,res);
	}
    }
}
