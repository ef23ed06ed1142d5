/*
 * Renders the root listing of the shared directory. Readable regular files link to the dir_file
 * servlet. Subdirectories containing a readable pwd.txt link to dir_dir and are shown in angle
 * brackets. Other directories do not appear.
 */
package net.os10000.bldsys.app_share;

import java.io.File;
import java.util.Iterator;

import net.os10000.bldsys.lib_logger.Logger;

public class ServDir extends Serv
{
    public ServDir (Logger logger, String jar_prefix)
    {
	// Depth 1 fits URIs such as "/dir/Dir.html".
	super (logger, jar_prefix, "Dir", 1);
    }
    public String make_body ()
    {
        String who = System.getProperty("user.name");

        String body = "";
        String dir = pfx_files;
        body += "<h1> This is the directory \"" + dir + "\" on the computer of \""+
	                who + "\" </h1>\n\n";
	
	body += "<ul>\n";

	// list readable files and password-protected sub-directories
	Iterator i = file_list(dir).iterator();
	while (i.hasNext()) {
	    String fn = (String) i.next();
	    File f = new File(dir, fn);
	    if (f.isFile()) {
		if (f.canRead()) {
		    body += "<li><a href="+quote+"../dir_file/"+ URL_Encode(fn) +quote+">"
	                +fn+"</a></li>\n";
		}
	    } else if (f.isDirectory()) {
		File pwd = new File (f, "pwd.txt");
		if (pwd.canRead()) {
		    // The trailing slash gives the dir_dir regex an empty file segment, so the directory
		    // name ends up in group 1.
		    body += "<li><a href="+quote+"../dir_dir/"+ URL_Encode(fn) +"/"+quote+">"
		    	+"<strong>&lt;"+fn+"&gt;</strong></a></li>\n";
		}
	    }
	}
	body += "</ul>\n";
	content_type = "text/html";
        return body;
    }
}
