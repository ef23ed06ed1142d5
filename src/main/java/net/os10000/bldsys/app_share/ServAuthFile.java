/*
 * Streams a file from a password-protected subdirectory after ensure_authorisation accepts the
 * request. The lock covers only the check and the building of the path from the shared auth_dir
 * and auth_file fields. The path goes into the local f, so streaming runs outside the lock and
 * does not hold up other requests.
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

public class ServAuthFile extends ServAuth
{
    public ServAuthFile (Logger logger, String jar_prefix)
    {
        super (logger, jar_prefix, "AuthFile", 2);
    }
    public void service (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	java.io.File f;
	boolean headOnly = false;
	// auth_dir and auth_file are shared by all requests
	synchronized (this) {
	    // Returning here also releases the lock; the error response has already been sent.
	    if (!ensure_authorisation(req,res)) return;

	    String method = req.getMethod();

	    // Set header and body only flags
	    if (method.equalsIgnoreCase("get")) {
	    } else if (method.equalsIgnoreCase("post")) {
	    } else if (method.equalsIgnoreCase("head")) {
		headOnly = true;
	    } else {
		res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		return;
	    }
	    String sep = File.separator;
	    // The shared fields are copied into a local path before the lock is released, so a
	    // concurrent request cannot change which file this one sends.
	    f = new File(pfx_files + sep + auth_dir + sep + auth_file);
	}
	if (!f.isFile()) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	long lastModified = System.currentTimeMillis();
	res.setStatus(res.SC_OK);
	res.setContentLengthLong(f.length());
	res.setHeader("Cache-Control", "no-cache");
	res.setDateHeader("Last-modified", lastModified);
	// The octet-stream type makes browsers download the file instead of displaying it.
	res.setContentType("application/octet-stream");
	if (!headOnly) {
	    OutputStream out = res.getOutputStream();
	    FileInputStream fis     = new FileInputStream(f);
	    // Copies in 4 KiB chunks; the finally block closes the file even when writing to the
	    // client fails.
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
