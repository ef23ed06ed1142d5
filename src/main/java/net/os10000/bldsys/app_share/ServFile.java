/*
 * Sends a file straight from the shared root directory with no authentication. Only GET, POST and
 * HEAD are accepted. The last URI segment is URL-decoded and used as the file name. Names holding
 * a slash after decoding get 403, and anything that is not a regular file gets 404.
 */
package net.os10000.bldsys.app_share;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServFile extends Serv
{
    public ServFile (Logger logger, String jar_prefix)
    {
        super (logger, jar_prefix, "File", 1);
    }
    public void service (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	String method = req.getMethod();
	boolean headOnly = false;

	// Set header and body only flags
	if (method.equalsIgnoreCase("get")) {
	} else if (method.equalsIgnoreCase("post")) {
	} else if (method.equalsIgnoreCase("head")) {
	    headOnly = true;
	} else {
	    res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	    return;
	}
	String uri = req.getRequestURI().replace(File.separatorChar, '/');
	// Everything after the last slash is the name; "/dir_file/a%20b.txt" decodes to "a b.txt",
	// while "/dir_file/..%2Fx" decodes to "../x" and is rejected below.
	int    beg = uri.lastIndexOf('/')+1;
	String filename = URL_Decode(uri.substring(beg));
	// the decoded name must not reach outside the shared directory
	if (filename.indexOf('/') > -1 || filename.indexOf('\\') > -1) {
	    res.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}
        // A URI ending in "/" gives an empty name, which makes f the root directory itself, so the
        // isFile check answers 404.
        File f     = new File(pfx_files + File.separator + filename);
	if (!f.isFile()) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	// As in Serv, the modification time is the current time and caching is disabled.
	long lastModified = System.currentTimeMillis();
	res.setStatus(res.SC_OK);
	res.setContentLengthLong(f.length());
	res.setHeader("Cache-Control", "no-cache");
	res.setDateHeader("Last-modified", lastModified);
	res.setContentType("application/octet-stream");
	if (!headOnly) {
	    OutputStream out = res.getOutputStream();
	    FileInputStream fis     = new FileInputStream(f);
	    // Copies in 4 KiB chunks; the input file is closed even if writing to the client throws.
	    byte[] buf = new byte[1024 * 4];
	    int bytes;
	    try {
		bytes = fis.read(buf);
		while (bytes > -1) {
		    out.write(buf, 0, bytes);
		    bytes = fis.read(buf);
		}
	    } finally {
		fis.close();
	    }
	    out.close();
	}
    }
}
